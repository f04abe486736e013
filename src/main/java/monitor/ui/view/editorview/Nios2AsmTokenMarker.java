/*
 * Splits one line of Nios II assembler text into highlighted tokens for the jEdit syntax package,
 * and returns a state that carries an open block comment into the next line. markTokensImpl walks
 * the characters using two instance fields: lastOffset marks text not yet emitted, and lastKeyword
 * marks the start of the current word. At each delimiter, doKeyword classifies the word that just
 * ended and doOperator emits a one-character operator. Keyword lookups use one static map built
 * lazily by getKeywords, which the constructor calls so the map exists before any line is marked.
 */
package monitor.ui.view.editorview;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

/**
 * Highlights Nios II assembler: '#' line comments and C block comments, strings, numbers, labels
 * ("name:" as the first word of a line), mnemonics, directives, register names and operators.
 */
public class Nios2AsmTokenMarker extends TokenMarker {

	/**
	 * Built on the first getKeywords call and shared by every instance; doKeyword reads it without
	 * a null check.
	 */
	private static KeywordMap keywords;

	/**
	 * Everything before this index has already been passed to addToken.
	 */
	private int lastOffset;
	/**
	 * Start of the word being collected, one past the last delimiter seen.
	 */
	private int lastKeyword;

	public Nios2AsmTokenMarker() {
		getKeywords();
	}

	@Override
	protected byte markTokensImpl(byte token, Segment line, int lineIndex) {
		char[] array = line.array;
		int offset = line.offset;
		lastOffset = offset;
		lastKeyword = offset;
		int length = line.count + offset;
		// Set after a backslash inside a string, so the next character, such as an escaped quote,
		// cannot close it.
		boolean backslash = false;

loop:	for (int i = offset; i < length; i++) {
			int i1 = i + 1;
			char c = array[i];

			switch (token) {
			case Token.NULL:
				switch (c) {
				case '#':
					doKeyword(line, i);
					addToken(i - lastOffset, Token.NULL);
					addToken(length - i, Token.COMMENT1);
					// Both indexes sit at the end, so the closing doKeyword and addToken calls
					// after the loop add nothing.
					lastOffset = lastKeyword = length;
					break loop;
				case '/':
					if (i1 < length && array[i1] == '*') {
						doKeyword(line, i);
						addToken(i - lastOffset, Token.NULL);
						token = Token.COMMENT2;
						lastOffset = lastKeyword = i;
						i++;
					} else {
						doOperator(line, i);
					}
					break;
				case '"':
					doKeyword(line, i);
					addToken(i - lastOffset, Token.NULL);
					token = Token.LITERAL1;
					lastOffset = lastKeyword = i;
					break;
				case ':':
					// The colon makes a label only if a non-empty word precedes it with nothing
					// but white space before that word; for "loop:" at the line start, lastKeyword
					// is 0 and i is 4, so all five characters become LABEL.
					if (isFirstWord(array, offset, lastKeyword) && lastKeyword < i) {
						addToken(lastKeyword - lastOffset, Token.NULL);
						addToken(i1 - lastKeyword, Token.LABEL);
						lastOffset = lastKeyword = i1;
					} else {
						doOperator(line, i);
					}
					break;
				case '+': case '-': case '*': case '%': case '&': case '|': case '^': case '~':
				case '<': case '>': case '=': case '!': case '(': case ')': case ',':
					doOperator(line, i);
					break;
				default:
					// Word characters extend the current word; anything else, such as a space or
					// tab, ends it.
					if (!isWordChar(c)) {
						doKeyword(line, i);
					}
					break;
				}
				break;
			case Token.COMMENT2:
				if (c == '*' && i1 < length && array[i1] == '/') {
					i++;
					addToken(i + 1 - lastOffset, Token.COMMENT2);
					token = Token.NULL;
					lastOffset = lastKeyword = i + 1;
				}
				break;
			case Token.LITERAL1:
				if (backslash) {
					backslash = false;
				} else if (c == '\\') {
					backslash = true;
				} else if (c == '"') {
					addToken(i1 - lastOffset, Token.LITERAL1);
					token = Token.NULL;
					lastOffset = lastKeyword = i1;
				}
				break;
			default:
				// Only NULL, COMMENT2 and LITERAL1 are handled here; any other incoming state
				// throws.
				throw new InternalError("Invalid state: " + token);
			}
		}

		if (token == Token.NULL) {
			// The last word on the line has no delimiter after it, so it is classified here.
			doKeyword(line, length);
		}
		if (token == Token.LITERAL1) {
			// A string may not span lines.
			addToken(length - lastOffset, Token.INVALID);
			token = Token.NULL;
		} else {
			// An unclosed block comment is emitted as COMMENT2 and returned, so the next line
			// starts inside it.
			addToken(length - lastOffset, token);
		}
		return token;
	}

	/**
	 * Returns the shared map of Nios II mnemonics (KEYWORD1), assembler directives (KEYWORD2) and
	 * register names (KEYWORD3), ignoring case.
	 */
	public static synchronized KeywordMap getKeywords() {
		if (keywords == null) {
			KeywordMap map = new KeywordMap(true);
			for (String mnemonic : MNEMONICS) {
				map.add(mnemonic, Token.KEYWORD1);
			}
			for (String directive : DIRECTIVES) {
				map.add(directive, Token.KEYWORD2);
			}
			for (String register : REGISTERS) {
				map.add(register, Token.KEYWORD3);
			}
			// Adds the numbered registers r0 through r31.
			for (int i = 0; i < 32; i++) {
				map.add("r" + i, Token.KEYWORD3);
			}
			keywords = map;
		}
		return keywords;
	}

	/** Marks the word before position i as a keyword or number, if it is one. */
	private void doKeyword(Segment line, int i) {
		int len = i - lastKeyword;
		if (len > 0) {
			byte id = keywords.lookup(line, lastKeyword, len);
			// Words the map lacks that start with a digit, such as "42" or "0x10", are marked as
			// numbers.
			if (id == Token.NULL && Character.isDigit(line.array[lastKeyword])) {
				id = Token.LITERAL2;
			}
			if (id != Token.NULL) {
				addToken(lastKeyword - lastOffset, Token.NULL);
				addToken(len, id);
				// Plain text resumes at the delimiter, just after the emitted word.
				lastOffset = i;
			}
		}
		lastKeyword = i + 1;
	}

	private void doOperator(Segment line, int i) {
		doKeyword(line, i);
		addToken(i - lastOffset, Token.NULL);
		addToken(1, Token.OPERATOR);
		lastOffset = lastKeyword = i + 1;
	}

	/** Whether only white space lies between the line start and wordStart. */
	private static boolean isFirstWord(char[] array, int lineStart, int wordStart) {
		for (int i = lineStart; i < wordStart; i++) {
			if (!Character.isWhitespace(array[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
	}

	private static final String[] MNEMONICS = {
		"add", "addi", "and", "andhi", "andi", "beq", "bge", "bgeu", "bgt", "bgtu", "ble", "bleu",
		"blt", "bltu", "bne", "br", "break", "bret", "call", "callr", "cmpeq", "cmpeqi", "cmpge",
		"cmpgei", "cmpgeu", "cmpgeui", "cmpgt", "cmpgti", "cmpgtu", "cmpgtui", "cmple", "cmplei",
		"cmpleu", "cmpleui", "cmplt", "cmplti", "cmpltu", "cmpltui", "cmpne", "cmpnei", "custom",
		"div", "divu", "eret", "flushd", "flushda", "flushi", "flushp", "initd", "initda", "initi",
		"jmp", "jmpi", "ldb", "ldbio", "ldbu", "ldbuio", "ldh", "ldhio", "ldhu", "ldhuio", "ldw",
		"ldwio", "mov", "movhi", "movi", "movia", "movui", "mul", "muli", "mulxss", "mulxsu",
		"mulxuu", "nextpc", "nop", "nor", "or", "orhi", "ori", "rdctl", "rdprs", "ret", "rol",
		"roli", "ror", "sll", "slli", "sra", "srai", "srl", "srli", "stb", "stbio", "sth", "sthio",
		"stw", "stwio", "sub", "subi", "sync", "trap", "wrctl", "wrprs", "xor", "xorhi", "xori"
	};

	private static final String[] DIRECTIVES = {
		".align", ".ascii", ".asciz", ".balign", ".bss", ".byte", ".data", ".else", ".end",
		".endif", ".endm", ".endr", ".equ", ".extern", ".global", ".globl", ".hword", ".if",
		".include", ".macro", ".org", ".p2align", ".rept", ".section", ".set", ".short", ".size",
		".skip", ".space", ".string", ".text", ".type", ".word"
	};

	private static final String[] REGISTERS = {
		"zero", "at", "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra", "status", "estatus",
		"bstatus", "ienable", "ipending", "cpuid"
	};
}
