package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;

/**
 * Decodes 32-bit Nios II words into instructions by their format. Words with an unassigned OP or
 * OPX value become InvalidInstruction, so the result is always an NInstruction.
 */
public class NInstructionFactory implements InstructionFactory
{
	@Override
	public Instruction createInstruction(BigInteger address, BigInteger word)
	{
		int w = word.intValue();
		switch (w & NInstruction.OP_CODE_MASK)
		{
		case 0x00: // call
		case 0x01: // jmpi
			return new JType(address, word);
		case 0x32:
			return new CustomType(address, word);
		case RType.OP_CODE:
			return RType.isValid(w) ? new RType(address, word) : new InvalidInstruction(address, word);
		default:
			return IType.isValid(w) ? new IType(address, word) : new InvalidInstruction(address, word);
		}
	}
}
