package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.BasicLineRendererContext;
import monitor.architecture.generic.ui.instruction.CharacterCountRenderingContext;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.globals.Globals;

/**
 * Cell renderer for displaying an instruction in a JTable.
 */
public class InstructionCellRenderer extends JComponent
		implements TableCellRenderer {

	//
	// INSTANCE MEMBERS
	//

	// The table that this cell is for
	protected JTable table;

	// The parameters for this call to getTableCellRendererComponent
	protected boolean isSelected;
	protected Instruction instruction;

	//
	// CONSTRUCTOR
	//

	/**
	 * Constructs a InstructionCellRenderer.
	 */
	public InstructionCellRenderer() {
		setBorder(null);
	}

	//
	// TableCellRenderer INTERFACE MEMBERS
	//

	@Override
	public Component getTableCellRendererComponent(JTable table, Object instrValue,
			boolean isSelected, boolean hasFocus, int row, int col) {

		// Set the font
		setFont(table.getFont());

		// Cache parameters
		this.table = table;
		// One renderer instance serves every cell. These fields hold the state of the latest call
		// for paint, which runs right after it for the same cell.
		this.isSelected = isSelected;
		instruction = (Instruction) instrValue;

		// Create character count rendering context
		CharCountRenderingContext context =
				new CharCountRenderingContext(getFont());

		// Get the instruction line renderer
		InstructionDisplayManager instrDispMng =
				Globals.gUIManager.getUserInterface()
				.getInstructionDisplayManager();
		// This must be the same line renderer that paint uses, or the measured width would not
		// match the drawn text.
		LineRenderer instructionLineRenderer =
				instrDispMng.getLineRenderer(2);

		// Render instruction based on font metrics
		instructionLineRenderer.render(context, this.instruction);
		// The position is the number of characters the renderer advanced; for example, 20
		// characters at 7 pixels each give a cell 140 pixels wide and one line high.
		int numChars = context.getPosition();

		// Set size to fit instruction
		Dimension size = new Dimension(numChars * context.charWidth,
				context.charHeight);
		setPreferredSize(size);
		setSize(size);

		return this;
	}

	@Override
	public void paint(Graphics g) {
		// Create the rendering context
		LineRendererContext context = new RenderingContext(this, g);

		// Get the instruction line renderer
		InstructionDisplayManager instrDispMng =
				Globals.gUIManager.getUserInterface().getInstructionDisplayManager();
		LineRenderer instructionLineRenderer =
				instrDispMng.getLineRenderer(2);

		Rectangle clipRect = g.getClipBounds();

		// Fill background
		g.setColor(this.isSelected
				? table.getSelectionBackground()
				: table.getBackground());
		// Only the clipped area is filled, using the selection or normal table background.
		g.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

		// If item is selected, draw text using selected text color
		if (this.isSelected) {
			// When the row is selected, this colour stays in force because RenderingContext
			// ignores the line renderer's own colours.
			g.setColor(table.getSelectionForeground());
		}

		// Render instruction
		if (this.instruction != null) {
			// A null instruction leaves a cell with only the background.
			instructionLineRenderer.render(context, this.instruction);
		}
	}

	//
	// HELPER CLASSES
	//

	/**
	 * Rendering context for instruction line renderers that keeps the character
	 * position but does not actually draw anything.
	 */
	protected class CharCountRenderingContext
	extends CharacterCountRenderingContext {
		//
		// INSTANCE MEMBERS
		//

		// Character width, ascent and height
		public final int charWidth;
		public final int charAscent;
		public final int charHeight;

		//
		// CONSTRUCTOR
		//

		/**
		 * Constructs a CharCountRenderingContext with the given font metrics.
		 *
		 * @param font the default font for rendering
		 */
		public CharCountRenderingContext(Font font) {
			// The metrics come from the outer renderer component; the width of a space is used as
			// the width of every character.
			FontMetrics fm = getFontMetrics(font);

			charWidth = fm.charWidth(' ');
			charAscent = fm.getMaxAscent();
			charHeight = fm.getHeight();
		}

		//
		// LineRendererContext INTERFACE MEMBERS
		//

		@Override
		public void skipCharacters(int charsToSkip) {
		}
	}

	/**
	 * Basic rendering context for instruction line renderers.
	 */
	protected class RenderingContext extends BasicLineRendererContext {

		//
		// CONSTRUCTOR
		//

		/**
		 * Constructs a RenderingContext with the given component and
		 * graphics context.
		 *
		 * @param comp the component to be rendered on
		 * @param g    the graphics context used by the component
		 */
		public RenderingContext(InstructionCellRenderer comp, Graphics g) {
			super(comp, g);
		}

		//
		// LineRendererContext INTERFACE MEMBERS
		//

		@Override
		public void setColor(Color color) {
			// Selected rows keep the table's selection foreground, so the renderer's syntax
			// colours are ignored there.
			if (!isSelected) {
				g.setColor(color);
			}
		}

		@Override
		public void skipCharacters(int charsToSkip) {
		}
	}
}
