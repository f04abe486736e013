/*
 * Shows a table of user watch expressions and their values. The watches list is the same object
 * the WatchTableModel reads, so every add, remove or clear on the list is followed by a matching
 * fire call on the model. Session start subscribes the view to the debugger's debug events, memory
 * and registers, and enables the menus. Each memory or register change calls update(false) on
 * every watch. Debug action end, system reset, session start and session clear call update(true).
 * The popup menus add, remove and reformat watches, and they pick the row from the mouse position
 * recorded when the body menu opens.
 */
package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

/**
 * Watch view
 * 
 */
public class WatchView extends JPanel implements TableModelListener,
		SessionListener, DebugEventListener, MemoryListener, RegisterListener {
	/**
	 * Holds the table header and the table, laid out by initLayout; it is the scroll pane's
	 * viewport view.
	 */
	protected JPanel pnlContent;
	protected Table tblWatches;
	protected WatchTableModel tblModel;
	/**
	 * The same list instance is handed to the table model, so a row index is the list index.
	 */
	protected List<Watch> watches;
	/**
	 * The editor for column 0; addWatch starts it on each new row.
	 */
	protected ExpressionCellEditor exprCellEditor;
	/**
	 * The header and body menus each get their own Add item, because a Swing menu item can sit in
	 * only one menu at a time.
	 */
	protected JMenuItem menuItemHeaderAdd;
	protected JMenuItem menuItemBodyAdd;
	protected JMenuItem menuItemRemove;
	protected JMenu menuNumberFormat;
	/**
	 * Backs the Format submenu; the anonymous subclass in createMenuItems writes the chosen format
	 * into the watch under popupMenuPoint.
	 */
	protected NumberFormatPopupMenu numberFormatPopupMenu;
	/**
	 * The mouse position in table coordinates, captured when the body popup opens; Remove and
	 * Format both use it to find their row.
	 */
	protected Point popupMenuPoint;

	/** Creates new form WatchView */
	public WatchView() {
		// This must run first: it creates scrollPane, used below, and sets the font that the table
		// copies.
		initComponents();

		// The list must exist before the model is built from it.
		watches = new ArrayList<>();

		initLayout();
		scrollPane.setViewportView(pnlContent);
		scrollPane.getViewport().setBackground(getBackground());

		tblModel = new WatchTableModel(watches);
		tblModel.setAllowEdits(true);
		tblModel.addTableModelListener(this);

		// With auto-resize off, column widths come only from the sizeColumnToFit calls rather than
		// from the viewport width.
		tblWatches.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Set table font
		tblWatches.setFont(getFont());
		tblWatches.getTableHeader().setReorderingAllowed(false);

		// Set table model
		tblWatches.setModel(tblModel);

		// Set expression cell editor
		exprCellEditor = new ExpressionCellEditor("Edit watch expression");
		// Column 0 holds the editable expression and column 1 the value.
		tblWatches.getColumnModel().getColumn(0).setCellEditor(exprCellEditor);
		tblWatches.getColumnModel().getColumn(0)
				.setCellRenderer(new ExpressionCellRenderer());

		// Set cell renderers
		tblWatches.getColumnModel().getColumn(1)
				.setCellRenderer(new WatchValueRenderer());

		// Resize
		tblWatches.sizeColumnToFit(0);
		tblWatches.sizeColumnToFit(1);

		// Listen for key events on table
		tblWatches.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Delete removes the selected watch; with no selection the row is -1 and nothing
				// happens.
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					int selectedRow = tblWatches.getSelectedRow();
					if (selectedRow >= 0) {
						deleteWatchOnRow(selectedRow);
					}
				}
			}
		});

		// Add session listener
		Globals.gDebuggingSessionManager.addSessionListener(this);

		// Create popup menus
		createMenuItems();

		// Set header popup menu
		JPopupMenu tableHeaderPopupMenu = createTableHeaderPopupMenu();
		// The header menu offers only Add; the body menu also has Remove and Format.
		tblWatches.getTableHeader().setComponentPopupMenu(tableHeaderPopupMenu);

		// Set body popup menu
		JPopupMenu tableBodyPopupMenu = createTableBodyPopupMenu();
		tblWatches.setComponentPopupMenu(tableBodyPopupMenu);

		// Disable widgets
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);
		menuItemRemove.setEnabled(false);
		menuNumberFormat.setEnabled(false);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Both columns are refitted after every model change, including inserts, deletes and full
		// data refreshes.
		tblWatches.sizeColumnToFit(0, false);
		tblWatches.sizeColumnToFit(1, false);
	}

	// //////////////////////////////////////////////////////////////////////////
	// SessionListener methods ///////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onSessionPreStart() {
	}

	@Override
	public void onSessionStart() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		// onSessionEnd removes the same three listeners.
		debugger.addDebugEventListener(this);
		debugger.getMemory().addMemoryListener(this);
		debugger.getRegisters().addRegisterListener(this);

		// Enable widgets
		menuItemHeaderAdd.setEnabled(true);
		menuItemBodyAdd.setEnabled(true);
		menuItemRemove.setEnabled(true);
		menuNumberFormat.setEnabled(true);

		// Force watches update
		updateWatches(true);
	}

	@Override
	public void onSessionPreEnd() {
	}

	@Override
	public void onSessionEnd() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		debugger.removeDebugEventListener(this);
		debugger.getMemory().removeMemoryListener(this);
		// Menus stay enabled and the watches are kept after a session ends; only onSessionClear
		// disables the menus and empties the list.
		debugger.getRegisters().removeRegisterListener(this);
	}

	@Override
	public void onSessionClear() {
		// Disable widgets
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);
		menuItemRemove.setEnabled(false);
		menuNumberFormat.setEnabled(false);

		// Remove watches
		watches.clear();
		// On the now-empty list the loop does nothing, and the data-changed event removes all rows
		// from the table.
		updateWatches(true);
	}

	// //////////////////////////////////////////////////////////////////////////
	// DebugEventListener methods ////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onDebugActionStart(Debugger debugger) {
		// During an action, Add and expression editing are blocked, while Remove and Format stay
		// enabled.
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);

		tblModel.setAllowEdits(false);
	}

	@Override
	public void onDebugActionEnd(Debugger debugger) {
		menuItemHeaderAdd.setEnabled(true);
		menuItemBodyAdd.setEnabled(true);

		tblModel.setAllowEdits(true);
		// Once the action ends, the watches are refreshed with diff reset allowed.
		updateWatches(true);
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
		updateWatches(true);
	}

	// //////////////////////////////////////////////////////////////////////////
	// MemoryListener methods ////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onMemoryValueChanged(Memory memory, BigInteger startAddress,
			BigInteger endAddress) {
		// The changed address range is not checked, so any memory write updates every watch and
		// refreshes the whole table.
		updateWatches(false);
	}

	// //////////////////////////////////////////////////////////////////////////
	// RegisterListener methods //////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onRegisterValueChanged(Registers registers, int regId,
			BigInteger oldValue, BigInteger newValue) {
		// Any register change triggers the same full update, whatever the register id.
		updateWatches(false);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Helper methods ////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	protected void updateWatches(boolean allowDiffReset) {
		// Each watch is updated in list order, and then one data-changed event redraws the whole
		// table.
		for (Iterator<Watch> iter = watches.iterator(); iter.hasNext();) {
			Watch watch = iter.next();
			watch.update(allowDiffReset);
		}
		tblModel.fireTableDataChanged();
	}

	protected void createMenuItems() {
		// Create menu items
		menuItemHeaderAdd = new JMenuItem("Add");
		menuItemHeaderAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addWatch();
			}
		});
		menuItemBodyAdd = new JMenuItem("Add");
		menuItemBodyAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addWatch();
			}
		});
		menuItemRemove = new JMenuItem("Remove");
		menuItemRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This is the row under the mouse position saved when the body menu opened.
				int row = tblWatches.rowAtPoint(popupMenuPoint);
				deleteWatchOnRow(row);
			}
		});
		menuNumberFormat = new JMenu("Format");
		numberFormatPopupMenu = new WatchFormatPopupMenu(
				menuNumberFormat.getPopupMenu()) {
			@Override
			protected void numberFormatSelected(int radix, boolean signed) {
				int row = tblWatches.rowAtPoint(popupMenuPoint);
				// The Auto item sends radix 0, which stores a null format; the renderer then shows
				// signed decimal.
				NumberFormat numberFormat = (radix != 0 ? NumberFormat
						.fromParameters(radix, signed) : null);
				watches.get(row).setNumberFormat(numberFormat);
				// Only the affected row is redrawn.
				tblModel.fireTableRowsUpdated(row, row);
			}
		};
	}

	protected JPopupMenu createTableHeaderPopupMenu() {
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		menuBuilder.addMenuItem(menuItemHeaderAdd);
		return popupMenu;
	}

	protected JPopupMenu createTableBodyPopupMenu() {
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		menuBuilder.addMenuItem(menuItemBodyAdd);
		menuBuilder.addMenuItem(menuItemRemove);
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuNumberFormat);
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Get popup menu location
				popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
				SwingUtilities.convertPointFromScreen(popupMenuPoint,
						tblWatches);

				// Find selected expression
				int row = tblWatches.rowAtPoint(popupMenuPoint);
				// Over a row, the Format submenu is set to that watch's format; otherwise it keeps
				// its previous selection.
				if (row >= 0) {
					numberFormatPopupMenu.selectNumberFormat(watches.get(row)
							.getNumberFormat());
				}
			}
		});
		return popupMenu;
	}

	protected void addWatch() {
		// Add watch to list
		watches.add(new Watch());
		// The new watch is the last element; for example, a third watch gives row 2.
		int row = watches.size() - 1;
		tblModel.fireTableRowsInserted(row, row);

		// Start editing new watch
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// This runs later on the event thread, after the insert event has been handled, so
				// the new row exists when editing starts.
				tblWatches.requestFocusInWindow();
				tblWatches.editCellAt(row, 0);
				tblWatches.invalidate();
				tblWatches.repaint();
				exprCellEditor.startEdit();
			}
		});
	}

	protected void deleteWatchOnRow(int row) {
		// The list is changed before the delete event fires, so the model already reports the new
		// row count.
		watches.remove(row);
		tblModel.fireTableRowsDeleted(row, row);
	}

	protected void initLayout() {
		// Create components
		pnlContent = new JPanel();
		pnlContent.setOpaque(false);
		// The table is created here, so initLayout must run before the constructor touches
		// tblWatches.
		tblWatches = new Table();

		// Set layout
		GroupLayout layout = new GroupLayout(pnlContent);
		pnlContent.setLayout(layout);
		// The header is added by hand because the table is not the viewport view (pnlContent is),
		// so JTable does not put its header into the scroll pane. Header and table share one
		// column that stretches between the container gaps.
		layout.setHorizontalGroup(layout
				.createSequentialGroup()
				.addContainerGap()
				.add(layout
						.createParallelGroup()
						.add(tblWatches.getTableHeader(), 0,
								GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
						.add(tblWatches, 0,
								GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
				.addContainerGap());
		// Header and table stack at their preferred heights, so the panel grows with the rows and
		// the scroll pane scrolls it.
		layout.setVerticalGroup(layout
				.createSequentialGroup()
				.addContainerGap()
				.add(tblWatches.getTableHeader(), GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(tblWatches, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap());
	}

	// //////////////////////////////////////////////////////////////////////////
	// Inner classes /////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	protected static abstract class WatchFormatPopupMenu extends
			NumberFormatPopupMenu {
		/**
		 * Selected when the watch has no explicit format.
		 */
		protected JRadioButtonMenuItem menuItemAuto;

		public WatchFormatPopupMenu(JPopupMenu popupMenu) {
			super(popupMenu);

			// The Auto item goes after the items added by the base menu.
			menuBuilder.addSeparator();

			menuItemAuto = new JRadioButtonMenuItem("Auto");
			menuItemAuto.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					autoFormatActionPerformed(e);
				}
			});
			menuBuilder.addMenuItem(menuItemAuto);
		}

		@Override
		public void selectNumberFormat(NumberFormat numberFormat) {
			// A null format means Auto: every radix item is cleared and Auto is selected.
			if (numberFormat != null) {
				super.selectNumberFormat(numberFormat);
			} else {
				for (int i = 0; i < menuItemsRadix.length; i++)
					menuItemsRadix[i].setSelected(false);
				menuItemAuto.setSelected(true);
			}
		}

		@Override
		protected void radixActionPerformed(int index, ActionEvent e) {
			super.radixActionPerformed(index, e);
			// Picking any radix deselects Auto.
			menuItemAuto.setSelected(false);
		}

		@Override
		protected void signedActionPerformed(ActionEvent e) {
			try {
				super.signedActionPerformed(e);
			} catch (IllegalStateException ex) {
				// Ignore
			}
		}

		protected void autoFormatActionPerformed(ActionEvent e) {
			for (int i = 0; i < menuItemsRadix.length; i++)
				menuItemsRadix[i].setSelected(false);
			menuItemAuto.setSelected(true);
			// Radix 0 tells numberFormatSelected to store a null format.
			numberFormatSelected(0, false);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        scrollPane = new JScrollPane();

        setBackground(new Color(255, 255, 255));
        // The constructor copies this monospaced font to the table.
        setFont(new Font("Monospaced", 0, 12));

        scrollPane.setBackground(new Color(255, 255, 255));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane fills the panel, with a preferred size of 395 by 300 and no upper limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	JScrollPane scrollPane;
	// End of variables declaration//GEN-END:variables

}
