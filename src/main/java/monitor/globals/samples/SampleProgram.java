/*
 * Holds one sample program and its metadata: the program itself, its descriptive text, the linker
 * section choice, and optional custom linker sections, file version and system overrides. All
 * fields are public and final and are set once by one of the two constructors.
 */
package monitor.globals.samples;

import monitor.project.program.LinkerSections;
import monitor.project.program.Program;

import org.w3c.dom.Element;

public class SampleProgram {
    public final Program program;
    public final SampleText sampleText;
    public final LinkerSections.Type linkerSectionType;
    public final Element customLinkerSections;
    public final Double ampFileVersion;
    public final monitor.project.System.SystemAMPInfo systemOverrides;

    /**
     * The short form leaves the custom linker sections and system overrides null and sets the file
     * version to 0.0.
     */
    public SampleProgram(Program program, SampleText sampleText, LinkerSections.Type linkerSectionType) {
        this.program = program;
        this.systemOverrides = null;
        this.sampleText = sampleText;
        this.linkerSectionType = linkerSectionType;
        this.customLinkerSections = null;
        this.ampFileVersion = (double) 0.0;
    }

    public SampleProgram(Program program, SampleText sampleText, LinkerSections.Type linkerSectionType, Element customLinkerSections, Double ampFileVersion, monitor.project.System.SystemAMPInfo systemOverrides) {
        this.program = program;
        this.sampleText = sampleText;
        this.linkerSectionType = linkerSectionType;
        this.customLinkerSections = customLinkerSections;
        this.ampFileVersion = ampFileVersion;
        this.systemOverrides = systemOverrides;
    }

    @Override
    public String toString() {
        // SampleText.toString returns the display title, so lists of sample programs show that
        // title.
        return this.sampleText.toString();
    }
}
