package monitor.architecture.generic.ui.memory;

import java.math.BigInteger;

/**
 * A view that can scroll to a memory address.
 */
public interface MemoryDisplay {
	void displayAddress(BigInteger address);
}
