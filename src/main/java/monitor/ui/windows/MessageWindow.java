package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import monitor.Logger;
import monitor.ui.docking.DockableWindow;

/**
 * A dockable log. With (id, title) it shows an append-only coloured text pane with a "Clear"
 * popup; with (id, title, content) the given panel is the content, and messages go to it when it is
 * a Logger.Output itself.
 */
public class MessageWindow extends DockableWindow implements Logger.Output
{
	private JTextPane textPane;
	private Logger.Output contentOutput;

	public MessageWindow(String id, String title)
	{
		super(id, title);
		textPane = new JTextPane();
		textPane.setEditable(false);

		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItemClear = new JMenuItem("Clear");
		menuItemClear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				textPane.setText("");
			}
		});
		popupMenu.add(menuItemClear);
		textPane.setComponentPopupMenu(popupMenu);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(textPane), BorderLayout.CENTER);
		setContentPanel(panel);
	}

	public MessageWindow(String id, String title, JPanel content)
	{
		super(id, title);
		if (content instanceof Logger.Output)
			contentOutput = (Logger.Output)content;
		setContentPanel(content);
	}

	/**
	 * May be called from any thread; the text is appended on the event thread.
	 */
	public void log(final Object msgType, final String msg, final Color msgC)
	{
		if (contentOutput != null)
		{
			contentOutput.log(msgType, msg, msgC);
			return;
		}
		if (textPane == null)
			return;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				append(msg, msgC);
			}
		});
	}

	private void append(String msg, Color msgC)
	{
		StyledDocument doc = textPane.getStyledDocument();
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		if (msgC != null)
			StyleConstants.setForeground(attrs, msgC);
		try
		{
			doc.insertString(doc.getLength(), msg.endsWith("\n") ? msg : msg + "\n", attrs);
		}
		catch (BadLocationException e)
		{
			// Cannot happen: the text is inserted at the end of the document.
		}
		textPane.setCaretPosition(doc.getLength());
	}
}
