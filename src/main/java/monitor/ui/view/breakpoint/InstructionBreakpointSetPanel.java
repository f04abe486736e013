package monitor.ui.view.breakpoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.JMenuItem;
import javax.swing.event.TableModelEvent;

import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.globals.Globals;
import monitor.ui.MenuBuilder;

/**
 * Displays the set of instruction breakpoints and provides capabilities
 * to manipulate the breakpoints.
 */
public class InstructionBreakpointSetPanel extends BreakpointSetPanel {

	//
	// INSTANCE MEMBERS
	//

	// Popup menu item (instance) to go to the breakpoint's instruction
	protected JMenuItem menuItemGotoInstr;

	//
	// CONSTRUCTOR
	//

	/**
	 * Constructs an InstructionBreakpointSetPanel with the default table model.
	 *
	 * @param type the type of breakpoint to be handled by this panel
	 */
	public InstructionBreakpointSetPanel(BreakpointTypes type) {
		super(type);
	}

	//
	// PUBLIC MEMBERS
	//

	@Override
	public void tableChanged(TableModelEvent e) {
		// The base handling runs first; the instruction column is then refitted after every
		// change, so edited or added rows stay fully visible.
		super.tableChanged(e);

		// Always resize instruction column
		int instrColIndex =
				tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		table.sizeColumnToFit(instrColIndex, true);
	}

	//
	// OTHER METHODS
	//

	@Override
	protected BreakpointTableModel createTableModel() {
		// Columns appear in the order of this array, with the instruction column third; the other
		// ids are resolved by BreakpointTableModel.
		return new InstructionBreakpointTableModel(type, new int[] {
				-1,
				-2,
				InstructionBreakpointTableModel.COL_INSTRUCTION,
				-3
		});
	}

	@Override
	protected void initTable() {
		super.initTable();

		// Add instruction cell renderer
		int instrColIndex =
				tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		// The renderer is registered for the Instruction column class, so every column of that
		// class in this table is drawn by it.
		this.table.setDefaultRenderer(
				tableModel.getColumnClass(instrColIndex),
				new InstructionCellRenderer());

		// This is the initial fit; tableChanged refits the column on every later model change.
		this.table.sizeColumnToFit(tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION));
	}

	@Override
	protected MenuBuilder createTableBodyPopupMenu() {
		// Let base class create table body popup menu
		MenuBuilder menuBuilder = super.createTableBodyPopupMenu();

		// Create breakpoint's instruction menu item
		menuItemGotoInstr = new JMenuItem("Goto instruction");
		menuItemGotoInstr.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				gotoInstructionActionPerformed();
			}
		});

		// Add menu items
		menuBuilder.addSeparator();
		// The separator sets this item apart from the items added by the base class.
		menuBuilder.addMenuItem(menuItemGotoInstr);

		return menuBuilder;
	}

	/**
	 * Moves the instruction display to the instruction of the selected
	 * breakpoint.
	 */
	protected void gotoInstructionActionPerformed() {
		// Get the breakpoint for the selected row
		int row = this.table.rowAtPoint(popupMenuPoint);
		// The row is taken from the point where the popup menu opened, not from the table
		// selection.
		Breakpoint breakpoint = tableModel.getBreakpoint(row);

		// If a breakpoint is defined, get its address
		if (breakpoint != null) {
			// Nothing happens unless the model returns a breakpoint for that row.
			BigInteger address = breakpoint.getAddress();

			// Scroll to instruction at address
			Globals.gUIManager.getUserInterface()
					.getInstructionDisplay()
					.displayInstruction(address);
		}
	}

	//
	// HELPER CLASSES
	//

	/**
	 * Table model for instruction breakpoints.
	 */
	protected static class InstructionBreakpointTableModel
	extends BreakpointTableModel {

		//
		// PUBLIC CONSTANTS
		//

		// Column ID for the instruction column
		public static final int COL_INSTRUCTION = 1;

		//
		// CONSTRUCTOR
		//

		/**
		 * Constructs an InstructionBreakpointTableModel with the specified
		 * columns.
		 *
		 * @param breakpointType the type of breakpoint handled by the new table
		 *                       model
		 * @param columnList     an array of column ids
		 */
		public InstructionBreakpointTableModel(BreakpointTypes breakpointType,
				int[] columnList) {
			super(breakpointType, columnList);
		}

		//
		// OTHER METHODS
		//

		@Override
		protected String getNonEditableColumnName(int id) {
			// Unknown ids fall through to the base model, so COL_INSTRUCTION must not equal any id
			// the base model uses.
			switch (id) {
			case COL_INSTRUCTION:
				return "Instruction";

			default:
				return super.getNonEditableColumnName(id);
			}
		}

		@Override
		protected Class<?> getNonEditableColumnClass(int id) {
			switch (id) {
			case COL_INSTRUCTION:
				return Instruction.class;

			default:
				return super.getNonEditableColumnClass(id);
			}
		}

		@Override
		protected Object getNonEditableValueAt(Breakpoint breakpoint,
				int colId) {
			switch (colId) {
			case COL_INSTRUCTION:
				// The cast requires the model to hold only InstructionBreakpoint objects; a null
				// breakpoint gives an empty cell.
				return breakpoint != null
						? ((InstructionBreakpoint) breakpoint).getInstruction()
								: null;

			default:
				return super.getNonEditableValueAt(breakpoint, colId);
			}
		}
	}
}
