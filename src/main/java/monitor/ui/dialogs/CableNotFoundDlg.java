package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.project.System;

/**
 * Tells the user that the project's cable was not detected and lets them pick one of the detected
 * cables, refreshing the list on request. The constructor shows the dialog and returns only after
 * it has been closed, because the caller re-reads the cable right afterwards.
 */
public class CableNotFoundDlg extends JDialog {

    public CableNotFoundDlg(Frame parent, boolean modal) {
        // Always modal, whatever the caller asks for (see the class comment).
        super(parent, "Hardware Cable Not Found", true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JLabel message = new JLabel("<html>The hardware cable '" + Globals.gProject.system.cableName
                + "' was not detected.<br>Connect the board and click Refresh, or select another cable.</html>");
        message.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        cableList = new JComboBox<String>();
        fillCableList();

        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Globals.gHost.getCableStrings().clearCache();
                fillCableList();
            }
        });
        final JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOk();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        JPanel cablePanel = new JPanel(new BorderLayout(8, 0));
        cablePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        cablePanel.add(new JLabel("Host connection:"), BorderLayout.WEST);
        cablePanel.add(cableList, BorderLayout.CENTER);
        cablePanel.add(refreshButton, BorderLayout.EAST);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(message, BorderLayout.NORTH);
        getContentPane().add(cablePanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void fillCableList() {
        cableList.removeAllItems();
        for (String cable : Globals.gHost.getCableStrings().getCableStrings()) {
            cableList.addItem(cable);
        }
    }

    /**
     * Stores the chosen cable in the project, keeping its processor and terminal. amp.mk is
     * written again because the download targets take the cable from it.
     */
    private void onOk() {
        String cable = (String) cableList.getSelectedItem();
        if (cable != null) {
            System sys = Globals.gProject.system;
            Globals.gProject = Globals.gProject.update(cable, sys.cpu, sys.resetProcessorDuringLoad, sys.terminalConnection);
            Makefile.write();
        }
        dispose();
    }

    private final JComboBox<String> cableList;
}
