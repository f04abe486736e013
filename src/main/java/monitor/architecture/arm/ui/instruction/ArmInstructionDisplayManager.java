package monitor.architecture.arm.ui.instruction;

import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

/**
 * ARM instruction display: instruction lines (line type 2) are drawn by
 * ArmInstructionLineRenderer.
 */
public class ArmInstructionDisplayManager extends InstructionDisplayManager {

	public ArmInstructionDisplayManager() {
		registerLineRenderer(2, new ArmInstructionLineRenderer());
	}
}
