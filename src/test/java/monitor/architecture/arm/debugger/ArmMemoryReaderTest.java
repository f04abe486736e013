/*
 * Checks that ArmMemoryReader decodes values in little-endian order at unaligned offsets for
 * several C base types. A local RSP peer holds eight bytes at 0x200 and a double at 0x208, and the
 * debugger reads them over a real Connection.
 */
package monitor.architecture.arm.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import monitor.architecture.armA9.debugger.gdb.ArmA9GDBDebugger;
import monitor.architecture.armA9.debugger.gdb.ArmA9GDBDebuggerTest;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.RspPeer;
import monitor.architecture.generic.debugger.objdump.variable.BaseType.CBaseType;

public class ArmMemoryReaderTest {

	@BeforeClass
	public static void setUpGlobals() throws Exception {
		// Sets the project architecture and user interface the debugger relies on.
		ArmA9GDBDebuggerTest.setUpGlobals();
	}

	@Test(timeout = 10000)
	public void readsLittleEndianValuesAcrossWords() throws Exception {
		try (RspPeer peer = new RspPeer(17, 4, 15)) {
			peer.setMemory(0x200, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88);
			peer.setMemory(0x208, 0, 0, 0, 0, 0, 0, 0xf8, 0x3f); // 1.5
			ArmA9GDBDebugger dbg = new ArmA9GDBDebugger();
			dbg.gdbConn = new Connection();
			assertTrue(dbg.gdbConn.connect(null, peer.getPort()));
			try {
				ArmMemoryReader reader = new ArmMemoryReader();
				BigInteger base = BigInteger.valueOf(0x200);
				// Offset 3 reads bytes 0x44 and 0x55 across the word boundary at 0x204; in
				// little-endian order they give 0x5544.
				assertEquals((short) 0x5544, reader.read(dbg, CBaseType.SHORT, base, BigInteger.valueOf(3)));
				// long (and so a pointer) is 32 bits, unsigned
				assertEquals(0x88776655L, reader.read(dbg, CBaseType.LONG, base, BigInteger.valueOf(4)));
				// A single byte is returned as char 0x88.
				assertEquals((char) 0x88, reader.read(dbg, CBaseType.CHAR, base, BigInteger.valueOf(7)));
				assertEquals(1.5, reader.read(dbg, CBaseType.DOUBLE, base, BigInteger.valueOf(8)));
				// Long double reads the same eight bytes, returned as a BigDecimal.
				assertEquals(BigDecimal.valueOf(1.5), reader.read(dbg, CBaseType.LONG_DOUBLE, base, BigInteger.valueOf(8)));
			} finally {
				// Disconnects in finally, before the peer is closed.
				dbg.gdbConn.disconnect();
			}
		}
	}
}
