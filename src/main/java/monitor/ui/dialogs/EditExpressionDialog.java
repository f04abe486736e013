/*
 * A dialog with an editable expression above a read-only syntax help, split vertically.
 * setVisible(true) resets the result to CANCEL and reloads the help text, and the OK and Cancel
 * buttons record their choice before hiding the dialog. When the dialog is modal, a caller sets
 * the text, shows the dialog, and after setVisible returns reads getAction and
 * getExpressionString.
 */
package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import monitor.globals.Globals;

/**
 * A modal multi-line editor for a watch, run-until or condition expression. Below the editor it
 * shows the expression syntax that the expression evaluator stored in the string table. After it
 * closes, getAction() tells whether OK or Cancel ended it.
 */
public class EditExpressionDialog extends JDialog
{
	/** String-table key of the expression syntax help. */
	public static final Object STR_EXPRESSION_SYNTAX_DESCRIPTION = new Object();

	public enum Action
	{
		OK, CANCEL
	}

	private final JTextArea txtExpression;
	private final JTextArea txtSyntax;
	/**
	 * Starts as CANCEL, so a dialog closed without either button reports CANCEL.
	 */
	private Action action = Action.CANCEL;

	public EditExpressionDialog(JFrame parent, boolean modal, String title)
	{
		super(parent, title, modal);
		// Hiding keeps the typed text and the instance for reuse. Closing by the window frame does
		// not call close, so action stays at the CANCEL set when the dialog was shown.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		txtExpression = new JTextArea(4, 40);
		txtExpression.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		txtExpression.setLineWrap(true);

		txtSyntax = new JTextArea();
		txtSyntax.setEditable(false);
		txtSyntax.setOpaque(false);

		JPanel exprPanel = new JPanel(new BorderLayout(4, 4));
		exprPanel.add(new JLabel("Expression:"), BorderLayout.NORTH);
		exprPanel.add(new JScrollPane(txtExpression), BorderLayout.CENTER);
		JScrollPane syntaxPane = new JScrollPane(txtSyntax);
		syntaxPane.setPreferredSize(new Dimension(400, 180));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, exprPanel, syntaxPane);

		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close(Action.OK);
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close(Action.CANCEL);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(split, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}

	public void setExpressionString(String expr)
	{
		txtExpression.setText(expr);
	}
	public String getExpressionString() { return txtExpression.getText(); }
	/**
	 * CANCEL unless the dialog was last closed with OK.
	 */
	public Action getAction() { return action; }

	/**
	 * Each showing starts from CANCEL, so an instance reused after an OK still reports CANCEL if
	 * the frame closes it. The help text is re-read every time, and a missing entry shows as
	 * empty.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			action = Action.CANCEL;
			String syntax = Globals.gUIManager.getUserInterface().getString(STR_EXPRESSION_SYNTAX_DESCRIPTION);
			txtSyntax.setText(syntax != null ? syntax : "");
			// Puts the caret at the start so the help text opens scrolled to the top.
			txtSyntax.setCaretPosition(0);
			txtExpression.requestFocusInWindow();
		}
		super.setVisible(visible);
	}

	private void close(Action action)
	{
		// action is set before hiding, so when a modal setVisible(true) returns, getAction already
		// gives the button's result.
		this.action = action;
		setVisible(false);
	}
}
