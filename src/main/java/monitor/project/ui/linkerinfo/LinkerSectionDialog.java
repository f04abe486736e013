/*
 * Lets the user edit one linker section's name, memory device and inclusive base/end address
 * range, and re-checks the form on every change. Key releases, focus loss and device selection all
 * end in txtSectionNameKeyReleased or check_addresses. These set the three valid* flags and then
 * call validateDialog, which colours each field and enables OK only when all three hold. A caller
 * fills the form with initializeDialog or updateLinkerSection, shows the dialog, and afterwards
 * reads getAction and getLinkerSection. OK packs the working name, connection and address fields
 * that the handlers share into a new LinkerSection.
 */
package monitor.project.ui.linkerinfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Util;
import monitor.misc.NumberFormat;
import monitor.project.program.LinkerSection;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

public class LinkerSectionDialog extends javax.swing.JDialog {
    /**
     * Outcome read by the caller after the dialog closes; setVisible and the two button handlers
     * are the only places that set it.
     */
    public enum Action {OK, CANCEL};

    public static final Object STR_EXPRESSION_SYNTAX_DESCRIPTION = new Object();

    /**
     * Starts as CANCEL whenever the dialog is shown, and becomes OK only in btnOkActionPerformed.
     */
    protected Action action;

    /**
     * Base title kept so that setTile can put a prefix in front of it.
     */
    protected String title;

    protected String exprStr;

    /**
     * Section passed to updateLinkerSection, which supplies the isRequired and fixed-base flags to
     * OK; OK then replaces it with the newly created section, and getLinkerSection returns that.
     */
    private LinkerSection linkerSection;

    /**
     * Working values that OK passes to LinkerSection.create; the handlers update them as the
     * fields and combo box change.
     */
    private String name;

    private SystemComponentInterfaceConnection connection;

    /**
     * Last successfully parsed addresses; a field that fails to parse leaves its old value here,
     * and focus loss writes that value back into the field.
     */
    private BigInteger baseAddress;

    private BigInteger endAddress;

    private boolean isRequired;

    private boolean hasFixedBaseAddr;

    /**
     * Per-field results read by validateDialog; OK is enabled only when all three are true.
     */
    private boolean validName;

    private boolean validBaseAddress;

    private boolean validEndAddress;

    /**
     * Foreground colours: black for a valid field, red for an invalid one.
     */
    Color black = new Color(  0,  0,  0);

    Color red   = new Color(255,  0,  0);

    public LinkerSectionDialog(java.awt.Frame parent, boolean modal, String title) {
        super(parent, modal);
        initComponents();
        this.title = title;
        this.setTitle(title);
        // All fields start invalid, so the form opens with red fields and OK disabled until one of
        // the fill methods runs the checks.
        validName        = false;
        validBaseAddress = false;
        validEndAddress  = false;
        validateDialog();
    }

    /**
     * Puts newTitle in front of the title given to the constructor: the prefix "Edit " with title
     * "Section" shows "Edit Section".
     */
    public void setTile(String newTitle) {
        this.setTitle(newTitle + this.title);
    }

    /**
     * Fills the device list and the fields for editing linkerSection, or leaves a blank name when
     * it is null. It does not store linkerSection in the field of that name, so OK keeps the
     * required and fixed-base flags only if updateLinkerSection has set that field.
     */
    public void initializeDialog(LinkerSection linkerSection, ArrayList<SystemComponentInterfaceConnection> memoryConnections)
    {
        // Clearing leaves no selection, so the item listener returns early; adding the first item
        // selects it, which fires cmbMemDeviceItemStateChanged and resets connection and both
        // addresses to that device's full range.
        cmbMemDevice.removeAllItems();

        for (SystemComponentInterfaceConnection connection : memoryConnections)
        {
            cmbMemDevice.addItem(connection);
        }

        if (linkerSection != null && linkerSection.memoryConnection != null)
        {
            // Selecting the section's device again resets the addresses to that device's range;
            // the text fields set below then carry the section's own addresses.
            cmbMemDevice.setSelectedItem(linkerSection.memoryConnection);
        }

        if (linkerSection == null)
        {
            txtSectionName.setText("");
        }
        else
        {
            txtSectionName.setText(linkerSection.name);
            txtBaseAddress.setText(Util.convertToString(linkerSection.baseAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
            txtEndAddress.setText( Util.convertToString(linkerSection.endAddress , 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
        }

        // A required section keeps its name, and a fixed-base section keeps its device and base
        // address; the end address stays editable.
        txtSectionName.setEnabled(linkerSection == null || !linkerSection.isRequired);
        cmbMemDevice.setEnabled(linkerSection == null || !linkerSection.hasFixedBaseAddress);
        txtBaseAddress.setEnabled(linkerSection == null || !linkerSection.hasFixedBaseAddress);

        // Re-parses every field into name, baseAddress and endAddress and re-validates, which
        // replaces the device range the combo listener stored with the typed values.
        this.txtSectionNameKeyReleased(null);
        this.txtBaseAddressKeyReleased(null);
        this.txtEndAddressKeyReleased(null);
    }

    /**
     * Stores linkerSection for OK and loads its values into the working fields and the form.
     * Because setSelectedItem fires the combo listener, the assignments after it restore the
     * section's own connection and addresses. With null, only the name and flags are reset;
     * connection and addresses keep whatever they held.
     */
    public void updateLinkerSection(LinkerSection linkerSection)
    {
        this.linkerSection = linkerSection;

        if (linkerSection == null)
        {
            name = "";
            isRequired = false;
            hasFixedBaseAddr = false;
        }
        else
        {
            this.name                       = linkerSection.name;
            if (linkerSection.memoryConnection != null)
            {
                cmbMemDevice.setSelectedItem(linkerSection.memoryConnection);
            }
            this.connection                 = linkerSection.memoryConnection;
            this.baseAddress                = linkerSection.baseAddress;
            this.endAddress                 = linkerSection.endAddress;
            this.isRequired                 = linkerSection.isRequired;
            this.hasFixedBaseAddr           = linkerSection.hasFixedBaseAddress;
        }

        // Addresses are shown in the same hexadecimal form that check_addresses parses back.
        txtSectionName.setText(name);
        txtBaseAddress.setText(Util.convertToString(baseAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
        txtEndAddress.setText(Util.convertToString(endAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));

        txtSectionName.setEnabled(!isRequired);
        cmbMemDevice.setEnabled(!hasFixedBaseAddr);
        txtBaseAddress.setEnabled(!hasFixedBaseAddr);

        // Recomputes all three valid* flags against the values just loaded.
        this.txtSectionNameKeyReleased(null);
        this.txtBaseAddressKeyReleased(null);
        this.txtEndAddressKeyReleased(null);
    }

    /**
     * Replaces the device list with the CPU's text-section memory connections. As in
     * initializeDialog, the first item added becomes selected and resets the addresses to its
     * range.
     */
    public void updateMemoryConnections(ProcessorComponent cpu)
    {
        ArrayList<SystemComponentInterfaceConnection> memoryConnections = cpu.getTextSectionMemoryConnections();

        cmbMemDevice.removeAllItems();

        for (SystemComponentInterfaceConnection memoryConnection : memoryConnections)
        {
            cmbMemDevice.addItem(memoryConnection);
        }
    }

    /**
     * After OK, this is the section built from the dialog's values; otherwise it is the section
     * last passed to updateLinkerSection.
     */
    public LinkerSection getLinkerSection() {
        return linkerSection;
    }

    /**
     * Declared final because the constructor calls it, and an override would run before a subclass
     * is set up. Each invalid flag turns its field red, and any one of them disables OK.
     */
    public final void validateDialog()
    {
        boolean enabledBtnOk = true;

        if(validName)
        {
            txtSectionName.setForeground(black);
        }
        else
        {
            txtSectionName.setForeground(red);
            enabledBtnOk = false;
        }

        if(validBaseAddress)
        {
            txtBaseAddress.setForeground(black);
        }
        else
        {
            txtBaseAddress.setForeground(red);
            enabledBtnOk = false;
        }

        if(validEndAddress)
        {
            txtEndAddress.setForeground(black);
        }
        else
        {
            txtEndAddress.setForeground(red);
            enabledBtnOk = false;
        }

        btnOk.setEnabled(enabledBtnOk);
    }

    /**
     * Parses both address fields and checks them against the selected device; without one, both
     * are invalid. A field that fails to parse keeps its previous value and is marked invalid.
     * The range checks below can only clear a flag, never set it back.
     */
    private void check_addresses()
    {
        validBaseAddress = true;
        validEndAddress  = true;

        // Accepts an optional 0x prefix, as produced by the formatting used to fill the field.
        String newBaseAddressStr = txtBaseAddress.getText();
        if(newBaseAddressStr.startsWith("0x"))
        {
            newBaseAddressStr = newBaseAddressStr.replaceFirst("0x", "");
        }
        // Only the last 8 characters are parsed: "123456789" becomes "23456789", so digits beyond
        // the eighth from the right are dropped.
        if (newBaseAddressStr.length() > 8)
        {
            newBaseAddressStr = newBaseAddressStr.substring(newBaseAddressStr.length() - 8);
        }
        try
        {
            baseAddress = Util.convertFromString(newBaseAddressStr, 4, NumberFormat.UNSIGNED_HEXADECIMAL);
        }
        catch(Exception e) {validBaseAddress = false;}

        String newEndAddressStr = txtEndAddress.getText();
        if (newEndAddressStr.startsWith("0x"))
        {
            newEndAddressStr = newEndAddressStr.replaceFirst("0x", "");
        }
        if (newEndAddressStr.length() > 8)
        {
            newEndAddressStr = newEndAddressStr.substring(newEndAddressStr.length() - 8);
        }
        try
        {
            endAddress = Util.convertFromString(newEndAddressStr, 4, NumberFormat.UNSIGNED_HEXADECIMAL);
        }
        catch(Exception e) {validEndAddress = false;}

        // With no memory device there is no range that either address could fall within.
        if (connection == null)
        {
            validBaseAddress = false;
            validEndAddress  = false;
            validateDialog();
            return;
        }

        // Make sure the start address falls within the address range of the memory device
        if (baseAddress.compareTo(BigInteger.valueOf(connection.getBaseAddress())) == -1)
        {
            validBaseAddress = false;
        }
        else if (baseAddress.compareTo(endAddress) == 1)
        {
            validBaseAddress = false;
        }

        // Make sure the end address falls within the address range of the memory device
        if (endAddress.compareTo(BigInteger.valueOf(connection.getBaseAddress() + connection.getAddressSpan() - 1)) == 1)
        {
            validEndAddress = false;
        }
        else if (baseAddress.compareTo(endAddress) == 1)
        {
            validEndAddress = false;
        }

        // Reached only when a device is selected; turns the flags into field colours and the OK
        // button state.
        validateDialog();
    }

    /**
     * The outcome starts as CANCEL each time the dialog is shown, so closing it through the window
     * frame, which only disposes it, reports CANCEL.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
    	{
            action = Action.CANCEL;
        }
        super.setVisible(visible);
    }

    public Action getAction()
    {
        return action;
    }

    /** This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        lblSectionName = new javax.swing.JLabel();
        txtSectionName = new javax.swing.JTextField();
        lblMemDevice = new javax.swing.JLabel();
        cmbMemDevice = new javax.swing.JComboBox<SystemComponentInterfaceConnection>();
        lblBaseAddress = new javax.swing.JLabel();
        txtBaseAddress = new javax.swing.JTextField();
        lblEndAddress = new javax.swing.JLabel();
        txtEndAddress = new javax.swing.JTextField();
        btnOk = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Closing the window disposes the dialog without running either button handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        lblSectionName.setText("Section Name:");

        txtSectionName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtSectionNameKeyReleased(evt);
            }
        });

        lblMemDevice.setText("Memory Device:");

        cmbMemDevice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbMemDeviceItemStateChanged(evt);
            }
        });

        lblBaseAddress.setText("Base Address:");

        txtBaseAddress.setText("0x00000000");
        // Leaving an address field rewrites it from the last parsed value, so text that failed to
        // parse is replaced.
        txtBaseAddress.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                txtBaseAddressFocusLost(evt);
            }
        });
        // Every key release re-parses both address fields, because each address is checked against
        // the other.
        txtBaseAddress.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtBaseAddressKeyReleased(evt);
            }
        });

        lblEndAddress.setText("End Address:");

        txtEndAddress.setText("0x00000000");
        txtEndAddress.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                txtEndAddressFocusLost(evt);
            }
        });
        txtEndAddress.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtEndAddressKeyReleased(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        // Labels sit in the left column and inputs and buttons in the right; the combo box is
        // fixed at 499 pixels wide and OK at 239.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblBaseAddress)
                            .add(lblEndAddress))
                        .add(0, 0, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblMemDevice)
                            .add(lblSectionName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 86, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(layout.createSequentialGroup()
                        .add(btnOk, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 239, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(btnCancel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(txtEndAddress)
                    .add(txtBaseAddress)
                    .add(txtSectionName)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, cmbMemDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 499, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblSectionName)
                    .add(txtSectionName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblMemDevice)
                    .add(cmbMemDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblBaseAddress)
                    .add(txtBaseAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtEndAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lblEndAddress))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }//GEN-END:initComponents

    /**
     * Builds a new LinkerSection from the working fields instead of editing the old one. The
     * required and fixed-base flags carry over from the section given to updateLinkerSection, and
     * are false without one. This handler is reachable only while all three fields are valid,
     * because OK is disabled otherwise.
     */
    private void btnOkActionPerformed(ActionEvent evt){//GEN-FIRST:event_btnOkActionPerformed
        action = Action.OK;

        boolean isRequired = false;
        boolean hashFixedBase = false;

        if (linkerSection != null)
        {
            isRequired = linkerSection.isRequired;
            hashFixedBase = linkerSection.hasFixedBaseAddress;
        }

        linkerSection = LinkerSection.create(name, connection, baseAddress, endAddress, isRequired, hashFixedBase);

        dispose();
    }//GEN-LAST:event_btnOkActionPerformed

    private void btnCancelActionPerformed(ActionEvent evt){//GEN-FIRST:event_btnCancelActionPerformed
        action = Action.CANCEL;
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Rewrites the field from endAddress in its formatted hexadecimal form, then re-validates.
     */
    private void txtEndAddressFocusLost(FocusEvent evt){//GEN-FIRST:event_txtEndAddressFocusLost
        txtEndAddress.setText(Util.convertToString(endAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
        this.txtEndAddressKeyReleased(null);
    }//GEN-LAST:event_txtEndAddressFocusLost

    private void txtBaseAddressFocusLost(FocusEvent evt){//GEN-FIRST:event_txtBaseAddressFocusLost
        txtBaseAddress.setText(Util.convertToString(baseAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
        this.txtBaseAddressKeyReleased(null);
    }//GEN-LAST:event_txtBaseAddressFocusLost

    /**
     * Fires with no selection while the list is being cleared, and that case is ignored. Otherwise
     * the section is moved to the whole range of the chosen device: base 0x2000 with span 0x800
     * gives 0x2000 to 0x27FF.
     */
    private void cmbMemDeviceItemStateChanged(ItemEvent evt){//GEN-FIRST:event_cmbMemDeviceItemStateChanged
        if (cmbMemDevice.getSelectedItem() == null)
        {
            return;
        }

        connection = (SystemComponentInterfaceConnection) cmbMemDevice.getSelectedItem();
        this.baseAddress = BigInteger.valueOf(connection.getBaseAddress());
        this.endAddress = BigInteger.valueOf(connection.getBaseAddress() + connection.getAddressSpan() - 1);

        txtBaseAddress.setText(Util.convertToString(baseAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
        txtEndAddress.setText(Util.convertToString(endAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));

        // Both fields now hold the device range, so for a span of at least 1 both pass the range
        // checks.
        this.txtBaseAddressKeyReleased(null);
        this.txtEndAddressKeyReleased(null);
    }//GEN-LAST:event_cmbMemDeviceItemStateChanged

    /**
     * Accepts the name only if it is non-empty and not a lone ".", and if, after one optional
     * leading dot, it has only letters, digits and underscores. ".text_1" passes, while "my-sec"
     * and ".." fail.
     */
    private void txtSectionNameKeyReleased(KeyEvent evt){//GEN-FIRST:event_txtSectionNameKeyReleased
        name = txtSectionName.getText();

        if (name == null)
        {
            validName = false;
        }
        else if (name.length() < 1)
        {
            validName = false;
        }
        else if (name.length() == 1 && name.startsWith("."))
        {
            validName = false;
        }
        else if (name.length() == 8 && name.startsWith(".vectors") && (linkerSection == null || !linkerSection.isRequired))
        {
            validName = false;
        }
        else
        {
            // CASE_INSENSITIVE lets upper-case letters pass the a-z class; finding any other
            // character fails the name.
            Pattern p = Pattern.compile("[^a-z0-9_]", Pattern.CASE_INSENSITIVE);
            Matcher m;

            if (name.startsWith("."))
            {
                m = p.matcher(name.substring(1));
            }
            else
            {
                m = p.matcher (name);
            }

            if(m.find())
            {
                validName = false;
            }
            else
            {
                validName = true;
            }
        }
        validateDialog();
    }//GEN-LAST:event_txtSectionNameKeyReleased

    /**
     * Both address handlers run the same full check of the two fields.
     */
    private void txtBaseAddressKeyReleased(KeyEvent evt){//GEN-FIRST:event_txtBaseAddressKeyReleased

        this.check_addresses();
    }//GEN-LAST:event_txtBaseAddressKeyReleased

    private void txtEndAddressKeyReleased(KeyEvent evt){//GEN-FIRST:event_txtEndAddressKeyReleased
        this.check_addresses();
    }//GEN-LAST:event_txtEndAddressKeyReleased

    // Variables declaration - do not modify//GEN-BEGIN:variables
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnOk;
    /**
     * Holds the connection objects themselves, so the selected item can be cast back and stored in
     * connection.
     */
    javax.swing.JComboBox<SystemComponentInterfaceConnection> cmbMemDevice;
    javax.swing.JLabel lblBaseAddress;
    javax.swing.JLabel lblEndAddress;
    javax.swing.JLabel lblMemDevice;
    javax.swing.JLabel lblSectionName;
    javax.swing.JTextField txtBaseAddress;
    javax.swing.JTextField txtEndAddress;
    javax.swing.JTextField txtSectionName;
    // End of variables declaration//GEN-END:variables
}
