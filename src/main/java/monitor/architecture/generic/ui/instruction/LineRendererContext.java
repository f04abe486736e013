package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * A character-grid drawing target for line renderers. Positions are counted in characters.
 * Named rendering parameters (e.g. "tab size") are passed through a simple map.
 */
public abstract class LineRendererContext {
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * @return the value set for name, or null if none was set
	 */
	public Object getParameterValue(String name) {
		return parameters.get(name);
	}

	public void setParameterValue(String name, Object value) {
		parameters.put(name, value);
	}

	public abstract InstructionDisplay getInstructionDisplay();

	public abstract void setColor(Color color);

	/**
	 * @param style a java.awt.Font style, e.g. Font.BOLD
	 */
	public abstract void setFontStyle(int style);

	/**
	 * @return the character position where the next text is rendered
	 */
	public abstract int getPosition();

	public abstract void renderText(String text);

	public abstract void skipCharacters(int charsToSkip);

	/**
	 * Adds a hoverable over the character positions [leftPos, rightPos).
	 */
	public abstract void addHoverable(int leftPos, int rightPos, Hoverable hoverable);

	public abstract boolean hasHoverableSupport();

	public abstract void reset();
}
