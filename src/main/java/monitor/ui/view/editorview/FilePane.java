package monitor.ui.view.editorview;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Timer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import monitor.globals.Globals;
import monitor.project.program.ProgramFiles;
import monitor.ui.components.FileChooser;

/**
 * 	A class to manage the container of a line numbers panel with the text panel.
 * */
@SuppressWarnings("serial")
public class FilePane extends JPanel
{
	private final String DEFAULT_FILENAME = "Untitled";
	private final String NO_SAVE_WHITE_SPACE = "     ";
	private final String SAVE_WHITE_SPACE_PLUS = "  +  ";
	private String filepath;
	private File file;
	private boolean disabledInSession;
	private boolean fileIsWriteable;
	
	private FileWatcher fileWatcherTask;
	private Timer fileTimer;
	private static final int FILE_WATCH_TIMER_PERIOD = 1000;
	
	private EditorLeftBar leftBar;
	private FileTextArea text;
	
	private boolean needToSave;
	private boolean lastChangeNotReload;
	
	private boolean neverBeenSaved;
	
	//Creates an empty, untitled pane
	public FilePane()
	{
		filepath = DEFAULT_FILENAME;
		init();
		file = null;
		needToSave = false;
		lastChangeNotReload = false;
		neverBeenSaved = true;
		disabledInSession = false;
		fileIsWriteable = true;
	}
	
	//Creates this from a filepath, respecting permissions
	public FilePane(String filepath)
	{
		init();
		this.ChangeFilepath(filepath);
		readFile();
		neverBeenSaved = false;
	}
	
	private void init(){
		text = new FileTextArea();
		text.setFont(new Font("monospaced", Font.PLAIN, 12));
		leftBar = new EditorLeftBar(this);
		text.SetLeftBar(leftBar);
		
		//Set up this's layout
		setLayout(new BorderLayout());
		add(text, BorderLayout.CENTER); 
		add(leftBar, BorderLayout.WEST);
		
		//Updates when the document is changed automatically
		text.getDocument().addDocumentListener(leftBar);
	}
	
	public boolean NeedsSaving()
	{
		// Untitled panes that were never saved are never reported as needing a save.
		return needToSave && !isFileNew();
	}
	
	/** True when the user chose not to reload an externally changed file
	 * and nothing has changed the file since. */
	public boolean lastChangeNotReload()
	{
		return lastChangeNotReload;
	}
	
	public boolean isFileNew()
	{
		// Both conditions are needed: a pane opened from disk sets neverBeenSaved false, so a real
		// file whose name contains "Untitled" never counts as new.
		return (new File(filepath).getName().contains(DEFAULT_FILENAME) && neverBeenSaved);
	}
	
	public boolean Save()
	{
		// An empty or default path goes to Save As. Otherwise this returns true even when nothing
		// was written.
		if ((filepath.isEmpty()) || filepath.equals(DEFAULT_FILENAME))
		{
			return SaveAs();
		}
		
		if (needToSave) //Don't write unless if there is actually a reason to
		{
			writeFile();
		}
		return !needToSave;
	}
	
	public boolean SaveAs()
	{
		FileChooser fc = new FileChooser();
		
		fc.setDialogTitle("Save file as...");
		fc.setApproveButtonText("Save");
		fc.setAcceptAllFileFilterUsed(false); //forces a choice
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION )
		{
			// filepath is set before writeFile so the write goes to the chosen path. The watcher
			// around that write still holds the old file, and the new watcher starts in
			// ChangeFilepath.
			filepath = fc.getSelectedFile().getAbsolutePath();
			writeFile();
			//watch the new path
			ChangeFilepath(filepath);
			return true;
		}
		return false;
	}
	
	@Override
	public String getName()
	{
		File f = new File(filepath);
		// Both suffixes are five characters, so the tab width stays the same, for example "main.c
		// +  " against "main.c     ".
		return f.getName() + (needToSave ? SAVE_WHITE_SPACE_PLUS : NO_SAVE_WHITE_SPACE); 
	}
	
	public void readFile()
	{
		text.readInFile(filepath);
		GetAndSetEnabledFromFilePermissions();
		FileChanged(false);
	}
	
	private void writeFile()
	{
		// The watcher is told before and after the write. Both calls run whether or not the write
		// succeeds.
		if (fileWatcherTask != null)
		{
			fileWatcherTask.StartedModifying();
		}
		boolean success = text.writeOutFile(filepath);
		if (fileWatcherTask != null)
		{
			fileWatcherTask.EndModifying();
		}
		
		// On failure, needToSave and neverBeenSaved are left unchanged, so the pane still asks to
		// be saved.
		if (success)
		{
			FileChanged(false);	
			neverBeenSaved = false;
		}
		
	}
	
	public String getAbsoluteFilepath(){
		return filepath;
	}
	
	public FileTextArea getTextArea(){
		return text;
	}
	
	public EditorLeftBar getLeftBar(){
		return leftBar;
	}
	
	//Path of this file relative to base
	public String getRelativeFilepath(String base)
	{
		Path pabs = Paths.get(filepath);
		Path pbase = Paths.get(base);
		
		// Paths.relativize throws if one path is absolute and the other relative. For example,
		// base /p and file /p/src/a.c give src/a.c.
		String file = pbase.relativize(pabs).toString();
		return file;
	}
	
	/** @param silent if true, closes without asking to save */
	public boolean aboutToClose(boolean silent){
		boolean close;
		// A silent close discards unsaved changes without asking. If closing is refused, the watch
		// timer keeps running.
		if (needToSave && !silent){
			close = AskToSaveOnExit();
		}else{
			close = true;
		}
		
		if (close)
		{
			//Cancel file timer, if necessary
			if (fileTimer != null)
			{
				fileTimer.cancel();
				fileTimer.purge();
			}
		}
		return close;
	}
	
	/** Marks whether the file has unsaved changes and updates the tab title. */
	public void FileChanged(boolean toSave)
	{
		// The tab title is rewritten only when the flag actually flips.
		if (needToSave != toSave)
		{
			needToSave = toSave;
			//Attempt to set the title on the appropriate tab
			TextTabbedPane tabbedPane = (TextTabbedPane)SwingUtilities.getAncestorOfClass(TextTabbedPane.class,this);
			if (tabbedPane != null)
			{
				for (int i = 0; i < tabbedPane.getTabCount(); i++)
				{
					// isDescendingFrom still matches when the tab component wraps this pane.
					if (SwingUtilities.isDescendingFrom(this, tabbedPane.getComponentAt(i)))
					{
						tabbedPane.setTitleAt(i, getName());
					}
				}
			}
		}
		// Any FileChanged call, even one with no change, clears the not-reloaded state.
		lastChangeNotReload = false;
	}
	
	/** Called by the file watch task when the user chooses not to load
	 * external changes; marks the file as changed. */
	public void FileChangedDidNotReload(boolean didNotReload)
	{
		if (didNotReload)
			FileChanged(true);
		// This runs after FileChanged, which just cleared the flag, so a true value survives.
		lastChangeNotReload = didNotReload;
	}
	
	
	//Called automatically when the filepath changes
	private void ChangeFilepath(String filepath)
	{
		this.filepath = filepath;
		file = new File(filepath);
		
		//file watcher for open files
		fileWatcherTask = new FileWatcher(FilePane.this, file){
			@Override
			protected void onFileChangedOutside(File file)
			{	
				int result = JOptionPane.NO_OPTION;
				// While disabled in a session no dialog appears. result stays NO_OPTION, so only
				// permissions are refreshed and the reload is queued.
				if (!disabledInSession)
				{
					result = Globals.gDefaults.bypassReloadFileDialogWithAnswer();
					//2: ask the user
					if (result == 2)
					{
						result = JOptionPane.showConfirmDialog(getParentContainer(), "'"+ file.getName()+"' has been changed outside of the application, would you like to load the changes?",
							"File Modified Externally", JOptionPane.YES_NO_OPTION);
					}
					if (result != JOptionPane.YES_OPTION)
					{
						FilePane.this.FileChangedDidNotReload(true);
					}
				}
				else
				{
					//Queue this file to be reloaded later
					Container parentFilePane = getParentContainer();
					// The reload is queued only when this pane sits directly in a TextTabbedPane.
					// Otherwise nothing is queued.
					if (parentFilePane instanceof FilePane)
					{
						Container parentTabPane = parentFilePane.getParent();
						if (parentTabPane instanceof TextTabbedPane)
						{
							((TextTabbedPane)parentTabPane).AddFilePathToReloadList(FilePane.this.getAbsoluteFilepath());
						}
					}
				}
				if (result == JOptionPane.YES_OPTION)
				{
					FilePane.this.readFile();
				}
				else
				{
					//make sure that the read/write access matches if
					//the file became read only
					GetAndSetEnabledFromFilePermissions();
				}
			}
			
			@Override
			protected void onFilePermissionsChangedOutside(File file)
			{
				GetAndSetEnabledFromFilePermissions();
			}
		};
		
		// Only one watch timer exists per pane; the one for the previous path is stopped first.
		if (fileTimer != null)
		{
			fileTimer.cancel();
			fileTimer.purge();
		}
		
		fileTimer = new Timer();
		// The first check runs immediately and then every 1000 ms on the Timer's own thread.
		fileTimer.schedule(fileWatcherTask, new Date(), FILE_WATCH_TIMER_PERIOD);
	}
	
	/**Displays a dialog asking if the user would like to save a file
	 * which has been changed
	 * @return True if exiting of tab is to continue, false's for canceled*/
	private boolean AskToSaveOnExit()
	{
		int response = JOptionPane.showConfirmDialog(FilePane.this, "'"+ new File(filepath).getName()+"' has been changed, would you like to save?",
                "Save", JOptionPane.YES_NO_CANCEL_OPTION);
		//write the file if they want it saved
		switch (response)
		{
		case JOptionPane.YES_OPTION:
			// Save can open Save As. Cancelling it returns false, which keeps the tab open.
			return Save();
		case JOptionPane.CANCEL_OPTION:
		case JOptionPane.CLOSED_OPTION:
			return false;
		}
		// NO lands here and closes without saving.
		return true;
	}
	
	private void GetAndSetEnabledFromFilePermissions()
	{
		//Set whether the text is disabled
		fileIsWriteable = (file == null || (!file.exists()) || file.canWrite());
		text.setEnabled(fileIsWriteable && !disabledInSession);
	}
	
	//Called when a session starts/ends
	public void SetDisabledInSession(boolean inSession)
	{
		disabledInSession = inSession;
		GetAndSetEnabledFromFilePermissions();
	}
	
	//Checks whether the file path (just the path) is in the list of files provided
	public boolean isFilePathInList(ProgramFiles files)
	{
		if (files != null)
		{
			for (ProgramFiles.ProgramFile progFile : files)
			{
				// This is an exact string match with no path normalisation.
				if (progFile.absolute.equals(filepath))
					return true;
			}
		}
		return false;
	}
}
