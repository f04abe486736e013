/*
 * Feeds program counters straight into Trace.processCaptured in two batches and checks that three
 * passes through the same two runs fold into a single RepeatBlock. A Nios II project is set in
 * Globals.gProject for the test and cleared again in tearDown.
 */
package monitor.architecture.generic.debugger.trace;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.misc.NodeLinkedList;
import monitor.project.Project;

import org.junit.After;
import org.junit.Test;

public class TraceTest {

	private static List<Object> pcs(long... values) {
		List<Object> list = new ArrayList<Object>();
		for (long value : values)
			list.add(BigInteger.valueOf(value));
		return list;
	}

	@After
	public void tearDown() {
		Globals.gProject = null;
	}

	@Test(timeout = 10000)
	public void foldsARepeatedLoopIntoARepeatBlock() {
		Globals.gProject = new Project("test", "/tmp/", NiosII.INSTANCE, null, null, false);
		// The trace is built with a null argument and is fed only through processCaptured.
		Trace trace = new Trace(null) {};
		// Three passes of 0x100..0x108 -> 0x200..0x204 -> back; the first batch ends inside a run.
		trace.processCaptured(pcs(0x100, 0x104, 0x108, 0x200, 0x204, 0x100, 0x104));
		// This batch continues the run cut off at 0x104, so the run 0x100..0x108 must be joined
		// across the two batches to give three equal passes.
		trace.processCaptured(pcs(0x108, 0x200, 0x204, 0x100, 0x104, 0x108, 0x200, 0x204));

		NodeLinkedList<Block> list = trace.getSequence().getList();
		assertEquals(1, list.size());
		RepeatBlock repeat = (RepeatBlock) list.getHead().value;
		assertEquals(3, repeat.getRepeatCount());
		SequenceBlock loop = (SequenceBlock) repeat.getBlock();
		assertEquals(2, loop.getLength());
		Iterator<Block> blocks = loop.expandIterator();
		InstructionBlock first = (InstructionBlock) blocks.next();
		InstructionBlock second = (InstructionBlock) blocks.next();
		assertEquals(BigInteger.valueOf(0x100), first.getStartAddress());
		// The end address lies one word past the last program counter of the run: 0x108 + 4 =
		// 0x10C.
		assertEquals(BigInteger.valueOf(0x10C), first.getEndAddress());
		assertEquals(BigInteger.valueOf(0x200), second.getStartAddress());
		assertEquals(BigInteger.valueOf(0x208), second.getEndAddress());
		// The expanded length is the inner blocks times the repeat count: 2 × 3 = 6.
		assertEquals(6, repeat.getExpandedLength());
	}
}
