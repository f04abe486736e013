/*
 * Provides the strip above a memory view that jumps to an address typed either as a symbol name or
 * as hex, refreshes the view, and toggles whether refreshes read non-memory devices. Go, or Enter
 * while the suggestion popup is hidden, resolves the text through the debugger's symbols first and
 * then as an unsigned hex number checked against the architecture's maximum address. The resolved
 * address becomes a one-address highlight in the MemoryView, which is then told to display it. The
 * checkbox writes straight to the debugger memory and is read back from it whenever the panel's
 * enabled property changes.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.misc.SuggestionDialog;
import monitor.ui.UserInterface;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class GotoAddressPanel extends JPanel implements SuggestionDialog.SuggestionDialogDelegate {
	//------------------------------------------------
	// Variables
	//------------------------------------------------
	protected MemoryView memoryView;
	/**
	 * Bound to txtAddress in the constructor; its key callbacks come back to this panel through
	 * the delegate methods below.
	 */
	public final SuggestionDialog suggestionDialog;
	
	
	//------------------------------------------------
	// Methods
	//------------------------------------------------
	public GotoAddressPanel(MemoryView memoryView) {
		// Must run first because it creates txtAddress; binding the suggestion dialog before this
		// would hand it a null text field.
		initComponents();
			
		this.memoryView = memoryView;
		
		// The popup is owned by the main window's frame, so the UI manager must already have a
		// main window when this panel is built.
		suggestionDialog = new SuggestionDialog(Globals.gUIManager.getMainWindow().getFrame());
		suggestionDialog.setTextField(txtAddress);
		suggestionDialog.delegate = this;
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			// The Hide button stays enabled even when the panel is disabled, so the panel can
			// always be closed; every other child follows the flag.
			comps[i].setEnabled(comps[i] == btnHide || enabled);
		}
		// JComponent.setEnabled fires an "enabled" property change when the value actually
		// changes, which formPropertyChange uses to resync the checkbox.
		super.setEnabled(enabled);
	}
	
	
	public void activate() {
		setVisible(true);
		focusAndSelectAddress();
	}
	
	
	protected void focusAndSelectAddress() {
		// Deferred to the event queue so the focus request runs after the pending visibility
		// change from activate; selecting all lets the next keystroke replace the old address.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txtAddress.requestFocusInWindow();
				txtAddress.selectAll();
			}
		});
	}
	
	
	public JButton getRefreshButton() {
		return btnRefreshMemory;
	}
	
	
	public void populateSuggestionDialog() {
		// With no symbols loaded, the dialog's contents are left untouched.
		Symbols currSymbols = Globals.gDebuggingSessionManager.getDebugger().getSymbols();
		if (currSymbols != null) {
			suggestionDialog.setObjects1D(new ArrayList<String>(currSymbols.getAllSymbolNames()));
		}
	}

	
	public void enterKeyPressed(boolean dialogIsVisible) {
		// While the popup is visible Enter belongs to the dialog for choosing a suggestion, so
		// navigation only fires when it is hidden; the null event is fine because the handler
		// never reads it.
		if (!dialogIsVisible)	btnGoActionPerformed(null);
	}
	
	/**
	 * Arrow keys need no handling here.
	 */
	public void upKeyPressed(boolean dialogIsVisible) {}
	public void downKeyPressed(boolean dialogIsVisible) {}

    private void initComponents() {
        lbl = new JLabel();
        txtAddress = new JTextField();
        btnGo = new JButton();
        btnHide = new JButton();
        btnRefreshMemory = new JButton();
        chkQueryAllDevices = new JCheckBox();

        setBorder(BorderFactory.createEtchedBorder());
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                formPropertyChange(evt);
            }
        });

        // Style 1 is Font.BOLD and 0 below is Font.PLAIN.
        lbl.setFont(new java.awt.Font("Tahoma", 1, 11));
        lbl.setText("Goto address (hex or symbol name):");

        txtAddress.setFont(new java.awt.Font("Monospaced", 0, 12));
        txtAddress.setHorizontalAlignment(JTextField.RIGHT);

        btnGo.setMnemonic('G');
        btnGo.setText("Go");
        btnGo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGoActionPerformed(evt);
            }
        });

        btnHide.setText("Hide");
        btnHide.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });

        btnRefreshMemory.setText("Refresh");
        btnRefreshMemory.setToolTipText("Refresh the current memory view by querying the current address space");
        btnRefreshMemory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRefreshMemoryActionPerformed(evt);
            }
        });

        chkQueryAllDevices.setText("Query Devices");
        chkQueryAllDevices.setToolTipText("When checked, memory view refreshes will include querying non-memory devices, potentially causing data loss");
        chkQueryAllDevices.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkQueryAllDevicesActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // One horizontal row: the address field is fixed at 170 pixels, and the stretchable gap of
        // up to Short.MAX_VALUE pushes Refresh and Hide to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(lbl)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtAddress, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnGo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(chkQueryAllDevices)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(btnRefreshMemory)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnHide)
                .addContainerGap())
        );
        
		//align the components of each row on their baseline
        GroupLayout.ParallelGroup horizontalGroup[] = {layout.createParallelGroup(GroupLayout.BASELINE),
        												layout.createParallelGroup(GroupLayout.BASELINE)};
        horizontalGroup[0].add(chkQueryAllDevices);
        horizontalGroup[0].add(btnHide);
        horizontalGroup[0].add(btnRefreshMemory);
        horizontalGroup[1].add(lbl);
		horizontalGroup[1].add(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
		horizontalGroup[1].add(btnGo);
        
        // Both baseline clusters sit in one leading-aligned parallel group, so they share a single
        // row between the container gaps.
        layout.setVerticalGroup(
		        layout.createParallelGroup(GroupLayout.LEADING)
		        .add(layout.createSequentialGroup()
		            .addContainerGap()
		            .add(layout.createParallelGroup(GroupLayout.LEADING)
		                .add(horizontalGroup[0])
		                .add(horizontalGroup[1]))
		            .addContainerGap())
        
        );
    }

    private void btnRefreshMemoryActionPerformed(ActionEvent evt) {
    	refreshMemoryAction();
	}
    
    public void refreshMemoryAction() {
        // The mode is set before the redraw so that updateMemoryDisplay runs under diff mode;
        // swapping the two lines would redraw under whatever mode was set before.
        Globals.gDebuggingSessionManager.getDebugger().getMemory().setOperationMode(true, Memory.DiffMode.DO_DIFF);
    	memoryView.updateMemoryDisplay();
    }

    private void btnGoActionPerformed(ActionEvent evt) {
        String text = txtAddress.getText();

        BigInteger addr = null;
        Symbols currSymbols = Globals.gDebuggingSessionManager.getDebugger().getSymbols();
        // Symbols win over hex: if a symbol is named "beef", typing beef jumps to that symbol
        // rather than to address 0xBEEF.
        if (currSymbols != null) addr = currSymbols.lookupAddress(text, true);
        if (addr == null) {
        	try {
        		addr = Globals.gProject.arch.convertStringToMemoryAddressValue(text, NumberFormat.UNSIGNED_HEXADECIMAL);
        		// Rejects negatives and anything above the architecture's maximum; with a maximum
        		// of 0xFFFF, entering 10000 is refused and the field is reselected.
        		if (addr.signum() < 0 || addr.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0) {
        			JOptionPane.showMessageDialog(this, "The address '" + text + "' is outside the valid address space range.", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto memory address", JOptionPane.ERROR_MESSAGE);
        			focusAndSelectAddress();
        			return;
        		}
        	}
        	catch (NumberFormatException e) {
	            // Text that is neither a known symbol nor parseable hex ends here; the field is
	            // reselected so the user can simply retype.
	            JOptionPane.showMessageDialog(this, "Please enter a valid symbol name or a valid address value.", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto memory address", JOptionPane.ERROR_MESSAGE);
				focusAndSelectAddress();
				return;
        	}
        }
        
    	// Start and end are the same address, so the highlight covers exactly the target before
    	// displayAddress shows it.
    	memoryView.highlightedStartAddr = addr;
    	memoryView.highlightedEndAddr = addr;
        memoryView.displayAddress(addr);
    }

    private void btnHideActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    private void chkQueryAllDevicesActionPerformed(ActionEvent evt) {
    	boolean value = chkQueryAllDevices.isSelected();
    	// No copy is kept in the panel; the debugger memory holds the setting and the checkbox
    	// only mirrors it.
    	Globals.gDebuggingSessionManager.getDebugger().getMemory().setEnableReadingNonMemoryDevices(value);
    }

    private void formPropertyChange(PropertyChangeEvent evt) {
        // Only "enabled" changes matter here; the guard skips the resync when there is no project,
        // architecture, debugger or memory, leaving the checkbox as it was.
        if (evt.getPropertyName().equals("enabled")) {
        	if (Globals.gProject != null && Globals.gProject.arch != null && Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().getMemory() != null) {
	        	boolean queryNonMemoryDevices = Globals.gDebuggingSessionManager.getDebugger().getMemory().getEnableReadingNonMemoryDevices();
	        	chkQueryAllDevices.setSelected(queryNonMemoryDevices);
        	}
        }
    }

   
    /**
     * Package-private fields created in initComponents and used by the handlers and setEnabled.
     */
    JButton btnGo;
    JButton btnHide;
    JButton btnRefreshMemory;
    JCheckBox chkQueryAllDevices;
    JLabel lbl;
    JTextField txtAddress;
}
