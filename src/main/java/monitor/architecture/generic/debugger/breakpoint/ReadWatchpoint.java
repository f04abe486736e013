/*
 * Defines the read watchpoint kind of breakpoint. It keeps its address through the shared
 * Breakpoint base and reports TYPE_READ_WATCHPOINT, which Breakpoints uses to tell kinds apart.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Represents a read watchpoint.
 */
public class ReadWatchpoint extends Breakpoint {
    //Constructors:
    /** Full constructor */
    public ReadWatchpoint(Breakpoints breakpoints, BigInteger address) {
        super(breakpoints, address);
    }
    
    
    //Public Methods:
    @Override
    public BreakpointTypes getType() {
        return BreakpointTypes.TYPE_READ_WATCHPOINT;
    }

    
    //Protected Methods:
    @Override
    protected boolean internalTest(Debugger debugger) {
        // No register or memory state is read here, so this check returns false for any debugger.
        return false;
    }

}
