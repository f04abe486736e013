package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;

/**
 * Represents a subprogram return breakpoint.
 */
public class SubprogramReturnBreakpoint extends Breakpoint {
    //Constructors:
    /** Full constructor */
    public SubprogramReturnBreakpoint(Breakpoints breakpoints, BigInteger address) throws BreakpointAddressException {
        // No alignment check is made here, so any address is accepted.
        super(breakpoints, address);
        //TODO: check that the breakpoint address is correctly aligned for entry points?
    }
    
    
    //Public Methods:
    @Override
    public BreakpointTypes getType() {
        return BreakpointTypes.TYPE_SUBPROGRAM_RETURN_BREAKPOINT;
    }

    
    //Protected Methods:
    @Override
    protected boolean internalTest(Debugger debugger) {
        Registers registers = debugger.getRegisters();
        // Hits only when the program counter equals this address exactly.
        return registers.getValue(registers.getProgramCounterID()).equals( address );
    }

}
