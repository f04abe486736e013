package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;

/**
 * Represents a subprogram entry breakpoint.
 */
public class SubprogramEntryBreakpoint extends Breakpoint {
    //Constructors:
    /** Full constructor */
    public SubprogramEntryBreakpoint(Breakpoints breakpoints, BigInteger address) throws BreakpointAddressException {
        // Unlike SourceBreakpoint, no alignment check is made here, so any address is accepted.
        super(breakpoints, address);
        //TODO: check that the breakpoint address is correctly aligned for entry points?
    }
    
    
    //Public Methods:
    @Override
    public BreakpointTypes getType() {
        return BreakpointTypes.TYPE_SUBPROGRAM_ENTRY_BREAKPOINT;
    }

    
    //Protected Methods:
    @Override
    protected boolean internalTest(Debugger debugger) {
        Registers registers = debugger.getRegisters();
        // Hits only when the program counter equals the entry address exactly.
        return registers.getValue(registers.getProgramCounterID()).equals( address );
    }

}
