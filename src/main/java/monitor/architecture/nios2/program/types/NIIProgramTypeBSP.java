package monitor.architecture.nios2.program.types;

import monitor.architecture.nios2.program.NIIProgramOptionsTypeBSP;
import monitor.project.program.types.ProgramTypeBSP;

/**
 * Represents a Nios II bsp program type.
 */
public final class NIIProgramTypeBSP extends ProgramTypeBSP {

	/** The singleton instance of this class. */
	public static final NIIProgramTypeBSP INSTANCE = new NIIProgramTypeBSP();
	
	
	/**
	 * Private so INSTANCE is the only instance, built with its own BSP options object.
	 */
	private NIIProgramTypeBSP() {
		super(new NIIProgramOptionsTypeBSP());
	}
}
