/*
 * Builds the main menu bar through a MenuBuilder, making each entry from the action the UI manager
 * holds for an event id. The only shared state is the static recent-project submenu: buildMenus
 * stores it, and the enable and update methods later act on it on the Swing event thread. Until
 * buildMenus has run, both of those methods do nothing. The Windows menu lists only the dockable
 * windows registered when buildMenus is called.
 */
package monitor.ui;

import static monitor.ui.EventNames.*;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import monitor.globals.Globals;
import monitor.ui.docking.DockableWindow;

/**
 * The main menu bar: every event action of the user interface, plus one check box per dockable
 * window in the Windows menu.
 */
public class Menu
{
	/** The "Open Recent Project" submenu; null until the menus are built. */
	private static JMenu recentProjectMenu;

	private Menu()
	{
	}

	/**
	 * Each beginMenu is matched by an endMenu, because the builder adds items to whichever menu
	 * was opened last. The method always returns true.
	 */
	public static boolean buildMenus(MenuBuilder mb)
	{
		JMenu menu = mb.beginMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		add(mb, EVENT_CONFIG_NEW);
		add(mb, EVENT_CONFIG_LOAD);
		// The submenu is opened and closed at once and filled outside the builder. It is kept in
		// the field so it can be refilled when the recent-project list changes.
		recentProjectMenu = mb.beginMenu("Open Recent Project");
		mb.endMenu();
		// This must come after the assignment above, since the fill returns early while the field
		// is still null.
		fillOpenRecentProjectMenu();
		add(mb, EVENT_CONFIG_SAVE);
		mb.addSeparator();
		add(mb, EVENT_NEW_FILE);
		add(mb, EVENT_OPEN_FILE);
		add(mb, EVENT_SAVE_FILE);
		add(mb, EVENT_SAVE_FILE_AS);
		mb.addSeparator();
		add(mb, EVENT_EXIT);
		mb.endMenu();

		menu = mb.beginMenu("Edit");
		menu.setMnemonic(KeyEvent.VK_E);
		add(mb, EVENT_UNDO);
		add(mb, EVENT_REDO);
		mb.addSeparator();
		add(mb, EVENT_FIND);
		add(mb, EVENT_REPLACE);
		mb.endMenu();

		menu = mb.beginMenu("Settings");
		menu.setMnemonic(KeyEvent.VK_S);
		add(mb, EVENT_CONFIG_SYSTEM);
		add(mb, EVENT_REGENERATE_BSP);
		mb.addSeparator();
		add(mb, EVENT_TOGGLE_SOURCE_LEVEL_DEBUG);
		add(mb, EVENT_TOGGLE_EXTENDED_DEBUG_INFO);
		mb.endMenu();

		menu = mb.beginMenu("Actions");
		menu.setMnemonic(KeyEvent.VK_A);
		add(mb, EVENT_DOWNLOAD_SYSTEM);
		add(mb, EVENT_CONFIGURE_HPS);
		mb.addSeparator();
		add(mb, EVENT_PROG_COMPILE_LOAD);
		add(mb, EVENT_PROG_COMPILE);
		add(mb, EVENT_PROG_LOAD);
		add(mb, EVENT_DBG_CONNECT);
		mb.addSeparator();
		add(mb, EVENT_DBG_CONTINUE);
		add(mb, EVENT_DBG_STOP);
		add(mb, EVENT_DBG_SINGLE_STEP);
		add(mb, EVENT_DBG_STEP_OVER_SUBROUTINE);
		add(mb, EVENT_DBG_STEP_INTO);
		add(mb, EVENT_DBG_STEP_OVER);
		add(mb, EVENT_DBG_STEP_OUT);
		add(mb, EVENT_DBG_RESTART);
		add(mb, EVENT_DBG_RESET_SYSTEM);
		mb.addSeparator();
		add(mb, EVENT_DBG_END_SESSION);
		add(mb, EVENT_DBG_RESTART_SESSION);
		mb.addSeparator();
		add(mb, EVENT_CONVERT_PROG_TO_HEX);
		add(mb, EVENT_GENERATE_UBOOT_SD_BINARIES);
		mb.endMenu();

		menu = mb.beginMenu("Windows");
		menu.setMnemonic(KeyEvent.VK_W);
		// Each window supplies its own ready-made item, which is added as is rather than built
		// from an action.
		for (DockableWindow wnd : Globals.gUIManager.getRegisteredDockableWindows())
			mb.addMenuItem(wnd.getMenuItem());
		mb.endMenu();

		menu = mb.beginMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);
		add(mb, EVENT_ARM_A9_TUTORIAL);
		add(mb, EVENT_NIOS_II_TUTORIAL);
		mb.addSeparator();
		add(mb, EVENT_ABOUT);
		mb.endMenu();

		return true;
	}

	/**
	 * Does nothing before the menus are built.
	 */
	public static void openRecentProjectMenuSetEnable(final boolean enable)
	{
		// Swing components may only be changed on the event dispatch thread, so a call from any
		// other thread is queued instead.
		runOnEventThread(new Runnable()
		{
			public void run()
			{
				if (recentProjectMenu != null)
					recentProjectMenu.setEnabled(enable);
			}
		});
	}

	/**
	 * Rebuilds the submenu in the current order of the recent-project slots. Does nothing before
	 * the menus are built.
	 */
	public static void updateOpenRecentProjectMenu()
	{
		runOnEventThread(new Runnable()
		{
			public void run()
			{
				fillOpenRecentProjectMenu();
			}
		});
	}

	private static void fillOpenRecentProjectMenu()
	{
		if (recentProjectMenu == null)
			return;
		// Clearing first keeps repeated refills from stacking duplicate items.
		recentProjectMenu.removeAll();
		// Slots are added in the order of EVENT_CONFIG_LOAD_RECENT. For example, with three slots
		// of which only the first two have names, the submenu gets two items.
		for (Object eventId : EVENT_CONFIG_LOAD_RECENT)
		{
			Action action = Globals.gUIManager.getEventAction(eventId);
			Object name = action.getValue(Action.NAME);
			// Unused slots have an empty name.
			if (name != null && name.toString().length() > 0)
				recentProjectMenu.add(action);
		}
	}

	private static void add(MenuBuilder mb, Object eventId)
	{
		mb.addMenuItem(Globals.gUIManager.getEventAction(eventId));
	}

	private static void runOnEventThread(Runnable r)
	{
		// On the event thread the change happens before the call returns. From any other thread
		// the call returns first and the change happens later.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
