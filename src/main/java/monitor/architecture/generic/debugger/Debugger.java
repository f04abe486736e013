/*
 * Abstract base for a CPU debugger that owns one set of debug components (symbols, source code,
 * registers, memory, disassembler, expression evaluator, breakpoints, terminal, trace) and keeps
 * them in step. The constructor builds them through factory methods that subclasses supply, and
 * initDebuggerObjects then initializes them in a fixed order, stopping at the first failure and
 * publishing each step as a status string to StatusListeners. Execution commands are abstract,
 * while protected on...Start and on...End hooks set the memory diff mode and status, push and pop
 * a stack of debug actions, and notify DebugEventListeners. A separate stack keeps register
 * snapshots, which MockDebugger reads back.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import monitor.Logger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.globals.Globals;
import monitor.systeminfo.NullTerminalComponent;
import monitor.systeminfo.SystemComponent;
import monitor.ui.EventListenerList;

/**
 * Class for CPU debugging. Passes debug calls to various debug components.
 */
public abstract class Debugger
{

    //<editor-fold defaultstate="collapsed" desc="Constructor">

    public Debugger()
    {
        inSession = false;
        isConnectOnly = true;
        
        statusListeners = new EventListenerList<StatusListener>();
        
        debugEventListeners = new EventListenerList<DebugEventListener>();
        // One stoppable flag per debug action in progress; startDebugAction pushes onto it and
        // endDebugAction pops from it.
        dbgActionsStoppable = new ArrayList<Boolean>();
        
        // Overridable factory methods run here, from the constructor, so a subclass's factories
        // run before that subclass's own fields are initialized and must not depend on them.
        createDebuggerObjects();
    }
    
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="Shared objects and init. procedures">
    
    public String getTitleString()
    {
        // Gives an empty string until the first setStatus call, otherwise the status in brackets,
        // for example "[Paused]".
        return ((status != null) ? "[" + status + "]" : "");
    }
    
    
    /**
     * Set by startSession and cleared by endSession; nothing else in this class changes it.
     */
    private boolean inSession;

    
    protected boolean isConnectOnly;
    
    
    /**
     * Last published status text; null until setStatus is first called.
     */
    private String status;
    private EventListenerList<StatusListener> statusListeners;
    
    
    // System components
    protected Symbols symbols;
    protected SourceCode sourceCode;
    public Registers registers;
    /**
     * Register snapshots pushed by pushRegisters; the top entry is what MockDebugger takes as its
     * register set.
     */
    protected Stack<Registers> entry_value_registers_stack;
    protected Memory memory;
    protected Disassembler disassembler;
    protected ExpressionEvaluator expressionEvaluator;
    /**
     * Filled by its own createMemory call, so it is a different object from memory.
     */
    protected Memory expressionEvaluatorMemory;
    protected Breakpoints breakpoints;
    protected Terminal terminal;
    protected Trace trace;
    
    
    // Misc system info
    protected BigInteger initialPCValue;
    
    
    /**
     * Builds every component in a fixed order; createTerminal and createTrace return null by
     * default, so terminal and trace may be absent, and the code that uses them checks for null.
     */
    protected void createDebuggerObjects()
    {
        symbols = createSymbols();
        sourceCode = createSourceCode();
        registers = createRegisters();
        entry_value_registers_stack = new Stack<Registers>();
        memory = createMemory();
        disassembler = createDisassembler();
        expressionEvaluator = createExpressionEvaluator();
        // A second createMemory call, so this object is distinct from memory.
        expressionEvaluatorMemory = createMemory();
        breakpoints = createBreakpoints();
        terminal = createTerminal();
        trace = createTrace();
    }
    
    
    /**
     * Runs every initialization step.
     */
    protected boolean initDebuggerObjects()
    {
        return initDebuggerObjects(true, true, true, true, true, true, true, true, true, true);
    }
    
    /**
     * Steps run in the order symbols, source code, registers, memory, disassembler, evaluator,
     * breakpoints, terminal, trace, misc; the status is set before each step, so when one returns
     * false the sequence stops and the status still names that step. The order matters:
     * initExpressionEvaluator takes the registers filled by initRegisters, and the misc step reads
     * the program counter from them.
     */
    protected boolean initDebuggerObjects(boolean initSymbols, boolean initSourceCode,
            boolean initRegisters, boolean initMemory, boolean initDisassembler, boolean initExpressionEvaluator,
            boolean initBreakpoints, boolean initTerminal, boolean initTrace, boolean initMisc)
    {
        if (initSymbols)
        {
            setStatus("Init symbols");
            if (!initSymbols())
                return false;
        }
        
        if (initSourceCode)
        {
            setStatus("Init source code");
            if (!initSourceCode())
                return false;
        }
        
        if (initRegisters)
        {
            setStatus("Init registers");
            if (!initRegisters())
                return false;
        }
        
        if (initMemory)
        {
            setStatus("Init memory");
            if (!initMemory())
                return false;
        }
        
        if (initDisassembler)
        {
            setStatus("Init disassembler");
            if (!initDisassembler())
                return false;
        }
        
        if (initExpressionEvaluator)
        {
            setStatus("Init expression evaluator");
            if (!initExpressionEvaluator())
                return false;
        }
        
        if (initBreakpoints)
        {
            setStatus("Init breakpoints");
            if (!initBreakpoints())
                return false;
        }
        
        if (initTerminal)
        {
            setStatus("Init terminal");
            if (!initTerminal())
                return false;
        }
        
        if (initTrace)
        {
            setStatus("Init trace");
            if (!initTrace())
                return false;
        }
        
        if (initMisc)
        {
            setStatus("Init misc");
            // The misc step records the program counter that restartExec later restores.
            if (!storeInitialPCValue())
                return false;
        }
        
        return true;
    }
    
    
    /**
     * Starts a debugging session.
     * @return 
     *         True if the debugging session was successfully started.
     */
    public boolean startSession()
    {
        // The base version only marks the session active and always succeeds.
        inSession = true;
        return true;
    }
    
    
    /**
     * Loads the compiled program code into memory.
     * @return
     *         True if the code was successfully loaded into memory.
     */
    public boolean loadProgram(boolean connectOnly)
    {
        // The base version loads nothing, ignores connectOnly and reports failure.
        return false;
    }
    
    
    /**
     * Finalizes the current debugging session.
     */
    public boolean endSession()
    {
        // The trace update thread and the terminal are stopped before the session is marked as ended.
        if (trace != null)
            trace.terminateUpdateThread();
        if (terminal != null)
            terminal.stop();
        
        inSession = false;
        return true;
    }
    
    
    public boolean isInSession() { return inSession; }
    
    
    public void addStatusListener(StatusListener listener)
    {
        statusListeners.addListener(listener);
    }
    
    
    public boolean removeStatusListener(StatusListener listener)
    {
        return statusListeners.removeListener(listener);
    }
    
    
    public String getStatus()
    {
        return status;
    }
    
    
    protected void setStatus(String status)
    {
        // Listeners fire only when the text actually changes, so setting the same status twice
        // sends one event; while the stored status is null any call fires, even setStatus(null).
        if (this.status == null || !this.status.equals(status))
        {
            this.status = status;
            onStatusChanged();
        }
    }
    
    
    private void onStatusChanged()
    {
        try
        {
            // The listener method is looked up by name and parameter types, so renaming or
            // changing StatusListener.onStatusChanged breaks this at run time rather than at
            // compile time.
            statusListeners.invoke(StatusListener.class.getMethod("onStatusChanged", Debugger.class, String.class),
                    this, status);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    public Symbols getSymbols()
    {
        return symbols;
    }
    
    
    protected abstract Symbols createSymbols();
    
    
    /**
     * Missing symbols only log a warning; this step never fails the sequence.
     */
    protected boolean initSymbols()
    {
        if (symbols.importSymbols())
            Logger.info("Symbols loaded.");
        else
            Logger.warning("WARNING: No symbols loaded.");
        
        return true;
    }
    
    
    public SourceCode getSourceCode()
    {
        return sourceCode;
    }
    
    
    protected abstract SourceCode createSourceCode();
    
    
    /**
     * A failed source import only logs a warning; source-level debugging info is still loaded and
     * the step always succeeds.
     */
    protected boolean initSourceCode()
    {
        if (sourceCode.importSourceCode())
            Logger.info("Source code loaded.");
        else
            Logger.warning("WARNING: No source code loaded.");
        
        sourceCode.loadSourceLeveDebuggingInfo();
        
        return true;
    }
    
    
    public Registers getRegisters()
    {
        return registers;
    }
    
    
    public abstract void writeRegisterValue(int registerID, BigInteger registerValue)
            throws DebuggerException;
    
    
    public abstract BigInteger readRegisterValue(int registerID)
            throws DebuggerException;
    
    
    protected abstract Registers createRegisters();
    
    
    protected boolean initRegisters()
    {
        // Reads every register from the target; a DebuggerException here aborts the whole
        // initialization sequence.
        try
        {
            registers.refreshAllValues();
        }
        catch (DebuggerException ex)
        {
            Logger.error("ERROR: Could not retrieve initial register values. (" + ex + ")");
            return false;
        }
        
        // Clears the changed flags so the first full read does not count as a change.
        registers.clearChangedFlags();
        return true;
    }
    
    
    /**
     * Backs up a copy of the registers, so later register updates leave the saved values as they
     * are.
     */
    public void pushRegisters()
    {
        // A fresh object from the factory receives a copy of the current values, so the snapshot
        // is separate from the live registers object.
        Registers backup = createRegisters();
        backup.copyRegisters(registers);
        entry_value_registers_stack.push(backup);
    }
    
    
    /**
     * Removes the registers that were last saved with pushRegisters().
     * @return The registers that were taken off the stack.
     */
    public Registers popRegisters()
    {
        // java.util.Stack throws EmptyStackException here when nothing was pushed; check
        // registersEmpty first.
        return entry_value_registers_stack.pop();
    }
    
    
    public Registers peekRegisters()
    {
        // Returns the top snapshot without removing it; throws EmptyStackException on an empty
        // stack.
        return entry_value_registers_stack.peek();
    }
    
    
    public Boolean registersEmpty()
    {
        return entry_value_registers_stack.isEmpty();
    }
    
    
    public Memory getMemory()
    {
        return memory;
    }
    
    
    /**
     * @param valueByteSize The size in bytes of each value.
     */
    public abstract void writeMemoryValues(BigInteger startAddress, BigInteger[] values,
            int valueByteSize)
            throws DebuggerException;
    
    
    public void writeMemoryValues(BigInteger startAddress, BigInteger endAddress, BigInteger[] values)
            throws DebuggerException
    {
        // Splits the byte span evenly among the values: 0x100 to 0x110 with four values gives 16 /
        // 4 = 4-byte values. A span not divisible by the count is rejected, and an empty values
        // array fails with a division by zero.
        int addressSpan = endAddress.subtract(startAddress).intValue();
        
        if (addressSpan % values.length != 0)
            throw new IllegalArgumentException("Parameters results in incomplete values in address span.");
        
        writeMemoryValues(startAddress, values, addressSpan/values.length);
    }
    
    
    /**
     * Attempts to read numValues memory values of valueByteSize bytes each from the address startAddress.
     * @param readNonMemoryDevices Whether devices that are not memories may be read.
     */
    public abstract BigInteger[] readMemoryValues(BigInteger startAddress, int numValues,
            int valueByteSize, Boolean readNonMemoryDevices)
            throws DebuggerException;
    
    
    public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize)
            throws DebuggerException
    {
        // Takes the non-memory-device choice from the memory component's current setting.
        return readMemoryValues(startAddress, numValues, valueByteSize, memory.getEnableReadingNonMemoryDevices());
    }
    
    
    public BigInteger[] readMemoryValues(BigInteger startAddress, BigInteger endAddress, int valueByteSize,
            Boolean readNonMemoryDevices)
            throws DebuggerException
    {
        // Span from the word-aligned start address up to the next word boundary after the end address
        int addressSpan = endAddress.subtract(startAddress.and(BigInteger.valueOf(~3))).intValue();
        
        // Example: start 0x1006, end 0x100D, size 4 gives aligned start 0x1004 and span 9; end & 3
        // = 1, so 3 is added for a span of 12 and 3 values. An end that is already on a word
        // boundary adds nothing.
        if (endAddress.and(BigInteger.valueOf(3)).compareTo(BigInteger.valueOf(0)) > 0)
            addressSpan += 4-endAddress.and(BigInteger.valueOf(3)).intValue();
        
        // The padded span is always a multiple of 4 when end is not below start, so sizes 1, 2 and
        // 4 always pass; size 8 with the 12-byte span above is rejected.
        if (addressSpan%valueByteSize != 0)
            throw new IllegalArgumentException("Parameters results in incomplete values in address span.");
        
        // The result starts at the aligned address, not at startAddress, so callers must offset
        // into it.
        return readMemoryValues(startAddress.and(BigInteger.valueOf(~3)), addressSpan/valueByteSize, valueByteSize, readNonMemoryDevices);
    }
    
    
    public BigInteger[] readMemoryValues(BigInteger startAddress, BigInteger endAddress, int valueByteSize)
            throws DebuggerException
    {
        return readMemoryValues(startAddress, endAddress, valueByteSize, memory.getEnableReadingNonMemoryDevices());
    }
    
    
    protected abstract Memory createMemory();
    
    
    protected boolean initMemory()
    {
        // Sets the same mode, (true, DO_DIFF), that each execution hook applies again.
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        return true;
    }
    
    
    public Disassembler getDisassembler()
    {
        return disassembler;
    }
    
    
    protected abstract Disassembler createDisassembler();
    
    
    protected boolean initDisassembler()
    {
        return true;
    }
    
    
    public ExpressionEvaluator getExpressionEvaluator()
    {
        return expressionEvaluator;
    }
    
    
    protected abstract ExpressionEvaluator createExpressionEvaluator();
    
    
    protected boolean initExpressionEvaluator()
    {
        // Gives the evaluator the values read by initRegisters; onDebugActionEnd refreshes them
        // after each action.
        expressionEvaluator.updateRegisterValues(registers);
        return true;
    }
    
    
    public Breakpoints getBreakpoints()
    {
        return breakpoints;
    }
    
    
    public abstract BreakpointTypes[] getBreakpointTypes();
    
    
    public abstract String getBreakpointTypeName(BreakpointTypes type);
    
    
    /**
     * @throws monitor.architecture.generic.debugger.DebuggerException On failure
     */
    public abstract boolean setBreakpointEnabledState(Breakpoint bp, boolean enabledState)
            throws DebuggerException;
    
    
    protected abstract Breakpoints createBreakpoints();
    
    
    protected boolean initBreakpoints()
    {
        return true;
    }
    
    
    public Terminal getTerminal()
    {
        return terminal;
    }
    
    /**
     * By default there is no terminal, and initTerminal then succeeds without launching anything.
     */
    protected Terminal createTerminal()
    {
        return null;
    }
    
    
    protected boolean initTerminal()
    {
        SystemComponent terminalComponent;
        try
        {
            // Any null along the project's terminal connection chain counts as having no terminal,
            // and the step succeeds.
            terminalComponent = Globals.gProject.system.terminalConnection.getSlaveInterface().getComponent();
        }
        catch (NullPointerException ex)
        {
            return true;
        }
        
        // Launches only when a terminal object exists and the connected component is not a
        // NullTerminalComponent; the launch result then decides the step.
        if (terminal != null && !(terminalComponent instanceof NullTerminalComponent))
            return terminal.launch();
        else
            return true;
    }
    
    
    public Trace getTrace()
    {
        return trace;
    }
    
    
    protected Trace createTrace()
    {
        return null;
    }
    
    
    protected boolean initTrace()
    {
        // The trace is launched disabled, and nothing in this class enables it.
        if (trace != null)
        {
            trace.setEnabled(false);
            trace.launch();
        }
        return true;
    }
    
    
    protected boolean storeInitialPCValue()
    {
        // Takes the program counter from registers, which initRegisters has refreshed earlier in
        // the same sequence when both steps are selected.
        initialPCValue = registers.getValue(registers.getProgramCounterID());
        return true;
    }
    
    
    public BigInteger getInitialPCValue()
    {
        return initialPCValue;
    }
    
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="Debug events">
    
    /**
     * Starts single step execution. Must not return until single step execution is completed.
     */
    public abstract void singleStepExec() throws DebuggerException;
    
    
    /**
     * Starts continue execution.
     * If continue execution is stopped manually, or reaches a breakpoint, the method must return.
     */
    public abstract void continueExec() throws DebuggerException;
    
    
    /**
     * Attempt to stop continue execution.
     */
    public abstract void stopExec() throws DebuggerException;
    
    
    /**
     * @param stopCondition Condition at which execution is to stop.
     */
    public abstract void runUntilExec(Expression stopCondition) throws DebuggerException;
    
    
    public void restartExec() throws DebuggerException
    {
        // Only the program counter is put back; memory and other registers keep their current
        // values.
        registers.setValue(registers.getProgramCounterID(), initialPCValue);
    }
    
    
    public abstract void stepIntoExec() throws DebuggerException;
    
    
    public abstract void stepOverExec() throws DebuggerException;
    
    
    public abstract void stepOutExec() throws DebuggerException;
    
    
    public abstract boolean resetSystem();
    
    
    /**
     * One entry per debug action in progress, newest last, telling whether that action may be
     * stopped.
     */
    private final List<Boolean> dbgActionsStoppable;
    
    
    public void startDebugAction(boolean stoppable)
    {
        // Pushes before notifying, so listeners already see the action as in progress.
        dbgActionsStoppable.add(stoppable);
        onDebugActionStart();
    }
    
    
    
    public void endDebugAction()
    {
        // Removes the newest entry; a call with no matching startDebugAction throws
        // IndexOutOfBoundsException on the empty list.
        dbgActionsStoppable.remove(dbgActionsStoppable.size()-1);
        onDebugActionEnd();
    }
    
    
    
    public boolean areDebugActionsInProgress()
    {
        return (dbgActionsStoppable.size() > 0);
    }
    
    
    
    public boolean areDebugActionsStoppable()
    {
        // True only if every action in progress is stoppable, and also true when none is in
        // progress; for example, the flags [true, false] give false.
        boolean stoppable = true;
        
        for (Iterator<Boolean> stoppableIter = dbgActionsStoppable.iterator(); stoppableIter.hasNext();)
            stoppable &= stoppableIter.next();
        
        return stoppable;
    }

    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="Debug event management">
    
    private final EventListenerList<DebugEventListener> debugEventListeners;
    
    
    public void addDebugEventListener(DebugEventListener listener)
    {
        debugEventListeners.addListener(listener);
    }
    
    
    public boolean removeDebugEventListener(DebugEventListener listener)
    {
        return debugEventListeners.removeListener(listener);
    }
    
    
    protected void onDebugActionStart()
    {
        // Clears the evaluator's memory at the start of each action, so contents it held from
        // before the action do not carry into it.
        expressionEvaluator.getMemory().clear();
        
        try
        {
            // As with status events, the method is found by name, so the signature must match
            // DebugEventListener exactly.
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onDebugActionStart", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    protected void onDebugActionEnd()
    {
        // Refreshes the evaluator's register values once the action has finished.
        expressionEvaluator.updateRegisterValues(registers);
        
        try
        {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onDebugActionEnd", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    protected void onSingleStepStart()
    {
        // Each start hook keeps the same order: memory mode, then status, then a pushed stoppable
        // action, then listeners.
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        setStatus("Running");
        startDebugAction(true);
        
        try
        {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSingleStepStart", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    protected void onSingleStepEnd()
    {
        // The trace is updated before the action ends, so listeners of onDebugActionEnd already
        // see the updated trace.
        if (trace != null)
            trace.updateTraceAfterSingleStep();
        
        // Pops the action pushed by onSingleStepStart; each End hook must pair with its Start hook
        // or the action stack gets out of step.
        endDebugAction();
        
        setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        try
        {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSingleStepEnd", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    protected void onContinueStart()
    {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        setStatus("Running");
        startDebugAction(true);
        
        try
        {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onContinueStart", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    protected void onContinueEnd(boolean forcedHalt)
    {
        if (trace != null)
            trace.updateTraceAfterContinueEnd(forcedHalt);
        
        endDebugAction();
        
        setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        try
        {
            // boolean.class matches the primitive parameter of onContinueEnd, and reflection
            // unboxes forcedHalt to fit it.
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onContinueEnd", Debugger.class, boolean.class),
                    this, forcedHalt);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    /**
     * Only notifies listeners; status, memory mode and the action stack stay unchanged.
     */
    protected void onSystemReset()
    {
        try
        {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSystemReset", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    protected void onStepIntoStart()
    {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        setStatus("Step Into");
        startDebugAction(true);
        
        try
        {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onStepIntoStart", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    

    protected void onStepIntoEnd()
    {
        if (trace != null)
            trace.updateTraceAfterSingleStep();
        
        endDebugAction();
        
        setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        try
        {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onStepIntoEnd", Debugger.class), this);
        }
        catch (NoSuchMethodException ex)
        {
            // This should never happen
            throw new RuntimeException(ex);
        }
    }
    
    
    /**
     * Unlike the other start hooks, step over and step out send no dedicated listener event;
     * listeners see only onDebugActionStart and onDebugActionEnd.
     */
    protected void onStepOverStart()
    {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        setStatus("Step Over");
        startDebugAction(true);
    }
    
    
    protected void onStepOverEnd()
    {
        endDebugAction();
        
        setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
    }
    
    
    protected void onStepOutStart()
    {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        setStatus("Step Out");
        startDebugAction(true);
    }
    
    
    protected void onStepOutEnd()
    {
        endDebugAction();
        
        setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
    }

    //</editor-fold>
    
}
