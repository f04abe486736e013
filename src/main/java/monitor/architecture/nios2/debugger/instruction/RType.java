package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * R-type (OP 0x3A): the operation is OPX in bits 16..11; A in bits 31..27, B in bits 26..22, C in
 * bits 21..17 and a 5-bit immediate in bits 10..6.
 */
public class RType extends NDecodedInstruction
{
	public static final int OP_CODE = 0x3A;

	public RType(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	/** Returns the OPX field; 0x34 is break. */
	public int getOpCodeExtId()
	{
		return opCodeExtId(word.intValue());
	}

	/** Whether the OPX field of an R-type word names an instruction. */
	public static boolean isValid(int w)
	{
		return MNEMONICS[opCodeExtId(w)] != null;
	}

	private static int opCodeExtId(int w)
	{
		return (w >>> 11) & 0x3F;
	}

	@Override
	protected InternalDisplayInfo<Object> decode(int w)
	{
		int opx = opCodeExtId(w);
		String mnemonic = MNEMONICS[opx];
		int a = fieldA(w);
		int c = fieldC(w);
		int imm5 = (w >>> 6) & 0x1F;
		switch (opx)
		{
		case 0x01: case 0x04: case 0x05: case 0x09: case 0x36: // eret, flushp, ret, bret, sync
			return display(mnemonic, new int[] { 0 });

		case 0x02: case 0x12: case 0x1A: case 0x3A: // roli, slli, srli, srai
			return display(mnemonic, new int[] { 0, 1, 1, 7 }, c, a, BigInteger.valueOf(imm5));

		case 0x0C: case 0x0D: case 0x1D: case 0x29: // flushi, jmp, callr, initi
			return display(mnemonic, new int[] { 0, 1 }, a);

		case 0x1C: // nextpc
			return display(mnemonic, new int[] { 0, 1 }, c);

		case 0x14: // wrprs
			return display(mnemonic, new int[] { 0, 1, 1 }, c, a);

		case 0x2D: case 0x34: // trap, break
			return display(mnemonic, new int[] { 0, 7 }, BigInteger.valueOf(imm5));

		case 0x26: // rdctl
			return display(mnemonic, new int[] { 0, 1, controlType(imm5) }, c, controlValue(imm5));

		case 0x2E: // wrctl
			return display(mnemonic, new int[] { 0, controlType(imm5), 1 }, controlValue(imm5), a);

		default: // three registers: C, A, B
			return display(mnemonic, new int[] { 0, 1, 1, 1 }, c, a, fieldB(w));
		}
	}

	/** The renderer names control registers 0-5 only; higher ones are shown as plain text. */
	private static int controlType(int n)
	{
		return (n <= 5) ? 4 : 6;
	}

	private static Object controlValue(int n)
	{
		return (n <= 5) ? (Object)Integer.valueOf(n) : "ctl" + n;
	}

	private static final String[] MNEMONICS = new String[64];
	static
	{
		MNEMONICS[0x01] = "eret";   MNEMONICS[0x02] = "roli";   MNEMONICS[0x03] = "rol";
		MNEMONICS[0x04] = "flushp"; MNEMONICS[0x05] = "ret";    MNEMONICS[0x06] = "nor";
		MNEMONICS[0x07] = "mulxuu"; MNEMONICS[0x08] = "cmpge";  MNEMONICS[0x09] = "bret";
		MNEMONICS[0x0B] = "ror";    MNEMONICS[0x0C] = "flushi"; MNEMONICS[0x0D] = "jmp";
		MNEMONICS[0x0E] = "and";    MNEMONICS[0x10] = "cmplt";  MNEMONICS[0x12] = "slli";
		MNEMONICS[0x13] = "sll";    MNEMONICS[0x14] = "wrprs";  MNEMONICS[0x16] = "or";
		MNEMONICS[0x17] = "mulxsu"; MNEMONICS[0x18] = "cmpne";  MNEMONICS[0x1A] = "srli";
		MNEMONICS[0x1B] = "srl";    MNEMONICS[0x1C] = "nextpc"; MNEMONICS[0x1D] = "callr";
		MNEMONICS[0x1E] = "xor";    MNEMONICS[0x1F] = "mulxss"; MNEMONICS[0x20] = "cmpeq";
		MNEMONICS[0x24] = "divu";   MNEMONICS[0x25] = "div";    MNEMONICS[0x26] = "rdctl";
		MNEMONICS[0x27] = "mul";    MNEMONICS[0x28] = "cmpgeu"; MNEMONICS[0x29] = "initi";
		MNEMONICS[0x2D] = "trap";   MNEMONICS[0x2E] = "wrctl";  MNEMONICS[0x30] = "cmpltu";
		MNEMONICS[0x31] = "add";    MNEMONICS[0x34] = "break";  MNEMONICS[0x36] = "sync";
		MNEMONICS[0x39] = "sub";    MNEMONICS[0x3A] = "srai";   MNEMONICS[0x3B] = "sra";
	}
}
