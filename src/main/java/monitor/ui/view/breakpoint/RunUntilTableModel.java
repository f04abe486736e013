package monitor.ui.view.breakpoint;

import javax.swing.table.AbstractTableModel;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * Model of the one-row "Run until" table: column 0 is the halt condition, column 1 the run button.
 * Both are editable only while running is enabled.
 */
@SuppressWarnings("serial")
public class RunUntilTableModel extends AbstractTableModel {

	private final Expression haltCondition;
	private boolean enableRun;

	public RunUntilTableModel() {
		haltCondition = new Expression();
	}

	/** @param enableRun whether the condition may be edited and run */
	public void setEnableRun(boolean enableRun) {
		this.enableRun = enableRun;
		fireTableRowsUpdated(0, 0);
	}

	@Override
	public int getRowCount() {
		return 1;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int col) {
		return col == 0 ? "Halt condition" : " ";
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return col == 0 ? Expression.class : Object.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return col == 0 ? haltCondition : null;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return enableRun;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// The run column has no value; its editor only fires the run action.
		if (col == 0) {
			haltCondition.setExpressionString((String)value);
			fireTableCellUpdated(0, 0);
		}
	}
}
