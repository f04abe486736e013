package monitor.ui.components;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;

/**
 * A JViewport that can scroll to a position clamped to its view.
 */
public class Viewport extends JViewport
{
	/**
	 * Moves the view so that (x, y) is its top-left visible point, clamped so the view never
	 * scrolls past its ends.
	 */
	public void scrollTo(int x, int y)
	{
		Dimension viewSize = getViewSize();
		Dimension extent = getExtentSize();
		x = Math.max(0, Math.min(x, viewSize.width - extent.width));
		y = Math.max(0, Math.min(y, viewSize.height - extent.height));
		setViewPosition(new Point(x, y));
	}
}
