package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * I-type: OP in bits 5..0, a 16-bit immediate in bits 21..6, B in bits 26..22 and A in bits
 * 31..27. Covers ALU operations with an immediate, loads, stores, branches and cache operations.
 */
public class IType extends NDecodedInstruction
{
	public IType(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	/** Whether the OP field of the word names an I-type instruction. */
	public static boolean isValid(int w)
	{
		return MNEMONICS[w & OP_CODE_MASK] != null;
	}

	@Override
	protected InternalDisplayInfo<Object> decode(int w)
	{
		int op = w & OP_CODE_MASK;
		String mnemonic = MNEMONICS[op];
		int a = fieldA(w);
		int b = fieldB(w);
		switch (op)
		{
		// Loads and stores: B, offset(A)
		case 0x03: case 0x05: case 0x07: case 0x0B: case 0x0D: case 0x0F: case 0x15: case 0x17:
		case 0x23: case 0x25: case 0x27: case 0x2B: case 0x2D: case 0x2F: case 0x35: case 0x37:
			return display(mnemonic, new int[] { 0, 1, 3 }, b, packOffset(a, accessSize(mnemonic), w));

		// Cache operations: offset(A)
		case 0x13: case 0x1B: case 0x33: case 0x3B:
			return display(mnemonic, new int[] { 0, 2 }, packOffset(a, 4, w));

		// Branches: A, B, target
		case 0x0E: case 0x16: case 0x1E: case 0x26: case 0x2E: case 0x36:
			return display(mnemonic, new int[] { 0, 1, 1, 9 }, a, b, branchTarget(w));

		case 0x06: // br
			return display(mnemonic, new int[] { 0, 9 }, branchTarget(w));

		// Unsigned immediates
		case 0x0C: case 0x14: case 0x1C: case 0x28: case 0x2C: case 0x30: case 0x34: case 0x3C:
			return display(mnemonic, new int[] { 0, 1, 1, 7 }, b, a, BigInteger.valueOf(unsignedImm16(w)));

		// Signed immediates: addi, cmp*i, muli, rdprs
		default:
			return display(mnemonic, new int[] { 0, 1, 1, 7 }, b, a, BigInteger.valueOf(signedImm16(w)));
		}
	}

	/** The next instruction's address plus the signed 16-bit byte offset. */
	private BigInteger branchTarget(int w)
	{
		return address32(address.longValue() + 4 + signedImm16(w));
	}

	/** Register in bits 0-7, access size in bits 8-15, the signed offset in bits 16-31. */
	private static Integer packOffset(int reg, int size, int w)
	{
		return Integer.valueOf(reg | (size << 8) | (unsignedImm16(w) << 16));
	}

	private static int accessSize(String mnemonic)
	{
		switch (mnemonic.charAt(2))
		{
		case 'b':
			return 1;
		case 'h':
			return 2;
		default:
			return 4;
		}
	}

	private static final String[] MNEMONICS = new String[64];
	static
	{
		MNEMONICS[0x03] = "ldbu";    MNEMONICS[0x04] = "addi";    MNEMONICS[0x05] = "stb";
		MNEMONICS[0x06] = "br";      MNEMONICS[0x07] = "ldb";     MNEMONICS[0x08] = "cmpgei";
		MNEMONICS[0x0B] = "ldhu";    MNEMONICS[0x0C] = "andi";    MNEMONICS[0x0D] = "sth";
		MNEMONICS[0x0E] = "bge";     MNEMONICS[0x0F] = "ldh";     MNEMONICS[0x10] = "cmplti";
		MNEMONICS[0x13] = "initda";  MNEMONICS[0x14] = "ori";     MNEMONICS[0x15] = "stw";
		MNEMONICS[0x16] = "blt";     MNEMONICS[0x17] = "ldw";     MNEMONICS[0x18] = "cmpnei";
		MNEMONICS[0x1B] = "flushda"; MNEMONICS[0x1C] = "xori";    MNEMONICS[0x1E] = "bne";
		MNEMONICS[0x20] = "cmpeqi";  MNEMONICS[0x23] = "ldbuio";  MNEMONICS[0x24] = "muli";
		MNEMONICS[0x25] = "stbio";   MNEMONICS[0x26] = "beq";     MNEMONICS[0x27] = "ldbio";
		MNEMONICS[0x28] = "cmpgeui"; MNEMONICS[0x2B] = "ldhuio";  MNEMONICS[0x2C] = "andhi";
		MNEMONICS[0x2D] = "sthio";   MNEMONICS[0x2E] = "bgeu";    MNEMONICS[0x2F] = "ldhio";
		MNEMONICS[0x30] = "cmpltui"; MNEMONICS[0x33] = "initd";   MNEMONICS[0x34] = "orhi";
		MNEMONICS[0x35] = "stwio";   MNEMONICS[0x36] = "bltu";    MNEMONICS[0x37] = "ldwio";
		MNEMONICS[0x38] = "rdprs";   MNEMONICS[0x3B] = "flushd";  MNEMONICS[0x3C] = "xorhi";
	}
}
