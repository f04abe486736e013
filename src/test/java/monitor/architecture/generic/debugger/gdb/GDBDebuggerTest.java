/*
 * Tests GDBDebugger, through NGDBDebugger, against an RspPeer. Each test makes a Project with no
 * system, ensures a user interface exists, and starts a peer. It then connects a debugger whose
 * trace is null and disconnects it afterward. The tests check target byte order for register and
 * memory access and that a step rereads registers missing from the stop reply. They also check
 * that continue stops at a breakpoint set on the peer, that stopExec ends a running continue, and
 * that connecting by offset waits for a server that starts late. Another test checks that a
 * dropped socket gives DebuggerException.
 */
package monitor.architecture.generic.debugger.gdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.globals.Globals;
import monitor.project.Project;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

/** GDBDebugger through the Nios II debugger, against a fake GDB server (39 registers, pc = 32). */
public class GDBDebuggerTest {
	private static final int PC = 32;
	private RspPeer peer;
	private GDBDebugger debugger;

	@Before
	public void setUp() throws Exception {
		// The project carries no System; its directory is the JVM temp directory.
		Globals.gProject = new Project("t", System.getProperty("java.io.tmpdir") + "/", NiosII.INSTANCE, null, null, false);
		// The expression evaluator stores its syntax text in the user interface.
		Field ui = UIManager.class.getDeclaredField("userInterface");
		ui.setAccessible(true);
		if (ui.get(Globals.gUIManager) == null)
			ui.set(Globals.gUIManager, new NUserInterface());
		peer = new RspPeer(39, 4, PC);
		// createTrace is overridden to return null, so no trace is used.
		debugger = new NGDBDebugger() {
			@Override
			public Trace createTrace() {
				return null;
			}
		};
		// A null host with the peer's port.
		assertTrue(debugger.createConnection(null, peer.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		debugger.disconnectConnection();
		peer.close();
	}

	@Test(timeout = 10000)
	public void registersAndMemoryAreReadAndWrittenInTargetByteOrder() throws Exception {
		// Sent as a P packet in little-endian hex; the peer stores the host value.
		debugger.writeRegisterValue(5, BigInteger.valueOf(0x11223344));
		assertEquals(0x11223344, peer.getRegister(5));
		peer.setRegister(6, 0xCAFEF00DL);
		assertEquals(BigInteger.valueOf(0xCAFEF00DL), debugger.readRegisterValue(6));

		debugger.writeMemoryValues(BigInteger.valueOf(0x100), new BigInteger[] { BigInteger.valueOf(0x01020304) }, 4);
		// A 4-byte write of 0x01020304 lands as 04 03 02 01 at 0x100 to 0x103.
		assertArrayEquals(new int[] { 4, 3, 2, 1 }, peer.getMemory(0x100, 4));
		peer.setMemory(0x200, 0x78, 0x56, 0x34, 0x12);
		assertEquals(BigInteger.valueOf(0x12345678), debugger.readMemoryValues(BigInteger.valueOf(0x200), 1, 4)[0]);
	}

	@Test(timeout = 10000)
	public void stepRereadsRegistersTheStopReplyDidNotCarry() throws Exception {
		// Stop replies now carry only pc, so register 7 must be fetched with its own p packet.
		peer.setStopRegisters(PC);
		peer.setStepAction(p -> {
			// From pc 0 the step gives pc 4 and sets register 7 from 0 to 99, which counts as a
			// change.
			p.setRegister(PC, p.getRegister(PC) + 4);
			p.setRegister(7, 99);
		});
		debugger.singleStepExec();
		Registers regs = debugger.getRegisters();
		assertEquals(4, regs.getValue(PC).intValue());
		assertEquals(99, regs.getValue(7).intValue());
		assertTrue(regs.hasChanged(7));
		assertTrue(peer.getPackets().contains("p7"));
	}

	@Test(timeout = 10000)
	public void continueStopsAtBreakpoint() throws Exception {
		// Breakpoint conditions are evaluated by the session's debugger.
		Field session = DebuggingSessionManager.class.getDeclaredField("debugger");
		session.setAccessible(true);
		session.set(Globals.gDebuggingSessionManager, debugger);
		try {
			runToBreakpoint();
		} finally {
			// Cleared in finally so later tests do not see this debugger, which is disconnected
			// after each test.
			session.set(Globals.gDebuggingSessionManager, null);
		}
	}

	private void runToBreakpoint() throws Exception {
		// The default step adds 4 to pc from 0, so the peer stops after 8 steps with pc at 0x20.
		debugger.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, BigInteger.valueOf(0x20));
		assertEquals(Collections.singleton(0x20L), peer.getBreakpoints());
		debugger.continueExec();
		assertEquals(0x20, debugger.getRegisters().getValue(PC).intValue());
	}

	@Test(timeout = 10000)
	public void stopExecInterruptsContinue() throws Exception {
		// Without a step action the peer's continue never stops by itself and waits for 0x03.
		peer.setStepAction(null);
		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> {
			try {
				debugger.continueExec();
			} catch (DebuggerException e) {
				throw new RuntimeException(e);
			}
		});
		// Waits until the peer has received c, so stopExec interrupts a continue that is already
		// running.
		while (!peer.getPackets().contains("c"))
			Thread.sleep(10);
		debugger.stopExec();
		run.get(5, TimeUnit.SECONDS);
	}

	@Test(timeout = 10000)
	public void connectByOffsetWaitsForAJustStartedServer() throws Exception {
		debugger.disconnectConnection();
		// Falls back to 2399 when the host reports a negative base port.
		int base = Globals.gHost.getBaseDebuggerPortNumber() < 0 ? 2399 : Globals.gHost.getBaseDebuggerPortNumber();
		int offset = Connection.detectAvailablePort(base, base + 1000);
		CompletableFuture<Void> server = CompletableFuture.runAsync(() -> {
			try {
				// The server binds only after 500 ms, so createConnection must keep trying until
				// it can connect.
				Thread.sleep(500);
				try (ServerSocket s = new ServerSocket(base + offset, 1, InetAddress.getLoopbackAddress())) {
					s.accept().close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(debugger.createConnection(offset));
		server.get(5, TimeUnit.SECONDS);
	}

	@Test(timeout = 10000)
	public void serverClosingTheSocketGivesDebuggerException() throws Exception {
		// The peer drops the client when readRegisterValue sends its p packet.
		peer.closeOn("p");
		try {
			debugger.readRegisterValue(1);
			fail("expected DebuggerException");
		} catch (DebuggerException expected) {
		}
	}
}
