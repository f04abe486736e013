/*
 * Keeps a tabbed set of source-file editors whose FilePane list runs in step with the tab indices,
 * so index i in the list is always tab i. Files come in through the open dialog, drag and drop or
 * debugger navigation, and all of these go through openSingleFile and openTab. The compile/session
 * calls share the currentlyInSession flag, which disables editing while a build or debug session
 * runs. Paths recorded during a session are offered for reload once sessionEnded or
 * compileEnded(false) re-enables the panes.
 */
package monitor.ui.view.editorview;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

import monitor.Logger;
import monitor.globals.Globals;
import monitor.misc.FileExtensionFilter;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.docking.DockableWindow;

public class TextTabbedPane extends JTabbedPane {
	
	/***************************************************
	 * Constants
	 ***************************************************/
	private static final String POP_UP_TITLE_MESSAGE = "Intel FPGA Monitor Program";
	private static final String UNSAVED_DOCUMENTS_LOADING_MESSAGE = "One or more source files for this project have local changes in the Monitor Program. \nYou must recompile the source files before loading.";
	public final static String SOURCE_FILES_NEWER_THAN_ELF_MESSAGE = "The executable is older than one or more source files. \nYou must recompile before loading the program.";
	public final static String SOURCE_FILES_CHANGED_DURING_SESSION = "Some source files have changed during the debug session. Would you like to reload these changes?";
	private final static int SPLASH_SECTIONS = 8;
	/***************************************************
	 * Members
	 ***************************************************/
	private final List<FilePane> filepanes = new ArrayList<FilePane>();
	/**
	 * Paths of files changed on disk during a session, held without duplicates until the session
	 * ends.
	 */
	private final List<String> filePathsToReload = new ArrayList<String>();
	/**
	 * True from compileStarting or sessionStarting until the session ends; newly opened tabs read
	 * it so they start disabled.
	 */
	private boolean currentlyInSession = false;
	
	/***************************************************
	 * Constructor
	 ***************************************************/
	public TextTabbedPane() {
		setUp();
	}
	
	private void setUp() {
		this.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		this.setUI(new CustomTabbedPaneUI());
		this.setTransferHandler(new TextTabbedPaneTransferHandler());
	}

	/***************************************************
	 * Editing Files
	 ***************************************************/
	
	/*
	 * Open file via FileOpenDialog
	 */
	public void OpenFile() {
		// Create file chooser
		FileChooser fc = new FileChooser();
		FileFilter CSourceFilter = new FileExtensionFilter("C Source Files (*.c)", "c");
		FileFilter CHeaderFilter = new FileExtensionFilter("C Header Files (*.h)", "h");
		FileFilter ASMSourceFilter = new FileExtensionFilter("ASM Source Files (*.s)", "s");
		fc.addChoosableFileFilter(CSourceFilter);
		fc.addChoosableFileFilter(CHeaderFilter);
		fc.addChoosableFileFilter(ASMSourceFilter);
		fc.setAcceptAllFileFilterUsed(true);
		fc.setMultiSelectionEnabled(true);
		// The default filter follows the project's program type, and falls back to accept-all when
		// there is no project, no program or no filter for that type.
		if (Globals.gProject == null) {
			fc.setFileFilter(fc.getAcceptAllFileFilter());
		}
		else {
			Program prog = Globals.gProject.program;
			if (prog == null) {
				fc.setFileFilter(fc.getAcceptAllFileFilter());
			}
			else {
				FileFilter typeFileFilter = prog.type.getFileExtensionFilter();
				if (typeFileFilter == null) {
					fc.setFileFilter(fc.getAcceptAllFileFilter());
				}
				else {
					fc.setFileFilter(typeFileFilter);
				}
			}
		}
		
		// Launch file chooser
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
			File[] files = fc.getSelectedFiles();
			for (File file : files) {
				// Already-open files are only selected, so picking the same file twice yields one
				// tab.
				openSingleFile(file, true);
			}
		}
		
		return;
	}
	
	/*
	 * Open new file (without name)
	 */
	public void OpenNewFile() {
		FilePane filepane = new FilePane();
		filepanes.add(filepane);
		// The tab count is read before adding, so it equals the index the appended tab will get.
		int newIndex = getTabCount();
		this.add(filepane);
		// Show tab
		setSelectedIndexAndShow(newIndex, true);
		setToolTipTextAt(newIndex, "New File");
		return;
	}

	/*
	 * Open file given path
	 */
	public void openSingleFile(File file, boolean show) {
		// If passed a valid path, launch editor
		if (file != null && file.exists()) {	
			int file_index = findFile(file);
			// if file isn't already open
			if (file_index < 0) {	 
				// Not open yet, so a new tab is created for the absolute path, which findFile
				// later matches against.
				openTab(file.getAbsolutePath(), show);
			}
			else {
				// An already-open file is always brought to the front and shown, whatever the show
				// argument says.
				setSelectedIndexAndShow(file_index, true);
			}
		}
		else {
			if (file != null) {
				Logger.error("File not found: " + file.getAbsolutePath());
			}
			else {
				Logger.error("NULL file to open");
			}
		}
	}
	
	/*
	 * Launch new editor frame with the given file
	 */
	private void openTab(String filename, boolean show) {
		FilePane filepane = new FilePane(filename);
		filepanes.add(filepane);
		// Taken before add: with 3 tabs open the new pane lands at index 3.
		int insertIndex = getTabCount();
		this.add(filepane);
		// Show tab
		setSelectedIndexAndShow(insertIndex, show);
		setToolTipTextAt(insertIndex, filename);
		// A tab opened mid-session must be locked like the others, since setFilesDisabled only
		// reached the panes that existed when it ran.
		if (currentlyInSession)
		{
			filepane.SetDisabledInSession(true);
		}
	}
	
	/*
	 * Select tab to view and show it on the UI
	 */
	private void setSelectedIndexAndShow(int index, boolean show) {
		// Only set the selected index when it refers to an opened tab
		if (index < filepanes.size() && index < getTabCount())
		{
			setSelectedIndex(index);
		}
		if (!show) {
			return;
		}
		// Make UI components available
		DockableWindow dockableWnd = UIManager.getDockableWindow(this);
		if (dockableWnd != null) {
			dockableWnd.display();
		}
	}

	
	/***************************************************
	 * UI Actions
	 ***************************************************/
	
	/*
	 * Save Current file
	 */
	public void SaveCurrentFile() {
		int currIndex = this.getSelectedIndex(); 
		if (currIndex >= 0) {
			// The selected tab index doubles as the list index because both collections are kept
			// in step.
			FilePane fp = filepanes.get(currIndex);
			fp.Save();
			this.setToolTipTextAt(currIndex, fp.getAbsoluteFilepath());
		}
		return;
	}
	
	/*
	 * Save Current File As
	 */
	public void SaveCurrentFileAs() {
		int currIndex = this.getSelectedIndex(); 
		if (currIndex >= 0) {
			FilePane fp = filepanes.get(currIndex);
			// The tab's title and tooltip change only when the save-as succeeds, because the path
			// may have changed.
			if (fp.SaveAs()) {
				this.setToolTipTextAt(currIndex, fp.getAbsoluteFilepath());
				this.setTitleAt(currIndex, fp.getName());
			}
		}
		return;
	}
	
	/*
	 * Refresh all the panes
	 */
	public void refreshAllTabs() {
		for (FilePane fp : filepanes) {
			fp.getLeftBar().repaint();
			fp.getTextArea().clearHighlighting();
		}
	}
	
	/***************************************************
	 * TextTabbedPane member items (Highlighting + Debugging)
	 ***************************************************/
	public void goToFileAtLine(String file, int lineNumber, int columnNumber, boolean breakpoint) {
		FilePane fp = null;
		int file_index = findFile(new File(file));
		if (file_index >= 0) {
			setSelectedIndex(file_index);
			fp = filepanes.get(file_index);
		}
		else {
			File f = new File(file);
			if (f.exists() && f.isFile()) {
				// Opened without showing the window; the new pane is appended, so it is the last
				// list entry.
				openSingleFile(f, false);
				file_index = filepanes.size() - 1;
				fp = filepanes.get(file_index);
			}
		}
		if (fp != null) {
			FileTextArea textArea = fp.getTextArea();
			// A breakpoint or stop highlights the whole line; otherwise the caret just scrolls to
			// the line and column.
			if (breakpoint) {
				textArea.setAndHighlightLine(lineNumber);
			}
			else {
				textArea.scrollTo(lineNumber, columnNumber);
			}
		}
	}
	
	public void programStoppedOnLineInFile(String file, int lineNumber) {
		goToFileAtLine(file, lineNumber, 0, true);
	}
	
	public void selectVariableInFile(String file, int lineNumber, String name) {
		goToFileAtLine(file, lineNumber, 0, false);
		int file_index = findFile(new File(file));
		if (file_index >= 0) {
			FilePane fp = filepanes.get(file_index);
			FileTextArea textArea = fp.getTextArea();
			textArea.select(textArea.getLineStartOffset(lineNumber-1), textArea.getLineEndOffset(lineNumber-1));
		}
	}
	
	public void clearHighlighting() {
		for (FilePane file : filepanes) {
			file.getTextArea().clearHighlighting();
		}
	}
	
	public void setDebugAbility(boolean debugOn) {
		for (FilePane f : filepanes) {
			// The left bar of each pane is enabled or disabled as debugging is switched on or off.
			f.getLeftBar().setEnabled(debugOn);
		}
	}
	
	/*******************************************************
	 * Helpers
	 *******************************************************/
	
	/*
	 * Get the tab index of a currently open file.
	 * Returns -1 on none found
	 */
	private int findFile(File file) {
		int index = 0;
		// Only an existing regular file can match, so a tab whose file was deleted from disk is
		// never found here and reports -1.
		if (file != null && file.exists() && file.isFile()) {
			for (FilePane f : filepanes) {
				// Matches on exact absolute path strings, so two different path spellings of the
				// same file count as different.
				if (f.getAbsoluteFilepath().equals(file.getAbsolutePath())) {
					return index;
				}
				++index;
			}
		}
		return -1;
	}
	
	/*
	 * Get the current pane
	 */
	public FilePane getCurrentFilepane() {
		int currIndex = this.getSelectedIndex();
		// getSelectedIndex is -1 when no tab exists, which yields null here and "" in
		// getCurrentFilepath.
		return currIndex >= 0 ? filepanes.get(currIndex) : null;
	}
	
	/*
	 * Get the current filepath 
	 */
	public String getCurrentFilepath() {
		FilePane fp = getCurrentFilepane();
		return fp != null ? fp.getAbsoluteFilepath() : "";
	}
	
	/*
	 * Override remove function to remove arraylist item as well. If at end send event to close the search pane.
	 */
	@Override
	public void remove(int index) {
		if (index >= 0 && index < this.getTabCount()) {
			// aboutToClose(false) may refuse the close (for example on unsaved changes), and then
			// both the list and the tab stay.
			if (filepanes.get(index).aboutToClose(false)) {
				filepanes.remove(index);
				super.remove(index);
			}
		}
		// Once the last tab is gone the parent EditorView's search bar is closed, and this also
		// runs when the index was out of range.
		if (this.getTabCount() <= 0) {
			((EditorView) this.getParent()).closeSearchBar();
		}
	}
	
	/*
	 * Remove all tabs
	 */
	@Override
	public void removeAll() {
		for (FilePane file : filepanes) {
			// Called with true and its result ignored, so every tab is closed regardless of its
			// answer.
			file.aboutToClose(true);
		}
		filepanes.clear();
		super.removeAll();
		((EditorView) this.getParent()).closeSearchBar();
	}
	
	/*
	 * Function returns true if any file has unsaved changes
	 */
	public boolean AnyTabsNeedToBeSaved() {
		for (FilePane f : filepanes) {
			if (f.NeedsSaving()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if any of the given file paths is in the list of tabs and if they are also dirty
	 * @param files - Files to check on
	 * @return true if such a tab exists
	 */
	public boolean TheseTabsNeedToBeSaved(ProgramFiles files) {
		for (FilePane fp : filepanes) {
			if (fp.NeedsSaving() && fp.isFilePathInList(files)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Save all files
	 */
	public void SaveAll() {
		for (FilePane f : filepanes) {
			f.Save();
		}
	}
	
	public void saveSourceFiles() {
		for (FilePane fp: filepanes) {
			if (fp.NeedsSaving()) {
				// A dirty pane whose change on disk was not reloaded is re-read from disk rather
				// than written, so the disk version wins.
				if (fp.lastChangeNotReload()) {
					fp.readFile();
				}
				else {
					fp.Save();
				}
			}
		}
	}
	
	/*
	 * Checks whether any source file is newer than the ELF file and pops up a message if so:
	 * returns true in that case.
	 */
	public boolean checkElfFileOutOfDate() {
		Program program = Globals.gProject.program;
		if (program == null) { return false; }
		File elfFile = program.type.getELFFileIfExists();
		if (elfFile == null) { return false; }
		// check if any source files are newer than elf file
		for (ProgramFiles.ProgramFile source : program.files) {
			File sourceFile = new File(source.absolute);
			// lastModified is 0 for a missing file, so a missing source never counts as newer;
			// with the ELF at 1000 and a source at 1500 this reports true.
			if (elfFile.lastModified() < sourceFile.lastModified()) {
				javax.swing.JOptionPane.showMessageDialog(this,
						SOURCE_FILES_NEWER_THAN_ELF_MESSAGE,
						POP_UP_TITLE_MESSAGE,
						javax.swing.JOptionPane.ERROR_MESSAGE
				);
				// Stops at the first newer source, so at most one dialog appears.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike checkElfFileOutOfDate, this returns true when loading may proceed and false when
	 * dirty project tabs block it.
	 */
	public boolean checkSourceFileLocalChanges() {
		Program program = Globals.gProject.program;
		// check if any source files in contained in an open editor tab that has unsaved changes
		if (program != null && program.files != null && this.TheseTabsNeedToBeSaved(program.files)) {
			javax.swing.JOptionPane.showMessageDialog(this,
					UNSAVED_DOCUMENTS_LOADING_MESSAGE,
					POP_UP_TITLE_MESSAGE,
					javax.swing.JOptionPane.ERROR_MESSAGE
			);
			return false;
		}
		return true;
	}
	
    public void compileStarting() {
		currentlyInSession = true;
    	// Editing is locked from the start of a compile so source files cannot change before the
    	// load that may follow.
    	setFilesDisabled();
    }
    
    public void compileEnded(boolean willLoad) {
    	// When a load follows the compile the panes stay locked into the debug session; otherwise
    	// they are unlocked and any pending reloads are handled.
    	if (!willLoad) {
    		currentlyInSession = false;
    		setFilesEnabled();
    	}
    }
    
    public void sessionStarting() {
    	// Skipped when the compile already marked the session, so the panes are not disabled
    	// twice.
    	if (!currentlyInSession) {
    		currentlyInSession = true;
    		setFilesDisabled();
    	}
    }
    
    public void sessionEnded() {
    	currentlyInSession = false;
    	setFilesEnabled();
    }
    
    private void setFilesEnabled() {
    	// Pending reloads are handled before the panes are re-enabled.
    	ReloadFilePanesOnDebugSessionEnded();
    	for (FilePane fp : filepanes)  {
    		fp.SetDisabledInSession(false);
    	}
    }
    
    private void setFilesDisabled() {
    	for (FilePane fp : filepanes)  {
    		fp.SetDisabledInSession(true);
    	}
    }
    
    private void ReloadFilePanesOnDebugSessionEnded(){
    	if (filePathsToReload.size() > 0)
    	{
        	int result = Globals.gDefaults.bypassReloadFileDialogWithAnswer();
        	// 2: no stored answer, so ask the user
        	if (result == 2)
        	{
	    		result = javax.swing.JOptionPane.showConfirmDialog(this, SOURCE_FILES_CHANGED_DURING_SESSION, 
	        			"Files Modified", javax.swing.JOptionPane.YES_NO_OPTION); 
        	}
        	// Any answer other than YES, including a closed dialog, leaves the files unreloaded
        	// and instead marks them as changed on disk.
        	boolean reload = result == javax.swing.JOptionPane.YES_OPTION;
        	for (FilePane fp : filepanes)  {
        		if (filePathsToReload.contains(fp.getAbsoluteFilepath())) {
        			if (reload) {
        				fp.readFile();
        			}
        			else {
        				fp.FileChangedDidNotReload(true);
        			}
        		}
        	}
        	// Cleared in every case, so paths with no open tab are dropped.
        	filePathsToReload.clear();
    	}
    }
    
	public void AddFilePathToReloadList(String filePath)
	{
    	// Keeps each path listed once, however many change events arrive during a session.
    	if (!filePathsToReload.contains(filePath))
    	{
			filePathsToReload.add(filePath);
    	}
	}
    
    public void showRightClickMenu(int x, int y, int tabIndex)
    {
    	if (this.getTabCount() > 0) {
			JMenuItem closeAction = new JMenuItem(new AbstractAction("Close"){
				public void actionPerformed(ActionEvent e) {
					// Closes the tab index captured when the menu was built, going through the
					// overridden remove so the pane may still refuse.
					TextTabbedPane.this.remove(tabIndex);
				}
			});

			JPopupMenu popup = new JPopupMenu();
			popup.add(closeAction);

			popup.show(this, x, y);
    	}
    }
    
	/**
	 * Returns the chosen JOptionPane option, YES when nothing is dirty, and -1 when the dialog is
	 * closed without an answer.
	 */
	public int askToSaveAll(boolean canCancel) {
		if (this.AnyTabsNeedToBeSaved()) {
			switch (javax.swing.JOptionPane.showConfirmDialog(this,
					"There are unsaved files. Would you like to save them all before they are closed?",
					"Unsaved Files",
					canCancel ? javax.swing.JOptionPane.YES_NO_CANCEL_OPTION : javax.swing.JOptionPane.YES_NO_OPTION)) 
			{
				case javax.swing.JOptionPane.YES_OPTION:
					this.SaveAll();
					return javax.swing.JOptionPane.YES_OPTION;
				case javax.swing.JOptionPane.NO_OPTION:
					return javax.swing.JOptionPane.NO_OPTION;
				case javax.swing.JOptionPane.CANCEL_OPTION:
					return javax.swing.JOptionPane.CANCEL_OPTION;
				default:
					return -1;
			}
		}
		else {
			return javax.swing.JOptionPane.YES_OPTION;
		}
	}
}
