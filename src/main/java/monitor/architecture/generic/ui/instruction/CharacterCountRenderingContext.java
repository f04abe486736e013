package monitor.architecture.generic.ui.instruction;

import java.awt.Color;

/**
 * A context that draws nothing and only counts the characters a line renderer produces, to
 * measure the width of a line.
 */
public class CharacterCountRenderingContext extends LineRendererContext {
	protected int pos;

	public CharacterCountRenderingContext() {
		pos = 0;
	}

	@Override
	public InstructionDisplay getInstructionDisplay() {
		return null;
	}

	@Override
	public void setColor(Color color) {
	}

	@Override
	public void setFontStyle(int style) {
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public void renderText(String text) {
		pos += text.length();
	}

	@Override
	public void skipCharacters(int charsToSkip) {
		pos += charsToSkip;
	}

	@Override
	public void addHoverable(int leftPos, int rightPos, Hoverable hoverable) {
	}

	@Override
	public boolean hasHoverableSupport() {
		return false;
	}

	@Override
	public void reset() {
		pos = 0;
	}
}
