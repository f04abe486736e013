package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * Decodes an instruction word read at an address. Implemented per architecture.
 */
public interface InstructionFactory
{
	/**
	 * @param word the instruction word in host numeric order
	 */
	Instruction createInstruction(BigInteger address, BigInteger word);
}
