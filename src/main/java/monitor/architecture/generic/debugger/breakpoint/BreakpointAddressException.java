package monitor.architecture.generic.debugger.breakpoint;

/**
 * A breakpoint cannot be placed at the given address. Deliberately not a DebuggerException: callers
 * catch both in one multi-catch.
 */
public class BreakpointAddressException extends Exception
{
    
    public BreakpointAddressException()
    {
        super();
    }
    
    
    public BreakpointAddressException(String message)
    {
        super(message);
    }
}
