/*
 * Nios II BSP program options that turn on use of a BSP Tcl file.
 */
package monitor.architecture.nios2.program;

public class NIIProgramOptionsTypeBSP extends NIIProgramOptionsType {

	@Override
	public boolean usesBSPTclFile() {
		return true;
	}
}
