package monitor.ui.windows;

import monitor.ui.view.memory.MemoryView;
import monitor.ui.docking.DockableWindow;

/**
 * The dockable "Memory" window; its content is the MemoryView.
 */
@SuppressWarnings("serial")
public class MemoryWindow extends DockableWindow
{
	private final MemoryView view;

	public MemoryWindow(String id)
	{
		super(id, "Memory");
		view = new MemoryView();
		setContentPanel(view);
	}

	public MemoryView getMemoryView() { return view; }
}
