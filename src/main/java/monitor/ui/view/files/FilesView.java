package monitor.ui.view.files;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The Files view: the tree of the current project's program files.
 */
@SuppressWarnings("serial")
public class FilesView extends JPanel {

	private final FilesTree filesTree;

	public FilesView() {
		super(new BorderLayout());
		filesTree = new FilesTree(this);
		add(new JScrollPane(filesTree), BorderLayout.CENTER);
		filesTree.onProjectChanged();
	}

	/** @param canRemove whether "Remove Reference" may remove files from the project */
	public void canRemoveFiles(boolean canRemove) {
		filesTree.canRemoveFiles(canRemove);
	}

	/** Rebuilds the tree from Globals.gProject. */
	public void onProjectChanged() {
		filesTree.onProjectChanged();
	}
}
