/*
 * Sets up and launches the Swing user interface. init builds the component factory, the Plastic
 * look and feel, FlexDock docking and the user-interface object. run then shows the splash window,
 * creates the main window, and builds the docking layout, menus and toolbar. Windows passed to
 * registerDockable after init and before run are wired in by initDockables. Each event id maps to
 * one shared Swing Action, and firing it calls every handler method registered for that id.
 */
package monitor.ui;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import monitor.globals.Globals;
import monitor.ui.docking.DockableFactory;
import monitor.ui.docking.DockableWindow;
import monitor.ui.windows.MainWindow;
import monitor.ui.windows.MonitorWindow;
import monitor.ui.windows.SplashWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.floating.policy.DefaultFloatPolicy;
import org.flexdock.docking.floating.policy.FloatPolicyManager;
import org.flexdock.perspective.Perspective;
import org.flexdock.perspective.PerspectiveFactory;
import org.flexdock.perspective.PerspectiveManager;

public class UIManager
{
	/**
	 * Keys under which the main and splash windows are registered in the component factory and
	 * later fetched by id, for example as the owner of ExpressionCellEditor's dialog.
	 */
	public static final String
		COMP_MAIN_WINDOW = "monitor_program_main_window",
		COMP_SPLASH_WINDOW = "monitor_program_splash_window";

	private ComponentFactory componentFactory;
	private Cursor waitCursor;
	private List<DockableWindow> dockableWindows;
	private MainWindow mainWindow;
	private NUserInterface userInterface;
	/**
	 * Maps each event id to its shared Action and handler list. Entries are created lazily by
	 * getEventInfo, so ids are matched with equals and hashCode.
	 */
	private Map<Object, EventIdInfo> eventMap;

	private static final String
		DOCKING_PERSISTENCE_KEY = "altera-nios-monitor",
		CURRENT_PERSPECTIVE_NAME = "monitor",
		PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";

	public ComponentFactory getComponentFactory() { return componentFactory; }
	public MainWindow getMainWindow() { return mainWindow; }
	/**
	 * Returns null when no directory has been stored yet; FileChooser passes that to
	 * setCurrentDirectory, which Swing treats as the user's default directory.
	 */
	public File getFileChooserCurrentDirectory()
	{
		String dir = Globals.gPersistentData.get(PROPERTY_FILE_CHOOSER_DIRECTORY);
		return dir != null ? new File(dir) : null;
	}
	public void setFileChooserCurrentDirectory(File fileChooserCurDir)
	{
		try
		{
			// The canonical path is stored; if getCanonicalPath throws IOException, the previously
			// stored directory stays unchanged.
			Globals.gPersistentData.set(PROPERTY_FILE_CHOOSER_DIRECTORY, fileChooserCurDir.getCanonicalPath());
		}
		catch (IOException e)
		{
			// Don't do anything here, just an annoyance if we can't save the persistent data.
		}
	}
	public Cursor getWaitCursor() { return waitCursor; }
	public UserInterface getUserInterface() { return userInterface; }

	/**
	 * Must run before run, registerDockable and registerEventHandler, because it creates the
	 * factory, list and map they use. Returns false if the look and feel cannot be set or preInit
	 * fails.
	 */
	public boolean init()
	{
		// Create the component factory.
		componentFactory = new ComponentFactory();

		// Register components with the component factory.
		try
		{
			componentFactory.registerComponent(COMP_MAIN_WINDOW, MonitorWindow.class.getConstructor(String.class));
			componentFactory.registerComponent(COMP_SPLASH_WINDOW, SplashWindow.class.getConstructor(String.class, String.class), "Starting the Intel FPGA Monitor Program...");
		}
		catch (NoSuchMethodException e)
		{
			// A missing constructor fails fast as an unchecked exception instead of a false
			// return.
			throw new RuntimeException("Error registering default components.", e);
		}

		// Set the look & feel, and register custom Plastic layout objects.
		try
		{
			// The look and feel is set before any window exists, so every window created later
			// picks up the Plastic styling.
			javax.swing.UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Error setting look & feel (" + e + ")", "", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		CustomLayoutStyle.register();

		// Initialize the docking framework.
		initDocking();

		// These are created only after docking setup; registerDockable and the event methods throw
		// NullPointerException if called before this point.
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		dockableWindows = new ArrayList<DockableWindow>();
		eventMap = new HashMap<Object, EventIdInfo>();

		userInterface = new NUserInterface();
		// preInit receives this manager only after the list and map exist, so it can already
		// register dockables and event handlers.
		if (!userInterface.preInit(this))
			return false;

		return true;
	}
	/**
	 * Every failure after the main window is created disposes it and returns false. The docking
	 * layout is built only after initDockables has set up each registered window, and menus and
	 * toolbar come last.
	 */
	public boolean run()
	{
		// Get the splash window.
		JWindow splashWnd = (JWindow)componentFactory.getComponent(COMP_SPLASH_WINDOW);
		// The factory may return null for the splash window, so both showing and disposing it are
		// guarded.
		if (splashWnd != null)
			splashWnd.setVisible(true);

		// Create the main window.
		JFrame mainFrame= (JFrame)componentFactory.getComponent(COMP_MAIN_WINDOW);
		// The main-window component must be both a JFrame and a MainWindow, or these casts throw
		// ClassCastException.
		mainWindow = (MainWindow)mainFrame;
		mainFrame.setMinimumSize(monitor.ui.windows.MonitorWindow.MIN_SIZE);

		if (!Globals.gUIManager.getUserInterface().init(mainFrame))
		{
			mainFrame.dispose();
			return false;
		}

		initDockables();
		if (!Globals.gUIManager.getUserInterface().initDockingLayout(mainWindow.getDockingPort()))
		{
			mainFrame.dispose();
			return false;
		}

		if (!Menu.buildMenus(new MenuBuilder(mainWindow.getMainMenuBar())))
		{
			mainFrame.dispose();
			return false;
		}
		if (!ToolBar.buildToolBar(new ToolBarBuilder(mainWindow.getMainToolBar())))
		{
			mainFrame.dispose();
			return false;
		}

		// Show the main window and destroy the splash window.
		mainFrame.setVisible(true);
		if (splashWnd != null)
			splashWnd.dispose();

		return true;
	}
	/**
	 * The window is only recorded here; it gets its docking setup later in initDockables, so
	 * windows registered after run are not set up by it.
	 */
	public void registerDockable(DockableWindow dockableWnd)
	{
		DockingManager.getDockable(dockableWnd.getPersistentId());
		dockableWindows.add(dockableWnd);
	}
	public List<DockableWindow> getRegisteredDockableWindows() { return Collections.unmodifiableList(dockableWindows); }
	public Dockable getDockable(String id) { return DockingManager.getDockable(componentFactory.getComponent(id)); }
	/**
	 * Because getEventInfo creates the entry on first use, every call with the same id returns the
	 * same Action. Handlers registered later still run when it fires.
	 */
	public Action getEventAction(Object eventId) { return getEventInfo(eventId).action; }
	/**
	 * The handler must be a public method named methodName taking (Object, ActionEvent), since
	 * getMethod only finds public methods; otherwise NoSuchMethodException propagates. Registering
	 * the same method twice makes it run twice.
	 */
	public void registerEventHandler(Object eventId, Object instance, String methodName) throws NoSuchMethodException
	{
		EventIdInfo eventInfo = getEventInfo(eventId);
		eventInfo.eventHandlers.add(new EventHandler(instance, instance.getClass().getMethod(methodName, Object.class, ActionEvent.class)));
	}
	/**
	 * The search starts at comp's parent, so comp itself is never returned. Returns null when no
	 * ancestor is a DockableWindow.
	 */
	public static DockableWindow getDockableWindow(Component comp)
	{
		Component parent = comp.getParent();
		while ((parent != null) && !(parent instanceof DockableWindow))
			parent = parent.getParent();
		return (DockableWindow)parent;
	}

	/**
	 * Enables floating, installs the dockable factory and turns on automatic persistence under the
	 * fixed key before the stored perspective is loaded.
	 */
	private void initDocking()
	{
		DockingManager.setFloatingEnabled(true);
		FloatPolicyManager.getInstance().addPolicy(DefaultFloatPolicy.getInstance());
		DockingManager.setDockableFactory(new DockableFactory());
		DockingManager.setDefaultPersistenceKey(DOCKING_PERSISTENCE_KEY);
		DockingManager.setAutoPersist(true);

		// Get the perspective manager and restore the default perspective.
		PerspectiveManager pm = PerspectiveManager.getInstance();
		PerspectiveManager.setRestoreFloatingOnLoad(true);
		PerspectiveManager.setFactory(new PerspectiveFactory()
		{
			// Each requested perspective id gets a fresh perspective named after that id, with its
			// initial sequence created.
			public Perspective getPerspective(String persistentId)
			{
				Perspective p = new Perspective(persistentId, persistentId);
				p.getInitialSequence(true);
				return p;
			}
		});
		pm.loadPerspective(CURRENT_PERSPECTIVE_NAME, true);
	}
	/**
	 * Each window gets a new check-box menu item titled after it. The item is only passed to
	 * initDocking and is not added to a menu here.
	 */
	private void initDockables()
	{
		Iterator<DockableWindow> dockableWindowIterator = dockableWindows.iterator();
		while (dockableWindowIterator.hasNext())
		{
			DockableWindow dockableWnd = dockableWindowIterator.next();
			JCheckBoxMenuItem windowMenuItem = new JCheckBoxMenuItem(dockableWnd.getTitle());
			dockableWnd.initDocking(windowMenuItem);
		}
	}

	/**
	 * The anonymous Action captures eventId, so a click routes back through handleEvent. Handlers
	 * are looked up at event time, not when the Action is made.
	 */
	private EventIdInfo getEventInfo(final Object eventId)
	{
		EventIdInfo eventInfo = eventMap.get(eventId);
		if (eventInfo == null)
		{
			Action action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					handleEvent(eventId, e);
				}
			};
			eventInfo = new EventIdInfo(action);
			eventMap.put(eventId, eventInfo);
		}
		return eventInfo;
	}
	/**
	 * Handlers run in registration order. The first one that throws stops the rest, and its error
	 * surfaces as a RuntimeException on the calling thread.
	 */
	private void handleEvent(Object eventId, ActionEvent event)
	{
		EventIdInfo eventInfo = eventMap.get(eventId);
		if (eventInfo != null)
		{
			for (EventHandler eventHandler : eventInfo.eventHandlers)
			{
				try
				{
					eventHandler.method.invoke(eventHandler.instance, eventId, event);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Holds one event id's Action together with the handlers that its firing calls.
	 */
	private static class EventIdInfo
	{
		public final List<EventHandler> eventHandlers;
		public final Action action;

		public EventIdInfo(Action action)
		{
			this.eventHandlers = new ArrayList<EventHandler>(1);
			this.action = action;
		}
	}
	private static class EventHandler
	{
		public final Object instance;
		public final Method method;

		public EventHandler(Object instance, Method method)
		{
			this.instance = instance;
			this.method = method;
		}
	}
}
