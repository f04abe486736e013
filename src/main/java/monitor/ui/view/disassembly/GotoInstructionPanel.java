package monitor.ui.view.disassembly;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.misc.SuggestionDialog;
import monitor.ui.UserInterface;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * This class implements the panel allowing to the user to go to a
 * specific instruction address.
 */
public class GotoInstructionPanel extends JPanel implements SuggestionDialog.SuggestionDialogDelegate {

   /**
    * This InstructionDisplay object displays the instructions.
    */
   protected final InstructionDisplay instrDisplay;

   /**
    * This SuggestionDialog allows the selection of a symbol name.
    */
   public final SuggestionDialog suggestionDialog;

   /**
    * This method creates and initializes a GotoInstructionPanel.
    * 
    * @param instrDisplay	the InstructionDisplay object displays the instructions.
    */
   public GotoInstructionPanel(InstructionDisplay instrDisplay) {
      // Configure the visual elements.
      initComponents();

      // Record the instruction display.
      this.instrDisplay = instrDisplay;

      // Create the suggestion dialog.
      suggestionDialog = new SuggestionDialog(Globals.gUIManager.getMainWindow().getFrame());

      // Associate the suggestion dialog with the instruction text field.
      suggestionDialog.setTextField(txtInstr);

      // Register this panel as the delegate for the suggestion dialog.
      suggestionDialog.delegate = this;
   }

   /**
    * This method enables or disables all the components in this panel.
    * The Hide button always stays enabled.
    * 
    * @param enable the boolean indicating if the panel should be enabled.
    */
   public void setEnabled(boolean enable) {
      // Do the work for each of the panel's components.
      Component[] comps = getComponents();
      // Hide stays enabled so the panel can still be dismissed while the rest of it is disabled.
      for (int i = 0; i < comps.length; i++) {
         // Enable or disable the components.
         comps[i].setEnabled(comps[i] == btnHide || enable);
      }

      // Set the enabled state of the panel.
      super.setEnabled(enable);
   }

   /**
    * This method activates the panel.
    */
   public void activate() {
      // Make the panel visible.
      setVisible(true);

      // Focus and select the instruction field. 
      focusAndSelectInstrField();
   }

   /**
    * This method focuses and selects the instruction address text field.
    */
   protected void focusAndSelectInstrField() {
      // Ask the event dispatching thread to focus the text field.
      SwingUtilities.invokeLater(new Runnable() {
  		   // This runs later on the event dispatch thread, after pending events such as the panel
  		   // becoming visible have been handled.
  		   public void run() {
  		      txtInstr.requestFocusInWindow();
  		      txtInstr.selectAll();
  		   }
  		});
   }

   /**
    * This method populates the suggestion dialog with the names of all
    * known symbols.
    */
   public void populateSuggestionDialog() {
      // Determine if symbols are available.
      Symbols currSymbols = Globals.gDebuggingSessionManager.getDebugger().getSymbols();
      // Without symbols, the suggestion list is left as it was. getDebugger() must not be null
      // here.
      if (currSymbols != null) {
         // Populate the symbol suggestion dialog.
         suggestionDialog.setObjects1D(new ArrayList<String>(currSymbols.getAllSymbolNames()));
      }
   }

   /**
    * This method is invoked when the delegate should handle a Enter keypress.
    * 
    * @param dialogIsVisible  true if the suggestion dialog is visible.
    */
   public void enterKeyPressed(boolean dialogIsVisible) {
      // While the suggestion dialog is open, Enter belongs to it; otherwise Enter acts like Go.
      // Passing null is fine because the handler never reads the event.
      if (!dialogIsVisible) {
         btnGoActionPerformed(null);
      }
   }

   /**
    * This method is invoked when the delegate should handle an Up arrow keypress.
    * 
    * @param dialogIsVisible  true if the suggestion dialog is visible.
    */
   public void upKeyPressed(boolean dialogIsVisible) {
   }

   /**
    * This method is invoked when the delegate should handle a Down arrow keypress.
    * 
    * @param dialogIsVisible  true if the suggestion dialog is visible.
    */
   public void downKeyPressed(boolean dialogIsVisible) {
   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   private void initComponents() {
      // These fields must exist before the constructor hands txtInstr to the suggestion dialog,
      // which is why initComponents runs first.
      jLabel1 = new JLabel();
      jLabel2 = new JLabel();
      txtInstr = new JTextField();
      btnGo = new JButton();
      btnHide = new JButton();
      jSeparator1 = new JSeparator();


      //======== this ========
      setBorder(BorderFactory.createEtchedBorder());

      //---- jLabel1 ----
      jLabel1.setFont(new Font("Tahoma", Font.BOLD, 11));
      jLabel1.setText("Goto instruction");

      //---- jLabel2 ----
      jLabel2.setText("Address (hex) or symbol name:");

      //---- txtInstr ----
      txtInstr.setFont(new Font("Monospaced", 0, 12));

      //---- btnGo ----
      btnGo.setMnemonic('G');
      // Mnemonic G lets Go be triggered from the keyboard.
      btnGo.setText("Go");
      btnGo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            btnGoActionPerformed(evt);
         }
      });


      //---- btnHide ----
      btnHide.setText("Hide");
      btnHide.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            btnHideActionPerformed(evt);
         }
      });


      //---- jSeparator1 ----
      jSeparator1.setOrientation(SwingConstants.VERTICAL);

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // The text field is fixed at 170 pixels. The gap before Hide stretches from 103 pixels
      // upward, keeping Hide at the right edge.
      layout.setHorizontalGroup(
          layout.createParallelGroup(GroupLayout.LEADING)
             .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel2)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtInstr, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnGo)
                .addPreferredGap(LayoutStyle.RELATED, 103, Short.MAX_VALUE)
                .add(btnHide)
                .addContainerGap())
      );
      layout.setVerticalGroup(
          layout.createParallelGroup(GroupLayout.LEADING)
             .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                   .add(GroupLayout.TRAILING, jSeparator1, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                   .add(layout.createParallelGroup(GroupLayout.BASELINE)
                      .add(jLabel1)
                      .add(btnHide)
                      .add(jLabel2)
                      .add(btnGo)
                      .add(txtInstr, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
      );
   }

   /**
    * This method is invoked when the user presses the Go button.
    * It attempts to locate the instruction specified in the text field.
    * @param evt  the ActionEvent object describing the event.
    */
   private void btnGoActionPerformed(ActionEvent evt) {
      // Retrieve the specified address.
      String value = txtInstr.getText();

      // Set the address value to null.
      BigInteger address = null;

      // Check if the entered value is a symbol name.
      Symbols currSymbols = Globals.gDebuggingSessionManager.getDebugger().getSymbols();
      // Symbols are tried first, so a name that also reads as hex resolves to the symbol.
      // Addresses found this way skip the range and alignment checks below.
      if (currSymbols != null) {
         address = currSymbols.lookupAddress(value, true);
      }

      // Check to see if a symbol was not found.
      if (address == null) {
         // Convert the value to an address object.
         try {
            // Text that fails here is neither a known symbol nor a hex number.
            address = Globals.gProject.arch.convertStringToMemoryAddressValue(value, NumberFormat.UNSIGNED_HEXADECIMAL);
         }
         catch (NumberFormatException e) {
            // Let the user know we couldn't parse the value.
            JOptionPane.showMessageDialog(this, "Please enter a valid symbol name or a valid address value.", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Disassembly", JOptionPane.ERROR_MESSAGE);

            // Focus and select the address text field for editing.
            focusAndSelectInstrField();
            // Returning leaves the panel open with the text selected and the display unchanged.
            return;
         }

         // Check to see if the address is out of range.
         if (address.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) >= 0) {
            // Let the user know the address value is out of range.
            JOptionPane.showMessageDialog(this, "The address value '" + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix() + value + "' exceeds the maximum address value (" + Globals.gProject.arch.convertMemoryAddressValueToString(Globals.gProject.arch.getMaxMemoryAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ").", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Disassembly", JOptionPane.ERROR_MESSAGE);

            // Focus and select the address text field for editing.
            focusAndSelectInstrField();
            // Any value not below getMaxMemoryAddress() is rejected, including that value itself.
            return;
         }

         // Check to see if the address is misaligned.
         if (!address.and(BigInteger.valueOf(Globals.gProject.arch.getInstructionSize() - 1)).equals(BigInteger.ZERO)) {
            // Let the user know the address value is misaligned.
            JOptionPane.showMessageDialog(this, "The address value '" + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix() + value + "' is not aligned on an instruction address boundary.", Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Disassembly", JOptionPane.ERROR_MESSAGE);

            // Select the address text field for editing.
            focusAndSelectInstrField();
            // The test above masks with the instruction size minus 1, which checks alignment for
            // power-of-two sizes. With 4-byte instructions the mask is 3, so 1002 (hex) fails and
            // 1004 passes.
            return;
         }
      }

      // Display this address.
      instrDisplay.displayInstruction(address);
   }

   /**
    * This method is invoked when the user presses the Hide button.
    * @param evt  the ActionEvent object describing the event.
    */
   private void btnHideActionPerformed(ActionEvent evt) {
      // Hiding keeps the text, so activate selects it again for replacement when the panel
      // reopens.
      setVisible(false);
   }

   JButton btnGo;
   JButton btnHide;
   JLabel jLabel1;
   JLabel jLabel2;
   JSeparator jSeparator1;
   JTextField txtInstr;

}
