package monitor.architecture.armA9.debugger.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.RspPeer;
import monitor.globals.Globals;
import monitor.project.Project;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

public class ArmA9GDBDebuggerTest {

	@BeforeClass
	public static void setUpGlobals() throws Exception {
		// The debugger reads the byte order and sizes from the project's architecture; its
		// expression evaluator stores its syntax text in the user interface's string table.
		Globals.gProject = new Project("t", System.getProperty("java.io.tmpdir") + "/", ArmA9.INSTANCE, null, null, false);
		Field ui = UIManager.class.getDeclaredField("userInterface");
		ui.setAccessible(true);
		ui.set(Globals.gUIManager, new NUserInterface());
	}

	@Test(timeout = 10000)
	public void readsCpsrAsRegister16AfterEveryStop() throws Exception {
		try (RspPeer peer = new RspPeer(17, 4, 15)) {
			peer.setRegister(15, 0x100);
			peer.setRegister(16, 0x600001d3L);
			// Stop replies carry r0-pc only, and each instruction flips the N flag, so a right
			// cpsr after a stop can only come from the separate "p10" read.
			peer.setStopRegisters(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
			peer.setStepAction(p -> {
				p.setRegister(15, p.getRegister(15) + 4);
				p.setRegister(16, p.getRegister(16) ^ 0x80000000L);
			});

			ArmA9GDBDebugger dbg = new ArmA9GDBDebugger();
			dbg.gdbConn = new Connection();
			assertTrue(dbg.gdbConn.connect(null, peer.getPort()));
			try {
				Registers regs = dbg.getRegisters();
				assertEquals(17, regs.getCount());
				assertEquals("cpsr", regs.getName(16));
				assertEquals(BigInteger.valueOf(0x600001d3L), dbg.readRegisterValue(16));

				dbg.singleStepExec();
				assertEquals(BigInteger.valueOf(0x104), regs.getValue(15));
				assertEquals(BigInteger.valueOf(0xe00001d3L), regs.getValue(16));

				// Continue runs to the breakpoint the server holds: three more instructions.
				assertEquals("OK", dbg.gdbConn.sendCommand("Z1,00000110,4"));
				dbg.continueExec();
				assertEquals(BigInteger.valueOf(0x110), regs.getValue(15));
				assertEquals(BigInteger.valueOf(0x600001d3L), regs.getValue(16));
				List<String> packets = peer.getPackets();
				assertEquals(List.of("p10", "s", "p10", "Z1,00000110,4", "c", "p10"), packets.subList(0, 6));
			} finally {
				dbg.gdbConn.disconnect();
			}
		}
	}
}
