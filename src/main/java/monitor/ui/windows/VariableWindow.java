package monitor.ui.windows;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.variable.VariableView;

/**
 * The dockable variables window; its content is the VariableView.
 */
@SuppressWarnings("serial")
public class VariableWindow extends DockableWindow
{
	private final VariableView view;

	public VariableWindow(String id, String title)
	{
		super(id, title);
		view = new VariableView();
		setContentPanel(view);
	}

	public VariableView getVariableView() { return view; }
}
