package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * A word that is no Nios II instruction: its OP or OPX field holds an unassigned value.
 */
public class InvalidInstruction extends NDecodedInstruction
{
	public static final String TEXT = "(invalid instruction)";

	public InvalidInstruction(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	@Override
	protected InternalDisplayInfo<Object> decode(int w)
	{
		return new InternalDisplayInfo<Object>(TEXT, new Object[] { TEXT }, new int[] { Integer.MIN_VALUE });
	}
}
