package monitor.ui.windows;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;

/**
 * The application's main window: a frame with a menu bar, a toolbar and the docking port that
 * holds the dockable windows.
 */
public interface MainWindow
{
	JFrame getFrame();
	Cursor getCursor();
	void setCursor(Cursor cursor);
	JMenuBar getMainMenuBar();
	JToolBar getMainToolBar();
	DockingPort getDockingPort();
	void setTitleText(String title);
}
