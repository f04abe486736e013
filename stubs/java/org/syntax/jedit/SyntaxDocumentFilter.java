/* Stand-in for the document filter of the extended jEdit syntax package the editor was written against;
 * the jedit-syntax 2.2.2 artifact lacks it. Auto indent keeps the previous line's indent on Enter, bracket
 * completion inserts the closing bracket after an opening one. */
package org.syntax.jedit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;

public class SyntaxDocumentFilter extends DocumentFilter {
	public boolean autoTab = true;
	public boolean completeBrackets = false;

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		fb.insertString(offset, complete(fb, offset, text), attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		fb.replace(offset, length, complete(fb, offset, text), attrs);
	}

	private String complete(FilterBypass fb, int offset, String text) throws BadLocationException {
		if (text == null) {
			return null;
		}
		if (autoTab && text.equals("\n")) {
			Element root = fb.getDocument().getDefaultRootElement();
			Element line = root.getElement(root.getElementIndex(offset));
			String before = fb.getDocument().getText(line.getStartOffset(), offset - line.getStartOffset());
			int indent = 0;
			while (indent < before.length() && (before.charAt(indent) == ' ' || before.charAt(indent) == '\t')) {
				indent++;
			}
			return text + before.substring(0, indent);
		}
		if (completeBrackets && text.length() == 1) {
			int open = "([{".indexOf(text.charAt(0));
			if (open >= 0) {
				return text + ")]}".charAt(open);
			}
		}
		return text;
	}
}
