package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import monitor.globals.Globals;

/**
 * Implements a basic instruction line rendering context without hoverable
 * support. Color and font changes are directly delegated to the associated
 * {@link Graphics} instance, and the text is rendered on the screen as-is,
 * using the width of a space character as the fixed character width.
 */
public class BasicLineRendererContext extends LineRendererContext {
	protected final Graphics g;
	protected final Font baseFont;
	protected int pos;
	public final int charWidth, charAscent, charHeight;
	
	/**
	 * Measures the plain base font once, so every column on the line has the width of a space,
	 * which assumes a monospaced font.
	 */
	public BasicLineRendererContext(Component comp, Graphics g) {
		this.g = g;
		// Style changes are derived from this plain base, not from the current font, so styles
		// never accumulate.
		baseFont = g.getFont().deriveFont(Font.PLAIN);
		
		pos = 0;
		g.setFont(baseFont);
		FontMetrics fm = comp.getFontMetrics(baseFont);
		charWidth = fm.charWidth(' ');
		charAscent = fm.getMaxAscent();
		charHeight = fm.getHeight();
	}
	
	@Override
	public InstructionDisplay getInstructionDisplay() {
		return Globals.gUIManager.getUserInterface().getInstructionDisplay();
	}
	
	@Override
	public void setColor(Color color) {
		g.setColor(color);
	}
	
	@Override
	public void setFontStyle(int style) {
		g.setFont(baseFont.deriveFont(style));
	}
	
	@Override
	public int getPosition() {
		return pos;
	}
	
	@Override
	public void renderText(String text) {
		// Column to pixel: pos 5 with charWidth 7 draws at x = 35. Drawing at y = charAscent puts
		// the top of the glyphs at y = 0.
		g.drawString(text, pos * charWidth, charAscent);
		// Advances one column per char in the string.
		pos += text.length();
	}
	
	@Override
	public void skipCharacters(int charsToSkip){
		pos += charsToSkip;
	}
	
	@Override
	public void addHoverable(int leftPos, int rightPos, Hoverable hoverable) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean hasHoverableSupport() {
		return false;
	}
	
	@Override
	public void reset(){
		pos = 0;
		// Restores the font but not the color.
		g.setFont(baseFont);
	}
}
