/*
 * Builds a fixed-size About dialog that shows the program name from the UI string table, the
 * version, credits and an icon, with an OK button that disposes it. All layout and sizing happen
 * in the constructor, so callers only need to show the dialog.
 */
package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import monitor.globals.Globals;
import monitor.ui.UserInterface;

/**
 * Shows the program's name, version and credits, with an OK button.
 */
public class AboutDialog extends JDialog
{
	public AboutDialog(JFrame parent, boolean modal)
	{
		super(parent, modal);
		String name = Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME);
		setTitle("About " + name);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Reads the Implementation-Version entry of the jar manifest. It is null when the classes
		// do not come from a jar with that entry, which is why the fallback text is used.
		String version = AboutDialog.class.getPackage().getImplementationVersion();
		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.add(new JLabel(name));
		text.add(Box.createVerticalStrut(8));
		text.add(new JLabel("Version " + (version != null ? version : "(development build)")));
		text.add(Box.createVerticalStrut(8));
		text.add(new JLabel("A debugger for Nios II and ARM Cortex-A9 programs on FPGA boards."));
		text.add(new JLabel("Docking by FlexDock, look and feel by JGoodies Looks, editor by jEdit Syntax."));

		JPanel content = new JPanel(new BorderLayout(12, 12));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(new JLabel(new ImageIcon(AboutDialog.class.getResource("/monitor/ui/icons/chip.gif"))), BorderLayout.WEST);
		content.add(text, BorderLayout.CENTER);

		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		content.add(buttons, BorderLayout.SOUTH);
		// Makes Enter press OK, which closes the dialog.
		getRootPane().setDefaultButton(btnOK);

		setContentPane(content);
		// pack must come first, because centring on the parent depends on the final size.
		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
	}
}
