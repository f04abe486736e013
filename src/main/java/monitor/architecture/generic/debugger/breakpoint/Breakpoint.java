/*
 * Base for every breakpoint and watchpoint kind, holding a fixed address, the owning Breakpoints
 * collection, an enabled flag and a condition expression. Enabling goes through the owner's
 * debugger and then the owner's listeners, and test combines the subclass hit check with the
 * condition.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.expression.Expression;

public abstract class Breakpoint implements Comparable<Breakpoint>
{
	protected boolean enabled;
	protected Expression condition;

	protected final BigInteger address;
	protected final Breakpoints breakpoints;

	public Breakpoint(Breakpoints breakpoints, BigInteger address)
	{
		this.breakpoints = breakpoints;
		this.address = address;

		// Starts disabled; Breakpoints.addBreakpoint enables it after storing it.
		this.enabled = false;
		this.condition = new Expression();
	}

	public BigInteger getAddress()
	{
		return address;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public int compareTo(Breakpoint b)
	{
		// Orders by address alone, so two kinds at the same address compare as equal.
		return this.getAddress().compareTo(b.getAddress());
	}

	public Expression getCondition()
	{
		return condition;
	}

	public abstract BreakpointTypes getType();
	
	public void setEnabled(boolean enabled) throws DebuggerException
	{
		if(this.enabled != enabled)
		{
			// The flag changes, and listeners hear of it, only when the debugger accepts the new
			// state; a refused disable is silent, and a refused enable logs only for
			// non-instruction kinds.
			if(breakpoints.getDebugger().setBreakpointEnabledState(this, enabled))
			{
				this.enabled = enabled;
				breakpoints.onBreakpointEnabledChanged(this);
			}else if(enabled && !(this instanceof InstructionBreakpoint)){
				Logger.error("ERROR: could not enable watchpoint.\nMake sure that the processor that you are using has \nsufficient debugging capabilities, such as:\n  -sufficiently high JTAG Debug Level (for NIOS Systems).\n  -sufficient number of watchpoints (Ex. Cyclone V SoC's ARM has 4).");
			}
		}
	}

	public static enum TestResult
	{
		HIT_AND_HALT, HIT_AND_CONTINUE, NO_HIT
	}
	
	public TestResult test(Debugger debugger)
	{
		if(!isEnabled()) return TestResult.NO_HIT;
		else
		{
			if(internalTest(debugger))
			{
				// A hit whose condition is true halts; a hit whose condition is false gives
				// HIT_AND_CONTINUE.
				return (condition.evaluateCondition() ? TestResult.HIT_AND_HALT : TestResult.HIT_AND_CONTINUE);
			} else return TestResult.NO_HIT;
		}
	}
	
	//returns true if the breakpoint hit, regardless of the breakpoint's condition
	protected abstract boolean internalTest(Debugger debugger);
}
