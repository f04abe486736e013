package monitor.ui;

import java.awt.Container;

import javax.swing.JComponent;

import org.jdesktop.layout.LayoutStyle;

/**
 * Gaps for GroupLayout under the Plastic look and feel, which the stock layout style does not
 * know: tighter related and unrelated gaps and a fixed container margin.
 */
public class CustomLayoutStyle extends LayoutStyle
{
	private static final int RELATED_GAP = 4;
	private static final int UNRELATED_GAP = 8;
	private static final int CONTAINER_GAP = 8;

	/**
	 * Makes this the style every GroupLayout uses.
	 */
	public static void register()
	{
		LayoutStyle.setSharedInstance(new CustomLayoutStyle());
	}

	@Override
	public int getPreferredGap(JComponent component1, JComponent component2, int type, int position, Container parent)
	{
		if (type == RELATED)
			return RELATED_GAP;
		if (type == UNRELATED)
			return UNRELATED_GAP;
		return super.getPreferredGap(component1, component2, type, position, parent);
	}

	@Override
	public int getContainerGap(JComponent component, int position, Container parent)
	{
		return CONTAINER_GAP;
	}
}
