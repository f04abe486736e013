package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.globals.Globals;

/**
 * Represents a source level breakpoint.
 */
public class SourceBreakpoint extends Breakpoint {
    //Constructors:
    /** Full constructor */
    public SourceBreakpoint(Breakpoints breakpoints, BigInteger address) throws BreakpointAddressException {
        // The base constructor runs first, so a misaligned address throws only after the base
        // state has been built.
        super(breakpoints, address);
        //check that the breakpoint address is correctly aligned for entry points:
        if ( !address.and(BigInteger.valueOf(Globals.gProject.arch.getInstructionSize()-1)).equals(BigInteger.ZERO) ) {
            // Rejects addresses with any bit set below the instruction size. With size 4 the mask
            // is 3: 0x1002 & 3 = 2 is rejected and 0x1004 passes. The mask works only for
            // power-of-two sizes.
            throw new BreakpointAddressException();
        }
    }
    
    
    //Public Methods:
    @Override
    public BreakpointTypes getType() {
        return BreakpointTypes.TYPE_SOURCE_BREAKPOINT;
    }

    
    //Protected Methods:
    @Override
    protected boolean internalTest(Debugger debugger) {
        Registers registers = debugger.getRegisters();
        // Hits only when the program counter equals this exact address. BigInteger.equals compares
        // values, not identity.
        return registers.getValue(registers.getProgramCounterID()).equals( address );
    }

}
