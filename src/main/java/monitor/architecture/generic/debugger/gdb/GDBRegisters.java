package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;

/**
 * Register cache of a GDB debugger, filled in bulk from the values a stop reply carries.
 */
public abstract class GDBRegisters extends Registers {
	public GDBRegisters(GDBDebugger debugger, int registerCount) {
		super(debugger, registerCount);
	}

	/**
	 * Stores the values decoded from a stop reply. The array is sparse: a register the reply did
	 * not carry is null there and is read again from the target (with a "p" packet). As in
	 * refreshAllValues, afterwards only registers whose value differs are marked changed.
	 */
	public void updateAllValues(BigInteger[] newValues, boolean notifyListeners) throws DebuggerException {
		for (int regId = 0; regId < values.length && regId < newValues.length; ++regId) {
			BigInteger value = newValues[regId];
			if (value == null)
				value = debugger.readRegisterValue(regId);

			changed[regId] = false;
			setValueInternal(regId, value, notifyListeners);
		}
	}

	public void updateAllValues(BigInteger[] newValues) throws DebuggerException {
		updateAllValues(newValues, true);
	}
}
