package monitor.architecture.arm.debugger.trace;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.trace.Trace;

/**
 * Execution trace of an ARM session. The target has no trace buffer the debugger reads, so the
 * trace is built from the program counters the generic Trace captures after each step.
 */
public class ArmTrace extends Trace {
	public ArmTrace(Debugger debugger) {
		super(debugger);
	}
}
