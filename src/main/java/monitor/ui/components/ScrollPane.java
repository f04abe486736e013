package monitor.ui.components;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A JScrollPane whose viewport is a {@link Viewport}.
 */
public class ScrollPane extends JScrollPane
{
	@Override
	protected JViewport createViewport()
	{
		return new Viewport();
	}
}
