/*
 * Immutable set of descriptive strings for a sample: title, display title, description, details
 * and a documentation file name. load reads them from a sample_text child element of an XML root,
 * and toString yields the display title. The shorter constructors chain down to the five-argument
 * one, filling the missing strings with null.
 */
package monitor.globals.samples;

import monitor.Util;
import monitor.architecture.nios2.AMPFileSerializeException;

import org.w3c.dom.Element;

public final class SampleText {
    public final String title;
    public final String displayTitle;
    public final String description;
    public final String details;
    public final String docFilename;

    public SampleText(String title, String description) {
        this(title, description, null, null);
    }

    public SampleText(String title, String description, String details, String docFilename) {
        this(title, null, description, details, docFilename);
    }

    public SampleText(String title, String display_title, String description, String details, String docFilename) {
        this.title = title;
        // Falls back to the title when no display title is given, e.g. title "Demo" with null
        // display title gives displayTitle "Demo".
        this.displayTitle = (display_title == null) ? title : display_title;
        this.description = description;
        this.details = details;
        this.docFilename = docFilename;
    }

    public static SampleText load(Element rootElem) throws AMPFileSerializeException {
        // The five values are read from a nested sample_text element, not from the root itself.
        final Element elemSampleText = Util.XMLGetElementByTag(rootElem, "sample_text");
        final String title = Util.XMLGetElementTextByTag(elemSampleText, "sample_title", true);
        // The display title is the only field read with the flag false; if the call yields null,
        // the constructor falls back to the title.
        final String display_title = Util.XMLGetElementTextByTag(elemSampleText, "sample_display_title", false);
        final String description = Util.XMLGetElementTextByTag(elemSampleText, "sample_description", true);
        final String details = Util.XMLGetElementTextByTag(elemSampleText, "sample_details", true);
        final String docFilename = Util.XMLGetElementTextByTag(elemSampleText, "sample_doc", true);

        return new SampleText(title, display_title, description, details, docFilename);
    }

    @Override
    public String toString() {
        // Used by SampleSystem and SampleProgram toString, so UI lists show the display title
        // rather than the internal title.
        return this.displayTitle;
    }

}
