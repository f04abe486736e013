/*
 * One test runs Nios2AsmTokenMarker over a single assembly line and compares each token, written
 * as its id and the text it covers, with the expected split into label, mnemonic, registers,
 * punctuation, number, whitespace and comment.
 */
package monitor.ui.view.editorview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import org.junit.Test;
import org.syntax.jedit.tokenmarker.Token;

public class Nios2AsmTokenMarkerTest {

	/** The tokens of one line as "id:text". */
	private static List<String> tokens(String text) {
		Nios2AsmTokenMarker marker = new Nios2AsmTokenMarker();
		marker.insertLines(0, 1);
		char[] chars = text.toCharArray();
		List<String> result = new ArrayList<String>();
		int pos = 0;
		// The tokens form a linked list that ends at Token.END, and pos adds up their lengths so
		// each token maps back to its text. For example, "loop:" covers 0 to 5, so the tab that
		// follows starts at 5.
		for (Token t = marker.markTokens(new Segment(chars, 0, chars.length), 0); t.id != Token.END; t = t.next) {
			result.add(t.id + ":" + text.substring(pos, pos + t.length));
			pos += t.length;
		}
		return result;
	}

	@Test
	public void marksLabelMnemonicRegistersNumbersAndComment() {
		assertEquals(List.of(
				Token.LABEL + ":loop:", Token.NULL + ":\t", Token.KEYWORD1 + ":ldw", Token.NULL + ": ",
				Token.KEYWORD3 + ":r2", Token.OPERATOR + ":,", Token.NULL + ": ", Token.LITERAL2 + ":0",
				Token.OPERATOR + ":(", Token.KEYWORD3 + ":r3", Token.OPERATOR + ":)", Token.NULL + ": ",
				Token.COMMENT1 + ":# load r2"),
				tokens("loop:\tldw r2, 0(r3) # load r2"));
	}
}
