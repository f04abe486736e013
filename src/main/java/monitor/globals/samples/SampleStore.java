/*
 * Finds sample systems and sample programs on disk and keeps the loaded systems for lookup by
 * title. init must run before any lookup; until then the list is empty and both lookups return
 * null. Systems sit two directory levels below the base directory (board, then system), each as
 * one or more .amp files that AMPFile parses. Sample programs come from a flat sample_programs
 * subdirectory and are only loaded here, never stored in this list.
 */
package monitor.globals.samples;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.AMPFile;

public class SampleStore {
    /**
     * Keeps only subdirectories, so loose files at the board and system levels are skipped.
     */
    private static final FilenameFilter DIR_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return new File(dir, name).isDirectory();
        }
    };

    /**
     * Lowercasing with Locale.ROOT lets ".AMP" and ".amp" match under any default locale.
     */
    private static final FilenameFilter AMP_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase(Locale.ROOT).endsWith(".amp");
        }
    };

    public final List<SampleSystem> sampleSystems;

    public SampleStore() {
        sampleSystems = new ArrayList<>();
    }

    public void init(String computerSystemsDirectoryPath) {
        final File baseSysDir = new File(Util.standardizePath(computerSystemsDirectoryPath, false));
        // "sample_programs" is appended directly to the given path; no separator is inserted here.
        final File baseProgDir = new File(Util.standardizePath(computerSystemsDirectoryPath + "sample_programs", false));

        // A missing or non-directory path skips that search silently, leaving the list as it was.
        if (baseSysDir.exists() && baseSysDir.isDirectory()) {
            searchForSampleSystems(baseSysDir);
        }

        if (baseProgDir.exists() && baseProgDir.isDirectory()) {
            searchForSamplePrograms(baseProgDir);
        }
    }

    //TODO: Fix error message system. Currently it returns nothing if it can't read the file and the program will happily continue with a failed sample system load.
    private void searchForSampleSystems(File baseCompSysDir) {
        File boardDirs[] = baseCompSysDir.listFiles(DIR_FILTER);
        for (File boardDir : boardDirs) {
            File systemDirs[] = boardDir.listFiles(DIR_FILTER);
            for (File systemDir : systemDirs) {
                File amps[] = systemDir.listFiles(AMP_FILTER);
                // A file that throws AMPFileSerializeException is skipped, so one bad file does
                // not stop the scan of the rest.
                for (File amp : amps) {
                    try {
                        final SampleSystem sample = AMPFile.loadSampleSystem(amp);
                        sampleSystems.add(sample);
                    } catch (AMPFileSerializeException e) {
                        //TODO: Implement sample system error message??
                    }
                }
            }
        }
    }

    private void searchForSamplePrograms(File sampleProgDir) {
        File amps[] = sampleProgDir.listFiles(AMP_FILTER);
        for (File amp : amps) {
            try {
                // The call's result is not kept by this store; a file that fails to parse is
                // skipped.
                AMPFile.loadSampleProgram(amp);
            } catch (AMPFileSerializeException e) {
                continue;
            }
        }
    }

    /**
     * Returns the first system whose title matches exactly and case-sensitively; null or empty
     * input returns null without scanning.
     */
    public SampleSystem getSampleSystemByTitle(String sampleSystemTitle) {
        if (sampleSystemTitle == null || sampleSystemTitle.length() == 0) {
            return null;
        }

        for (SampleSystem sampleSystem : sampleSystems) {
            if (sampleSystem.sampleText.title.equals(sampleSystemTitle)) {
                return sampleSystem;
            }
        }

        return null;
    }

    public SampleSystem getSampleSystemByDisplayTitle(String sampleSystemDisplayTitle, Architecture arch) {
        for (SampleSystem sampleSystem : sampleSystems) {
            // Architecture is compared by reference; a null display title matches nothing, because
            // equals(null) is false.
            if (sampleSystem.sampleText.displayTitle.equals(sampleSystemDisplayTitle) && sampleSystem.architecture == arch) {
                return sampleSystem;
            }
        }

        return null;
    }
}
