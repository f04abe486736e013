package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;

/**
 * Told when breakpoints are added, removed, enabled or disabled. Fired by reflection: keep the names
 * and parameter types.
 */
public interface BreakpointListener
{
    public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint);
    
    public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint);
    
    public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint);
}
