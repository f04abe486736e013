package monitor.architecture.generic.event;

/**
 * Told about the debugging session's life cycle: PreStart, then Start (or Clear on failure); PreEnd,
 * then End; Clear when the debugger is dropped. Fired by reflection: keep the names.
 */
public interface SessionListener
{
    public void onSessionPreStart();
    
    public void onSessionStart();
    
    public void onSessionPreEnd();
    
    public void onSessionEnd();
    
    public void onSessionClear();
}
