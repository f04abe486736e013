package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;

/**
 * A Nios II instruction whose word is decoded once, when it is created. Its field values start
 * with the mnemonic and continue with the operands in assembler order.
 */
abstract class NDecodedInstruction extends NInstruction
{
	private final InternalDisplayInfo<Object> info;

	NDecodedInstruction(BigInteger address, BigInteger word)
	{
		super(address, word);
		info = decode(word.intValue());
	}

	/** Builds the mnemonic, the field values and their types from the 32-bit word. */
	protected abstract InternalDisplayInfo<Object> decode(int w);

	@Override
	public String getOpCodeAsString()
	{
		return info.getOpCodeString();
	}

	@Override
	public DisplayInfo getDisplayInfo()
	{
		return new DisplayInfo(info.getFieldTypes(), info.getFields().clone());
	}

	/** Field values: the mnemonic followed by the operands. */
	static InternalDisplayInfo<Object> display(String mnemonic, int[] types, Object... operands)
	{
		Object[] fields = new Object[operands.length + 1];
		fields[0] = mnemonic;
		System.arraycopy(operands, 0, fields, 1, operands.length);
		return new InternalDisplayInfo<Object>(mnemonic, fields, types);
	}

	static int fieldA(int w)
	{
		return (w >>> 27) & 0x1F;
	}

	static int fieldB(int w)
	{
		return (w >>> 22) & 0x1F;
	}

	static int fieldC(int w)
	{
		return (w >>> 17) & 0x1F;
	}

	/** The 16-bit immediate of an I-type word, sign-extended. */
	static int signedImm16(int w)
	{
		return (short)((w >>> 6) & 0xFFFF);
	}

	static int unsignedImm16(int w)
	{
		return (w >>> 6) & 0xFFFF;
	}

	/** A 32-bit address from a sum that may leave the 32-bit range. */
	static BigInteger address32(long value)
	{
		return BigInteger.valueOf(value & 0xFFFFFFFFL);
	}
}
