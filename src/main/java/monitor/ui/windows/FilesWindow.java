package monitor.ui.windows;

import monitor.ui.view.files.FilesView;
import monitor.ui.docking.DockableWindow;

/**
 * The dockable "Files" window; its content is the FilesView.
 */
@SuppressWarnings("serial")
public class FilesWindow extends DockableWindow
{
	private final FilesView view;

	public FilesWindow(String id)
	{
		super(id, "Files");
		view = new FilesView();
		setContentPanel(view);
	}

	public FilesView getFilesView() { return view; }
}
