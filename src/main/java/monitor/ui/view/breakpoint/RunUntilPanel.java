package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Displays a description, expression, and a run (i.e. debugger continue)
 * button.
 */
public class RunUntilPanel extends JPanel
		implements TableModelListener, SessionListener, DebugEventListener {

	//
	// INSTANCE MEMBERS
	//

	// Description label and expand/collapse button
	protected JLabel lblDescription;
	protected ExpandCollapseButton btnExpandCollapse;

	// Run until table
	protected Table table;
	protected RunUntilTableModel tableModel;

	// If true, allow run until expressions to be executed
	protected boolean allowRun;

	//
	// CONSTRUCTOR
	//

	/**
	 * Constructs a RunUntilPanel.
	 */
	public RunUntilPanel() {
		// Initialize the panel components
		initComponents();
		// initLayout creates the label, the button and the table, so it must run before the
		// listener below and before initTableModel.
		initLayout();

		// Expand or collapse table when expand/collapse button is clicked
		btnExpandCollapse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				toggleTableVisibility();
			}
		});

		// Run is disabled until a debugging session starts
		allowRun = false;

		// allowRun is false at this point, so the model starts with run disabled.
		initTableModel();

		// Register as a session listener and as a debug event listener
		Globals.gDebuggingSessionManager.addSessionListener(this);
		// If the debugger already exists, register now; otherwise onSessionPreStart registers once
		// the debugger has been created.
		if (Globals.gDebuggingSessionManager.getDebugger() != null) {
			Globals.gDebuggingSessionManager.getDebugger()
			.addDebugEventListener(this);
		}
	}

	//
	// PUBLIC MEMBERS
	//

	/**
	 * Sets the description for this panel.
	 *
	 * @param description the description to be set
	 */
	public void setDescription(String description) {
		lblDescription.setText(description);
	}

	//
	// OTHER METHODS
	//

	/**
	 * Initializes the table model.
	 */
	protected void initTableModel() {
		// Create table model
		tableModel = new RunUntilTableModel();
		table.setModel(tableModel);
		tableModel.addTableModelListener(this);
		// The model mirrors allowRun; setAllowRun keeps both in step from here on.
		tableModel.setEnableRun(allowRun);

		// Use expression cell renderer for expression column
		table.getColumnModel().getColumn(0)
				.setCellRenderer(new ExpressionCellRenderer());

		// Use button cell renderer for run column
		ButtonCell btnRun = new ButtonCell();
		// One ButtonCell serves as both renderer and editor of the run column; clicking it calls
		// run.
		btnRun.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				run();
			}
		});
		table.getColumnModel().getColumn(1).setCellRenderer(btnRun);

		// Use expression cell editor for the expression column
		table.getColumnModel().getColumn(0)
				.setCellEditor(new ExpressionCellEditor("Run Until Expression"));

		// Use button cell editor for run column
		table.getColumnModel().getColumn(1).setCellEditor(btnRun);

		// Turn off automatic column resizing
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Size first and second columns to fit
		table.sizeColumnToFit(0);
		// Auto-resize is off, so each column keeps the width fitted here instead of sharing the
		// table width.
		table.sizeColumnToFit(1);
	}

	//
	// TableModelListener INTERFACE METHODS
	//

	@Override
	public void tableChanged(TableModelEvent e) {
		// Resize first and second columns to fit
		table.sizeColumnToFit(0, false);
		// Both columns are refitted after every model change, so a longer expression widens its
		// column.
		table.sizeColumnToFit(1, false);
	}

	//
	// SessionListener INTERFACE METHODS
	//

	@Override
	public void onSessionPreStart() {
		// Session pre-start event is a good place to add as a debugger
		// event listener (debugger is instantiated prior to session
		// start event).
		Globals.gDebuggingSessionManager.getDebugger()
				.addDebugEventListener(this);
	}

	@Override
	public void onSessionStart() {
		// Allow running once the session has started
		setAllowRun(true);
	}

	@Override
	public void onSessionPreEnd() {
	}

	@Override
	public void onSessionEnd() {
		// Remove as debug event listener on session end
		Globals.gDebuggingSessionManager.getDebugger()
				.removeDebugEventListener(this);

		// Disallow running once the session has ended
		setAllowRun(false);
	}

	@Override
	public void onSessionClear() {
	}

	//
	// DebugEventListener INTERFACE METHODS
	//

	@Override
	public void onDebugActionStart(Debugger debugger) {
		// Run stays disabled while any debug action is in progress and is enabled again when the
		// action ends.
		setAllowRun(false);
	}

	@Override
	public void onDebugActionEnd(Debugger debugger) {
		setAllowRun(true);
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
	 * Sets the allowRun flag for this panel and signals the table model.
	 *
	 * @param allowRun the allowRun flag to be set
	 */
	private void setAllowRun(boolean allowRun) {
		// The model is told as well, so the run button reflects the flag.
		this.allowRun = allowRun;
		tableModel.setEnableRun(allowRun);
	}

	/**
	 * Initializes this component's layout.
	 */
	private void initLayout() {
		// Construct components
		lblDescription = new JLabel();
		btnExpandCollapse = new ExpandCollapseButton();
		table = new Table();

		JTableHeader tableHeader = table.getTableHeader();

		// Set table font
		table.setFont(getFont());

		// Do not reorder columns
		tableHeader.setReorderingAllowed(false);

		// Create component's layout
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);

		// Determine height of expand/collapse button (height should be odd)
		FontMetrics descrFontMetrics = lblDescription.getFontMetrics(lblDescription.getFont());
		// OR-ing with 1 makes the height odd: 16 becomes 17 and 17 stays 17. This height is both
		// the button size and the blank gap that indents the table under the label.
		int height = descrFontMetrics.getHeight() | 0x01;

		// Create the top sequential group
		GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup()
				.add(btnExpandCollapse, height, height, height)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		// Create the middle parallel group
		GroupLayout.ParallelGroup horzTableParGroup = layout.createParallelGroup()
				.add(tableHeader, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
								GroupLayout.PREFERRED_SIZE);

		// Create the inner sequential group
		GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup()
				.add(height, height, height)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(horzTableParGroup);

		// Create the horizontal group
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup().add(horzTopSeqGroup).add(horzBotSeqGroup))
				.addContainerGap());

		// Create the left sequential group
		GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup()
				.add(btnExpandCollapse, height, height, height);

		// Create the right sequential group
		GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup()
				.add(lblDescription, 0,
						GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.UNRELATED)
						.add(tableHeader, GroupLayout.PREFERRED_SIZE,
								GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
								.add(table, GroupLayout.PREFERRED_SIZE,
										GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		// Create the vertical group
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup().add(vertLeftSeqGroup).add(vertRightSeqGroup))
				.addContainerGap());
	}

	/**
	 * Expands or collapses the table.
	 */
	protected void toggleTableVisibility() {
		// Toggle table's visibility
		table.setVisible(!table.isVisible());
		// The header follows the table's new visibility, and the button shows the expand form
		// while the table is hidden.
		table.getTableHeader().setVisible(table.isVisible());
		btnExpandCollapse.setDrawExpand(!table.isVisible());
	}

	/**
	 * Executes the run until expression in another thread.
	 */
	protected void run() {
		// Get the halt condition from the first row.
		final Expression haltCondition =
				(Expression) tableModel.getValueAt(0, 0);

		// If the expression is parsed, execute it in another thread.
		if (haltCondition.isParsed()) {
			// The run-until command runs off the event thread so the UI stays responsive while the
			// target runs; a DebuggerException is only logged.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Globals.gDebuggingSessionManager.getDebugger()
								.runUntilExec(haltCondition);
					} catch (DebuggerException e) {
						Logger.error("ERROR: Could not execute run until command. (" + e + ')');
					}
				}
			};

			// A daemon thread does not keep the JVM alive at exit.
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void initComponents() {
		//======== this ========
		{
			// The null layout is replaced by the GroupLayout built in initLayout.
			setLayout(null);
			setBackground(new Color(255, 255, 255));
			// initLayout applies this font to the table.
			setFont(new Font("Monospaced", Font.PLAIN, 12));
		}

	}
}
