package monitor.ui.view.watch;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * Table model of the watch view over a shared, live list of watches. Column 0 is the expression
 * (editable while edits are allowed), column 1 the watch itself, drawn by WatchValueRenderer.
 */
@SuppressWarnings("serial")
public class WatchTableModel extends AbstractTableModel {

	private final List<Watch> watches;
	private boolean allowEdits;

	public WatchTableModel(List<Watch> watches) {
		this.watches = watches;
	}

	public void setAllowEdits(boolean allowEdits) {
		this.allowEdits = allowEdits;
	}

	@Override
	public int getRowCount() {
		return watches.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int col) {
		return col == 0 ? "Expression" : "Value";
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return col == 0 ? Expression.class : Watch.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		Watch watch = watches.get(row);
		return col == 0 ? watch.getExpression() : watch;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == 0 && allowEdits;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (col == 0) {
			Watch watch = watches.get(row);
			watch.getExpression().setExpressionString((String)value);
			watch.update(true);
			fireTableRowsUpdated(row, row);
		}
	}
}
