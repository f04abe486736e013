/*
 * Nios II assembly program options that turn on use of a start symbol.
 */
package monitor.architecture.nios2.program;

public class NIIProgramOptionsTypeAsm extends NIIProgramOptionsType {

	@Override
	public boolean usesStartSymbol() {
		return true;
	}
}
