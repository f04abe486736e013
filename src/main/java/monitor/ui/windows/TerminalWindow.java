package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import monitor.Logger;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.ui.docking.DockableWindow;

/**
 * The dockable "Terminal" window: shows what the running program prints through the debugger's
 * terminal and sends the characters typed here to the program. Nothing is echoed locally.
 */
@SuppressWarnings("serial")
public class TerminalWindow extends DockableWindow
{
	/** Older text is dropped once the terminal holds more than this many characters. */
	private static final int MAX_TEXT_LENGTH = 100000;

	private final JTextArea txtTerminal;
	private final TerminalConnection connection;

	public TerminalWindow(String id)
	{
		super(id, "Terminal");

		txtTerminal = new JTextArea();
		txtTerminal.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txtTerminal.setEditable(false);
		txtTerminal.setLineWrap(true);
		// Typed characters go to the program, not into the text.
		txtTerminal.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				char c = e.getKeyChar();
				if (c != KeyEvent.CHAR_UNDEFINED)
					connection.send(c);
				e.consume();
			}
		});

		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItemClear = new JMenuItem("Clear");
		menuItemClear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				txtTerminal.setText("");
			}
		});
		popup.add(menuItemClear);
		txtTerminal.setComponentPopupMenu(popup);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(txtTerminal), BorderLayout.CENTER);
		setContentPanel(panel);

		connection = new TerminalConnection();
		Globals.gDebuggingSessionManager.addSessionListener(connection);
	}

	/**
	 * Appends received text. Carriage returns are dropped and backspace removes the last character.
	 */
	void appendOutput(String text)
	{
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			if (c == '\b')
			{
				if (str.length() > 0)
					str.setLength(str.length() - 1);
				else if (txtTerminal.getDocument().getLength() > 0)
					removeText(txtTerminal.getDocument().getLength() - 1, 1);
			}
			else if (c != '\r')
				str.append(c);
		}
		txtTerminal.append(str.toString());
		int length = txtTerminal.getDocument().getLength();
		if (length > MAX_TEXT_LENGTH)
			removeText(0, length - MAX_TEXT_LENGTH);
		txtTerminal.setCaretPosition(txtTerminal.getDocument().getLength());
	}

	private void removeText(int offset, int length)
	{
		try
		{
			txtTerminal.getDocument().remove(offset, length);
		}
		catch (BadLocationException e)
		{
			// Offsets come from the document itself.
		}
	}

	/**
	 * Follows the terminal of the session's debugger.
	 */
	private class TerminalConnection implements SessionListener, Terminal.TerminalListener
	{
		// The terminal of the session, or null
		private Terminal terminal;

		void send(char c)
		{
			if (terminal == null)
				return;
			try
			{
				terminal.send(c);
			}
			catch (IOException e)
			{
				Logger.error("ERROR: Could not send to the terminal. (" + e + ")");
			}
		}

		public void onTerminalOutput(Terminal terminal, String text)
		{
			appendOutput(text);
		}

		public void onSessionPreStart() { }

		public void onSessionStart()
		{
			terminal = Globals.gDebuggingSessionManager.getDebugger().getTerminal();
			if (terminal != null)
				terminal.addTerminalListener(this);
		}

		public void onSessionPreEnd() { }

		public void onSessionEnd()
		{
			if (terminal != null)
				terminal.removeTerminalListener(this);
			terminal = null;
		}

		public void onSessionClear() { }
	}
}
