/*
 * Makes an instruction breakpoint temporary. It reuses all of InstructionBreakpoint's
 * construction, including its instruction and its BreakpointAddressException, and changes only the
 * reported type.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

public class TemporaryInstructionBreakpoint extends InstructionBreakpoint {

    public TemporaryInstructionBreakpoint(Breakpoints breakpoints, BigInteger address, Instruction instruction) throws BreakpointAddressException
    {
        super(breakpoints, address, instruction);
    }

    @Override
    public BreakpointTypes getType() {
        // This separate type keeps it apart from TYPE_INSTRUCTION_BREAKPOINT when breakpoints are
        // looked up by type and address.
        return BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT;
    }

}
