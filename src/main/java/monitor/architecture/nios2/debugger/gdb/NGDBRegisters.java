package monitor.architecture.nios2.debugger.gdb;

import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.gdb.GDBRegisters;
import monitor.architecture.nios2.debugger.NRegisterIDConstants;

/**
 * This class represents a set of registers, which is used to keep track of
 * register values. In order to allow for debugger-specific registers to be used
 * with a debugger, and for a design choice which allows debugger implementations
 * to be written with a minimal amount of custom code, an approach is taken
 * where the code for recording and retrieving the register values is located
 * inside a Register object, which the Debugger contains. There
 * is a single instance of a Registers object in the debugger, and all of the
 * debuggers generic register handling code deals exclusively with this object
 * when doing register operations.
 * @see monitor.architecture.generic.debugger.gdb.GDBDebugger#createRegisters()
 */
public class NGDBRegisters extends GDBRegisters implements NRegisterIDConstants {
	public NGDBRegisters(GDBDebugger debugger) {
		super(debugger, 39);
	}

	/**
	 * Returns a human-readable description of the specified register.
	 * 
	 * @param regId
	 *            register ID
	 * @return the description
	 */
	@Override
	public String getName(int regId) {
		// regId indexes REGISTER_NAMES directly, so it must be a valid index into that array.
		return REGISTER_NAMES[regId];
	}

	/**
	 * Return the register ID of the program counter.
	 * 
	 * @return the register ID of the program counter
	 */
	@Override
	public int getProgramCounterID() {
		return 32;
	}

	/**
	 * Return the register ID of the stack pointer.
	 * 
	 * @return the register ID of the stack pointer
	 */
	@Override
	public int getStackPointerID() {
		return 27;
	}

	/**
	 * Return the register ID of the frame pointer.
	 * 
	 * @return the register ID of the frame pointer
	 */
	@Override
	public int getFramePointerID() {
		return 28;
	}

	/**
	 * Return the register ID of the return address pointer.
	 * 
	 * @return the register ID of the return address pointer
	 */
	@Override
	public int getReturnAddressID() {
		return 31;
	}

	/**
	 * Returns the editability status of the specified register.
	 * 
	 * @param regId
	 *            register ID
	 * @return a boolean indicating whether the register's value can be edited
	 */
	@Override
	public boolean isEditable(int regId) {
		// IDs 0, 25, 30 and 35 are read-only, and every other ID is editable.
		switch (regId) {
		// fall on all of these
		case 0:
		case 25:
		case 30:
		case 35:
			return false; // not editable
		default:
			return true; // default all other registers as editable
		}
	}

	@Override
	public int[] getRegisterIDMap() {
		return REGISTER_ID_MAP;
	}

	@Override
	public int[] getRegisterIndexMap() {
		return REGISTER_INDEX_MAP;
	}

	// Map between gdb register table rows and register apis
	private static final int[] REGISTER_INDEX_MAP = new int[REGISTER_ID_MAP.length];
	static {
		// This builds the inverse of REGISTER_ID_MAP, which must be a permutation of 0 to
		// length-1. For example, an ID map of {2,0,1} gives an index map of {1,2,0}. An
		// out-of-range ID throws during class initialization, and duplicate IDs leave some entries
		// at 0.
		for (int i = 0; i < REGISTER_INDEX_MAP.length; ++i)
			REGISTER_INDEX_MAP[REGISTER_ID_MAP[i]] = i;
	}
}
