/*
 * Tests Connection, the GDB remote protocol client, against an RspPeer that has four 4-byte
 * registers. Before each test a Logger output is registered for command, response and info
 * messages, and a fresh Connection is connected; after each test the connection, peer and outputs
 * are released. The tests cover payload return and logging, checksum retries in both directions,
 * run-length and escape decoding, console output during a stop, and Ctrl-C ending a continue while
 * a second command is refused. They also cover null results on a closed or absent connection and
 * free-port detection.
 */
package monitor.architecture.generic.debugger.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerOutput;

public class ConnectionTest {
	private RspPeer peer;
	private Connection conn;
	private final List<String> log = new ArrayList<String>();
	/**
	 * Called from whichever thread logs, so the list is guarded; commands get "> ", responses "< "
	 * and info "i ".
	 */
	private final Logger.Output output = (type, msg, color) -> {
		synchronized (log) {
			log.add((type == DebuggerOutput.COMMAND ? "> " : type == DebuggerOutput.RESPONSE ? "< " : "i ") + msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		Logger.registerMessageType(DebuggerOutput.COMMAND, output, null);
		Logger.registerMessageType(DebuggerOutput.RESPONSE, output, null);
		Logger.registerMessageType(DebuggerOutput.INFO, output, null);
		log.clear(); // drop the backlog the Logger hands over on registration
		// Four registers of four bytes each, with register 3 as the pc.
		peer = new RspPeer(4, 4, 3);
		conn = new Connection();
		assertTrue(conn.connect(null, peer.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		conn.disconnect();
		peer.close();
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
		Logger.unregisterMessageType(DebuggerOutput.INFO, output);
	}

	@Test(timeout = 5000)
	public void commandReturnsBarePayloadAndIsLogged() throws Exception {
		peer.setRegister(1, 0x12345678L);
		// The peer sends 0x12345678 as little-endian hex, and the bare payload comes back without
		// $ or checksum.
		assertEquals("78563412", conn.sendCommand("p1"));
		// "01000000" is little-endian, so register 2 becomes 1.
		assertEquals("OK", conn.sendCommand("P2=01000000"));
		assertEquals(1, peer.getRegister(2));
		assertEquals(List.of("> p1", "< 78563412", "> P2=01000000", "< OK"), log);
	}

	@Test(timeout = 5000)
	public void badReplyChecksumIsAnsweredWithMinusAndResent() throws Exception {
		peer.setRegister(0, 0xAB);
		peer.corruptNextReply();
		// The peer adds 1 to the checksum once, the client answers '-', and the resent reply is
		// accepted.
		assertEquals("ab000000", conn.sendCommand("p0"));
		assertEquals(1, peer.getNakCount());
	}

	@Test(timeout = 5000)
	public void commandRejectedWithMinusIsSentAgain() throws Exception {
		// The peer NAKs the first M packet; the byte is only written if the client resends it.
		peer.rejectNextPacket();
		assertEquals("OK", conn.sendCommand("M10,1:ff"));
		assertEquals(0xFF, peer.getMemory(0x10, 1)[0]);
	}

	@Test(timeout = 5000)
	public void runLengthAndEscapesAreExpanded() throws Exception {
		// In remote protocol run-length coding, '*' followed by ' ' (32 - 29 = 3) repeats the
		// preceding '0' three more times. '}' escapes the next byte XOR 0x20, and ']' ^ 0x20 is
		// '}'.
		peer.setHandler(cmd -> cmd.equals("qX") ? "0* }]a" : null);
		assertEquals("0000}a", conn.sendCommand("qX"));
	}

	@Test(timeout = 5000)
	public void consoleOutputIsSkippedWhileWaitingForStopReply() throws Exception {
		// The peer sends this as an O packet just before the stop reply; it should reach the log
		// as info.
		peer.addConsoleOutput("hi");
		String reply = conn.sendCommand("s");
		assertTrue(reply, reply.startsWith("T05"));
		assertTrue(log.toString(), log.contains("i hi"));
	}

	@Test(timeout = 5000)
	public void ctrlCInterruptsContinueWhileOtherCommandsAreRefused() throws Exception {
		// With no step action, c never reaches a breakpoint, so the peer answers only after 0x03.
		peer.setStepAction(null);
		CompletableFuture<String> cont = CompletableFuture.supplyAsync(() -> {
			try {
				return conn.sendCommand("c");
			} catch (ConnectionBusyException e) {
				return e.toString();
			}
		});
		// Waits until the peer has acked c, so the command is surely in flight before the second
		// one is tried.
		while (!peer.getPackets().contains("c"))
			Thread.sleep(10);
		try {
			conn.sendCommand("g");
			fail("a second command must be refused while 'c' is in flight");
		} catch (ConnectionBusyException expected) {
		}
		conn.sendCtrlC();
		String reply = cont.get(3, TimeUnit.SECONDS);
		// T02 is what the peer answers to 0x03 while running.
		assertTrue(reply, reply.startsWith("T02"));
	}

	@Test(timeout = 5000)
	public void serverClosingTheSocketGivesNull() throws Exception {
		// The peer drops the socket on receiving c, without any reply.
		peer.closeOn("c");
		assertNull(conn.sendCommand("c"));
	}

	@Test(timeout = 5000)
	public void notConnectedGivesNull() throws Exception {
		conn.disconnect();
		assertNull(conn.sendCommand("g"));
	}

	@Test(timeout = 5000)
	public void detectAvailablePortReturnsOffsetOfFreePort() throws Exception {
		InetAddress localhost = InetAddress.getLoopbackAddress();
		// Holding this socket open keeps port first busy, so a correct result must be an offset of
		// at least 1.
		try (ServerSocket taken = new ServerSocket(0, 1, localhost)) {
			int first = taken.getLocalPort();
			int offset = Connection.detectAvailablePort(first, first + 20);
			assertTrue(offset > 0 && offset <= 20);
			// Binding the reported port proves it was free.
			new ServerSocket(first + offset, 1, localhost).close();
		}
	}
}
