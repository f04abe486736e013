package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Renders instruction lines; the line object is an Instruction, which may be null.
 */
public abstract class InstructionLineRenderer extends LineRenderer {
	public abstract void render(LineRendererContext context, Instruction instruction);

	@Override
	public final void render(LineRendererContext context, Object lineObject) {
		render(context, (Instruction) lineObject);
	}
}
