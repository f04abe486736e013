package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Told about the start and end of debug actions (step, continue, step into, ...) and system resets.
 * Fired by reflection: keep the names and parameter types.
 */
public interface DebugEventListener
{
    public void onDebugActionStart(Debugger debugger);
    
    public void onDebugActionEnd(Debugger debugger);
    
    public void onSingleStepStart(Debugger debugger);
    
    public void onSingleStepEnd(Debugger debugger);
    
    public void onContinueStart(Debugger debugger);
    
    /**
     * forcedHalt is true when the run was stopped by the user rather than by a breakpoint.
     */
    public void onContinueEnd(Debugger debugger, boolean forcedHalt);
    
    public void onStepIntoStart(Debugger debugger);
    
    public void onStepIntoEnd(Debugger debugger);
    
    public void onStepOverStart(Debugger debugger);
    
    public void onStepOverEnd(Debugger debugger);
    
    public void onStepOutStart(Debugger debugger);
    
    public void onStepOutEnd(Debugger debugger);
    
    public void onSystemReset(Debugger debugger);
}
