/*
 * Builds a borderless startup window that shows the chip image on the left and a message centred
 * beside it, framed by a grey line and padding; it sizes itself to its content and is centred on
 * screen, and the caller shows it.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A small centred window with the chip image and a message, shown while the program starts.
 */
public class SplashWindow extends JWindow
{
	public SplashWindow(String id, String message)
	{
		setName(id);
		JPanel panel = new JPanel(new BorderLayout(12, 12));
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.GRAY),
			BorderFactory.createEmptyBorder(16, 16, 16, 16)));
		panel.add(new JLabel(new ImageIcon(getClass().getResource("/monitor/ui/icons/chip.gif"))), BorderLayout.WEST);
		panel.add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
		setContentPane(panel);
		// Packed before centring because setLocationRelativeTo uses the window's size.
		pack();
		setLocationRelativeTo(null);
	}
}
