package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

/**
 * A view that can show the instruction at an address.
 */
public interface InstructionDisplay {
	void displayInstruction(BigInteger address);
}
