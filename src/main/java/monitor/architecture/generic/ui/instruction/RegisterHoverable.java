package monitor.architecture.generic.ui.instruction;

import monitor.globals.Globals;
import monitor.misc.NumberFormat;

/**
 * A hoverable that shows the value of a register as an unsigned hexadecimal value
 */
public class RegisterHoverable extends Hoverable {
	protected final int regId;
	
	public RegisterHoverable(int regId) {
		this.regId = regId;
	}
	
	@Override
	public String getToolTipText() {
		// Reads the register on every call, so the tooltip shows the value at hover time.
		return Globals.gProject.arch.convertRegisterValueToString(
				Globals.gDebuggingSessionManager.getDebugger().getRegisters().getValue(regId),
				NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}
}
