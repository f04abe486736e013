package monitor.architecture.generic.ui.instruction;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the line renderer of each line type of the disassembly. Line type 2 is the instruction
 * line; the architecture's subclass registers its renderer for it.
 */
public abstract class InstructionDisplayManager {
	protected final Map<Integer, LineRenderer> lineRenderers = new HashMap<Integer, LineRenderer>();

	public void registerLineRenderer(int lineType, LineRenderer lineRenderer) {
		lineRenderers.put(lineType, lineRenderer);
	}

	/**
	 * @return the renderer registered for lineType, or null if there is none
	 */
	public LineRenderer getLineRenderer(int lineType) {
		return lineRenderers.get(lineType);
	}
}
