/*
 * Nios II C program options that enable compiler and linker flags, the small C library and
 * emulation of unimplemented instructions.
 */
package monitor.architecture.nios2.program;

public class NIIProgramOptionsTypeC extends NIIProgramOptionsType {

	@Override
	public boolean usesCompilerFlags() {
		return true;
	}

	@Override
	public boolean usesLinkerFlags() {
		return true;
	}

    @Override
	public boolean usesSmallCLibrary() {
    	return true;
    }

    @Override
	public boolean usesEmulateUnimplInstructions() {
    	return true;
    }
}
