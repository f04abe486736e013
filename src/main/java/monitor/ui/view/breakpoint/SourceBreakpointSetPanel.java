package monitor.ui.view.breakpoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;
import monitor.ui.MenuBuilder;

/**
 * Displays the source breakpoints, with the file name and line number of each breakpoint's
 * address, and lets the user go to that source line.
 */
@SuppressWarnings("serial")
public class SourceBreakpointSetPanel extends BreakpointSetPanel {

	// Popup menu item to go to the breakpoint's source line
	protected JMenuItem menuItemGotoSource;

	public SourceBreakpointSetPanel(BreakpointTypes type) {
		super(type);
	}

	@Override
	protected BreakpointTableModel createTableModel() {
		return new SourceBreakpointTableModel(type, new int[] {
				BreakpointTableModel.COL_ENABLED,
				BreakpointTableModel.COL_ADDRESS,
				BreakpointTableModel.COL_FILE_NAME,
				BreakpointTableModel.COL_LINE_NUMBER,
				BreakpointTableModel.COL_CONDITION
		});
	}

	@Override
	protected MenuBuilder createTableBodyPopupMenu() {
		MenuBuilder menuBuilder = super.createTableBodyPopupMenu();

		menuItemGotoSource = new JMenuItem("Goto source line");
		menuItemGotoSource.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				gotoSourceActionPerformed();
			}
		});
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuItemGotoSource);

		return menuBuilder;
	}

	/**
	 * Shows the source line of the breakpoint on the row where the popup menu was opened.
	 */
	protected void gotoSourceActionPerformed() {
		int row = table.rowAtPoint(popupMenuPoint);
		Breakpoint breakpoint = row >= 0 ? tableModel.getBreakpoint(row) : null;
		FileLineNumPair pair = breakpoint != null ? getFileAndLineNumber(breakpoint) : null;
		if (pair != null)
			Globals.gUIManager.getUserInterface().getEditorView().goToFileAndLineNumber(pair.s_filepath, pair.line_num, 0, false);
	}

	/**
	 * @return the source file and line of a breakpoint's address, or null if unknown
	 */
	protected static FileLineNumPair getFileAndLineNumber(Breakpoint breakpoint) {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		SourceCode sourceCode = debugger != null ? debugger.getSourceCode() : null;
		return sourceCode != null ? sourceCode.getFileAndLineNumber(breakpoint.getAddress(), false) : null;
	}

	/**
	 * Table model that adds the file name and line number columns.
	 */
	protected static class SourceBreakpointTableModel extends BreakpointTableModel {

		public SourceBreakpointTableModel(BreakpointTypes breakpointType, int[] columnList) {
			super(breakpointType, columnList);
		}

		@Override
		protected String getNonEditableColumnName(int id) {
			switch (id) {
			case COL_FILE_NAME:
				return "File";
			case COL_LINE_NUMBER:
				return "Line";
			default:
				return super.getNonEditableColumnName(id);
			}
		}

		@Override
		protected Class<?> getNonEditableColumnClass(int id) {
			switch (id) {
			case COL_FILE_NAME:
				return String.class;
			case COL_LINE_NUMBER:
				return Integer.class;
			default:
				return super.getNonEditableColumnClass(id);
			}
		}

		@Override
		protected Object getNonEditableValueAt(Breakpoint breakpoint, int colId) {
			switch (colId) {
			case COL_FILE_NAME:
			case COL_LINE_NUMBER:
				// The new row and addresses without line information show empty cells.
				FileLineNumPair pair = breakpoint != null ? getFileAndLineNumber(breakpoint) : null;
				if (pair == null)
					return null;
				return colId == COL_FILE_NAME ? new File(pair.s_filepath).getName() : pair.line_num;
			default:
				return super.getNonEditableValueAt(breakpoint, colId);
			}
		}
	}
}
