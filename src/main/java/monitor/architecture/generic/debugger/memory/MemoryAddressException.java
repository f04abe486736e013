package monitor.architecture.generic.debugger.memory;

/**
 * A memory address or span is misaligned or otherwise invalid for the requested access.
 */
public class MemoryAddressException extends Exception
{
    
    public MemoryAddressException()
    {
        super();
    }
    
    
    public MemoryAddressException(String message)
    {
        super(message);
    }
}
