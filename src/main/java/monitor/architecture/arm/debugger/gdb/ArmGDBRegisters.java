package monitor.architecture.arm.debugger.gdb;

import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.gdb.GDBRegisters;

/**
 * The ARM register set seen over GDB: r0-r12, sp (13), lr (14), pc (15) and cpsr (16). The names
 * are the ones objdump prints with -M reg-names-std.
 */
public class ArmGDBRegisters extends GDBRegisters {
	public ArmGDBRegisters(GDBDebugger debugger) {
		super(debugger, 17);
	}

	@Override
	public String getName(int regId) {
		return REGISTER_NAMES[regId];
	}

	@Override
	public int getProgramCounterID() {
		return 15;
	}

	@Override
	public int getStackPointerID() {
		return 13;
	}

	@Override
	public int getFramePointerID() {
		return 11;
	}

	@Override
	public int getReturnAddressID() {
		return 14;
	}

	@Override
	public boolean isEditable(int regId) {
		return true;
	}

	@Override
	public int[] getRegisterIDMap() {
		return REGISTER_ID_MAP;
	}

	@Override
	public int[] getRegisterIndexMap() {
		// Rows are in register ID order, so the map is its own inverse.
		return REGISTER_ID_MAP;
	}

	/** Register names, indexed by register ID. */
	public static final String[] REGISTER_NAMES = {
		"r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7",
		"r8", "r9", "r10", "r11", "r12", "sp", "lr", "pc",
		"cpsr"
	};

	private static final int[] REGISTER_ID_MAP = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
	};
}
