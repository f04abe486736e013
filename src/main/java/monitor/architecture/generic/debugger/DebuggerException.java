package monitor.architecture.generic.debugger;

/**
 * A failure of a debugger operation. One with a cause is a real failure; one without a cause may be
 * passed over by callers that have a cached value to fall back on (see Memory).
 */
public class DebuggerException extends Exception
{
    
    public DebuggerException()
    {
        super();
    }
    
    
    public DebuggerException(String message)
    {
        super(message);
    }
    
    
    public DebuggerException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    
    public DebuggerException(Throwable cause)
    {
        super(cause);
    }
}
