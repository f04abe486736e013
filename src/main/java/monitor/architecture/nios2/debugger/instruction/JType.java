package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * J-type: call (OP 0x00) and jmpi (OP 0x01). The 26-bit field in bits 31..6 gives the target
 * within the current 256 MB region.
 */
public class JType extends NDecodedInstruction
{
	public JType(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	@Override
	protected InternalDisplayInfo<Object> decode(int w)
	{
		String mnemonic = ((w & OP_CODE_MASK) == 0x00) ? "call" : "jmpi";
		long imm26 = (w >>> 6) & 0x3FFFFFFL;
		BigInteger target = BigInteger.valueOf((address.longValue() & 0xF0000000L) | (imm26 << 2));
		return display(mnemonic, new int[] { 0, 9 }, target);
	}
}
