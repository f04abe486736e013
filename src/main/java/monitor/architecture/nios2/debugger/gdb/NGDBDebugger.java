package monitor.architecture.nios2.debugger.gdb;

import monitor.architecture.nios2.debugger.NDebugger;

/**
 * The Nios II GDB debugger that NiosII creates. All behaviour comes from NDebugger and
 * NGDBDebuggerOld, whose name the rest of the program relies on.
 */
public abstract class NGDBDebugger extends NDebugger {
}
