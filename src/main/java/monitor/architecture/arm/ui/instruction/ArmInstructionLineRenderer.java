/*
 * Draws one ARM instruction line from its display info. After indenting by the "tab size"
 * parameter, the mnemonic is drawn bold and padded, and a word that is not in the listing is drawn
 * in red. The operand text goes to renderOperands, which either draws a whole "address <symbol>"
 * operand as a clickable link or splits the text into coloured tokens with register hovers. Each
 * link and hover span runs from the context's position before its text to the position after it.
 */
package monitor.architecture.arm.ui.instruction;

import java.awt.Color;
import java.awt.Font;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.arm.debugger.gdb.ArmGDBRegisters;
import monitor.architecture.arm.debugger.instruction.ArmInstruction;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionClickable;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.architecture.generic.ui.instruction.RegisterHoverable;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;

/**
 * Draws one ARM instruction from its objdump text: the mnemonic, then the operands with
 * registers (hover shows the value), immediates, a clickable branch target and the comment.
 */
public class ArmInstructionLineRenderer extends InstructionLineRenderer {

	@Override
	public void render(LineRendererContext context, Instruction instruction) {
		Integer tabSizeInt = (Integer) context.getParameterValue("tab size");
		// A missing "tab size" parameter means no indent.
		context.skipCharacters(tabSizeInt != null ? tabSizeInt.intValue() : 0);

		// A null instruction still gets the indent and is drawn as a red "?".
		if (instruction == null) {
			context.setColor(INVALID_OP_CODE_COLOR);
			context.renderText("?");
			return;
		}

		DisplayInfo dispInfo = instruction.getDisplayInfo();
		int[] fieldTypes = dispInfo.getFieldTypes();
		Object[] fieldValues = dispInfo.getFieldValues();

		for (int i = 0; i < fieldTypes.length; i++) {
			// Every field value is the String that ArmInstruction.getDisplayInfo puts there, so
			// the cast holds for all three field types.
			String text = (String) fieldValues[i];
			switch (fieldTypes[i]) {
				case ArmInstruction.FIELD_OP_CODE:
					context.setColor(OP_CODE_COLOR);
					context.setFontStyle(Font.BOLD);
					context.renderText(text);
					context.setFontStyle(Font.PLAIN);
					// Pads the mnemonic to MAX_OP_CODE_LENGTH columns but always leaves at least
					// one space: "bx" skips 6 columns, and a 9-letter mnemonic skips 1.
					context.skipCharacters(Math.max(MAX_OP_CODE_LENGTH - text.length(), 1));
					break;
				case ArmInstruction.FIELD_INVALID:
					context.setColor(INVALID_OP_CODE_COLOR);
					context.renderText(text);
					break;
				case ArmInstruction.FIELD_OPERANDS:
					renderOperands(context, text);
					break;
			}
		}
	}

	/** A branch or call target as objdump prints it, e.g. "1a4 <main+0x20>". */
	private static final Pattern TARGET = Pattern.compile("([0-9a-f]+) <([^>]*)>");
	/** Comment, immediate, word, or any other single character. */
	private static final Pattern OPERAND_TOKEN = Pattern.compile("(@.*)|(#-?[0-9a-fA-Fx]+)|(\\w+)|(\\s+|.)");

	private void renderOperands(LineRendererContext context, String operands) {
		Matcher target = TARGET.matcher(operands);
		// matches requires the whole operand text to be the target, so "r0, 1a4 <x>" falls through
		// to tokenizing.
		if (target.matches()) {
			BigInteger address = new BigInteger(target.group(1), 16);
			int startPos = context.getPosition();
			context.setColor(ADDRESS_LINK_COLOR);
			// The hex from objdump is redrawn in the architecture's address format, and the symbol
			// is kept in angle brackets.
			context.renderText(Globals.gProject.arch.convertMemoryAddressValueToString(
					address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + " <" + target.group(2) + ">");
			if (context.hasHoverableSupport()) {
				context.addHoverable(startPos, context.getPosition(),
						new InstructionClickable(context.getInstructionDisplay(), address));
			}
			return;
		}

		Matcher m = OPERAND_TOKEN.matcher(operands);
		// Token groups are tried in order, so "@" swallows the rest of the text as a comment, and
		// a "#" immediate is caught before the word group could match its digits. A word that is
		// not a register name, such as a shift name, is drawn black like punctuation.
		while (m.find()) {
			String token = m.group();
			if (m.group(1) != null) {
				context.setColor(COMMENT_COLOR);
				context.renderText(token);
			} else if (m.group(2) != null) {
				context.setColor(IMMEDIATE_COLOR);
				context.renderText(token);
			} else if (m.group(3) != null && REGISTER_NAMES.contains(token)) {
				int startPos = context.getPosition();
				context.setColor(REGISTER_COLOR);
				context.renderText(token);
				if (context.hasHoverableSupport()) {
					context.addHoverable(startPos, context.getPosition(),
							new RegisterHoverable(REGISTER_NAMES.indexOf(token)));
				}
			} else {
				context.setColor(Color.BLACK);
				context.renderText(token);
			}
		}
	}

	/** Register names by register ID. */
	private static final List<String> REGISTER_NAMES = Arrays.asList(ArmGDBRegisters.REGISTER_NAMES);

	// Colors for rendering instruction elements
	public static final Color OP_CODE_COLOR         = new Color(0, 128, 0);
	public static final Color INVALID_OP_CODE_COLOR = Color.RED;
	public static final Color REGISTER_COLOR        = Color.BLUE;
	public static final Color IMMEDIATE_COLOR       = new Color(192, 64, 0);
	public static final Color ADDRESS_LINK_COLOR    = new Color(136, 0, 136);
	public static final Color COMMENT_COLOR         = Color.GRAY;

	/** Columns the mnemonic is padded to, e.g. "ldmiaeq" plus a space. */
	public static final int MAX_OP_CODE_LENGTH = 8;
}
