/*
 * Dockable window titled "Disassembly" that creates one DisassemblyView as its content and hands
 * it out through getDisassemblyView.
 */
package monitor.ui.windows;

import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.docking.DockableWindow;

/**
 * The dockable "Disassembly" window; its content is the DisassemblyView.
 */
@SuppressWarnings("serial")
public class DisassemblyWindow extends DockableWindow
{
	private final DisassemblyView view;

	public DisassemblyWindow(String id)
	{
		super(id, "Disassembly");
		view = new DisassemblyView();
		setContentPanel(view);
	}

	public DisassemblyView getDisassemblyView() { return view; }
}
