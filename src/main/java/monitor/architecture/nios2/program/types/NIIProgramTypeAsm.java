package monitor.architecture.nios2.program.types;

import monitor.architecture.nios2.program.NIIProgramOptionsTypeAsm;
import monitor.project.program.types.ProgramTypeAsm;

/**
 * Represents a Nios II assembly language program type.
 */
public final class NIIProgramTypeAsm extends ProgramTypeAsm {

	/** The singleton instance of this class. */
	public static final NIIProgramTypeAsm INSTANCE = new NIIProgramTypeAsm();

	
	/**
	 * Private so INSTANCE is the only instance, built with its own assembly options object.
	 */
	private NIIProgramTypeAsm() {
		super(new NIIProgramOptionsTypeAsm());
	}

	@Override
	public String getLinkerScript() {
		return "nios_as_build.ld";
	}
}
