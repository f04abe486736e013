/*
 * Runs ArmAsmTokenMarker over sample lines and prints each token as its type name and text. It
 * checks label, mnemonic, register, operator, immediate, string and comment marking. It also
 * checks that a block comment carries from one line into the next, and that the keyword map knows
 * an ARM-only mnemonic.
 */
package monitor.ui.view.editorview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.swing.text.Segment;

import org.junit.Test;
import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.Token;

public class ArmAsmTokenMarkerTest {

	/**
	 * Indexed by token id, so the order must follow the jEdit Token ids 0 to 10.
	 */
	private static final String[] NAMES = {
		"NULL", "COMMENT1", "COMMENT2", "LITERAL1", "LITERAL2", "LABEL", "KEYWORD1", "KEYWORD2", "KEYWORD3", "OPERATOR", "INVALID"
	};

	/** Marks the line and lists its tokens as "ID:text", separated by "|". */
	private static String tokens(ArmAsmTokenMarker marker, String text, int lineIndex) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		// Tokens carry only lengths, so pos tracks each one's start in the text. The chain ends at
		// a token of id Token.END.
		for (Token t = marker.markTokens(new Segment(text.toCharArray(), 0, text.length()), lineIndex); t.id != Token.END; t = t.next) {
			sb.append(sb.length() > 0 ? "|" : "").append(NAMES[t.id]).append(':').append(text, pos, pos + t.length);
			pos += t.length;
		}
		return sb.toString();
	}

	@Test
	public void marksArmSourceAndKnowsArmOnlyWords() {
		ArmAsmTokenMarker marker = new ArmAsmTokenMarker();
		marker.insertLines(0, 2);
		// "@" starts a comment to the end of the line, so the quotes after it are not marked as a
		// string. "#-4" is one immediate literal.
		assertEquals("LABEL:loop:|NULL:  |KEYWORD1:ldreq|NULL: |KEYWORD3:r0|OPERATOR:,|NULL: |OPERATOR:[|KEYWORD3:sp"
				+ "|OPERATOR:,|NULL: |LITERAL2:#-4|OPERATOR:]|NULL: |COMMENT2:@ x \"y\"",
				tokens(marker, "loop:  ldreq r0, [sp, #-4] @ x \"y\"", 0));
		// A block comment left open goes on into the next line.
		assertEquals("KEYWORD2:.ascii|NULL: |LITERAL1:\"a@\"|NULL: |COMMENT1:/* open",
				tokens(marker, ".ascii \"a@\" /* open", 0));
		assertEquals("COMMENT1:end */|NULL: |KEYWORD1:bx|NULL: |KEYWORD3:lr", tokens(marker, "end */ bx lr", 1));

		// FileTextArea picks the ARM highlighter by a word only this map knows.
		KeywordMap keywords = ArmAsmTokenMarker.getKeywords();
		// A nonzero id means the map knows the word; "LDMFD" is known here in capitals.
		assertNotEquals(0, keywords.lookup(new Segment("LDMFD".toCharArray(), 0, 5), 0, 5));
		// "movia" is not in the map, so lookup gives 0.
		assertEquals(0, keywords.lookup(new Segment("movia".toCharArray(), 0, 5), 0, 5));
	}
}
