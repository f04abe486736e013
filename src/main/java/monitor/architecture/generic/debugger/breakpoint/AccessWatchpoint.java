/*
 * Access watchpoint kind whose internalTest always returns false, so Breakpoint.test never reports
 * a hit for it, even while it is enabled.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

public class AccessWatchpoint extends Breakpoint
{
	public AccessWatchpoint(Breakpoints breakpoints, BigInteger address)
	{
		super(breakpoints, address);
	}

	@Override
	public BreakpointTypes getType()
	{
		return BreakpointTypes.TYPE_ACCESS_WATCHPOINT;
	}
	
	@Override
	protected boolean internalTest(Debugger debugger)
	{
		return false;
	}
}
