package monitor.architecture.generic.debugger.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.TestTarget;

import org.junit.After;
import org.junit.Test;

public class MemoryCollectionTest {

	private static BigInteger bi(long value) {
		return BigInteger.valueOf(value);
	}

	@After
	public void tearDown() throws Exception {
		TestTarget.uninstall();
	}

	@Test(timeout = 10000)
	public void readsBlocksOnceAndRereadsInvalidatedWords() throws Exception {
		TestTarget.CountingDebugger target = TestTarget.install();
		target.words.put(bi(0x40), bi(0x44332211L));
		Memory memory = target.getMemory();

		// A miss reads the whole 64-byte block; the lowest address is the least significant byte.
		assertEquals(bi(0x4433), memory.getValue(bi(0x42), 2));
		assertEquals(16, target.wordsRead);
		assertEquals(bi(0x44332211L), memory.getValue(bi(0x40), 4));
		assertEquals(16, target.wordsRead);

		// A write re-reads only the written word.
		memory.setValue(bi(0x44), bi(0xAABBCCDDL), 4);
		assertEquals(17, target.wordsRead);
		assertEquals(bi(0xAABBCCDDL), memory.getValue(bi(0x44), 4));

		// A change behind the cache shows only after the cache is invalidated, and then as a diff.
		target.words.put(bi(0x40), bi(0x55));
		assertEquals(bi(0x44332211L), memory.getValue(bi(0x40), 4));
		memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		assertEquals(bi(0x55), memory.getValue(bi(0x40), 4));
		assertEquals(33, target.wordsRead);
		Memory.DiffIterator diffs = memory.getDiffIterator(bi(0x40), bi(0x48), 4);
		assertTrue(diffs.nextDiff());
		assertFalse(diffs.nextDiff());
	}
}
