package monitor.ui.docking;

import java.awt.Component;

import monitor.globals.Globals;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;

/**
 * Lets flexdock (persistence, perspectives, DockingManager.getDockable(String)) create dockables by
 * id through the component factory. Before the factory or the component exists it answers null.
 */
public class DockableFactory implements org.flexdock.docking.DockableFactory
{
	public Component getDockableComponent(String id)
	{
		if (Globals.gUIManager.getComponentFactory() == null)
			return null;
		return Globals.gUIManager.getComponentFactory().getComponent(id);
	}

	public Dockable getDockable(String id)
	{
		Component comp = getDockableComponent(id);
		return comp != null ? DockingManager.getDockable(comp) : null;
	}
}
