package monitor.ui.windows;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.breakpoint.BreakpointView;

/**
 * The dockable "Breakpoints" window; its content is the BreakpointView.
 */
@SuppressWarnings("serial")
public class BreakpointWindow extends DockableWindow
{
	public BreakpointWindow(String id)
	{
		super(id, "Breakpoints");
		setContentPanel(new BreakpointView());
	}
}
