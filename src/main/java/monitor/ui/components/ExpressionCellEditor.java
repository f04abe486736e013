/*
 * Edits a table cell that holds an Expression by showing an Edit... button. The button opens a
 * dialog at the mouse pointer, and the edited text becomes the editor value.
 * getTableCellEditorComponent loads the cell's expression string first; the button then runs
 * startEdit, which commits or cancels the table edit according to the dialog result.
 */
package monitor.ui.components;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import monitor.architecture.generic.debugger.expression.Expression;
import monitor.globals.Globals;
import monitor.ui.UIManager;
import monitor.ui.dialogs.EditExpressionDialog;

public class ExpressionCellEditor extends AbstractCellEditor implements TableCellEditor
{
	protected JButton btnEdit;
	protected EditExpressionDialog editDlg;
	protected String exprStr, title;

	public ExpressionCellEditor(String title)
	{
		this.title = title;
		btnEdit = new JButton();
		btnEdit.setText("Edit...");
		btnEdit.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					startEdit();
				}
			});
	}

	public Object getCellEditorValue() { return exprStr; }

	/**
	 * value must be an Expression, or the cast throws. The editor value is the expression string,
	 * not an Expression.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
	{
		exprStr = ((Expression)value).getExpressionString();
		return btnEdit;
	}
	/**
	 * Mouse edits start only on a double click; keyboard and other events start editing at once.
	 */
	public boolean isCellEditable(EventObject e)
	{
		if (e instanceof MouseEvent)
			return ((MouseEvent)e).getClickCount() >= 2;
		return true;
	}

	public void startEdit()
	{
		// The dialog is created on the first edit, owned by the main window, and reused afterwards
		// with the current string reloaded each time.
		if (editDlg == null)
			editDlg = new EditExpressionDialog((JFrame)Globals.gUIManager.getComponentFactory().getComponent(UIManager.COMP_MAIN_WINDOW), true, title);
		MouseInfo.getPointerInfo().getLocation();

		editDlg.setExpressionString(exprStr);
		editDlg.setLocation(MouseInfo.getPointerInfo().getLocation());
		editDlg.setVisible(true);
		// The result is read after setVisible returns. Any result other than OK or CANCEL leaves
		// the cell still being edited.
		switch (editDlg.getAction())
		{
		case OK:
			exprStr = editDlg.getExpressionString();
			stopCellEditing();
			break;
		case CANCEL:
			cancelCellEditing();
			break;
		}
	}
}
