package monitor.architecture.nios2.debugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.concurrent.ConcurrentLinkedQueue;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.SemihostTerminalComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

/**
 * The Terminal class provides access to a terminal, which is used for input from and output to the running program.
 */
public class NTerminal extends Terminal {

	public NTerminal(Debugger debugger) {
		super(debugger);
	}


	/**
	 * Launches the terminal and then clears any characters pending in the JTAG UART.
	 * 
	 * @return true iff the terminal launched and the pending characters were cleared
	 */
	@Override
	public boolean launch() {
		// Characters left in the JTAG UART are drained only after the terminal is up. Failing to
		// drain makes the launch fail.
		if (!super.launch())
			return false;
		return clearAllCharacters();
	}

	/**
	 * Launches the terminal backend tool
	 * 
	 * @return true iff the backend is launched successfully
	 */
	@Override
	protected boolean launchBackend() {
		if (Globals.gProject.system.terminalConnection==null) return false;
		// A semihost terminal exchanges characters through in-memory queues. Other terminals run
		// an external backend through the shell.
		if (((SystemComponentInterfaceConnection) Globals.gProject.system.terminalConnection).getSlaveInterface().getComponent() instanceof SemihostTerminalComponent) {
			termInQueue = new ConcurrentLinkedQueue<Character>();
			termOutQueue = new ConcurrentLinkedQueue<Character>();
		} else {
			NiosIIShell shell;
			try {
			 shell = NiosIIShell.getShell();
				
				// Execute the command to start the terminal backend
				shell.executeCommand(composeTerminalExecCommand(), false);
			}
			catch (IOException e) {
				Logger.error("ERROR: Could not start nios2-monitor-terminal.exe. ("+e+")");
				return false;
			}
			// The backend's terminal I/O goes through the shell process's own streams.
			termIn = new BufferedInputStream(shell.shell.getInputStream());
			termOut = shell.shell.getOutputStream();
		}
		return true;
	}

	@Override
	protected BufferedInputStream getInputStream() {
		return termIn;
	}

	@Override
	protected OutputStream getOutputStream() {
		return termOut;
	}

	@Override
	public void setInputStream(BufferedInputStream bis) {
		termIn = bis;
	}

	@Override
	public void setOutputStream(OutputStream os) {
		termOut = os;
	}

	@Override
	public void setInputQueue(ConcurrentLinkedQueue<Character> iq) {
		termInQueue = iq;
	}

	@Override
	public void setOutputQueue(ConcurrentLinkedQueue<Character> oq) {
		termOutQueue = oq;
	}

	@Override
	public ConcurrentLinkedQueue<Character> getInputQueue() {
		return termInQueue;
	}

	@Override
	public ConcurrentLinkedQueue<Character> getOutputQueue() {
		return termOutQueue;
	}

	/**
	 * Stops the terminal backend tool by sending it the Ctrl-C character (0x03).
	 */
	@Override
	protected void stopBackend() {
		try {
			// Byte 3 is Ctrl-C. Write errors are ignored, so stopping never throws.
			termOut.write(3);
			termOut.flush();
		}
		catch (IOException e) {
		}
	}
	
	/**
	 * Only a JTAG UART terminal is drained; with no terminal or any other kind this returns true
	 * at once.
	 */
	protected boolean clearAllCharacters() {
		SystemComponentInterfaceConnection terminalConnection =
			Globals.gProject.system.terminalConnection;
		if (terminalConnection==null || !(terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent)) return true;
		// The data register is on a device, so device reads are enabled for the drain and the
		// previous setting restored afterwards.
		boolean enableReadingNonMemoryDevicesOld = debugger.getMemory().getEnableReadingNonMemoryDevices();
		if (!enableReadingNonMemoryDevicesOld) debugger.getMemory().setEnableReadingNonMemoryDevices(true);
		// The drain reads the word at the terminal connection's base address.
		BigInteger baseAddress = BigInteger.valueOf(terminalConnection.getBaseAddress());
		long startTime = System.currentTimeMillis();
		if (((System.currentTimeMillis()-startTime) < 5000)) {
			try {
				// Reading the data register returns the count of characters still waiting.
				BigInteger data = debugger.readMemoryValues(baseAddress, 1, 4)[0];
				// The upper 16 bits of the data register hold the number of characters still available
				int charsLeft = (data.shiftRight(16).intValue())&0xffff;
				// Each further read is assumed to consume one character. Draining ends when the
				// count runs out or 5000 ms after the start, whichever comes first.
				while (charsLeft > 0 && ((System.currentTimeMillis()-startTime) < 5000)) {
					debugger.readMemoryValues(baseAddress, 1, 4);
					charsLeft--;
				}
				debugger.getMemory().setEnableReadingNonMemoryDevices(enableReadingNonMemoryDevicesOld);
			} catch (DebuggerException e) {
				// A read failure makes the whole launch fail.
				Logger.error("Could not read JTAG UART. Is the FPGA programmed?");
				debugger.getMemory().setEnableReadingNonMemoryDevices(enableReadingNonMemoryDevicesOld);
				return false;
			}
		}
		return true;
	}
	
	
	/** Returns the string[] that will be needed to execute the nios-monitor-terminal command
	 * @return a string[] containing the command to run
	 */
	private static String[] composeTerminalExecCommand() {
		String extension = "";
		if (HostMachineInfo.osName.contains("windows"))
			extension = ".exe";
		
		if (Globals.gProject.system.terminalConnection!=null && Globals.gProject.system.terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent) {
			// The backend gets the cable name and the UART's JTAG hub instance ID as arguments.
			return new String[]{"nios-monitor-terminal" + extension,  Globals.gProject.system.cableName, String.valueOf(((JTAGUARTTerminalComponent) ((SystemComponentInterfaceConnection) Globals.gProject.system.terminalConnection).getSlaveInterface().getComponent()).getJTAGHubInstanceID())};
		} else
			return new String[] {""};
	}
}
