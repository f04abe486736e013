/*
 * Holds the tabbed source editors above a search bar that is hidden until asked for, and keeps
 * them in step with debugging sessions and compiles. The constructor registers with the global
 * session manager. When a session starts, the view subscribes to the current debugger's events,
 * and it unsubscribes when the session ends. Each debug action turns off breakpoint editing and
 * clears highlighting at its start. At its end, if source-level debugging is enabled, the program
 * counter is mapped to a file and line, which the tabs scroll to and mark. Search-bar callbacks
 * act on the selected file pane, and compile hooks are passed on to the tab pane.
 */
package monitor.ui.view.editorview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.math.BigInteger;

import javax.swing.JPanel;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;
import monitor.ui.UIManager;
import monitor.ui.docking.DockableWindow;

@SuppressWarnings("serial")
public class EditorView extends JPanel implements DebugEventListener, SessionListener, EditorSearchBarListener {

	private final TextTabbedPane textTabs;
	private final EditorSearchBar search;
	
	//Program counter at the last stop, used to find the current line
	private BigInteger currentPC;
	
	public EditorView() {
		setLayout(new EditorViewLayout());
		
		//Tab pane first
		textTabs = new TextTabbedPane();
		// The names "TabPane" and "SearchBar" must match the constants in EditorViewLayout. Any
		// other name is ignored by the layout, which leaves a field null and makes
		// preferredLayoutSize and layoutContainer throw.
		add(textTabs,"TabPane");
		//Search bar, hidden until requested
		search = new EditorSearchBar();
		search.setSearchBarListener(this);
		add(search.panel,"SearchBar");
		search.panel.setVisible(false);
		
		// This registration is what later lets onSessionStart attach the view to the debugger.
		Globals.gDebuggingSessionManager.addSessionListener(this);
	}
	
	public TextTabbedPane getTextTabs(){
		return textTabs;
	}
	
	public void showSearchBar(String text, boolean replace){
		search.setDefaultText(text);
		search.setMode(replace);
		search.panel.setVisible(true);
		search.requestFocusInWindow();
	}
	
	public void goToFileAndLineNumber(String file, int lineNumber, int columnNumber, boolean breakpoint){
		textTabs.goToFileAtLine(file,lineNumber,columnNumber,breakpoint);
		// Brings the docking window that holds this view forward; if no docking window is found,
		// only the tab selection changes.
		DockableWindow dockableWnd = UIManager.getDockableWindow(this);
		if (dockableWnd != null)
		{
			dockableWnd.display();
		}
		
	}
	
	
	//Lays out the tab pane above the search bar
	class EditorViewLayout implements LayoutManager{

		private Component tabbedPane;
		private Component searchBar;
		
		private static final String TAB_PANE = "TabPane";
		private static final String SEARCH_BAR = "SearchBar";
		
		public void addLayoutComponent(String name, Component comp) {
			if (name.equals(TAB_PANE))
				tabbedPane = comp;
			else if (name.equals(SEARCH_BAR))
				searchBar = comp;
		}

		public void removeLayoutComponent(Component comp) {
			if (tabbedPane == comp)
				tabbedPane = null;
			else if (searchBar == comp)
				searchBar = null;
		}

		public Dimension preferredLayoutSize(Container parent) {
			Dimension dim = new Dimension();
			
			Dimension tabPref = tabbedPane.getPreferredSize();
			Dimension searchPref = searchBar.getPreferredSize();
			
			dim.width = tabPref.width;
			dim.height = tabPref.height;
			
			// Preferred height grows by the bar's height only while it is shown: tabs of 400 and a
			// bar of 30 give 430, or 400 when hidden.
			if (searchBar.isVisible())
				dim.height += searchPref.height;
			
			return dim;
		}

		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(0,0);
		}

		public void layoutContainer(Container parent) {
			Dimension size = parent.getSize();
			//leave room at the bottom
			size.height -= 18;
			// A hidden bar gets zero height, so the tab pane fills the space above the strip.
			int searchHeight = searchBar.isVisible() ? searchBar.getPreferredSize().height : 0;
			tabbedPane.setBounds(0,0,size.width,(size.height - searchHeight));
			searchBar.setBounds(0,size.height - searchHeight, size.width,searchHeight);
		}
	}
	
	//DEBUG ACTION HANDLING FOR WHEN PROGRAM STOPS/STARTS
	
	private void LineActionEnded(Debugger debugger){
		
		// With the setting off, nothing is marked and currentPC stays null, as onDebugActionStart
		// left it.
		if (Globals.gPersistentData.getBoolean("enable-source-level-debugging")){
			//Get current PC
			Registers registers = debugger.getRegisters();
			currentPC = registers.getValue(registers.getProgramCounterID());
			
			SourceCode sc = debugger.getSourceCode();
			// A missing source map or an unreadable program counter skips the jump, so no line is
			// marked for this stop.
			if (sc != null && currentPC != null)
			{
				FileLineNumPair pair = sc.getFileAndLineNumber(currentPC,false);
				
				//attempt to scroll to position indicated by the PC if the file exists
				if (pair != null)
					textTabs.programStoppedOnLineInFile(pair.s_filepath, pair.line_num);
			}
		}
	}
	
	
	public void onDebugActionStart(Debugger debugger) {
		//Disable ability to breakpoint
		textTabs.setDebugAbility(false);
		//Clear previous highlighting
		textTabs.clearHighlighting();
		//Set Current Program counter to be nothing
		currentPC = null;
	}

	public void onDebugActionEnd(Debugger debugger) {
		// Shows the stop location first, then turns breakpoint editing back on, undoing what
		// onDebugActionStart turned off.
		LineActionEnded(debugger);
		//Enable ability to breakpoint
		textTabs.setDebugAbility(true);	
	}

	/**
	 * The step and continue callbacks do nothing; only the general start and end callbacks change
	 * the view.
	 */
	public void onSingleStepStart(Debugger debugger) {}

	public void onSingleStepEnd(Debugger debugger) {}

	public void onContinueStart(Debugger debugger) {}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {}

	public void onStepIntoStart(Debugger debugger) {}

	public void onStepIntoEnd(Debugger debugger) {}

	public void onStepOverStart(Debugger debugger) {}

	public void onStepOverEnd(Debugger debugger) {}

	public void onStepOutStart(Debugger debugger) {}

	public void onStepOutEnd(Debugger debugger) {}
	
	public void onSystemReset(Debugger debugger) {}
	
	public void onSessionPreStart() {
		textTabs.sessionStarting();
	}

	public void onSessionStart() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		// With no debugger the view receives no debug events, but the tabs are still refreshed and
		// editable.
		if (debugger != null)
		{
			debugger.addDebugEventListener(this);
		}
		textTabs.refreshAllTabs();
		//Enable ability to breakpoint
		textTabs.setDebugAbility(true);
	}

	public void onSessionPreEnd() {}

	public void onSessionEnd() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		if (debugger != null)
		{
			// Mirrors the subscription in onSessionStart; resetting editing and highlighting
			// afterwards leaves no stop mark from the ended session.
			debugger.removeDebugEventListener(this);
		}

		//Enable ability to breakpoint
		textTabs.setDebugAbility(true);
		//Clear previous highlighting
		textTabs.clearHighlighting();
		textTabs.sessionEnded();
	}
	public void onSessionClear() { }

	///// SEARCH BAR LISTENERS
	
	public void closeSearchBar() {
		search.panel.setVisible(false);
		FilePane fp = textTabs.getCurrentFilepane();
		// Returns focus to the open file so typing continues there; with no tab open, focus is
		// left alone.
		if (fp != null)
			fp.requestFocusInWindow();
	}

	public void findNext(String toFind, boolean matchCase, boolean wrapDocument) {
		FilePane fp = textTabs.getCurrentFilepane();
		if (fp != null)
		{
			// The only difference from findPrev is the second argument, true here for searching
			// forward.
			fp.getTextArea().findAndSelectWord(toFind, true, matchCase, wrapDocument, true);
		}
	}

	public void findPrev(String toFind, boolean matchCase, boolean wrapDocument) {
		FilePane fp = textTabs.getCurrentFilepane();
		if (fp != null)
		{
			fp.getTextArea().findAndSelectWord(toFind, false, matchCase, wrapDocument, true);
		}
	}

	public void replace(String fromString, String toString, boolean all, boolean matchCase, boolean wrapDocument) {
		FilePane fp = textTabs.getCurrentFilepane();
		if (fp != null)
		{
			fp.getTextArea().findAndReplace(fromString, toString, all, matchCase, wrapDocument);
		}
	}
	
	////////////////////////////// COMPILE INTEGRATION HOOKS ///////////////////////////////	
	
	public void compileStarting(){
		// Saving runs before the tab pane hears that the compile is starting.
		textTabs.saveSourceFiles();
		textTabs.compileStarting();
	}
	
	public void compileEnded(boolean willLoad){
		textTabs.compileEnded(willLoad);
	}
	public boolean checkSourceFileLocalChanges(){ return textTabs.checkSourceFileLocalChanges(); }
	public boolean checkElfFileOutOfDate(){ return textTabs.checkElfFileOutOfDate(); }
}
