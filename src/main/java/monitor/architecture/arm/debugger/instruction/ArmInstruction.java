package monitor.architecture.arm.debugger.instruction;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * One ARM instruction: its word and the text objdump gives for it. The mnemonic, the operands
 * and the prologue checks are all read from that text.
 */
public abstract class ArmInstruction extends Instruction
{
	/** Field code of the mnemonic in the display info. */
	public static final int FIELD_OP_CODE = 0;
	/** Field code of the operand text (everything after the mnemonic, comment included). */
	public static final int FIELD_OPERANDS = 1;
	/** Field code of a word that is not a known instruction; the value is the whole text. */
	public static final int FIELD_INVALID = Integer.MIN_VALUE;

	public ArmInstruction(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	/**
	 * @return the objdump text after the hex word, each tab replaced by 4 spaces and trimmed,
	 *         e.g. "bx    lr" or "bne    1a4 <main+0x20>"; never null
	 */
	public abstract String getObjdumpInstr();

	/**
	 * @return true if the instruction is not in the objdump listing (shown as ".word")
	 */
	public boolean isInvalid()
	{
		return getObjdumpInstr().startsWith(".word");
	}

	@Override
	public int getOpCode()
	{
		// Bits 27-20 of the word.
		return (word.intValue() >> 20) & 0xFF;
	}

	@Override
	public String getOpCodeAsString()
	{
		String text = getObjdumpInstr();
		int space = text.indexOf(' ');
		return (space < 0 ? text : text.substring(0, space)).toLowerCase();
	}

	/**
	 * @return the text after the mnemonic, trimmed; empty if there is none
	 */
	public String getOperands()
	{
		String text = getObjdumpInstr();
		int space = text.indexOf(' ');
		return (space < 0) ? "" : text.substring(space).trim();
	}

	/**
	 * @return true for an unconditional return that pops pc from the stack: "pop {..., pc}",
	 *         "ldm sp!, {..., pc}" (and its ia/fd forms) or "ldr pc, [sp], #4"
	 */
	public boolean isPopWithPC()
	{
		return POP_WITH_PC.matcher(getObjdumpInstr()).lookingAt();
	}

	@Override
	public DisplayInfo getDisplayInfo()
	{
		if (isInvalid())
			return new DisplayInfo(new int[] {FIELD_INVALID}, new Object[] {getObjdumpInstr()});
		String operands = getOperands();
		if (operands.isEmpty())
			return new DisplayInfo(new int[] {FIELD_OP_CODE}, new Object[] {getOpCodeAsString()});
		return new DisplayInfo(new int[] {FIELD_OP_CODE, FIELD_OPERANDS}, new Object[] {getOpCodeAsString(), operands});
	}

	/**
	 * @return 4 bytes per register of a "push {...}", else null
	 */
	@Override
	public BigInteger getStackPushOffset()
	{
		Matcher m = PUSH.matcher(getObjdumpInstr());
		if (!m.lookingAt())
			return null;
		return BigInteger.valueOf(4L * m.group(1).split(",").length);
	}

	/**
	 * @return |imm| of an "add r11, sp, #imm", else null
	 */
	@Override
	public BigInteger getFrameSetOffset()
	{
		Matcher m = FRAME_SET.matcher(getObjdumpInstr());
		if (!m.lookingAt())
			return null;
		return new BigInteger(m.group(1)).abs();
	}

	private static final Pattern POP_WITH_PC = Pattern.compile(
			"(?:(?:pop|ldm(?:ia|fd)?\\s+sp!,)\\s+\\{[^}]*\\bpc\\s*\\}|ldr\\s+pc,\\s*\\[sp\\],\\s*#4\\b)");
	private static final Pattern PUSH = Pattern.compile("push\\s+\\{([^}]*)\\}");
	private static final Pattern FRAME_SET = Pattern.compile("add\\s+r11,\\s*sp,\\s*#(-?\\d+)\\b");
}
