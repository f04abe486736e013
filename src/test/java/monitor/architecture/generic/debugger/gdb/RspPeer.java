/*
 * A daemon thread runs serve, which accepts one socket at a time, frames $payload#checksum packets
 * and acks them. Each packet goes to the handler hook, or to answer when the hook returns null.
 * Replies go through send, which first sends queued console packets ahead of a stop reply and
 * resends each packet until it gets '+'. Register, memory, breakpoint, packet-log and console
 * state is guarded by the peer's monitor, because tests read and set it from their own thread.
 * Hooks and one-shot flags are volatile fields read by the server thread.
 */
package monitor.architecture.generic.debugger.gdb;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Test helper: a small fake GDB remote-protocol server on 127.0.0.1 (ephemeral port, serves one
 * client at a time, accepts again after a disconnect).
 * <ul>
 * <li>{@code new RspPeer(regCount, regBytes, pcId)}, {@link #getPort()}, {@link #close()}.</li>
 * <li>State: {@link #getRegister}/{@link #setRegister} (host values; sent as little-endian hex),
 * {@link #getMemory}/{@link #setMemory} (sparse bytes, unset bytes read 0),
 * {@link #getBreakpoints()} (addresses set with Z0/Z1).</li>
 * <li>Answers g, G, p, P, m, M, Z0/Z1/z0/z1 (OK; Z2-Z4 empty), s, c, ? (stop reply
 * {@code T05} with {@code nn:value;} for each register, or only {@link #setStopRegisters}),
 * qSupported, Hg/Hc (OK), anything else empty.</li>
 * <li>s runs the step action once (default: pc += 4; replace with {@link #setStepAction}).
 * c runs it until pc holds a breakpoint (at most 10000 steps), else waits for 0x03 and then
 * answers {@code T02}.</li>
 * <li>Hooks: {@link #setHandler} (custom reply for a packet, null = default),
 * {@link #addConsoleOutput} (an {@code O} packet before the next stop reply),
 * {@link #corruptNextReply()}, {@link #rejectNextPacket()}, {@link #closeOn} (drop the client
 * when a packet with that prefix arrives), {@link #getPackets()}, {@link #getNakCount()}.</li>
 * </ul>
 */
public class RspPeer implements Closeable {
	private final ServerSocket server;
	private final long[] regs;
	private final int regBytes;
	private final int pcId;
	private final Map<Long, Byte> memory = new HashMap<Long, Byte>();
	private final Set<Long> breakpoints = new HashSet<Long>();
	private final List<String> packets = new ArrayList<String>();
	private final List<String> consoleOutput = new ArrayList<String>();
	/**
	 * When null, s leaves pc unchanged and c never stops on its own, waiting instead for 0x03.
	 */
	private volatile Consumer<RspPeer> stepAction;
	private volatile Function<String, String> handler;
	/**
	 * Null means every register goes into a stop reply.
	 */
	private volatile int[] stopRegisters;
	private volatile String closeOnPrefix;
	/**
	 * running is true after a c that found no breakpoint; only then does a 0x03 byte produce the
	 * T02 reply.
	 */
	private volatile boolean corruptReply, rejectPacket, running;
	private volatile int nakCount;
	/**
	 * The socket being served, kept so close can break a blocked read.
	 */
	private volatile Socket client;

	public RspPeer(int registerCount, int registerBytes, int pcId) throws IOException {
		regs = new long[registerCount];
		regBytes = registerBytes;
		this.pcId = pcId;
		stepAction = p -> p.setRegister(pcId, p.getRegister(pcId) + 4);
		// Port 0 picks an ephemeral port on loopback, with a backlog of 1.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "RspPeer");
		// Daemon, so a peer that is never closed does not keep the JVM alive; started last, after
		// all fields are set.
		t.setDaemon(true);
		t.start();
	}

	public int getPort() { return server.getLocalPort(); }
	public synchronized long getRegister(int id) { return regs[id]; }
	public synchronized void setRegister(int id, long value) { regs[id] = value; }
	public synchronized Set<Long> getBreakpoints() { return new HashSet<Long>(breakpoints); }
	public synchronized List<String> getPackets() { return new ArrayList<String>(packets); }
	public int getNakCount() { return nakCount; }
	public void setStepAction(Consumer<RspPeer> action) { stepAction = action; }
	public void setHandler(Function<String, String> h) { handler = h; }
	public void setStopRegisters(int... ids) { stopRegisters = ids; }
	public void closeOn(String packetPrefix) { closeOnPrefix = packetPrefix; }
	public void corruptNextReply() { corruptReply = true; }
	public void rejectNextPacket() { rejectPacket = true; }
	public synchronized void addConsoleOutput(String text) { consoleOutput.add(text); }

	public synchronized void setMemory(long address, int... bytes) {
		for (int i = 0; i < bytes.length; ++i)
			memory.put(address + i, (byte) bytes[i]);
	}

	public synchronized int[] getMemory(long address, int length) {
		int[] res = new int[length];
		for (int i = 0; i < length; ++i) {
			Byte b = memory.get(address + i);
			// A stored byte is signed, so & 0xFF gives 0 to 255; for example a stored -1 returns
			// 255.
			res[i] = b == null ? 0 : b & 0xFF;
		}
		return res;
	}

	@Override
	public void close() throws IOException {
		// Closing the server makes accept throw, which ends serve; closing the client ends a read
		// that is waiting.
		server.close();
		Socket s = client;
		if (s != null)
			s.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				client = s;
				s.setTcpNoDelay(true);
				InputStream in = new BufferedInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				int ch;
				while ((ch = in.read()) >= 0) {
					// 0x03 counts only while a continue is running; otherwise it is skipped like
					// any other byte outside a packet, such as a stray '+'.
					if (ch == 0x03 && running) {
						running = false;
						send(out, in, stopReply("T02"));
					}
					if (ch != '$')
						continue;
					StringBuilder payload = new StringBuilder();
					while ((ch = in.read()) >= 0 && ch != '#')
						payload.append((char) ch);
					// The two checksum characters after '#', compared case-insensitively.
					String cs = "" + (char) in.read() + (char) in.read();
					// rejectPacket NAKs one well-formed packet without recording it, so the
					// client's resend is the one that gets logged and answered.
					if (rejectPacket || !cs.equalsIgnoreCase(checksum(payload.toString()))) {
						rejectPacket = false;
						out.write('-');
						continue;
					}
					out.write('+');
					String cmd = payload.toString();
					// Logged before the close check, so the packet that drops the client still
					// shows in getPackets.
					synchronized (this) { packets.add(cmd); }
					if (closeOnPrefix != null && cmd.startsWith(closeOnPrefix))
						break;
					String reply = handler == null ? null : handler.apply(cmd);
					if (reply == null)
						reply = answer(cmd);
					// A null reply, from c with no breakpoint hit, leaves the client waiting until
					// 0x03.
					if (reply != null)
						send(out, in, reply);
				}
			} catch (IOException e) {
				// client gone or server closed
			}
		}
	}

	private String answer(String cmd) {
		// An empty payload becomes ' ', which matches no case and gets the empty reply.
		char c = cmd.isEmpty() ? ' ' : cmd.charAt(0);
		synchronized (this) {
			switch (c) {
			case 'g':
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < regs.length; ++i)
					sb.append(regHex(i));
				return sb.toString();
			case 'G':
				for (int i = 0; i < regs.length; ++i)
					regs[i] = fromHex(cmd.substring(1 + i * regBytes * 2, 1 + (i + 1) * regBytes * 2));
				return "OK";
			case 'p':
				int id = Integer.parseInt(cmd.substring(1), 16);
				// An id at or beyond the register count gets E00 instead of an exception.
				return id < regs.length ? regHex(id) : "E00";
			case 'P':
				int eq = cmd.indexOf('=');
				regs[Integer.parseInt(cmd.substring(1, eq), 16)] = fromHex(cmd.substring(eq + 1));
				return "OK";
			case 'm': {
				// Payload is "addr,len", both hex.
				String[] f = cmd.substring(1).split(",");
				int[] bytes = getMemory(Long.parseLong(f[0], 16), Integer.parseInt(f[1], 16));
				StringBuilder m = new StringBuilder();
				for (int b : bytes)
					m.append(String.format("%02x", b));
				return m.toString();
			}
			case 'M': {
				// Splitting on ',' and ':' gives address, length and data; each data byte is two
				// hex characters.
				String[] f = cmd.substring(1).split("[,:]");
				long addr = Long.parseLong(f[0], 16);
				for (int i = 0; i < Integer.parseInt(f[1], 16); ++i)
					memory.put(addr + i, (byte) Integer.parseInt(f[2].substring(i * 2, i * 2 + 2), 16));
				return "OK";
			}
			case 'Z':
			case 'z':
				// Only types 0 and 1 are tracked; other types get the empty reply.
				if (cmd.charAt(1) != '0' && cmd.charAt(1) != '1')
					return "";
				// The address is the second comma field; for example "Z0,20,4" adds 0x20.
				long addr = Long.parseLong(cmd.split(",")[1], 16);
				if (c == 'Z')
					breakpoints.add(addr);
				else
					breakpoints.remove(addr);
				return "OK";
			case '?':
				return stopReply("T05");
			case 'H':
				return "OK";
			case 'q':
				return cmd.startsWith("qSupported") ? "PacketSize=4000" : "";
			}
		}
		// s and c run outside the synchronized block, so the test thread can take the lock between
		// the step action's own getter and setter calls.
		if (c == 's') {
			if (stepAction != null)
				stepAction.accept(this);
			return stopReply("T05");
		}
		if (c == 'c') {
			// Steps up to 10000 times and checks pc after each step; with no step action the loop
			// does not run at all.
			for (int i = 0; i < 10000 && stepAction != null; ++i) {
				stepAction.accept(this);
				if (getBreakpoints().contains(getRegister(pcId)))
					return stopReply("T05");
			}
			running = true;
			return null;
		}
		return "";
	}

	private synchronized String stopReply(String head) {
		StringBuilder sb = new StringBuilder(head);
		// The volatile field is read once, so a concurrent setStopRegisters cannot change the list
		// halfway through a reply.
		int[] ids = stopRegisters;
		for (int i = 0; i < regs.length; ++i) {
			if (ids != null && !contains(ids, i))
				continue;
			// Each entry is "nn:" with the register number in two hex digits, then its value;
			// register 32 gives "20:".
			sb.append(String.format("%02x:", i)).append(regHex(i)).append(';');
		}
		return sb.toString();
	}

	private void send(OutputStream out, InputStream in, String reply) throws IOException {
		// Only stop replies flush the console queue; each text becomes an O packet of hex-coded
		// ASCII, sent and acked before the stop reply. O packets do not start with T, so they do
		// not flush again.
		if (reply.startsWith("T")) {
			List<String> texts;
			synchronized (this) {
				texts = new ArrayList<String>(consoleOutput);
				consoleOutput.clear();
			}
			for (String text : texts) {
				StringBuilder o = new StringBuilder("O");
				for (byte b : text.getBytes(StandardCharsets.US_ASCII))
					o.append(String.format("%02x", b));
				send(out, in, o.toString());
			}
		}
		int ack;
		do {
			String cs = checksum(reply);
			// The corruption is one-shot and affects only the first attempt; the resend after '-'
			// carries the right checksum.
			if (corruptReply) {
				corruptReply = false;
				cs = String.format("%02x", (Integer.parseInt(cs, 16) + 1) & 0xFF);
			}
			out.write(("$" + reply + "#" + cs).getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// Skips bytes until '+' or '-'; end of stream ends the loop without resending.
			while ((ack = in.read()) >= 0 && ack != '+' && ack != '-')
				;
			if (ack == '-')
				++nakCount;
		} while (ack == '-');
	}

	private String regHex(int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < regBytes; ++i)
			sb.append(String.format("%02x", (regs[id] >>> (8 * i)) & 0xFF));
		return sb.toString();
	}

	private long fromHex(String littleEndianHex) {
		long v = 0;
		// Reads the byte pairs from last to first, so "78563412" becomes 0x12345678.
		for (int i = littleEndianHex.length() / 2 - 1; i >= 0; --i)
			v = (v << 8) | Integer.parseInt(littleEndianHex.substring(i * 2, i * 2 + 2), 16);
		return v;
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids)
			if (i == id)
				return true;
		return false;
	}

	/**
	 * Sum of payload bytes modulo 256 as two lowercase hex digits; "OK" is 0x4f + 0x4b = 0x9a.
	 */
	static String checksum(String payload) {
		int sum = 0;
		for (byte b : payload.getBytes(StandardCharsets.ISO_8859_1))
			sum += b & 0xFF;
		return String.format("%02x", sum & 0xFF);
	}
}
