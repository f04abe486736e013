package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * Custom instruction (OP 0x32): N in bits 13..6; bits 14, 15 and 16 tell whether C, B and A are
 * general-purpose registers (1) or custom registers (0).
 */
public class CustomType extends NDecodedInstruction
{
	public CustomType(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	@Override
	protected InternalDisplayInfo<Object> decode(int w)
	{
		int n = (w >>> 6) & 0xFF;
		int typeC = ((w >>> 14) & 1) != 0 ? 1 : 5;
		int typeB = ((w >>> 15) & 1) != 0 ? 1 : 5;
		int typeA = ((w >>> 16) & 1) != 0 ? 1 : 5;
		return display("custom", new int[] { 0, 6, typeC, typeA, typeB },
				n, fieldC(w), fieldA(w), fieldB(w));
	}
}
