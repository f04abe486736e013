package monitor.architecture.arm.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;

/**
 * Makes ARM instructions from the program's objdump listing (see GeneralInstruction); it does not
 * decode words itself.
 */
public class ArmInstructionFactory implements InstructionFactory
{
	@Override
	public Instruction createInstruction(BigInteger address, BigInteger word)
	{
		return GeneralInstruction.lookup(address, word);
	}
}
