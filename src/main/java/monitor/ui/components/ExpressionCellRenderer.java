package monitor.ui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * Renders an Expression cell as its one-line text, in red when the expression does not parse.
 */
public class ExpressionCellRenderer extends DefaultTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Clears the colour a previous unparsed cell left behind.
		setForeground(null);
		if (!(value instanceof Expression))
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		Expression expr = (Expression)value;
		super.getTableCellRendererComponent(table, expr.getSingleLineExpressionString(), isSelected, hasFocus, row, column);
		if (!expr.isParsed())
			setForeground(Color.RED);
		return this;
	}
}
