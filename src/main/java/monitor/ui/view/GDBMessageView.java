package monitor.ui.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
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
import monitor.architecture.generic.debugger.DebuggerOutput;

/**
 * Content of the "GDB Server" window: the packets sent to the GDB server (COMMAND) and its replies
 * (RESPONSE), one per line, in the colours they were registered with. Messages may arrive from any
 * thread; they are appended on the Swing thread.
 */
@SuppressWarnings("serial")
public class GDBMessageView extends JPanel implements Logger.Output {

	/** Older text is dropped once the log grows beyond this many characters. */
	private static final int MAX_LOG_LENGTH = 200000;

	private final JTextPane txtLog;

	public GDBMessageView() {
		super(new BorderLayout());
		txtLog = new JTextPane();
		txtLog.setEditable(false);
		txtLog.setFont(new Font("Monospaced", Font.PLAIN, 12));

		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItemClear = new JMenuItem("Clear");
		menuItemClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtLog.setText("");
			}
		});
		popup.add(menuItemClear);
		txtLog.setComponentPopupMenu(popup);

		add(new JScrollPane(txtLog), BorderLayout.CENTER);
	}

	@Override
	public void log(Object msgType, String msg, Color msgC) {
		// Commands are marked "> " and replies "< ".
		String prefix = msgType == DebuggerOutput.COMMAND ? "> " : msgType == DebuggerOutput.RESPONSE ? "< " : "";
		final String line = prefix + msg + "\n";
		final SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setForeground(attrs, msgC != null ? msgC : Color.BLACK);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				append(line, attrs);
			}
		});
	}

	/** @return the whole log text */
	public String getLogText() {
		return txtLog.getText();
	}

	private void append(String line, SimpleAttributeSet attrs) {
		StyledDocument doc = txtLog.getStyledDocument();
		try {
			doc.insertString(doc.getLength(), line, attrs);
			if (doc.getLength() > MAX_LOG_LENGTH)
				doc.remove(0, doc.getLength() - MAX_LOG_LENGTH);
		}
		catch (BadLocationException e) {
			// Offsets come from the document itself.
		}
		txtLog.setCaretPosition(doc.getLength());
	}
}
