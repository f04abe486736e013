package monitor.ui.view.memory;

import java.math.BigInteger;

/**
 * Told by the content view when the user finishes or abandons editing a memory cell.
 */
public interface EditingNotification {

	/**
	 * @param addr    the address of the edited element
	 * @param text    the text the user entered
	 * @param isValue true if the value was edited, false if its character form was
	 * @return true if the edit was accepted
	 */
	boolean editingComplete(BigInteger addr, String text, boolean isValue);

	/**
	 * @param addr    the address of the element whose edit was abandoned
	 * @param isValue true if the value was being edited, false if its character form was
	 * @return true if editing ended
	 */
	boolean editingCancelled(BigInteger addr, boolean isValue);
}
