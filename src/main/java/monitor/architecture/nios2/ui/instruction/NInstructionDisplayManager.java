package monitor.architecture.nios2.ui.instruction;

import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

/**
 * Nios II instruction display: instruction lines (line type 2) are drawn by
 * NInstructionLineRenderer.
 */
public class NInstructionDisplayManager extends InstructionDisplayManager {

	public NInstructionDisplayManager() {
		registerLineRenderer(2, new NInstructionLineRenderer());
	}
}
