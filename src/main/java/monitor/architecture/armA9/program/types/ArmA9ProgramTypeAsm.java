/*
 * Single shared ARM A9 assembly program type, built with the assembly option type and tied to the
 * unhosted assembly linker script.
 */
package monitor.architecture.armA9.program.types;

import monitor.architecture.armA9.program.ArmA9ProgramOptionsTypeAsm;
import monitor.project.program.types.ProgramTypeAsm;

public final class ArmA9ProgramTypeAsm extends ProgramTypeAsm
{
    
    public static final ArmA9ProgramTypeAsm INSTANCE = new ArmA9ProgramTypeAsm();
    
    
    /**
     * Private, so INSTANCE is the only object of this type.
     */
    private ArmA9ProgramTypeAsm()
    {
        super(new ArmA9ProgramOptionsTypeAsm());
    }
    
    @Override
    public String getLinkerScript() { return "altera-socfpga-unhosted-as.ld"; }
    
}
