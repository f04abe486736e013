package monitor.architecture.generic.event;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;
import monitor.globals.Globals;
import monitor.ui.EventListenerList;

/**
 * Manages a debugging session.
 */
public final class DebuggingSessionManager {
	/**
	 * The debugger being used.  Will be null when there is no session being started.
	 */
	private Debugger debugger;
	
	/**
	 * Tracks source-level breakpoints and the underlying assembly-level breakpoints that
	 * back them.
	 */
	private final SourceLevelBreakpointManager sourceBreakpoints;
	
	/**
	 * The list of session listeners.
	 */
	private final EventListenerList<SessionListener> sessionListeners = new EventListenerList<SessionListener>(); 
	
	/**
	 * Creates the debugging session manager.
	 */
	public DebuggingSessionManager() {
		sourceBreakpoints = new SourceLevelBreakpointManager();
	}
	
	/**
	 * Gets the debugger being used.
	 * 
	 * @return
	 * 		Returns the debugger currently in use.  Will be null if there is no session in progress.
	 */
	public Debugger getDebugger() {
		return debugger;
	}
	
	/**
	 * Gets the source breakpoint manager.
	 * 
	 * @return
	 * 		The source breakpoint manager.
	 */
	public SourceLevelBreakpointManager getSourceBreakpointManager() {
		return sourceBreakpoints;
	}
	
	/**
	 * Adds a session listener.
	 * 
	 * @param listener
	 * 		A session listener to add.
	 */
	public void addSessionListener(SessionListener listener) {
		sessionListeners.addListener(listener);
	}
	
	/**
	 * Removes a session listener.
	 * 
	 * @param listener
	 * 		A session listener to remove.
	 * @return
	 * 		Returns true if the listener was removed or false if not.  Listeners can only be removed if they
	 * 		were previously added using the addSessionListener() method.
	 */
	public boolean removeSessionListener(SessionListener listener) {
		return sessionListeners.removeListener(listener);
	}
	
	/**
	 * Starts a debugging session.
	 * 
	 * @param connectOnly
	 * 		True to attach to a session that is already running and ready rather than starting
	 * 		a fresh one.  The flag is passed on when loading the program.
	 * @return
	 * 		Returns true if a session was successfully started and false if not.
	 * @throws IllegalStateException
	 * 		Thrown if a session is already in progress.
	 */
	public boolean startSession(boolean connectOnly) throws IllegalStateException {
		// Check if an attempt was made to start a session already in progress.
		if (debugger != null && debugger.isInSession())
			throw new IllegalStateException("Attempt to start a new debugging session without ending previous session.");
		// Drops any debugger left from an ended or failed session and fires onSessionClear. It
		// cannot throw here, since the check above already rejected a debugger that is still in
		// session.
		clearSession();

		// Create the debugger.
		if (Globals.gProject == null || Globals.gProject.arch == null) return false;
		debugger = Globals.gProject.arch.createDebugger();
		if (debugger == null) return false;
		// Fired only once a debugger exists, because listeners call getDebugger() here without a
		// null check; the table model asks it for the breakpoint type name.
		onSessionPreStart();
		
		// Get the JTAG instance IDs.
		if (!Globals.gProject.system.systemInfo.queryBoardForJTAGInfo()) {
			Logger.error("Could not query JTAG Instance IDs.\nPlease ensure the FPGA has been configured using the correct .sof file.");
			clearSession();
			return false;
		}
		
		// Load the program.
		if (!Globals.gProject.arch.loadProgram(connectOnly)) {
			clearSession();
			return false;
		}
		
		// Enter debug mode.
		if (!debugger.startSession()) {
			// On every failure after onSessionPreStart, listeners get onSessionClear instead of
			// onSessionStart. This clear needs the debugger not to report itself in session after
			// a failed start; otherwise clearSession throws.
			clearSession();
			return false;
		}
		
		onSessionStart();
		
		return true;
	}
	
	/**
	 * Restarts a debugging session.  This will reload the program and enter debug mode again
	 * using the existing debugger.
	 * 
	 * @return
	 * 		Returns true if the session was restarted or false if there was an error.
	 * @throws IllegalStateException
	 * 		Thrown if there is no debugger or a debugging session is still in progress.
	 */
	public boolean restartSession() throws IllegalStateException {
		// Check if an attempt was made to start a session already in progress.
		if (debugger == null || debugger.isInSession())
			throw new IllegalStateException("Attempt to restart a debugging session with no debugger or with a session in progress.");

		// Reuses the kept debugger, and the program is always loaded with connectOnly true. A
		// failure below clears the debugger, after which only startSession() can begin a new
		// session.
		onSessionPreStart();
		
		// Load the program.
		if (!Globals.gProject.arch.loadProgram(true)) {
			clearSession();
			return false;
		}
		
		// Enter debug mode.
		if (!debugger.startSession()) {
			clearSession();
			return false;
		}
		
		onSessionStart();
		
		return true;
	}
	
	/**
	 * Ends a debugging session.
	 * 
	 * @return
	 * 		Returns true if the session was ended and false if not.
	 * @throws IllegalStateException
	 * 		Thrown if a session is not in progress.
	 */
	public boolean endSession() throws IllegalStateException {
		if (debugger == null || !debugger.isInSession())
			throw new IllegalStateException("Attempt to end non-existent debugging session.");

		// Fired while the session is still live so listeners can still use the debugger. If ending
		// fails below, no onSessionEnd follows.
		onSessionPreEnd();

		if (!debugger.endSession()) return false;

		// The debugger is kept after the session ends, so getDebugger() stays non-null until
		// clearSession() or the next startSession(). restartSession() and the listeners'
		// onSessionEnd() both depend on that.
		onSessionEnd();
		
		return true;
	}
	
	/**
	 * Clears a debugger session.  This does <b>NOT</b> end the current debugging session.  It simply
	 * drops the debugger so that a new session can be started and notifies the session listeners.
	 * 
	 * @return
	 * 		Always returns true.
	 * @throws IllegalStateException
	 * 		Thrown if a session is in progress.
	 */
	public boolean clearSession() throws IllegalStateException {
		if (debugger != null && debugger.isInSession())
			throw new IllegalStateException("Attempt to clear a debugging session that is still in session.");

		// From here getDebugger() returns null, which onSessionClear listeners see; the table
		// model empties its list.
		debugger = null;
		onSessionClear();
		
		return true;
	}
	
	/**
	 * Attempts to reset the system while debugger is running.
	 * 
	 * @return
	 * 		Returns true if the system was reset or false if it was not or if the operation is not
	 * 		supported.
	 * @throws IllegalStateException
	 * 		Thrown if a debugging session is not in progress.
	 */
	public boolean resetSystem() throws IllegalStateException {
		if (debugger == null || !debugger.isInSession())
			throw new IllegalStateException("Attempt to reset a non-existent debugger session.");
		
		return debugger.resetSystem();
	}
	
	/**
	 * Should be called after preparing for the debugger session to start, but before actually
	 * attempting to connect to the debugger.  This lets listeners prepare before the debugger
	 * enters debug mode.
	 */
	protected void onSessionPreStart() {
		try {
			// Listeners are called by method name through reflection, so renaming a
			// SessionListener method breaks this string at run time; the exception is rethrown
			// unchecked.
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreStart"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * Should be called at the end of starting a debugger session.
	 */
	protected void onSessionStart() {
		try {
			// Source breakpoints are handled before the listeners are notified.
			if (sourceBreakpoints != null)
				sourceBreakpoints.onLoad();
			
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionStart"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Should be called at the beginning of ending a debugger session.
	 */
	protected void onSessionPreEnd() {
		try {
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreEnd"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Should be called at the end of ending a debugger session.
	 */
	protected void onSessionEnd() {
		try {
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionEnd"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Should be called when a debugger session is cleared.
	 */
	protected void onSessionClear() {
		try {
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionClear"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}		
	}
}
