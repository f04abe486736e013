package monitor.ui.windows;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.watch.WatchView;

/**
 * The dockable "Watches" window; its content is the WatchView.
 */
@SuppressWarnings("serial")
public class WatchWindow extends DockableWindow
{
	public WatchWindow(String id)
	{
		super(id, "Watches");
		setContentPanel(new WatchView());
	}
}
