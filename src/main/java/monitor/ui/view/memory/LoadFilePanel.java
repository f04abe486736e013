/*
 * Writes the values of a chosen file into target memory from a hexadecimal start address.
 * initComponents builds the form, and pressing Load runs btn_loadActionPerformed. That method
 * checks the file, parses the start address, reads the file with readDelimitedText or readBinary
 * into a list of element values, and checks that the last byte written stays within the
 * architecture's maximum address. The write itself runs in a SwingWorker, and done shows its
 * result (an error message, or null on success) on the event thread. setEnabled governs the
 * controls, keeping Hide usable and tying Load to the debugger being free.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import monitor.ui.components.FileChooser;
import monitor.ui.components.NumericalTextField;

/**
 * Side panel of the memory view that writes the contents of a file into memory from a start
 * address. A delimited text file holds one value per element, separated by commas, semicolons or
 * white space, in hexadecimal with a "0x" prefix or in decimal. A binary file is taken byte by byte,
 * the lowest address first, grouped into elements in the target's (little-endian) order.
 */
@SuppressWarnings("serial")
public class LoadFilePanel extends JPanel {

	/**
	 * Display names for the element size combo box; index i pairs with ELEMENT_SIZES[i], so both
	 * arrays must keep the same order and length.
	 */
	private static final String[] ELEMENT_SIZE_NAMES = { "Byte (1 byte)", "Halfword (2 bytes)", "Word (4 bytes)" };
	/**
	 * Element sizes in bytes, looked up through the combo box's selected index.
	 */
	private static final int[] ELEMENT_SIZES = { 1, 2, 4 };
	/**
	 * Index 0 selects readDelimitedText and index 1 readBinary in btn_loadActionPerformed.
	 */
	private static final String[] FORMAT_NAMES = { "Delimited text", "Binary" };

	/**
	 * Parent component for the file chooser and the error dialogs.
	 */
	private final MemoryView memoryView;
	private final FileChooser fc;

	/** Creates the panel for a memory view. */
	public LoadFilePanel(MemoryView memoryView) {
		this.memoryView = memoryView;
		initComponents();
		// Created after initComponents; the Browse listener reads fc only when clicked, by which
		// time it is set.
		fc = new FileChooser();
	}

	/** Shows the panel and focuses the file name. */
	public void activate() {
		setVisible(true);
		focusTextField(tf_filename);
	}

	/**
	 * Enables or disables the panel. Hide always stays enabled; Load is disabled while debug
	 * actions run.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Every control except Hide follows the flag, so a disabled panel can still be hidden.
		for (Component comp : jPanel1.getComponents())
			comp.setEnabled(comp == btn_hide || enabled);
		// Overrides what the loop set for Load: it is enabled only when a debugger exists and is
		// not running debug actions, so a write cannot start without a debugger or during one.
		btn_load.setEnabled(enabled && Globals.gDebuggingSessionManager.getDebugger() != null
				&& !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress());
		super.setEnabled(enabled);
	}

	private void initComponents() {
		jPanel1 = new JPanel(new GridBagLayout());
		jPanel1.setBorder(BorderFactory.createEtchedBorder());

		JLabel lblTitle = new JLabel("Load File");
		lblTitle.setFont(new Font("Tahoma", Font.BOLD, 11));
		btn_hide = new JButton("Hide");
		btn_hide.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});
		tf_filename = new JTextField(14);
		btn_browse = new JButton("Browse");
		btn_browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Only an approved choice replaces the typed file name; the name is stored as an
				// absolute path.
				if (fc.showOpenDialog(memoryView) == FileChooser.APPROVE_OPTION)
					tf_filename.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		tf_startaddr = new NumericalTextField(16, false, 9);
		tf_startaddr.setFont(new Font("Monospaced", Font.PLAIN, 12));
		cb_size = new JComboBox<String>(ELEMENT_SIZE_NAMES);
		// Index 2 makes words the default element size.
		cb_size.setSelectedIndex(2);
		cb_format = new JComboBox<String>(FORMAT_NAMES);
		btn_load = new JButton("Load");
		btn_load.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btn_loadActionPerformed();
			}
		});

		// One constraints object is reused for every cell, and each add takes its current state.
		// Fields changed for one row must therefore be reset before the next, as the lines below
		// and addRow do.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		jPanel1.add(lblTitle, c);
		c.anchor = GridBagConstraints.EAST;
		jPanel1.add(btn_hide, c);
		c.gridy++;
		// The separator and, later, the file name field span both columns.
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		jPanel1.add(new JSeparator(), c);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		jPanel1.add(new JLabel("File:"), c);
		c.anchor = GridBagConstraints.EAST;
		jPanel1.add(btn_browse, c);
		c.gridy++;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		jPanel1.add(tf_filename, c);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		addRow(c, "Start address (hex):", tf_startaddr);
		addRow(c, "Element size:", cb_size);
		addRow(c, "Format:", cb_format);
		c.gridy++;
		c.gridx = 1;
		c.anchor = GridBagConstraints.EAST;
		jPanel1.add(btn_load, c);

		// The outer layout with weighty 1 and a NORTH anchor keeps the form at the top of the
		// panel at its preferred size.
		setLayout(new GridBagLayout());
		GridBagConstraints outer = new GridBagConstraints();
		outer.anchor = GridBagConstraints.NORTH;
		outer.weighty = 1;
		add(jPanel1, outer);
	}

	/**
	 * Puts a label in column 0 and the field, stretched horizontally, in column 1 of a new row. It
	 * then restores gridx and fill so later cells are not affected.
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

	private void btn_loadActionPerformed() {
		final int elemSize = ELEMENT_SIZES[cb_size.getSelectedIndex()];
		final File file = new File(tf_filename.getText());
		// An empty name is rejected first; a missing path or a directory also fails isFile.
		if (tf_filename.getText().isEmpty() || !file.isFile()) {
			showError("Please choose an existing file.", tf_filename);
			return;
		}
		final BigInteger startAddr;
		try {
			// Only parsed here. The range is checked after reading, through the end address, which
			// is never below the start.
			startAddr = Globals.gProject.arch.convertStringToMemoryAddressValue(tf_startaddr.getText(), NumberFormat.UNSIGNED_HEXADECIMAL);
		}
		catch (NumberFormatException e) {
			showError("Starting address is invalid.", tf_startaddr);
			return;
		}
		final List<BigInteger> values;
		try {
			values = cb_format.getSelectedIndex() == 0 ? readDelimitedText(file, elemSize) : readBinary(file, elemSize);
		}
		catch (IOException e) {
			showError("Unable to read the file.", tf_filename);
			return;
		}
		catch (NumberFormatException e) {
			// readDelimitedText puts the offending token in the exception message, so the user
			// sees which value failed.
			showError("The file holds an invalid value: " + e.getMessage(), tf_filename);
			return;
		}
		// An empty file, or one holding only delimiters, yields no values.
		if (values.isEmpty()) {
			showError("The file holds no values.", tf_filename);
			return;
		}
		// Address of the last byte written: start plus count times size minus one. For example,
		// three words from 0x1000 end at 0x100B. The long cast keeps the product from overflowing
		// int.
		BigInteger endAddr = startAddr.add(BigInteger.valueOf((long)values.size() * elemSize)).subtract(BigInteger.ONE);
		if (endAddr.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0) {
			showError("The file does not fit below the maximum address value.", tf_startaddr);
			return;
		}

		// The button shows progress and is disabled, so the write cannot be started a second time
		// while it runs.
		btn_load.setText("Loading...");
		btn_load.setEnabled(false);
		new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() {
				try {
					// Runs on a worker thread so the interface stays responsive; the returned
					// message, or null on success, is handed to done.
					Globals.gDebuggingSessionManager.getDebugger().getMemory().setValues(startAddr, values, elemSize);
					return null;
				}
				catch (MemoryAddressException e) {
					return "The starting address is misaligned.";
				}
				catch (DebuggerException e) {
					Logger.error("ERROR: Could not load file into memory. (" + e + ")");
					return "Unable to write memory - debugger error";
				}
			}

			@Override
			protected void done() {
				btn_load.setText("Load");
				// Re-applies the panel's current state, which enables Load again only if the
				// debugger is still free.
				setEnabled(isEnabled());
				try {
					// get returns the message from doInBackground; an exception thrown inside
					// doInBackground arrives here wrapped and is logged instead.
					String error = get();
					if (error != null)
						showError(error, tf_startaddr);
				}
				catch (Exception e) {
					Logger.error("ERROR: Could not load file into memory. (" + e + ")");
				}
			}
		}.execute();
	}

	/**
	 * Reads "0x"-prefixed hexadecimal or decimal values; negative values are stored in two's
	 * complement of the element size.
	 */
	static List<BigInteger> readDelimitedText(File file, int elemSize) throws IOException {
		List<BigInteger> values = new ArrayList<BigInteger>();
		// limit is 2 to the power of the element's bit count. Values from minus half of limit up
		// to limit minus one are accepted, for example -128 to 255 for bytes.
		BigInteger limit = BigInteger.ONE.shiftLeft(elemSize * 8);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Runs of commas, semicolons and white space separate values. Trimming first avoids an
		// empty token at the start of the text; the empty check below covers an empty file and a
		// leading comma or semicolon.
		for (String token : text.trim().split("[,;\\s]+")) {
			if (token.isEmpty())
				continue;
			String lower = token.toLowerCase(Locale.ROOT);
			// The sign is stripped before the prefix check, so "-0x10" reads as -16.
			boolean negative = lower.startsWith("-");
			String digits = negative ? lower.substring(1) : lower;
			BigInteger value = digits.startsWith("0x") ? new BigInteger(digits.substring(2), 16) : new BigInteger(digits, 10);
			if (negative)
				value = value.negate();
			if (value.compareTo(limit) >= 0 || value.compareTo(limit.shiftRight(1).negate()) < 0)
				throw new NumberFormatException(token);
			// Negative values are stored in two's complement of the element size: -1 for a byte
			// becomes -1 + 256 = 255.
			values.add(value.signum() < 0 ? value.add(limit) : value);
		}
		return values;
	}

	/** Groups the file's bytes into elements, the byte at the lowest address least significant. */
	static List<BigInteger> readBinary(File file, int elemSize) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		List<BigInteger> values = new ArrayList<BigInteger>();
		// A last partial element is padded with zero bytes.
		for (int i = 0; i < bytes.length; i += elemSize) {
			long value = 0;
			for (int j = 0; j < elemSize && i + j < bytes.length; ++j)
				value |= (bytes[i + j] & 0xFFL) << (8 * j);
			values.add(BigInteger.valueOf(value));
		}
		return values;
	}

	private void showError(String message, JTextField field) {
		JOptionPane.showMessageDialog(memoryView, message,
				Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load File",
				JOptionPane.ERROR_MESSAGE);
		// The field named by the caller gets focus and a full selection, so the user can retype
		// the value at once.
		focusTextField(field);
	}

	/**
	 * Deferred with invokeLater so the focus and selection are applied after the current event has
	 * been handled.
	 */
	private void focusTextField(final JTextField field) {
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
	private JButton btn_browse;
	private JButton btn_load;
	private JTextField tf_filename;
	private JTextField tf_startaddr;
	private JComboBox<String> cb_size;
	private JComboBox<String> cb_format;
}
