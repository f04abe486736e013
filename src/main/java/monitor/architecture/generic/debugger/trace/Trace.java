package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.globals.Globals;

/**
 * Execution trace of a debugging session. The debugger thread captures the program counter after
 * each step; a background update thread turns the captured values into instruction blocks and
 * compresses them in the Sequence. Readers of getSequence() must synchronize on it.
 */
public abstract class Trace {
	/**
	 * Queued in place of a program counter where the path between two values is unknown (after
	 * a continue).
	 */
	protected static final Object RUN_BREAK = new Object();

	protected final Debugger debugger;
	protected final TraceSequence sequence;
	private final LinkedBlockingQueue<Object> captured;
	private final CopyOnWriteArrayList<ChangeListener> changeListeners;
	private volatile boolean enabled;
	private Thread updateThread;

	public Trace(Debugger debugger) {
		this.debugger = debugger;
		sequence = new TraceSequence();
		captured = new LinkedBlockingQueue<Object>();
		changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	}

	/**
	 * Starts the update thread, a daemon that processes the captured values in batches.
	 */
	public synchronized void launch() {
		if (updateThread != null)
			return;
		updateThread = new Thread("Trace update") {
			@Override
			public void run() {
				List<Object> batch = new ArrayList<Object>();
				try {
					while (!isInterrupted()) {
						batch.add(captured.take());
						captured.drainTo(batch);
						processCaptured(batch);
						batch.clear();
					}
				} catch (InterruptedException e) {
					// terminated
				}
			}
		};
		updateThread.setDaemon(true);
		updateThread.start();
	}

	/**
	 * Stops the update thread. Safe to call more than once or before launch.
	 */
	public synchronized void terminateUpdateThread() {
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Records the program counter reached by a step. Called on the debugger thread while the
	 * registers are already refreshed.
	 */
	public void updateTraceAfterSingleStep() {
		if (!enabled)
			return;
		captured.add(readProgramCounter());
	}

	/**
	 * Records where a continue stopped. Without trace hardware the path taken is unknown, so
	 * the current run of instructions ends here. Architectures that can read a trace buffer
	 * override this.
	 */
	public void updateTraceAfterContinueEnd(boolean forcedHalt) {
		if (!enabled)
			return;
		captured.add(RUN_BREAK);
		captured.add(readProgramCounter());
	}

	/**
	 * @return the compressed trace; synchronize on it while reading
	 */
	public Sequence getSequence() {
		return sequence;
	}

	/**
	 * Listeners are told on the Swing thread when the sequence has changed.
	 */
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	protected BigInteger readProgramCounter() {
		Registers registers = debugger.getRegisters();
		return registers.getValue(registers.getProgramCounterID());
	}

	/**
	 * Adds a batch of captured program counters (and RUN_BREAK markers) to the sequence.
	 */
	protected void processCaptured(List<Object> batch) {
		int instrSize = Globals.gProject.arch.getInstructionSize();
		synchronized (sequence) {
			sequence.addProgramCounters(batch, instrSize);
		}
		final ChangeEvent event = new ChangeEvent(this);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (ChangeListener listener : changeListeners)
					listener.stateChanged(event);
			}
		});
	}

	/**
	 * Builds instruction blocks from program counters. A run of consecutive instructions is one
	 * block; a jump ends it and its destination is a branch destination, at which all blocks
	 * are split so that equal paths give equal blocks. The run still open at the end of a batch
	 * is added too, and is taken back out of the tail to be extended if the next batch
	 * continues it.
	 */
	protected static class TraceSequence extends Sequence {

		private boolean runBreak;

		public TraceSequence() {
			super("trace");
		}

		public void addProgramCounters(List<Object> batch, int instrSize) {
			BigInteger step = BigInteger.valueOf(instrSize);
			int newIdsStart = nextBlockId;
			Set<BigInteger> branchDestAddresses = new HashSet<BigInteger>();
			Set<Block> recmprCandidates = new HashSet<Block>();
			BigInteger runStart = null;
			BigInteger runEnd = null;
			for (Object item : batch) {
				if (item == RUN_BREAK) {
					runBreak = true;
					continue;
				}
				BigInteger pc = (BigInteger) item;
				boolean continues = !runBreak && lastPC != null && pc.equals(lastPC.add(step));
				if (continues && runStart == null)
					runStart = reopenTail(lastPC.add(step));
				if (continues && runStart != null) {
					runEnd = pc.add(step);
				} else {
					if (runStart != null)
						addRun(runStart, runEnd, newIdsStart, recmprCandidates);
					if (!runBreak && lastPC != null && !continues)
						branchDestAddresses.add(pc);
					runStart = pc;
					runEnd = pc.add(step);
				}
				runBreak = false;
				lastPC = pc;
			}
			if (runStart == null)
				return;
			addRun(runStart, runEnd, newIdsStart, recmprCandidates);
			doPostProcessing(newIdsStart, branchDestAddresses, recmprCandidates);
		}

		/**
		 * Takes the open block ending at end out of the tail of the trace.
		 * 
		 * @return its start address, or null if the tail no longer holds it (it was compressed
		 *         or split)
		 */
		protected BigInteger reopenTail(BigInteger end) {
			if (traceSeq.getTail() == null || !(traceSeq.getTail().value instanceof InstructionBlock))
				return null;
			InstructionBlock block = (InstructionBlock) traceSeq.getTail().value;
			if (!block.getEndAddress().equals(end))
				return null;
			traceSeq.unlink(traceSeq.getTail());
			if (block.decrRefCount() == 0)
				instrBlockMap.remove(block.getKey());
			return block.getStartAddress();
		}

		/**
		 * Adds the run [start, end), split at the earlier branch destinations inside it.
		 */
		protected void addRun(BigInteger start, BigInteger end, int newIdsStart, Set<Block> recmprCandidates) {
			List<BigInteger> splits = new ArrayList<BigInteger>();
			for (BigInteger addr : pastBranchDestAddresses) {
				if (addr.compareTo(start) > 0 && addr.compareTo(end) < 0)
					splits.add(addr);
			}
			Collections.sort(splits);
			for (BigInteger split : splits) {
				addInstrBlock(new InstructionBlock(start, split), newIdsStart, recmprCandidates);
				start = split;
			}
			addInstrBlock(new InstructionBlock(start, end), newIdsStart, recmprCandidates);
		}
	}
}
