package monitor.project.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import monitor.Logger;
import monitor.host.NiosIIShell;

/**
 * Shown after a time-limited SOF download: the programmer has to stay attached to keep the design
 * running. The dialog shows itself and holds the programmer's shell until the user disconnects,
 * draining its output meanwhile so the process cannot block.
 */
public class DisconnectDeviceDlg extends JDialog {

    public DisconnectDeviceDlg(JFrame parent, boolean modal, NiosIIShell shell) {
        super(parent, "Time-limited System", modal);
        this.shell = shell;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                disconnect();
            }
        });

        JLabel message = new JLabel("<html>The system is time-limited. It keeps running only while the programmer stays "
                + "connected to the board.<br>Click Disconnect to end the connection; the system will then stop.</html>");
        message.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton disconnectButton = new JButton("Disconnect");
        disconnectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                disconnect();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(disconnectButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(message, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);

        Thread drain = new Thread(new Runnable() {
            public void run() {
                try {
                    String line;
                    while ((line = DisconnectDeviceDlg.this.shell.stdOut.readLine()) != null) {
                        Logger.info(line);
                    }
                } catch (IOException e) {
                    // The stream closes when the shell is ended.
                }
            }
        });
        drain.setDaemon(true);
        drain.start();

        setVisible(true);
    }

    /**
     * Lets the programmer finish, ends the shell and closes the dialog.
     */
    private void disconnect() {
        try {
            shell.stdIn.write('\n');
            shell.stdIn.close();
        } catch (IOException e) {
            // The shell may already have ended.
        }
        shell.shell.destroy();
        dispose();
    }

    private final NiosIIShell shell;
}
