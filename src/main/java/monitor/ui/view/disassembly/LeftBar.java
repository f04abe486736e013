/*
 * Draws a narrow gutter beside the code view that marks breakpoints on instruction rows and lets
 * the user change them with the mouse. The code view passes in the node of its first visible row
 * through syncWithLineList. paint walks the linked list from that node, moving down one lineHeight
 * per row. mouseClicked maps a click's y to the same row to find the instruction address it stands
 * for. Session and debug-action callbacks enable or disable the popup items, and the Add item's
 * enabled flag also decides whether left-clicks may toggle breakpoints.
 */
package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

import org.jdesktop.layout.GroupLayout;

/**
 * Displays breakpoint and instruction status for the code view. Breakpoints may be
 * configured by clicking areas along this bar.
 * <p>
 * Implementation:
 * <ul>
 * <li>This component inherits its visual state (scrolling) from usage by the CodeView.</li>
 * <li>A node in the line node list <code>topLineNode</code> is specified, so
 *     this component paints itself starting from that line onwards.</li>
 * </ul>
 * 
 * @see monitor.ui.view.disassembly.CodeView
 */
public class LeftBar extends JPanel implements MouseListener, BreakpointListener, SessionListener, DebugEventListener {
	/**
	 * Marker size in pixels, set in getPreferredSize to the font ascent capped at lineHeight - 2
	 * so a marker fits inside its row with a margin.
	 */
	protected int circleDiameter;
	/**
	 * Row height in pixels, taken from the font height in getPreferredSize; both paint and
	 * mouseClicked step through rows by this value, so clicks rely on layout having set it first.
	 */
	protected int lineHeight;
	
	/**
	 * Gap that centres a marker vertically in its row, e.g. lineHeight 15 and circleDiameter 11
	 * give (15 - 11) / 2 = 2.
	 */
	protected int vertOffset;
	
	/** Reference to first node that must be rendered */
	protected NodeLinkedList.Node<CodeView.LineInformation> topLineNode;
	
	/** Last-clicked instruction address */
	protected BigInteger mouseAtInstrAddress;
	
	/**
	 * Right-click menu built by createBreakpointPopupMenu; which items it shows is decided per
	 * click in mouseClicked.
	 */
	protected JPopupMenu breakpointPopupMenu;

	/**
	 * The four items are created inside createBreakpointPopupMenu; their enabled state follows the
	 * session and debug actions, their visibility follows the clicked breakpoint.
	 */
	protected JMenuItem menuItemAdd;

	protected JMenuItem menuItemRemove;

	protected JMenuItem menuItemEnable;

	protected JMenuItem menuItemDisable;

	public LeftBar() {
		// Runs first because it sets the font that getPreferredSize measures.
		initComponents();
				
		addMouseListener(this);
		// Registering here means onSessionStart later attaches the debugger and breakpoint
		// listeners.
		Globals.gDebuggingSessionManager.addSessionListener(this);
		
		// Assigns the four menuItem fields as a side effect, so it must run before they are
		// disabled below.
		breakpointPopupMenu = createBreakpointPopupMenu();
		// disable by default (no debug-session)
		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}
	
	/*
	 * Get estimated preferred size based on current font metrics.
	 */
	public Dimension getPreferredSize() {
		// Worked example: a font height of 15 and an ascent of 12 give circleDiameter min(12, 13)
		// = 12, vertOffset 1 and a preferred width of 14.
		FontMetrics fm = getFontMetrics(getFont());
		lineHeight = fm.getHeight();
		circleDiameter = Math.min(fm.getAscent(), lineHeight - 2);
		vertOffset = (lineHeight - circleDiameter) / 2;
		
		Dimension dimen = super.getPreferredSize();
		// Width is the marker plus one pixel on each side, matching the x = 1 used when painting.
		dimen.width = circleDiameter + 2;
		
		return dimen;
	}
	
	/**
	 * Resolves the clicked row to an instruction address, then toggles a breakpoint on left-click
	 * or opens the popup menu on right-click.
	 */
	public void mouseClicked(MouseEvent e) {
		if (topLineNode == null) {
			return;
		}
		
		// Cleared first so a click on a row without an instruction leaves no address from an
		// earlier click for the menu actions to use.
		mouseAtInstrAddress = null;
		
		int y = e.getY();
		
		// Row index from the click height, e.g. y = 47 with lineHeight 15 gives row 3, reached by
		// three steps from topLineNode.
		int lineClicked = y / lineHeight;
		
		NodeLinkedList.Node<CodeView.LineInformation> curNode = topLineNode;
		
		int line = 0;
		// Stops early if the list ends before the clicked row, leaving curNode null so no address
		// is recorded.
		while (curNode != null && ((line) < lineClicked)) {
			// advance to next line
			curNode = curNode.getNext();
			line++;
		}
		
		// line type 2 holds an instruction
		if (curNode != null && curNode.value.type == 2) {
			// record instruction address
			Instruction instr = (Instruction)curNode.value.obj;
			mouseAtInstrAddress = instr.getAddress();
		}
		
		if (mouseAtInstrAddress != null) {
			boolean changed = false;
			// Left-clicks act only while Add is enabled, which is only inside a session and
			// outside a running debug action.
			if (e.getButton() == MouseEvent.BUTTON1 && menuItemAdd.isEnabled()) {
				// left-click, toggle breakpoint
				Breakpoints breakpoints = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints();
				Breakpoint breakpoint = breakpoints.getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
				// A source breakpoint at the same address takes precedence and is removed through
				// the source-level manager rather than from the breakpoint list directly.
				Breakpoint sourceBreakpoint = breakpoints.getBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, mouseAtInstrAddress);
				try {
					if (sourceBreakpoint != null) {
						// remove breakpoint added by linked source-breakpoint
						SourceLevelBreakpointManager sourceBreaks = Globals.gDebuggingSessionManager.getSourceBreakpointManager();
						sourceBreaks.removeBreakpoint(mouseAtInstrAddress);
						changed = true;
					}
					else if (breakpoint != null) {
						// An enabled breakpoint is removed, a disabled one is enabled, so clicking
						// a disabled marker twice first enables it and then removes it.
						if (breakpoint.isEnabled()) {							
							breakpoints.removeBreakpoint(breakpoint);
							changed = true;
						}
						else {
							breakpoint.setEnabled(true);
							changed = true;
						}
					}
					else {
						// create new breakpoint
						try {
							breakpoints.addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
							changed = true;
						}
						catch (BreakpointAddressException ex) {
							// An invalid address is rethrown unchecked, unlike debugger failures,
							// which are only logged.
							throw new RuntimeException(ex);
						}
					}
				}
				catch (DebuggerException ex) {
					Logger.error("ERROR: Could not set breakpoint state. (" + ex + ")");
					// Returning skips the repaint because the breakpoint state is unknown after a
					// failure.
					return;
				}
			}
			else if (e.getButton() == MouseEvent.BUTTON3) {
				// right-click, show context menu
				Breakpoint breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
				// The menu looks only at instruction breakpoints; with none here, only Add is
				// offered.
				if (breakpoint == null) {
					// make "Add" active
					menuItemAdd.setVisible(true);
					menuItemEnable.setVisible(false);
					menuItemDisable.setVisible(false);
					menuItemRemove.setVisible(false);
				}
				else {
					// make "Enable/Disable" and "Remove" active
					menuItemAdd.setVisible(false);
					menuItemRemove.setVisible(true);
					// Exactly one of Enable or Disable is shown, the one that would flip the
					// current state.
					menuItemEnable.setVisible(!breakpoint.isEnabled());
					menuItemDisable.setVisible(breakpoint.isEnabled());
				}

				breakpointPopupMenu.show(this, e.getX(), e.getY());
			}
			
			// Repaints after a left-click change; the breakpoint listener callbacks may also
			// repaint for the same change.
			if (changed) {
				repaint();
			}
		}
	}
	
	public void mouseEntered(MouseEvent e) {
		
	}
	
	public void mouseExited(MouseEvent e) {
		
	}
	
	public void mousePressed(MouseEvent e) {
		
	}
	
	public void mouseReleased(MouseEvent e) {
		
	}

	public void onSessionPreStart() {
		
	}

	public void onSessionStart() {
		// Listeners are attached per session because the debugger is obtained from the session
		// manager, and onSessionEnd removes them again.
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
		Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().addBreakpointListener(this);
		
		menuItemAdd.setEnabled(true);
		menuItemEnable.setEnabled(true);
		menuItemDisable.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}

	public void onSessionPreEnd() {

	}

	public void onSessionEnd() {
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
		Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpointListener(this);
		
		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}

	public void onSessionClear() {
		// Dropping the node makes paint draw only the background and makes mouseClicked return at
		// once.
		topLineNode = null;
		repaint();
	}

	public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint) {
		// Only instruction breakpoints trigger a repaint here, although paint also draws squares
		// for source breakpoints.
		if (breakpoint.getType() == BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT) {
			repaint();
		}
	}

	public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint) {
		if (breakpoint.getType() == BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT) {
			repaint();
		}
	}

	public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint) {
		if (breakpoint.getType() == BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT) {
			repaint();
		}
	}
	
	public void onDebugActionStart(Debugger debugger) {
		// disable popup menu for each action
		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}
	
	public void onDebugActionEnd(Debugger debugger) {
		// Re-enables every item together, whatever their state was before the action started.
		menuItemAdd.setEnabled(true);
		menuItemEnable.setEnabled(true);
		menuItemDisable.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}
	
	public void onSingleStepStart(Debugger debugger) {
		
	}
	
	public void onSingleStepEnd(Debugger debugger) {
		
	}
	
	public void onStepIntoStart(Debugger debugger) {
		
	}
	
	public void onStepIntoEnd(Debugger debugger) {
		
	}
	
	public void onContinueStart(Debugger debugger) {
		
	}
	
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {	
		
	}
	
	public void onStepOverStart(Debugger debugger) {
		
	}
	
	public void onStepOverEnd(Debugger debugger) {
		
	}
	
	public void onStepOutStart(Debugger debugger) {
		
	}
	
	public void onStepOutEnd(Debugger debugger) {
		
	}
	
	public void onSystemReset(Debugger debugger) {
		
	}
	
	public void syncWithLineList(NodeLinkedList.Node<CodeView.LineInformation> topLineNode) {		
		// The given node becomes row 0 of the gutter; the caller supplies it whenever its visible
		// top row changes.
		this.topLineNode = topLineNode;
		repaint();
	}
	
	public void paint(Graphics g) {
		// The whole area is cleared each time because rows are drawn only where markers exist.
		Dimension size = getSize();
		
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		
		if (topLineNode != null) {
			
			int topY = 0;
			
			// for each line from topLineNode (inclusive) traverse down to bottommost line that fits the height of the component
			NodeLinkedList.Node<CodeView.LineInformation> curNode = topLineNode;
			// Stops at the end of the list or once the next row would start below the bottom edge.
			while (curNode != null && topY < size.height) {
				
				// line type 2 holds an instruction
				if (curNode.value.type == 2) {
					Instruction instr = (Instruction)curNode.value.obj;
					
					// see if instruction is marked at breakpoint
					Breakpoint breakpoint = null, sourceBreakpoint = null;
					// Guarded so the gutter can paint before a debugger or its breakpoint list
					// exists, drawing no markers then.
					if (Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().getBreakpoints() != null) {
						breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, instr.getAddress());
						sourceBreakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, instr.getAddress());
					}
					// An instruction breakpoint wins over a source one: a filled circle if
					// enabled, an outline if disabled, and a filled square only when a source
					// breakpoint stands alone.
					if (breakpoint != null) {
						if (breakpoint.isEnabled()) {
							// draw breakpoint for instruction
							g.setColor(BREAKPOINT_CIRCLE_COLOR);
							// Centres the marker in its row, e.g. topY 30, lineHeight 15, diameter
							// 11 puts its top at 32.
							g.fillOval(1, topY + ((lineHeight - circleDiameter) / 2), circleDiameter, circleDiameter);
						}
						else {
							// draw an outline showing that breakpoint is disabled
							g.setColor(BREAKPOINT_CIRCLE_COLOR);
							g.drawOval(1, topY + ((lineHeight - circleDiameter) / 2), circleDiameter, circleDiameter);
						}
					}
					else if (sourceBreakpoint != null) {
						// draw source breakpoint for instruction as a square
						g.setColor(BREAKPOINT_CIRCLE_COLOR);
						g.fillRect(1, topY + ((lineHeight - circleDiameter) / 2), circleDiameter, circleDiameter);
					}
				}
								
				// advance to next line
				curNode = curNode.getNext();
				topY += lineHeight;
			}
		}
	}
	
	/**
	 * Creates the four menu items, stores them in the fields and adds them to a new menu; each
	 * handler acts on mouseAtInstrAddress as recorded by the last click.
	 */
	protected JPopupMenu createBreakpointPopupMenu() {
		/*
		 * Breakpoint popup-menu
		 */
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		
		menuItemAdd = new JMenuItem("Add");
		menuItemAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Errors from the debugger are logged with the address in unsigned
					// hexadecimal, while a rejected address is rethrown unchecked.
					Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
				}
				catch (BreakpointAddressException ex) {
					throw new RuntimeException(ex);
				}
				catch (DebuggerException ex) {
					Logger.error("ERROR: Could not add breakpoint @ " + Globals.gProject.arch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
		});
		menuBuilder.addMenuItem(menuItemAdd);
		
		menuItemEnable = new JMenuItem("Enable");
		menuItemEnable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The breakpoint is looked up again when the item is chosen rather than taken from
				// the click, so it reflects the list at that moment.
				Breakpoint breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
				try {
					breakpoint.setEnabled(true);
				}
				catch (DebuggerException ex) {
					Logger.error("ERROR: Could not enable breakpoint @ " + Globals.gProject.arch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
		});
		menuBuilder.addMenuItem(menuItemEnable);
		
		menuItemDisable = new JMenuItem("Disable");
		menuItemDisable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Breakpoint breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
				try {
					// Any repaint comes from onBreakpointEnableChanged rather than from this
					// handler.
					breakpoint.setEnabled(false);
				}
				catch (DebuggerException ex) {
					Logger.error("ERROR: Could not djsable breakpoint @ " + Globals.gProject.arch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
		});
		menuBuilder.addMenuItem(menuItemDisable);
		
		menuItemRemove = new JMenuItem("Remove");
		menuItemRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Breakpoint breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
				try {
					// Removal is reported back through onBreakpointRemoved, which repaints the
					// gutter.
					Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpoint(breakpoint);
				}
				catch (DebuggerException ex) {
					Logger.error("ERROR: Could not remove breakpoint @ " + Globals.gProject.arch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
		});
		menuBuilder.addMenuItem(menuItemRemove);
		
		return popupMenu;
	}
	
	/**
	 * Shared by the filled circle, the outline and the square markers.
	 */
	public static final Color BREAKPOINT_CIRCLE_COLOR = new Color(192, 0, 0);
	JPopupMenu mnuBreakpoint;
	JMenuItem mnuBreakpoint_Add;
	JMenuItem mnuBreakpoint_Disable;
	JMenuItem mnuBreakpoint_Enable;
	JMenuItem mnuBreakpoint_Remove;
	
	private void initComponents() {
		// Builds a second menu with labelled items and mnemonics, then sets the panel's grey
		// background, one-pixel empty border and 12-point monospaced font that getPreferredSize
		// measures.
		mnuBreakpoint = new JPopupMenu();
		mnuBreakpoint_Add = new JMenuItem();
		mnuBreakpoint_Enable = new JMenuItem();
		mnuBreakpoint_Disable = new JMenuItem();
		mnuBreakpoint_Remove = new JMenuItem();
		
		mnuBreakpoint_Add.setMnemonic('A');
		mnuBreakpoint_Add.setText("Add breakpoint");
		mnuBreakpoint_Add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mnuBreakpoint_AddActionPerformed(evt);
			}
		});
		
		mnuBreakpoint.add(mnuBreakpoint_Add);
		
		mnuBreakpoint_Enable.setMnemonic('E');
		mnuBreakpoint_Enable.setText("Enable breakpoint");
		mnuBreakpoint_Enable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mnuBreakpoint_EnableActionPerformed(evt);
			}
		});
		
		mnuBreakpoint.add(mnuBreakpoint_Enable);
		
		mnuBreakpoint_Disable.setMnemonic('D');
		mnuBreakpoint_Disable.setText("Disable breakpoint");
		mnuBreakpoint_Disable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mnuBreakpoint_DisableActionPerformed(evt);
			}
		});
		
		mnuBreakpoint.add(mnuBreakpoint_Disable);
		
		mnuBreakpoint_Remove.setMnemonic('R');
		mnuBreakpoint_Remove.setText("Remove breakpoint");
		mnuBreakpoint_Remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mnuBreakpoint_RemoveActionPerformed(evt);
			}
		});
		
		mnuBreakpoint.add(mnuBreakpoint_Remove);
		
		setBackground(new Color(225, 225, 225));
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		setFont(new Font("Monospaced", 0, 12));
		
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// Gives the panel a default size of 26 by 298 that can shrink to zero or grow without
		// limit; getPreferredSize then replaces the width with the marker-based value.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
						.add(0, 26, Short.MAX_VALUE));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
						.add(0, 298, Short.MAX_VALUE));
	}
	
	private void mnuBreakpoint_DisableActionPerformed(ActionEvent evt) {}
	
	private void mnuBreakpoint_EnableActionPerformed(ActionEvent evt) {}
	
	private void mnuBreakpoint_RemoveActionPerformed(ActionEvent evt) {}

	private void mnuBreakpoint_AddActionPerformed(ActionEvent evt) {}
}
