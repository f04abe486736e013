/*
 * Describes 39 Nios II registers with IDs 0 to 38: the program counter at 32, sp, fp and ra at 27,
 * 28 and 31, four read-only IDs, and the mapping between display rows and register IDs.
 */
package monitor.architecture.nios2.debugger.systemconsole;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.nios2.debugger.NRegisterIDConstants;

public class NSystemConsoleRegisters extends Registers implements NRegisterIDConstants
{
	public NSystemConsoleRegisters(Debugger debugger)
	{
		super(debugger, 39);
	}

	public String getName(int regId)
    {
    	return REGISTER_NAMES[regId];
    }

	public int getProgramCounterID()
	{
		return 32;
	}
	public int getStackPointerID()
	{
		return 27;	// sp
	}
	public int getFramePointerID()
	{
		return 28;	// fp
	}
	public int getReturnAddressID()
	{
		return 31;	// ra
	}

	@Override
	public boolean isEditable(int regId)
	{
		switch (regId)
		{
		case 0:		// zero
		case 25:	// bt
		case 30:	// ba
		case 35:	// bstatus
			return false;
		}

		return true;
	}

	public int[] getRegisterIDMap()
	{
		return REGISTER_ID_MAP;
	}

	public int[] getRegisterIndexMap()
	{
		return REGISTER_INDEX_MAP;
	}

	// Inverse of REGISTER_ID_MAP: register ID to row index
	private static final int[] REGISTER_INDEX_MAP = new int[REGISTER_ID_MAP.length];
	/**
	 * Each ID in REGISTER_ID_MAP must be distinct and below the map's length, or a slot keeps its
	 * default 0 or the loop throws; if row 3 held ID 32, slot 32 would get 3.
	 */
	static
	{
		for (int row = 0; row < REGISTER_INDEX_MAP.length; row++)
			REGISTER_INDEX_MAP[REGISTER_ID_MAP[row]] = row;
	}
}
