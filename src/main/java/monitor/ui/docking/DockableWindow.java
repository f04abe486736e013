package monitor.ui.docking;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.activation.ActiveDockableTracker;
import org.flexdock.view.View;

/**
 * A window that docks inside the main window (a flexdock View, registered with the DockingManager
 * under its component id).
 * <p>
 * API for subclasses and callers:
 * <ul>
 * <li>DockableWindow(String id, String title): id is both the ComponentFactory id and the flexdock
 * persistent id (getPersistentId()); title is shown in the title bar, the tab and the Windows menu.</li>
 * <li>setContentPanel(JComponent): puts the window's view inside it; getContentPanel() returns it.</li>
 * <li>getMenuItem(): the Windows-menu check box (null until UIManager calls initDocking).</li>
 * <li>initDocking(JCheckBoxMenuItem): keeps the item; toggling it displays or closes the window, and
 * the item follows the docked state.</li>
 * <li>display(): docks the window if it is closed and brings it to the front.</li>
 * </ul>
 */
public abstract class DockableWindow extends View
{
	private JComponent contentPanel;
	private JCheckBoxMenuItem menuItem;

	public DockableWindow(String id, String title)
	{
		super(id, title);
		// The Windows-menu item follows the docked state whenever this window or one of its
		// ancestors changes parent: flexdock may build the tab or split around a window before
		// putting it into the docking port.
		addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
				if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
					updateMenuItem();
			}
		});
	}

	/**
	 * Makes the panel the content of this window.
	 */
	protected void setContentPanel(JComponent panel)
	{
		contentPanel = panel;
		setContentPane(panel);
	}
	public JComponent getContentPanel() { return contentPanel; }
	public JCheckBoxMenuItem getMenuItem() { return menuItem; }

	public void initDocking(JCheckBoxMenuItem item)
	{
		menuItem = item;
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (menuItem.isSelected())
					display();
				else
					DockingManager.close(DockableWindow.this);
				updateMenuItem();
			}
		});
		updateMenuItem();
	}

	public void display()
	{
		DockingManager.display(this);
		ActiveDockableTracker.requestDockableActivation(this, this, true);
	}

	private void updateMenuItem()
	{
		if (menuItem != null)
			menuItem.setSelected(DockingManager.isDocked((Dockable)this));
	}
}
