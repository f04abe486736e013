package monitor.ui.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Debugger;
import monitor.globals.Globals;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;
import monitor.ui.UserInterface;
import monitor.ui.windows.MainWindow;

import org.flexdock.docking.DockingPort;

/**
 * Test helper for the views: the parts of the UI manager the views use (user interface, event
 * actions, main frame) without starting the whole program, and Swing-thread helpers.
 */
public final class ViewTestFixture {

	private ViewTestFixture() {
	}

	/** Gives Globals.gUIManager a user interface, an event map and a main window, once. */
	public static void installUserInterface() throws Exception {
		// Without the main window's actions and dockables there is no UI state to update.
		setIfNull("userInterface", new NUserInterface() { public void updateUI() { } });
		setIfNull("eventMap", new HashMap<Object, Object>());
		final JFrame frame = new JFrame();
		setIfNull("mainWindow", new MainWindow() {
			public JFrame getFrame() { return frame; }
			public Cursor getCursor() { return frame.getCursor(); }
			public void setCursor(Cursor cursor) { frame.setCursor(cursor); }
			public JMenuBar getMainMenuBar() { return null; }
			public JToolBar getMainToolBar() { return null; }
			public DockingPort getDockingPort() { return null; }
			public void setTitleText(String title) { frame.setTitle(title); }
		});
		// The frame UserInterface.init would receive.
		Field mainFrame = UserInterface.class.getDeclaredField("mainFrame");
		mainFrame.setAccessible(true);
		if (mainFrame.get(Globals.gUIManager.getUserInterface()) == null)
			mainFrame.set(Globals.gUIManager.getUserInterface(), Globals.gUIManager.getMainWindow().getFrame());
	}

	/** Marks a test debugger as being in a session, as Debugger.startSession does. */
	public static void setInSession(Debugger debugger, boolean inSession) throws Exception {
		Field field = Debugger.class.getDeclaredField("inSession");
		field.setAccessible(true);
		field.set(debugger, inSession);
	}

	/** Runs the call on the Swing thread and returns its result. */
	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** @return the components of a type inside a container, in depth-first order */
	public static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component comp : container.getComponents()) {
			if (type.isInstance(comp))
				found.add(type.cast(comp));
			if (comp instanceof Container)
				found.addAll(find((Container)comp, type));
		}
		return found;
	}

	/** Waits until the condition holds, polling; fails the test after timeoutMs. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			Thread.sleep(20);
		}
	}

	private static void setIfNull(String name, Object value) throws Exception {
		Field field = UIManager.class.getDeclaredField(name);
		field.setAccessible(true);
		if (field.get(Globals.gUIManager) == null)
			field.set(Globals.gUIManager, value);
	}
}
