package monitor.architecture.nios2.debugger.trace;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.trace.Trace;

/**
 * Nios II execution trace. The JTAG debug connection offers no trace buffer, so the trace is
 * built from the program counter after each step, as the generic Trace does; after a continue
 * the path taken is unknown.
 */
public class NTrace extends Trace {

	public NTrace(Debugger debugger) {
		super(debugger);
	}
}
