package monitor.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import monitor.Main;
import monitor.globals.Globals;
import monitor.ui.dialogs.AboutDialog;
import monitor.ui.docking.DockableWindow;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the program as Main does (Globals.init, then UIManager.run) and works its main window.
 * Needs a display (xvfb-run). The Exit test runs last because it closes the window.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest
{
	/**
	 * Shared by all four tests; it is set once after Main.main returns.
	 */
	private static JFrame frame;

	/**
	 * The program starts once for the whole class, so each test sees the state the earlier ones
	 * left.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		// flexdock keeps its layout under user.home: keep the test's out of the real home.
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("ui-startup").toString());
		// No arguments, so startup runs with its defaults.
		Main.main(new String[0]);
		frame = Globals.gUIManager.getMainWindow().getFrame();
	}

	/**
	 * Neither waitFor nor the wait loops have a limit of their own; this timeout is what ends a
	 * wait that never succeeds.
	 */
	@Test(timeout = 30000)
	public void a_mainWindowShowsEveryActionInMenusAndToolbar() throws Exception
	{
		// Main.main can return before the frame is on screen, so this polls until it shows.
		waitFor(new Callable<Boolean>() { public Boolean call() { return frame.isShowing(); } });
		JMenuBar menuBar = frame.getJMenuBar();
		List<String> menuTitles = new ArrayList<String>();
		Set<Action> menuActions = new HashSet<Action>();
		for (int i = 0; i < menuBar.getMenuCount(); i++)
		{
			menuTitles.add(menuBar.getMenu(i).getText());
			collectActions(menuBar.getMenu(i), menuActions);
		}
		// Later tests reach menus by index (0 File, 4 Windows, 5 Help), so this order is relied
		// on.
		assertEquals(List.of("File", "Edit", "Settings", "Actions", "Windows", "Help"), menuTitles);

		// Every event the user interface defines (the recent-project slots aside, which appear
		// only once used) can be reached from the menus.
		for (Field f : EventNames.class.getFields())
		{
			// Only static fields of type Object count as events. f.get(null) reads each one's
			// value, and its Action must be found among the menu items' actions.
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == Object.class)
				assertTrue(f.getName(), menuActions.contains(Globals.gUIManager.getEventAction(f.get(null))));
		}

		// One Windows-menu check box per registered dockable, ticked for the docked ones.
		JMenu windows = menuBar.getMenu(4);
		List<DockableWindow> dockables = Globals.gUIManager.getRegisteredDockableWindows();
		// Equal counts mean the Windows menu holds exactly one item per dockable, with nothing
		// else in it.
		assertEquals(dockables.size(), windows.getItemCount());
		assertTrue(dockables.size() >= 12);
		// The disassembly dockable is docked at startup, so its check box is ticked.
		assertTrue(((DockableWindow)Globals.gUIManager.getComponentFactory().getComponent("disassembly")).getMenuItem().isSelected());

		int buttons = 0;
		// Separators and other non-button parts of the toolbar are skipped. Each of the 16 buttons
		// must carry an icon.
		for (Component c : Globals.gUIManager.getMainWindow().getMainToolBar().getComponents())
		{
			if (c instanceof JButton)
			{
				assertNotNull(((JButton)c).getIcon());
				buttons++;
			}
		}
		assertEquals(16, buttons);
	}

	@Test(timeout = 30000)
	public void b_aboutOpensAndClosesTheAboutDialog() throws Exception
	{
		final JMenuItem about = findItem(frame.getJMenuBar().getMenu(5), "About");
		// invokeLater is used here because a modal dialog blocks the call that shows it until it
		// closes, so invokeAndWait would never return.
		SwingUtilities.invokeLater(new Runnable() { public void run() { about.doClick(); } });
		waitFor(new Callable<Boolean>() { public Boolean call() { return findAbout() != null; } });
		final AboutDialog dlg = findAbout();
		assertTrue(dlg.isModal());
		final JButton ok = findButton(dlg, "OK");
		// Pressing OK closes the dialog without blocking, so waiting for the click is fine.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ok.doClick(); } });
		// The dialog may be hidden after the click returns, so this polls for that.
		waitFor(new Callable<Boolean>() { public Boolean call() { return !dlg.isShowing(); } });
	}

	@Test(timeout = 30000)
	public void c_windowsMenuClosesAndReopensADockable() throws Exception
	{
		final DockableWindow registers = (DockableWindow)Globals.gUIManager.getComponentFactory().getComponent("registers");
		final JMenuItem item = registers.getMenuItem();
		// invokeAndWait lets the asserts see the state after the click is fully handled. The first
		// click closes the open dockable, and the second reopens it.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { item.doClick(); } });
		assertFalse(registers.isShowing());
		assertFalse(item.isSelected());
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { item.doClick(); } });
		assertTrue(registers.isShowing());
		assertTrue(item.isSelected());
	}

	@Test(timeout = 30000)
	public void d_exitClosesTheMainWindow() throws Exception
	{
		final JMenuItem exit = findItem(frame.getJMenuBar().getMenu(0), "Exit");
		// The click is not waited for. The test watches the frame instead.
		SwingUtilities.invokeLater(new Runnable() { public void run() { exit.doClick(); } });
		// A disposed window is no longer displayable, which is how the close is detected.
		waitFor(new Callable<Boolean>() { public Boolean call() { return !frame.isDisplayable(); } });
	}

	/**
	 * Recurses into submenus. Items without an Action are skipped.
	 */
	private static void collectActions(JMenu menu, Set<Action> actions)
	{
		for (Component c : menu.getMenuComponents())
		{
			if (c instanceof JMenu)
				collectActions((JMenu)c, actions);
			else if (c instanceof JMenuItem && ((JMenuItem)c).getAction() != null)
				actions.add(((JMenuItem)c).getAction());
		}
	}
	/**
	 * Looks only at the menu's direct items, not inside submenus. A missing item fails the test
	 * through the AssertionError.
	 */
	private static JMenuItem findItem(JMenu menu, String text)
	{
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText()))
				return (JMenuItem)c;
		throw new AssertionError("No menu item " + text);
	}
	/**
	 * Returns the first AboutDialog on screen among all the program's windows, or null while none
	 * is showing.
	 */
	private static AboutDialog findAbout()
	{
		for (Window w : Window.getWindows())
			if (w instanceof AboutDialog && w.isShowing())
				return (AboutDialog)w;
		return null;
	}
	/**
	 * Searches depth first. Every JButton is itself a Container, so the button check comes before
	 * the descent.
	 */
	private static JButton findButton(java.awt.Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JButton && text.equals(((AbstractButton)child).getText()))
				return (JButton)child;
			if (child instanceof java.awt.Container)
			{
				JButton b = findButton((java.awt.Container)child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
	/**
	 * Polls every 50 ms with no limit of its own; the test's timeout stops it.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		while (!condition.call())
			Thread.sleep(50);
	}
}
