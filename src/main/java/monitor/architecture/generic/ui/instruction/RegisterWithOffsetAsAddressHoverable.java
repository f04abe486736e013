package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;

/**
 * A hoverable that interprets the value of a register + a certain offset as
 * a memory address and shows that address together with the memory value
 * stored there. Both are shown as unsigned hexadecimal values
 */
public class RegisterWithOffsetAsAddressHoverable extends Hoverable {
	protected final int regId;
	protected final BigInteger offset;
	protected final int memElemSize;
	
	public RegisterWithOffsetAsAddressHoverable(int regId, int offset, int memElemSize) {
		this.regId = regId;
		// Kept as a BigInteger so the add below cannot overflow an int. Negative offsets subtract.
		this.offset = BigInteger.valueOf(offset);
		this.memElemSize = memElemSize;
	}
	
	@Override
	public String getToolTipText() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		BigInteger baseAddress = debugger.getRegisters().getValue(regId);
		BigInteger addressWithOffset = baseAddress.add(offset);
		String addressStr = Globals.gProject.arch.convertMemoryAddressValueToString(
				addressWithOffset, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
		BigInteger memValue;
		try {
			memValue = debugger.getMemory().getValue(addressWithOffset, memElemSize);
		} catch (MemoryAddressException e) {
			return addressStr + " not aligned on a " + memElemSize + "-byte boundary";
		} catch (DebuggerException e) {
			// Any other debugger failure gives null instead of tooltip text.
			return null;
		}
		// A negative value is the memory reader's signal that the address could not be read.
		if (memValue.signum() < 0)
			return addressStr + ": cannot read from memory address";
		return addressStr + ": " + Util.convertToString(memValue, memElemSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}
}
