package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * One decoded machine instruction at an address.
 */
public abstract class Instruction
{
	protected final BigInteger address;
	/**
	 * The instruction word in host numeric order; may be null when it is unknown.
	 */
	protected final BigInteger word;

	public Instruction(BigInteger address, BigInteger word)
	{
		this.address = address;
		this.word = word;
	}

	public BigInteger getAddress()
	{
		return address;
	}

	public BigInteger getWord()
	{
		return word;
	}

	public abstract int getOpCode();

	/**
	 * @return the lower-case mnemonic, e.g. "call" or "ret"
	 */
	public abstract String getOpCodeAsString();

	public abstract DisplayInfo getDisplayInfo();

	/**
	 * @return the number of bytes this instruction pushes on the stack, or null if it is not
	 *         such a prologue instruction
	 */
	public BigInteger getStackPushOffset()
	{
		return null;
	}

	/**
	 * @return the offset this instruction sets the frame pointer to, or null if it is not such
	 *         a prologue instruction
	 */
	public BigInteger getFrameSetOffset()
	{
		return null;
	}
}
