/*
 * Steps a Nios II debugger nine times through a three-instruction loop served by an RspPeer, with
 * the trace enabled. It then starts the trace's update thread and polls the sequence until blocks
 * appear, and expects the full passes through the loop to fold into a RepeatBlock.
 */
package monitor.architecture.nios2.debugger.trace;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.RepeatBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.debugger.gdb.NiosRspSession;
import monitor.misc.NodeLinkedList;

public class NTraceTest {

	/**
	 * Instruction blocks print as hex start-end, and repeat blocks as count x(inner); any other
	 * block type fails the cast.
	 */
	private static String describe(Block block) {
		if (block instanceof InstructionBlock) {
			InstructionBlock b = (InstructionBlock) block;
			return b.getStartAddress().toString(16) + "-" + b.getEndAddress().toString(16);
		}
		RepeatBlock r = (RepeatBlock) block;
		return r.getRepeatCount() + "x(" + describe(r.getBlock()) + ")";
	}

	@Test(timeout = 10000)
	public void steppedLoopBecomesARepeatedBlock() throws Exception {
		try (NiosRspSession session = new NiosRspSession()) {
			// A three-instruction loop at 0x100..0x108; the last one branches back.
			session.peer.setRegister(32, 0x100);
			// Each step adds 4 to the pc, except at 0x108, which wraps to 0x100; the nine pcs
			// after the steps are 104 108 100 104 108 100 104 108 100, which is the expected
			// 104-10c, then 2x(100-10c), then 100-104.
			session.peer.setStepAction(p -> p.setRegister(32, p.getRegister(32) == 0x108 ? 0x100 : p.getRegister(32) + 4));
			Trace trace = session.debugger.getTrace();
			trace.setEnabled(true);
			for (int i = 0; i < 9; i++)
				session.debugger.singleStepExec();

			// All nine program counters are queued, so the update thread takes them as one batch.
			trace.launch();
			Sequence sequence = trace.getSequence();
			StringBuilder text = new StringBuilder();
			// The sequence is read under its own lock every 10 ms until it holds any block; the
			// test timeout bounds the wait.
			while (text.length() == 0) {
				Thread.sleep(10);
				synchronized (sequence) {
					for (NodeLinkedList.Node<Block> n = sequence.getList().getHead(); n != null; n = n.getNext())
						text.append(describe(n.value)).append(' ');
				}
			}
			trace.terminateUpdateThread();
			assertEquals("104-10c 2x(100-10c) 100-104 ", text.toString());
		}
	}
}
