/*
 * A right-aligned text field whose document silently drops any typed or pasted character that is
 * not a digit of the given radix. An optional leading minus sign can be allowed. setNumberFormat
 * installs a new empty document, so it discards the current text.
 */
package monitor.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumericalTextField extends JTextField
{
	public NumericalTextField(int radix, boolean allowNegative)
	{
		super();
		setHorizontalAlignment(RIGHT);
		setNumberFormat(radix, allowNegative);
	}

	public NumericalTextField(int radix, boolean allowNegative, int columns)
	{
		super(columns);
		setHorizontalAlignment(RIGHT);
		setNumberFormat(radix, allowNegative);
	}

	public void setNumberFormat(int radix, boolean allowNegative)
	{
		setDocument(new NumericalDocument(radix, allowNegative));
	}

	private static class NumericalDocument extends PlainDocument
	{
		private int radix;
		private char chDigitUpper, chAlphaUpper;
		private boolean allowNegative;

		public NumericalDocument(int radix, boolean allowNegative)
		{
			super();
			this.radix = radix;
			this.allowNegative = allowNegative;
			// For radix 16 these bounds are '9' and 'f'; for radix 8 the digit bound is '7'. For
			// radix 10 or less the letter bound falls below 'a', but letters are checked only when
			// radix exceeds 10.
			chDigitUpper = (char)('0' + Math.min(radix - 1, 9));
			chAlphaUpper = (char)('a' + (radix - 11));
		}
		public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException
		{
			if (text == null)
				return;

			StringBuilder strBuilder = new StringBuilder(text.length());
			char[] chars = text.toCharArray();

			for (int i = 0; i < chars.length; i++)
			{
				char ch = Character.toLowerCase(chars[i]);
				// A minus sign is kept only when it lands at document position 0, counted by its
				// index in the inserted text. For example, pasting "5-" at offset 0 drops the
				// minus. Accepted characters keep their original case.
				if (allowNegative && (ch == '-') && (offset + i == 0))
					strBuilder.append(chars[i]);
				else if ((ch >= '0') && (ch <= chDigitUpper))
					strBuilder.append(chars[i]);
				else if ((radix > 10) && (ch >= 'a') && (ch <= chAlphaUpper))
					strBuilder.append(chars[i]);
			}
			super.insertString(offset, strBuilder.toString(), attrs);
		}
	}
}
