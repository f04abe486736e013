/*
 * Central static holder for the application's shared singletons: host information, persistent
 * data, defaults, preloaders, samples, the debugging session manager and the UI manager. They are
 * created at class load. init wires them up in a fixed order from the command-line arguments.
 * gProject stays null until another part of the program assigns a project.
 */
package monitor.globals;

import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.globals.samples.SampleStore;
import monitor.host.HostMachineInfo;
import monitor.project.Project;
import monitor.ui.UIManager;

public class Globals
{
	/**
	 * monitor.host Fields
	 */
	public final static HostMachineInfo 					gHost	=	HostMachineInfo.getInstance();
	public static final PersistentData						gPersistentData = new PersistentData();

	public static final DebuggingSessionManager				gDebuggingSessionManager = new DebuggingSessionManager();

	
	/**
	 * monitor.project Fields
	 */
	public static Project 									gProject = null;

	
	/**
	 * monitor.globals Fields
	 */
	public static final Defaults 							gDefaults = new Defaults();
	public static final Preloaders 							gPreloaders = new Preloaders();
	public final static SampleStore 						gSampleStore = new SampleStore();
	
	
	/**
	 * monitor.ui Fields
	 */
	public static final UIManager 							gUIManager = new UIManager();
	
	private Globals()
	{
	}
	
	/**
	 * Order matters. gDefaults.init must run before PersistentData.init, which reads
	 * START_IN_DIRECTORY from gDefaults. The method's result is whatever the UI manager's init
	 * reports.
	 */
	public static final boolean init(String args[])
	{
		CommandLineArguments cmdLineArgs = new CommandLineArguments(args);
		
		gPreloaders.init();
		gSampleStore.init(gHost.getMonitorProgramRootDir("../Computer_Systems", false));
		gDefaults.init(cmdLineArgs);
		PersistentData.init();
		gPersistentData.afterInitEnableSourceLevelDebugging();
		return gUIManager.init();
	}

}
