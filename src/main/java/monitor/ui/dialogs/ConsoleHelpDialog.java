/*
 * Shows fixed help text for the Variables console in a read-only text area. Closing the dialog
 * hides it, so the same instance can be shown again through showDialog.
 */
package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Non-modal help for the commands of the Variables console.
 */
public class ConsoleHelpDialog extends JDialog
{
	/**
	 * The tabs line up the descriptions at a tab size of 8. Shorter commands use two tabs and
	 * longer ones use one.
	 */
	private static final String HELP_TEXT =
		"Type one of the following in the console and press Enter:\n\n" +
		"name\t\tadd the variable with this name\n" +
		"prefix*\t\tadd every variable whose name starts with prefix\n" +
		"*\t\tadd all global and local variables\n" +
		"*global\t\tadd all global variables\n" +
		"*local\t\tadd all local variables\n" +
		"/clear or /cls\tremove all variables from the view\n" +
		"/unmark\t\tstop reloading the marked variables automatically\n" +
		"/help or /h\tshow this help\n\n" +
		"A backslash may be used instead of the slash.";

	public ConsoleHelpDialog(Frame parent, boolean modal)
	{
		super(parent, "Variables console help", modal);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		JTextArea text = new JTextArea(HELP_TEXT);
		text.setEditable(false);
		text.setTabSize(8);
		text.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		pack();
	}

	public void showDialog()
	{
		// The dialog is centred again on every showing. toFront raises it when it is already open
		// behind other windows.
		setLocationRelativeTo(getOwner());
		setVisible(true);
		toFront();
	}
}
