package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Told when the debugger's status text changes. Fired by reflection: keep the name and parameter
 * types.
 */
public interface StatusListener
{
    public void onStatusChanged(Debugger debugger, String status);
}
