/*
 * Builds a dialog that shows the current project's SOF file, cable name and preloader, and offers
 * Download and Cancel. The caller creates it, calls showDialog, and after a modal dialog closes
 * reads getDownloadClicked; only the Download button sets that flag. The system is read from
 * Globals.gProject when the dialog is constructed, so a project must already be loaded.
 */
package monitor.project.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import monitor.globals.Globals;
import monitor.project.System;

/**
 * Asks whether the current project's system (SOF file, cable and preloader) should be downloaded
 * to the board. getDownloadClicked() tells whether the user pressed Download.
 */
public class DownloadSystemDlg extends JDialog {

    public DownloadSystemDlg(JFrame parent, boolean modal) {
        super(parent, "Download System", modal);
        // Closing the window disposes it without setting the flag, so it counts the same as
        // Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // In this file, System names the project's system type, not java.lang.System.
        System system = Globals.gProject.system;
        // Zero rows lets the grid grow as needed, and two columns pair each caption with its
        // value.
        JPanel infoPanel = new JPanel(new GridLayout(0, 2, 8, 4));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        infoPanel.add(new JLabel("System file (SOF):"));
        infoPanel.add(new JLabel(system.sofFilename));
        infoPanel.add(new JLabel("Host connection:"));
        infoPanel.add(new JLabel(String.valueOf(system.cableName)));
        infoPanel.add(new JLabel("Board (preloader):"));
        infoPanel.add(new JLabel(String.valueOf(system.preloader)));

        JButton downloadButton = new JButton("Download");
        downloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The flag is set before dispose, so the answer is already in place when a modal
                // showDialog returns.
                downloadClicked = true;
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(downloadButton);
        buttonPanel.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JLabel("  Download this system onto the board? The board must be connected and powered up."), BorderLayout.NORTH);
        getContentPane().add(infoPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers Download.
        getRootPane().setDefaultButton(downloadButton);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog; when modal, returns after it has been closed.
     */
    public void showDialog() {
        setVisible(true);
    }

    public boolean getDownloadClicked() {
        return downloadClicked;
    }

    /**
     * Stays false unless Download is pressed; nothing resets it, so a second showDialog on the
     * same dialog keeps an earlier true.
     */
    private boolean downloadClicked = false;
}
