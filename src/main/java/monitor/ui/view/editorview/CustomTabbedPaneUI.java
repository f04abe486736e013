package monitor.ui.view.editorview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tab UI of the editor's TextTabbedPane: a right-click on a tab opens the pane's tab menu.
 */
public class CustomTabbedPaneUI extends BasicTabbedPaneUI {

	private MouseListener rightClickListener;

	public CustomTabbedPaneUI() {
		super();
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		rightClickListener = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e) || !(tabPane instanceof TextTabbedPane))
					return;
				int tabIndex = tabForCoordinate(tabPane, e.getX(), e.getY());
				// Clicks beside the tabs are ignored.
				if (tabIndex >= 0)
					((TextTabbedPane)tabPane).showRightClickMenu(e.getX(), e.getY(), tabIndex);
			}
		};
		tabPane.addMouseListener(rightClickListener);
	}

	@Override
	protected void uninstallListeners() {
		tabPane.removeMouseListener(rightClickListener);
		rightClickListener = null;
		super.uninstallListeners();
	}
}
