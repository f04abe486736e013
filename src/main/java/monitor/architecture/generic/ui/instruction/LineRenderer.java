package monitor.architecture.generic.ui.instruction;

/**
 * Renders one line object of a line type into a LineRendererContext.
 */
public abstract class LineRenderer {
	public abstract void render(LineRendererContext context, Object lineObject);
}
