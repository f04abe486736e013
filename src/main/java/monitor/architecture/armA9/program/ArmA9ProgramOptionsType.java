/*
 * Supplies the option flag prefix "arm_a9_" shared by all ARM A9 program option types.
 */
package monitor.architecture.armA9.program;

import monitor.project.program.ProgramOptionsType;

public abstract class ArmA9ProgramOptionsType extends ProgramOptionsType
{
        
    @Override
    public String optionFlagPrefix() { return "arm_a9_"; }
    
}
