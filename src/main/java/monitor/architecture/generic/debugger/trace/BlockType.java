package monitor.architecture.generic.debugger.trace;

/**
 * The kind of content of a trace block.
 */
public enum BlockType {
	/** a straight-line run of instructions */
	INSTRUCTION,
	/** a group of instruction blocks or groups */
	INSTRUCTION_GROUP
}
