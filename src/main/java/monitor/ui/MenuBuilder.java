package monitor.ui;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Builds a menu bar or a popup menu in order. beginMenu opens a nested menu that receives the
 * following items until the matching endMenu; on a menu bar it opens a top-level menu.
 */
public class MenuBuilder
{
	private final JPopupMenu popupMenu;
	private final Deque<JComponent> menus = new ArrayDeque<JComponent>();

	public MenuBuilder(JMenuBar menuBar)
	{
		popupMenu = null;
		menus.push(menuBar);
	}
	public MenuBuilder(JPopupMenu popupMenu)
	{
		this.popupMenu = popupMenu;
		menus.push(popupMenu);
	}

	/**
	 * The popup this builder fills; null for a menu bar.
	 */
	public JPopupMenu getPopupMenu() { return popupMenu; }

	public JMenuItem addMenuItem(JMenuItem item)
	{
		menus.peek().add(item);
		return item;
	}
	/**
	 * The item is built from the action, so it shares its name, icon, accelerator and enabled state.
	 */
	public JMenuItem addMenuItem(Action action)
	{
		return addMenuItem(new JMenuItem(action));
	}
	public void addSeparator()
	{
		JComponent menu = menus.peek();
		if (menu instanceof JMenu)
			((JMenu)menu).addSeparator();
		else if (menu instanceof JPopupMenu)
			((JPopupMenu)menu).addSeparator();
	}
	public JMenu beginMenu(String title)
	{
		JMenu menu = new JMenu(title);
		menus.peek().add(menu);
		menus.push(menu);
		return menu;
	}
	public void endMenu()
	{
		menus.pop();
	}
}
