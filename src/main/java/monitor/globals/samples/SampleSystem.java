/*
 * Groups one sample system with its architecture, text and system object, the sample programs
 * later attached to it, and the per-type default programs given at construction. Programs are
 * appended through addSampleProgram after the system is built.
 */
package monitor.globals.samples;

import java.util.ArrayList;
import java.util.List;

import monitor.architecture.Architecture;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramType;

public class SampleSystem {
    public final Architecture architecture;
    public final SampleText sampleText;
    public final monitor.project.System system;
    private final ArrayList<SampleProgram> samplePrograms;
    private final List<Program> lstProgramDefaults;

    public SampleSystem(Architecture architecture, SampleText sampleText, monitor.project.System system, List<Program> lstProgramDefaults) {
        this.architecture = architecture;
        this.sampleText = sampleText;
        this.system = system;
        this.lstProgramDefaults = lstProgramDefaults;
        this.samplePrograms = new ArrayList<>();
    }

    /**
     * Linear scan; the first default program whose type is the same object as the given one wins,
     * or null if none matches.
     */
    public Program getProgramDefaults(ProgramType type) {
        for (Program program : lstProgramDefaults) {
            if (program.type == type) {
                return program;
            }
        }

        return null;
    }

    public void addSampleProgram(SampleProgram sampleProgram) {
        // Null programs are dropped, so the list never holds null entries.
        if (sampleProgram != null) {
            samplePrograms.add(sampleProgram);
        }
    }

    public ArrayList<SampleProgram> getSamplePrograms() {
        // Returns the live internal list, so callers see later additions and any changes they make
        // affect this system.
        return samplePrograms;
    }

    @Override
    public String toString() {
        return this.sampleText.toString();
    }

}
