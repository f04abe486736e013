/*
 * Shows the variables of the C source line where the debugger stopped, or a message saying why
 * they are not available. The view stacks three children: a variable display panel, a red error
 * label and a loading label, and each Show helper leaves exactly one of them visible. The view
 * registers with the global session manager when it is built. On session start it subscribes to
 * that session's debugger, and on session end it unsubscribes. When a debug action starts, the
 * panel is cleared and disabled. When the action ends, DebugEnded maps the program counter through
 * a C object dump to a file and line, finds that file's compile unit, and either passes all of it
 * to the panel or shows a message.
 */
package monitor.ui.view.variable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.math.BigInteger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;

public class VariableView extends JPanel implements DebugEventListener,
		SessionListener {

	/**
	 * Enabled only between a debug action end that found a compile unit and the next action start
	 * or session end; the constructor, onDebugActionStart and onSessionEnd disable it.
	 */
	private final VariableDisplayPanel varialeDisplayPanel;
	/**
	 * Red text explaining why no variables can be shown; ShowVariableNotAvailableMessage sets its
	 * text.
	 */
	private final JLabel errorLabel;
	private final JLabel loadingLabel;

	/**
	 * Constructor, loads gif etc
	 */
	public VariableView() {
		// OverlayLayout places all children on top of each other, so visibility alone decides
		// which one the user sees.
		setLayout(new OverlayLayout(this));
		varialeDisplayPanel = new VariableDisplayPanel();
		errorLabel = new JLabel();
		errorLabel.setForeground(Color.RED);
		// Load the loading.gif
		ImageIcon loadingGif = new ImageIcon(getClass().getResource(
				"/monitor/ui/icons/loader.gif"));
		// Icon only, no text, centred within the label.
		loadingLabel = new JLabel("", loadingGif, SwingConstants.CENTER);
		// Make the gif always appear in the middle
		add(errorLabel, BorderLayout.CENTER);
		add(varialeDisplayPanel, BorderLayout.CENTER);
		add(loadingLabel, BorderLayout.CENTER);
		// The view starts with the table visible but disabled, so canVariablesBeAdded is false
		// until the first debug action ends successfully.
		ShowVariableTable();
		varialeDisplayPanel.setEnabled(false);
		// Registering here lets onSessionStart attach this view to each new session's debugger.
		Globals.gDebuggingSessionManager.addSessionListener(this);

	}

	/**
	 * Sets the compile unit for debugging the variables.
	 */
	private void setVariableDisplayPanelToDebug(Debugger debugger,
			final CompileUnit cu, final BigInteger pc,
			final Integer line_number) {

		// The panel gets the new debugger, compile unit, pc and line before it is shown, enabled
		// and told that the action ended.
		varialeDisplayPanel.setDebuggerInfo(debugger, cu, pc, line_number);
		ShowVariableTable();
		varialeDisplayPanel.setEnabled(true);
		varialeDisplayPanel.debugActionEnded();

		return;
	}

	/**
	 * Clear gif etc from view
	 */
	public void ClearView() {
		varialeDisplayPanel.setVisible(false);
		errorLabel.setVisible(false);
		loadingLabel.setVisible(false);
	}

	/**
	 * Hides variable table and shows loading gif instead.
	 */
	private void ShowLoadingGif() {
		varialeDisplayPanel.setVisible(false);
		errorLabel.setVisible(false);
		loadingLabel.setVisible(true);
	}

	/**
	 * Shows the variable table and hides loading gif.
	 */
	private void ShowVariableTable() {
		varialeDisplayPanel.setVisible(true);
		errorLabel.setVisible(false);
		loadingLabel.setVisible(false);
	}

	/**
	 * Shows a message and hides both loading gif and the variable table.
	 */
	private void ShowVariableNotAvailableMessage(String message) {
		varialeDisplayPanel.setVisible(false);
		errorLabel.setVisible(true);
		loadingLabel.setVisible(false);
		// Wrapping the text in html tags makes the JLabel render it as HTML rather than as a
		// single plain line.
		message = "<html>" + message + "</html>";
		errorLabel.setText(message);
	}

	/**
	 * Called when the debug action has ended
	 * 
	 * @throws DebuggerException
	 */
	private void DebugEnded(Debugger debugger) throws DebuggerException {
		// When this persistent setting is false nothing below runs, and the panel stays cleared
		// and disabled from onDebugActionStart.
		if (Globals.gPersistentData
				.getBoolean("enable-source-level-debugging")) {
			Registers registers = debugger.getRegisters();
			SourceCode sc = debugger.getSourceCode();
			if (registers != null && sc != null) {
				// The pc is read from whichever register the Registers object reports as the
				// program counter.
				BigInteger pc = registers.getValue(registers
						.getProgramCounterID());
				Objdump od = sc.getObjectDump();
				// Only a CObjdump can map an address to a file and line; a null or any other dump
				// type gets the C-only message.
				if (od != null && od instanceof CObjdump) {
					CObjdump cObjectDump = (CObjdump) od;
					// A null pair means no source file covers this pc.
					FileLineNumPair pair = cObjectDump
							.fileAndLineNumberFromAddr(pc, false);

					if (pair != null) {
						// The compile unit is looked up by the file path of the pair; a null
						// result gets the optimization-level message.
						CompileUnit cu = cObjectDump.GetCompileUnit(pair.s_filepath);
						if (cu != null) {
							setVariableDisplayPanelToDebug(debugger, cu, pc,
									pair.line_num);
						} else {
							ShowVariableNotAvailableMessage("No variable debugging information available. Info only available for O0 and 01 optimization level.");
						}

					} else {
						ShowVariableNotAvailableMessage("No variable debugging information available. File not found for current program counter address.");
					}

				} else {
					ShowVariableNotAvailableMessage("Variable debugging information is only available for C programs.");
				}

			} else {
				ShowVariableNotAvailableMessage("No variable debugging information available. Could not find source code or register information.");
			}
		}

	}

	/**
	 * @return variable display panel
	 */
	public VariableDisplayPanel getDisplayPanel() {
		return varialeDisplayPanel;
	}

	public void addVariableByName(String text) {
		varialeDisplayPanel.parseTextInputCommand(text, false);

	}

	/**
	 * True only while the table is the visible child and is enabled, that is, after a successful
	 * debug end and before the next action start or session end.
	 */
	public boolean canVariablesBeAdded() {
		return varialeDisplayPanel.isVisible() && varialeDisplayPanel.isEnabled();
	}

	// /////////////////////// Methods from DebugEventListener //////////////////////

	@Override
	public void onDebugActionStart(Debugger debugger) {
		// Clear all variables
		varialeDisplayPanel.clearTreeAndDebuggerInfo();
		// Disabling also makes canVariablesBeAdded return false while the action runs.
		varialeDisplayPanel.setEnabled(false);

	}

	@Override
	public void onDebugActionEnd(Debugger debugger) {

		try {
			// A DebuggerException thrown inside DebugEnded is swallowed, leaving the panel cleared
			// and disabled and the previously visible child unchanged.
			DebugEnded(debugger);
		} catch (DebuggerException e) {
		}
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

	// ///////////////////////////Methods from session listener//////////////////
	@Override
	public void onSessionPreStart() {

	}

	@Override
	public void onSessionStart() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		// onSessionEnd removes this listener from the same manager's debugger.
		debugger.addDebugEventListener(this);
		// Clear all variables
		varialeDisplayPanel.clearTreeAndDebuggerInfo();
	}

	@Override
	public void onSessionPreEnd() {

	}

	@Override
	public void onSessionEnd() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		debugger.removeDebugEventListener(this);
		// Clear all variables
		varialeDisplayPanel.clearTreeAndDebuggerInfo();
		// After a session ends, the view is back in its constructor state: the table is visible
		// but disabled and empty.
		ShowVariableTable();
		varialeDisplayPanel.setEnabled(false);
	}

	@Override
	public void onSessionClear() {

	}

	public boolean areVariablesLoading() {
		return varialeDisplayPanel.areVariablesLoading();
	}

}
