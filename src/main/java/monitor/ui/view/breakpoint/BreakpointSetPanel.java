package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigInteger;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Displays the breakpoints of one type in a table (enabled, address, condition) and lets the
 * user add, edit, enable and remove them while a session runs and no debug action is in progress.
 * Laid out like RunUntilPanel: expand/collapse button and description above the table.
 */
@SuppressWarnings("serial")
public class BreakpointSetPanel extends JPanel implements TableModelListener, SessionListener, DebugEventListener {

	//
	// INSTANCE MEMBERS
	//

	// The type of breakpoints shown in this panel
	protected final BreakpointTypes type;

	// Description label and expand/collapse button
	protected JLabel lblDescription;
	protected ExpandCollapseButton btnExpandCollapse;

	// Breakpoint table
	protected Table table;
	protected BreakpointTableModel tableModel;

	// Table location where the body popup menu was opened
	protected Point popupMenuPoint;

	// Popup menu items
	protected JMenuItem menuItemHeaderAdd;
	protected JMenuItem menuItemBodyAdd;
	protected JMenuItem menuItemRemove;

	// The popup menu built by createTableBodyPopupMenu
	private JPopupMenu tableBodyPopupMenu;

	//
	// CONSTRUCTOR
	//

	/**
	 * Constructs a BreakpointSetPanel.
	 *
	 * @param type the type of breakpoint to be handled by this panel
	 */
	public BreakpointSetPanel(BreakpointTypes type) {
		this.type = type;

		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", Font.PLAIN, 12));
		initLayout();

		btnExpandCollapse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleTableVisibility();
			}
		});

		// Create the model; the subclass decides its columns.
		tableModel = createTableModel();
		table.setModel(tableModel);
		tableModel.addTableModelListener(this);
		initTable();

		// Popup menus
		createMenuItems();
		JPopupMenu headerPopupMenu = new JPopupMenu();
		new MenuBuilder(headerPopupMenu).addMenuItem(menuItemHeaderAdd);
		table.getTableHeader().setComponentPopupMenu(headerPopupMenu);

		createTableBodyPopupMenu();
		tableBodyPopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Remember where the menu was opened, in table coordinates.
				popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
				SwingUtilities.convertPointFromScreen(popupMenuPoint, table);
				int row = table.rowAtPoint(popupMenuPoint);
				menuItemRemove.setEnabled(allowEdits() && row >= 0 && tableModel.getBreakpoint(row) != null);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		table.setComponentPopupMenu(tableBodyPopupMenu);

		// Delete removes the selected breakpoint.
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE && !table.isEditing() && allowEdits())
					removeBreakpointOnRow(table.getSelectedRow());
			}
		});

		setAllowEdits(false);
		Globals.gDebuggingSessionManager.addSessionListener(this);
	}

	//
	// PUBLIC MEMBERS
	//

	/**
	 * Sets the description shown above the table.
	 *
	 * @param description the description to be set
	 */
	public void setDescription(String description) {
		lblDescription.setText(description);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Columns grow with their contents.
		for (int i = 0; i < tableModel.getColumnCount(); ++i)
			table.sizeColumnToFit(i, false);
	}

	/**
	 * Adds a new row to the table and starts editing its address.
	 */
	public void addBreakpoint() {
		if (!allowEdits())
			return;
		final int row = tableModel.addNewBreakpoint();
		final int addrCol = tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS);
		if (table.editCellAt(row, addrCol)) {
			Component editor = table.getEditorComponent();
			if (editor != null)
				editor.requestFocusInWindow();
		}
	}

	//
	// SessionListener INTERFACE METHODS
	//

	@Override
	public void onSessionPreStart() {
		// A panel the breakpoint view has dropped stops listening, together with its model.
		if (getParent() == null) {
			Globals.gDebuggingSessionManager.removeSessionListener(this);
			Globals.gDebuggingSessionManager.removeSessionListener(tableModel);
		}
	}

	@Override
	public void onSessionStart() {
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
		setAllowEdits(true);
	}

	@Override
	public void onSessionPreEnd() {
	}

	@Override
	public void onSessionEnd() {
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
		setAllowEdits(false);
	}

	@Override
	public void onSessionClear() {
		setAllowEdits(false);
	}

	//
	// DebugEventListener INTERFACE METHODS
	//

	@Override
	public void onDebugActionStart(Debugger debugger) {
		setAllowEdits(false);
	}

	@Override
	public void onDebugActionEnd(Debugger debugger) {
		setAllowEdits(true);
	}

	@Override
	public void onSingleStepStart(Debugger debugger) {
	}

	@Override
	public void onSingleStepEnd(Debugger debugger) {
	}

	@Override
	public void onContinueStart(Debugger debugger) {
	}

	@Override
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
	}

	@Override
	public void onStepIntoStart(Debugger debugger) {
	}

	@Override
	public void onStepIntoEnd(Debugger debugger) {
	}

	@Override
	public void onStepOverStart(Debugger debugger) {
	}

	@Override
	public void onStepOverEnd(Debugger debugger) {
	}

	@Override
	public void onStepOutStart(Debugger debugger) {
	}

	@Override
	public void onStepOutEnd(Debugger debugger) {
	}

	@Override
	public void onSystemReset(Debugger debugger) {
	}

	//
	// OTHER METHODS
	//

	/**
	 * Creates the table model. The default shows the enabled, address and condition columns.
	 */
	protected BreakpointTableModel createTableModel() {
		return new BreakpointTableModel(type, new int[] {
				BreakpointTableModel.COL_ENABLED,
				BreakpointTableModel.COL_ADDRESS,
				BreakpointTableModel.COL_CONDITION
		});
	}

	/**
	 * Installs the renderers and editors of the address and condition columns and sizes the
	 * columns.
	 */
	protected void initTable() {
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		int addrCol = tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS);
		if (addrCol >= 0) {
			table.getColumnModel().getColumn(addrCol).setCellRenderer(new AddressCellRenderer());
			AddressCellEditor addrEditor = new AddressCellEditor();
			// Escape on the new row's address drops the row again.
			addrEditor.addCellEditorListener(new CellEditorListener() {
				@Override
				public void editingStopped(ChangeEvent e) {
				}

				@Override
				public void editingCanceled(ChangeEvent e) {
					tableModel.editingCanceled();
				}
			});
			table.getColumnModel().getColumn(addrCol).setCellEditor(addrEditor);
		}

		int condCol = tableModel.getColumnIndex(BreakpointTableModel.COL_CONDITION);
		if (condCol >= 0) {
			table.getColumnModel().getColumn(condCol).setCellRenderer(new ExpressionCellRenderer());
			table.getColumnModel().getColumn(condCol).setCellEditor(new ExpressionCellEditor("Breakpoint Condition"));
		}

		for (int i = 0; i < tableModel.getColumnCount(); ++i)
			table.sizeColumnToFit(i);
	}

	/**
	 * Creates the popup menu of the table body ("Add", "Remove"). Subclasses add their items to the
	 * returned builder.
	 */
	protected MenuBuilder createTableBodyPopupMenu() {
		tableBodyPopupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(tableBodyPopupMenu);
		menuBuilder.addMenuItem(menuItemBodyAdd);
		menuBuilder.addMenuItem(menuItemRemove);
		return menuBuilder;
	}

	/**
	 * Expands or collapses the table.
	 */
	protected void toggleTableVisibility() {
		table.setVisible(!table.isVisible());
		table.getTableHeader().setVisible(table.isVisible());
		btnExpandCollapse.setDrawExpand(!table.isVisible());
	}

	/**
	 * Removes the breakpoint shown on a row; rows without a breakpoint are ignored.
	 */
	protected void removeBreakpointOnRow(int row) {
		Breakpoint breakpoint = row >= 0 ? tableModel.getBreakpoint(row) : null;
		if (breakpoint != null) {
			try {
				Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpoint(breakpoint);
			} catch (DebuggerException e) {
				Logger.error("ERROR: Could not remove breakpoint. (" + e + ")");
			}
		}
	}

	private boolean allowEdits() {
		return menuItemBodyAdd.isEnabled();
	}

	private void setAllowEdits(boolean allowEdits) {
		if (!allowEdits && table.isEditing())
			table.getCellEditor().cancelCellEditing();
		tableModel.setAllowEdits(allowEdits);
		menuItemHeaderAdd.setEnabled(allowEdits);
		menuItemBodyAdd.setEnabled(allowEdits);
		menuItemRemove.setEnabled(allowEdits);
		table.repaint();
	}

	private void createMenuItems() {
		ActionListener add = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addBreakpoint();
			}
		};
		menuItemHeaderAdd = new JMenuItem("Add");
		menuItemHeaderAdd.addActionListener(add);
		menuItemBodyAdd = new JMenuItem("Add");
		menuItemBodyAdd.addActionListener(add);
		menuItemRemove = new JMenuItem("Remove");
		menuItemRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeBreakpointOnRow(table.rowAtPoint(popupMenuPoint));
			}
		});
	}

	/**
	 * Initializes this component's layout (the same as RunUntilPanel's).
	 */
	private void initLayout() {
		lblDescription = new JLabel();
		btnExpandCollapse = new ExpandCollapseButton();
		table = new Table();

		JTableHeader tableHeader = table.getTableHeader();
		table.setFont(getFont());
		tableHeader.setReorderingAllowed(false);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);

		// The button is a square of the (odd) label height; the table is indented by the same.
		FontMetrics descrFontMetrics = lblDescription.getFontMetrics(lblDescription.getFont());
		int height = descrFontMetrics.getHeight() | 0x01;

		GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup()
				.add(btnExpandCollapse, height, height, height)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		GroupLayout.ParallelGroup horzTableParGroup = layout.createParallelGroup()
				.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

		GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup()
				.add(height, height, height)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(horzTableParGroup);

		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup().add(horzTopSeqGroup).add(horzBotSeqGroup))
				.addContainerGap());

		GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup()
				.add(btnExpandCollapse, height, height, height);

		GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup()
				.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.UNRELATED)
				.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		layout.setVerticalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup().add(vertLeftSeqGroup).add(vertRightSeqGroup))
				.addContainerGap());
	}

	//
	// HELPER CLASSES
	//

	/**
	 * Shows a breakpoint address in hexadecimal with prefix; the new row's null address is blank.
	 */
	protected static class AddressCellRenderer extends DefaultTableCellRenderer {
		@Override
		protected void setValue(Object value) {
			setText(value != null
					? Globals.gProject.arch.convertMemoryAddressValueToString((BigInteger)value, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
					: "");
		}
	}

	/**
	 * Edits an address as hexadecimal text without prefix. The value handed to the model is the
	 * String, which the model parses.
	 */
	protected static class AddressCellEditor extends DefaultCellEditor {
		public AddressCellEditor() {
			super(new JTextField());
			setClickCountToStart(2);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JTextField field = (JTextField)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			field.setFont(table.getFont());
			field.setText(value != null
					? Globals.gProject.arch.convertMemoryAddressValueToString((BigInteger)value, NumberFormat.UNSIGNED_HEXADECIMAL, true, false)
					: "");
			return field;
		}
	}
}
