/*
 * Accepts directories, and files whose text after the last dot matches a listed extension
 * regardless of case, serving both Swing file choosers and java.io file listings.
 */
package monitor.misc;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/*****************************************************************************
 * A generic file extension filter for use with JFileChooser and various file 
 * dialogs.
 *
 *****************************************************************************/
public class FileExtensionFilter extends FileFilter implements FilenameFilter {

    private final String[] fileExts;
    private final String desc;

    public FileExtensionFilter(final String desc, final String ... fileExts) {

        this.fileExts = fileExts;
        this.desc = desc;

        for (int i = 0; i < fileExts.length; ++i) {
            // Lowercases the given array in place, so an array passed to the varargs parameter is
            // changed for the caller as well.
            fileExts[i] = fileExts[i].toLowerCase(Locale.ROOT);
        }

    }

    @Override
    public boolean accept(final File dir, final String name)
    {
        return accept(new File(dir, name));
    }

    @Override
    public boolean accept(final File file)
    {

        // Directories always pass, so a chooser can still navigate into them.
        if (file.isDirectory()) return true;

        final String name = file.getName();
        final int dotIndex = name.lastIndexOf('.');
        // Main.C gives c. With no dot, substring(0) is the whole name, which the dotIndex check
        // below rejects, and a name ending in a dot gives an empty extension.
        final String extToTest = name.substring(dotIndex + 1).toLowerCase(Locale.ROOT);

        return ((dotIndex != -1) && testExtension(extToTest));

    }

    private boolean testExtension(final String ext)
    {
        for (int i = 0; i < fileExts.length; ++i) {
            if (ext.equalsIgnoreCase(fileExts[i])) return true;
        }

        return false;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    public String[] getFileExtensions() {
        return fileExts;
    }

}
