package monitor.architecture.generic.debugger.gdb;

import monitor.architecture.generic.debugger.DebuggerException;

/**
 * A command to the GDB server was refused because another command is still in progress.
 */
public class ConnectionBusyException extends DebuggerException
{
    
    public ConnectionBusyException(String message)
    {
        super(message);
    }
}
