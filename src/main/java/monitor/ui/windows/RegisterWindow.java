/*
 * Shows the session debugger's registers as a two-column table of names and values and keeps the
 * table in step with the debugging session. The window registers only the inner table model with
 * the session manager. On session start the model attaches itself to the debugger and to its
 * Registers, on session end it detaches, and on session clear it drops the registers so the table
 * empties. Edits are possible only between debug actions, and the one number format field is read
 * both to display values and to parse typed ones.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.math.BigInteger;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;
import monitor.ui.docking.DockableWindow;

/**
 * The dockable "Registers" window: a table of the debugger's registers in the order of
 * Registers.getRegisterIDMap(). Values that changed in the last debug action are red. Editable
 * registers can be written while no debug action runs; the value is typed in the chosen number
 * format.
 */
@SuppressWarnings("serial")
public class RegisterWindow extends DockableWindow
{
	private final Table table;
	private final RegisterTableModel tableModel;
	/**
	 * Shared by getValueAt for display and by setValueAt for parsing, so a value is always typed
	 * in the format it is shown in.
	 */
	private NumberFormat numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;

	public RegisterWindow(String id)
	{
		super(id, "Registers");

		tableModel = new RegisterTableModel();
		table = new Table();
		table.setModel(tableModel);
		table.setFont(new Font("Monospaced", Font.PLAIN, 12));
		table.getTableHeader().setReorderingAllowed(false);
		// Columns keep their widths instead of stretching to the viewport; onSessionStart sizes
		// them to the new content.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Column 1 is the value column, the only one ValueRenderer colours.
		table.getColumnModel().getColumn(1).setCellRenderer(new ValueRenderer());

		JPopupMenu popupMenu = new JPopupMenu();
		NumberFormatPopupMenu formatMenu = new NumberFormatPopupMenu(popupMenu)
		{
			@Override
			protected void numberFormatSelected(int radix, boolean signed)
			{
				numberFormat = NumberFormat.fromParameters(radix, signed);
				// Redraws every row because each value string depends on the format.
				tableModel.fireTableDataChanged();
			}
		};
		formatMenu.selectNumberFormat(numberFormat);
		// Set on the scroll pane too, so a right click on the empty viewport below the last row
		// also opens the menu.
		table.setComponentPopupMenu(popupMenu);

		JPanel panel = new JPanel(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setComponentPopupMenu(popupMenu);
		panel.add(scrollPane, BorderLayout.CENTER);
		setContentPanel(panel);

		// Only the session link is made here; the debugger and register listeners are attached per
		// session in onSessionStart.
		Globals.gDebuggingSessionManager.addSessionListener(tableModel);
	}

	/**
	 * Rows of the register table. Listens to the session, the debugger and the registers.
	 */
	private class RegisterTableModel extends AbstractTableModel implements SessionListener, DebugEventListener, RegisterListener
	{
		// Registers of the session, or null outside one
		private Registers registers;
		/**
		 * False outside a session and while a debug action runs.
		 */
		private boolean allowEdits;

		@Override
		public int getRowCount() { return registers != null ? registers.getRegisterIDMap().length : 0; }

		@Override
		public int getColumnCount() { return 2; }

		@Override
		public String getColumnName(int col) { return col == 0 ? "Register" : "Value"; }

		/**
		 * Rows follow the order of the ID map, so a row index is not a register ID;
		 * onRegisterValueChanged maps the other way with the index map.
		 */
		int getRegisterId(int row) { return registers.getRegisterIDMap()[row]; }

		boolean hasChanged(int row) { return registers.hasChanged(getRegisterId(row)); }

		@Override
		public Object getValueAt(int row, int col)
		{
			int regId = getRegisterId(row);
			if (col == 0)
				return registers.getName(regId);
			return Globals.gProject.arch.convertRegisterValueToString(registers.getValue(regId), numberFormat, true, true);
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			// All three must hold: the value column, no running action or ended session, and a
			// register the debugger marks editable.
			return col == 1 && allowEdits && registers.isEditable(getRegisterId(row));
		}

		/**
		 * Writes the typed value; the number format's prefix may be left out.
		 */
		@Override
		public void setValueAt(Object value, int row, int col)
		{
			// The sign is split off first so a prefix after it can be stripped. For example, with
			// a prefix "0x" the input " -0X1f " becomes "-1f" before conversion.
			String text = ((String)value).trim();
			boolean negative = text.startsWith("-");
			if (negative)
				text = text.substring(1);
			String prefix = numberFormat.getPrefix();
			// The match ignores case under Locale.ROOT; an empty prefix skips stripping.
			if (!prefix.isEmpty() && text.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
				text = text.substring(prefix.length());
			int regId = getRegisterId(row);
			try
			{
				BigInteger newValue = Globals.gProject.arch.convertStringToRegisterValue((negative ? "-" : "") + text, numberFormat);
				registers.setValue(regId, newValue);
			}
			catch (NumberFormatException e)
			{
				// Errors are only logged, and the cell shows the old value again.
				Logger.error("ERROR: '" + value + "' is not a valid value for register " + registers.getName(regId) + ".");
			}
			catch (DebuggerException e)
			{
				Logger.error("ERROR: Could not write register " + registers.getName(regId) + ". (" + e + ")");
			}
			// Runs whether or not the write succeeded, so the row always shows what the register
			// now holds.
			fireTableRowsUpdated(row, row);
		}

		// SessionListener

		public void onSessionPreStart() { }

		public void onSessionStart()
		{
			Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
			debugger.addDebugEventListener(this);
			registers = debugger.getRegisters();
			registers.addRegisterListener(this);
			allowEdits = true;
			// Fired before sizing so the column widths are measured against the new rows.
			fireTableDataChanged();
			for (int col = 0; col < 2; ++col)
				table.sizeColumnToFit(col);
		}

		public void onSessionPreEnd() { }

		public void onSessionEnd()
		{
			// The registers stay set, so the last values remain visible but read-only until
			// onSessionClear.
			Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
			if (registers != null)
				registers.removeRegisterListener(this);
			allowEdits = false;
			fireTableDataChanged();
		}

		public void onSessionClear()
		{
			// With registers null the row count is zero, so the table empties.
			registers = null;
			allowEdits = false;
			fireTableDataChanged();
		}

		// DebugEventListener

		public void onDebugActionStart(Debugger debugger)
		{
			// An open editor is dropped so no value is written while the target runs.
			if (table.isEditing())
				table.getCellEditor().cancelCellEditing();
			allowEdits = false;
		}

		public void onDebugActionEnd(Debugger debugger)
		{
			allowEdits = true;
			// The changed flags were renewed by the action.
			fireTableDataChanged();
		}

		public void onSingleStepStart(Debugger debugger) { }
		public void onSingleStepEnd(Debugger debugger) { }
		public void onContinueStart(Debugger debugger) { }
		public void onContinueEnd(Debugger debugger, boolean forcedHalt) { }
		public void onStepIntoStart(Debugger debugger) { }
		public void onStepIntoEnd(Debugger debugger) { }
		public void onStepOverStart(Debugger debugger) { }
		public void onStepOverEnd(Debugger debugger) { }
		public void onStepOutStart(Debugger debugger) { }
		public void onStepOutEnd(Debugger debugger) { }
		/**
		 * A reset can change any register, so the whole table is redrawn.
		 */
		public void onSystemReset(Debugger debugger) { fireTableDataChanged(); }

		// RegisterListener

		public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue)
		{
			// The index map turns a register ID into its row. Events from another Registers
			// object, or for IDs past the map, are ignored.
			int[] indexMap = registers.getRegisterIndexMap();
			if (registers == this.registers && regId < indexMap.length)
				fireTableRowsUpdated(indexMap[regId], indexMap[regId]);
		}
	}

	/**
	 * Draws changed values in red.
	 */
	private class ValueRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			// The red is applied over the selection colour too, so a changed value stays red in a
			// selected row.
			setForeground(tableModel.hasChanged(row) ? Color.RED : (isSelected ? table.getSelectionForeground() : table.getForeground()));
			return this;
		}
	}
}
