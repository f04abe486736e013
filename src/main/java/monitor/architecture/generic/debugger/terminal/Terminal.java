package monitor.architecture.generic.debugger.terminal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Debugger;

/**
 * The running program's character terminal. "In" is target to display: the backend's output
 * stream (termIn) or the semihosting queue (termInQueue). "Out" is user to target: the backend's
 * input stream (termOut) or the queue of typed characters (termOutQueue). A pump thread moves
 * received characters to the TerminalListeners on the Swing thread.
 */
public abstract class Terminal {

	/**
	 * Receives the characters the target printed, on the Swing thread.
	 */
	public interface TerminalListener {
		void onTerminalOutput(Terminal terminal, String text);
	}

	protected static final int PUMP_INTERVAL_MS = 20;

	protected Debugger debugger;
	protected BufferedInputStream termIn;
	protected OutputStream termOut;
	protected ConcurrentLinkedQueue<Character> termInQueue, termOutQueue;

	private final CopyOnWriteArrayList<TerminalListener> listeners = new CopyOnWriteArrayList<TerminalListener>();
	private volatile boolean launched;
	private Thread pumpThread;

	public Terminal(Debugger debugger) {
		this.debugger = debugger;
	}

	/**
	 * Launches the backend and, if that succeeds, the pump thread.
	 * 
	 * @return true iff the backend was launched
	 */
	public boolean launch() {
		if (!launchBackend())
			return false;
		launched = true;
		pumpThread = new Thread("Terminal pump") {
			@Override
			public void run() {
				pump();
			}
		};
		pumpThread.setDaemon(true);
		pumpThread.start();
		return true;
	}

	/**
	 * Stops the pump and the backend. Does nothing if the terminal is not launched. A queue
	 * terminal has no backend stream, so its backend is not signalled.
	 */
	public void stop() {
		if (!launched)
			return;
		launched = false;
		Thread thread = pumpThread;
		pumpThread = null;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (getOutputStream() != null)
			stopBackend();
	}

	public void addTerminalListener(TerminalListener listener) {
		listeners.add(listener);
	}

	public void removeTerminalListener(TerminalListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends a typed character to the target, through the output queue if there is one, or else
	 * the backend's input stream.
	 */
	public void send(char c) throws IOException {
		ConcurrentLinkedQueue<Character> queue = getOutputQueue();
		if (queue != null) {
			queue.add(c);
			return;
		}
		OutputStream out = getOutputStream();
		if (out != null) {
			out.write(c);
			out.flush();
		}
	}

	public void send(String text) throws IOException {
		for (int i = 0; i < text.length(); i++)
			send(text.charAt(i));
	}

	/**
	 * Polls the input stream and the input queue; the stream is only read as far as it has bytes
	 * available, so stop never waits on a blocked read.
	 */
	private void pump() {
		byte[] buf = new byte[1024];
		while (launched) {
			StringBuilder text = new StringBuilder();
			try {
				BufferedInputStream in = getInputStream();
				while (in != null && in.available() > 0) {
					int n = in.read(buf, 0, Math.min(buf.length, in.available()));
					if (n <= 0)
						break;
					text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				}
			} catch (IOException e) {
				// The backend went away; only the queue is served from now on.
				termIn = null;
			}
			ConcurrentLinkedQueue<Character> queue = getInputQueue();
			if (queue != null) {
				for (Character c = queue.poll(); c != null; c = queue.poll())
					text.append(c.charValue());
			}
			if (text.length() > 0)
				fireOutput(text.toString());
			try {
				Thread.sleep(PUMP_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void fireOutput(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (TerminalListener listener : listeners)
					listener.onTerminalOutput(Terminal.this, text);
			}
		});
	}

	protected abstract boolean launchBackend();

	protected abstract void stopBackend();

	protected abstract BufferedInputStream getInputStream();

	protected abstract OutputStream getOutputStream();

	public abstract void setInputStream(BufferedInputStream bis);

	public abstract void setOutputStream(OutputStream os);

	public abstract void setInputQueue(ConcurrentLinkedQueue<Character> iq);

	public abstract void setOutputQueue(ConcurrentLinkedQueue<Character> oq);

	public abstract ConcurrentLinkedQueue<Character> getInputQueue();

	public abstract ConcurrentLinkedQueue<Character> getOutputQueue();
}
