/*
 * Marks ARM A9 C programs as taking both compiler and linker flags.
 */
package monitor.architecture.armA9.program;

public class ArmA9ProgramOptionsTypeC extends ArmA9ProgramOptionsType
{
    
    @Override
    public boolean usesCompilerFlags() { return true; }
    
    @Override
    public boolean usesLinkerFlags() { return true; }
    
}
