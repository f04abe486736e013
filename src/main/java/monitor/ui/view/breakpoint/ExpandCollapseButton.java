package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A small square button drawn as "-" (collapse) or "+" (expand).
 */
@SuppressWarnings("serial")
public class ExpandCollapseButton extends JButton {

	private static final Color BORDER_COLOR = new Color(128, 128, 128);

	// True draws "+", false draws "-"
	private boolean drawExpand;

	public ExpandCollapseButton() {
		setFocusable(false);
		setContentAreaFilled(false);
		setBorderPainted(false);
	}

	/**
	 * @param drawExpand true to draw the expand sign ("+"), false for the collapse sign ("-")
	 */
	public void setDrawExpand(boolean drawExpand) {
		this.drawExpand = drawExpand;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The largest odd-sized square that fits, centred, so the sign sits on a pixel centre.
		int size = (Math.min(getWidth(), getHeight()) - 1) | 0x01;
		int x = (getWidth() - size) / 2;
		int y = (getHeight() - size) / 2;
		int mid = size / 2;
		int arm = size / 4;

		g.setColor(Color.WHITE);
		g.fillRect(x, y, size - 1, size - 1);
		g.setColor(BORDER_COLOR);
		g.drawRect(x, y, size - 1, size - 1);
		g.setColor(getForeground());
		g.drawLine(x + mid - arm, y + mid, x + mid + arm, y + mid);
		if (drawExpand)
			g.drawLine(x + mid, y + mid - arm, x + mid, y + mid + arm);
	}
}
