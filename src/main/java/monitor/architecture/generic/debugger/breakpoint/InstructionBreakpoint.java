/*
 * Breakpoint that hits when the program counter equals its address, and keeps the instruction
 * disassembled there.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.globals.Globals;

public class InstructionBreakpoint extends Breakpoint
{
	protected Instruction instr;

	public InstructionBreakpoint(Breakpoints breakpoints, BigInteger address, Instruction instr) throws BreakpointAddressException
	{
		super(breakpoints, address);

		// Rejects addresses not aligned to the project's instruction size: with size 4 the mask is
		// 3, so 0x1002 gives 2 and throws, while 0x1004 gives 0 and passes.
		if(!address.and(BigInteger.valueOf(Globals.gProject.arch.getInstructionSize() - 1)).equals(BigInteger.ZERO))
			throw new BreakpointAddressException();

		this.instr = instr;
	}

	public Instruction getInstruction()
	{
		return instr;
	}

	@Override
	public BreakpointTypes getType()
	{
		return BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT;
	}
	
	@Override
	protected boolean internalTest(Debugger debugger)
	{
		Registers registers = debugger.getRegisters();
		return registers.getValue(registers.getProgramCounterID()).equals(address);
	}
}
