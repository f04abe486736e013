package monitor.architecture.generic.ui.breakpoint;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.table.AbstractTableModel;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.SourceBreakpoint;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;

/**
 * Table model for breakpoint tables.
 */
public class BreakpointTableModel extends AbstractTableModel implements BreakpointListener, SessionListener {
	/**
	 * The breakpoints shown in this table, sorted.
	 */
	protected Breakpoint[] breakpoints;
	
	/**
	 * Indicates when the user is in the process of adding a new breakpoint.  When this
	 * flag is true, there will be an additional "new" row appended to the table's contents.
	 */
	protected boolean addingNew;
	
	/**
	 * If true, edits will be allowed.
	 */
	protected boolean allowEdits;
	
	/**
	 * The type of breakpoints that will be shown in the table.
	 */
	protected final BreakpointTypes type;
	
	/**
	 * Set while a value is being applied so that re-entrant calls to setValueAt() are ignored.
	 */
	protected boolean setValueLocked;
	
	/**
	 * The name of the breakpoint type for the current platform.
	 */
	protected String typeName;
	
	/**
	 * List of columns, where each entry is the column ID.  Positive numbers are reserved
	 * for platform-specific breakpoint columns.  Negative numbers should correspond to
	 * one of the constants that start with "COL_" in this file.
	 */
	protected final int[] columnList;
	
	/**
	 * Special column ID indicating a checked checkbox indicating if the breakpoint is enabled or not.
	 */
	public static final int COL_ENABLED = -1;
	
	/**
	 * Special column ID indicating the address value for the breakpoint type.
	 */
	public static final int COL_ADDRESS = -2;
	
	/**
	 * Special column ID indicating the condition expression.
	 */
	public static final int COL_CONDITION = -3;
	
	/**
	 * Special column ID indicating the file name of the breakpoint's assembly-bound code
	 * context.
	 */
	public static final int COL_FILE_NAME = -4;
	
	/**
	 * Special column ID indicating the line number of the breakpoint's assembly-bound code
	 * context.
	 */
	public static final int COL_LINE_NUMBER = -5;
	
	/**
	 * Creates the breakpoint table for a specific breakpoint type.
	 * 
	 * @param type
	 * 		The type of breakpoints displayed in the table.
	 * @param columnList
	 * 		List of columns, where each entry is numerical value that can be a resource ID, special negative ID,
	 * 		or a positive platform-defined column ID.
	 */
	public BreakpointTableModel(BreakpointTypes type, int[] columnList) {
		this.type = type;
		// Table column positions are positions in this array; the array is kept, not copied.
		this.columnList = columnList;
		
		setValueLocked = false;
		
		// Register this table model with the debugging session manager for session listening.
		Globals.gDebuggingSessionManager.addSessionListener(this);

		// Filled from the current debugger if one exists, otherwise empty. This does not subscribe
		// to breakpoint changes; that only happens in onSessionStart().
		updateBreakpointList();
	}
	
	/**
	 * Gets the index of a column in the table view based on its unique ID.
	 * 
	 * @param colId
	 * 		The column ID.  A special value is a negative ID that corresponds to one of the COL_* constants,
	 * 		while a positive value corresponds to a resource ID specified in this class' constructor.
	 * @return
	 * 		Returns the index of the column in the table view or -1 if the column ID could not be found.  Note
	 * 		that the displayed column index may differ from the view-independent index if the table view limits
	 * 		the number of displayed columns and defines a custom column ordering.
	 */
	public int getColumnIndex(int colId) {
		// Find the column with the corresponding resource ID.
		for (int i=0; i<columnList.length; i++)
			if (columnList[i] == colId) return i;
		
		// Couldn't find it, so return an invalid index.
		return -1;
	}
	
	/**
	 * Gets the type of breakpoints shown in the table.
	 * 
	 * @return
	 * 		Returns the type of breakpoints shown in the table.
	 */
	public BreakpointTypes getBreakpointType() {
		return type;
	}
	
	@Override
	public int getColumnCount() {
		return columnList.length;
	}
	
	@Override
	public String getColumnName(int index) {
		switch(columnList[index]) {
		case COL_ENABLED:
			return " ";
		case COL_ADDRESS:
			return "Address";
		case COL_CONDITION:
			return "Condition";
		default:
			return getNonEditableColumnName(columnList[index]);
		}
	}
	
	/**
	 * Gets the name of a column that is not editable by this class.  The default implementation
	 * returns an empty string.  This should be overridden if there are non-editable columns;
	 * otherwise there will be columns with an empty name.
	 * 
	 * @param id
	 * 		The ID of the column.  This is one of the resource IDs from the column list given
	 * 		in the constructor, and they should be zero or positive.  Negative values are reserved
	 * 		for columns that are editable by this class.
	 * @return
	 * 		Returns the name of the column.
	 */
	protected String getNonEditableColumnName(int id) {
		return "";
	}

	@Override
	public int getRowCount() {
		// One extra row is counted while a new breakpoint is being entered, e.g. 3 breakpoints
		// give 4 rows, the last with index 3.
		int count = (breakpoints != null)?(breakpoints.length):(0);
		if (addingNew) count++;
		return count;
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		// While addingNew is set, any row at or past the end of the array is the pending new row;
		// it shows as enabled with no address or condition.
		boolean newBreakpoint = addingNew && (row >= breakpoints.length);
		
		switch(columnList[col]) {
		case COL_ENABLED:
			if (newBreakpoint) return true;
			return breakpoints[row].isEnabled();
		case COL_ADDRESS:
			if (newBreakpoint) return null;
			return breakpoints[row].getAddress();
		case COL_CONDITION:
			if (newBreakpoint) return null;
			return breakpoints[row].getCondition();
		default:
			// Subclasses receive a null breakpoint for the pending new row.
			return getNonEditableValueAt((newBreakpoint)?(null):(breakpoints[row]), columnList[col]);
		}
	}
	
	/**
	 * Gets the value of a column that is not editable by this class.  This should be overridden
	 * if there are non-editable columns.
	 * 
	 * @param breakpoint
	 * 		The breakpoint whose value corresponds to a non-editable column.  If a row corresponds
	 * 		to a region for adding a new breakpoint, this value will be null.
	 * @param colId
	 * 		The ID of the column.  This is one of the resource IDs from the column list given
	 * 		in the constructor, and they should be zero or positive.  Negative values are reserved
	 * 		for columns that are editable by this class.
	 * @return
	 * 		Returns the value of the column.  The default implementation returns null.
	 */
	protected Object getNonEditableValueAt(Breakpoint breakpoint, int colId) {
		return null;
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		// Guards against re-entry while a value is applied: breakpoint changes made below can
		// raise listener events that rebuild the breakpoint array and refresh the table while this
		// call is still running.
		if (setValueLocked) return;
		setValueLocked = true;
		try {
		
		switch(columnList[col]) {
		case COL_ENABLED:
			if (addingNew && row >= breakpoints.length) break;
			try {
				// Get the breakpoint at the row.
				Breakpoint breakpoint = breakpoints[row];
				
				// Set the breakpoint's enabled status.
				Boolean enabled = (Boolean)value;
				// The local reference stays valid even if a listener event replaces the
				// breakpoints array during this call.
				breakpoint.setEnabled(enabled);
	
				// Show/hide the breakpoint in the source code if this is a source breakpoint.
				if (breakpoint instanceof SourceBreakpoint) {
					if (enabled)
						Globals.gDebuggingSessionManager.getSourceBreakpointManager().showBreakpoint(breakpoint.getAddress());
					else Globals.gDebuggingSessionManager.getSourceBreakpointManager().hideBreakpoint(breakpoint.getAddress());
				}
			} catch (DebuggerException e) {
				// Register the error.
				Logger.error("ERROR: Could not set enabled status of breakpoint. (" + e + ")");
			}
			break;
		case COL_ADDRESS:
			String addressStr = (String)value;
			
			// Parse the address string.
			BigInteger address = null;
			boolean valid = false;
			// An empty string leaves valid false: nothing is added, and an existing breakpoint
			// keeps its address.
			if (addressStr.length() > 0) {
				try {
					address = Globals.gProject.arch.convertStringToMemoryAddressValue(addressStr, NumberFormat.UNSIGNED_HEXADECIMAL);
					// Accepted range is zero up to getMaxMemoryAddress() inclusive; out-of-range
					// and unparsable input get the same message.
					if (address.signum() < 0 || address.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0)
						Logger.error("ERROR: Address '" + addressStr + "' is not in the address space.");
					else valid = true;
				} catch (NumberFormatException e) {
					Logger.error("ERROR: Address '" + addressStr + "' is not in the address space.");
				}
			}

			// Get a handle to the breakpoints manager for the debugger.
			Breakpoints breakpointsMng = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints();
			
			// Editing the extra row ends adding mode whether or not a breakpoint was added, so an
			// empty or rejected address just removes the row. An added breakpoint appears through
			// the onBreakpointAdded refresh.
			if (addingNew && row >= breakpoints.length) {
				// We were in the process of adding a new breakpoint.
				
				// If we have a valid address, add the breakpoint.
				if (valid) {
					// Add the breakpoint.
					try {
						breakpointsMng.addBreakpoint(type, address);
					} catch (BreakpointAddressException e) {
						// Register the error.
						Logger.error("ERROR: Address '" + addressStr + "' does not meet alignment requirements.");
					} catch (DebuggerException e) {
						// Register the error.
						Logger.error("ERROR: Could not add breakpoint.");
					}
				}
				
				// Indicate we are not adding anymore.
				addingNew = false;

				// Update the display of the table.
				fireTableDataChanged();
			} else {
				// User was modifying an existing breakpoint.
				if (valid) {
					// The address string has a valid value.

					// Does the breakpoint's address need to be changed?
					Breakpoint oldBreakpoint = breakpoints[row];
					// An unchanged address is a no-op: nothing is replaced and the table is not
					// refreshed.
					if (!oldBreakpoint.getAddress().equals(address)) {
						// Disable the old breakpoint.
						boolean enabled = oldBreakpoint.isEnabled();
						try {
							// Moving an address means disable old, add new, copy the enabled
							// state, remove old. The old breakpoint goes last so that on any
							// failure it still exists and is set back to its previous enabled
							// state below.
							oldBreakpoint.setEnabled(false);
							
							// Add the breakpoint at the new address.
							Breakpoint newBreakpoint = breakpointsMng.addBreakpoint(type, address);
							
							// Apply the enabled state from the old breakpoint.
							newBreakpoint.setEnabled(enabled);
							
							// Remove the old breakpoint.
							breakpointsMng.removeBreakpoint(oldBreakpoint);
						} catch (BreakpointAddressException e) {
							// Register the error.
							Logger.error("ERROR: Address '" + addressStr + "' does not meet alignment requirements.");
							
							// Restore original enabled state of old breakpoint.
							try {
								// Errors while restoring are ignored; the original failure has
								// already been logged.
								oldBreakpoint.setEnabled(enabled);
							} catch (DebuggerException e1) {}
						} catch (DebuggerException e) {
							// Register the error.
							Logger.error("ERROR: Could not change breakpoint address.");
							
							// Restore original enabled state of old breakpoint.
							try {
								oldBreakpoint.setEnabled(enabled);
							} catch (DebuggerException e1) {}
						}
						
						// Update the display of the table.
						fireTableDataChanged();
					} /* if (!oldBreakpoint.getAddress().equals(address)) */
				} /* if (valid) */
			} /* if (addingNew && row >= breakpoints.length) */
			break;
		case COL_CONDITION:
			// The condition is changed in place on the breakpoint's existing expression; no
			// breakpoint is replaced.
			String conditionStr = (String)value;
			if (addingNew && row >= breakpoints.length) break;
			
			// Set the condition expression string.
			breakpoints[row].getCondition().setExpressionString(conditionStr);
			
			// Update the display of the table.
			fireTableDataChanged();
			break;
		default:
			// Subclass columns are never editable per isCellEditable, so this is reached only if
			// setValueAt is called for one anyway.
			throw new IllegalStateException("Attempting to set value of a non-editable column.");
		}
		
		} finally {
			setValueLocked = false;
		}
	}
	
	@Override
	public Class<?> getColumnClass(int col) {
		switch(columnList[col]) {
		case COL_ENABLED:
			return Boolean.class;
		case COL_ADDRESS:
			return BigInteger.class;
		case COL_CONDITION:
			return Expression.class;
		default:
			return getNonEditableColumnClass(columnList[col]);
		}
	}
	
	/**
	 * Gets the data type of a column that is not editable by this class.  The default implementation
	 * returns Object.class.  This should be overridden if there are non-editable columns.
	 * 
	 * @param id
	 * 		The ID of the column whose data type is being sought.
	 * @return
	 * 		Returns the data type for a column.
	 */
	protected Class<?> getNonEditableColumnClass(int id) {
		return Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		switch(columnList[col]) {
		case COL_ENABLED:
		case COL_ADDRESS:
		case COL_CONDITION:
			// Only the three built-in columns can be edited, and only after setAllowEdits(true);
			// the flag starts false.
			return allowEdits;
		default:
			return false;
		}
	}

	@Override
	public void onSessionPreStart() {
		// Get the platform-specific name of the breakpoint type.
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		// Relies on the session manager firing this only after a debugger has been created.
		typeName = debugger.getBreakpointTypeName(type);
	}
	
	@Override
	public void onSessionStart() {
		// Watch the list of breakpoints for changes.
		Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().addBreakpointListener(this);

		// Update this table's list of breakpoints.
		updateBreakpointList();
	}
	
	@Override
	public void onSessionPreEnd() {}
	
	@Override
	public void onSessionEnd() {
		// Stop watching the breakpoints.
		Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpointListener(this);
	}
	
	@Override
	public void onSessionClear() {
		// Update the breakpoint table.
		updateBreakpointList();
	}

	@Override
	public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint argBreakpoint) {
		// Events for other breakpoint types are ignored; for this type the whole list is rebuilt
		// and re-sorted rather than patched.
		if (argBreakpoint.getType() == type)
			updateBreakpointList();
	}
	
	@Override
	public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint argBreakpoint) {
		if (argBreakpoint.getType() == type)
			updateBreakpointList();
	}
	
	@Override
	public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint argBreakpoint) {
		if (argBreakpoint.getType() == type)
			updateBreakpointList();
	}
	
	/**
	 * Sets whether edits are allowed or not.
	 * 
	 * @param allowEdits
	 * 		Whether edits are allowed or not.  If true, edits are allowed.
	 */
	public void setAllowEdits(boolean allowEdits) {
		this.allowEdits = allowEdits;
	}
	
	/**
	 * Gets a reference to the breakpoint at a row. 
	 * 
	 * @param row
	 * 		Index of the breakpoint whose reference is sought.
	 * @return
	 * 		Returns a reference to the breakpoint at a row or null if the row is past the end of the list.
	 * 		If there is a new row, such as when it is being edited, a null will be returned for that row index.
	 */
	public Breakpoint getBreakpoint(int row) {
		if (row < breakpoints.length)
			return breakpoints[row];
		return null;
	}
	
	/**
	 * Adds a new breakpoint.
	 * 
	 * @return
	 * 		Returns the row index where the new breakpoint will be added.
	 */
	public int addNewBreakpoint() {
		// Taken before the flag is set, so it is the index of the new row: with 3 breakpoints this
		// returns 3.
		int rowIndex = getRowCount();
		addingNew = true;
		fireTableDataChanged();
		return rowIndex;
	}

	/**
	 * Should be called when editing for a new breakpoint is canceled, such as by pressing
	 * Escape while editing the address or condition of a new breakpoint.  This will make
	 * sure the new row of the table is removed again.
	 */
	public void editingCanceled() {
		// Check if new row should be hidden again.
		if (addingNew) {
			// No breakpoint was created and the user is canceling out of the editing, so it should be canceled.
			addingNew = false;
			
			// Update the display of the table.
			fireTableDataChanged();
		}
	}

	/**
	 * Updates the breakpoint list.  Use this when the breakpoint list is known to have changed.
	 * If there is no debugger connected, it just sets the list to empty.
	 */
	protected void updateBreakpointList() {
		// Assume the breakpoint list is empty.
		breakpoints = null;
		
		// Get the debugger being used.
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();

		// Make sure there is a debugger.
		if (debugger != null) {
			// Build an array from the list of breakpoints.
			Collection<Breakpoint> colBreakpoints = debugger.getBreakpoints().getBreakpoints(type);
			// A snapshot of the debugger's collection, so later changes reach the table only
			// through the next update. Sorting uses Breakpoint's natural ordering.
			breakpoints = colBreakpoints.toArray(new Breakpoint[colBreakpoints.size()]);
			
			// Sort the breakpoints.
			Arrays.sort(breakpoints);
		} else breakpoints = new Breakpoint[0];
		
		// Update the table's data.
		fireTableDataChanged();
	}
}
