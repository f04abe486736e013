package monitor.architecture.generic.debugger.breakpoint;

public enum BreakpointTypes
{
	TYPE_INSTRUCTION_BREAKPOINT,
	TYPE_READ_WATCHPOINT,
	TYPE_WRITE_WATCHPOINT,
	TYPE_ACCESS_WATCHPOINT,
	TYPE_SOURCE_BREAKPOINT,
	TYPE_TEMP_INSTRUCTION_BREAKPOINT,
	
	// Special breakpoints for subprogram return and entry
	TYPE_SUBPROGRAM_RETURN_BREAKPOINT,
	TYPE_SUBPROGRAM_ENTRY_BREAKPOINT;
	
	// number of breakpoint types
	public static final int size = BreakpointTypes.values().length;
}
