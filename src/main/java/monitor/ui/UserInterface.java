package monitor.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.globals.AMPFile;
import monitor.globals.Globals;
import monitor.globals.Preloaders.Preloader;
import monitor.host.DownloadSystem;
import monitor.host.HostMachineInfo;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeBSP;
import monitor.project.program.types.ProgramTypeC;
import monitor.project.ui.DownloadSystemDlg;
import monitor.project.ui.NewProjectWizardDialog;
import monitor.project.ui.ProjectDialog;
import monitor.project.ui.ProjectSettingsDialog;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemInfo;
import monitor.ui.components.FileChooser;
import monitor.ui.dialogs.AboutDialog;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.GDBMessageView;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.view.editorview.FilePane;
import monitor.ui.view.editorview.TextTabbedPane;
import monitor.ui.view.files.FilesView;
import monitor.ui.view.memory.MemoryView;
import monitor.ui.windows.BreakpointWindow;
import monitor.ui.windows.DisassemblyWindow;
import monitor.ui.windows.EditorWindow;
import monitor.ui.windows.FilesWindow;
import monitor.ui.windows.MainWindow;
import monitor.ui.windows.MemoryWindow;
import monitor.ui.windows.MessageWindow;
import monitor.ui.windows.RegisterWindow;
import monitor.ui.windows.TerminalWindow;
import monitor.ui.windows.TraceWindow;
import monitor.ui.windows.VariableWindow;
import monitor.ui.windows.WatchWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingConstants;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.activation.ActiveDockableTracker;

/**
 * Represents the overall User Interface of the Monitor Program.
 */
public abstract class UserInterface implements SessionListener, StatusListener, DebugEventListener
{
    /** 
     * Contains a list of properties that can be set for this object. A property
     * stores control-like data that can be used in multiple places that require
     * input from the host.
     */
    private Map<String, Object> properties;
    
    /**
     * Contains a list of strings for various pieces of text displayed by the
     * application (raw and formatted strings). Having these stored in an 
     * abstracted way allows for possible internationalization. The
     * String-IDs are used as lookup values by simple data types.
     */
    private Map<Object, String> stringMap;
    
    /** Holds a reference to the UI manager for this UI. */
    protected UIManager uiManager;
    
    /** Holds a reference to the main window of the UI. */
    protected JFrame mainFrame;
    
    /** Holds a file chooser to be used whenever applications need to be used. */
    protected FileChooser configFileChooser;
    
    /** 
     * Holds the rquired information for creating new projects. Initialized in a
     * separate thread upon initilaization of the object
     */
    private ProjectDialog NPW;
    
    /**
     * Holds the project settings dialog with information required to edit the 
     * system information during a program session. Initialized in a separate
     * thread upon initilaization of the object.
     */
    private ProjectSettingsDialog PSD;
    
    /** Builds NPW and PSD. Joined before either dialog is used. */
    private Thread createDialogsThread;
    
    /** 
     * Indicates whether the current process is being either compiled or 
     * loaded.
     */
    protected boolean isCompilingLoading;
    
    /** Indicates whether the debugger is currently starting a session. */
    protected boolean isStartingSession;
    
    /**
     * Indicates whether a single-step operation is currently in progress. This
     * is used to temporarily disable the single-step button by the Single Step
     * action listeners.
     */
    protected boolean isSingleStep;

    /**
     * Indicates whether a continue operation is currently in progress. This
     * is used to temporarily disable the continue button by the Single Step 
     * action listeners.
     */
    protected boolean isContinue;
    
    /**
     * Create a new instance of a UserInterface object. Creates the Hash Maps 
     * used to store property and string information, initialize some swing UI 
     * settings. Also sets up the UI as a session listener to the debugger.
     */
    public UserInterface()
    {
    	// The properties map must exist before the setProperty call a few lines below; the string
    	// map stays empty until initStringTable runs from preInit.
    	properties = new HashMap<String, Object>();
        stringMap = new HashMap<Object, String>();
        isCompilingLoading = false;
        // Seeds the debug-window property with false so that the Boolean casts in
        // registerComponents, registerDockableWindows and initDockingLayout do not unbox null.
        // preInit later replaces the value with the stored "debug" default.
        setProperty(PROPERTY_SHOW_DEBUG_WINDOW, false);
        
        // With this Swing default, the default button of a dialog follows keyboard focus, so
        // pressing Enter activates whichever button currently has focus rather than a fixed one.
        javax.swing.UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        
        // Registering here means onSessionPreStart, onSessionStart and onSessionEnd reach this
        // object for every session the manager starts later, including those begun by
        // handleProgEvent and handleResetNotification.
        Globals.gDebuggingSessionManager.addSessionListener(this);
        
        // Compares class names to learn whether NDebugger's direct superclass is NGDBDebuggerOld,
        // and only then sets isGDBDebugger. That flag adds the trace and gdb windows in
        // registerComponents, registerDockableWindows and initDockingLayout and routes debugger
        // output to the gdb window in each session. It has to be set here, before preInit, because
        // registerComponents reads it.
        if(NDebugger.class.getSuperclass().getName().equals(NGDBDebuggerOld.class.getName())){
        	this.isGDBDebugger = true;
        }
        
    }
    
    /**
     * Cleans up any references to the User Interface objects owned by this
     * object. Is called when the main program window is closed.
     */
    public void cleanup() { }

    /**
     * Perform required early initialization for the User Interface. This 
     * includes loading strings and registering UI components with the UI 
     * Manager.
     * 
     * @param uiManager	Reference to the UI Manager that will control the UI.
     * @return			Returns true of the initialization was successful, false
     *					otherwise.
     */
    public boolean preInit(UIManager uiManager)
    {
        // Stored before the register calls below, which all fetch the component factory through
        // this reference.
        this.uiManager = uiManager;
        
        // The "debug" default decides whether a debug_msgs window is registered, made dockable,
        // docked and used as the output for MSG_DEBUG log messages.
        boolean showDebugWindow = Globals.gDefaults.getDefaultAsBoolean("debug");
        setProperty(PROPERTY_SHOW_DEBUG_WINDOW, showDebugWindow);
        
        // The && chain stops at the first step that reports false, so later steps are skipped;
        // registerComponents reports failure by throwing RuntimeException rather than returning
        // false.
        return(initStringTable() &&
        	   registerComponents() &&
        	   registerLoggerInterfaces());
    }
       
    /**
     * Perform the initialization for the User Interface. This includes 
     * registering event handlers with the UI Manager, initializing event 
     * actions, and setting up the initial docking layout of the UI.
     * 
     * @param mainFrame	Reference to the frame to be used as the main window.
     * @return			Returns true of the initialization was successful, false
     *					otherwise.
     */
    public boolean init(JFrame mainFrame)
    {
        // updateMainTitle on the next line reads strings filled by initStringTable, so init must
        // be called after preInit has succeeded.
        this.mainFrame = mainFrame;
        updateMainTitle();
        
        final JFrame mainFrameObjForThread = mainFrame;
        // Both project dialogs are built off the calling thread to shorten startup.
        // handleConfigNewEvent joins this thread before showing either dialog, so NPW and PSD are
        // read only after construction has finished.
        createDialogsThread = new Thread(
        	new Runnable()
            {
                public void run()
                {
                	NPW = new NewProjectWizardDialog(mainFrameObjForThread);
                    PSD = new ProjectSettingsDialog(mainFrameObjForThread);
                }
            });
        
        // As a daemon, the construction thread does not keep the JVM running if the application
        // exits before the dialogs are built.
        createDialogsThread.setDaemon(true);
        createDialogsThread.start();

        // Closing the frame runs the same exit path as the Exit menu item, so the unsaved-project
        // and unsaved-file prompts still appear and can cancel the close.
        mainFrame.addWindowListener(
            new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    handleExitEvent(EventNames.EVENT_EXIT, null);
                    cleanup();
                }
            });
        
        // Same short-circuit chain as preInit. Dockables must be registered here before
        // initDockingLayout looks them up by id, and handlers are registered before
        // initEventActions labels their actions.
        return(registerDockableWindows() &&
               registerEventHandlers() &&
               initEventActions());
    }
    
    /**
     * Set up the initial docking layout of the registered dockable windows.
     * 
     * @param dockingPort	Docking port into which the main windows are docked.
     * @return				Returns true.
     */
    public boolean initDockingLayout(DockingPort dockingPort)
    {
        // Editor and disassembly are both docked into the port's center, so they share that
        // region. Every later dock call is made relative to a dockable that was docked earlier,
        // which fixes the order of the steps in this method.
        Dockable editor = uiManager.getDockable("editor");
        DockingManager.dock(editor, dockingPort, DockingConstants.CENTER_REGION);
        
        Dockable disassembly = uiManager.getDockable("disassembly");
        DockingManager.dock(disassembly, dockingPort, DockingConstants.CENTER_REGION);
        
        Dockable breakpoint = uiManager.getDockable("breakpoints");
        // Docking into the CENTER_REGION of an existing dockable stacks the new window as a tab
        // beside it, so breakpoints, memory, watches and trace all become tabs in the disassembly
        // group.
        disassembly.dock(breakpoint, DockingConstants.CENTER_REGION);
        
        Dockable memory = uiManager.getDockable("memory");
        disassembly.dock(memory, DockingConstants.CENTER_REGION);
        
        Dockable watch = uiManager.getDockable("watches");
        disassembly.dock(watch, DockingConstants.CENTER_REGION);
        
        // The trace tab exists only with the GDB debugger, matching its conditional registration
        // in registerComponents and registerDockableWindows.
        if(this.isGDBDebugger){
	        Dockable trace = uiManager.getDockable("trace");
	        disassembly.dock(trace, DockingConstants.CENTER_REGION);
        }
        
        Dockable terminal = uiManager.getDockable("terminal");
        // The terminal is split below the disassembly group, and the split proportion is set to
        // 0.7 right after it is created.
        disassembly.dock(terminal, DockingConstants.SOUTH_REGION);
        DockingManager.setSplitProportion(terminal, 0.7f);
        
        Dockable generalMsgs = uiManager.getDockable("info_and_errors");
        // Info & Errors is split to the right of the terminal. Both proportion calls run after
        // this dock, so they both see the bottom row as it now stands and set its divider to 0.5.
        terminal.dock(generalMsgs, DockingConstants.EAST_REGION);
        DockingManager.setSplitProportion(generalMsgs, 0.5f);
        DockingManager.setSplitProportion(terminal, 0.5f);
        
        // GDB server output becomes a tab beside Info & Errors when that debugger is in use.
        if(this.isGDBDebugger){
        	 Dockable gdbMsgs = uiManager.getDockable("gdb");
        	 generalMsgs.dock(gdbMsgs, DockingConstants.CENTER_REGION);
        }
        
        // Debug messages are docked only when preInit enabled the property, since the dockable is
        // not registered otherwise and the lookup would fail.
        if((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW))
        {
            Dockable debug = uiManager.getDockable("debug_msgs");
            generalMsgs.dock(debug, DockingConstants.CENTER_REGION);
        }
        
        // Variables is docked even when source-level debugging is off;
        // setDisplayOnSourceLevelDebuggingEvent below closes it again in that case.
        Dockable variables = uiManager.getDockable("variables");
        generalMsgs.dock(variables, DockingConstants.CENTER_REGION);
        
        Dockable registers = uiManager.getDockable("registers");
        // Registers sit to the right of the disassembly group, with the split proportion set to
        // 0.8.
        disassembly.dock(registers, DockingConstants.EAST_REGION);
        DockingManager.setSplitProportion(registers, 0.8f);
        
        Dockable files = uiManager.getDockable("files");
        // Files go to the left of the disassembly group.
        disassembly.dock(files, DockingConstants.WEST_REGION);
        if(Globals.gPersistentData.getBoolean("enable-source-level-debugging")) // closed below otherwise: flexdock would retry the divider of the dropped split forever
            DockingManager.setSplitProportion(files, 0.3f);
        
        // The persisted flag is read back as a boolean from the "yes" or "no" text written by the
        // toggle handler. Passing its negation hides the editor, files and variables windows when
        // the feature is off and shows them when it is on.
        boolean enabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
        setDisplayOnSourceLevelDebuggingEvent(!enabled); 
        
        // Activation is queued on the event thread so it runs after the events already queued by
        // the docking calls above, leaving the disassembly and Info & Errors tabs selected in
        // their groups.
        SwingUtilities.invokeLater(
            new Runnable() 
            {
                public void run() 
                {
                	ActiveDockableTracker.requestDockableActivation(disassembly.getComponent(), disassembly, true);
                	ActiveDockableTracker.requestDockableActivation(generalMsgs.getComponent(), generalMsgs, true);
                }
            });
        
        return(true);
    }
    
    /**
     * Get a reference to the main window of the User Interface.
     * 
     * @return	Returns a reference to the main window of the User Interface.
     */
    public JFrame getMainFrame()
    {
        return(mainFrame);
    }
    
    /**
     * Set a property in the properties list associated with this object. If the
     * property exists, its value will be updated.
     * 
     * @param name	Name of the property to create/set.
     * @param value	Value of the property.
     */
    public final void setProperty(String name, Object value)
    {
    	// HashMap.put replaces an existing value, so setting a property twice keeps only the last
    	// value.
    	properties.put(name, value);
    }
    
    /**
     * Get the value of a property associated with this object.
     * 
     * @param name	Name of the property to retrieve the value of.
     * @return		Returns the value of the property.
     */
    public Object getProperty(String name)
    {
    	// Returns null for a name that was never set; callers that cast the result to Boolean rely
    	// on PROPERTY_SHOW_DEBUG_WINDOW having been seeded in the constructor.
    	return(properties.get(name));
    }
    
    /**
     * Add/update a string to the list of strings associated with this object.
     * 
     * @param id	ID of the string to add/update.
     * @param str	The string itself.
     */
    public void setString(Object id, String str)
    {
        // The STR_ constants used as ids are bare Object instances, so the map matches them by
        // identity and a lookup must use the same constant object that was stored.
        stringMap.put(id, str);
    }
    
    /**
     * Get a string associated with this object.
     * 
     * @param id	ID of the string to be retrieved.
     * @return		Returns the string associated with the given ID. Null if it
     * 				does not exist.
     */
    public String getString(Object id)
    {
        return(stringMap.get(id));
    }
    
    /**
     * Returns whether the current process is compiling/loading.
     * 
     * @return	Returns true if the current process is compiling/loading, false 
     * 			otherwise.
     */
    public boolean isCompilingLoading()
    {
        return(isCompilingLoading);
    }

    /**
     * Indicates the default UI/application tab size in characters. This is used
     * to set the text tabbed pane and to calculate the view for display.
     * 
     * @return	Returns the tab size.
     */
    public int getTabSize()
    {
        // A constant 4 characters for every caller; subclasses can override this public method to
        // change the width.
        return(4);
    }
    
    /**
     * Gets an instruction display view associated with the User Interface.
     * 
     * @return	Returns a reference to an instruction display view.
     */
    public InstructionDisplay getInstructionDisplay()
    {
        // Looks up the window registered as "disassembly" in registerComponents; the cast relies
        // on that registration using DisassemblyWindow.
        DisassemblyWindow wnd = (DisassemblyWindow)uiManager.getComponentFactory().getComponent("disassembly");
        return(wnd.getDisassemblyView());
    }
    
    /**
     * Gets an memory display view associated with the User Interface.
     * 
     * @return	Returns a reference to an memory display view.
     */
    public MemoryDisplay getMemoryDisplay()
    {
        // Looks up the window registered as "memory" and returns its view as a MemoryDisplay.
        MemoryWindow wnd = (MemoryWindow)uiManager.getComponentFactory().getComponent("memory");
        return((MemoryDisplay)(wnd.getMemoryView()));
    }
    
    /**
     * Gets an editor view associated with the User Interface.
     * 
     * @return	Returns a reference to an editor view.
     */
    public EditorView getEditorView()
    {
        // Looks up the window registered as "editor"; every editor command in this class reaches
        // the text tabs through this method or the same lookup.
        return((EditorView)((EditorWindow)uiManager.getComponentFactory().getComponent("editor")).getEditorView());
    }
        
    /**
     * Handles a request to gracefully exit the application.
     * 
     * @param eventID	ID of the event that was requested to stat the exit.
     * @param event		A reference to the action event that prompted this 
     * 					request.
     */
    public void handleExitEvent(Object eventId, ActionEvent event)
    {
        // Event ids are compared with ==, so only the exact EventNames constant matches; any other
        // id makes the method return without doing anything.
        if(eventId == EventNames.EVENT_EXIT)
        {
            // The project question comes first, and Cancel there aborts the exit before any editor
            // file prompt appears.
            if(Globals.gProject != null && Globals.gProject.isModified)
            {
                switch(JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(),
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT),
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE),
                                                     JOptionPane.YES_NO_CANCEL_OPTION))
                {
                    case JOptionPane.CANCEL_OPTION: // Do nothing
                        return;
                        
                    // Yes saves the project through handleConfigSaveEvent; a failed save returns
                    // here and the application stays open.
                    case JOptionPane.YES_OPTION: // Save project
                        // Exit proceeds only if this save succeeds. handleConfigSaveEvent
                        // accepts EVENT_EXIT as a save trigger.
                        if(!handleConfigSaveEvent(eventId, event))
                        {
                            return;
                        }
                        break;
                        
                    case JOptionPane.NO_OPTION:  // Don't save
                    default:
                        break;
                }
            }
            // After the project question, open editor files are offered for saving; a
            // CANCEL_OPTION result aborts the exit and any other value continues.
            EditorView eview = getEditorView();
        	TextTabbedPane textTabs = eview.getTextTabs();
        	int retVal = textTabs.askToSaveAll(true);
        	switch(retVal)
        	{
                case JOptionPane.CANCEL_OPTION: // Do nothing
                	return;
                default:
                	// An active debugging session is ended before exiting; the chain of null
                	// checks keeps the debugger untouched when no project, architecture or
                	// debugger exists.
                	if(Globals.gProject != null &&
                	   Globals.gProject.arch != null &&
                	   Globals.gDebuggingSessionManager.getDebugger() != null &&
                	   Globals.gDebuggingSessionManager.getDebugger().isInSession())
                	{
                		// endSession is retried every 100 milliseconds until it reports success,
                		// blocking the calling thread in the meantime; an interrupt only shortens
                		// one sleep and the loop keeps polling.
                		while(!Globals.gDebuggingSessionManager.endSession())
                		{
                			try
                			{
                				Thread.sleep(100);
                			}
                			catch(InterruptedException e)
                			{
                			}
                		}
                	}
                	// Order matters here: the recent list and the persistent data are written
                	// before the frame is disposed, because System.exit ends the JVM and nothing
                	// after it runs.
                	saveOpenRecentProjectMenu();
                	Globals.gPersistentData.store();
                	mainFrame.dispose();
                	System.exit(0);
                	break;
        	}
        }
    }
    
    /**
     * Handle a Download System event request.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		A reference to the action event that prompted this 
     * 					request.
     */
    public void handleDownloadSystemEvent(Object eventId, ActionEvent event)
    {
    	// Only the download-system event is acted on; postEventUpdateUI runs at the end for any
    	// id.
    	if(eventId == EventNames.EVENT_DOWNLOAD_SYSTEM)
    	{
    		// showDialog returns once the dialog is closed, and only a click on its download
    		// button leads to a download.
    		DownloadSystemDlg dialog = new DownloadSystemDlg(this.mainFrame, true);
    		dialog.showDialog();
          
    		if (dialog.getDownloadClicked())
    		{
    			// Reads the project without a null check; postEventUpdateUI enables this action
    			// only while a project exists and no session or build is active.
    			String sofFileName = Globals.gProject.system.sofFilename;
    			Preloader preloader = Globals.gProject.system.preloader;
    			// Projects without an SOF file name skip the download but still refresh the UI
    			// below.
    			if(sofFileName!= null && sofFileName.length() > 0)
    			{
    				// The cable check runs on the calling thread before any background work; a
    				// missing cable shows an error and returns without calling postEventUpdateUI.
    				if(!Globals.gHost.checkCable())
    				{
    					JOptionPane.showMessageDialog(this.mainFrame, 
    							"Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.",
    							"Download System - Error",
    							JOptionPane.ERROR_MESSAGE);
    					return;
    				}	
    				// The download itself runs on a background thread with the build flag held;
    				// see launchSofDownloadThread.
    				launchSofDownloadThread(sofFileName, preloader);
    			}	
    		}	
    	}	
    	postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handle a Configure HPS event request.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		A reference to the action event that prompted this 
     * 					request.
     */
    public void handleConfigureHPSEvent(Object eventId, ActionEvent event)
    {
    	if(eventId == EventNames.EVENT_CONFIGURE_HPS)
    	{
			// The preloader is read from the current project; postEventUpdateUI enables this
			// action only for a project whose system contains an ArmA9 processor.
			Preloader preloader = Globals.gProject.system.preloader;
    		
			// Same cable check and error dialog as the download path, so HPS configuration is not
			// attempted without a connected cable.
			if(!Globals.gHost.checkCable())
			{
				JOptionPane.showMessageDialog(this.mainFrame, 
						"Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.",
						"Download System - Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The preloader runs on a background thread with the build flag held; see
			// launchPreloaderThread.
			launchPreloaderThread(preloader);
    	}
    	postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handles tutorial events.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		If the event is requesed manually from a menu, this is
     * 					a reference to the action event that prompted this 
     * 					request. Will be null if programatically called.
     */
    public void handleTutorialEvent(Object eventId, ActionEvent event)
    {
    	// Only the two tutorial events resolve a file; any other id leaves tutorialFile null and
    	// the method does nothing.
    	String tutorialFile = null;
    	if(eventId == EventNames.EVENT_ARM_A9_TUTORIAL)
    	{
    		tutorialFile = Globals.gHost.getMonitorProgramRootDir("tutorial/Intel_FPGA_Monitor_Program_ARM.pdf", true);
    	}
    	else if(eventId == EventNames.EVENT_NIOS_II_TUTORIAL)
    	{
    		tutorialFile = Globals.gHost.getMonitorProgramRootDir("tutorial/Intel_FPGA_Monitor_Program_NiosII.pdf", true);
    	}
    	if(tutorialFile != null)
    	{
    		try
    		{
    			// Opening the PDF is delegated to HostMachineInfo; an IOException is reported in
    			// an error dialog parented on the main window component.
    			HostMachineInfo.openPDFDocument(tutorialFile);
    		}
    		catch(IOException e)
    		{
    			JOptionPane.showMessageDialog(uiManager.getComponentFactory().getComponent("monitor_program_main_window"),
    					"Error launching PDF reader. (" +e+ ")",
    					getString(STR_PROGRAM_BASE_NAME),
    					JOptionPane.ERROR_MESSAGE);
    			return;
    		}
    	}
    }
    
    /*
     * Handles window context menu edit events (undo/redo, find/replace).
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		If the event is requesed manually from a menu, this is
     * 					a reference to the action event that prompted this 
     * 					request. Will be null if programatically called.
     */
    public void handleEditEvent(Object eventID, ActionEvent event)
    {
    	// All four edit commands act on the currently selected file tab; with no text tabs or no
    	// current file the method does nothing.
    	EditorView eview = getEditorView();
    	TextTabbedPane textTabs = eview.getTextTabs();
    	
    	FilePane fp = (textTabs != null)?textTabs.getCurrentFilepane():null;
    	if(fp != null)
    	{
	    	if(eventID == EventNames.EVENT_UNDO)
	    	{
	    		// The UndoRedo argument selects the direction: true undoes the last edit and false
	    		// redoes it.
	    		fp.getTextArea().UndoRedo(true);
	    	}
	    	else if(eventID == EventNames.EVENT_REDO)
	    	{
	    		fp.getTextArea().UndoRedo(false);
	    	}
            else if(eventID == EventNames.EVENT_FIND)
            {
            	// The current selection seeds the search bar; the second argument is false for
            	// find and true for replace.
            	eview.showSearchBar(fp.getTextArea().getSelectedText(), false);
            }
            else if(eventID == EventNames.EVENT_REPLACE)
            {
            	eview.showSearchBar(fp.getTextArea().getSelectedText(), true);
            }
    	}
    }
    
    /**
     * Handles enable/disable source level debugging events
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		If the event is requesed manually from a menu, this is
     * 					a reference to the action event that prompted this 
     * 					request. Will be null if programatically called.
     */
    public void handleTogglesSourceLevelDebuggingEvent(Object eventID, ActionEvent event)
    {
    	// Flips the persisted "enable-source-level-debugging" flag; turning the feature on asks
    	// for confirmation first, turning it off does not.
    	if(eventID == EventNames.EVENT_TOGGLE_SOURCE_LEVEL_DEBUG)
    	{
    		boolean enabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
	    	if(!enabled)
	    	{
	    		// Shown only when the feature is currently off. The text is rendered as HTML
	    		// inside a read-only JTextPane so the width style, line breaks and bold question
	    		// take effect.
	    		String body = "The Monitor Program now has source level debugging for stepping through C language code and viewing variables. " +
	    				"This new feature is in Beta release for this version of the Monitor Program. You can enable/disable this feature at any point in the " +
	    				"future (see the Monitor Program tutorial for more information). To send feedback on this Beta version please email " +
	    				"<i>feedback@monitor-program.example</i>.<br><br>" +
	    				"<b>Would you like to enable this feature now?</b>"; 
	    		
	    		String fullBody = "<html><body><p style='width: 500px;'>" + body;
	    		
	    		JTextPane textPane = new JTextPane();
	    	    textPane.setContentType("text/html");
	    	    textPane.setEditable( false );
	    	    textPane.setBackground( null );
	    	    textPane.setBorder( null );
	    	    textPane.setText( fullBody );
	    		// Only NO_OPTION returns here without changes; every other response goes on to
	    		// flip the flag.
	    		int response = JOptionPane.showConfirmDialog(null, textPane, "Intel FPGA Monitor Proragm", JOptionPane.YES_NO_OPTION);
	    		if(response == JOptionPane.NO_OPTION)
	    		{
	    			return;
	    		}
	    	}
	    	
	    	// The value written is the opposite of the value read: when enabled is true, "no" is
	    	// stored, and when false, "yes".
	    	String writeBack = enabled?"no":"yes";
	    	Globals.gPersistentData.set("enable-source-level-debugging", writeBack);
	    	
	    	Action action = uiManager.getEventAction(EventNames.EVENT_TOGGLE_SOURCE_LEVEL_DEBUG);
	        // The label names the action the next click performs, so after turning the feature off
	        // it reads "Enable Source Level Debugging".
	        action.putValue(Action.NAME, (enabled?"Enable":"Disable") + " Source Level Debugging");
	        
	        // Passing the old value hides the editor, files and variables windows when the feature
	        // was on and is now off, and shows them when it was off and is now on.
	        setDisplayOnSourceLevelDebuggingEvent(enabled);
	        
	        postEventUpdateUI(eventID, event);
    	}
    }
    
    /**
     * Flips the persisted "enable-extended-debug-info" flag without a confirmation dialog.
     * postEventUpdateUI enables this action only while source-level debugging is on and no build
     * or session is running.
     */
    public void handleToggleExtendedDebugInfo(Object eventID, ActionEvent event)
    {
    	if(eventID == EventNames.EVENT_TOGGLE_EXTENDED_DEBUG_INFO)
    	{
    		Globals.gPersistentData.getBoolean("enable-source-level-debugging");
    		boolean extended_debug_enabled = Globals.gPersistentData.getBoolean("enable-extended-debug-info");
    		
	    	// Stored as "yes" or "no", the opposite of the current value.
	    	String writeBack = extended_debug_enabled?"no":"yes";
	    	Globals.gPersistentData.set("enable-extended-debug-info", writeBack);
	    	
	    	Action action = uiManager.getEventAction(EventNames.EVENT_TOGGLE_EXTENDED_DEBUG_INFO);
	        // As with the source-level toggle, the label names the action the next click performs.
	        action.putValue(Action.NAME, (extended_debug_enabled?"Enable":"Disable") + " Extended Debug Info");
	        
	        // The new value is echoed to standard output.
	        System.out.println("testing extended debug switch, extended debug is now set to " + writeBack);
	        
	        postEventUpdateUI(eventID, event);
    	}
    }
    
    /*
     * Update the UI display according to the current source level debugging switch state
     */
    private void setDisplayOnSourceLevelDebuggingEvent(boolean hide)
    {
    	// Windows are looked up by their registered ids through DockingManager, so this method
    	// works only after registerDockableWindows has run.
    	Dockable editor = DockingManager.getDockable("editor");
    	if(hide)
    		DockingManager.close(editor);
    	else
    		DockingManager.display(editor);
    	
    	DockingManager.getDockable("disassembly");
    	// Files follows the same close-or-display rule as the editor.
    	Dockable files = DockingManager.getDockable("files");
    	if(hide)
    		DockingManager.close(files);
    	else
    		DockingManager.display(files);
    	
    	// When showing, variables is docked back into Info & Errors instead of being redisplayed
    	// where it was, which puts it beside the message windows again.
    	Dockable general = DockingManager.getDockable("info_and_errors");
    	Dockable vars = DockingManager.getDockable("variables");
    	if(hide)
    		DockingManager.close(vars);
    	else
    		general.dock(vars);
    }
    
    /**
     * Handle an About event.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     */
    public void handleAboutEvent(Object eventId, ActionEvent event)
    {
        // A new AboutDialog is built for each request.
        if(eventId == EventNames.EVENT_ABOUT)
        {
            new  AboutDialog(mainFrame, true).setVisible(true);
        }
    }
    
    /**
     * Handle a configuration modification event
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     */
    public void handleConfigEvent(Object eventId, ActionEvent event)
    {
        // Edit Project reuses handleConfigNewEvent, which shows the settings dialog for
        // EVENT_CONFIG_SYSTEM. This if stands apart from the chain below, which has no branch for
        // that id.
        if(eventId == EventNames.EVENT_CONFIG_SYSTEM &&
           handleConfigNewEvent(eventId, event))
        {
        	// If the system information was successfully edited, clear the
        	// debugging session.
        	Globals.gDebuggingSessionManager.clearSession();
        }
        
        // New, open and open-recent each clear the debugging session only when their helper
        // reports success; saving leaves the session alone.
        if(eventId == EventNames.EVENT_CONFIG_NEW)
        {
            if(handleConfigNewEvent(eventId, event))
            {
            	// If the project was successfully created, clear the current 
            	// debugging session.
            	Globals.gDebuggingSessionManager.clearSession();
            }
        }
        else if(eventId == EventNames.EVENT_CONFIG_LOAD)
        {
            if(handleConfigLoadEvent(eventId, event))
            {
            	// If the project was successfully loaded, clear the current 
            	// debugging session.
            	Globals.gDebuggingSessionManager.clearSession();
            }
        }
        else if(eventId == EventNames.EVENT_CONFIG_SAVE)
        {
            // The save result is not needed here; failures are already reported in a dialog by
            // handleConfigSaveEvent.
            handleConfigSaveEvent(eventId, event);
        }
        else if(Util.findObjectInList(EventNames.EVENT_CONFIG_LOAD_RECENT, eventId) != null)
        {
            // Recent-project slot ids are matched by looking them up in EVENT_CONFIG_LOAD_RECENT.
            if(handleConfigLoadRecentEvent(eventId, event))
            {
            	// If the project was successfully loaded, clear the current 
            	// debugging session.
            	Globals.gDebuggingSessionManager.clearSession();
            }
        }
        // Runs for every event reaching this handler, including cancelled ones, so titles and
        // menus reflect the current project.
        postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handle a request to create a new configuration.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     * @return			Returns whether the new configuration was successfully 
     * 					created. Returns true if the new project was successfully 
     * 					created, false otherwise.
     */
    protected boolean handleConfigNewEvent(Object eventId, ActionEvent event)
    {
    	// Serves both New Project (the wizard) and Edit Project (the settings dialog); any other
    	// id returns false.
    	if(eventId == EventNames.EVENT_CONFIG_NEW || eventId == EventNames.EVENT_CONFIG_SYSTEM)
        {
    		// An active session must be ended first; if the user refuses, nothing changes and
    		// false is returned.
    		if(!checkForActiveSessionAndPromptToEnd())
        	{
        		// Unable to end currently active session, cannot load new 
    			// configuration.
        		return(false);
        	}
    		
            // The unsaved-changes prompt applies only to New Project; Edit Project works on the
            // current project.
            if(Globals.gProject != null && 
            	Globals.gProject.isModified &&
                eventId == EventNames.EVENT_CONFIG_NEW)
            {
                switch(JOptionPane.showConfirmDialog(mainFrame,
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
                                                     JOptionPane.YES_NO_CANCEL_OPTION))
                {
                    case JOptionPane.CANCEL_OPTION: // Do nothing
                        return(false);
                        
                    case JOptionPane.YES_OPTION: // Save project
                        // Yes saves through handleConfigEvent, which also refreshes the UI, and
                        // then the dialog is shown.
                        handleConfigEvent(EventNames.EVENT_CONFIG_SAVE, event);
                        break;
                        
                    case JOptionPane.NO_OPTION:  // Don't save
                    default:
                        break;
                }
            }
            
            // The wizard serves new projects and the settings dialog serves edits. The background
            // construction thread is joined first, so both have been built.
            try
            {
                createDialogsThread.join();
            }
            catch(InterruptedException e)
            {
                // The interrupt flag is restored and the request abandoned, because the dialogs
                // may not have been built yet.
                Thread.currentThread().interrupt();
                return(false);
            }
            ProjectDialog dialog = (eventId == EventNames.EVENT_CONFIG_NEW)?NPW:PSD;
            // showDialog(0) returns the chosen action code after the dialog closes.
            int result = dialog.showDialog(0);
            // A cancelled dialog returns false without saving or downloading. Every other result
            // is taken as accepted.
            if(result != ProjectDialog.ACTION_CANCEL)
            {
                // Only a new project is saved and offered for download; for both New and Edit, a
                // true result lets handleConfigEvent clear the session.
                if(eventId == EventNames.EVENT_CONFIG_NEW)
                {
                	handleConfigSaveEvent(eventId, event);
                }
                
                if(eventId == EventNames.EVENT_CONFIG_NEW)
                {
                	promptAndDownloadSystem();
                }
                return(true);
            }
        }
        return(false);
    }
    
    /**
     * Handle a load config event.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     * @return			Returns whether the configuration was successfully 
     * 					loaded.Returns true if the new project was successfully 
     * 					loaded, false otherwise.
     */
    protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event)
    {
        // Opens a project chosen in the file chooser; any other id returns false.
        if(eventId == EventNames.EVENT_CONFIG_LOAD)
        {
            MainWindow mainWndI = uiManager.getMainWindow();
            
            // An active session must be ended first; refusing leaves the current project loaded.
            if(!checkForActiveSessionAndPromptToEnd())
        	{
        		// Unable to end currently active session, cannot load current
    			// configuration.
        		return(false);
        	}
            
            // The same save-before-load prompt as New Project; Cancel leaves everything as it was.
            if(Globals.gProject != null && Globals.gProject.isModified)
            {
                switch(JOptionPane.showConfirmDialog(mainFrame,
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
                                                     JOptionPane.YES_NO_CANCEL_OPTION))
                {
                    case JOptionPane.CANCEL_OPTION: // Do nothing
                        return(false);
                        
                    case JOptionPane.YES_OPTION: // Save project
                        handleConfigEvent(EventNames.EVENT_CONFIG_SAVE, event);
                        break;
                        
                    case JOptionPane.NO_OPTION:  // Don't save
                    default:
                        break;
                }
            }
            
            // The shared chooser is moved to the last directory stored in persistent data.
            FileChooser fileChooser = getConfigFileChooser();
            if(fileChooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
            {
                String fileName;
                try
                {
                    // The canonical path resolves relative parts and links; if it cannot be
                    // resolved, the open is aborted with an error dialog.
                    fileName = fileChooser.getSelectedFile().getCanonicalPath();
                }
                catch(IOException e)
                {
                    JOptionPane.showMessageDialog(mainFrame,
                                                  "Could not resolve project file path. (" + e + ")",
                                                  getString(STR_PROGRAM_BASE_NAME) + " - Open project", 
                                                  JOptionPane.ERROR_MESSAGE);
                    return(false);
                }
                
                // Util adjusts the chosen name using the chooser passed to it before the project
                // is loaded.
                fileName = Util.processFileChooserFilename(fileName, fileChooser);                
                
                // The wait cursor is restored in the finally block on every path, including the
                // early null return and the exception path.
                Cursor cursor = mainWndI.getCursor();
                mainWndI.setCursor(uiManager.getWaitCursor());
                
                try
                {
                	Project loadedProject;
                	// A null result means loading failed without an exception; Globals.gProject
                	// then keeps the previous project.
                	loadedProject = AMPFile.loadProject(fileName);
                    if(loadedProject == null)
                    {
                        return(false);
                    }
                    // Only a successful load replaces the global project.
                    Globals.gProject = (Project)(loadedProject);
                }
                catch(Exception e)
                {
                    JOptionPane.showMessageDialog(mainFrame,
                                                  "Error loading project file. (" + e + ")",
                                                  getString(STR_PROGRAM_BASE_NAME) + " - Open project",
                                                  JOptionPane.ERROR_MESSAGE);
                    return(false);
                }
                finally
                {
                    mainWndI.setCursor(cursor);
                }
                // The recent list records the file name held by the loaded project, the same field
                // handleConfigSaveEvent uses, so both paths enter the same text.
                fileName = Globals.gProject.filename;
                
                updateOpenRecentProjectList(fileName, true);
                
                // Indicate the Project has changed so the UI can update itself
                currentProjectChanged();
                
                try
                {
                	// If the download prompt throws, the error is only logged and false is
                	// returned even though the new project is already in place, so
                	// handleConfigEvent then does not clear the session.
                	promptAndDownloadSystem();
                	return(true);
                }
                catch(Exception e)
                {
                	Logger.error("Error loading system information file: " + e);
                	return(false);
                }
            }
            return(false);
        }
        return(false);
    }
    
    /**
     * Handle a various file-based events associated with a project.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action.
     * @return			Returns true if the event was one of the handled file
     * 					events, false otherwise.
     */
    public boolean handleFileEvent(Object eventId, ActionEvent event)
    {
    	// Each file command goes to the editor's text tabs; the return value tells the caller
    	// whether the id was one of the four file events.
    	EditorWindow editor = (EditorWindow)Globals.gUIManager.getComponentFactory().getComponent("editor");
        EditorView eview = (EditorView)editor.getContentPanel();
        boolean ret = true;

        if(eventId == EventNames.EVENT_NEW_FILE)
        {
        	eview.getTextTabs().OpenNewFile();
        }
        else if(eventId == EventNames.EVENT_OPEN_FILE)
        {
        	eview.getTextTabs().OpenFile();
        }
        else if(eventId == EventNames.EVENT_SAVE_FILE)
        {
        	eview.getTextTabs().SaveCurrentFile();
        }
        else if(eventId == EventNames.EVENT_SAVE_FILE_AS)
        {
        	eview.getTextTabs().SaveCurrentFileAs();
        }
        else
        {
        	ret = false;
        }
        
        return ret;
    }
    
    /**
     * Handle a config save event.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     * @return			Returns whether the configuration was successfully 
     * 					saved.Returns true if the new project was successfully 
     * 					saved, false otherwise.
     */
    protected boolean handleConfigSaveEvent(Object eventId, ActionEvent event)
    {
        // Three ids may trigger a save: the Save Project command, the Yes answer on exit and the
        // creation of a new project; any other id returns false.
        if(!(eventId == EventNames.EVENT_CONFIG_SAVE ||
             eventId == EventNames.EVENT_EXIT ||
             eventId == EventNames.EVENT_CONFIG_NEW))
        {
            return(false);
        }
        
        // Without a project there is nothing to save, and false is returned.
        if(Globals.gProject == null)
        {
            return(false);
        }
        
        MainWindow mainWndI = uiManager.getMainWindow();
        
        // The cursor is swapped for the wait cursor and restored in the finally block whether the
        // save succeeds or fails.
        Cursor cursor = mainWndI.getCursor();
        mainWndI.setCursor(uiManager.getWaitCursor());
        try
        {
        	// saveProject returns the project object to keep, and that object replaces the global
        	// reference.
        	Globals.gProject = AMPFile.saveProject(Globals.gProject);
        }
        catch(Exception e)
        {
            // A failed save shows the exception in a dialog and returns false; on exit, this keeps
            // the application open.
            JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), 
                                          "Error saving project file.\n (" + e + ")",
                                          getString(STR_PROGRAM_BASE_NAME) + " - Save project",
                                          JOptionPane.ERROR_MESSAGE);
            return(false);
        }
        finally
        {
            mainWndI.setCursor(cursor);
        }
        
        // A successful save moves the project's file name to the top of the recent list.
        updateOpenRecentProjectList(Globals.gProject.filename, true);
        
        return(true);
    }
    
    /**
     * Handle a config load from recent list event
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     * @return			Returns whether the configuration was successfully 
     * 					loaded.Returns true if the new project was successfully 
     * 					loaded, false otherwise.
     */
    protected boolean handleConfigLoadRecentEvent(Object eventId, ActionEvent event)
    {
        // Load-recent ids are the slot ids in EVENT_CONFIG_LOAD_RECENT, and each slot's Action
        // name holds a project path.
        if(Util.findObjectInList(EventNames.EVENT_CONFIG_LOAD_RECENT, eventId) != null)
        {
            MainWindow mainWndI = uiManager.getMainWindow();
            
            // An active session must be ended first, exactly as for Open Project.
            if(!checkForActiveSessionAndPromptToEnd())
        	{
        		// Unable to end currently active session, cannot load new 
    			// configuration.
        		return(false);
        	}
            
            // The same save-before-load prompt as Open Project.
            if(Globals.gProject != null && Globals.gProject.isModified)
            {
                switch(JOptionPane.showConfirmDialog(mainFrame,
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
                                                     getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
                                                     JOptionPane.YES_NO_CANCEL_OPTION))
                {
                    case JOptionPane.CANCEL_OPTION: // Do nothing
                        return(false);
                        
                    case JOptionPane.YES_OPTION: // Save project
                        handleConfigEvent(EventNames.EVENT_CONFIG_SAVE, event);
                        break;
                        
                    case JOptionPane.NO_OPTION:  // Don't save
                    default:
                        break;
                }
            }
            
            Cursor cursor = mainWndI.getCursor();
            mainWndI.setCursor(uiManager.getWaitCursor());
            
            // The selected slot's label is the path written by updateOpenRecentProjectList or read
            // by loadOpenRecentProjectMenu.
            Action selectedAction = uiManager.getEventAction(eventId);
            String fileName = selectedAction.getValue(Action.NAME).toString();
            if(fileName == null || fileName.length() < 1)
            {
            	return(false);
            }
            
            // Util.standardizePath normalises the stored path before it is opened.
            fileName = Util.standardizePath(fileName, true);
            try
            {
            	Project loadedProject;
            	loadedProject = AMPFile.loadProject(fileName);
                if(loadedProject == null)
                {
                    return(false);
                }
                Globals.gProject = (Project)(loadedProject);
            }
            catch(Exception e)
            {
                JOptionPane.showMessageDialog(mainFrame,
                                              "Error loading project file. (" + e + ")",
                                              getString(STR_PROGRAM_BASE_NAME) + " - Open project",
                                              JOptionPane.ERROR_MESSAGE);
                // A failed load disables the matching slot, so the entry can no longer be chosen
                // and is left out when the list is saved on exit.
                updateOpenRecentProjectList(fileName, false);
                return(false);
            }
            finally
            {
                mainWndI.setCursor(cursor);
            }
            
            // Indicate the Project has changed so the UI can update itself
            currentProjectChanged();
            
            // As in handleConfigLoadEvent, the recent list records the loaded project's own file
            // name.
            fileName = Globals.gProject.filename;
            
            updateOpenRecentProjectList(fileName, true);
            // The project's path is given to the UI manager as the file chooser's current
            // directory.
            Globals.gUIManager.setFileChooserCurrentDirectory(new File(fileName));
            try
            {
            	// As with Open Project, a failure in the download prompt is logged and false is
            	// returned after the project has already been replaced.
            	promptAndDownloadSystem();
            	return(true);
            }
            catch(Exception e)
            {
            	Logger.error("Error loading system information file: " + e);
            	return(false);
            }
        }
        return(false);
    }
    
    /**
     * Prompt user to download the system in the Altera FPGA and also configure the 
     * HPS components if they are present in the system.
     */
    protected void promptAndDownloadSystem()
    {
    	// Reads the current project's system; this is called only after a project has been created
    	// or loaded.
    	String sofFileName = Globals.gProject.system.sofFilename;
    	Preloader preloader = Globals.gProject.system.preloader;
    	
    	// Without an SOF file name there is nothing to download, and no prompt appears.
    	if(sofFileName!= null && sofFileName.length() > 0)
        {
            int response = JOptionPane.showConfirmDialog(this.mainFrame, 
        			"Would you like to download the system associated with this project onto the board?\n" +
        			"If so, make sure that the board is connected via the correct cable and is powered up." , 
        			"Download System - Prompt", 
        			JOptionPane.YES_NO_OPTION,
        			JOptionPane.QUESTION_MESSAGE);
        
            // Any answer other than Yes, including closing the dialog, skips the download.
            if(response == JOptionPane.YES_OPTION)
            {
            	// The cable is checked before the background download starts; a missing cable
            	// shows an error and skips the download.
            	if(!Globals.gHost.checkCable())
            	{
            		JOptionPane.showMessageDialog(this.mainFrame, 
            				"Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.",
            				"Download System - Error",
            				JOptionPane.ERROR_MESSAGE);
            		return;
            	}	
                launchSofDownloadThread(sofFileName, preloader);
            }
        }
    }
    
    /**
     * Check if there is an active debugging session and ensure it is ended
     * before proceeding to a requested operation.
     * 
     * @return	Returns true if the requested operation can continue, 
     * 			false otherwise.
     */
    protected boolean checkForActiveSessionAndPromptToEnd()
    {
    	// Without a project, architecture, debugger or running session there is nothing to end,
    	// and the caller may go ahead.
    	if(Globals.gProject != null &&
           Globals.gProject.arch != null &&
    	   Globals.gDebuggingSessionManager.getDebugger() != null &&
    	   Globals.gDebuggingSessionManager.getDebugger().isInSession())
    	{
    		// There is an active debugger session, ask user if it should be 
    		// terminated before proceeding.
            switch(JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(),
                                                 getString(STR_ACTIVE_SESSION_ASK_BEFORE_END),
                                                 getString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE),
                                                 JOptionPane.YES_NO_OPTION))
            {	
                // No and a closed dialog both fall to the default branch and stop the requested
                // operation.
                case JOptionPane.NO_OPTION:  // Cancel operaiton
                default:
                	return(false);
                
                case JOptionPane.YES_OPTION:
                {
                    // Yes ends the session synchronously, polling until the manager reports
                    // success, so the caller continues with no active session.
                    handleDbgEndSessionEvent(EventNames.EVENT_DBG_END_SESSION, null);
                    return(true);
                }
            }
    	}
    	return(true);
    }
    
    /**
     * Handle a compile/load event.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     * @return			Returns whether the compile/load event was successfully 
     * 					handled.Returns true if the new project was successfully 
     * 					handled, false otherwise.
     */
    public boolean handleProgEvent(Object eventId, ActionEvent event)
    {
        // Compile, load, compile-and-load and connect share this path; any other id only refreshes
        // the UI.
        if(eventId == EventNames.EVENT_PROG_COMPILE || 
           eventId == EventNames.EVENT_PROG_LOAD || 
           eventId == EventNames.EVENT_PROG_COMPILE_LOAD ||
           eventId == EventNames.EVENT_DBG_CONNECT)
        {
            // Flag table: COMPILE gives compile and clean; LOAD gives load; COMPILE_LOAD gives
            // compile and load; CONNECT gives load and connectOnly. For example, COMPILE_LOAD
            // compiles without a clean build and then starts a full session.
            final boolean compile = (eventId == EventNames.EVENT_PROG_COMPILE ||
                                     eventId == EventNames.EVENT_PROG_COMPILE_LOAD);
            final boolean load = (eventId == EventNames.EVENT_PROG_LOAD ||
                                  eventId == EventNames.EVENT_PROG_COMPILE_LOAD ||
                                  eventId == EventNames.EVENT_DBG_CONNECT);
            final boolean connectOnly = (eventId == EventNames.EVENT_DBG_CONNECT);
            
            // Because compile is already true for the plain Compile event, clean is true for that
            // event only.
            final boolean clean = (eventId == EventNames.EVENT_PROG_COMPILE && compile);
            
            // Only loading needs the active session ended; a plain compile can run while a session
            // continues.
            if(load && !checkForActiveSessionAndPromptToEnd())
        	{
        		// Unable to end currently active session, cannot load new 
    			// configuration.
        		return(false);
        	}
            
            // Sets isCompilingLoading and refreshes the actions on the calling thread before the
            // worker starts, so the build and load actions are disabled and a second click cannot
            // start a parallel build.
            onCompileLoadStart(eventId, event);
            
            Thread compileLoadThread = new Thread()
            {
                public void run()
                {
                    // The worker saves the current cursor and restores it after all of its steps.
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    EditorView editorView = getEditorView();
                    
                    boolean success = true;

                    if(compile)
                    {
                    	// compileStarting and compileEnded bracket the build for the editor view;
                    	// compileEnded receives whether a load will follow.
                    	editorView.compileStarting();
                        if(success)
                        {
                            // compileGlobalProgram builds the current project's program, and clean
                            // comes from the event type.
                            success &= ProgramType.compileGlobalProgram(clean);
                        }
                        
                        if(!success)
                        {
                            // Details of compile errors are not shown here; the dialog points to
                            // the Info & Errors window.
                            JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
                                                          getString(STR_PROG_COMPILE_ERRORS),
                                                          getString(STR_PROG_COMPILE_ERRORS_TITLE),
                                                          JOptionPane.ERROR_MESSAGE);
                        }
                        editorView.compileEnded(load && success);
                    }
                    if(load && success)
                    {
                    	// Before loading, the editor view can stop the load:
                    	// checkSourceFileLocalChanges must return true and checkElfFileOutOfDate
                    	// must return false.
                    	boolean Continue = editorView.checkSourceFileLocalChanges();
                    	if(Continue)
                    		Continue = !editorView.checkElfFileOutOfDate();
                    	if(Continue)
                    	{
	                        // startSession receives connectOnly, which is true only for the
	                        // Connect to System command.
	                        success &= Globals.gDebuggingSessionManager.startSession(connectOnly);
	                        
	                        if(!success)
	                        {
	                        	JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
	                        			getString(STR_PROG_LOAD_ERRORS),
	                        			getString(STR_PROG_LOAD_ERRORS_TITLE),
	                        			JOptionPane.ERROR_MESSAGE);
	                        	// After a failed start, the editor view is told the session ended.
	                        	editorView.onSessionEnd();
	                        }
                    	}
                    	else if(compile)
                    	{
                    		// When a load is abandoned after a successful compile, compileEnded is
                    		// signalled again, this time with false.
                    		editorView.compileEnded(false);
                    	}
                    }
                    uiManager.getMainWindow().setCursor(cursor);
                    // Runs at the end of the worker, clearing isCompilingLoading and refreshing
                    // the actions.
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            // Daemon workers do not keep the JVM running after the main window is gone.
            compileLoadThread.setDaemon(true);
            compileLoadThread.start();
        }
        else
        {
            postEventUpdateUI(eventId, event);
        }
        return(true);
    }
    
    /**
     * Ends the current debugging session and starts a new one in a separate
     * thread.
     */
    public boolean handleResetNotification()
    {
        // The current session is ended synchronously before a new one starts on a worker thread.
        handleDbgEndSessionEvent(EventNames.EVENT_DBG_END_SESSION, null);
        
        // Null ids are enough here because postEventUpdateUI does not read its parameters.
        onCompileLoadStart(null, null);
        
        Thread compileLoadThread = new Thread()
        {
            public void run()
            {
                Cursor cursor = uiManager.getMainWindow().getCursor();
                uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                
                boolean success = true;

                if(success)
                {
                    // startSession(false) performs a full start rather than a connect-only one.
                    success &= Globals.gDebuggingSessionManager.startSession(false);
                    
                    if(!success)
                    {
                    	JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
                    			getString(STR_PROG_LOAD_ERRORS),
                    			getString(STR_PROG_LOAD_ERRORS_TITLE),
                    			JOptionPane.ERROR_MESSAGE);
                    }
                }
                uiManager.getMainWindow().setCursor(cursor);
                // Clears the build flag and refreshes the actions with the session start result.
                onCompileLoadEnd(null, null, success);
            }
        };
        compileLoadThread.setDaemon(true);
        compileLoadThread.start();
        
        return(true);
    }
    
    /**
     * Handle a regenerate BSP event.
     * <p>
     * Regenerating the BSP is the same as re-compiling a program that has
     * a BSP actively associated with it, except that it does not permit the
     * loading of a program.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     */
    public void handleRegenerateBSPEvent(Object eventId, ActionEvent event)
    {
        // Regenerates the BSP on a worker thread; the cast relies on postEventUpdateUI enabling
        // this action only for ProgramTypeBSP programs.
        if(eventId == EventNames.EVENT_REGENERATE_BSP)
        {
        	onCompileLoadStart(eventId, event);
        	
        	Thread regenerateThread = new Thread()
            {
                public void run()
                {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    
                    ProgramTypeBSP bspProgram = (ProgramTypeBSP)(Globals.gProject.program.type);
                    boolean success = bspProgram.generateBSP();
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            regenerateThread.setDaemon(true);
            regenerateThread.start();
        }
        // Runs right after the worker starts, while isCompilingLoading is already true, so the
        // actions stay disabled until onCompileLoadEnd.
        postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handle a generate U-Boot SD Card binaries event.
     * <p>
     * This event generates the binaries needed for the U-Boot ARM Bare Metal
     * SD Card configuration.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     */
    public void handleGenerateUbootSDBinariesEvent(Object eventId, ActionEvent event)
    {
        // Generates the binaries on a worker thread; postEventUpdateUI enables this action only
        // for ArmA9 projects with a loadable program and no active session or build.
        if(eventId == EventNames.EVENT_GENERATE_UBOOT_SD_BINARIES)
        {
        	onCompileLoadStart(eventId, event);
        	
        	Thread generateThread = new Thread()
            {
                public void run()
                {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    
                    // The space before the parentheses is only formatting; this is an ordinary
                    // call on the project's program.
                    boolean success = Globals.gProject.program.generateUBootSDBinaries ();
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            generateThread.setDaemon(true);
            generateThread.start();
        }
        postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handle a convert program to hex event.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     */
    public void handleConvertProgToHexEvent(Object eventId, ActionEvent event)
    {
        // Converts the program on a worker thread; postEventUpdateUI enables this action only when
        // the program is loadable and .text lies in on-chip memory with its init-content setting
        // on.
        if(eventId == EventNames.EVENT_CONVERT_PROG_TO_HEX)
        {
        	onCompileLoadStart(eventId, event);
        	
        	Thread conversionThread = new Thread()
            {
                public void run()
                {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    
                    boolean success = Globals.gProject.program.convertProgToHex();
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            conversionThread.setDaemon(true);
            conversionThread.start();
        }
        postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handle a debug event.
     * 
     * @param eventId	ID of the event to be handled.
     * @param event		Reference to the event that triggered this action to be
     * 					fired. 
     */
    public void handleDbgEvent(Object eventId, ActionEvent event)
    {
        // Dispatches each debug event to its helper; postEventUpdateUI at the end runs for every
        // id except the step and continue requests that the guards below drop early.
        if(eventId == EventNames.EVENT_DBG_END_SESSION)
        {
            handleDbgEndSessionEvent(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_RESTART_SESSION)
        {
            handleDbgRestartSessionEvent(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_CONNECT)
        {
            handleDbgConnect(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE)
        {
            handleDbgStepOverSubroutine(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_SINGLE_STEP)
        {
        	// A step or continue already in progress makes this request a no-op. isSingleStep is
        	// set at once, so a quick second press is dropped even before the debugger reports
        	// onSingleStepStart.
        	if(isSingleStep || isContinue)
            {
            	return;
            }
            isSingleStep = true;
            // The action is disabled right away rather than waiting for postEventUpdateUI.
            uiManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP).setEnabled(false);
            
            handleDbgGenericStepEvent(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_STEP_INTO)
        {
        	if(isSingleStep || isContinue)
            {
            	return;
            }
            // Step Into shares the isSingleStep guard with Single Step, so either one blocks the
            // other.
            isSingleStep = true;
            
            uiManager.getEventAction(EventNames.EVENT_DBG_STEP_INTO).setEnabled(false);
            
            handleDbgGenericStepEvent(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_STEP_OVER ||
        		eventId == EventNames.EVENT_DBG_STEP_OUT)
        {
            // Step Over and Step Out have no repeat guard here; postEventUpdateUI disables them
            // while debug actions are in progress.
            handleDbgGenericStepEvent(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_CONTINUE)
        {
        	if(isSingleStep || isContinue)
            {
            	return;
            }
            // isContinue is set before the worker starts; onContinueEnd clears it when execution
            // halts, and onSessionEnd clears it if the session ends first.
            isContinue = true;
        	handleDbgContinueEvent(eventId, event);
        }
        else if(eventId == EventNames.EVENT_DBG_STOP)
        {
            try
            {
                // Stop is sent on the calling thread; failures are logged to Info & Errors through
                // DebuggerOutput.ERROR.
                Globals.gDebuggingSessionManager.getDebugger().stopExec();
            }
            catch(DebuggerException e)
            {
                Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform stop operation. (" + e + ")");
            }
        }
        else if(eventId == EventNames.EVENT_DBG_RESTART)
        {
            try
            {
                // After restarting, the disassembly shows the initial PC and the editor
                // highlighting is cleared, so no stale source line stays marked.
                Globals.gDebuggingSessionManager.getDebugger().restartExec();
                getInstructionDisplay().displayInstruction(Globals.gDebuggingSessionManager.getDebugger().getInitialPCValue());
                getEditorView().getTextTabs().clearHighlighting();
            }
            catch(DebuggerException e)
            {
                Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform restart operation. (" + e + ")");
            }
        }
        else if(eventId == EventNames.EVENT_DBG_RESET_SYSTEM)
        {
            handleDbgResetSystemEvent(eventId, event);
        }
        
        postEventUpdateUI(eventId, event); // to toggle debug start/stop-related buttons
    }
    
    /**
     * Connect reuses handleProgEvent with EVENT_DBG_CONNECT, which starts a session with
     * connectOnly set; true is returned for any id.
     */
    protected boolean handleDbgConnect(Object eventId, ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_CONNECT)
        {
            handleProgEvent(eventId, event);
        }
        return(true);
    }
    
    /**
     * Steps over a subroutine call by running to the address after the call; any other instruction
     * is single-stepped instead.
     */
    protected boolean handleDbgStepOverSubroutine(Object eventId, ActionEvent event)
    {
        // The disassembly view is fetched once and kept in the disassemblyView field.
        if(disassemblyView == null)
        {
            DisassemblyWindow disassemblyWnd = (DisassemblyWindow)Globals.gUIManager.getComponentFactory().getComponent("disassembly");
            disassemblyView = disassemblyWnd.getDisassemblyView();
        }
        
        Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
        // No debugger means no session to step, so false is returned.
        if(debugger == null)
        {
            return(false);
        }
        
        BigInteger currentAddress = disassemblyView.getCurrentInstructionAddress();
        // The return point is the next sequential instruction: with 4-byte instructions and the
        // current instruction at 0x1000, nextAddress is 0x1004.
        BigInteger nextAddress = currentAddress.add(BigInteger.valueOf(Globals.gProject.arch.getInstructionSize()));
        Instruction currentInstruction = null;
        Instruction nextInstruction = null;
        String opCode = "";
        try
        {
            // Both addresses are disassembled first, because the next instruction is needed to
            // build the temporary breakpoint; any failure aborts with a logged error.
            currentInstruction = (Instruction)Globals.gDebuggingSessionManager.getDebugger().getDisassembler().disassemble(currentAddress);
            nextInstruction = (Instruction)Globals.gDebuggingSessionManager.getDebugger().getDisassembler().disassemble(nextAddress);
            opCode = currentInstruction.getOpCodeAsString();
        } 
        catch(Exception e)
        {
            Logger.error("Error: Could not disassemble the current instruction. (" + e + ")");
            return(false);
        }
        
        // call, bl and blx are the only mnemonics treated as calls; any other opcode falls back to
        // a plain single step on a worker thread.
        if(!(opCode.equals("call") || opCode.equals("bl") || opCode.equals("blx")))
        {
            singleStepEventAction();
        } 
        else
        {
            // Temporary breakpoint sequence: create at the next address, enable, continue, then
            // disable once continueExec returns. A failure at any stage logs and returns false. A
            // failed continue still disables the breakpoint; other failures skip the later stages.
            Breakpoint breakpoint;
            try
            {
                // Create the breakpoint for execution
                breakpoint = (Breakpoint)(new InstructionBreakpoint(Globals.gDebuggingSessionManager.getDebugger().getBreakpoints(),
                                                                    nextAddress, // To be set next instruction
                                                                    nextInstruction));
            }
            catch(BreakpointAddressException e)
            {
                Logger.error("Step-over error: cannot create temporary breakpoint. (" + e + ")");
                return(false);
            }
            
            try
            {
                // Add the breakpoint and enable it.
                Globals.gDebuggingSessionManager.getDebugger().setBreakpointEnabledState(breakpoint, true);
            }
            catch(DebuggerException e)
            {
                Logger.error("Step-over error: cannot add temporary breakpoint. (" + e + ")");
                return(false);
            }
            
            boolean continued = true;
            try
            {
                // continueExec runs on the calling thread here, while the Continue command runs it
                // on a worker.
                Globals.gDebuggingSessionManager.getDebugger().continueExec();
            }
            catch(DebuggerException e)
            {
                Logger.error("Step-over error: failed to continue program execution. (" + e + ")");
                continued = false;
            }
            
            try
            {
                // The breakpoint is disabled even when continuing failed, so it is not left at the
                // return address.
                Globals.gDebuggingSessionManager.getDebugger().setBreakpointEnabledState(breakpoint, false);
            }
            catch(Exception e)
            {
                Logger.error("Step-over error: cannot remove temporary breakpoint. (" + e + ")");
                return(false);
            }
            if(!continued)
            {
                return(false);
            }
        }
        return(true);
    }
    
    /**
     * Ends the session on the calling thread with the wait cursor shown, polling every 100
     * milliseconds until endSession reports success; true is returned for any id.
     */
    protected boolean handleDbgEndSessionEvent(Object eventId, ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_END_SESSION)
        {
        	MainWindow mainWindow = uiManager.getMainWindow();
            Cursor cursor = mainWindow.getCursor();
            mainWindow.setCursor(uiManager.getWaitCursor());
            
            while(!Globals.gDebuggingSessionManager.endSession())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch(InterruptedException e)
                {
                }
            }
            
            mainWindow.setCursor(cursor);
        }
        return(true);
    }
    
    protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_RESET_SYSTEM)
        {
        	// resetSystem runs on a worker thread; the actions are refreshed when the debugger
        	// reports onSystemReset.
        	Thread resetThread = new Thread()
            {
                public void run()
                {
                	MainWindow mainWindow = uiManager.getMainWindow();
                    Cursor cursor = mainWindow.getCursor();
                    mainWindow.setCursor(uiManager.getWaitCursor());
                    
                    Globals.gDebuggingSessionManager.resetSystem();
                    
                    mainWindow.setCursor(cursor);
                }
            };
            resetThread.setDaemon(true);
            resetThread.start();
        }
        return(true);
    }
    
    protected boolean handleDbgRestartSessionEvent(Object eventId, ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_RESTART_SESSION)
        {
            onCompileLoadStart(eventId, event);
            
            // Restarts the session on a worker thread, bracketed by onCompileLoadStart and
            // onCompileLoadEnd like a load, so build and debug actions stay disabled meanwhile.
            Thread restartThread = new Thread()
            {
                public void run()
                {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    
                    // A failed restart shows the load error dialog, as a failed load does.
                    boolean success = Globals.gDebuggingSessionManager.restartSession();
                    
                    if(!success)
                    {
                    	JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
                    			getString(STR_PROG_LOAD_ERRORS),
                    			getString(STR_PROG_LOAD_ERRORS_TITLE),
                    			JOptionPane.ERROR_MESSAGE);
                    }
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            restartThread.setDaemon(true);
            restartThread.start();
        }
        return(true);
    }
    
    /**
     * Maps each step event to the method that starts its worker; ids not listed are ignored, and
     * true is returned.
     */
    protected boolean handleDbgGenericStepEvent(Object eventId, ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_SINGLE_STEP)
        {
            singleStepEventAction();
        }
        else if(eventId == EventNames.EVENT_DBG_STEP_OVER)
        {
        	stepOverEventAction();
        }
        else if(eventId == EventNames.EVENT_DBG_STEP_INTO)
        {
        	stepIntoEventAction();
        }
        else if(eventId == EventNames.EVENT_DBG_STEP_OUT)
        {
        	stepOutEventAction();
        }
        return(true);
    }
    
    /**
     * Starts a single step on a worker thread; the debugger's start and end callbacks set and
     * clear isSingleStep.
     */
    public void singleStepEventAction()
    {
    	Thread singleStepThread = new Thread()
        {
            public void run()
            {
                try
                {
                    Globals.gDebuggingSessionManager.getDebugger().singleStepExec();
                }
                catch(DebuggerException e)
                {
                	// On failure endDebugAction is called on the debugger before logging, so the
                	// debugger leaves its in-progress state and the step actions can be enabled
                	// again.
                	Globals.gDebuggingSessionManager.getDebugger().endDebugAction();
                	Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform single step operation. (" + e + ")");
                }
            }
        };
        singleStepThread.setDaemon(true);
        singleStepThread.start();
    }
    
    public void stepIntoEventAction()
    {
        Thread sourceSingleStepThread = new Thread()
        {
            public void run()
            {
                try
                {
                    Globals.gDebuggingSessionManager.getDebugger().stepIntoExec();
                }
                catch(DebuggerException e)
                {
                	// On failure the guard set by handleDbgEvent is cleared here and the UI
                	// refreshed, so Step Into can be chosen again.
                	isSingleStep = false;
                	Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform entire step into operation. (" + e + ")");
                	postEventUpdateUI(EventNames.EVENT_DBG_STEP_INTO, null);
                }
            }
        };
        sourceSingleStepThread.setDaemon(true);
        sourceSingleStepThread.start();
    }

    public void stepOverEventAction()
    {
        // Step Over runs on a worker thread; onStepOverStart and onStepOverEnd refresh the
        // actions.
        Thread sourceStepOverThread = new Thread()
        {
            public void run()
            {
                try
                {
                    Globals.gDebuggingSessionManager.getDebugger().stepOverExec();
                }
                catch(DebuggerException e)
                {
                	Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform entire step over operation. (" + e + ")");
                }
            }
        };
        sourceStepOverThread.setDaemon(true);
        sourceStepOverThread.start();
    }

    public void stepOutEventAction()
    {
        // Step Out runs on a worker thread; onStepOutStart and onStepOutEnd refresh the actions.
        Thread sourceStepOutThread = new Thread()
        {
            public void run()
            {
                try
                {
                    Globals.gDebuggingSessionManager.getDebugger().stepOutExec();
                }
                catch(DebuggerException e)
                {
                	Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform entire step out operation. (" + e + ")");
                }
            }
        };
        sourceStepOutThread.setDaemon(true);
        sourceStepOutThread.start();
    }
    
    /**
     * Continue runs on a worker thread; isContinue was set by handleDbgEvent before this call and
     * is cleared by onContinueEnd.
     */
    protected boolean handleDbgContinueEvent(Object eventId, ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_CONTINUE)
        {
            Thread continueThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        Globals.gDebuggingSessionManager.getDebugger().continueExec();
                    }
                    catch(DebuggerException e)
                    {
                        Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform continue operation. (" + e + ")");
                    }
                }
            };
            continueThread.setDaemon(true);
            continueThread.start();
        }
        return(true);
    }
    
    /**
     * Builds "<base name> - <project name>[*] : <debugger status>". For a modified project named
     * demo whose debugger has no title string, the result is the base name followed by " - demo*".
     */
    public void updateMainTitle()
    {
        Debugger debugger = null;
        // The debugger is consulted only when a project with an architecture exists.
        if(Globals.gProject != null && Globals.gProject.arch != null)
        {
            debugger = Globals.gDebuggingSessionManager.getDebugger();
        }
                
        StringBuilder title = new StringBuilder(getString(STR_PROGRAM_BASE_NAME));
        if(Globals.gProject != null)
        {
            title.append(" - ");
            title.append(Globals.gProject.name);
            if(Globals.gProject.isModified)
            {
            	title.append("*");
            }
        }
        
        // The status part is added only when the debugger supplies a title string.
        if(debugger != null && debugger.getTitleString() != null)
        {
            title.append(" : ");
            title.append(debugger.getTitleString());
        }
        
        // The title is set through the main window component registered as
        // monitor_program_main_window.
        MainWindow mainWndI = (MainWindow)uiManager.getComponentFactory().getComponent("monitor_program_main_window");
        mainWndI.setTitleText(title.toString());
    }
    
    protected boolean initStringTable()
    {
        // The base name must be stored first, because the title strings below are built by
        // appending to it.
        setString(STR_PROGRAM_BASE_NAME, "Intel FPGA Monitor Program");
        setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG, "The current project has been modified.\nClick Yes to save changes and then load a new project, No to continue without saving, or Cancel to not load a new project.");
        setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save project changes before load?");
        setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT, "The current project has been modified.\nClick Yes to save changes and exit, No to exit without saving, or Cancel to not exit.");
        setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save project changes before exit?");
        setString(STR_ACTIVE_SESSION_ASK_BEFORE_END, "There is currently an active debugging session.\nIn order to proceed with the requested operation, the session must be ended.\nClick Yes to end the current session and proceed with the requested operation, or No to cancel.");
        setString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - End current debugging session?");
        setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process.");
        setString(STR_PROG_COMPILE_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Compilation errors");
        setString(STR_PROG_LOAD_ERRORS, "Errors were encountered during the loading process.");
        setString(STR_PROG_LOAD_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Loading errors");
        
        setString(STR_ASK_BEFORE_OVERWRITE, "The selected file already exists. Overwrite?");
        setString(STR_ASK_BEFORE_OVERWRITE_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Overwrite existing file?");
        
        setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process. Please see the Info & Errors window for more details.");
        setString(STR_PROG_LOAD_ERRORS, "Errors were encountered during the loading process. Please see the Info & Errors window for more details.");	

        return(true);
    }
    
    /**
     * Registers each window under the id that docking, logging and the lookups in this class use,
     * with the constructor the factory will call; any values after the constructor are extra
     * constructor arguments, such as window titles.
     */
    protected boolean registerComponents()
    {
        ComponentFactory compFactory = uiManager.getComponentFactory();
        
        if((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW))
        {
            try
            {
                // getConstructor throws NoSuchMethodException if a window's constructor signature
                // changes; the exception is rethrown unchecked so startup stops.
                compFactory.registerComponent("debug_msgs", MessageWindow.class.getConstructor(String.class, String.class), "Debug");
            }
            catch(NoSuchMethodException e)
            {
                throw(new RuntimeException("Error registering Debug messages component.", e));
            }
        }       
        
        try
        {
        	
            compFactory.registerComponent("editor", EditorWindow.class.getConstructor(String.class));
            compFactory.registerComponent("breakpoints", BreakpointWindow.class.getConstructor(String.class));
            compFactory.registerComponent("disassembly", DisassemblyWindow.class.getConstructor(String.class));
            compFactory.registerComponent("memory", MemoryWindow.class.getConstructor(String.class));
            compFactory.registerComponent("registers", RegisterWindow.class.getConstructor(String.class));
            compFactory.registerComponent("files", FilesWindow.class.getConstructor(String.class));
            compFactory.registerComponent("terminal", TerminalWindow.class.getConstructor(String.class));
            // The trace window exists only with the GDB debugger.
            if(this.isGDBDebugger){
            	compFactory.registerComponent("trace", TraceWindow.class.getConstructor(String.class));
            }
            compFactory.registerComponent("watches", WatchWindow.class.getConstructor(String.class));
            compFactory.registerComponent("info_and_errors", MessageWindow.class.getConstructor(String.class, String.class), "Info & Errors");
            compFactory.registerComponent("variables", VariableWindow.class.getConstructor(String.class, String.class), "Variables");
            // The GDB window takes a GDBMessageView panel as its content, which needs the
            // three-argument MessageWindow constructor.
            if(this.isGDBDebugger)
            	compFactory.registerComponent("gdb", MessageWindow.class.getConstructor(String.class, String.class, JPanel.class), "GDB Server", (JPanel)(new GDBMessageView()));

        }
        catch(NoSuchMethodException e)
        {
            throw(new RuntimeException("Error registering component.", e));
        }
        return(true);
    }
    
    /**
     * Routes Logger message types to output windows; debug_msgs is looked up as null when it was
     * not registered, and then MSG_DEBUG gets no output.
     */
    protected boolean registerLoggerInterfaces()
    {
        ComponentFactory compFactory = uiManager.getComponentFactory();
        
        Logger.Output outputDebug = (Logger.Output)(compFactory.getComponent("debug_msgs"));
        if(outputDebug != null)
        {
            Logger.registerMessageType(Logger.MSG_DEBUG, outputDebug, Logger.MSG_DEBUG_COLOR);
        }
        
        Logger.Output infoErrors = (Logger.Output)(compFactory.getComponent("info_and_errors"));
        // Info & Errors receives the general info, warning and error types and the debugger output
        // types, each with its own colour.
        Logger.registerMessageType(Logger.MSG_INFO, infoErrors, Logger.MSG_INFO_COLOR);
        Logger.registerMessageType(Logger.MSG_WARNING, infoErrors, Logger.MSG_WARNING_COLOR);
        Logger.registerMessageType(Logger.MSG_ERROR, infoErrors, Logger.MSG_ERROR_COLOR);
        
        Logger.registerMessageType(DebuggerOutput.INFO, infoErrors, DebuggerOutput.DEFAULT_INFO_COLOR);
        Logger.registerMessageType(DebuggerOutput.WARNING, infoErrors, DebuggerOutput.DEFAULT_WARNING_COLOR);
        Logger.registerMessageType(DebuggerOutput.ERROR, infoErrors, DebuggerOutput.DEFAULT_ERROR_COLOR);
        Logger.registerMessageType(DebuggerOutput.FORCED_HALT, infoErrors, DebuggerOutput.DEFAULT_FORCED_HALT_COLOR);
        Logger.registerMessageType(DebuggerOutput.BREAKPOINT, infoErrors, DebuggerOutput.DEFAULT_BREAKPOINT_COLOR);
        
        return(true);
    }
    
    /**
     * Registers as dockables the windows created in registerComponents, skipping the same optional
     * ones; initDockingLayout and setDisplayOnSourceLevelDebuggingEvent fetch them by the same
     * ids.
     */
    protected boolean registerDockableWindows()
    {
        ComponentFactory compFactory = uiManager.getComponentFactory();
        
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("editor")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("disassembly")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("breakpoints")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("memory")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("watches")));
        if(this.isGDBDebugger)
        	uiManager.registerDockable((DockableWindow)(compFactory.getComponent("trace")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("registers")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("files")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("info_and_errors")));
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("variables")));
        if(this.isGDBDebugger)
        	uiManager.registerDockable((DockableWindow)(compFactory.getComponent("gdb")));
    
        // Registered only when the debug window was enabled in preInit, matching its component
        // registration.
        if((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW))
        {
            uiManager.registerDockable((DockableWindow)(compFactory.getComponent("debug_msgs")));
        }
        
        uiManager.registerDockable((DockableWindow)(compFactory.getComponent("terminal")));
        
        return(true);
    }
    
    /**
     * Handlers are bound by method name, so renaming a handle method means changing its string
     * here; registerEventHandler declares NoSuchMethodException, which is rethrown unchecked.
     */
    protected boolean registerEventHandlers()
    {
        try
        {
            uiManager.registerEventHandler(EventNames.EVENT_EXIT, this, "handleExitEvent");
            uiManager.registerEventHandler(EventNames.EVENT_ABOUT, this, "handleAboutEvent");
            uiManager.registerEventHandler(EventNames.EVENT_CONFIG_NEW, this, "handleConfigEvent");
            uiManager.registerEventHandler(EventNames.EVENT_CONFIG_LOAD, this, "handleConfigEvent");
            uiManager.registerEventHandler(EventNames.EVENT_NEW_FILE, this, "handleFileEvent");
            uiManager.registerEventHandler(EventNames.EVENT_OPEN_FILE, this, "handleFileEvent");
            uiManager.registerEventHandler(EventNames.EVENT_SAVE_FILE, this, "handleFileEvent");
            uiManager.registerEventHandler(EventNames.EVENT_SAVE_FILE_AS, this, "handleFileEvent");
            
            // Every recent-project slot id is routed to handleConfigEvent, which recognises them
            // through EVENT_CONFIG_LOAD_RECENT.
            Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
            while(iter.hasNext())
            {
                uiManager.registerEventHandler(iter.next(), this, "handleConfigEvent");
            }

            uiManager.registerEventHandler(EventNames.EVENT_CONFIG_SAVE, this, "handleConfigEvent");
            uiManager.registerEventHandler(EventNames.EVENT_PROG_COMPILE, this, "handleProgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_PROG_LOAD, this, "handleProgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_PROG_COMPILE_LOAD, this, "handleProgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_SINGLE_STEP, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_STEP_INTO, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_STEP_OVER, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_STEP_OUT, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_CONTINUE, this, "handleDbgEvent");            
            uiManager.registerEventHandler(EventNames.EVENT_DBG_RESTART, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_STOP, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_RESET_SYSTEM, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_END_SESSION, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_RESTART_SESSION, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_CONNECT, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE, this, "handleDbgEvent");
            uiManager.registerEventHandler(EventNames.EVENT_CONFIG_SYSTEM, this, "handleConfigEvent");
            uiManager.registerEventHandler(EventNames.EVENT_REGENERATE_BSP, this, "handleRegenerateBSPEvent");
            uiManager.registerEventHandler(EventNames.EVENT_CONVERT_PROG_TO_HEX, this, "handleConvertProgToHexEvent");
            uiManager.registerEventHandler(EventNames.EVENT_GENERATE_UBOOT_SD_BINARIES, this, "handleGenerateUbootSDBinariesEvent");
            uiManager.registerEventHandler(EventNames.EVENT_DOWNLOAD_SYSTEM, this, "handleDownloadSystemEvent");
            uiManager.registerEventHandler(EventNames.EVENT_CONFIGURE_HPS, this, "handleConfigureHPSEvent");
            uiManager.registerEventHandler(EventNames.EVENT_ARM_A9_TUTORIAL, this, "handleTutorialEvent");
            uiManager.registerEventHandler(EventNames.EVENT_NIOS_II_TUTORIAL, this, "handleTutorialEvent");
            uiManager.registerEventHandler(EventNames.EVENT_UNDO, this, "handleEditEvent");
            uiManager.registerEventHandler(EventNames.EVENT_REDO, this, "handleEditEvent");
            uiManager.registerEventHandler(EventNames.EVENT_FIND, this, "handleEditEvent");
            uiManager.registerEventHandler(EventNames.EVENT_REPLACE, this, "handleEditEvent");
            uiManager.registerEventHandler(EventNames.EVENT_TOGGLE_SOURCE_LEVEL_DEBUG, this, "handleTogglesSourceLevelDebuggingEvent");
            uiManager.registerEventHandler(EventNames.EVENT_TOGGLE_EXTENDED_DEBUG_INFO, this, "handleToggleExtendedDebugInfo");
            
        }
        catch(NoSuchMethodException e)
        {
            throw(new RuntimeException(e));
        }
        return(true);
    }
    
    /**
     * Gives each action its label, tooltip, accelerator and icon and sets its initial enabled
     * state; most build and debug actions start disabled until postEventUpdateUI enables them.
     */
    protected boolean initEventActions()
    {
    	// Editor commands start enabled only when source-level debugging is on, and
    	// postEventUpdateUI keeps them in step with the flag afterwards.
    	boolean sourceDebugEnabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
        Action action;
        
        action = uiManager.getEventAction(EventNames.EVENT_EXIT);
        action.putValue(Action.NAME, "Exit");
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
        action.putValue(Action.SHORT_DESCRIPTION, "Exit the Intel FPGA Monitor Program.");
        
        action = uiManager.getEventAction(EventNames.EVENT_ARM_A9_TUTORIAL);
        action.putValue(Action.NAME, "Arm A9 Tutorial");
        action.putValue(Action.SHORT_DESCRIPTION, "Display the Arm A9 version of the Intel FPGA Monitor Program tutorial.");
        
        action = uiManager.getEventAction(EventNames.EVENT_NIOS_II_TUTORIAL);
        action.putValue(Action.NAME, "Nios II Tutorial");
        action.putValue(Action.SHORT_DESCRIPTION, "Display the Nios II versoin of the Intel FPGA Monitor Program tutorial.");
        
        action = uiManager.getEventAction(EventNames.EVENT_ABOUT);
        action.putValue(Action.NAME, "About");
        action.putValue(Action.SHORT_DESCRIPTION, "Display information about the Intel FPGA Monitor Program.");
        
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_NEW);
        action.putValue(Action.NAME, "New Project...");
        action.putValue(Action.SHORT_DESCRIPTION, "Start a new project.");
        // Icons are loaded from classpath resources under /monitor/ui/icons.
        action.putValue(Action.SMALL_ICON, new ImageIcon((getClass().getResource("/monitor/ui/icons/new_project.png"))));
        
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_LOAD);
        action.putValue(Action.NAME, "Open Project...");
        action.putValue(Action.SHORT_DESCRIPTION, "Open a project.");
        action.putValue(Action.SMALL_ICON, new ImageIcon((getClass().getResource("/monitor/ui/icons/open_project.png"))));
        
        action = uiManager.getEventAction(EventNames.EVENT_NEW_FILE);
        action.putValue(Action.NAME, "New...");
        action.putValue(Action.SHORT_DESCRIPTION, "Open a new file for editing");
        // Ctrl+N, Ctrl+O and Ctrl+S are bound to the editor's file commands.
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
        action.setEnabled(sourceDebugEnabled);
        
        action = uiManager.getEventAction(EventNames.EVENT_OPEN_FILE);
        action.putValue(Action.NAME, "Open...");
        action.putValue(Action.SHORT_DESCRIPTION, "Open an existing file for editing");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        action.setEnabled(sourceDebugEnabled);
        
        action = uiManager.getEventAction(EventNames.EVENT_SAVE_FILE);
        action.putValue(Action.NAME, "Save");
        action.putValue(Action.SHORT_DESCRIPTION, "Save the current file");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        action.setEnabled(sourceDebugEnabled);
        
        action = uiManager.getEventAction(EventNames.EVENT_SAVE_FILE_AS);
        action.putValue(Action.NAME, "Save As");
        action.putValue(Action.SHORT_DESCRIPTION, "Save the current file under a new name");
        action.setEnabled(sourceDebugEnabled);

        // Every recent slot starts blank and disabled; loadOpenRecentProjectMenu then names and
        // enables as many slots as the saved list provides.
        Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
        while(iter.hasNext())
        {
            action = uiManager.getEventAction(iter.next());
            action.putValue(Action.NAME, "");
            action.putValue(Action.SHORT_DESCRIPTION, "Open the selected recent project.");
            action.setEnabled(false);
        }
        
        // Must follow the blanking loop, which would otherwise wipe the loaded entries.
        loadOpenRecentProjectMenu();
        
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_SAVE);
        action.putValue(Action.NAME, "Save Project");
        action.putValue(Action.SHORT_DESCRIPTION, "Save any changes that were made to the project settings.");
        // Save Project starts disabled; postEventUpdateUI enables it once a project exists.
        action.setEnabled(false);
        action.putValue(Action.SMALL_ICON, new ImageIcon((getClass().getResource("/monitor/ui/icons/save_project.png"))));

        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM);
        action.putValue(Action.NAME, "Edit Project");
        action.putValue(Action.SHORT_DESCRIPTION, "View/edit the system settings.");
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        action.putValue(Action.SMALL_ICON, new ImageIcon((getClass().getResource("/monitor/ui/icons/config_system.png"))));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_REGENERATE_BSP);
        action.putValue(Action.NAME, "Regenerate Device Drivers (BSP)");
        action.putValue(Action.SHORT_DESCRIPTION, "Force the regeneration of the board support package (BSP), containing the device drivers for the currently-selected system.");
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE);
        action.putValue(Action.NAME, "Compile");
        action.putValue(Action.SHORT_DESCRIPTION, "Compile the current program configuration.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/compile.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_PROG_LOAD);
        action.putValue(Action.NAME, "Load");
        action.putValue(Action.SHORT_DESCRIPTION, "Load the current program configuration and start the debugging session.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/load.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD);
        action.putValue(Action.NAME, "Compile & Load");
        action.putValue(Action.SHORT_DESCRIPTION, "Compile & load the current program configuration and start the debugging session.");
        // F5 alone triggers Compile & Load, while Compile and Load use Ctrl+Shift shortcuts.
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/compile_load.gif")));
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_CONVERT_PROG_TO_HEX);
        action.putValue(Action.NAME, "Convert Program to Hex File");
        action.putValue(Action.SHORT_DESCRIPTION, "Converts the program to a hex file for memory initialization within the Quartus II compilation flow.");
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_GENERATE_UBOOT_SD_BINARIES);
        action.putValue(Action.NAME, "Generate U-Boot SD Card Binaries");
        action.putValue(Action.SHORT_DESCRIPTION, "Generates binary files for use with a U-Boot ARM Baremetal SD Card. Once placed " +
        		"in the FAT partition, U-Boot uses these files to program the FPGA (if applicable) and execute the user program " +
        		"automatically.");
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP);
        action.putValue(Action.NAME, "Single Step");
        action.putValue(Action.SHORT_DESCRIPTION, "Single Step one instruction.");
        // F2 single-steps, and Ctrl+F2 is bound to Step Over Subroutine further down.
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/single_step.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER);
        action.putValue(Action.NAME, "Step Over");
        action.putValue(Action.SHORT_DESCRIPTION, "Step Over");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/step_over.png")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_DBG_STEP_INTO);
        action.putValue(Action.NAME, "Step Into");
        action.putValue(Action.SHORT_DESCRIPTION, "Step Into");
        // Step Into uses F8, and Step Out uses Ctrl+F8.
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/step_into.png")));
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OUT);
        action.putValue(Action.NAME, "Step Out");
        action.putValue(Action.SHORT_DESCRIPTION, "Step Out");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.CTRL_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/step_out.png")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_DBG_CONTINUE);
        action.putValue(Action.NAME, "Continue");
        action.putValue(Action.SHORT_DESCRIPTION, "Continue program execution from current instruction.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/continue.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_DBG_STOP);
        action.putValue(Action.NAME, "Stop");
        action.putValue(Action.SHORT_DESCRIPTION, "Stop program execution at current point.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/stop.gif")));
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_DBG_RESTART);
        action.putValue(Action.NAME, "Restart");
        action.putValue(Action.SHORT_DESCRIPTION, "Restart program execution at initial address.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/restart.gif")));
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM);
        action.putValue(Action.NAME, "Reset System");
        action.putValue(Action.SHORT_DESCRIPTION, "Reset the entire system/processor.");
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_DBG_END_SESSION);
        action.putValue(Action.NAME, "Disconnect");
        action.putValue(Action.SHORT_DESCRIPTION, "Disconnect from current GDB session.");
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/end_session.gif")));
        action.setEnabled(false);

        action = uiManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION);
        action.putValue(Action.NAME, "Reconnect");
        action.putValue(Action.SHORT_DESCRIPTION, "Start a GDB session using settings from last session.");
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/restart_session.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_DBG_CONNECT);
        action.putValue(Action.NAME, "Connect to System");
        action.putValue(Action.SHORT_DESCRIPTION, "Connect to system without loading a program");
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE);
        action.putValue(Action.NAME, "Step Over Subroutine");
        action.putValue(Action.SHORT_DESCRIPTION, "Step over a subroutine, otherwise single step");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_MASK));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_DOWNLOAD_SYSTEM);
        action.putValue(Action.NAME, "Download System...");
        action.putValue(Action.SHORT_DESCRIPTION, "Download the system onto the board. Also configure HPS components if necessary.");
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_CONFIGURE_HPS);
        action.putValue(Action.NAME, "Configure HPS...");
        action.putValue(Action.SHORT_DESCRIPTION, "Configure HPS components including SDRAM and FPGA bridges.");
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EventNames.EVENT_UNDO);
        action.putValue(Action.NAME, "Undo");
        action.putValue(Action.SHORT_DESCRIPTION, "Undo last edit for the current file.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
        action.setEnabled(sourceDebugEnabled);
        
        action = uiManager.getEventAction(EventNames.EVENT_REDO);
        action.putValue(Action.NAME, "Redo");
        action.putValue(Action.SHORT_DESCRIPTION, "Redo last edit for the current file.");
        // Redo is Ctrl+Shift+Z, the shifted form of the Undo shortcut.
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        action.setEnabled(sourceDebugEnabled);
        
        action = uiManager.getEventAction(EventNames.EVENT_FIND);
        action.putValue(Action.NAME, "Find...");
        action.putValue(Action.SHORT_DESCRIPTION, "Find a string in the current file.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
        action.setEnabled(sourceDebugEnabled);

        action = uiManager.getEventAction(EventNames.EVENT_REPLACE);
        action.putValue(Action.NAME, "Replace...");
        action.putValue(Action.SHORT_DESCRIPTION, "Replace a string in the current file.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
        action.setEnabled(sourceDebugEnabled);
        
        action = uiManager.getEventAction(EventNames.EVENT_TOGGLE_SOURCE_LEVEL_DEBUG);
        boolean enabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
        // The label names the action a click will perform, the opposite of the current state.
        action.putValue(Action.NAME, (enabled?"Disable":"Enable") + " Source Level Debugging");
        action.putValue(Action.SHORT_DESCRIPTION, "Toggles the source level debugging beta feature.");
        
        action = uiManager.getEventAction(EventNames.EVENT_TOGGLE_EXTENDED_DEBUG_INFO);
        boolean extended_debug_info_enabled = Globals.gPersistentData.getBoolean("enable-extended-debug-info");
        action.putValue(Action.NAME, (extended_debug_info_enabled?"Disable":"Enable") + " Extended Debug Info");
        action.putValue(Action.SHORT_DESCRIPTION, "Toggles capturing of extended debug info. Enabling this allows more variables to be viewed in certain contexts, but may significantly slow down your program's run time.");

        return(true);
    }
    
    protected FileChooser getConfigFileChooser()
    {
        // The chooser is built once, on first use, with the project file filters, and the first
        // choosable filter is selected.
        if(configFileChooser == null)
        {
            configFileChooser = new FileChooser();
            FileExtensionFilter[] fileExts = Project.getConfigFileExtFilters();
            for(int i = 0; i < fileExts.length; i++)
            {
                configFileChooser.addChoosableFileFilter(fileExts[i]);
            }
            configFileChooser.setAcceptAllFileFilterUsed(true);
            configFileChooser.setFileFilter(configFileChooser.getChoosableFileFilters()[0]);
            configFileChooser.setMultiSelectionEnabled(false);
        }
        
        // Each call moves the chooser to the directory remembered in persistent data, if one is
        // stored.
        String lastDirUsed = Globals.gPersistentData.get("file-chooser-directory");
        if(lastDirUsed != null)
        {
        	configFileChooser.setCurrentDirectory(new File(lastDirUsed));
        }
        
        return(configFileChooser);
    }
    
    /**
     * Recomputes the enabled state of the build, project, debug and editor actions from the
     * debugger, the project, the persisted flags and this object's flags. The parameters are not
     * read, so any id, including null, gives the same result.
     */
    protected void postEventUpdateUI(Object eventId, ActionEvent event)
    {
    	updateMainTitle();
    	
        Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
        
        SystemInfo systemInfo = (Globals.gProject != null)?Globals.gProject.system.systemInfo:null;
        Program program = (Globals.gProject != null)?Globals.gProject.program:null;
        
        // While the variable view is still loading, stepping, continuing, restarting and
        // reconnecting stay disabled.
        boolean variablesAreBeingLoaded = ((VariableWindow)uiManager.getComponentFactory().getComponent("variables")).getVariableView().areVariablesLoading();
        boolean sourceLevelDebuggingEnabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
        
        // Step Over and Step Out require a C or BSP program in addition to source-level debugging.
        boolean programIsACProgram = (program != null && (program.type instanceof ProgramTypeC || program.type instanceof ProgramTypeBSP));
        
        // Disconnect is allowed during a running action only if the debugger reports that action
        // as stoppable.
        uiManager.getEventAction(EventNames.EVENT_DBG_END_SESSION).setEnabled(
        	debugger != null &&
            debugger.isInSession() &&
            !isCompilingLoading() &&
            (!debugger.areDebugActionsInProgress() || debugger.areDebugActionsStoppable()));
        
        // Reconnect needs an existing debugger without a session, and no session start or build in
        // progress.
        uiManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION).setEnabled(
            debugger != null &&
            !debugger.isInSession() &&
            !isStartingSession &&
            !isCompilingLoading() &&
            !variablesAreBeingLoaded);
        
        uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE).setEnabled(
            debugger != null &&
            debugger.isInSession() &&
            !debugger.areDebugActionsInProgress() &&
            !isCompilingLoading() &&
            !variablesAreBeingLoaded);
        
        uiManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP).setEnabled(
            debugger != null &&
            debugger.isInSession() &&
            !debugger.areDebugActionsInProgress() &&
            !isCompilingLoading() &&
            !variablesAreBeingLoaded);
        
        uiManager.getEventAction(EventNames.EVENT_DBG_STEP_INTO).setEnabled(
        	debugger != null &&
        	debugger.isInSession() &&
        	!debugger.areDebugActionsInProgress() &&
        	!isCompilingLoading() &&
        	!variablesAreBeingLoaded &&
        	sourceLevelDebuggingEnabled);
        
        uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER).setEnabled(
        	debugger != null &&
            debugger.isInSession() &&
            !debugger.areDebugActionsInProgress() &&
            !isCompilingLoading() &&
            programIsACProgram &&
            !variablesAreBeingLoaded &&
            sourceLevelDebuggingEnabled);

        uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OUT).setEnabled(
        	debugger != null &&
            debugger.isInSession() &&
            !debugger.areDebugActionsInProgress() &&
            !isCompilingLoading() &&
            programIsACProgram &&
            !variablesAreBeingLoaded &&
            sourceLevelDebuggingEnabled);
        
        uiManager.getEventAction(EventNames.EVENT_DBG_CONTINUE).setEnabled(
        	debugger != null &&
            debugger.isInSession() &&
            !debugger.areDebugActionsInProgress() &&
            !isCompilingLoading() &&
            !variablesAreBeingLoaded);
        
        // Stop needs a debug action in progress that was started as a step or a continue,
        // according to the flags.
        uiManager.getEventAction(EventNames.EVENT_DBG_STOP).setEnabled(
        	debugger != null &&
            debugger.isInSession() &&
            debugger.areDebugActionsInProgress() &&
            !isCompilingLoading() &&
            (isSingleStep || isContinue));
        
        uiManager.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM).setEnabled(
            debugger != null &&
            debugger.isInSession() &&
            !isCompilingLoading());

        uiManager.getEventAction(EventNames.EVENT_DBG_RESTART).setEnabled(
        	debugger != null &&
            debugger.isInSession() &&
            !debugger.areDebugActionsInProgress() &&
            !isCompilingLoading() &&
            !variablesAreBeingLoaded);
        
        final boolean projectExists = Globals.gProject != null;
        
        final boolean compilable = program != null && program.isCompilable();
        final boolean loadable = program != null && program.isLoadable();
        
        final boolean isCompilingLoadingFlag = isCompilingLoading();
        final boolean isSessionActive = debugger != null && debugger.isInSession();
        final boolean nonStoppableDbgAction = (debugger != null && debugger.areDebugActionsInProgress() && !debugger.areDebugActionsStoppable());
        // True only when the program's .text linker section is mapped to an OnchipMemoryComponent
        // whose init-content setting is on; Convert Program to Hex depends on it.
        final boolean isInitializableMemory = systemInfo != null && program != null && program.linkerSections != null && program.linkerSections.get(".text") != null && program.linkerSections.get(".text").memoryConnection.getSlaveInterface().getComponent().getClass() == OnchipMemoryComponent.class && ((OnchipMemoryComponent)program.linkerSections.get(".text").memoryConnection.getSlaveInterface().getComponent()).getInitMemContent();
        
        uiManager.getEventAction(EventNames.EVENT_CONFIG_NEW).setEnabled(!isCompilingLoadingFlag);
        uiManager.getEventAction(EventNames.EVENT_CONFIG_LOAD).setEnabled(!isCompilingLoadingFlag);
        // The recent-project items are enabled or disabled through the Menu class rather than
        // through their actions.
        Menu.openRecentProjectMenuSetEnable(!isCompilingLoadingFlag);
        uiManager.getEventAction(EventNames.EVENT_CONFIG_SAVE).setEnabled(projectExists);
        uiManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM).setEnabled(!isCompilingLoadingFlag && !isSessionActive && projectExists);
       
        FilesView fileView = ((FilesWindow)uiManager.getComponentFactory().getComponent("files")).getFilesView();
        // Files may be removed from the project only while Edit Project is enabled.
        fileView.canRemoveFiles(uiManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM).isEnabled());
        
        uiManager.getEventAction(EventNames.EVENT_DOWNLOAD_SYSTEM).setEnabled(projectExists && !isSessionActive && !isCompilingLoading());
        
        boolean containsARM = false;
        // Configure HPS requires at least one ArmA9 processor in the system; the loop stops at the
        // first one found.
        if(Globals.gProject != null && Globals.gProject.system != null && Globals.gProject.system.systemInfo != null)
        {
        	for(ProcessorComponent pc : Globals.gProject.system.systemInfo.getProcessorComponents())
        	{
        		if(pc.getArctitecture() instanceof ArmA9)
        		{
        			containsARM = true;
        			break;
        		}
        	}
        }
        uiManager.getEventAction(EventNames.EVENT_CONFIGURE_HPS).setEnabled(containsARM  && projectExists && !isSessionActive && !isCompilingLoading());
        
        // Regenerate BSP also requires the program type to be ProgramTypeBSP, which
        // handleRegenerateBSPEvent relies on for its cast.
        uiManager.getEventAction(EventNames.EVENT_REGENERATE_BSP).setEnabled(!isCompilingLoading() && compilable && program != null && program.type instanceof ProgramTypeBSP);
        uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE).setEnabled(compilable && !isCompilingLoadingFlag && !nonStoppableDbgAction);
        uiManager.getEventAction(EventNames.EVENT_PROG_LOAD).setEnabled(loadable && !isCompilingLoadingFlag && !nonStoppableDbgAction);
        uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD).setEnabled(compilable && !isCompilingLoadingFlag && !nonStoppableDbgAction);
        uiManager.getEventAction(EventNames.EVENT_CONVERT_PROG_TO_HEX).setEnabled(loadable && !isCompilingLoadingFlag && !nonStoppableDbgAction && isInitializableMemory);
        uiManager.getEventAction(EventNames.EVENT_GENERATE_UBOOT_SD_BINARIES).setEnabled(projectExists && Globals.gProject.arch instanceof ArmA9 && loadable && !isCompilingLoadingFlag && !nonStoppableDbgAction && !isSessionActive && !isCompilingLoading());
        
        uiManager.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM).setEnabled(
            debugger != null &&
            debugger.isInSession() &&
            !isCompilingLoading());
        
        // Connect is offered for a project with system information either before any debugger
        // exists or for any ArmA9 project.
        uiManager.getEventAction(EventNames.EVENT_DBG_CONNECT).setEnabled(projectExists && (debugger == null || Globals.gProject.arch instanceof ArmA9) && !isCompilingLoadingFlag && systemInfo != null);
        uiManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION).setEnabled(
            debugger != null && 
            !debugger.isInSession() &&
            !isStartingSession &&
            !isCompilingLoading());
        MemoryWindow memoryWnd = (MemoryWindow)uiManager.getComponentFactory().getComponent("memory");
        MemoryView memoryView = (MemoryView)(memoryWnd.getMemoryView());
        // The memory refresh button is not an event action, so it is set directly from the
        // debugger state.
        memoryView.getGotoAddressPanel().getRefreshButton().setEnabled(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress());
        
        // Session restart is not offered for ARM.
        if(Globals.gProject != null && Globals.gProject.arch instanceof ArmA9)
        {
        	uiManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION).setEnabled(false);
        }
        
        // The two toggles change persisted settings and are locked during a build or session.
        uiManager.getEventAction(EventNames.EVENT_TOGGLE_SOURCE_LEVEL_DEBUG).setEnabled(!isCompilingLoadingFlag && !isSessionActive);
        uiManager.getEventAction(EventNames.EVENT_TOGGLE_EXTENDED_DEBUG_INFO).setEnabled(!isCompilingLoadingFlag && !isSessionActive && sourceLevelDebuggingEnabled);
        // Editor and file commands follow the source-level flag.
        uiManager.getEventAction(EventNames.EVENT_UNDO).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_UNDO).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_REDO).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_FIND).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_REPLACE).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_NEW_FILE).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_OPEN_FILE).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_SAVE_FILE).setEnabled(sourceLevelDebuggingEnabled);
        uiManager.getEventAction(EventNames.EVENT_SAVE_FILE_AS).setEnabled(sourceLevelDebuggingEnabled);
        
        ((DockableWindow)uiManager.getComponentFactory().getComponent("files")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);
        ((DockableWindow)uiManager.getComponentFactory().getComponent("editor")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);
        ((DockableWindow)uiManager.getComponentFactory().getComponent("variables")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);
    }
    
    /**
     * Request the UI to update the state of elements associated with the UI.
     * This is usually called when the UI loses focus.
     */
    public void updateUI()
    {
    	// Null ids are enough because postEventUpdateUI does not read its parameters.
    	postEventUpdateUI(null,null);
    }
    
    protected void onCompileLoadStart(Object eventId, ActionEvent event)
    {
        // Set before the refresh, so the build and load actions are disabled at once.
        isCompilingLoading = true;
        postEventUpdateUI(eventId, event);
    }
    
    protected void onCompileLoadEnd(Object eventId, ActionEvent event, boolean success)
    {
        // Clears the flag and refreshes the actions whatever the outcome.
        isCompilingLoading = false;
        postEventUpdateUI(eventId, event);
    }
    
    /**
     * Called as a session begins: registers this object for status and debug events on the
     * session's debugger and marks the session as starting, which keeps Reconnect disabled.
     */
    public void onSessionPreStart()
    {
        Globals.gDebuggingSessionManager.getDebugger().addStatusListener(this);
        Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
        isStartingSession = true;
        postEventUpdateUI(null, null);
        
        if(this.isGDBDebugger){
        	NDebugger nDebugger = (NDebugger)Globals.gDebuggingSessionManager.getDebugger();
            // GDB output for this session goes to the gdb window, and onSessionEnd unregisters it.
            nDebugger.registerLoggerOutput((Logger.Output)uiManager.getComponentFactory().getComponent("gdb"));
        }
    }
    
    public void onSessionStart()
    {
        // The start has finished, so isStartingSession no longer blocks Reconnect once the session
        // ends.
        isStartingSession = false;
        postEventUpdateUI(null, null);
    }
    
    public void onSessionPreEnd()
    {
    }
    
    /**
     * Resets the step and continue guards, which may still be set if the session ended during an
     * action, and detaches the listeners added in onSessionPreStart.
     */
    public void onSessionEnd()
    {
        isSingleStep = false;
        isContinue = false;
        Globals.gDebuggingSessionManager.getDebugger().removeStatusListener(this);
        Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
        
        if(this.isGDBDebugger){
        	NDebugger nDebugger = (NDebugger)Globals.gDebuggingSessionManager.getDebugger();
            // Removes the gdb output registered in onSessionPreStart, so output from a later
            // session is not doubled.
            nDebugger.unregisterLoggerOutput((Logger.Output)uiManager.getComponentFactory().getComponent("gdb"));
        }
	}
    
    public void onSessionClear()
    {
    }
    
    /**
     * Each debug action start and end refreshes the actions, which depend on
     * areDebugActionsInProgress.
     */
    public void onDebugActionStart(Debugger debugger)
    {
        postEventUpdateUI(null, null);
    }
    
    public void onDebugActionEnd(Debugger debugger)
    {
        postEventUpdateUI(null, null);
    }
    
    public void onSingleStepStart(Debugger debugger)
    {
        // The start and end callbacks keep isSingleStep and isContinue in step with the debugger,
        // and handleDbgEvent's guards and the Stop action read them.
        isSingleStep = true;
        postEventUpdateUI(EventNames.EVENT_DBG_SINGLE_STEP, null);
    }
    
    public void onSingleStepEnd(Debugger debugger)
    {
        isSingleStep = false;
        postEventUpdateUI(EventNames.EVENT_DBG_SINGLE_STEP, null);
    }
    
    public void onContinueStart(Debugger debugger)
    {
        isContinue = true;
        postEventUpdateUI(EventNames.EVENT_DBG_CONTINUE, null);
    }
    
    public void onContinueEnd(Debugger debugger, boolean forcedHalt)
    {
    	isContinue = false;
        postEventUpdateUI(EventNames.EVENT_DBG_CONTINUE, null);
    }
    
    public void onStepIntoStart(Debugger debugger)
    {
    	// Step Into shares isSingleStep with Single Step, so a running Step Into also blocks
    	// Single Step and Continue.
    	isSingleStep = true;
    	postEventUpdateUI(EventNames.EVENT_DBG_STEP_INTO, null);
    }
    
    public void onStepIntoEnd(Debugger debugger)
    {
    	isSingleStep = false;
    	postEventUpdateUI(EventNames.EVENT_DBG_STEP_INTO, null);
    }
    
    public void onStepOverStart(Debugger debugger)
    {
    	// Step Over and Step Out set no flag; only the refresh runs.
    	postEventUpdateUI(EventNames.EVENT_DBG_STEP_OVER, null);
    }
    
    public void onStepOverEnd(Debugger debugger)
    {
    	postEventUpdateUI(EventNames.EVENT_DBG_STEP_OVER, null);
    }

    public void onStepOutStart(Debugger debugger)
    {
    	postEventUpdateUI(EventNames.EVENT_DBG_STEP_OUT, null);
    }
    
    public void onStepOutEnd(Debugger debugger)
    {
    	postEventUpdateUI(EventNames.EVENT_DBG_STEP_OUT, null);
    }
   
    public void onSystemReset(Debugger debugger)
    {
        postEventUpdateUI(EventNames.EVENT_DBG_RESET_SYSTEM, null);
    }
    
    public void onStatusChanged(Debugger debugger, String status)
    {
        // Status changes are shown only in the main title.
        updateMainTitle();
    }
    
    /**
     * Downloads the SOF, queries the board, halts the processors and runs the HPS preloader on a
     * worker thread, reporting the outcome in a dialog; the build flag is held for the whole
     * sequence.
     */
    private void launchSofDownloadThread(final String sofFileName, final Preloader preloader)
    {
    	onCompileLoadStart(null,null);
    	Thread downloadSystemThread = new  Thread()
        {
            public void run()
            {
                Cursor cursor = uiManager.getMainWindow().getCursor();
                uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                
                // A false result from downloadSOF leads to the logged error and the error dialog;
                // no further steps run.
                if(DownloadSystem.downloadSOF(sofFileName, "jtag"))
                {
                	// JTAG information must be queried before halting the processors and running
                	// the preloader; if the query fails, the download is reported with a warning.
                	if(Globals.gProject.system.systemInfo.queryBoardForJTAGInfo())
                	{
	                	DownloadSystem.haltProcessors();
		                // A failed preloader still counts as a downloaded system and is reported
		                // as partial success.
		                if(DownloadSystem.runHPSPreloader(preloader))
		                {
			                JOptionPane.showMessageDialog(mainFrame, 
			                			"The system has been successfully downloaded onto the board!", 
			                			"Download System - Success",
			                			JOptionPane.INFORMATION_MESSAGE);
		                }
		                else
		                {
		                	JOptionPane.showMessageDialog(mainFrame, 
		                			"The system has been successfully downloaded onto the board, but HPS components could not be configured.", 
		                			"Download System - Partial Success",
		                			JOptionPane.WARNING_MESSAGE);
		                }
                	}
                	else
                	{
                		JOptionPane.showMessageDialog(mainFrame, 
                    			"The system has been downloaded onto the board, but some JTAG devices could not be queried.\nPlease check Info & Errors for more details.", 
                    			"Download System - Warning",
                    			JOptionPane.WARNING_MESSAGE);
                	}
                }
                else
                {
                	Logger.error("Could not query JTAG Instance IDs.\nPlease ensure the FPGA has been configured using the correct .sof file.");

                	JOptionPane.showMessageDialog(mainFrame, 
                			"Error: the system could not be successfully downloaded onto the board!", 
                			"Download System - Error",
                			JOptionPane.ERROR_MESSAGE);
                }
                uiManager.getMainWindow().setCursor(cursor);
                // Clears the build flag with success true in every outcome.
                onCompileLoadEnd(null,null,true);
            }
        };
        downloadSystemThread.start();
    }
    
    /**
     * Runs only the HPS preloader on a worker thread, without downloading an SOF.
     */
    private void launchPreloaderThread(final Preloader preloader)
    {
    	onCompileLoadStart(null,null);
    	Thread downloadSystemThread = new  Thread()
        {
            public void run()
            {
                Cursor cursor = uiManager.getMainWindow().getCursor();
                uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                
                boolean containsARM = false;
                // Repeats on the worker thread the ARM check that postEventUpdateUI applies to the
                // action.
                for(ProcessorComponent pc : Globals.gProject.system.systemInfo.getProcessorComponents())
                {
                	if(pc.getArctitecture() instanceof ArmA9)
                	{
                		containsARM = true;
                		break;
                	}
                }
                if(!containsARM)
                {
                	return;
                }
                
                if(DownloadSystem.runHPSPreloader(preloader))
                {
                	JOptionPane.showMessageDialog(mainFrame, 
                			"HPS components have been configured.", 
                			"HPS Configuration - Success",
                			JOptionPane.INFORMATION_MESSAGE);
                }
                else
                {
                	JOptionPane.showMessageDialog(mainFrame, 
                			"Failed to configure HPS components.", 
                			"HPS Configuration - Failure",
                			JOptionPane.WARNING_MESSAGE);
                }
                
                uiManager.getMainWindow().setCursor(cursor);
                onCompileLoadEnd(null,null, true);
            }
        };
        downloadSystemThread.setDaemon(true);
        downloadSystemThread.start();
    }
    
    /**
     * Created from the project's architecture on first use and cached; null while no project or
     * architecture exists.
     */
    public InstructionDisplayManager getInstructionDisplayManager()
    {
    	if(instructionDisplayManager == null && Globals.gProject != null && Globals.gProject.arch != null)
    	{
    		instructionDisplayManager = Globals.gProject.arch.createInstructionDisplayManager();
    	}
    	return instructionDisplayManager;
    }
    
    /**
     * Keeps the recent list in most-recent-first order by moving slot ids within
     * EVENT_CONFIG_LOAD_RECENT; each slot's Action name holds a path.
     */
    protected void updateOpenRecentProjectList(String filename, boolean successfullyLoaded)
    {
        if(filename == null || filename.length() < 1)
        {
            return;
        }
        Action foundAction = null;
        Object foundId = null;
        
        // If no slot matches, the loop ends on the last slot, so a new file reuses the oldest
        // slot. Example: slots s1=A, s2=B, s3=C; loading D renames s3 to D and moves it to the
        // front, giving D, A, B.
        Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
        while(iter.hasNext())
        {
            foundId = iter.next();
            foundAction = uiManager.getEventAction(foundId);
            String curFileName = foundAction.getValue(Action.NAME).toString();
            if(filename.equals(curFileName))
            {
                break;
            }
        }
        
        // Loading B in that example instead moves s2 to the front, giving B, A, C, and enables it.
        if(successfullyLoaded)
        {
            foundAction.setEnabled(true);
            foundAction.putValue(Action.NAME, filename);
            
            EventNames.EVENT_CONFIG_LOAD_RECENT.remove(foundId);
            EventNames.EVENT_CONFIG_LOAD_RECENT.add(0, foundId);
        }
        else if(filename.equals(foundAction.getValue(Action.NAME).toString()))
        {
            // A failed load disables a slot only when its name matches the file, so the fallback
            // last slot is left alone.
            foundAction.setEnabled(false);
        }
        // The menu is rebuilt from the reordered ids.
        Menu.updateOpenRecentProjectMenu();
    }
    
    /**
     * Writes the enabled slot names to the host's recent-list file, one path per line in menu
     * order; disabled slots are left out, and an IOException returns false.
     */
    private boolean saveOpenRecentProjectMenu()
    {
    	String fileName = Globals.gHost.getRecentConfigListingFileName();
        boolean result = true;
        PrintWriter out = null;
        
        try 
        {
            // Creates missing parent folders so the first save can succeed.
            new File(fileName).getParentFile().mkdirs();
            out = new PrintWriter(new FileWriter(fileName));
            Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
            while(iter.hasNext())
            {
            	Action action = uiManager.getEventAction(iter.next());
            	if(action.isEnabled())
            	{
                	out.println(action.getValue(Action.NAME).toString());
            	}
            }
        }
        catch(IOException e)
        {
        	result = false;
        }
        finally
        {
            if(out != null)
            {
                out.close();
            }
        }
        return(result);
    }
    
    /**
     * Reads paths line by line into the slots in menu order; lines beyond the slot count are
     * ignored.
     */
    private boolean loadOpenRecentProjectMenu()
    {
    	String fileName = Globals.gHost.getRecentConfigListingFileName();
    	boolean result = true;
        BufferedReader in = null;
        
        try
        {
            in = new BufferedReader(new FileReader(fileName));
            
            Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
            
            String line;
            // A missing file makes FileReader throw, which is caught as an IOException, leaves
            // every slot blank and returns false.
            while((line = in.readLine()) != null && iter.hasNext())
            {
                line = line.trim();
                // Blank lines are skipped without using up a slot.
                if(line.length() > 0)
                {
                	Action action = uiManager.getEventAction(iter.next());
                	action.putValue(Action.NAME, line);
                	action.setEnabled(true);
                }
            }
        }
        catch(IOException e)
        {
        	result = false;
        }
        finally
        {
        	if(in != null)
        	{
        		try
        		{
        			in.close();
        		}
        		catch(IOException e)
        		{
        		}
        	}
        }
        
        return(result);
    }

    /**
     * Called after a project is loaded: refreshes the files view and closes every editor tab,
     * offering to save them first.
     */
    public void currentProjectChanged()
    {
    	FilesView fileView = ((FilesWindow)uiManager.getComponentFactory().getComponent("files")).getFilesView();
    	fileView.onProjectChanged();
    	EditorView eview = getEditorView();
    	TextTabbedPane tabs = eview.getTextTabs();
    	if(tabs != null && tabs.getTabCount() > 0)
    	{
	    	tabs.askToSaveAll(false);
	    	tabs.removeAll();
    	}
    }
    
    /**
     * Cached by getInstructionDisplayManager; null until a project with an architecture exists
     * when it is requested.
     */
    protected InstructionDisplayManager instructionDisplayManager = null;
    
    // UI properties
    /** Whether to display the Debug messages window. */
    public static final String PROPERTY_SHOW_DEBUG_WINDOW = "show_debug_window";
    
    // UI strings
    /** Text to query user if project configuration should be saved. */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG = new Object();
    
    /** Title text to query user if project configuration should be saved. */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE = new Object();
    
    /** Text to query user if project configuration should be saved during exit. */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT = new Object();
    
    /** Title text to query user if project configuration should be saved during exit. */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE = new Object();

    /** Text to query user if the active debugging session should be stopped. */
    public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END = new Object();
    
    /** Title text to query user if the current session should be stopped. */
    public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE = new Object();

    /** Text to be displayed when compilation errors are encountered. */
    public static final Object STR_PROG_COMPILE_ERRORS = new Object();

    /** Title text to be displayed when compilation errors are encountered. */
    public static final Object STR_PROG_COMPILE_ERRORS_TITLE = new Object();

    /** Text to be displayed when loading errors are encountered. */
    public static final Object STR_PROG_LOAD_ERRORS = new Object();

    /** Title text to be displayed when loading errors are encountered. */
    public static final Object STR_PROG_LOAD_ERRORS_TITLE = new Object();

    /** Program base name to be appended with the state of the program. */
    public static final Object STR_PROGRAM_BASE_NAME = new Object();
    
    /** String to be displayed asking the user for overwrite approval. */
    public static final Object STR_ASK_BEFORE_OVERWRITE = new Object();
    
    /** Title string to be displayed asking the user for overwrite approval. */
    public static final Object STR_ASK_BEFORE_OVERWRITE_TITLE = new Object();
    
    /**
     * Cached by handleDbgStepOverSubroutine on first use.
     */
    protected DisassemblyView disassemblyView;
    
    /**
     * Set by the constructor; false unless NDebugger's superclass is NGDBDebuggerOld.
     */
    protected boolean isGDBDebugger;
  
}
