package monitor.ui.view.editorview;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

/**
 * Syntax highlighting for ARM (GNU as) assembler source. Comments are "@" to the end of the line,
 * "#" as the first character of a line, and C-style block comments, which may span lines.
 * Token ids index FileTextArea.ARM_STYLES.
 */
public class ArmAsmTokenMarker extends TokenMarker {

	public ArmAsmTokenMarker() {
	}

	/**
	 * Mnemonics (KEYWORD1), directives (KEYWORD2) and register names (KEYWORD3), ignoring case.
	 */
	public static KeywordMap getKeywords() {
		return KEYWORDS;
	}

	@Override
	protected byte markTokensImpl(byte token, Segment line, int lineIndex) {
		char[] array = line.array;
		int end = line.offset + line.count;
		// Start of the pending run of plain text, emitted before the next marked token.
		int lastOffset = line.offset;
		int i = line.offset;

		while (i < end) {
			char c = array[i];

			// A block comment, either left open by the previous line or starting here.
			if (token == Token.COMMENT1 || (c == '/' && i + 1 < end && array[i + 1] == '*')) {
				addToken(i - lastOffset, Token.NULL);
				int close = indexOfCommentEnd(array, token == Token.COMMENT1 ? i : i + 2, end);
				if (close < 0) {
					addToken(end - i, Token.COMMENT1);
					return Token.COMMENT1;
				}
				addToken(close - i, Token.COMMENT1);
				token = Token.NULL;
				i = lastOffset = close;
				continue;
			}

			int tokenEnd;
			byte id;
			if (c == '@' || (c == '#' && i == line.offset)) {
				tokenEnd = end;
				id = Token.COMMENT2;
			} else if (c == '"') {
				tokenEnd = i + 1;
				while (tokenEnd < end && array[tokenEnd] != '"') {
					tokenEnd += (array[tokenEnd] == '\\') ? 2 : 1;
				}
				tokenEnd = Math.min(tokenEnd + 1, end);
				id = Token.LITERAL1;
			} else if (c == '#') {
				// An immediate such as "#4", "#-8" or "#0x1f"; a bare "#" before a symbol stays plain.
				tokenEnd = i + 1;
				if (tokenEnd < end && array[tokenEnd] == '-')
					tokenEnd++;
				if (tokenEnd < end && Character.isDigit(array[tokenEnd])) {
					tokenEnd = wordEnd(array, tokenEnd, end);
					id = Token.LITERAL2;
				} else {
					tokenEnd = i + 1;
					id = Token.OPERATOR;
				}
			} else if (isWordChar(c)) {
				tokenEnd = wordEnd(array, i, end);
				if (tokenEnd < end && array[tokenEnd] == ':') {
					tokenEnd++;
					id = Token.LABEL;
				} else if (Character.isDigit(c)) {
					id = Token.LITERAL2;
				} else {
					id = KEYWORDS.lookup(line, i, tokenEnd - i);
				}
			} else if (OPERATOR_CHARS.indexOf(c) >= 0) {
				tokenEnd = i + 1;
				id = Token.OPERATOR;
			} else {
				i++;
				continue;
			}

			if (id != Token.NULL) {
				addToken(i - lastOffset, Token.NULL);
				addToken(tokenEnd - i, id);
				lastOffset = tokenEnd;
			}
			i = tokenEnd;
		}

		addToken(end - lastOffset, Token.NULL);
		return Token.NULL;
	}

	/** Returns the index just after the next "*" "/" pair at or after from, or -1. */
	private static int indexOfCommentEnd(char[] array, int from, int end) {
		for (int i = from; i + 1 < end; i++) {
			if (array[i] == '*' && array[i + 1] == '/')
				return i + 2;
		}
		return -1;
	}

	private static int wordEnd(char[] array, int from, int end) {
		int i = from;
		while (i < end && isWordChar(array[i]))
			i++;
		return i;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
	}

	private static final String OPERATOR_CHARS = ",[]{}!+-*/=<>&|^~()";

	private static final String[] CONDITIONS = {
		"eq", "ne", "cs", "hs", "cc", "lo", "mi", "pl", "vs", "vc", "hi", "ls", "ge", "lt", "gt", "le", "al"
	};

	/** Mnemonics that take an "s" suffix (set flags) as well as a condition. */
	private static final String[] FLAG_SETTING_MNEMONICS = {
		"and", "eor", "sub", "rsb", "add", "adc", "sbc", "rsc", "orr", "mov", "bic", "mvn",
		"lsl", "lsr", "asr", "ror", "rrx", "mul", "mla", "umull", "umlal", "smull", "smlal"
	};

	private static final String[] MNEMONICS = {
		"tst", "teq", "cmp", "cmn", "mls", "udiv", "sdiv", "clz", "movw", "movt", "adr",
		"ldr", "ldrb", "ldrh", "ldrsb", "ldrsh", "ldrd", "ldrex", "str", "strb", "strh", "strd", "strex",
		"ldm", "ldmia", "ldmib", "ldmda", "ldmdb", "ldmfd", "ldmfa", "ldmed", "ldmea",
		"stm", "stmia", "stmib", "stmda", "stmdb", "stmfd", "stmfa", "stmed", "stmea",
		"push", "pop", "swp", "swpb", "b", "bl", "bx", "blx", "svc", "swi", "mrs", "msr", "mrc", "mcr",
		"nop", "bkpt", "cpsie", "cpsid", "wfi", "wfe", "sev", "dmb", "dsb", "isb",
		"ubfx", "sbfx", "bfi", "bfc", "rev", "rev16", "revsh", "uxtb", "uxth", "sxtb", "sxth"
	};

	/**
	 * General directives, as the Nios II map has them too, plus ARM-only ones. A general
	 * directive only one map knew would make FileTextArea pick that assembler for any source.
	 */
	private static final String[] DIRECTIVES = {
		".align", ".ascii", ".asciz", ".balign", ".bss", ".byte", ".data", ".else", ".end",
		".endif", ".endm", ".endr", ".equ", ".extern", ".global", ".globl", ".hword", ".if",
		".include", ".macro", ".org", ".p2align", ".rept", ".section", ".set", ".short", ".size",
		".skip", ".space", ".string", ".text", ".type", ".word",
		".arm", ".thumb", ".code", ".syntax", ".cpu", ".fpu", ".arch", ".ltorg", ".pool", ".req", ".unreq"
	};

	private static final String[] REGISTERS = {
		"r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
		"a1", "a2", "a3", "a4", "v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8",
		"sb", "sl", "fp", "ip", "sp", "lr", "pc", "cpsr", "spsr", "apsr"
	};

	private static final KeywordMap KEYWORDS = new KeywordMap(true);
	static {
		for (String m : FLAG_SETTING_MNEMONICS) {
			KEYWORDS.add(m, Token.KEYWORD1);
			KEYWORDS.add(m + "s", Token.KEYWORD1);
			for (String cond : CONDITIONS) {
				KEYWORDS.add(m + cond, Token.KEYWORD1);
				KEYWORDS.add(m + "s" + cond, Token.KEYWORD1);
				KEYWORDS.add(m + cond + "s", Token.KEYWORD1);
			}
		}
		for (String m : MNEMONICS) {
			KEYWORDS.add(m, Token.KEYWORD1);
			for (String cond : CONDITIONS)
				KEYWORDS.add(m + cond, Token.KEYWORD1);
		}
		for (String d : DIRECTIVES)
			KEYWORDS.add(d, Token.KEYWORD2);
		for (String r : REGISTERS)
			KEYWORDS.add(r, Token.KEYWORD3);
	}
}
