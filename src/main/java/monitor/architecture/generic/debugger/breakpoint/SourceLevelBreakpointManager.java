package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;
import monitor.ui.view.variable.VariableView;
import monitor.ui.windows.VariableWindow;

/**
 * A class used to manage a list of source-level breakpoints.
 * 
 * This class is needed because we can not add source breakpoitns to the actual
 * debugger when it is not running. By having this class to keep track of where
 * the source level breakpoints are located, the debugger only needs few line
 * number-to-instruction address conversions between setting breakpoints across
 * runs. With this class source level breakpoints can be set before running the
 * debugger. When the debugger is running, they can be set in/out.
 */
public class SourceLevelBreakpointManager {
    //Members:
    private final Map<String,Set<Integer>> breakpoints;
    
    //Constructors:
    public SourceLevelBreakpointManager() {
        // Keys are file paths and values are the line numbers shown as breakpoints. A file entry
        // stays in the map even after its last line is removed.
        breakpoints = new HashMap<String,Set<Integer>>();
    }
    
    
    //Public Methods:
    /** Adds a breakpoint to the specified file at the specified line number if one does not exist.
     * @return Will return true if a breakpoint was set when the function returns, false otherwise. */
    public boolean addBreakpoint(String s_filepath, int line) {
        // The path is used as the map key unchanged. toggleBreakpoint and isBreakSet standardize
        // paths first, so callers here must pass a standardized path or lookups will not agree.
        if (s_filepath != null) {
            // The debugger is updated first, and the line is recorded only if that step reports
            // success. With no session the step reports success, so the line is only recorded and
            // reaches the debugger on the next onLoad.
            boolean added = addDebuggerBreakpoint(s_filepath, line);
            
            if (added) {
                // Returns false when the line was already recorded, even though the debugger
                // breakpoints were set again.
                added = addSourceBreakpoint(s_filepath, line);
            }
            
            return added;
        }
        return false;
    }
    
    /** @return true if a breakpoint added to the source breakpoint list */
    private boolean addSourceBreakpoint(String s_filepath, int line) {
        if (s_filepath != null) {
            //get the list of lines where there are breakpoints for the file:
            Set<Integer> linebreaks = breakpoints.get(s_filepath);
            
            //If there are no breakpoints for the file, create a new breakpoint list and add it to the map:
            if (linebreaks == null) {
                linebreaks = new HashSet<Integer>();
                breakpoints.put(s_filepath, linebreaks);
            }
            
            //add the breakpoint to the map:
            return linebreaks.add(line);
        }
        
        return false;
    }
    
    /** @return true if mapping and breakpoint setting was successful */
    private boolean addDebuggerBreakpoint(String s_filepath, int line) {
        //TODO: add "and get address" method to reuse here
        
        //If the debugger is null, we can't do anything here: 
        Debugger d = Globals.gDebuggingSessionManager.getDebugger();
        if (d == null || !d.isInSession()) {
            // No live session means there is nothing to set yet. Success is reported so the line
            // is still remembered.
            return true;
        }
        
        //Map file and line number to list of instruction addresses, bail if unable to map breakpoint:
        ArrayList<Long> addresses = d.getSourceCode().getObjectDump().addrFromFileAndLineNumber(s_filepath, line);
        Breakpoints breakpoints = d.getBreakpoints();
        
        if (addresses == null || addresses.isEmpty()) {
            // A line with no instruction address is refused, so addBreakpoint does not record it.
            return false;
        }
        
        try {
            //for each address, set the breakpoint:
            for (Long addr : addresses) {
                BigInteger bigAddress = BigInteger.valueOf(addr);
                // Waits for the variable view before each change. The calling thread blocks while
                // it waits.
                waitForVariablesToLoadIntoView();
                
                //check for existing instruction-level breakpoint:
                Breakpoint asmBP = breakpoints.getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, bigAddress);
                
                //if there is an existing asm level breakpoint remove it: 
                if (asmBP != null) {
                    // An instruction breakpoint at the same address is replaced by the source
                    // breakpoint rather than kept alongside it.
                    breakpoints.removeBreakpoint(asmBP);
                }
                
                //and then add a source level breakpoint:
                breakpoints.addBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, bigAddress);
            }
        }
        catch (DebuggerException | BreakpointAddressException e) {
            return false;
        }
        // An exception ends the loop early and reports failure, so the line is not recorded.
        return true;
    }

    /** Removes a breakpoint from the specified file at the specified line number if a breakpoint exists there.
     * @return Will return true if a breakpoint was removed when the function returns, false otherwise. */
    public boolean removeBreakpoint(String s_filepath, int line) {
        if (s_filepath != null) {
            // The set entry is dropped only if the debugger step succeeds. The result reports the
            // debugger step, not whether the line was in the set.
            boolean removed = removeDebuggerBreakpoint(s_filepath, line);
            
            if (removed) {
                removeSourceBreakpoint(s_filepath, line);
            }
            
            return removed; 
        }
        return false;
    }
    
    /** @return true if a breakpoint removed from the source breakpoint list */
    private boolean removeSourceBreakpoint(String s_filepath, int line) {
        Set<Integer> linebreaks = breakpoints.get(s_filepath);
        
        boolean ret = (linebreaks != null) ? linebreaks.remove(line) : false;
        
        //TODO: should we remove the breakpoint list for files there are no breakpoints for when removeSet == true?
        
        return ret;
    }
    
    /** @return true if mapping and breakpoint removing was successful */
    private boolean removeDebuggerBreakpoint(String s_filepath, int line) {
        //TODO: only remove breakpoint if no error condititions exist and not every loop
        //TODO: add "and get address" method to reuse here
        
        //If the debugger is null, we can't do anything here: 
        Debugger d = Globals.gDebuggingSessionManager.getDebugger();
        if (d == null || !d.isInSession()) {
            // With no session, only the recorded line is removed.
            return true;
        }
        
        //Map file and line number to list of instruction addresses, bail if unable to map breakpoint:
        ArrayList<Long> addresses = d.getSourceCode().getObjectDump().addrFromFileAndLineNumber(s_filepath, line);
        Boolean success = true;
        
        if (addresses == null || addresses.isEmpty()) {
            // An unmappable line has no debugger breakpoints to remove, so it counts as removed.
            return true;
        }
        
        //for each address, remove the breakpoint:
        for (Long addr : addresses) {
            BigInteger bigAddress = BigInteger.valueOf(addr);
            
            //get the breakpoint at the specified address if one exists:
            Breakpoint breakpoint = d.getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, bigAddress);
            
            //if a breakpoint is found, remove it: 
            if (breakpoint != null) {
                waitForVariablesToLoadIntoView();
                
                try {
                    // A failure to remove makes the whole removal report false.
                    d.getBreakpoints().removeBreakpoint(breakpoint);
                } catch (DebuggerException e) {
                    success = false;
                }
            }
            else {
                // An address without a source breakpoint has nothing to remove, so it does not
                // affect the result.
            }
        }
        
        return success;
    }
    
    /**
     * Removes the breakpoint set at the specified exact address.
     * 
     * @return true if the breakpoint was removed, false if it did not exist or failed to remove.
     */
    public boolean removeBreakpoint(BigInteger address) {
        // Returns null when there is no debugger, the address is null or there is no source code.
        FileLineNumPair pair = getFileAndLineExact(address);
        if (pair != null) {
            return removeBreakpoint(pair.s_filepath, pair.line_num);
        }
        return false;
    }
    
    /**
     * Removes the breakpoint that's set at the specified address from the set of breakpoints to show.
     * That is to say that it removes it from the set of breakpoints there are set at the specified
     * source code line.
     * 
     * @return true if the breakpoint was removed, false if it did not exist or failed to remove.
     */
    public boolean hideBreakpoint(BigInteger address) {
        FileLineNumPair pair = getFileAndLineExact(address);
        if (pair != null) {
            // Only the shown set changes. The debugger breakpoint at the address is left in place.
            return removeSourceBreakpoint(pair.s_filepath, pair.line_num);
        }
        return false;
    }
    
    /**
     * Adds the breakpoint that's set at the specified address to the set of breakpoints to show.
     * That is to say that it adds it to the set of breakpoints there are set at the specified
     * source code line.
     * 
     * @return true if the breakpoint was added, false if it already existed or could not be mapped.
     */
    public boolean showBreakpoint(BigInteger address) {
        FileLineNumPair pair = getFileAndLineExact(address);
        if (pair != null) {
            // Only the shown set changes. No debugger breakpoint is added.
            return addSourceBreakpoint(pair.s_filepath, pair.line_num);
        }
        return false;
    }
    
    /**
     * @return the FileLineNumPair associated with the specified address,
     *          or null if there was an error obtaining the information.
     */
    private FileLineNumPair getFileAndLineExact(BigInteger address) {
        Debugger d = Globals.gDebuggingSessionManager.getDebugger();
        
        if ( (d == null) || (address == null) ) {
            return null;
        }
        
        SourceCode sc = d.getSourceCode();
        if (sc != null) {
            return sc.getFileAndLineNumber(address, true);
        }
        return null;
    }
    
    /**
     * Polls every 50 ms until the view stops loading. The "variables" component must exist, or the
     * call to getVariableView fails. An interrupt surfaces as an unchecked exception.
     */
    private void waitForVariablesToLoadIntoView() {
        //see if the variables window is open:
        VariableWindow variableWindow = (VariableWindow) 
            Globals.gUIManager.getComponentFactory().getComponent("variables");
        VariableView vv = variableWindow.getVariableView();
        
        if (vv != null) {
            try {
                while ( vv.areVariablesLoading() ) {
                    Thread.sleep( 50 );
                }
            } catch (InterruptedException e) {
                throw new RuntimeException();
            }
        }
    }
    
    /** @return true if a breakpoint was set when the function returns, false otherwise. */
    public boolean toggleBreakpoint(String us_filepath, int line) {
        //Parameters:
        // file - the unstandardized file name
        // line - the line number
        
        //standardize the filename for correct lookup:
        String s_filepath = Util.standardizePath(us_filepath, true);
        
        //get the list of breakpoints for the file:
        Set<Integer> linebreaks = breakpoints.get(s_filepath);
        
        //if the list contains the breakpoint remove it and return the visibility toggle:
        if ( (linebreaks != null) && (linebreaks.contains(line)) ) {
            // removeBreakpoint returns true when it removed the breakpoint, so the negation
            // reports whether a breakpoint remains set.
            return !removeBreakpoint(s_filepath, line);
        }
        //otherwise, add the breakpoint:
        else {
            return addBreakpoint(s_filepath, line);
        }
    }
    
    /** Notify the class that a new file was just loaded */
    public void onLoad() {
        // Pruning runs before re-adding, so lines that no longer map are not sent to the debugger.
        removeInvalidSourceBreakpoints();
        addSourceBreakpointsToDebugger();
    }
    
    private void removeInvalidSourceBreakpoints() {
        //TODO: are we going to notify the owner who just lost those break points?
        
        Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
        if (debugger == null) {
            // Without a debugger nothing is pruned.
            return;
        }
        
        SourceCode sc = debugger.getSourceCode();
        
        //Iterate through all file entries:
        Iterator<Map.Entry<String, Set<Integer>>> file_breakpoints_it = breakpoints.entrySet().iterator();
        while (file_breakpoints_it.hasNext()) {
            Map.Entry<String, Set<Integer>> entry = file_breakpoints_it.next();
            
            //Iterate through all line breakpoints of the file:
            Iterator<Integer> breakpoint_lines_it = entry.getValue().iterator();
            while(breakpoint_lines_it.hasNext()) {
                Integer breakpoint_line_num = breakpoint_lines_it.next();
                
                //delete the line from the breakpoint set if an instruction address can't be found for it:
                if (sc.getObjectDump().addrFromFileAndLineNumber(entry.getKey(), breakpoint_line_num) == null) {
                    // Removing through the iterator avoids a ConcurrentModificationException.
                    breakpoint_lines_it.remove();
                }
            }
        }
    }
    
    private void addSourceBreakpointsToDebugger() {
        //for each line breakpoint:
        for (Map.Entry<String, Set<Integer>> entry : breakpoints.entrySet()) {
            Set<Integer> breaklines = entry.getValue();
            String key = entry.getKey();
            
            //add the instruction-level breakpoint(s) for the line breakpoint to the debugger
            for (Integer i : breaklines) {
                // The result is ignored, so a line that fails to set stays recorded.
                addDebuggerBreakpoint(key, i);
            }
        }
    }
    
    /**
     * Checks whether or not a source level breakpoint is set for the specified file and line
     * number.
     * @param file The unstandardized file name.
     * @param line The line number.
     * @return true if a breakpoint is set for the specified file and line number, false otherwise.
     */
    public boolean isBreakSet(String file, int line) {
        if (file != null) {
            // Standardizes the path so the lookup matches the keys stored by toggleBreakpoint.
            file = Util.standardizePath(file, true);
            //get the set of lines that have breaks for that file if it exists:
            Set<Integer> linebreaks = breakpoints.get(file);
            return ( ( linebreaks != null ) && ( linebreaks.contains( line ) ) );
        }
        return false;
    }

}
