/*
 * Builds a debugger from another debugger's saved state: it shares that debugger's symbols and
 * source code and uses its top register snapshot as its own registers. Every factory returns null
 * and every target operation throws UnsupportedOperationException, so only state reached through
 * getters such as getSymbols, getSourceCode and getRegisters is usable. Components other than
 * those three, such as memory, stay null.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;

public class MockDebugger extends Debugger
{
    
    /**
     * The inherited constructor has already run every factory below and got null; the assignments
     * here then replace three of those null fields.
     */
    public MockDebugger(Debugger debugger) throws DebuggerException
    {
        // Without a saved snapshot, peekRegisters would throw EmptyStackException, so a
        // DebuggerException with a clearer message is thrown first.
        if (debugger.registersEmpty())
            throw new DebuggerException("Unable to read certain register values for debugging. Maybe extended debugging information is not enabled?");

        this.symbols = debugger.symbols;
        this.sourceCode = debugger.sourceCode;
        // Shares the snapshot object itself rather than a copy; a later pop on the source debugger
        // removes it from that stack but leaves this reference intact.
        this.registers = debugger.peekRegisters();
    }
    
    
    /**
     * Returns null, like every factory in this class, because the constructor fills the fields it
     * needs from the source debugger.
     */
    @Override
    protected Symbols createSymbols()
    {
        return null;
    }
    
    
    @Override
    protected SourceCode createSourceCode()
    {
        return null;
    }
    
    
    /**
     * Register access on the target is not supported; this throws rather than reading from or
     * writing to the snapshot.
     */
    @Override
    public void writeRegisterValue(int registerID, BigInteger registerValue)
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public BigInteger readRegisterValue(int registerID)
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    protected Registers createRegisters()
    {
        return null;
    }

    
    /**
     * Memory reads are not supported, and memory is null here, so the inherited read overloads
     * cannot be used either.
     */
    @Override
    public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize, Boolean readNonMemoryDevices)
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
    @Override
    public void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize)
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    protected Memory createMemory()
    {
        return null;
    }
    
    
    @Override
    protected Disassembler createDisassembler()
    {
        return null;
    }
    
    
    @Override
    protected ExpressionEvaluator createExpressionEvaluator()
    {
        return null;
    }
    
    
    /**
     * Breakpoint queries and changes all throw; this debugger holds no breakpoints.
     */
    @Override
    public BreakpointTypes[] getBreakpointTypes()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String getBreakpointTypeName(BreakpointTypes type)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public boolean setBreakpointEnabledState(Breakpoint bp, boolean enabledState)
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    protected Breakpoints createBreakpoints()
    {
        return null;
    }
    
    
    /**
     * Every execution command throws, so this debugger cannot run, step or stop code.
     */
    @Override
    public void singleStepExec()
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public void continueExec()
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public void stopExec()
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public void runUntilExec(Expression stopCondition)
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public void stepIntoExec()
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public void stepOverExec()
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    @Override
    public void stepOutExec()
            throws DebuggerException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    /**
     * Reset is not supported, and no onSystemReset event is sent.
     */
    @Override
    public boolean resetSystem()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
