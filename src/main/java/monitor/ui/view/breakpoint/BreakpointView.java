package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.ui.components.ScrollPane;
import monitor.ui.components.Viewport;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A UI component that displays the breakpoints of a debugged architecture.
 */
public class BreakpointView extends JPanel implements SessionListener, KeyListener, MouseListener {

	//
	// INSTANCE MEMBERS
	//

	// The scroll bars
	private JScrollBar horzScrollBar;
	private JScrollBar vertScrollBar;

	// The content panel where the breakpoint panels are placed
	private ContentPanel pnlContent;

	//
	// CONTRUCTOR
	//

	/**
	 * Constructs a BreakpointView.
	 */
	public BreakpointView() {
		// initComponents must run first: it creates scrollPane and sets the monospaced font that
		// ContentPanel measures below.
		initComponents();

		// Create the content panel inside the scroll pane
		pnlContent = new ContentPanel(getFont());

		// The panel is transparent so the viewport background, copied from this view's white
		// background, shows behind the breakpoint panels.
		pnlContent.setOpaque(false);
		scrollPane.setViewportView(pnlContent);
		scrollPane.getViewport().setBackground(getBackground());

		// The scroll bars are kept so keyPressed can read their block and unit increments; the
		// sign of the argument passed there gives the direction.
		horzScrollBar = scrollPane.getHorizontalScrollBar();
		vertScrollBar = scrollPane.getVerticalScrollBar();

		// Register as listener for session start and end
		Globals.gDebuggingSessionManager.addSessionListener(this);

		// Handle key and mouse events on this view and the content panel
		addKeyListener(this);
		// A press on this view or on the content panel requests focus, and keyPressed only
		// receives keys once this view has focus.
		addMouseListener(this);
		pnlContent.addMouseListener(this);
	}

	//
	// SessionListener INTERFACE METHODS
	//

	@Override
	public void onSessionPreStart() {
		// Clear the content panel
		pnlContent.removeAll();
		// The old GroupLayout still refers to the removed panels, so it is dropped before
		// initContentPanel installs a new one.
		pnlContent.setLayout(null);
		pnlContent.revalidate();

		// Setup the breakpoint panels
		initContentPanel();
	}

	@Override
	public void onSessionStart() {
	}

	@Override
	public void onSessionPreEnd() {
	}

	@Override
	public void onSessionEnd() {
	}

	@Override
	public void onSessionClear() {
		// On clear only the layout is dropped; the panels stay in place until the next pre-start
		// removes and rebuilds them.
		pnlContent.setLayout(null);
		pnlContent.revalidate();
	}

	//
	// OTHER METHODS
	//

	/**
	 * Initializes the scroll pane's content panel.
	 */
	protected void initContentPanel() {

		// Create new panel's layout
		GroupLayout layout = new GroupLayout(pnlContent);
		// The layout is installed first; the groups set on it below add the panels to pnlContent.
		pnlContent.setLayout(layout);

		// --- Create the breakpoint panels ---

		BreakpointTypes[] breakpointTypes = Globals.gDebuggingSessionManager.getDebugger().getBreakpointTypes();
		List<BreakpointSetPanel> breakpointSetPanels =
				new ArrayList<BreakpointSetPanel>();

		// Add panel for each breakpoint type
		for (int i = 0; i < breakpointTypes.length; ++i) {
			BreakpointSetPanel breakpointPanelToAdd = null;
			BreakpointTypes breakpointType = breakpointTypes[i];

			// Create a subclass of BreakpointSetPanel for some breakpoint types.
			// For others, create a BreakpointSetPanel.
			switch (breakpointType) {
			// Instruction and source breakpoints get panels with extra columns; temporary,
			// subprogram entry and subprogram return types get no panel at all.
			case TYPE_INSTRUCTION_BREAKPOINT:
				breakpointPanelToAdd =
						new InstructionBreakpointSetPanel(breakpointType);
				break;
			case TYPE_SOURCE_BREAKPOINT:
				breakpointPanelToAdd =
						new SourceBreakpointSetPanel(breakpointType);
				break;
			case TYPE_TEMP_INSTRUCTION_BREAKPOINT:
				// Ignore temporary breakpoints
				break;
			case TYPE_SUBPROGRAM_ENTRY_BREAKPOINT:
			case TYPE_SUBPROGRAM_RETURN_BREAKPOINT:
				// Subprogram entry and return breakpoints get no panel
				break;
			// Any other type gets a generic panel, so types added later still appear without a
			// case here.
			default:
				breakpointPanelToAdd = new BreakpointSetPanel(breakpointType);
				break;
			}

			// If a breakpoint is created,
			// set the description and add it to the list
			if (breakpointPanelToAdd != null) {
				String breakpointTypeName =
						Globals.gDebuggingSessionManager.getDebugger()
								.getBreakpointTypeName(breakpointType);
				// The name must not be empty. Its first letter is upper-cased with Locale.ROOT so
				// the default locale cannot change it; for example "source" becomes "Source:".
				breakpointTypeName =
						breakpointTypeName.substring(0, 1).toUpperCase(Locale.ROOT)
								+ breakpointTypeName.substring(1);
				breakpointPanelToAdd.setDescription(breakpointTypeName + ":");

				breakpointSetPanels.add(breakpointPanelToAdd);
			}
		}

		// Create breakpoint "Run Until" component
		RunUntilPanel runUntilPanel = new RunUntilPanel();

		runUntilPanel.setDescription("Run until:");

		// --- Lay out the breakpoint panels ---

		// Layout the breakpoints panels horizontally
		GroupLayout.ParallelGroup horzGroup = layout.createParallelGroup();

		// One leading-aligned column: each panel keeps its preferred width and nothing stretches
		// to the viewport width.
		for (BreakpointSetPanel panel : breakpointSetPanels) {
			horzGroup.add(panel, GroupLayout.PREFERRED_SIZE,
					GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		}

		horzGroup.add(runUntilPanel, GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

		layout.setHorizontalGroup(horzGroup);

		// Layout the breakpoints panels vertically
		GroupLayout.SequentialGroup vertGroup = layout.createSequentialGroup();

		// Panels are stacked top to bottom in type order, and the run-until panel always comes
		// last.
		for (BreakpointSetPanel panel : breakpointSetPanels) {
			vertGroup.add(panel, GroupLayout.PREFERRED_SIZE,
					GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
			// A related gap follows every panel, including the last one, so the run-until panel is
			// also separated.
			vertGroup.addPreferredGap(LayoutStyle.RELATED);
		}

		vertGroup.add(runUntilPanel, GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

		layout.setVerticalGroup(vertGroup);

		// Revalidate so the scroll pane picks up the new preferred size and shows or hides its
		// scroll bars.
		pnlContent.revalidate();
	}

	//
	// KeyListener INTERFACE MEMBERS
	//

	@Override
	public void keyPressed(KeyEvent e) {
		// Get the current view position
		Point viewPos = scrollPane.getViewport().getViewPosition();

		// Other keys leave viewPos unchanged, so the scrollTo below only repeats the current
		// position.
		switch (e.getKeyCode()) {
		// Page Up
		case KeyEvent.VK_PAGE_UP:
			viewPos.y -= vertScrollBar.getBlockIncrement(-1);
			break;

		// Page Down
		case KeyEvent.VK_PAGE_DOWN:
			viewPos.y += vertScrollBar.getBlockIncrement(1);
			break;

		// Left arrow
		case KeyEvent.VK_LEFT:
			viewPos.x -= horzScrollBar.getUnitIncrement(-1);
			break;

		// Up arrow
		case KeyEvent.VK_UP:
			viewPos.y -= vertScrollBar.getUnitIncrement(-1);
			break;

		// Right arrow
		case KeyEvent.VK_RIGHT:
			viewPos.x += horzScrollBar.getUnitIncrement(1);
			break;

		// Down arrow
		case KeyEvent.VK_DOWN:
			viewPos.y += vertScrollBar.getUnitIncrement(1);
			break;
		}

		// Change the view position
		((Viewport) scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	//
	// MouseListener INTERFACE MEMBERS
	//

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Taking focus on a mouse press is what lets the arrow and page keys scroll this view
		// after a click.
		requestFocusInWindow();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	//
	// HELPER CLASSES
	//

	/**
	 * A subclass of JPanel that implements the Scrollable interface.
	 */
	private static class ContentPanel extends JPanel implements Scrollable {

		// Character size used as the unit increments
		private int charHeight;
		private int charWidth;

		/**
		 * Constructs a ContentPanel with the specified font.
		 *
		 * @param font the font to be used to determine the char increments
		 */
		public ContentPanel(Font font) {
			// With the monospaced font, the width of a space is the width of every character, so
			// one arrow press scrolls one column or one line.
			FontMetrics fm = getFontMetrics(font);
			charWidth = fm.charWidth(' ');
			charHeight = fm.getHeight();
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			// The viewport prefers the whole content size; the scroll pane has no fixed preferred
			// size of its own.
			return getPreferredSize();
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle rect,
				int orientation, int direction) {

			switch (orientation) {
			case SwingConstants.HORIZONTAL:
				// A page step scrolls by exactly one visible width or height, with no overlap
				// kept.
				return rect.width;

			case SwingConstants.VERTICAL:
				return rect.height;

			default:
				return -1;
			}
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Returning false keeps the panel at its preferred size, so scroll bars appear instead
			// of the panels being squeezed.
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle rect,
				int orientation, int direction) {

			switch (orientation) {
			case SwingConstants.HORIZONTAL:
				return charWidth;

			case SwingConstants.VERTICAL:
				return charHeight;

			default:
				return -1;
			}
		}
	}

	// Variables declaration - do not modify
	JScrollPane scrollPane;
	// End of variables declaration

	private void initComponents() {
		scrollPane = new ScrollPane();

		//======== this ========
		{
			// This white is copied to the viewport background in the constructor.
			setBackground(new Color(255, 255, 255));
			setFont(new Font("Monospaced", Font.PLAIN, 12));

			//======== scrollPane ========
			{
				scrollPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
			}

			GroupLayout layout = new GroupLayout(this);
			setLayout(layout);
			// The scroll pane prefers 440 by 197 pixels and may grow up to Short.MAX_VALUE in both
			// directions.
			layout.setHorizontalGroup(
					layout.createParallelGroup(GroupLayout.LEADING)
					.add(scrollPane, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
					);
			layout.setVerticalGroup(
					layout.createParallelGroup(GroupLayout.LEADING)
					.add(scrollPane, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
					);
		}
	}
}
