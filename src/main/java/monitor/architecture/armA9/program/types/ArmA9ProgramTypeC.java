/*
 * Single ARM A9 C program type whose linker script depends on the open project: a ".vectors"
 * linker section selects the script with vectors, and otherwise the plain hosted script is used.
 */
package monitor.architecture.armA9.program.types;

import monitor.architecture.armA9.program.ArmA9ProgramOptionsTypeC;
import monitor.globals.Globals;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramTypeC;

public final class ArmA9ProgramTypeC extends ProgramTypeC
{
    
    public static final ArmA9ProgramTypeC INSTANCE = new ArmA9ProgramTypeC();
    
    
    private ArmA9ProgramTypeC()
    {
        super(new ArmA9ProgramOptionsTypeC());
    }
    
    @Override
    public String getLinkerScript()
    {
        // The sections are read on each call, so the choice follows later changes to the project's
        // linker sections.
        LinkerSections sections = Globals.gProject.program.linkerSections;
        LinkerSection vectorsSection = sections.get(".vectors");
        if (vectorsSection != null)
            return "altera-socfpga-hosted-with-vectors.ld";
        else
            return "altera-socfpga-hosted.ld";
    }
    
}
