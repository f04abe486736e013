/*
 * Fills a popup with radix radio items and a Signed check item, and reports each choice to the
 * abstract numberFormatSelected. The radio items are not in a button group, so
 * radixActionPerformed keeps only one selected by hand. selectNumberFormat only updates the check
 * marks.
 */
package monitor.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

/**
 * Adds number-format items to a popup: one radio item per radix and a "Signed" check item.
 * Choosing one calls numberFormatSelected with the chosen radix and signedness.
 */
public abstract class NumberFormatPopupMenu
{
	/**
	 * The two arrays are parallel: radio item i stands for RADIXES[i], so they must keep the same
	 * length and order.
	 */
	private static final int[] RADIXES = { 16, 10, 8, 2 };
	private static final String[] RADIX_NAMES = { "Hexadecimal", "Decimal", "Octal", "Binary" };

	protected MenuBuilder menuBuilder;
	protected JRadioButtonMenuItem[] menuItemsRadix;
	private JCheckBoxMenuItem menuItemSigned;

	public NumberFormatPopupMenu(JPopupMenu target)
	{
		menuBuilder = new MenuBuilder(target);

		menuItemsRadix = new JRadioButtonMenuItem[RADIXES.length];
		for (int i = 0; i < RADIXES.length; i++)
		{
			// The loop index is copied into a final local so that each listener captures its own
			// item's index.
			final int index = i;
			menuItemsRadix[i] = new JRadioButtonMenuItem(RADIX_NAMES[i]);
			menuItemsRadix[i].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					radixActionPerformed(index, e);
				}
			});
			menuBuilder.addMenuItem(menuItemsRadix[i]);
		}

		menuBuilder.addSeparator();
		menuItemSigned = new JCheckBoxMenuItem("Signed");
		menuItemSigned.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				signedActionPerformed(e);
			}
		});
		menuBuilder.addMenuItem(menuItemSigned);
	}

	/**
	 * Shows the given format as the selected one, without calling numberFormatSelected.
	 */
	public void selectNumberFormat(NumberFormat numberFormat)
	{
		// A radix that is not in RADIXES leaves every radio item cleared, and a later click on
		// Signed then throws.
		for (int i = 0; i < RADIXES.length; i++)
			menuItemsRadix[i].setSelected(RADIXES[i] == numberFormat.getRadix());
		menuItemSigned.setSelected(numberFormat.isSigned());
	}

	protected void radixActionPerformed(int index, ActionEvent e)
	{
		// Selects the clicked item and clears all others, since nothing else makes the items
		// exclusive.
		for (int i = 0; i < menuItemsRadix.length; i++)
			menuItemsRadix[i].setSelected(i == index);
		numberFormatSelected(RADIXES[index], menuItemSigned.isSelected());
	}

	/**
	 * @throws IllegalStateException when no radix is selected.
	 */
	protected void signedActionPerformed(ActionEvent e)
	{
		// Uses the first selected radio item. Signed alone carries no radix.
		for (int i = 0; i < menuItemsRadix.length; i++)
		{
			if (menuItemsRadix[i].isSelected())
			{
				numberFormatSelected(RADIXES[i], menuItemSigned.isSelected());
				return;
			}
		}
		throw new IllegalStateException("No radix selected.");
	}

	protected abstract void numberFormatSelected(int radix, boolean signed);
}
