package monitor.ui.components;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A JTable whose columns can be sized to fit their header and contents.
 */
public class Table extends JTable
{
	/** Space added to the widest renderer, in pixels. */
	private static final int COLUMN_MARGIN = 8;

	public void sizeColumnToFit(int col)
	{
		sizeColumnToFit(col, true);
	}

	/**
	 * Sets the column to the width of its widest header or cell renderer plus a margin. With
	 * allowShrink false the column only ever grows.
	 */
	public void sizeColumnToFit(int col, boolean allowShrink)
	{
		TableColumn column = getColumnModel().getColumn(col);
		int width = 0;

		TableCellRenderer headerRenderer = column.getHeaderRenderer();
		if (headerRenderer == null && getTableHeader() != null)
			headerRenderer = getTableHeader().getDefaultRenderer();
		if (headerRenderer != null)
		{
			Component c = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col);
			width = c.getPreferredSize().width;
		}
		for (int row = 0; row < getRowCount(); row++)
		{
			Component c = prepareRenderer(getCellRenderer(row, col), row, col);
			width = Math.max(width, c.getPreferredSize().width);
		}
		width += COLUMN_MARGIN + getIntercellSpacing().width;

		if (!allowShrink)
			width = Math.max(width, column.getWidth());
		column.setPreferredWidth(width);
		column.setWidth(width);
	}
}
