/*
 * Fills a range of target memory with one hexadecimal value, written as elements of 1, 2 or 4
 * bytes. Pressing Fill runs btn_fillActionPerformed. That method parses both addresses through
 * parseAddress, checks their order and that the value fits the element size, derives the element
 * count and hands the write to the debugger's memory in a SwingWorker. done shows any error
 * message on the event thread and restores the button. setEnabled keeps Hide usable and allows
 * Fill only while the debugger is free.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.UserInterface;
import monitor.ui.components.NumericalTextField;

/**
 * Side panel of the memory view that fills an address range with one value. The end address is
 * inclusive: every element from the start address up to the element holding the end address is
 * written.
 */
@SuppressWarnings("serial")
public class MemoryFillPanel extends JPanel {

	/**
	 * Display names for the size combo box; index i pairs with ELEMENT_SIZES[i], so both arrays
	 * must stay in the same order.
	 */
	private static final String[] ELEMENT_SIZE_NAMES = { "Byte (1 byte)", "Halfword (2 bytes)", "Word (4 bytes)" };
	private static final int[] ELEMENT_SIZES = { 1, 2, 4 };

	/**
	 * Parent component for the error dialogs.
	 */
	private final MemoryView memoryView;

	/** Creates the panel for a memory view. */
	public MemoryFillPanel(MemoryView memoryView) {
		this.memoryView = memoryView;
		initComponents();
	}

	/** Shows the panel and focuses the start address. */
	public void activate() {
		setVisible(true);
		focusTextField(tf_startaddr);
	}

	/**
	 * Enables or disables the panel. Hide always stays enabled; Fill is disabled while debug
	 * actions run.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Every control except Hide follows the flag, so a disabled panel can still be hidden.
		for (Component comp : jPanel1.getComponents())
			comp.setEnabled(comp == btn_hide || enabled);
		// Overrides what the loop set for Fill: it is enabled only when a debugger exists and is
		// not running debug actions.
		btn_fill.setEnabled(enabled && Globals.gDebuggingSessionManager.getDebugger() != null
				&& !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress());
		super.setEnabled(enabled);
	}

	private void initComponents() {
		jPanel1 = new JPanel(new GridBagLayout());
		jPanel1.setBorder(BorderFactory.createEtchedBorder());

		JLabel lblTitle = new JLabel("Memory Fill");
		lblTitle.setFont(new Font("Tahoma", Font.BOLD, 11));
		btn_hide = new JButton("Hide");
		btn_hide.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});
		tf_startaddr = new NumericalTextField(16, false, 9);
		tf_startaddr.setFont(new Font("Monospaced", Font.PLAIN, 12));
		tf_endaddr = new NumericalTextField(16, false, 9);
		tf_endaddr.setFont(new Font("Monospaced", Font.PLAIN, 12));
		tf_value = new NumericalTextField(16, false, 9);
		tf_value.setFont(new Font("Monospaced", Font.PLAIN, 12));
		cb_size = new JComboBox<String>(ELEMENT_SIZE_NAMES);
		// Index 2 makes words the default element size.
		cb_size.setSelectedIndex(2);
		btn_fill = new JButton("Fill");
		btn_fill.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btn_fillActionPerformed();
			}
		});

		// One constraints object is reused for every cell, so fields changed for one row are reset
		// before the next, here and in addRow.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		jPanel1.add(lblTitle, c);
		c.anchor = GridBagConstraints.EAST;
		jPanel1.add(btn_hide, c);
		c.gridy++;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		jPanel1.add(new JSeparator(), c);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		addRow(c, "Start address (hex):", tf_startaddr);
		addRow(c, "End address (hex):", tf_endaddr);
		addRow(c, "Value (hex):", tf_value);
		addRow(c, "Element size:", cb_size);
		c.gridy++;
		c.gridx = 1;
		c.anchor = GridBagConstraints.EAST;
		jPanel1.add(btn_fill, c);

		// weighty 1 with a NORTH anchor keeps the form at the top of the panel.
		setLayout(new GridBagLayout());
		GridBagConstraints outer = new GridBagConstraints();
		outer.anchor = GridBagConstraints.NORTH;
		outer.weighty = 1;
		add(jPanel1, outer);
	}

	/**
	 * Adds a label in column 0 and the field, stretched horizontally, in column 1 of a new row. It
	 * then restores gridx and fill for the following cells.
	 */
	private void addRow(GridBagConstraints c, String label, Component field) {
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		jPanel1.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		jPanel1.add(field, c);
		c.gridx = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
	}

	private void btn_fillActionPerformed() {
		final int elemSize = ELEMENT_SIZES[cb_size.getSelectedIndex()];
		// parseAddress has already told the user what is wrong when it returns null, so the method
		// only stops here.
		final BigInteger startAddr = parseAddress(tf_startaddr, "Starting address");
		if (startAddr == null)
			return;
		BigInteger endAddr = parseAddress(tf_endaddr, "Ending address");
		if (endAddr == null)
			return;
		// Equal addresses are allowed and fill a single element.
		if (endAddr.compareTo(startAddr) < 0) {
			showError("The ending address is below the starting address.", tf_endaddr);
			return;
		}
		final BigInteger value;
		try {
			// BigInteger parses the text as hexadecimal digits; empty or unparsable text is
			// reported as an invalid value.
			value = new BigInteger(tf_value.getText(), 16);
		}
		catch (NumberFormatException e) {
			showError("The fill value is invalid.", tf_value);
			return;
		}
		// bitLength counts the bits the value needs, so 0xFF fits a byte but 0x100, with 9 bits,
		// is rejected.
		if (value.bitLength() > elemSize * 8) {
			showError("The fill value does not fit in the element size.", tf_value);
			return;
		}
		// Every element from the start up to the one holding the end address.
		final long numValues = endAddr.subtract(startAddr).longValue() / elemSize + 1;

		// The button shows progress and is disabled, so a second fill cannot start while this one
		// runs.
		btn_fill.setText("Filling...");
		btn_fill.setEnabled(false);
		new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() {
				try {
					// numValues is the address difference divided by the size, plus one. For
					// example, words from 0x1000 to 0x1005 give 5/4 + 1 = 2 elements, covering
					// 0x1000 to 0x1007.
					Globals.gDebuggingSessionManager.getDebugger().getMemory().fillValues(startAddr, numValues, value, elemSize);
					return null;
				}
				catch (MemoryAddressException e) {
					return "The starting address is misaligned.";
				}
				catch (DebuggerException e) {
					Logger.error("ERROR: Could not fill memory. (" + e + ")");
					return "Unable to write memory - debugger error";
				}
			}

			@Override
			protected void done() {
				btn_fill.setText("Fill");
				// Re-applies the panel's current state, which enables Fill again only if the
				// debugger is still free.
				setEnabled(isEnabled());
				try {
					// get returns the message from doInBackground; an exception thrown inside
					// doInBackground arrives wrapped and is logged instead.
					String error = get();
					if (error != null)
						showError(error, tf_startaddr);
				}
				catch (Exception e) {
					Logger.error("ERROR: Could not fill memory. (" + e + ")");
				}
			}
		}.execute();
	}

	/** @return the address in the field, or null after telling the user what is wrong */
	private BigInteger parseAddress(JTextField field, String what) {
		BigInteger address;
		try {
			// The field is parsed as unsigned hexadecimal by the project's architecture, which
			// throws NumberFormatException for text it rejects.
			address = Globals.gProject.arch.convertStringToMemoryAddressValue(field.getText(), NumberFormat.UNSIGNED_HEXADECIMAL);
		}
		catch (NumberFormatException e) {
			showError(what + " is invalid.", field);
			return null;
		}
		// Both the start and end address pass this check on their own before any range is formed.
		if (address.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0) {
			showError(what + " exceeds maximum address value.", field);
			return null;
		}
		return address;
	}

	private void showError(String message, JTextField field) {
		JOptionPane.showMessageDialog(memoryView, message,
				Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory Fill",
				JOptionPane.ERROR_MESSAGE);
		focusTextField(field);
	}

	private void focusTextField(final JTextField field) {
		// Deferred with invokeLater so the focus and selection are applied after the current event
		// has been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				field.requestFocusInWindow();
				field.selectAll();
			}
		});
	}

	/**
	 * Created in initComponents, which is why these fields are not final.
	 */
	private JPanel jPanel1;
	private JButton btn_hide;
	private JButton btn_fill;
	private JTextField tf_startaddr;
	private JTextField tf_endaddr;
	private JTextField tf_value;
	private JComboBox<String> cb_size;
}
