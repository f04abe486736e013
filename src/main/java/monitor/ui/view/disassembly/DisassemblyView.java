package monitor.ui.view.disassembly;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.math.BigInteger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.globals.Globals;
import monitor.misc.NodeLinkedList;

/**
 * The disassembly view: a gutter (LeftBar), the code (CodeView) and scroll bars, with a goto panel
 * above. The view keeps a run of consecutive instruction lines from a top address; the vertical
 * scroll bar moves that address through the whole address space, one instruction per step. The
 * current instruction is the one at the program counter.
 */
@SuppressWarnings("serial")
public class DisassemblyView extends JPanel implements InstructionDisplay, SessionListener, DebugEventListener {

	/** Line type of an instruction line (see CodeView.LineInformation). */
	private static final int LINE_TYPE_INSTRUCTION = 2;

	private final LeftBar leftBar;
	private final CodeView codeView;
	private final GotoInstructionPanel gotoInstructionPanel;
	private final JScrollBar vertScrollBar;
	private final JScrollBar horzScrollBar;

	// Address of the first line, of the instruction at the PC and of the instruction shown by request
	private BigInteger topAddress;
	private BigInteger currentInstructionAddress;
	private BigInteger highlightedInstructionAddress;

	// Set while the scroll bars are adjusted from code, so their listeners do not react
	private boolean adjustingScrollBars;

	public DisassemblyView() {
		leftBar = new LeftBar();
		codeView = new CodeView(this);
		gotoInstructionPanel = new GotoInstructionPanel(this);
		vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
		horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);

		setLayout(new BorderLayout());
		JPanel center = new JPanel(new BorderLayout());
		center.add(leftBar, BorderLayout.WEST);
		center.add(codeView, BorderLayout.CENTER);
		center.add(vertScrollBar, BorderLayout.EAST);
		add(gotoInstructionPanel, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
		add(horzScrollBar, BorderLayout.SOUTH);

		gotoInstructionPanel.setVisible(false);
		gotoInstructionPanel.setEnabled(false);

		vertScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (!adjustingScrollBars)
					scrollToLine(vertScrollBar.getValue());
			}
		});
		horzScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				codeView.setHorizontalOffset(-horzScrollBar.getValue());
				codeView.repaint();
			}
		});
		codeView.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				vertScrollBar.setValue(vertScrollBar.getValue() + e.getUnitsToScroll());
			}
		});
		// CodeView counts its lines in its own resize handler, which runs before this one.
		codeView.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				rebuildLines();
			}
		});
		codeView.setComponentPopupMenu(createPopupMenu());

		Globals.gDebuggingSessionManager.addSessionListener(this);
	}

	//
	// InstructionDisplay
	//

	/**
	 * Highlights the instruction at address and scrolls it into view.
	 */
	@Override
	public void displayInstruction(BigInteger address) {
		highlightedInstructionAddress = address;
		ensureVisible(address);
	}

	public BigInteger getCurrentInstructionAddress() {
		return currentInstructionAddress;
	}

	public BigInteger getHighlightedInstructionAddress() {
		return highlightedInstructionAddress;
	}

	/**
	 * Reads all registers again (the program counter may have been written directly) and takes
	 * the program counter as the current instruction.
	 */
	public void refreshCurrentInstructionAddress() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		if (debugger == null)
			return;
		try {
			debugger.getRegisters().refreshAllValues();
		}
		catch (DebuggerException e) {
			Logger.error("ERROR: Could not read the registers. (" + e + ")");
		}
		readCurrentInstructionAddress(debugger);
		codeView.repaint();
	}

	/**
	 * Sets the width, in pixels, of the widest line drawn; the horizontal scroll bar covers it.
	 */
	public void setMaxCodeViewWidth(int width) {
		int extent = Math.min(width, codeView.getWidth());
		if (horzScrollBar.getMaximum() != width || horzScrollBar.getVisibleAmount() != extent)
			horzScrollBar.setValues(Math.min(horzScrollBar.getValue(), width - extent), extent, 0, width);
	}

	//
	// SessionListener
	//

	@Override
	public void onSessionPreStart() {
	}

	@Override
	public void onSessionStart() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		debugger.addDebugEventListener(this);
		gotoInstructionPanel.populateSuggestionDialog();
		gotoInstructionPanel.setEnabled(true);
		updateVerticalRange();
		readCurrentInstructionAddress(debugger);
		topAddress = null;
		if (currentInstructionAddress != null)
			ensureVisible(currentInstructionAddress);
	}

	@Override
	public void onSessionPreEnd() {
	}

	@Override
	public void onSessionEnd() {
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
		gotoInstructionPanel.setEnabled(false);
	}

	@Override
	public void onSessionClear() {
		// CodeView has dropped its lines already.
		topAddress = null;
		currentInstructionAddress = null;
		highlightedInstructionAddress = null;
		leftBar.syncWithLineList(null);
		codeView.repaint();
	}

	//
	// DebugEventListener
	//

	@Override
	public void onDebugActionStart(Debugger debugger) {
		gotoInstructionPanel.setEnabled(false);
	}

	@Override
	public void onDebugActionEnd(Debugger debugger) {
		gotoInstructionPanel.setEnabled(true);
		readCurrentInstructionAddress(debugger);
		// Memory may have changed, so the lines are disassembled again.
		if (currentInstructionAddress != null && isLineVisible(currentInstructionAddress))
			rebuildLines();
		else if (currentInstructionAddress != null)
			ensureVisible(currentInstructionAddress);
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

	//
	// Helpers
	//

	private JPopupMenu createPopupMenu() {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItemGoto = new JMenuItem("Goto instruction...");
		menuItemGoto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gotoInstructionPanel.activate();
			}
		});
		final JCheckBoxMenuItem menuItemWords = new JCheckBoxMenuItem("Show instruction words", codeView.areInstructionWordsShown());
		menuItemWords.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				codeView.setShowInstructionWords(menuItemWords.isSelected());
				codeView.repaint();
			}
		});
		popup.add(menuItemGoto);
		popup.addSeparator();
		popup.add(menuItemWords);
		return popup;
	}

	private void readCurrentInstructionAddress(Debugger debugger) {
		Registers registers = debugger.getRegisters();
		currentInstructionAddress = registers != null ? registers.getValue(registers.getProgramCounterID()) : null;
	}

	private BigInteger instructionSize() {
		return BigInteger.valueOf(Globals.gProject.arch.getInstructionSize());
	}

	/** One scroll bar step per instruction over the whole address space. */
	private void updateVerticalRange() {
		long lines = Globals.gProject.arch.getMaxMemoryAddress().add(BigInteger.ONE).divide(instructionSize()).min(BigInteger.valueOf(Integer.MAX_VALUE)).longValue();
		adjustingScrollBars = true;
		vertScrollBar.setValues(0, Math.max(1, codeView.getCompleteLinesToShow()), 0, (int)lines);
		vertScrollBar.setBlockIncrement(Math.max(1, codeView.getCompleteLinesToShow() - 1));
		adjustingScrollBars = false;
	}

	private boolean isLineVisible(BigInteger address) {
		if (topAddress == null)
			return false;
		BigInteger end = topAddress.add(instructionSize().multiply(BigInteger.valueOf(codeView.getCompleteLinesToShow())));
		return address.compareTo(topAddress) >= 0 && address.compareTo(end) < 0;
	}

	/** Scrolls so that address is visible (a third down the view) unless it already is. */
	private void ensureVisible(BigInteger address) {
		if (Globals.gProject == null || Globals.gProject.arch == null)
			return;
		if (!isLineVisible(address)) {
			BigInteger size = instructionSize();
			BigInteger top = address.subtract(size.multiply(BigInteger.valueOf(codeView.getCompleteLinesToShow() / 3)));
			// Instruction boundaries are multiples of the instruction size.
			topAddress = top.max(BigInteger.ZERO).divide(size).multiply(size);
		}
		rebuildLines();
	}

	private void scrollToLine(int line) {
		if (Globals.gProject == null || Globals.gProject.arch == null || Globals.gDebuggingSessionManager.getDebugger() == null)
			return;
		topAddress = BigInteger.valueOf(line).multiply(instructionSize());
		rebuildLines();
	}

	/**
	 * Disassembles the lines from topAddress and hands them to the code view and the gutter.
	 * Addresses that cannot be disassembled are left out.
	 */
	private void rebuildLines() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		NodeLinkedList<CodeView.LineInformation> lineList = codeView.getLineList();
		if (topAddress == null || debugger == null || !debugger.isInSession()) {
			return;
		}
		lineList.clear();
		BigInteger size = instructionSize();
		BigInteger maxAddress = Globals.gProject.arch.getMaxMemoryAddress();
		BigInteger address = topAddress;
		int linesToShow = Math.max(1, codeView.getLinesToShow());
		for (int i = 0; i < linesToShow && address.compareTo(maxAddress) <= 0; ++i, address = address.add(size)) {
			try {
				Instruction instr = debugger.getDisassembler().disassemble(address);
				if (instr != null)
					lineList.addToTail(new CodeView.LineInformation(LINE_TYPE_INSTRUCTION, instr));
			}
			catch (Exception e) {
				// Unreadable addresses get no line.
			}
		}
		NodeLinkedList.Node<CodeView.LineInformation> head = lineList.getHead();
		codeView.setTopLineNode(head);
		leftBar.syncWithLineList(head);

		adjustingScrollBars = true;
		long line = topAddress.divide(size).min(BigInteger.valueOf(Integer.MAX_VALUE)).longValue();
		vertScrollBar.setValues((int)line, Math.max(1, codeView.getCompleteLinesToShow()), 0, vertScrollBar.getMaximum());
		adjustingScrollBars = false;

		codeView.repaint();
	}
}
