package monitor.architecture.generic.debugger;

import java.awt.Color;

/**
 * Message type keys of the debugger, for monitor.Logger, and their default colours. The Logger routes
 * by key identity, so every user must reach these same objects.
 * INFO, WARNING, ERROR, FORCED_HALT and BREAKPOINT go to the Info & Errors pane; COMMAND and
 * RESPONSE are the traffic log to and from the debug server.
 */
public class DebuggerOutput
{
    public static final Object INFO        = new Object();
    public static final Object WARNING     = new Object();
    public static final Object ERROR       = new Object();
    public static final Object FORCED_HALT = new Object();
    public static final Object BREAKPOINT  = new Object();
    public static final Object COMMAND     = new Object();
    public static final Object RESPONSE    = new Object();
    
    public static final Color DEFAULT_INFO_COLOR        = Color.BLACK;
    public static final Color DEFAULT_WARNING_COLOR     = new Color(255, 128, 0);
    public static final Color DEFAULT_ERROR_COLOR       = Color.RED;
    public static final Color DEFAULT_FORCED_HALT_COLOR = new Color(0, 0, 192);
    public static final Color DEFAULT_BREAKPOINT_COLOR  = new Color(0, 128, 0);
    public static final Color DEFAULT_COMMAND_COLOR     = new Color(90, 90, 90);
    public static final Color DEFAULT_RESPONSE_COLOR    = Color.BLACK;
    
    
    private DebuggerOutput()
    {
    }
}
