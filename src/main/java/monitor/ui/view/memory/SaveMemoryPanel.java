/*
 * Provides a Swing panel that dumps a range of debugger memory to a CSV file. The user supplies a
 * file name, either typed or chosen through a CSV-only file chooser, plus hex start and end
 * addresses and a unit size. The Save handler checks these on the event dispatch thread, copies
 * the choices into fields and starts a SwingWorker. The worker reads the range from the current
 * debugger's memory and writes rows of four values, with an optional header line and address
 * column. It reports failures through dialogs queued back onto the event dispatch thread, and the
 * Save button stays disabled until the worker finishes.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.UserInterface;
import monitor.ui.components.FileChooser;
import monitor.ui.components.NumericalTextField;

@SuppressWarnings("serial")
public class SaveMemoryPanel extends JPanel{

	/** Creates new form SaveMemoryPanel */
	public SaveMemoryPanel()
	{
		//Init form components
		initComponents();

		//Setup file chooser
		fc = new FileChooser();
		fc.setDialogType(FileChooser.SAVE_DIALOG);
		// With the accept-all filter turned off, the CSV filter registered below is the only
		// filter the chooser offers.
		fc.setAcceptAllFileFilterUsed(false);
		FileFilter csv_file_filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The match is case-insensitive, so both "dump.csv" and "DUMP.CSV" are listed.
				// Locale.ROOT keeps the lower-casing from depending on the user's locale.
				return pathname.getAbsolutePath().toLowerCase(Locale.ROOT).endsWith(".csv");
			}

			@Override
			public String getDescription() {
				return "CSV File";
			}
		};
		fc.addChoosableFileFilter(csv_file_filter);
		fc.setFileFilter(csv_file_filter);
		fc.setDialogType(FileChooser.SAVE_DIALOG);
	}

	public void activate()
	{
		setVisible(true);
		// The focus request is queued with invokeLater, so it runs after the panel has become
		// visible.
		focusTextField(tf_filename);
	}

	/*
	 * Enables or disables UI components in the control panel
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		Component[] comps = this.getComponents();
		for (int i=0; i<comps.length; i++)
		{
			// Each direct child takes the requested state, except that a child that is btn_hide
			// stays enabled. The save button is then set on its own, and it is enabled only when
			// the debugger also reports no debug actions in progress.
			comps[i].setEnabled(comps[i]==btn_hide || enabled);
		}
		//Enable or disable save button
		btn_save.setEnabled(enabled && !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress());
		super.setEnabled(enabled);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	//<editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		mem_alignment_selection_group = new javax.swing.ButtonGroup();
		jPanel1 = new javax.swing.JPanel();
		btn_hide = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		jSeparator1 = new javax.swing.JSeparator();
		jLabel3 = new javax.swing.JLabel();
		jSeparator2 = new javax.swing.JSeparator();
		jLabel5 = new javax.swing.JLabel();
		// Both address fields are NumericalTextField instances, and the save handler parses their
		// text as unsigned hexadecimal.
		tf_startaddr = new NumericalTextField(16, false, 9);
		btn_save = new javax.swing.JButton();
		tf_filename = new javax.swing.JTextField(1);
		jLabel2 = new javax.swing.JLabel();
		tf_endaddr = new NumericalTextField(16, false, 9);
		jLabel4 = new javax.swing.JLabel();
		cb_alignment = new javax.swing.JComboBox();
		btn_browse = new javax.swing.JButton();
		ckbx_saveheaderinfo = new javax.swing.JCheckBox();

		jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		jPanel1.setMaximumSize(new java.awt.Dimension(210, 443));
		jPanel1.setName(""); // NOI18N

		btn_hide.setText("Hide");
		btn_hide.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btn_hideActionPerformed(evt);
			}
		});

		jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel1.setText("Save Memory");

		jLabel3.setText("Save as:");

		jLabel5.setText("Start address (hex):");

		tf_startaddr.setFont(new java.awt.Font("Monospaced", 0, 12));

		btn_save.setMnemonic('L');
		btn_save.setText("Save");
		btn_save.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btn_saveActionPerformed(evt);
			}
		});

		tf_filename.setMaximumSize(new java.awt.Dimension(6, 20));
		tf_filename.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				tf_filenameActionPerformed(evt);
			}
		});

		jLabel2.setText("End address (hex):");

		tf_endaddr.setFont(new java.awt.Font("Monospaced", 0, 12));

		jLabel4.setText("Alignment:");

		// The entry order must match the cases in saveSelectedMemoryRange: index 0 means 1-byte
		// units, 1 means 2-byte units and 2 means 4-byte units.
		cb_alignment.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Byte (1 byte)", "Halfword (2 bytes)", "Word (4 bytes)" }));
		cb_alignment.setPreferredSize(new java.awt.Dimension(28, 23));

		btn_browse.setText("Browse");
		btn_browse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btn_browseActionPerformed(evt);
			}
		});

		ckbx_saveheaderinfo.setText("Save header and address info");

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
								.addComponent(tf_filename, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jSeparator2, Alignment.LEADING)
								.addComponent(jSeparator1, Alignment.LEADING)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(jLabel1)
										.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(btn_hide))
										.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
												.addComponent(jLabel3)
												.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(btn_browse))
												.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
														.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
																.addComponent(jLabel5)
																.addComponent(jLabel2))
																.addPreferredGap(ComponentPlacement.RELATED)
																.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
																		.addComponent(tf_startaddr)
																		.addComponent(tf_endaddr)))
																		.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
																				.addComponent(jLabel4)
																				.addPreferredGap(ComponentPlacement.UNRELATED)
																				.addComponent(cb_alignment, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																				.addGroup(jPanel1Layout.createSequentialGroup()
																						.addGap(0, 0, Short.MAX_VALUE)
																						.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
																								.addComponent(ckbx_saveheaderinfo)
																								.addComponent(btn_save))))
																								.addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
								.addComponent(jLabel1)
								.addComponent(btn_hide))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabel3)
										.addComponent(btn_browse))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(tf_filename, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
												.addComponent(jLabel5)
												.addComponent(tf_startaddr, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
														.addComponent(tf_endaddr, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel2))
														.addPreferredGap(ComponentPlacement.RELATED)
														.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
																.addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																.addComponent(cb_alignment, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																.addGap(7, 7, 7)
																.addComponent(ckbx_saveheaderinfo)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(btn_save)
																.addContainerGap())
		);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGap(0, 0, Short.MAX_VALUE)
						.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
	}// </editor-fold>

	private void tf_filenameActionPerformed(java.awt.event.ActionEvent evt) {
	}

	/**
	 * The file name and both addresses are checked in order, and the first failure shows a dialog,
	 * focuses the offending field and returns without saving. When every check passes, the user's
	 * choices are copied into fields and the write is handed to a background worker.
	 */
	private void btn_saveActionPerformed(java.awt.event.ActionEvent evt) {
		//Get filename - check validity
		if (tf_filename.getText().isEmpty() || new File(tf_filename.getText()).getName().matches(".*[\\/\\`\\?\\*\\<\\>\\|\\\"\\%].*"))
		{
			// The file name is rejected when it is empty, or when its final path component
			// contains any of / ` ? * < > | " or %.
			JOptionPane.showMessageDialog(this, "Please enter a valid filename.", PROGRAM_NAME + " - Save Memory", JOptionPane.ERROR_MESSAGE);
			focusTextField(tf_filename);
			return;
		}
		//Check out of range
		try
		{
			// Text that cannot be parsed as an unsigned hex address throws NumberFormatException,
			// which is turned into the error dialog below.
			start_addr = Globals.gProject.arch.convertStringToMemoryAddressValue(tf_startaddr.getText(), NumberFormat.UNSIGNED_HEXADECIMAL);
		}
		catch (NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this, "Starting address is invalid.", PROGRAM_NAME + " - Save Memory", JOptionPane.ERROR_MESSAGE);
			focusTextField(tf_startaddr);
			return;
		}
		// Only addresses strictly greater than the architecture's maximum are rejected, so an
		// address equal to the maximum is accepted.
		if (start_addr.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0)
		{
			JOptionPane.showMessageDialog(this, "Starting address exceeds maximum address value.", PROGRAM_NAME + " - Save Memory", JOptionPane.ERROR_MESSAGE);
			focusTextField(tf_startaddr);
			return;
		}
		try
		{
			end_addr = Globals.gProject.arch.convertStringToMemoryAddressValue(tf_endaddr.getText(), NumberFormat.UNSIGNED_HEXADECIMAL);
		}
		catch (NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this, "Ending address is invalid.", PROGRAM_NAME + " - Save Memory", JOptionPane.ERROR_MESSAGE);
			focusTextField(tf_endaddr);
			return;
		}
		if (end_addr.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0)
		{
			JOptionPane.showMessageDialog(this, "Ending address exceeds maximum address value.", PROGRAM_NAME + " - Save Memory", JOptionPane.ERROR_MESSAGE);
			focusTextField(tf_endaddr);
			return;
		}
		//Check if big and warn
		if (end_addr.subtract(start_addr).compareTo(BigInteger.valueOf(64*1024)) > 0)
		{
			// The confirmation appears only when end minus start exceeds 65536. For example, 0x0
			// to 0x10000 saves without a prompt, while 0x0 to 0x10001 asks first. Answering No, or
			// closing the dialog, cancels the save.
			Integer response = JOptionPane.showConfirmDialog(this,
					"You have selected to save a large address range.\n This may take some time. Continue?", "Warning",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			//Abort
			if (response != JOptionPane.YES_OPTION)
				return;
		}
		// The worker reads these instead of the components, which belong to this thread.
		alignment_index = cb_alignment.getSelectedIndex();
		save_filename = tf_filename.getText();
		save_header = ckbx_saveheaderinfo.isSelected();
		//Disable save button, indicate saving
		btn_save.setText("Saving...");
		// Disabling the button stops this button from starting a second save until done() or a
		// later setEnabled call turns it back on.
		btn_save.setEnabled(false);
		//Save memory
		class SaveMemoryWorker extends SwingWorker<Boolean, Void>
		{
			/**
			 * Runs off the event dispatch thread. It always returns true, because
			 * saveSelectedMemoryRange reports its own errors through showSaveError and simply
			 * returns early.
			 */
			@Override
			public Boolean doInBackground()
			{
				saveSelectedMemoryRange();
				return true;
			}

			/**
			 * Runs on the event dispatch thread after doInBackground ends, whether the save
			 * completed or stopped early.
			 */
			@Override
			public void done()
			{
				//Re-activate the save button
				btn_save.setEnabled(true);
				btn_save.setText("Save");
			}
		}
		new SaveMemoryWorker().execute();
	}

	private void btn_hideActionPerformed(java.awt.event.ActionEvent evt) {
		this.setVisible(false);
	}

	private void btn_browseActionPerformed(java.awt.event.ActionEvent evt) {

		// Choosing a file only fills in the file name field; nothing is written until Save is
		// clicked.
		int returnVal = fc.showSaveDialog(this);
		if (returnVal == FileChooser.APPROVE_OPTION)
		{
			try
			{
				String filename = fc.getSelectedFile().getCanonicalPath();
				// The canonical path gets ".csv" appended when it lacks that exact suffix. For
				// example, choosing "dump" gives ".../dump.csv".
				tf_filename.setText((filename.endsWith(".csv"))?filename:filename+".csv");
			}
			catch (IOException e)
			{
				// If the path cannot be resolved, the file name field keeps its previous text.
				Logger.error("Unable to parse save file path.");
			}
		}
	}

	/**
	 * The base program name is read from the user interface when the panel is built. It is used as
	 * the prefix of every error dialog title.
	 */
	private final String PROGRAM_NAME = Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME);

	private static final String COMMA_DELIMITER = ",";
	private static final String NEW_LINE_SEPARATOR = "\n";
	/**
	 * The three placeholders are the byte offsets of the second, third and fourth columns. For
	 * halfwords, for example, the header reads "Address,+0x0,+0x02,+0x04,+0x06".
	 */
	private static final String CSV_HEADER = "Address,+0x0,+0x%02X,+0x%02X,+0x%02X" + NEW_LINE_SEPARATOR;

	//Dialog for choosing files
	private final FileChooser fc;
	//Starting address
	private BigInteger start_addr;
	//End address
	private BigInteger end_addr;
	//Alignment, file name and header choice, read from the components when Save is clicked
	private int alignment_index;
	/**
	 * Written by the save handler on the event dispatch thread before the worker starts, and read
	 * only by saveSelectedMemoryRange.
	 */
	private String save_filename;
	private boolean save_header;

	private void focusTextField(final JTextField text_field)
	{
		//Delegate to event dispatch thread
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				// Selecting all of the text lets the user retype a rejected value straight away.
				text_field.requestFocusInWindow();
				text_field.selectAll();
			}
		} );
	}

	/**
	 * Shows a save error from the save worker on the event dispatch thread, then focuses the
	 * field once the dialog is closed.
	 */
	private void showSaveError(final String message, final JTextField text_field)
	{
		// The worker cannot show dialogs itself, so the dialog and the follow-up focus are queued
		// as one task. Because the dialog is modal, the focus request runs only after the user
		// dismisses it.
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(SaveMemoryPanel.this, message, PROGRAM_NAME + " - Save Memory", JOptionPane.ERROR_MESSAGE);
				focusTextField(text_field);
			}
		} );
	}

	//Saves contents of memory to file
	private void saveSelectedMemoryRange()
	{
		// Memory is read from whichever debugger the session manager currently holds, at the
		// moment the worker runs.
		Memory memory = Globals.gDebuggingSessionManager.getDebugger().getMemory();
		Memory.ContentIterator mem_values;
		int mem_alignment_size_bytes;
		String number_formatter;
		//Determine memory alignment
		switch (alignment_index)
		{
		// Each case fixes the unit size and a hex format wide enough for one unit. For example,
		// halfwords print as "0x%04X", so the value 0xAB becomes "0x00AB".
		case 0:
			mem_alignment_size_bytes = 1;
			number_formatter = "0x%02X";
			break;
		case 1:
			mem_alignment_size_bytes = 2;
			number_formatter = "0x%04X";
			break;
		case 2:
			mem_alignment_size_bytes = 4;
			number_formatter = "0x%08X";
			break;
			//Should never happen
		default:
			// Any index other than 0, 1 or 2 falls back to 4-byte words.
			mem_alignment_size_bytes = 4;
			number_formatter = "0x%08X";
		}
		//Get memory
		try
		{
			// The upper bound passed in is end_addr plus one unit. For example, words from 0x1000
			// to 0x100C are requested with the bound 0x1010.
			mem_values = memory.getValues(start_addr, end_addr.add(BigInteger.valueOf(mem_alignment_size_bytes)), mem_alignment_size_bytes, true);
		}
		catch (MemoryAddressException e)
		{

			// A misalignment is reported against the start address field, even when the end
			// address is the misaligned one.
			showSaveError("Starting or ending address is misaligned", tf_startaddr);
			return;
		}
		catch (DebuggerException e)
		{
			showSaveError("Unable to read memory - debugger error", tf_startaddr);
			return;
		}
		//Save file init
		FileWriter fw = null;
		BufferedWriter bw = null;
		//Save memory to file
		try
		{
			// The same ".csv" rule as in the browse handler is applied here, so a typed name such
			// as "out" is saved as "out.csv".
			String filename = save_filename;
			if (!filename.endsWith(".csv"))
				filename += ".csv";
			fw = new FileWriter(filename);
			bw = new BufferedWriter(fw);
			//Save memory to file
			int col_index = 0;
			// curr_addr is only used to label rows; the values themselves come from the iterator.
			BigInteger curr_addr = start_addr.abs();
			//Write header (addresses)
			if (save_header)
			{
				// The header is written once, before any data, and only when the checkbox was
				// ticked at the time Save was clicked.
				bw.write(String.format(CSV_HEADER, mem_alignment_size_bytes, mem_alignment_size_bytes*2, mem_alignment_size_bytes*3));
			}
			//Write data
			while (mem_values.hasNext())
			{
				if (save_header)
				{
					// The address column uses at least eight hex digits. For example, the row for
					// 0x1000 starts with "0x00001000,".
					bw.write(String.format("0x%08X", curr_addr));
					bw.write(COMMA_DELIMITER);
				}
				//Write the first value of the line
				bw.write(String.format(number_formatter, mem_values.nextValue()));
				//Write the next three values
				for (col_index=1; col_index<4 && mem_values.hasNext(); col_index++)
				{
					// A row ends early when the iterator runs out, so the last row may hold fewer
					// than four values.
					bw.write(COMMA_DELIMITER);
					bw.write(String.format(number_formatter, mem_values.nextValue()));
				}
				//Write a new line
				bw.write(NEW_LINE_SEPARATOR);
				// Each full row covers four units. With words starting at 0x1000, the rows are
				// labelled 0x1000, 0x1010, 0x1020 and so on.
				curr_addr = curr_addr.add(BigInteger.valueOf(4*mem_alignment_size_bytes));
			}
		}
		catch (IOException e)
		{
			// After the message is queued, the finally block still runs and closes the writers.
			showSaveError("Error writing to file. Is it open by another program?", tf_filename);
		}
		finally
		{
			// The buffered writer is closed first, so its pending output is flushed into the file
			// writer before both are released.
			try
			{
				if (bw!=null)
					bw.close();
				if (fw!=null)
					fw.close();
			}
			catch (IOException e)
			{
				showSaveError("Error saving file. Is it open by another program?", tf_filename);
			}
		}
	}

	// Variables declaration - do not modify
	private javax.swing.JButton btn_browse;
	private javax.swing.JButton btn_hide;
	private javax.swing.JButton btn_save;
	/**
	 * Its selected index is snapshotted into alignment_index when Save is clicked, so changing the
	 * selection during a save has no effect on that save.
	 */
	private javax.swing.JComboBox cb_alignment;
	private javax.swing.JCheckBox ckbx_saveheaderinfo;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSeparator jSeparator2;
	private javax.swing.ButtonGroup mem_alignment_selection_group;
	private javax.swing.JTextField tf_endaddr;
	/**
	 * Read on the event dispatch thread only. The worker uses the save_filename snapshot and
	 * touches this field only as the target of a queued focus request.
	 */
	private javax.swing.JTextField tf_filename;
	private javax.swing.JTextField tf_startaddr;
	// End of variables declaration

}
