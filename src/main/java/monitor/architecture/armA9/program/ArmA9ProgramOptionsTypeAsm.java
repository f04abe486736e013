/*
 * Marks ARM A9 assembly programs as using a start symbol.
 */
package monitor.architecture.armA9.program;

public class ArmA9ProgramOptionsTypeAsm extends ArmA9ProgramOptionsType
{

    @Override
    public boolean usesStartSymbol() { return true; }
    
}
