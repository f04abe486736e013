package monitor.architecture.generic.debugger.gdb;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.globals.Globals;

/**
 * Client side of the GDB remote serial protocol over TCP. One command is in flight at a time;
 * every payload sent and received is logged under DebuggerOutput.COMMAND and RESPONSE.
 */
public class Connection {
	public Connection() {
	}

	/**
	 * Finds the first port in [firstPort, lastPort] that is free on this host.
	 * @return the offset of that port from firstPort (0 if none is free)
	 */
	public static int detectAvailablePort(int firstPort, int lastPort) {
		for (int port = firstPort; port <= lastPort; ++port) {
			try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				return port - firstPort;
			} catch (IOException e) {
				// in use, try the next one
			}
		}
		return 0;
	}

	/**
	 * Connects to the GDB server on localhost at the base debugger port plus tcpOffset. The server
	 * has usually just been started, so connecting is retried for a few seconds.
	 */
	public boolean connect(int tcpOffset) {
		int basePort = Globals.gHost.getBaseDebuggerPortNumber();
		if (basePort < 0)
			basePort = 2399;

		long deadline = System.currentTimeMillis() + CONNECT_RETRY_MILLIS;
		while (!open(null, basePort + tcpOffset)) {
			if (System.currentTimeMillis() > deadline) {
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not connect to the GDB server on port " + (basePort + tcpOffset) + ".");
				return false;
			}
			try {
				Thread.sleep(CONNECT_RETRY_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** @param host the server's host name, or null for localhost */
	public boolean connect(String host, int port) {
		if (open(host, port))
			return true;
		Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not connect to the GDB server at " + (host == null ? "localhost" : host) + ":" + port + ".");
		return false;
	}

	private boolean open(String host, int port) {
		Socket s = new Socket();
		try {
			InetAddress address = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
			s.connect(new InetSocketAddress(address, port), COMMAND_TIMEOUT_MILLIS);
			s.setTcpNoDelay(true);
			in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
			socket = s;
			return true;
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e2) {
			}
			return false;
		}
	}

	/** Closes the socket, which also ends a command blocked waiting for its reply. */
	public void disconnect() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends one packet and returns the reply payload (decoded), or null on a socket error, a
	 * timeout or when not connected. Resume commands (s, c) wait for the stop reply without a
	 * timeout, passing over console output packets (O...) meanwhile.
	 * @throws ConnectionBusyException if another command is in progress
	 */
	public String sendCommand(String payload) throws ConnectionBusyException {
		boolean locked;
		try {
			locked = commandLock.tryLock(BUSY_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			locked = false;
		}
		if (!locked)
			throw new ConnectionBusyException("GDB connection is busy with another command; '" + payload + "' was not sent.");

		try {
			Socket s = socket;
			if (s == null)
				return null;

			final boolean resume = RESUME_COMMAND_PATTERN.matcher(payload).matches();
			s.setSoTimeout(resume ? 0 : COMMAND_TIMEOUT_MILLIS);

			// Drop anything left over from an earlier command that timed out.
			while (in.available() > 0)
				in.read();

			Logger.log(DebuggerOutput.COMMAND, payload);
			byte[] frame = ("$" + payload + "#" + checksum(payload)).getBytes(StandardCharsets.ISO_8859_1);
			int ack;
			int tries = 0;
			do {
				if (++tries > MAX_RETRIES)
					throw new IOException("packet rejected " + MAX_RETRIES + " times");
				write(frame);
				while ((ack = in.read()) != '+' && ack != '-') {
					if (ack < 0)
						throw new EOFException("connection closed by the GDB server");
				}
			} while (ack == '-');

			while (true) {
				String reply = readPacket();
				Logger.log(DebuggerOutput.RESPONSE, reply);
				// Only a resume command can get console output; "OK" also starts with 'O'.
				if (resume && reply.startsWith("O")) {
					showConsoleOutput(decodeHex(reply.substring(1)));
					continue;
				}
				return reply;
			}
		} catch (IOException e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: No reply to '" + payload + "'. (" + e + ")");
			return null;
		} finally {
			commandLock.unlock();
		}
	}

	/**
	 * The target's console (semihosting) output goes to the session's terminal when that terminal
	 * reads a queue (a semihosting terminal), and to the log otherwise.
	 */
	private static void showConsoleOutput(String text) {
		Debugger debugger = (Globals.gDebuggingSessionManager != null) ? Globals.gDebuggingSessionManager.getDebugger() : null;
		Terminal terminal = (debugger != null) ? debugger.getTerminal() : null;
		ConcurrentLinkedQueue<Character> queue = (terminal != null) ? terminal.getInputQueue() : null;
		if (queue == null) {
			Logger.log(DebuggerOutput.INFO, text);
			return;
		}
		for (char c : text.toCharArray())
			queue.add(c);
	}

	/**
	 * Writes the interrupt byte 0x03 without taking the command lock, so it reaches the server
	 * while another thread waits in sendCommand("c") or ("s"); that command then gets the stop
	 * reply.
	 */
	public void sendCtrlC() throws DebuggerException {
		if (socket == null)
			throw new DebuggerException("Not connected to the GDB server.");
		Logger.log(DebuggerOutput.COMMAND, "<Ctrl-C>");
		try {
			write(new byte[] { 0x03 });
		} catch (IOException e) {
			throw new DebuggerException("Could not send the interrupt to the GDB server.", e);
		}
	}

	private void write(byte[] bytes) throws IOException {
		synchronized (writeLock) {
			out.write(bytes);
			out.flush();
		}
	}

	/**
	 * Reads one "$data#cs" packet, acknowledging it with '+' (or '-' to have a packet with a bad
	 * checksum sent again), and returns the data with run-length encoding and escapes expanded.
	 */
	private String readPacket() throws IOException {
		for (int tries = 0; tries < MAX_RETRIES; ++tries) {
			int c;
			while ((c = in.read()) != '$') {
				if (c < 0)
					throw new EOFException("connection closed by the GDB server");
			}
			StringBuilder raw = new StringBuilder();
			while ((c = in.read()) != '#') {
				if (c < 0)
					throw new EOFException("connection closed by the GDB server");
				raw.append((char) c);
			}
			int hi = in.read(), lo = in.read();
			if (lo < 0)
				throw new EOFException("connection closed by the GDB server");

			if (!checksum(raw.toString()).equalsIgnoreCase("" + (char) hi + (char) lo)) {
				write(new byte[] { '-' });
				continue;
			}
			write(new byte[] { '+' });
			return decode(raw);
		}
		throw new IOException("too many packets with a bad checksum");
	}

	/** Expands "X*n" (X repeated n-29 more times) and "}x" (x XOR 0x20). */
	private static String decode(CharSequence raw) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < raw.length(); ++i) {
			char c = raw.charAt(i);
			if (c == '}' && i + 1 < raw.length()) {
				sb.append((char) (raw.charAt(++i) ^ 0x20));
			} else if (c == '*' && i + 1 < raw.length() && sb.length() > 0) {
				char prev = sb.charAt(sb.length() - 1);
				for (int n = raw.charAt(++i) - 29; n > 0; --n)
					sb.append(prev);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String decodeHex(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2)
			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return sb.toString();
	}

	private static String checksum(String payload) {
		int sum = 0;
		for (int i = 0; i < payload.length(); ++i)
			sum += payload.charAt(i) & 0xFF;
		return String.format("%02x", sum & 0xFF);
	}

	private volatile Socket socket;
	private InputStream in;
	private OutputStream out;
	private final ReentrantLock commandLock = new ReentrantLock();
	private final Object writeLock = new Object();

	private static final Pattern RESUME_COMMAND_PATTERN = Pattern.compile("[sc][0-9a-fA-F]*");
	private static final int CONNECT_RETRY_MILLIS = 5000;
	private static final int CONNECT_RETRY_INTERVAL_MILLIS = 200;
	private static final int COMMAND_TIMEOUT_MILLIS = 5000;
	private static final int BUSY_WAIT_MILLIS = 500;
	private static final int MAX_RETRIES = 5;
}
