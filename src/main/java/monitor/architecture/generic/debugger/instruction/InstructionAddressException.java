package monitor.architecture.generic.debugger.instruction;

/**
 * No instruction can be read at the given address (misaligned, or the address cannot hold code).
 */
public class InstructionAddressException extends Exception
{
    
    public InstructionAddressException()
    {
        super();
    }
    
    
    public InstructionAddressException(String message)
    {
        super(message);
    }
}
