/*
 * Renders the value column of the watch table. Each cell object is a Watch. Its value is turned
 * into text and drawn in red when the watch reports a change, otherwise in the table's colour. The
 * text is then handed to the default renderer as a plain string.
 */
package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Util;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;

/**
 * Used in watch table
 * 
 */
class WatchValueRenderer extends DefaultTableCellRenderer {

	public WatchValueRenderer() {
		super();

	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object watchObj,
			boolean isSelected, boolean hasFocus, int row, int col) {

		setFont(table.getFont());

		// Get watched object
		Watch watch = (Watch) watchObj;

		// Get value
		Object value = watch.getValue();

		// Set color
		setForeground(watch.hasChanged() ? Color.RED : table.getForeground());

		// Set value as text
		String text = null;
		if (value != null) {
			if (value instanceof BigInteger) {
				BigInteger numValue = (BigInteger) value;
				// This masks the value to the memory word width, so a negative value becomes its
				// unsigned bit pattern. For example, a word size of 2 gives the mask (1 << 16) - 1
				// = 0xFFFF, so -1 becomes 65535 before formatting.
				numValue = numValue.and(BigInteger.ONE.shiftLeft(
						Globals.gProject.arch.getMemoryWordSize() * 8).subtract(
						BigInteger.ONE));
				NumberFormat numberFormat = watch.getNumberFormat();
				// A watch with no chosen format (the Auto menu choice) is shown as signed decimal.
				if (numberFormat == null)
					numberFormat = NumberFormat.SIGNED_DECIMAL;
				text = Util.convertToString(numValue,
						Globals.gProject.arch.getMemoryWordSize(), numberFormat,
						numberFormat.getRadix() != 10, true);
			} else {
				text = value.toString();
			}
		} else {
			// A null value is shown as the text <error>.
			text = "<error>";
		}

		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus,
				row, col);
	}
	
}
