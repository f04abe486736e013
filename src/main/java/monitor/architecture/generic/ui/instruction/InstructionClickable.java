/*
 * Turns a branch or jump target address into a clickable: clicking asks the instruction display to
 * show that address, and the tooltip names the target by symbol when the debugger knows one.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.globals.Globals;
import monitor.misc.NumberFormat;

public class InstructionClickable extends Clickable {
	protected final InstructionDisplay instrDisplay;
	protected String toolTipText;
	
	public InstructionClickable(InstructionDisplay instrDisplay, BigInteger value) {
		this.instrDisplay = instrDisplay;
		address = value;
	}
	
	@Override
	public void clicked() {
		instrDisplay.displayInstruction(address);
	}
	
	@Override
	public String getToolTipText() {
		// The tooltip is built on first request and cached, so later symbol changes are not
		// reflected in it.
		if (toolTipText == null) {
			String symbol = Globals.gDebuggingSessionManager.getDebugger().getSymbols().lookupSymbol(address);
			String addressStr = Globals.gProject.arch.convertMemoryAddressValueToString(
					address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			if (symbol != null)
				toolTipText = "Goto instruction label '" + symbol + "' (" + addressStr + ")";
			else
				toolTipText = "Goto instruction address " + addressStr;
		}
		return toolTipText;
	}
	
	@Override
	public BigInteger getAddress() {
		return address;
	}
}
