package monitor.ui.view.editorview;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Timer task that watches one file for changes made outside the editor. Each run compares the
 * file's modification time and write permission with the values seen last and calls the matching
 * callback on the Swing thread. Writes made by the owning pane itself are bracketed by
 * StartedModifying/EndModifying and are not reported.
 */
public abstract class FileWatcher extends TimerTask {

	private final FilePane owner;
	private final File file;

	private long lastModified;
	private boolean lastCanWrite;
	private boolean modifying;

	public FileWatcher(FilePane owner, File f) {
		this.owner = owner;
		this.file = f;
		remember();
	}

	/** The pane is about to write the file. */
	public synchronized void StartedModifying() {
		modifying = true;
	}

	/** The pane has written the file; the new state counts as seen. */
	public synchronized void EndModifying() {
		remember();
		modifying = false;
	}

	/** @return the pane that owns this watcher */
	public Container getParentContainer() {
		return owner;
	}

	protected abstract void onFileChangedOutside(File file);

	protected abstract void onFilePermissionsChangedOutside(File file);

	@Override
	public void run() {
		boolean contentChanged;
		boolean permissionsChanged;
		synchronized (this) {
			// A missing file has nothing to reload, and the pane's own writes are not reported.
			if (modifying || !file.exists())
				return;
			long modified = file.lastModified();
			boolean canWrite = file.canWrite();
			contentChanged = modified != lastModified;
			permissionsChanged = canWrite != lastCanWrite;
			lastModified = modified;
			lastCanWrite = canWrite;
		}
		if (contentChanged)
			callOnSwingThread(true);
		else if (permissionsChanged)
			callOnSwingThread(false);
	}

	private void remember() {
		lastModified = file.lastModified();
		lastCanWrite = file.canWrite();
	}

	/** Blocks the timer thread until the callback (possibly a dialog) has finished. */
	private void callOnSwingThread(final boolean content) {
		Runnable call = new Runnable() {
			public void run() {
				if (content)
					onFileChangedOutside(file);
				else
					onFilePermissionsChangedOutside(file);
			}
		};
		try {
			SwingUtilities.invokeAndWait(call);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}
}
