package monitor.architecture.generic.ui.instruction;

/**
 * A horizontal span of a rendered line that shows a tooltip when the mouse is over it.
 */
public abstract class Hoverable {
	public enum SpanTestResult { BEFORE, IN, AFTER }

	protected int leftBound;
	protected int rightBound;

	/**
	 * Sets the span [left, right) in pixels.
	 */
	public void setBounds(int left, int right) {
		leftBound = left;
		rightBound = right;
	}

	public SpanTestResult testInSpan(int x) {
		if (x < leftBound)
			return SpanTestResult.BEFORE;
		if (x < rightBound)
			return SpanTestResult.IN;
		return SpanTestResult.AFTER;
	}

	public abstract String getToolTipText();
}
