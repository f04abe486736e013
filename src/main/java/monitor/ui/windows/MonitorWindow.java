package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;

/**
 * The main frame: menu bar, toolbar at the top and the docking port in the centre. Closing the
 * frame does nothing by itself; the user interface decides whether to exit and disposes it.
 */
public class MonitorWindow extends JFrame implements MainWindow
{
	public static final Dimension MIN_SIZE = new Dimension(640, 480);
	private static final Dimension DEFAULT_SIZE = new Dimension(1024, 768);

	private final JMenuBar menuBar;
	private final JToolBar toolBar;
	private final DefaultDockingPort dockingPort;

	public MonitorWindow(String id)
	{
		setName(id);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		dockingPort = new DefaultDockingPort();
		getContentPane().add(dockingPort, BorderLayout.CENTER);

		setSize(DEFAULT_SIZE);
		setLocationRelativeTo(null);
	}

	public JFrame getFrame() { return this; }
	public JMenuBar getMainMenuBar() { return menuBar; }
	public JToolBar getMainToolBar() { return toolBar; }
	public DockingPort getDockingPort() { return dockingPort; }
	public void setTitleText(String title) { setTitle(title); }
}
