package monitor.architecture.arm.debugger.gdb;

import monitor.architecture.nios2.debugger.NDebugger;

/**
 * GDB debugger for ARM targets served by quartus_hps. It shares the session, memory, symbol and
 * breakpoint handling of the Nios II debugger; the ARM subclass supplies the server command and
 * the ARM-specific parts.
 */
public abstract class ArmGDBDebugger extends NDebugger {

	/**
	 * Resetting restarts quartus_hps with the same arguments as a load, but always with the SREC
	 * file, so the program is downloaded again even in a connect-only session (as the Nios II
	 * reset does).
	 * @return the command
	 */
	@Override
	protected String[] composeGDBResetExecCommand() {
		boolean connectOnly = isConnectOnly;
		isConnectOnly = false;
		try {
			return composeGDBExecCommand();
		} finally {
			isConnectOnly = connectOnly;
		}
	}
}
