package monitor.project.ui.cards;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.globals.Globals;
import monitor.project.Project;
import monitor.project.program.LinkerSections;
import monitor.project.ui.ProjectDialog;
import monitor.project.ui.ProjectDialogCard;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemInfo;

/**
 * Dialog card for the host connection, processor and terminal device
 * settings. The host connection cables are enumerated on a separate thread;
 * use refresh to run this thread again.
 */
@SuppressWarnings("serial")
public class SystemSettingsCard extends ProjectDialogCard {
	private boolean customSectionWereCreated;
	private boolean processorWasChanged;
	private ProcessorComponent initiallySelectedCPU;

	public SystemSettingsCard(ProjectDialog parentProjectDialog, int cardID) {
		super(parentProjectDialog, cardID);
		initComponents();
		// Use itemStateChanged so that both the DESELECTED and SELECTED state
		// of the combo box are reported; only SELECTED is acted upon.
		cmbProcessor.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				validateProcessor(evt.getStateChange());
			}
		});
		// Connect our events
		btnCableRefresh.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCableRefresh();
			}
		});
	}

	@Override
	public String getName() {
		return "Connection Settings";
	}

	/**
	 * Function that starts the thread that enumerates cables.
	 */
	public void startCableEnumerationThread() {
		// The card itself is passed as the component that shows the busy cursor.
		Thread thread = new Thread(new CableEnumerationThread(this));
		// As a daemon, a cable scan that is still running does not keep the JVM alive on exit.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	protected void populateFieldsInternal(Project project) {
		SystemInfo sysinfo = project.system.systemInfo;
		// Without system info nothing is populated, and the combo boxes keep their earlier
		// contents.
		if (sysinfo == null) {
			return;
		}

		customSectionWereCreated = false;
		// This is recorded at populate time and decides whether checkCPUChange warns about
		// overwriting the linker sections.
		if (project.program != null && project.program.linkerSections != null) {
			customSectionWereCreated = project.program.linkerSections.type == LinkerSections.Type.Custom;
		}

		// Delete all of the items in the combo box
		List<ProcessorComponent> processorComponents = sysinfo.getProcessorComponents(project.arch);
		// Clearing and refilling the box fires item events that reach validateProcessor. The first
		// item added to the empty box becomes the selection.
		cmbProcessor.removeAllItems();
		for (ProcessorComponent component : processorComponents) {
			cmbProcessor.addItem(component);
		}

		/*
		 * Select the proper processor.
		 */
		initiallySelectedCPU = project.system.cpu;
		// Check the project if we were given a processor
		// If not, check the combo box
        if (initiallySelectedCPU == null) {
            // With no processor in the project, this uses whatever the refilled combo box
            // selected, which is its first entry when the list is not empty.
            Object selectedItem = cmbProcessor.getSelectedItem();
            if (selectedItem != null && selectedItem instanceof ProcessorComponent) {
            	initiallySelectedCPU = (ProcessorComponent) selectedItem;
            }
        }
		// Check if the combo box has a valid item
        if (initiallySelectedCPU == null) {
            Object selectedItem = cmbTerminal.getItemAt(0);
            if (selectedItem != null && selectedItem instanceof ProcessorComponent) {
            	initiallySelectedCPU = (ProcessorComponent) selectedItem;
            }
        }
        // If we got it, set it
        cmbProcessor.setSelectedItem(initiallySelectedCPU);
        processorWasChanged = false;
		/*
		 * Find the available terminal devices for this processor.
		 */
		extractAndLoadTerminalDevices(initiallySelectedCPU);

		/*
		 * Fill in the terminal from the project data.
		 */
        SystemComponentInterfaceConnection terminalConnection = project.system.terminalConnection;
        // This must come after extractAndLoadTerminalDevices, which rebuilds the list and picks a
        // default. The saved connection replaces that default only if it matches one of the loaded
        // items.
        if (terminalConnection != null) {
        	cmbTerminal.setSelectedItem(terminalConnection);
        }

		/*
		 * Fill in the reset processor checkbox appropriately
		 */
		dontResetProcessor.setState(!project.system.resetProcessorDuringLoad);

		/*
		 * Don't reset processor is only available for ARM targets
		 */
		if (project.arch instanceof ArmA9) {
			dontResetProcessor.setEnabled(true);
		} else {
			dontResetProcessor.setEnabled(false);
		}
	}

	@Override
	protected void validateCardInternal() {
		// This card is always valid.
		cardIsValid = true;
	}

	@Override
	public boolean nextBtnCheck() {
		int response = checkCPUChange(JOptionPane.YES_NO_OPTION);

		// A NO answer and a closed dialog both return something other than YES_OPTION, so either
		// one keeps the dialog on this card.
		return response == JOptionPane.YES_OPTION;
	}

	@Override
	public int tabChangeCheck() {
		// The raw answer is returned so the caller can tell CANCEL apart from NO.
		return checkCPUChange(JOptionPane.YES_NO_CANCEL_OPTION);
	}

	/**
	 * CheckCPU change warns the user that changing the CPU will overwrite the
	 * custom linker sections, if any were set.
	 * 
	 * @param optionButtons
	 *            Determines if we exposed a cancel option or not.
	 * @return returns user selection, or YES_OPTION if no warning was needed
	 */
	private int checkCPUChange(int optionButtons) {
		ProcessorComponent selectedCPU = null;
        Object selectedItem = cmbProcessor.getSelectedItem();
        if (selectedItem != null && selectedItem instanceof ProcessorComponent) {
        	selectedCPU = (ProcessorComponent) selectedItem;
        }
		// References are compared, not equals(). Any selected object other than the one recorded
		// when the fields were populated counts as a processor change.
		if (selectedCPU != initiallySelectedCPU) {
			// Only custom linker sections lead to the prompt. Otherwise the change goes ahead as
			// if the user answered YES_OPTION.
			if (customSectionWereCreated == true) {
				// Warn the user about this change
				return JOptionPane.showConfirmDialog(this, "You are about to change the selected processor.\n"
						+ "However, you have previously set custom linker sections.\n"
						+ "By making this change you will overwrite these custom linker sections.\n"
						+ "Do you want to make this change?", parentProjectDialog.getTitle(), optionButtons,
						JOptionPane.WARNING_MESSAGE);
			}
		}

		return JOptionPane.YES_OPTION;
	}

	@Override
	public Project updateProject(Project project) {
		Object hostConnection = cmbHostConnection.getSelectedItem();
		ProcessorComponent cpu = (ProcessorComponent) cmbProcessor.getSelectedItem();
		boolean dontResetCPU = dontResetProcessor.getState();
		SystemComponentInterfaceConnection terminal = (SystemComponentInterfaceConnection) cmbTerminal
				.getSelectedItem();
		String cableName = null;
		if (hostConnection != null) {
			cableName = hostConnection.toString();
		}
		// The checkbox holds the inverse of resetProcessorDuringLoad, so its state is negated
		// again here. A null cable name is passed when the host connection box has no selection.
		return project.update(cableName, cpu, !dontResetCPU, terminal);
	}

	/**
	 * Validate the processor selection. This means we need to populate the
	 * terminal device combo box appropriately and invalidate the dependent
	 * cards.
	 */
	private void validateProcessor(int stateChange) {

		// Only continue if this action is a SELECTED event.
		if (stateChange != java.awt.event.ItemEvent.SELECTED) {
			// Only the SELECTED event is handled, so the terminal list is rebuilt once per change,
			// not also for the DESELECTED event of the old item.
			return;
		}

		// Get the selected processor
		ProcessorComponent selProcessor = (ProcessorComponent) cmbProcessor.getSelectedItem();

		// Populate the available terminal devices
		if (selProcessor != null) {
			// With no selection the terminal list is left as it was. The dependent cards are still
			// invalidated.
			extractAndLoadTerminalDevices(selProcessor);
		}

		// Invalidate the dependent cards
		if (populatingFields == false) {
			this.parentProjectDialog.invalidateCards(cardID);
		}
		validateCard();
	}

	/**
	 * Handles the cable refresh button: clears the cached cable strings and
	 * runs the cable enumeration again.
	 */
	private void btnCableRefresh() {
		// Clear the cache of cable strings. This will force the system to do a
		// new scan.
		Globals.gHost.getCableStrings().clearCache();

		// Kick off the cable enumeration thread.
		startCableEnumerationThread();
	}

	/**
	 * This function fills in the terminal combo box appropriately based on the
	 * selected CPU.
	 * 
	 * @param processor
	 *            The selected processor.
	 * @return true if all works out.
	 */
	private boolean extractAndLoadTerminalDevices(ProcessorComponent processor) {
		// Sanity Check
		if (processor == null)
			return false;

		ArrayList<SystemComponentInterfaceConnection> terminalConnections = processor.getTerminalConnections();

		// The whole list is replaced. When this runs from populateFieldsInternal, the default
		// picked below is then overridden by the project's saved terminal, if it has one.
		cmbTerminal.removeAllItems();
		for (SystemComponentInterfaceConnection connection : terminalConnections) {
			cmbTerminal.addItem(connection);
		}

		// Try to select the second item if present, otherwise select first item
		if (cmbTerminal.getItemCount() > 1)
			cmbTerminal.setSelectedIndex(1);
		else if (cmbTerminal.getItemCount() > 0)
			cmbTerminal.setSelectedIndex(0);

		// The result is true whenever a processor was given, even if it has no terminal
		// connections and the box is left empty.
		return true;
	}

	/*
	 * This is a thread for enumerating cable strings and then populating the
	 * host connection combo box.
	 */
	private class CableEnumerationThread implements Runnable {
		private Component comp;

		public void run() {
			// Busy cursor
			Cursor currentCursor = comp.getCursor();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Show a placeholder while querying
					cmbHostConnection.removeAllItems();
					cmbHostConnection.addItem("Querying...");
					cmbHostConnection.setEnabled(false);

					comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				}
			});

			// Block on cable enumeration; this runs on its own thread.
			final String strs[] = Globals.gHost.getCableStrings().getCableStrings();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Clear the combo box
					cmbHostConnection.removeAllItems();
					// Populate the combo box
					for (int i = 0; i < strs.length; i++) {
						cmbHostConnection.addItem(strs[i]);
					}

					// Enable the combo box
					cmbHostConnection.setEnabled(true);

					// Return the cursor to what it was initially
					comp.setCursor(currentCursor);

					// Default the cable selection to the "USB-Blaster" devices.
					for (int i = 0; i < strs.length; i++) {
						// The first entry with this prefix wins. If none matches, the box keeps
						// the first entry, which addItem selected.
						if (strs[i].startsWith("USB-Blaster")) {
							cmbHostConnection.setSelectedItem(strs[i]);
							break;
						}
					}

					// On ARM, default the cable selection to the "SoC" id if present.
					Architecture arch = parentProjectDialog.getProject().arch;
					if (arch != null && arch instanceof ArmA9) {
						for (int i = 0; i < strs.length; i++) {
							if (strs[i].contains("SoC")) {
								cmbHostConnection.setSelectedItem(strs[i]);
								break;
							}
						}
					}

				}
			});
		}

		public CableEnumerationThread(Component comp) {
			this.comp = comp;
		}
	}

	private javax.swing.JButton btnCableRefresh;
	private javax.swing.JComboBox cmbHostConnection;
	private javax.swing.JComboBox<ProcessorComponent> cmbProcessor;
	private javax.swing.JComboBox<SystemComponentInterfaceConnection> cmbTerminal;
	private java.awt.Checkbox dontResetProcessor;
	private javax.swing.JLabel lblHostConnection;
	private javax.swing.JLabel lblProcessor;
	private javax.swing.JLabel lblSystemParamsTitle;
	private javax.swing.JLabel lblTerminal;
	private javax.swing.JPanel pnlSystemParams;

	private void initComponents() {

		lblSystemParamsTitle = new javax.swing.JLabel();
		pnlSystemParams = new javax.swing.JPanel();
		lblHostConnection = new javax.swing.JLabel();
		cmbHostConnection = new javax.swing.JComboBox();
		cmbProcessor = new javax.swing.JComboBox();
		lblProcessor = new javax.swing.JLabel();
		btnCableRefresh = new javax.swing.JButton();
		lblTerminal = new javax.swing.JLabel();
		cmbTerminal = new javax.swing.JComboBox();
		dontResetProcessor = new java.awt.Checkbox();

		lblSystemParamsTitle.setBackground(new java.awt.Color(255, 255, 255));
		lblSystemParamsTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
		lblSystemParamsTitle.setText(" Specify system parameters");
		lblSystemParamsTitle.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		lblSystemParamsTitle.setOpaque(true);

		pnlSystemParams.setBorder(javax.swing.BorderFactory.createTitledBorder("System parameters"));

		lblHostConnection.setText("Host connection:");

		lblProcessor.setText("Processor:");

		btnCableRefresh.setText("Refresh");

		lblTerminal.setText("Terminal device:");

		dontResetProcessor.setEnabled(false);
		dontResetProcessor.setFont(new java.awt.Font("Tahoma", 0, 11)); // NOI18N
		dontResetProcessor.setLabel("Don't reset the processor when loading a program (ARM only)");

		javax.swing.GroupLayout pnlSystemParamsLayout = new javax.swing.GroupLayout(pnlSystemParams);
		pnlSystemParams.setLayout(pnlSystemParamsLayout);
		pnlSystemParamsLayout.setHorizontalGroup(pnlSystemParamsLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(pnlSystemParamsLayout.createSequentialGroup().addContainerGap()
						.addGroup(pnlSystemParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(lblProcessor).addComponent(lblHostConnection).addComponent(lblTerminal))
						.addGap(2, 2, 2)
						.addGroup(pnlSystemParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(pnlSystemParamsLayout.createSequentialGroup()
										.addComponent(dontResetProcessor, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGap(94, 94, 94))
								.addComponent(cmbTerminal, 0, 484, Short.MAX_VALUE)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
										pnlSystemParamsLayout.createSequentialGroup()
												.addComponent(cmbHostConnection, 0, 407, Short.MAX_VALUE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(btnCableRefresh))
								.addComponent(cmbProcessor, javax.swing.GroupLayout.Alignment.TRAILING, 0, 484,
										Short.MAX_VALUE))
						.addContainerGap()));
		pnlSystemParamsLayout.setVerticalGroup(pnlSystemParamsLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(pnlSystemParamsLayout
						.createSequentialGroup()
						.addGroup(pnlSystemParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(lblHostConnection).addComponent(btnCableRefresh)
								.addComponent(cmbHostConnection, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								pnlSystemParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblProcessor)
										.addComponent(cmbProcessor, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(dontResetProcessor, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(12, 12, 12)
						.addGroup(pnlSystemParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cmbTerminal, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(lblTerminal))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(lblSystemParamsTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
						.addGroup(layout.createSequentialGroup().addGap(10, 10, 10)
								.addComponent(pnlSystemParams, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGap(10, 10, 10)));
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addComponent(lblSystemParamsTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 33,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(pnlSystemParams, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addContainerGap(311, Short.MAX_VALUE)));

	}

}
