/*
 * Owns all breakpoints of one debugger, kept per type and then per address, creates the matching
 * subclass for each type, and tells BreakpointListener objects of adds, removals and enable
 * changes. Adding stores the breakpoint, asks the debugger to enable it, then notifies;
 * testBreakpoints asks each stored breakpoint whether the current stop is a hit. It also follows
 * the global debugging session: at start it places subprogram entry and return breakpoints around
 * call sites from the object dump, before end it removes them, and on clear it unsubscribes.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.LexicalBlock;
import monitor.architecture.generic.debugger.objdump.SubProgram;
import monitor.architecture.generic.event.SessionListener;
import monitor.globals.Globals;
import monitor.ui.EventListenerList;

public class Breakpoints implements SessionListener
{
	//************************** member variables ******************************	
	protected final Debugger debugger;
	/**
	 * Type to (address to breakpoint); an inner map is created on the first add of its type, so a
	 * type never added has no entry and lookups treat that as empty.
	 */
	protected Map<BreakpointTypes, Map<BigInteger, Breakpoint>> breakpointsMap;
	protected EventListenerList<BreakpointListener> breakpointListeners;
	/**
	 * Breakpoints placed by onSessionStart, kept so onSessionPreEnd removes exactly those.
	 */
	protected List<Breakpoint> entry_breakpoints;
	protected List<Breakpoint> exit_breakpoints;
	
	//************************ public methods **********************************
	public Breakpoints(Debugger debugger)
	{
		this.debugger = debugger;
		breakpointListeners = new EventListenerList<>();
		breakpointsMap = new HashMap<>();
		entry_breakpoints = new ArrayList<Breakpoint>();
		exit_breakpoints = new ArrayList<Breakpoint>();
		
		// Subscribes at once; onSessionClear is the matching unsubscribe.
		Globals.gDebuggingSessionManager.addSessionListener(this);
	}

	public Debugger getDebugger()
	{
		return debugger;
	}



	//**************************** public methods ********************************
	@Override
	public void onSessionPreStart()
	{

	}

	@Override
	public void onSessionStart()
	{
		// If source level debugging is enabled
		if(Globals.gPersistentData.getBoolean("enable-source-level-debugging"))
		{
			// If extended debug info is enabled
			if(Globals.gPersistentData.getBoolean("enable-extended-debug-info"))
			{
				// Iterate through each Compile_Unit
				for(CompileUnit cu : ((CObjdump) debugger.getSourceCode().getObjectDump()).getCompileUnits().values())
				{
					// Iterate through each SubProgram
					for(SubProgram sp : cu.getSubprograms().values())
					{
						// Search through every SubProgram and all their nested LexicalBlocks
						// to locate call sites, and add special BreakPoints for each call site location
						ArrayList<LexicalBlock> frontier = new ArrayList<LexicalBlock>();
						// Breadth-first walk: remove(0) makes the frontier a queue, starting at
						// the subprogram's main block and appending nested blocks as each is
						// visited.
						frontier.add(sp.mainLexicalBlock());

						while (!frontier.isEmpty())
						{
							LexicalBlock curr_lb = frontier.remove(0);
							for (LexicalBlock lb : curr_lb.getLexicalBlocks())
							{
								frontier.add(lb);
							}
							// Each call-site key is an address and its value a subprogram id
							// resolved in the same compile unit; only callees with
							// getHasDwOpEntryValueCase true get breakpoints.
							for(BigInteger cs : curr_lb.getCallSites().keySet())
							{
								if(cu.getSubProgramByID(curr_lb.getCallSites().get(cs)).getHasDwOpEntryValueCase())
								{
									// For a call site at 0x1010, the entry breakpoint goes at
									// 0x100C and the return breakpoint at 0x1010.
									try
									{
										// Special breakpoint for entry of sub-program,
										// placed 4 bytes before the call site of the subprogram.
										entry_breakpoints.add(addBreakpoint(BreakpointTypes.TYPE_SUBPROGRAM_ENTRY_BREAKPOINT,
												cs.subtract(BigInteger.valueOf(4))));
										// Special breakpoint for exit of subprogram, placed at the call site
										exit_breakpoints.add(addBreakpoint(BreakpointTypes.TYPE_SUBPROGRAM_RETURN_BREAKPOINT,
												cs));
									}
									catch(Exception e)
									{
										// A failure is logged and the walk goes on; if only the
										// return breakpoint failed, the entry one is already in
										// its list.
										Logger.error("Unable to set subprogram entry/exit breakpoints with error: "+e.getMessage());
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onSessionPreEnd()
	{
		// If source level debugging is enabled
		if(Globals.gPersistentData.getBoolean("enable-source-level-debugging"))
		{
			// Delete list of subprogram entry and exit breakpoints
			try
			{
				// Each breakpoint leaves its list only after removeBreakpoint succeeds; a
				// DebuggerException ends the whole cleanup and leaves the rest, exit list
				// included, in place.
				Iterator<Breakpoint> brk_it = entry_breakpoints.iterator();
				while(brk_it.hasNext())
				{
					removeBreakpoint(brk_it.next());
					brk_it.remove();
				}
				brk_it = exit_breakpoints.iterator();
				while(brk_it.hasNext())
				{
					removeBreakpoint(brk_it.next());
					brk_it.remove();
				}
			}
			catch(DebuggerException e)
			{
				Logger.error("Unable to remove subprogram entry/exit breakpoints with error: "+e.getMessage());
			}
		}
	}

	@Override
	public void onSessionEnd()
	{

	}

	@Override
	public void onSessionClear()
	{
		Globals.gDebuggingSessionManager.removeSessionListener(this);
	}

	public void addBreakpointListener(BreakpointListener listener)
	{
		breakpointListeners.addListener(listener);
	}

	public boolean removeBreakpointListener(BreakpointListener listener)
	{
		return breakpointListeners.removeListener(listener);
	}

	/**
	 * createBreakpoint throws BreakpointAddressException for instruction kinds whose address
	 * cannot be disassembled or is misaligned, before anything is stored.
	 */
	public Breakpoint addBreakpoint(BreakpointTypes type, BigInteger address) throws DebuggerException, BreakpointAddressException
	{
		Breakpoint breakpoint;

		breakpoint = createBreakpoint(type, address);

		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(type);
		if(breakpointMap == null)
		{
			breakpointMap = new HashMap<>();
			breakpointsMap.put(type, breakpointMap);
		}
		
		// Stored before enabling, so it is already in the map when enable-change listeners run; a
		// repeat add with the same type and address replaces the entry. If the debugger refuses to
		// enable it, it stays stored but disabled, and listeners still hear it was added.
		breakpointMap.put(address, breakpoint);
		breakpoint.setEnabled(true);
		onBreakpointAdded(breakpoint);
		return breakpoint;
	}

	public void removeBreakpoint(Breakpoint breakpoint) throws DebuggerException
	{
		// Disabled first, so the debugger drops it and the enable-change event comes before the
		// removal event.
		breakpoint.setEnabled(false);
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(breakpoint.getType());
		breakpointMap.remove(breakpoint.getAddress());
		onBreakpointRemoved(breakpoint);
	}

	public Breakpoint getBreakpoint(BreakpointTypes type, BigInteger address)
	{
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(type);
		if(breakpointMap != null)
		{
			return breakpointMap.get(address);
		}

		return null;
	}

	public Collection<Breakpoint> getBreakpoints(BreakpointTypes type)
	{
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(type);
		if(breakpointMap != null)
		{
			// Read-only view of the live map, so later adds and removals show through.
			return Collections.unmodifiableCollection(breakpointMap.values());
		}

		return Collections.emptyList();
	}

	//************************** protected methods *******************************
	protected Breakpoint createBreakpoint(BreakpointTypes type, BigInteger address) throws DebuggerException, BreakpointAddressException
	{
		// Both instruction kinds disassemble first: InstructionAddressException becomes
		// BreakpointAddressException, while MemoryAddressException is rethrown unchecked.
		switch(type)
		{
		case TYPE_INSTRUCTION_BREAKPOINT:
		{
			Instruction instr;
			try {
				instr = debugger.getDisassembler().disassemble(address);
			} catch (InstructionAddressException e) {
				throw new BreakpointAddressException();
			} catch (MemoryAddressException e) {
				throw new RuntimeException(e);
			}
			return new InstructionBreakpoint(this, address, instr);
		}
		case TYPE_READ_WATCHPOINT:
			return new ReadWatchpoint(this, address);
		case TYPE_WRITE_WATCHPOINT:
			return new WriteWatchpoint(this, address);
		case TYPE_ACCESS_WATCHPOINT:
			return new AccessWatchpoint(this, address);
		case TYPE_SOURCE_BREAKPOINT:
			return new SourceBreakpoint(this, address);
		case TYPE_TEMP_INSTRUCTION_BREAKPOINT:
		{
			Instruction instr;
			try {
				instr = debugger.getDisassembler().disassemble(address);
			} catch (InstructionAddressException e) {
				throw new BreakpointAddressException();
			} catch (MemoryAddressException e) {
				throw new RuntimeException(e);
			}
			return new TemporaryInstructionBreakpoint(this, address, instr);
		}
		case TYPE_SUBPROGRAM_ENTRY_BREAKPOINT:
			return new SubprogramEntryBreakpoint(this, address);
		case TYPE_SUBPROGRAM_RETURN_BREAKPOINT:
			return new SubprogramReturnBreakpoint(this, address);
		default:
			throw new IllegalArgumentException("Unsupported breakpoint type.");
		}
	}
	
	public static class BreakpointTestResult
	{
		public final Breakpoint breakpoint;
		public final Breakpoint.TestResult testResult;
		public BreakpointTestResult(Breakpoint breakpoint, Breakpoint.TestResult testResult)
		{
			this.breakpoint = breakpoint;
			this.testResult = testResult;
		}
	}

	public ArrayList<BreakpointTestResult> testBreakpoints()
	{
		ArrayList<BreakpointTestResult> res = new ArrayList<BreakpointTestResult>();
		Breakpoint.TestResult testResult;
		// Only types the debugger lists are tested, in that order; stored breakpoints of other
		// types are skipped.
		BreakpointTypes[] breakpointTypes = debugger.getBreakpointTypes();

		for(int i=0; i<breakpointTypes.length; i++)
		{
			Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(breakpointTypes[i]);
			if(breakpointMap != null)
			{
				for(Breakpoint breakpoint : breakpointMap.values())
				{
					testResult = breakpoint.test(debugger);
					if(testResult != Breakpoint.TestResult.NO_HIT)
					{
						res.add(new BreakpointTestResult(breakpoint, testResult));
					}
				}
			}
		}

		// The list is never empty: with no hits it holds one entry with a null breakpoint and
		// NO_HIT, so callers can read the first element.
		if(res.isEmpty()) 
			res.add(new BreakpointTestResult(null, Breakpoint.TestResult.NO_HIT));

		return res;
	}

	public boolean hasBreakpoint(BreakpointTypes type, BigInteger address)
	{
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(type);
		return breakpointMap != null && breakpointMap.get(address) != null;
	}

	protected void onBreakpointAdded(Breakpoint breakpoint)
	{
		try
		{
			// Listener methods are found by name through reflection, so these strings must match
			// BreakpointListener's method names and parameter types; a mismatch surfaces as
			// RuntimeException when notifying.
			breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointAdded",
					Breakpoints.class, Breakpoint.class),
					this, breakpoint);
		}
		catch (NoSuchMethodException e)
		{
			//this is a programmer error
			throw new RuntimeException(e);
		}
	}

	protected void onBreakpointRemoved(Breakpoint breakpoint)
	{
		try
		{
			breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointRemoved",
					Breakpoints.class, Breakpoint.class),
					this, breakpoint);
		}
		catch (NoSuchMethodException e)
		{
			//this is a programmer error
			throw new RuntimeException(e);
		}
	}

	protected void onBreakpointEnabledChanged(Breakpoint breakpoint)
	{
		try
		{
			breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointEnableChanged",
					Breakpoints.class, Breakpoint.class),
					this, breakpoint);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
}
