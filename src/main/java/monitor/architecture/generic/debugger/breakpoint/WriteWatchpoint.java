/*
 * Defines the write watchpoint kind. It stores its address through the Breakpoint base without the
 * alignment check that SourceBreakpoint applies, so its constructor declares no
 * BreakpointAddressException.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Represents a write watchpoint.
 */
public class WriteWatchpoint extends Breakpoint {
    //Constructors:
    /** Full constructor */
    public WriteWatchpoint(Breakpoints breakpoints, BigInteger address) {
        super(breakpoints, address);
    }
    
    
    //Public Methods:
    @Override
    public BreakpointTypes getType() {
        return BreakpointTypes.TYPE_WRITE_WATCHPOINT;
    }
    
    
    //Protected Methods:
    @Override
    protected boolean internalTest(Debugger debugger) {
        // Like the read watchpoint, this reads no debugger state and returns false for any
        // debugger.
        return false;
    }
    
}
