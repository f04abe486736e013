package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

/**
 * A hoverable that leads to an address when clicked.
 */
public abstract class Clickable extends Hoverable {
	protected BigInteger address;

	public abstract void clicked();

	public BigInteger getAddress() {
		return address;
	}
}
