/*
 * A checked exception that carries only a message string.
 */
package monitor.architecture.nios2;

public class AMPFileSerializeException extends Exception {
	
	public AMPFileSerializeException(String msg) {
		super(msg);
	}
}
