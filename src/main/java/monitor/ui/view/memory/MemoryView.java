package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.math.BigInteger;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.globals.Globals;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.UIManager;
import monitor.ui.UserInterface;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * Panel for displaying memory.
 *
 */
public class MemoryView extends JPanel implements AdjustmentListener, DebugEventListener,
	SessionListener, MemoryListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
	EditingNotification, MemoryDisplay {
	boolean test;
	/**
	 * The view in which the content is actually displayed.
	 */
	protected ContentView contentView;
	
	/**
	 * The address at the top of the view.
	 */
	protected BigInteger topAddress;
	
	/**
	 * The number of bytes a memory element/value contains.
	 */
	protected int memElemSize;
	
	/**
	 * The number of memory elements/values to show per line.
	 */
	protected int numWordsPerLine;
	
	/**
	 * The current number format selected.
	 */
	protected NumberFormat numberFormat;
	
	/**
	 * Whether to show equivalent ASCII characters in the view.
	 */
	protected boolean showEquivChars;
	
	/**
	 * The current number of pixels to offset the text horizontally to
	 * account for the elements/values being outside the view bounds.
	 */
	protected int horzOffset;
	
	/**
	 * Indicates that memory elements should be rendered left-to-right.
	 */
	protected boolean leftToRight;
	
	/**
	 * An iterator over the memory values.
	 */
	protected Memory.ContentIterator contentIter;
	
	/**
	 * An iterator over differences between the memory values and their last-updated values.
	 */
	protected Memory.DiffIterator diffIter;
	
	/**
	 * Vertical scroll bar.
	 */
	protected JScrollBar vertScrollBar;
	
	/**
	 * Horizontal scroll bar.
	 */
	protected JScrollBar horzScrollBar;
	
	/**
	 * Sub-menu containing choices for the memory element size.
	 */
	protected JMenu menuViewAs;
	
	/**
	 * Menu items within {@link #menuViewAs}.
	 */
	protected JRadioButtonMenuItem[] menuItemsViewAs;
	
	/**
	 * Sub-menu containing choices for the number of memory elements to show per line.
	 */
	protected JMenu menuNumWordsPerLine;
	
	/**
	 * Menu items within {@link #menuNumWordsPerLine}
	 */
	protected JRadioButtonMenuItem[] menuItemsNumWordsPerLine;

	/**
	 * Sub-menu containing choices for the number format.
	 */
	protected JMenu menuNumberFormat;
	
	/**
	 * The popup menu containing number format choices, which is populated within {@link #menuNumberFormat}.
	 */
	protected NumberFormatPopupMenu numberFormatPopupMenu;
	
	/**
	 * Sub-menu containing choices for the display order.
	 */
	protected JMenu menuDisplayOrder;
	
	/**
	 * Menu items within {@link #menuDisplayOrder}
	 */
	protected JRadioButtonMenuItem[] menuItemsDisplayOrder;
	
	/**
	 * Toggle showing equivalent ASCII characters when they are displayable.
	 */
	protected JCheckBoxMenuItem menuItemShowEquivChars;
	
	/**
	 * Menu item to toggle character mode.
	 */
	protected JMenuItem menuItemCharMode;
	
	/**
	 * Indicates that the view is in character mode.
	 */
	protected boolean inCharMode;
	
	/**
	 * The element size before character mode was entered.  Use {@link #memElemSize} for
	 * the current element size.
	 */
	protected int charModeCache_memElemSize;
	
	/**
	 * The display order before character mode was entered.  Use {@link #leftToRight} for
	 * the current display order.
	 */
	protected boolean charModeCache_leftToRight;
	
	/**
	 * Whether equivalent ASCII characters were shown before character mode was entered.
	 * Use {@link #showEquivChars} for the current setting.
	 */
	protected boolean charModeCache_showEquivChars;

	/**
	 * Provides a panel to perform a Goto Address operation while the user types in an address.
	 */
	protected GotoAddressPanel gotoAddressPnl;
	
	/**
	 * Provides a panel to fill memory at the user's discretion with a constant value.
	 */
	protected MemoryFillPanel memFillPnl;

	/**
	 * Provides a panel to load a file's contents into memory at a startAddress.
	 */
	protected LoadFilePanel loadFilePnl;
	

	/**
	 * Provides a panel to save memory contents into a file
	 */
	protected SaveMemoryPanel saveMemPnl;

	
	/**
	 * Indicates whether editing/change memory values is allowed at the moment.
	 */
	protected boolean allowEdits;
	
	/**
	 * Linked list of visited addresses.
	 */
	protected NodeLinkedList<BigInteger> visitedAddresses;
	
	/**
	 * The current visited address.
	 * Contains null if no address has been visited yet.
	 */
	protected NodeLinkedList.Node<BigInteger> currentVisitedAddressNode;
	
	/**
	 * The width, in pixels, of a character/glyph.
	 */
	protected final int charWidth;
	
	/**
	 * The height, in pixels, of a character/glyph.
	 */
	protected final int charHeight;
	
	/**
	 * Address requested by the user for the top of the view.  May not necessarily be itself
	 * aligned at the start of a line.
	 */
	protected BigInteger userTopAddress;
	
	/**
	 * Value of {@link #vertScrollBar} when the value changes (when the user scrolls).
	 */
	protected int lastVertScrollValue;
	
	/**
	 * The thread responsible for reading memory locations in the background.
	 */
	protected MemMapThread memMapThread;
	
	/**
	 * Event object for goto address.
	 */
	public final Object EVENT_GOTO_ADDRESS;

	/**
	 * Event object for read address range.
	 */
	public final Object EVENT_READ_ADDR_RANGE;

	/**
	 * Event object for memory filling.
	 */
	public final Object EVENT_FILL;

	/**
	 * Event object for loading a file's contents into memory.
	 */
	public final Object EVENT_LOAD_FILE;

	/**
	 * Event object for saving memory content to disk.
	 */
	public final Object EVENT_SAVE_MEMORY;

	/**
	 * Address information of the last clicked memory word.
	 */
	ContentView.MemoryAddrInfo clickedMemAddrInfo;
	
	/**
	 * Address at which the user started highlighting an address range.
	 * Contains null if nothing is highlighted.
	 */
	public BigInteger highlightedStartAddr;

	/**
	 * Like {@link #highlightedStartAddr} but contains the address at which the highlighted range ends,
	 * or null if it is not known yet.
	 */
	public BigInteger highlightedEndAddr;
	
	/**
	 * Constructs a new, empty debugging interface panel.
	 */
	public MemoryView() {
		// The font must be set first, because the character size below is measured from it.
		initComponents();
		
		allowEdits = false;
		
		// Creates the scroll bars, content view and panels that the listener setup below relies
		// on.
		initLayout();
		
		// Disable the goto address panel until a session starts.
		gotoAddressPnl.setEnabled(false);
		
		// Hide the memory fill, load file and save memory panels.
		memFillPnl.setEnabled(false);
		memFillPnl.setVisible(false);
		loadFilePnl.setEnabled(false);
		loadFilePnl.setVisible(false);
		saveMemPnl.setEnabled(false);
		saveMemPnl.setVisible(false);
		
		contentView.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				contentViewResized(e);
			}
		});
		addMouseListener(this);
		contentView.addMouseListener(this);
		contentView.addMouseMotionListener(this);
		horzScrollBar.addMouseListener(this);
		vertScrollBar.addMouseListener(this);
		contentView.addKeyListener(this);
		horzScrollBar.addKeyListener(this);
		vertScrollBar.addKeyListener(this);
		contentView.addMouseWheelListener(this);
		vertScrollBar.addMouseWheelListener(this);
		horzScrollBar.addAdjustmentListener(this);
		vertScrollBar.addAdjustmentListener(this);
		
		// Width is measured on a space, which holds for every column only because the font is
		// monospaced.
		FontMetrics fm = getFontMetrics(getFont());
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();
		
		horzScrollBar.setUnitIncrement(charWidth);
		// The vertical bar is a relative line scroller, not a position. Its value rests at 0,
		// negative values scroll up and positive values scroll down. The extent is 1, so the
		// reachable values run from -4096 to 4095 lines per adjustment.
		vertScrollBar.setValues(0, 1, -4096, 4096);
		
		// The event keys must exist before they are registered and before the popup menu asks for
		// their actions.
		EVENT_READ_ADDR_RANGE = new Object();
		EVENT_GOTO_ADDRESS = new Object();
		EVENT_FILL = new Object();
		EVENT_LOAD_FILE = new Object();
		EVENT_SAVE_MEMORY = new Object();
		registerAndInitEvents();
		
		JPopupMenu popupMenu = createPopupMenu();
		contentView.setComponentPopupMenu(popupMenu);
		
		// Default view settings.
		numWordsPerLine = 4;
		// Slot 2 is the 1 << 2 = 4 entry, which matches the default just set.
		menuItemsNumWordsPerLine[2].setSelected(true);
		
		numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
		numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);
		
		leftToRight = true;
		menuItemsDisplayOrder[0].setSelected(true);
		
		showEquivChars = false;
		menuItemShowEquivChars.setSelected(false);
		
		contentIter = null;
		diffIter = null;
		
		horzOffset = 0;
		topAddress = BigInteger.ZERO;
		
		Globals.gDebuggingSessionManager.addSessionListener(this);
		
		memMapThread = new MemMapThread();
		// A daemon thread, so its endless loop does not keep the JVM running.
		memMapThread.setDaemon(true);
		memMapThread.start();
		
		menuViewAs.setEnabled(false);
		menuNumWordsPerLine.setEnabled(false);
		menuNumberFormat.setEnabled(false);
		menuDisplayOrder.setEnabled(false);
		menuItemCharMode.setEnabled(false);
		menuItemShowEquivChars.setEnabled(false);
		
		setContentViewRenderParameters();
		
		visitedAddresses = new NodeLinkedList<BigInteger>();
		currentVisitedAddressNode = null;
		
		highlightedEndAddr = null;
		highlightedStartAddr = null;
	}
	
	/**
	 * Switches the viewport to display a specified address.
	 * <br><br>
	 * Any visited addresses "proceeding" the currently visited address are also removed when
	 * a new entry is displayed.
	 * @param address the address of interest.
	 */
	@Override
	public void displayAddress(BigInteger address) {
		showAddressAtTop(address);
		contentView.requestFocusInWindow();
		
		// Drop any addresses after the current one before adding the new one.
		if ((currentVisitedAddressNode != null) && (currentVisitedAddressNode.getNext() != null))
			visitedAddresses.unlink(currentVisitedAddressNode.getNext(), visitedAddresses.getTail());

		// Any entries after the current one were just dropped, like forward history in a browser,
		// so the new address becomes the last entry.
		currentVisitedAddressNode = visitedAddresses.addToTail(address);
		
		updateDisplay();
	}

	public ContentView getContentView()
	{
		return contentView;
	}
	
	/**
	 * Sets the address at the top of the view.  Since memory is shown in a row/column fashion,
	 * the address at the beginning of the view is adjusted such that it is aligned to a
	 * logical boundary.
	 * @param address address at the top of the view.
	 */
	public void showAddressAtTop(BigInteger address) {
		// The content view's count is used rather than numWordsPerLine, because numWordsPerLine is
		// -1 in Auto mode.
		int currentNumWordsPerLine = contentView.getNumWordsPerLine();
		BigInteger addressMultiple = BigInteger.valueOf(currentNumWordsPerLine *
			Globals.gProject.arch.getMemoryWordSize());
		
		userTopAddress = address;
		// Rounds down to the start of the row. For example, 4 words per line of 4 bytes gives a
		// row size of 16, so 0x1237 becomes 0x1230. The unrounded address is kept in
		// userTopAddress.
		topAddress = userTopAddress.subtract(userTopAddress.remainder(addressMultiple));
		
		setContentViewRenderParameters();
		
		ensureAddressIsVisible(userTopAddress);
		queryVisibleMemoryRegion(false);
	}
	
	/**
	 * Processes an update of the memory display.
	 */
	public void updateMemoryDisplay() {
		// Any open editor is closed before memory is read again, so an edit never completes on a
		// value that has since changed.
		allowEdits = false;
		stopEditing();
		
		queryVisibleMemoryRegion(false);
		
		allowEdits = true;
	}
	
	/**
	 * If the specified address is not visible in {@link #contentView} then
	 * make it visible (as much as possible) and repaint the view.
	 * @param address the address to make visible.
	 */
	public void ensureAddressIsVisible(BigInteger address) {
		contentView.ensureAddressIsVisible(address);
		
		// Update local copies of variables that may change (value changes but reference the same)
		// as a result of the call above.
		topAddress = contentView.getTopAddress();
		horzOffset = contentView.getHorzOffset();
		
		// The bar holds the negated offset. See adjustmentValueChanged.
		horzScrollBar.setValue(-horzOffset);
	}

	/**
	 * Callback invoked in response to a memory value update.
	 */
	public boolean editingComplete(BigInteger editedAddress, String editedValue, boolean isValue) {
		if (isValue) {
			return valueEditingComplete(editedAddress, editedValue);
		} else {
			return charEditingComplete(editedAddress, editedValue);
		}
	}

	protected boolean valueEditingComplete(BigInteger editedAddress, String editedValue) {
		BigInteger value;
		
		try {
			// The text is read in the currently selected number format and element size. A parse
			// error keeps the editor open because false is returned.
			value = Util.convertFromString(editedValue, memElemSize, numberFormat);
		} catch(NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Invalid memory value.", Globals.gUIManager.getUserInterface().
					getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// Do extra checks for signed numbers in which a negative highest-most-significant bit in the provided
		// memory value may be regarded as a sign bit.
		if (numberFormat.isSigned()) {
			// Two's-complement range of the element. For example, a 2-byte element gives -(1 <<
			// 15) = -32768 as the lowest value, and the line below gives 32767 as the highest.
			BigInteger bound = BigInteger.ONE.shiftLeft(memElemSize * Byte.SIZE - 1).negate();
			
			// Check lowest possible negative value, treating the highest-most-significant bit of the provided
			// value as a sign bit.
			if (value.compareTo(bound) < 0) {
				String boundStr = Util.convertToString(bound, memElemSize, numberFormat, numberFormat.getRadix() != 10, true);
				
				JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + editedValue +
					"' exceeds the lowest possible value (" + boundStr + ").",
					Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
					" - Memory", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// Check highest possible positive value, which will have one less significant value to represent a
			// the highest positive value as the lowest negative value.
			bound = bound.negate().subtract(BigInteger.ONE);
			if (value.compareTo(bound) > 0) {
				String boundStr = Util.convertToString(bound, memElemSize, numberFormat, numberFormat.getRadix() != 10, true);
				
				JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + editedValue +
					"' exceeds the highest possible value (" + boundStr + ").",
					Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
					" - Memory", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			// Largest unsigned value of the element. For example, 2 bytes give (1 << 16) - 1 =
			// 65535.
			BigInteger bound = BigInteger.ONE.shiftLeft(memElemSize * Byte.SIZE).subtract(
				BigInteger.ONE);
			
			if (value.compareTo(bound) > 0) {
				String boundStr = Util.convertToString(bound, memElemSize, numberFormat, numberFormat.getRadix() != 10, true);
				
				JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + editedValue +
					"' exceeds the highest possible value (" + boundStr + ").",
					Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
					" - Memory", JOptionPane.ERROR_MESSAGE);

				return false;
			}
		}
		
		try {
			// Set a new word value for the memory location.
			Globals.gDebuggingSessionManager.getDebugger().getMemory().setValue(editedAddress, value, memElemSize);
		} catch(Exception e) {
			Logger.error("ERROR: Could not set memory value @ " +
				Globals.gProject.arch.convertMemoryAddressValueToString(editedAddress,
					NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + e +")");
			return false;
		}
		
		// A non-memory device may not hold back the value just written, so its address is read
		// again to show what it really contains.
		if ( clickedMemAddrInfo.isValid && clickedMemAddrInfo.isNonMemoryDevice )
			try {
				readSingleAddressAndUpdateView(clickedMemAddrInfo.addr);
			} catch (MemoryAddressException ex) {
				java.util.logging.Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
			}
		return true;
	}
	
	protected boolean charEditingComplete(BigInteger editedAddress, String editedValue) {
		// One character is stored per byte, so a 4-byte element needs exactly 4 characters.
		if (editedValue.length() != memElemSize) {
			JOptionPane.showMessageDialog(this, "The string '" + editedValue +
				"' must have exactly " + memElemSize + " character" + (memElemSize == 1 ? "" : "s") + ".",
				Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				" - Memory", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		BigInteger value = ContentView.convertFromCharacters(editedValue);
		
		try {
			// Set a new word value for the memory location.
			Globals.gDebuggingSessionManager.getDebugger().getMemory().setValue(editedAddress, value, memElemSize);
		} catch(Exception e) {
			Logger.error("ERROR: Could not set memory value @ " +
				Globals.gProject.arch.convertMemoryAddressValueToString(editedAddress,
					NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + e +")");
			return false;
		}

		if ( clickedMemAddrInfo.isValid && clickedMemAddrInfo.isNonMemoryDevice )
			try {
				readSingleAddressAndUpdateView(clickedMemAddrInfo.addr);
			} catch (MemoryAddressException ex) {
				java.util.logging.Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
			}
		return true;
	}
	
	/**
	 * Callback invoked in response to a cancellation in the memory value update process.
	 */
	public boolean editingCancelled(BigInteger editedAddress, boolean isValue) {
		// Cancelling always closes the editor without writing anything.
		return true;
	}

	/**
	 * No action is performed before the session starts.
	 */
	@Override
	public void onSessionPreStart() {
	}

	/**
	 * Enables UI components to allow memory editing, etc.
	 */
	@Override
	public void onSessionStart() {
		gotoAddressPnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(true);
		
		memFillPnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(true);
		
		loadFilePnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(true);
		
		saveMemPnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_SAVE_MEMORY).setEnabled(true);
		
		// Attach as a debug event listener.
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
		
		// Attach as a memory listener.
		Globals.gDebuggingSessionManager.getDebugger().getMemory().addMemoryListener(this);
		
		// Runs before the render parameters and iterators are set up, because building the View as
		// menu may replace the element size.
		updatePopupMenu();
		
		// Reset defaults
		userTopAddress = BigInteger.ZERO;
		topAddress = BigInteger.ZERO;
			
		// Update the memory display to reflect a new session, which has the most up-to-date memory contents.
		setContentViewRenderParameters();
		
		// The iterators must exist before showAddressAtTop, which skips the memory query while
		// they are null.
		createContentIterators();
		
		showAddressAtTop(userTopAddress);
		
		// Prepopulate the list of suggestions with symbols that have memory locations.
		gotoAddressPnl.populateSuggestionDialog();
		
		// Edits are enabled only after the view shows the new session's memory.
		allowEdits = true;
	}

	@Override
	public void onSessionPreEnd() {
	}

	/**
	 * Disables certain components after the session has ended, so that the view is no
	 * longer interactive after the session has stopped.
	 */
	@Override
	public void onSessionEnd() {
		// The goto address panel and action stay enabled after the session ends. Only
		// onSessionClear disables them.
		memFillPnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(false);
		
		loadFilePnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(false);
		
		saveMemPnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_SAVE_MEMORY).setEnabled(false);
		
		// Remove this panel as a debug event listener.
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
		
		// Remove this panel as a memory listener.
		Globals.gDebuggingSessionManager.getDebugger().getMemory().removeMemoryListener(this);
		
		allowEdits = false;
		stopEditing();
	}

	@Override
	public void onSessionClear() {
		visitedAddresses.clear();
		currentVisitedAddressNode = null;
		
		highlightedEndAddr = null;
		highlightedStartAddr = null;
		
		gotoAddressPnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(false);
		
		// The Read Selected Address Range event is enabled again when a range is highlighted.
		Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(false);
		
		// With null iterators, updateDisplay leaves them alone and the view shows nothing.
		contentIter = null;
		diffIter = null;
		
		updateDisplay();
		
		// Disable popup menu components.
		menuViewAs.setEnabled(false);
		menuNumWordsPerLine.setEnabled(false);
		menuNumberFormat.setEnabled(false);
		menuDisplayOrder.setEnabled(false);
		menuItemCharMode.setEnabled(false);
		menuItemShowEquivChars.setEnabled(false);
	}

	/**
	 * Disables editing during debug actions because the memory values might change.
	 */
	@Override
	public void onDebugActionStart(Debugger debugger) {
		// Memory may change during the action, so an open edit is abandoned instead of being
		// written afterwards.
		allowEdits = false;
		stopEditing();
	}

	/**
	 * Updates the view to show new memory values after the debug actions have completed.
	 */
	@Override
	public void onDebugActionEnd(Debugger debugger) {
		// Query the region of memory contents that are currently visible.
		queryVisibleMemoryRegion(false);
		
		allowEdits = true;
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
		// Re-query the current memory region to update the display after a reset.
		queryVisibleMemoryRegion(true);
	}

	/**
	 * Updates the view when memory values have changed.
	 */
	@Override
	public void onMemoryValueChanged(Memory memory, BigInteger startAddress, BigInteger endAddress) {
		updateDisplay();
	}

	/**
	 * Updates the horizontal display offset or scrolls the view by lines to reflect any
	 * change in the scrollbar values.
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (e.getSource() == horzScrollBar) {
			// The scrollbar value counts pixels scrolled to the right, while the offset is the
			// matching negative pixel shift of the text.
			horzOffset = -e.getValue();
			updateDisplay();
		} else if (e.getSource() == vertScrollBar) {
			int newValue = e.getValue();
			// The lines to scroll are the change since the last event. For example, dragging to 3
			// scrolls 3 lines, then dragging on to 5 scrolls 2 more.
			scrollContentViewByLines(newValue - lastVertScrollValue);
			
			// Reset the scrollbar position once the user is no longer adjusting the scrollbar,
			// so that it only acts as a relative line scroller.
			if (!e.getValueIsAdjusting()) {
				// Resetting to 0 fires one more event with value 0. With the last value also 0
				// that is a 0-line scroll, which scrollContentViewByLines ignores.
				lastVertScrollValue = 0;
				vertScrollBar.setValue(0);
			} else
				// Update the state of the last value.
				lastVertScrollValue = newValue;
		}
	}

	/**
	 * If the content view was double-clicked on and edits were allowed,
	 * allow the user to edit the value of the clicked memory word.
	 * @param e mouse event details.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {		
		Object src = e.getSource();
		
		if (src == contentView && e.getButton() == MouseEvent.BUTTON1)		
			if (allowEdits && (e.getClickCount() == 2)) {
				// Captured before editing starts because editingComplete later uses it to decide
				// whether to read the address back.
				clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());
			
				// Editing can move the view to show the edited value, so the local top address and
				// horizontal offset are copied back from the view.
				boolean isEditing = contentView.beginEdit(e.getX(), e.getY());
				if (isEditing) {
					// Sync local copies with the view, which may have moved to show the edited value.
					topAddress = contentView.getTopAddress();
					horzScrollBar.setValue(-contentView.getHorzOffset());
					updateDisplay();
					queryVisibleMemoryRegion(false);
				}
			}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Requests focus to {@link #contentView} so that it can receive keyboard input such as
	 * scrolling, and updates the highlighted address range.
	 * @param e the mouse event.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if ( e.getButton() == MouseEvent.BUTTON1 )
		{
			contentView.requestFocusInWindow();

			clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());
			if ( clickedMemAddrInfo.isValid )
			{
				highlightedStartAddr = clickedMemAddrInfo.addr;
				highlightedEndAddr = null;
			}
			else
			{
				highlightedStartAddr = null;
				highlightedEndAddr = null;
			}
		}
		
		if ( e.getButton() == MouseEvent.BUTTON3 )
		{
			clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());

			if ( clickedMemAddrInfo.isValid )
				if ( ( highlightedStartAddr != null ) && ( highlightedEndAddr != null ) )
				{
					// True only when the click falls outside the highlighted range, whichever end
					// holds the lower address. Right-clicking inside the range, or on either end
					// of it, keeps the range so the popup's read command applies to it. Clicking
					// outside the range shrinks it to the clicked address.
					if ( ( ( clickedMemAddrInfo.addr.compareTo(highlightedStartAddr) < 0 ) ||
							( clickedMemAddrInfo.addr.compareTo(highlightedEndAddr) > 0 ) )
						&&
						( ( clickedMemAddrInfo.addr.compareTo(highlightedStartAddr) > 0 ) ||
							( clickedMemAddrInfo.addr.compareTo(highlightedEndAddr) < 0 ) ) )
					{
						highlightedStartAddr = clickedMemAddrInfo.addr;
						highlightedEndAddr = clickedMemAddrInfo.addr;
					}
				}
				else
				{
					highlightedStartAddr = clickedMemAddrInfo.addr;
					highlightedEndAddr = clickedMemAddrInfo.addr;
				}


			// The read-range action needs both ends set and no debug action running. It is enabled
			// or disabled on every right press and every release.
			if ( ( highlightedStartAddr != null ) && ( highlightedEndAddr != null ) && !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress() )
				Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(true);
			else
				Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(false);
			
		}
		updateDisplay();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Dragging only extends the selection while button 1 is the sole mouse button held.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		// Drag selection involves the left mouse button only.
		if ( (e.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) == MouseEvent.BUTTON1_DOWN_MASK )
		{
			clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());
			if ( clickedMemAddrInfo.isValid && ( (highlightedEndAddr == null) || !highlightedEndAddr.equals(clickedMemAddrInfo.addr) ) )
			{
				highlightedEndAddr = clickedMemAddrInfo.addr;
				updateDisplay();
			}

		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		/* When a mouse button is released, we do one of 2 things:
		 * 1) If a drag selection is occuring, the start address has been
		 * set on mousePressed and the end address was set on the last
		 * mouseDragged event.
		 * 2) If no drag selection took place, the end address is still
		 * null and is set here.
		 */
		clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());
		// A press and release without a drag leaves the end unset until here, so a plain click
		// selects a one-element range.
		if ( (highlightedEndAddr == null) && clickedMemAddrInfo.isValid )
			highlightedEndAddr = clickedMemAddrInfo.addr;

		if ( ( highlightedStartAddr != null ) && ( highlightedEndAddr != null ) && !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress() )
			Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(true);
		else
			Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(false);
		
		updateDisplay();
	}

	/**
	 * Handles mouse wheel movement for scrolling up and down.
	 * @param e event details.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		Object src = e.getSource();
		
		if (src == contentView || src == vertScrollBar)
		{
			// Units go straight into the relative scroller. For example, 3 units produce one
			// non-adjusting event that scrolls 3 lines, and the bar then snaps back to 0. A value
			// of 0 changes nothing and fires no event.
			vertScrollBar.setValue(e.getUnitsToScroll());
		}
	}

	/**
	 * Handles key-presses for scrolling in various scroll amounts.
	 *
	 * <br>The following key bindings are used:
	 * <ul>
	 * <li><b>Page up, page down</b>: Pagination of the view
	 * <li><b>Left, right, up, down</b>: Scroll with increments of a single character or line.
	 * <li><b>Alt-Left, alt-right</b>: Traverse through visited addresses.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		
		if (src == contentView)
		{
			switch (e.getKeyCode()) {

					/* PAGE UP  */
				case KeyEvent.VK_PAGE_UP:
					// The block increment is the number of whole lines the view holds, set in
					// updateScrollBarExtents. For example, 320 pixels at 16 pixels per line pages
					// by 20 lines.
					vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
					break;
					/* PAGE DOWN */
				case KeyEvent.VK_PAGE_DOWN:
					vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
					break;
					/* LEFT */
				case KeyEvent.VK_LEFT:
					// Alt+Left and Alt+Right move through the history without changing it. Only
					// displayAddress adds entries.
					if ( (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
					{						
						if (currentVisitedAddressNode != null && currentVisitedAddressNode.getPrev() != null) 
						{
							currentVisitedAddressNode = currentVisitedAddressNode.getPrev();
							ensureAddressIsVisible(currentVisitedAddressNode.value);
							updateDisplay();
						}
						
						break;	
					}
					// The unit increment is one character width, set in the constructor.
					horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
					break;
					/* UP */
				case KeyEvent.VK_UP:
					vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
					break;
					/* RIGHT */
				case KeyEvent.VK_RIGHT:
					if ( (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
					{
						if (currentVisitedAddressNode != null && currentVisitedAddressNode.getNext() != null) 
						{
							currentVisitedAddressNode = currentVisitedAddressNode.getNext();
							ensureAddressIsVisible(currentVisitedAddressNode.value);
							updateDisplay();
						}
						
						break;	
					}
					horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
					break;
					/* DOWN */
				case KeyEvent.VK_DOWN:
					vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
					break;
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Determines whether the specified goto address operation was executed by the user.
	 * <br>If the event is Goto Address, then the goto address panel is shown.
	 * @param eventId the Event ID that has taken place.
	 * @param event event details.
	 */
	public void handleGotoAddressEvent(Object eventId, ActionEvent event) {
		// Events are matched by object identity against this view's own keys.
		if ( eventId == EVENT_GOTO_ADDRESS )
		{
			DockableWindow dockableWnd = UIManager.getDockableWindow(this);
			if (dockableWnd != null)
				dockableWnd.display();

			showGotoAddress();
		}
	}

	/**
	 * Determines whether the specified read selected address range memory operation was executed by the user.
	 * <br>If the event is Read Selected Address Range, then the memory values at addresses in the
	 * highlighted range are read again.
	 * @param eventId the Event ID that has taken place.
	 * @param event event details.
	 */
	public void handleReadAddrRangeEvent(Object eventId, ActionEvent event) {
		if ( eventId == EVENT_READ_ADDR_RANGE )
		{
			try {
				readHighlightedAddressRangeAndUpdateView();
			} catch (MemoryAddressException ex) {
				java.util.logging.Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Shows the panel for the user to key in a specific address to go to.
	 */
	public void showGotoAddress() {
		gotoAddressPnl.activate();
	}

	/**
	 * Determines whether the memory fill operation was executed by the user.
	 *
	 * <br>If the event is memory fill, then the memory fill panel is shown, for populating the fill
	 * field and start/end addresses.
	 * @param eventId the event ID to process.
	 * @param event event details.
	 */
	public void handleFillEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_FILL){
			DockableWindow dockableWnd = UIManager.getDockableWindow(this);
			if (dockableWnd != null)
				dockableWnd.display();

			showMemoryFill();
		}
	}

	/**
	 * Shows the panel for the user to key in the memory fill details.
	 */
	public void showMemoryFill() {
		memFillPnl.activate();
	}

	/**
	 * Determines whether the load file operation was executed by the user.
	 *
	 * <br>Show the panel for the user to key in details for the operation.
	 * @param eventId the event ID to process.
	 * @param event event details.
	 */
	public void handleLoadFileEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_LOAD_FILE) {
			DockableWindow dockableWnd = UIManager.getDockableWindow(this);
			if (dockableWnd != null)
				dockableWnd.display();

			showLoadFile();
		}
	}

	/**
	 * Shows the panel for loading a file into memory.
	 */
	public void showLoadFile() {
		loadFilePnl.activate();
	}

	/**
	 * Determines whether the save memory operation was executed by the user.
	 *
	 * <br>Show the panel for the user to key in details for the operation.
	 * @param eventId the event ID to process.
	 * @param event event details.
	 */
	public void handleSaveMemoryEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_SAVE_MEMORY) {
			DockableWindow dockableWnd = UIManager.getDockableWindow(this);
			if (dockableWnd != null)
				dockableWnd.display();

			saveMemPnl.activate();
		}
	}


	/**
	 * Gets the currently visited address, aligned down to the memory element size.
	 * @param memElemSize the memory element size to align to.
	 * @return the aligned currently visited address, or null if no address has been visited yet.
	 */
	protected BigInteger getHighlightedAddress(int memElemSize) {
		if (currentVisitedAddressNode != null)
		{
			BigInteger highlightedAddress = currentVisitedAddressNode.value;
			// Clears the low bits, which aligns the address down only when the element size is a
			// power of two. For example, 0x1237 with size 4 gives 0x1234.
			return highlightedAddress.andNot(BigInteger.valueOf(memElemSize - 1));
		}
		
		return null;
	}
	
	/**
	 * Gets the range of addresses considered "highlighted".
	 * The region has a starting address and an end address.
	 * @param memElemSize the memory element size used for the current address range.
	 * @return the addresses in the highlighted region, starting at the lower end, or null if address range has
	 * not yet been highlighted.
	 */
	protected BigInteger[] getHighlightedAddresses(int memElemSize) {
		if ( (highlightedStartAddr != null) && (highlightedEndAddr != null) )
		{
			// The count includes both ends. For example, start 0x10, end 0x18 and element size 4
			// give (8 + 4) / 4 = 3 addresses: 0x10, 0x14 and 0x18. The ends may be in either order
			// because the lower one is used as the base.
			int numAddressesHighlighted = (highlightedEndAddr.subtract(highlightedStartAddr).abs().intValue() + memElemSize) / memElemSize;
			// The array is one element longer than the count, and its last element is left null.
			BigInteger[] addresses = new BigInteger[numAddressesHighlighted+1];

			for (int i=0; i<numAddressesHighlighted; i++)
				addresses[i] = highlightedStartAddr.min(highlightedEndAddr).add(BigInteger.valueOf(i*memElemSize));
				
			return addresses;
		}

		return null;
	}

	protected JPopupMenu createPopupMenu() {
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE));
		menuBuilder.addSeparator();

		menuViewAs = createViewAsMenu(menuBuilder);
		menuNumWordsPerLine = createNumWordsPerLineMenu(menuBuilder);
		menuNumberFormat = createNumberFormatMenu(menuBuilder);
		menuDisplayOrder = createDisplayOrderMenu(menuBuilder);
		
		menuBuilder.addSeparator();
		
		menuItemCharMode = new JMenuItem();
		menuItemCharMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleCharMode();
			}
		});
		menuBuilder.addMenuItem(menuItemCharMode);
		updateToggleCharModeMenuItem();
		
		menuBuilder.addSeparator();
		
		menuItemShowEquivChars = new JCheckBoxMenuItem("Show equivalent ASCII characters");
		menuItemShowEquivChars.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showEquivChars = menuItemShowEquivChars.isSelected();
				updateDisplay();
				
				// Changing this setting by hand leaves character mode. The cached settings are
				// dropped, not restored.
				inCharMode = false;
				updateToggleCharModeMenuItem();
			}
		});
		menuBuilder.addMenuItem(menuItemShowEquivChars);
		
		menuBuilder.addSeparator();
		
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS));
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_FILL));
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_LOAD_FILE));
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_SAVE_MEMORY));
		
		return popupMenu;
	}

	/**
	 * Updates the pop-up menu and enables it for interactive options/commands.
	 */
	protected void updatePopupMenu() {
		updateViewAsMenu();
		
		menuViewAs.setEnabled(true);
		menuNumWordsPerLine.setEnabled(true);
		menuNumberFormat.setEnabled(true);
		menuDisplayOrder.setEnabled(true);
		menuItemShowEquivChars.setEnabled(true);
		
		int[] memElemSizes = Globals.gProject.arch.getMemoryElementSizes();
		// Character mode switches to the first listed size and treats it as a single byte. It is
		// only offered when that size really is 1.
		if (memElemSizes[0] == 1)
			menuItemCharMode.setEnabled(true);
	}
	
	/**
	 * Creates the <i>View as</i> popup sub-menu for the given menu builder.
	 * @param menuBuilder the menu builder to use.
	 */
	protected JMenu createViewAsMenu(MenuBuilder menuBuilder) {
		JMenu menu = menuBuilder.beginMenu("View as");
		menuBuilder.endMenu();
		return menu;
	}
	
	/**
	 * Updates the <i>View as</i> menu to reflect possible memory element sizes.
	 */
	protected void updateViewAsMenu() {
		menuViewAs.removeAll();
		
		int[] memElemSizes = Globals.gProject.arch.getMemoryElementSizes();
		menuItemsViewAs = new JRadioButtonMenuItem[memElemSizes.length];
		int itemToPreselect = -1;
		
		for (int i = 0; i < memElemSizes.length; i++)
		{
			final int index = i;
			final MemoryView memView = this;
			final int currentMemElemSize = memElemSizes[i];
			if (memElemSize == currentMemElemSize)
				itemToPreselect = i;
			String sizeName = Globals.gProject.arch.getMemoryElementSizeName(currentMemElemSize);
			// Capitalizes only the first letter. For example, a size named "word" of 4 bytes is
			// shown as "Word (4-bytes)".
			sizeName = sizeName.substring(0, 1).toUpperCase(Locale.ROOT) + sizeName.substring(1);
			menuItemsViewAs[i] = new JRadioButtonMenuItem(
				sizeName + " (" + currentMemElemSize + "-byte" + (currentMemElemSize != 1 ? "s" : "") + ")");
			menuItemsViewAs[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					for (int j = 0; j < menuItemsViewAs.length; j++)
						menuItemsViewAs[j].setSelected(j == index);

					memView.memElemSize = currentMemElemSize;
					
					// The old iterators were built for the previous element size, so new ones are
					// created.
					contentIter = null;
					diffIter = null;
					
					setContentViewRenderParameters();
					createContentIterators();
					
					queryVisibleMemoryRegion(true);

					// Choosing an element size leaves character mode.
					inCharMode = false;
					updateToggleCharModeMenuItem();
				}
			});
			menuViewAs.add(menuItemsViewAs[i]);
		}
		
		// If the current size is not offered by this architecture, which is always the case before
		// the first session, the last listed size is chosen and adopted.
		if (itemToPreselect == -1)
		{
			menuItemsViewAs[menuItemsViewAs.length - 1].setSelected(true);
			memElemSize = memElemSizes[memElemSizes.length - 1];
		}
		else
			menuItemsViewAs[itemToPreselect].setSelected(true);
	}
	
	/**
	 * Creates the <i>Number of words per line</i> sub-menu within a given popup menu builder.
	 * @param menuBuilder the menu builder to use.
	 * @return the <i>Number of words per line</i> sub-menu.
	 */
	protected JMenu createNumWordsPerLineMenu(MenuBuilder menuBuilder) {
		JMenu menu = menuBuilder.beginMenu("Number of words per line");
		
		// Slots 0 to 6 hold 1, 2, 4 and so on up to 64 words. Slot 7 holds Auto.
		menuItemsNumWordsPerLine = new JRadioButtonMenuItem[8];
		
		// Make options in powers of two.
		for (int i = 0; i <= 6; i++)
		{
			final int index = i;
			final int currentNumWordsPerLine = 1 << i; 
			menuItemsNumWordsPerLine[i] = new JRadioButtonMenuItem(String.valueOf(currentNumWordsPerLine));
			menuItemsNumWordsPerLine[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					for (int j = 0; j < menuItemsNumWordsPerLine.length; j++)
						menuItemsNumWordsPerLine[j].setSelected((j == index));
					
					numWordsPerLine = currentNumWordsPerLine;
					setContentViewRenderParameters();
					queryVisibleMemoryRegion(true);
				}
			});
			menuBuilder.addMenuItem(menuItemsNumWordsPerLine[i]);
		}
		
		menuBuilder.addSeparator();
		final int autoIndex = 7;
		menuItemsNumWordsPerLine[autoIndex] = new JRadioButtonMenuItem("Auto");
		menuItemsNumWordsPerLine[autoIndex].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < menuItemsNumWordsPerLine.length; i++)
					menuItemsNumWordsPerLine[i].setSelected((i == autoIndex));
				
				// A value of -1 means Auto, where the content view chooses the count. For this
				// reason, address arithmetic everywhere asks contentView.getNumWordsPerLine().
				numWordsPerLine = -1;
				updateDisplay();
			}
		});
		menuBuilder.addMenuItem(menuItemsNumWordsPerLine[autoIndex]);
		
		menuBuilder.endMenu();
		return menu;
	}
	
	/**
	 * Creates the <i>Number format</i> sub-menu within a given popup menu builder.
	 * @param menuBuilder the menu builder to use.
	 * @return the <i>Number format</i> sub-menu.
	 */
	protected JMenu createNumberFormatMenu(MenuBuilder menuBuilder) {
		final MemoryView memView = this;
		
		JMenu menu = menuBuilder.beginMenu("Number format");
		
		numberFormatPopupMenu = new NumberFormatPopupMenu(menu.getPopupMenu()) {

			@Override
			protected void numberFormatSelected(int radix, boolean signed) {
				memView.numberFormat = NumberFormat.fromParameters(radix, signed);
				setContentViewRenderParameters();
				queryVisibleMemoryRegion(true);
			}
		};
		
		menuBuilder.endMenu();
		return menu;
	}
	
	/**
	 * Creates the <i>Display order</i> menu.
	 * @param menuBuilder the menu builder to use.
	 * @return the <i>Display order</i> menu.
	 */
	protected JMenu createDisplayOrderMenu(MenuBuilder menuBuilder) {
		final MemoryView memView = this;
		
		JMenu menu = menuBuilder.beginMenu("Display order");
		
		final String[] DESCRIPTIONS = {
			"Left-to-right",
			"Right-to-left"
		};
		
		menuItemsDisplayOrder = new JRadioButtonMenuItem[DESCRIPTIONS.length];
		
		for (int i = 0; i < menuItemsDisplayOrder.length; i++)
		{
			final int index = i;
			menuItemsDisplayOrder[i] = new JRadioButtonMenuItem(DESCRIPTIONS[i]);
			menuItemsDisplayOrder[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					for (int j = 0; j < menuItemsDisplayOrder.length; j++)
						menuItemsDisplayOrder[j].setSelected((j == index));
					
					// Picking an order by hand leaves character mode, as with the other menu
					// items.
					memView.leftToRight = (index == 0);
					updateDisplay();
					
					inCharMode = false;
					updateToggleCharModeMenuItem();
				}
			});
			menuBuilder.addMenuItem(menuItemsDisplayOrder[i]);
		}
		
		menuBuilder.endMenu();
		return menu;
	}

	/**
	 * Requests the debugger to read a specified address and updates the view.
	 * @param addr the address to read.
	 */

	public void readSingleAddressAndUpdateView(BigInteger addr) throws MemoryAddressException {
		if (contentIter != null && diffIter != null)
		{
			// Aligns down to a 4-byte boundary. For example, 0x1237 gives 0x1234. The end address
			// is exclusive, one word further on.
			BigInteger startAddress = addr.and(BigInteger.valueOf(-4L));
			BigInteger endAddress = startAddress.add(BigInteger.valueOf(Globals.gProject.arch.getMemoryWordSize()));
			Logger.info(
				"Reading: " + Globals.gProject.arch.convertMemoryAddressValueToString(startAddress,
				NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + "-" +
				Globals.gProject.arch.convertMemoryAddressValueToString(endAddress,
				NumberFormat.UNSIGNED_HEXADECIMAL, true, true));

			// The end is exclusive, so it is clamped to one past the maximum address.
			BigInteger maxAddress = Globals.gProject.arch.getMaxMemoryAddress();
			if (endAddress.compareTo(maxAddress) > 0)
				endAddress = maxAddress.add(BigInteger.ONE);

			// Marks the range to be fetched again instead of served from cache, and the reader is
			// told to read device registers as well.
			Globals.gDebuggingSessionManager.getDebugger().getMemory().setRequeryFlags ( startAddress, endAddress, true );

			synchronized(memMapThread)
			{
				memMapThread.startMapping(startAddress, endAddress, true);
				// Blocks the caller until the reader has finished this or a later range.
				try{ memMapThread.wait(); } catch(InterruptedException e){}
			}
			
		}
		updateDisplay();
	}
	
	/**
	 * Requests the debugger to read the non-memory device values of the highlighted range of addresses and updates the view.
	 */
	public void readHighlightedAddressRangeAndUpdateView() throws MemoryAddressException {
		if ( (highlightedStartAddr == null) || (highlightedEndAddr == null) )
			return;

		if (contentIter != null && diffIter != null)
		{
			BigInteger startAddress;
			BigInteger endAddress;
			// Both ends are aligned down and put in ascending order, because the user may have
			// dragged backwards.
			if ( highlightedStartAddr.compareTo(highlightedEndAddr) < 0 )
			{
				startAddress = highlightedStartAddr.and(BigInteger.valueOf(-4L));
				endAddress = highlightedEndAddr.and(BigInteger.valueOf(-4L));
			}
			else
			{
				startAddress = highlightedEndAddr.and(BigInteger.valueOf(-4L));
				endAddress = highlightedStartAddr.and(BigInteger.valueOf(-4L));
			}
			if ( !highlightedEndAddr.and(BigInteger.valueOf(0x00000003L)).equals(0) )
				endAddress = endAddress.add(BigInteger.valueOf(Globals.gProject.arch.getMemoryWordSize()));
			
			Logger.info(
				"Reading: " + Globals.gProject.arch.convertMemoryAddressValueToString(startAddress,
				NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + "-" +
				Globals.gProject.arch.convertMemoryAddressValueToString(endAddress,
				NumberFormat.UNSIGNED_HEXADECIMAL, true, true));

			BigInteger maxAddress = Globals.gProject.arch.getMaxMemoryAddress();
			if (endAddress.compareTo(maxAddress) > 0)
				endAddress = maxAddress.add(BigInteger.ONE);
			
			Globals.gDebuggingSessionManager.getDebugger().getMemory().setRequeryFlags ( startAddress, endAddress, true );

			synchronized(memMapThread)
			{
				memMapThread.startMapping(startAddress, endAddress, true);
				try{ memMapThread.wait(); } catch(InterruptedException e){}
			}
			
		}
		updateDisplay();
	}

	/**
	 * Reads the memory region currently in view and updates the display.
	 * @param noWait if true, does not wait for the read to finish.
	 */
	protected void queryVisibleMemoryRegion(boolean noWait) {
		// Nothing is read while a debug action runs. onDebugActionEnd queries again once the
		// action is over.
		if (contentIter != null && diffIter != null && !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress())
		{
			BigInteger startAddress = contentView.getTopAddress();
			// Covers every visible element. For example, 16 lines × 4 words × 4 bytes from top
			// 0x1000 read up to 0x1100, exclusive.
			BigInteger endAddress = startAddress.add(BigInteger.valueOf(contentView.getNumLinesToShow() *
				contentView.getNumWordsPerLine() *
				Globals.gProject.arch.getMemoryWordSize()));

			BigInteger maxAddress = Globals.gProject.arch.getMaxMemoryAddress();
			if (endAddress.compareTo(maxAddress) > 0)
				endAddress = maxAddress.add(BigInteger.ONE);

			// The monitor is held from startMapping until wait releases it. The reader's notifyAll
			// needs this same monitor, so it cannot fire before this thread is waiting and the
			// wake-up cannot be lost.
			synchronized(memMapThread)
			{
				memMapThread.startMapping(startAddress, endAddress, false);

				// Only block until the read has finished if requested.
				if ( !noWait )
					try{ memMapThread.wait(); } catch(InterruptedException e){}
			}
			
		}
		updateDisplay();
	}
	
	/**
	 * Repaints the content view after updating render parameters for it.
	 */
	protected void updateDisplay() {
		// The lock keeps the reader thread from mapping memory while the iterators are moved to
		// the new visible range.
		Lock renderLock = contentView.getRenderLock();
		renderLock.lock();
		
		try {
			setContentViewRenderParameters();
			
			updateScrollBarExtents(); // Update anything to do with the size of the view.
			
			if (contentIter != null && diffIter != null)
			{
				BigInteger startAddress = contentView.getTopAddress();
				BigInteger endAddress = startAddress.add(BigInteger.valueOf(contentView.getNumLinesToShow() *
					contentView.getNumWordsPerLine() *
					Globals.gProject.arch.getMemoryWordSize()));
	
				BigInteger maxAddress = Globals.gProject.arch.getMaxMemoryAddress();
				if (endAddress.compareTo(maxAddress) > 0)
					endAddress = maxAddress.add(BigInteger.ONE);
				
				try {
					contentIter.reset(startAddress, endAddress);
					diffIter.reset(startAddress, endAddress);
				} catch (MemoryAddressException e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			renderLock.unlock();
		}
		
		// Repaints after the lock is released, so painting does not wait on a read in progress.
		contentView.repaint();
	}

	/**
	 * Propagates view settings to {@link #contentView}.
	 */
	protected void setContentViewRenderParameters() {
		// The element size is 0 until the first session chooses one, so 1 is passed in the
		// meantime.
		if (memElemSize == 0)
			contentView.setRenderParameters(contentIter, diffIter,
				1, numWordsPerLine, numberFormat, showEquivChars, leftToRight, horzOffset, topAddress);
		else
			contentView.setRenderParameters(contentIter, diffIter,
				memElemSize, numWordsPerLine, numberFormat, showEquivChars, leftToRight, horzOffset, topAddress);
	}
	
	/**
	 * Generates the necessary layout components and sets the layout.
	 */
	protected void initLayout() {
		vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
		horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
		contentView = new ContentView(this, this);
		gotoAddressPnl = new GotoAddressPanel(this);
		memFillPnl = new MemoryFillPanel(this);
		loadFilePnl = new LoadFilePanel(this);
		saveMemPnl = new SaveMemoryPanel();
				
		GroupLayout layout = new GroupLayout(this);
		
		this.setLayout(layout);
		
		// The bottom row ends with a gap the width of the vertical bar, so the horizontal bar
		// stops short of that column.
		int rightColWidth = vertScrollBar.getPreferredSize().width;
		int bottomRowHeight = horzScrollBar.getPreferredSize().height;
		
		GroupLayout.SequentialGroup horzTopGroup = layout.createSequentialGroup();
		// A minimum width of 0 lets the panel shrink below its preferred size, while the maximum
		// lets it stretch to the full width.
		horzTopGroup.add(gotoAddressPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		GroupLayout.SequentialGroup horzMidGroup = layout.createSequentialGroup();
		horzMidGroup.add(memFillPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		horzMidGroup.add(loadFilePnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		horzMidGroup.add(saveMemPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		horzMidGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		horzMidGroup.add(vertScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		
		GroupLayout.SequentialGroup horzBotGroup = layout.createSequentialGroup();
		horzBotGroup.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		horzBotGroup.add(rightColWidth, rightColWidth, rightColWidth);
		
		layout.setHorizontalGroup(layout.createParallelGroup()
		.add(horzTopGroup).add(horzMidGroup).add(horzBotGroup));
		
		GroupLayout.SequentialGroup vertTopGroup = layout.createSequentialGroup();
		vertTopGroup.add(gotoAddressPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		
		GroupLayout.ParallelGroup vertMidGroup = layout.createParallelGroup();
		vertMidGroup.add(memFillPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vertMidGroup.add(loadFilePnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vertMidGroup.add(saveMemPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vertMidGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vertMidGroup.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		GroupLayout.ParallelGroup vertBotGroup = layout.createParallelGroup();
		vertBotGroup.add(horzScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		vertBotGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);
		
		layout.setVerticalGroup(layout.createSequentialGroup()
			.add(vertTopGroup)
			.add(vertMidGroup)
			.add(vertBotGroup));
	}
	
	/**
	 * Registers events and initializes defaults.
	 */
	protected void registerAndInitEvents() {
		// Handlers are found by method name. Renaming a handle method makes construction fail with
		// a RuntimeException.
		try {
			Globals.gUIManager.registerEventHandler(EVENT_READ_ADDR_RANGE, this, "handleReadAddrRangeEvent");
			Globals.gUIManager.registerEventHandler(EVENT_GOTO_ADDRESS, this, "handleGotoAddressEvent");
			Globals.gUIManager.registerEventHandler(EVENT_FILL, this, "handleFillEvent");
			Globals.gUIManager.registerEventHandler(EVENT_LOAD_FILE, this, "handleLoadFileEvent");
			Globals.gUIManager.registerEventHandler(EVENT_SAVE_MEMORY, this, "handleSaveMemoryEvent");
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	
		Action action = Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE);

		action.putValue(Action.NAME, "Read Selected Address Range");
		action.putValue(Action.SHORT_DESCRIPTION,
				"Read the value of an address that corresponds to a non-memory device.");
		
		// The Read Selected Address Range event is enabled when a range is highlighted.
		action.setEnabled(false);
		
		action = Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS);

		action.putValue(Action.NAME, "Goto memory address...");
		action.putValue(Action.SHORT_DESCRIPTION,
				"Specify a memory address to display in the memory view.");
		
		action.setEnabled(false);

		action = Globals.gUIManager.getEventAction(EVENT_FILL);

		action.putValue(Action.NAME, "Memory fill...");
		action.putValue(Action.SHORT_DESCRIPTION,
				"Specify a memory region to fill with a value.");
		
		action.setEnabled(false);

		action = Globals.gUIManager.getEventAction(EVENT_LOAD_FILE);

		action.putValue(Action.NAME, "Load file into memory...");
		action.putValue(Action.SHORT_DESCRIPTION,
				"Specify a file containing data to load into memory.");
		
		action.setEnabled(false);

		action = Globals.gUIManager.getEventAction(EVENT_SAVE_MEMORY);

		action.putValue(Action.NAME, "Save memory onto disk...");
		action.putValue(Action.SHORT_DESCRIPTION,
				"Save a memory region to your computer.");
		
		action.setEnabled(false);
	}
	
	/**
	 * Toggles character mode, a mode in which the view shows memory byte by byte, left-to-right,
	 * with equivalent ASCII characters.  Toggling it again restores the previous settings.
	 * Since this is just a view, the memory bytes are not changed by whatever settings are selected
	 * in the view.
	 */
	protected void toggleCharMode() {
		if (!inCharMode)
		{
			inCharMode = true;
			
			// The current settings are saved so that the next toggle can restore them.
			charModeCache_memElemSize = memElemSize;
			charModeCache_leftToRight = leftToRight;
			charModeCache_showEquivChars = showEquivChars;
			
			// Index 0 is the 1-byte size, because the menu item is only enabled when the first
			// listed size is 1.
			memElemSize = 1;
			for (int i = 0; i < menuItemsViewAs.length; i++)
				menuItemsViewAs[i].setSelected((i == 0));
			
			leftToRight = true;
			menuItemsDisplayOrder[0].setSelected(true);
			menuItemsDisplayOrder[1].setSelected(false);
			
			showEquivChars = true;
			menuItemShowEquivChars.setSelected(true);
		}
		else
		{
			// Restores the selection by matching the saved size against the sizes listed by the
			// architecture.
			int[] memElemSizes = Globals.gProject.arch.getMemoryElementSizes();
			inCharMode = false;
			memElemSize = charModeCache_memElemSize;
			for (int i = 0; i < menuItemsViewAs.length; i++)
				menuItemsViewAs[i].setSelected(memElemSizes[i] == memElemSize);
			
			leftToRight = charModeCache_leftToRight;
			menuItemsDisplayOrder[0].setSelected(leftToRight);
			menuItemsDisplayOrder[1].setSelected(!leftToRight);
			
			showEquivChars = charModeCache_showEquivChars;
			menuItemShowEquivChars.setSelected(showEquivChars);
		}
		
		updateToggleCharModeMenuItem();
		
		setContentViewRenderParameters();
		
		// The element size may have changed, so the iterators must be rebuilt before the display
		// is redrawn.
		createContentIterators();
		
		updateDisplay();
	}

	/**
	 * Updates the <i>Toggle character mode</i> menu item to reflect the current editing state (character
	 * or non-character mode).
	 */
	protected void updateToggleCharModeMenuItem() {
		menuItemCharMode.setText(inCharMode ? "Revert to previous mode" : "Switch to character mode");
	}

	/**
	 * Stops the editing process.
	 */
	protected void stopEditing() {
		contentView.stopEditing();
	}
	
	/**
	 * Handles changes in sizes of the content view.
	 * @param e event details.
	 */
	protected void contentViewResized(ComponentEvent e) {
		// Memory is read again only while a session is active and idle, without waiting, so
		// redrawing a resized view does not block.
		updateDisplay();

		/* Also re-query memory so that the values of a resized view are redrawn,
		 * e.g. when laying out docked windows.
		 */
		if ( ( Globals.gDebuggingSessionManager.getDebugger() != null ) && Globals.gDebuggingSessionManager.getDebugger().isInSession() && !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress() )
			queryVisibleMemoryRegion(true);
	}
	
	/**
	 * Creates new iterators using the desired top start address.
	 */
	protected void createContentIterators() {
		// The iterators cover exactly the visible range, using the element size the content view
		// has in effect.
		BigInteger startAddress = contentView.getTopAddress();
		BigInteger endAddress = startAddress.add(BigInteger.valueOf(contentView.getNumLinesToShow() *
			contentView.getNumWordsPerLine() *
			Globals.gProject.arch.getMemoryWordSize()));
		Memory memory = Globals.gDebuggingSessionManager.getDebugger().getMemory();
		
		try {
			contentIter = memory.getContentIterator(startAddress, endAddress,
				contentView.getMemoryElementSize());
			diffIter = memory.getDiffIterator(startAddress, endAddress,
				contentView.getMemoryElementSize());
		} catch (MemoryAddressException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Updates the extents (length of the scroll bar "ruler") of the scroll bars so that they fit
	 * the current view size.
	 */
	protected void updateScrollBarExtents() {
		Dimension size = contentView.getSize();

		// Keep the horizontal scroll value within the render width.
		int horzVisible = size.width;
		int horzValue = horzScrollBar.getValue();
		int horzMax = contentView.getRenderWidth();
		
		// The horizontal value is pulled back so the view never scrolls past the right edge. For
		// example, a render width of 800, a view width of 500 and a value of 400 give a value of
		// 300.
		if (horzValue + horzVisible > horzMax)
			horzScrollBar.setValue(horzMax - horzVisible);
		horzScrollBar.setMaximum(horzMax);
		horzScrollBar.setVisibleAmount(horzVisible);
		
		// Page by whole characters horizontally and by whole lines vertically.
		horzScrollBar.setBlockIncrement((size.width / charWidth) * charWidth);
		// The vertical bar counts lines, so a page is the number of whole lines that fit in the
		// view.
		vertScrollBar.setBlockIncrement(size.height / charHeight);
	}

	/**
	 * @return the panel that appears when the user enters a new memory address.
	 */
	public GotoAddressPanel getGotoAddressPanel()
	{
		return gotoAddressPnl;
	}

	/**
	 * Scrolls the content view by a number of lines and refreshes the display.
	 * <br><br>
	 * For simplicity, the top address employed for scrolling is aligned with the beginning address
	 * of a row.
	 * @param lines the positive (down) or negative (up) number of lines to scroll by.
	 */
	private void scrollContentViewByLines(int lines) {
		if (lines == 0)
			return;
		
		// Without iterators no session is shown, so there is nothing to scroll.
		if (contentIter == null)
			return;
		
		// Obtain a lock in order to avoid changing the address at the top while it is being used.
		Lock renderLock = contentView.getRenderLock();
		renderLock.lock();
		try {
			int currentNumWordsPerLine = contentView.getNumWordsPerLine();
			BigInteger addressSpanPerLine = BigInteger.valueOf(currentNumWordsPerLine *
				Globals.gProject.arch.getMemoryWordSize());
			// This is the highest address that can start a row. For example, a maximum of
			// 0xFFFFFFFF with a 16-byte row gives 0xFFFFFFF0.
			BigInteger lastAllowedTopAddress = (Globals.gProject.arch.getMaxMemoryAddress().divide(addressSpanPerLine)).multiply(addressSpanPerLine);
			topAddress = topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lines)));
			
			// Scrolling past either end stops at the first or last row instead of wrapping around.
			if (topAddress.signum() < 0)
				topAddress = BigInteger.ZERO;
			else if (topAddress.compareTo(lastAllowedTopAddress) > 0)
				topAddress = lastAllowedTopAddress;
			
			// The requested top follows the scrolled top, so a later showAddressAtTop or resize
			// does not jump back.
			userTopAddress = topAddress;
		} finally {
			renderLock.unlock();
		}
		
		updateDisplay();
		queryVisibleMemoryRegion(false); // Update the values displayed shown.
	}
	
	/**
	 * Background reader of memory into the debugger's cache. Callers hand it a range with
	 * startMapping and may wait on this thread object's monitor; after each range is mapped it
	 * calls notifyAll on itself and then has the event dispatch thread refresh the display.
	 */
	protected class MemMapThread extends Thread {
		private volatile BigInteger startAddress;
		private volatile BigInteger endAddress;
		private volatile boolean readNonMemoryDevices;

		private volatile boolean memMapStart;
		private final Object memMapStartObj;
		
		public MemMapThread() {
			super("MemoryView.MemMapThread");
			this.memMapStartObj = new Object();
		}
		
		@Override
		public void run() {
			while (true) {
				BigInteger l_startAddress;
				BigInteger l_endAddress;
				boolean l_readNonMemoryDevices;

				// Requests that arrive before this loop wakes collapse into one. Only the latest
				// range is mapped, because startMapping overwrites the fields and sets the flag
				// only once.
				synchronized(memMapStartObj)
				{
					while (!memMapStart)
						try { memMapStartObj.wait(); } catch (InterruptedException e) { }
					// The flag is cleared and the three fields are copied under the same lock that
					// startMapping uses. A request arriving during the mapping therefore keeps its
					// flag and is run on the next pass, not mixed into this one.
					memMapStart = false;

					l_startAddress = startAddress;
					l_endAddress = endAddress;
					l_readNonMemoryDevices = readNonMemoryDevices;
				}

				// The render lock is held for the whole read. This keeps updateDisplay from
				// resetting the iterators, and scrolling from moving the top address, while the
				// memory cache is being filled.
				Lock renderLock = contentView.getRenderLock();
				renderLock.lock();
				try {
					if (l_readNonMemoryDevices)
						Globals.gDebuggingSessionManager.getDebugger().getMemory().mapAddressRangeFineGrain(l_startAddress, l_endAddress, l_readNonMemoryDevices);
					else
						Globals.gDebuggingSessionManager.getDebugger().getMemory().mapAddressRange(l_startAddress, l_endAddress, false);
				} catch (DebuggerException e) {
					// Ignored.
				} catch (MemoryAddressException e) {
					// Ignored too, so the reader lives on to wake the callers waiting on it.
				} finally {
					renderLock.unlock();
				}

				// Wakes every caller blocked in wait on this thread object, whether or not its own
				// request was the one just mapped.
				synchronized(this)
				{
					notifyAll();
				}

				// The display belongs to the event dispatch thread, so it is updated there.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateDisplay();
					}
				});
				// A short pause between passes before the loop checks for the next request.
				try{ Thread.sleep(1); } catch(InterruptedException e){}
			}
		}
		
		/**
		 * All three fields and the flag are written under one lock, so the reader always takes a
		 * consistent start, end and device-read setting.
		 */
		public void startMapping(BigInteger startAddress, BigInteger endAddress, boolean readNonMemoryDevices) {
			synchronized(memMapStartObj) {
				this.startAddress = startAddress;
				this.endAddress = endAddress;
				this.readNonMemoryDevices = readNonMemoryDevices;
				this.memMapStart = true;

				memMapStartObj.notifyAll();
			}
		}
	}

	/**
	 * Initializes the panel's layout, background and font.
	 */
	private void initComponents()
	{
		setLayout(null);

		setBackground(new Color(255, 255, 255));
		// The font must be monospaced, because every column width is computed from the width of a
		// single space.
		setFont(new Font("Monospaced", 0, 12));
	}

}
