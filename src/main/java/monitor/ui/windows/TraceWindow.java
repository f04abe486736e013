/*
 * Renders the debugger's execution trace as indented text and lets the user turn tracing on or
 * off. TraceConnection attaches to the session's Trace on start, applies the checkbox state and
 * renders it. Each change event of the trace then rebuilds the whole text through showTrace. The
 * buttons are usable only while a session with a trace is running. The trace's sequence object
 * serves as the lock both while it is read for display and while it is cleared.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.RepeatBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.SequenceBlock;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.docking.DockableWindow;

/**
 * The dockable "Trace" window: the execution trace of the session's debugger, as its compressed
 * blocks. Each straight run of instructions is shown as its address range; repeated blocks and
 * sequences are shown once with their repeat count, their content indented below. Tracing is off
 * until the "Enable trace" box is ticked.
 */
@SuppressWarnings("serial")
public class TraceWindow extends DockableWindow
{
	private final JTextArea txtTrace;
	private final JCheckBox chkEnable;
	private final JButton btnClear;
	private final TraceConnection connection;

	public TraceWindow(String id)
	{
		super(id, "Trace");

		txtTrace = new JTextArea();
		txtTrace.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txtTrace.setEditable(false);

		connection = new TraceConnection();
		chkEnable = new JCheckBox("Enable trace");
		chkEnable.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The checkbox state is also applied again at each session start, so a choice made
				// here carries over to later sessions.
				if (connection.trace != null)
					connection.trace.setEnabled(chkEnable.isSelected());
			}
		});
		btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (connection.trace != null)
				{
					Sequence sequence = connection.trace.getSequence();
					// The same monitor showTrace holds, so the list is never cleared while it is
					// being walked.
					synchronized (sequence)
					{
						sequence.clear();
					}
					showTrace(connection.trace);
				}
			}
		});
		// Disabled until a session whose debugger has a trace starts.
		setControlsEnabled(false);

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.add(chkEnable);
		controls.add(btnClear);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(controls, BorderLayout.NORTH);
		panel.add(new JScrollPane(txtTrace), BorderLayout.CENTER);
		setContentPanel(panel);

		Globals.gDebuggingSessionManager.addSessionListener(connection);
	}

	private void setControlsEnabled(boolean enabled)
	{
		chkEnable.setEnabled(enabled);
		btnClear.setEnabled(enabled);
	}

	/**
	 * Shows the trace's sequence, one block per line.
	 */
	void showTrace(Trace trace)
	{
		StringBuilder text = new StringBuilder();
		Sequence sequence = trace.getSequence();
		// The lock is held only while the string is built; setText runs after it is released.
		synchronized (sequence)
		{
			// Top-level blocks of the sequence, each starting at depth 0.
			for (NodeLinkedList.Node<Block> node = sequence.getList().getHead(); node != null; node = node.getNext())
				appendBlock(text, node.value, 0);
		}
		txtTrace.setText(text.toString());
	}

	private static void appendBlock(StringBuilder text, Block block, int depth)
	{
		// Four spaces per level. For example, a block repeated 3 times that holds a sequence of
		// two runs renders as "repeat 3 times:", then "    sequence:", then two lines indented by
		// eight spaces.
		for (int i = 0; i < depth; ++i)
			text.append("    ");
		if (block instanceof InstructionBlock)
		{
			InstructionBlock instrBlock = (InstructionBlock)block;
			text.append(toHex(instrBlock)).append('\n');
		}
		else if (block instanceof RepeatBlock)
		{
			RepeatBlock repeatBlock = (RepeatBlock)block;
			text.append("repeat ").append(repeatBlock.getRepeatCount()).append(" times:\n");
			// A repeat block holds one inner block, shown one level deeper.
			appendBlock(text, repeatBlock.getBlock(), depth + 1);
		}
		else if (block instanceof SequenceBlock)
		{
			text.append("sequence:\n");
			// Each block the iterator yields goes one level deeper.
			for (Iterator<Block> iter = ((SequenceBlock)block).expandIterator(); iter.hasNext(); )
				appendBlock(text, iter.next(), depth + 1);
		}
	}

	/** @return "start - end" of the instructions in the block, the end being exclusive */
	private static String toHex(InstructionBlock block)
	{
		// Both addresses use the architecture's own address formatting in unsigned hexadecimal.
		return Globals.gProject.arch.convertMemoryAddressValueToString(block.getStartAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
				+ " - " + Globals.gProject.arch.convertMemoryAddressValueToString(block.getEndAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}

	/**
	 * Follows the trace of the session's debugger.
	 */
	private class TraceConnection implements SessionListener, ChangeListener
	{
		// The trace of the session, or null
		Trace trace;

		/**
		 * Every change rebuilds the entire text, so the work grows with the length of the trace.
		 */
		public void stateChanged(ChangeEvent e)
		{
			if (trace != null)
				showTrace(trace);
		}

		public void onSessionPreStart() { }

		public void onSessionStart()
		{
			trace = Globals.gDebuggingSessionManager.getDebugger().getTrace();
			if (trace != null)
			{
				trace.addChangeListener(this);
				trace.setEnabled(chkEnable.isSelected());
				showTrace(trace);
			}
			// A debugger without a trace leaves the controls disabled.
			setControlsEnabled(trace != null);
		}

		public void onSessionPreEnd() { }

		public void onSessionEnd()
		{
			if (trace != null)
				trace.removeChangeListener(this);
			// Dropping the trace makes the button handlers and stateChanged do nothing until the
			// next session.
			trace = null;
			setControlsEnabled(false);
		}

		public void onSessionClear()
		{
			// Only a session clear empties the text, so an ended session's trace stays readable
			// until then.
			txtTrace.setText("");
		}
	}
}
