package monitor.ui.windows;

import monitor.ui.view.editorview.EditorView;
import monitor.ui.docking.DockableWindow;

/**
 * The dockable "Editor" window; its content is the EditorView.
 */
@SuppressWarnings("serial")
public class EditorWindow extends DockableWindow
{
	private final EditorView view;

	public EditorWindow(String id)
	{
		super(id, "Editor");
		view = new EditorView();
		setContentPanel(view);
	}

	public EditorView getEditorView() { return view; }
}
