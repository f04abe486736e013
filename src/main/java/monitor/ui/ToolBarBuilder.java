package monitor.ui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Fills a toolbar in order with icon-only buttons.
 */
public class ToolBarBuilder
{
	private final JToolBar toolBar;

	public ToolBarBuilder(JToolBar toolBar)
	{
		this.toolBar = toolBar;
	}

	/**
	 * The button shows the action's icon only; the action's short description is its tooltip.
	 */
	public JButton addButton(Action action)
	{
		JButton button = toolBar.add(action);
		button.setHideActionText(true);
		return button;
	}
	public void addSeparator()
	{
		toolBar.addSeparator();
	}
}
