package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A "Run" button in a table cell, used as both renderer and editor. Clicking it fires the action
 * listeners and ends editing. The button is enabled while the model says the cell is editable.
 */
@SuppressWarnings("serial")
public class ButtonCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

	private final JButton rendererButton;
	private final JButton editorButton;

	public ButtonCell() {
		rendererButton = new JButton("Run");
		editorButton = new JButton("Run");
		editorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Editing ends first, so the table is back to plain rendering while the listeners run.
				stopCellEditing();
				fireActionPerformed(e);
			}
		});
	}

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int col) {
		rendererButton.setFont(table.getFont());
		rendererButton.setEnabled(table.getModel().isCellEditable(row, table.convertColumnIndexToModel(col)));
		return rendererButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int col) {
		editorButton.setFont(table.getFont());
		return editorButton;
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}

	private void fireActionPerformed(ActionEvent e) {
		for (ActionListener listener : listenerList.getListeners(ActionListener.class))
			listener.actionPerformed(e);
	}
}
