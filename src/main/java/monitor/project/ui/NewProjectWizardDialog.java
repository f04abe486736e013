package monitor.project.ui;

import java.awt.CardLayout;
import java.awt.Frame;
import java.io.IOException;

import javax.swing.JOptionPane;

import monitor.Logger;
import monitor.Util;
import monitor.globals.Constants;

/**
 * Walks through the six cards one at a time with Back and Next, starting from the default
 * project. Save creates the project directory and completes the project there.
 */
public class NewProjectWizardDialog extends ProjectDialog {

	/**
	 * Creates a new project wizard.
	 * 
	 * @param parent
	 *            Parent component for showing the dialog near.
	 */
	public NewProjectWizardDialog(final Frame parent) {
		super(parent, TITLE, Constants.Resourses.NEW_PROJECT_ICON_PATH);

		cardLayout = new CardLayout();
		mainViewPanel.setLayout(cardLayout);
		// Each card is filed under its index, so setMainDisplay can show it by number.
		for (int i = 0; i < cards.length; i++) {
			mainViewPanel.add(cards[i], Integer.toString(i));
		}
	}

	/**
	 * Shows the wizard, filled in from the default project.
	 * 
	 * @param startingCardIndex
	 * @return the action taken by the user
	 */
	@Override
	public int showDialog(final int startingCardIndex) {
		// Starts as cancelled again, in case an earlier run of this dialog was saved.
		actionTaken = ACTION_CANCEL;
		return showDialog(null, startingCardIndex);
	}

	@Override
	protected void setMainDisplay(final int startingCardIndex) {
		cardLayout.show(mainViewPanel, Integer.toString(startingCardIndex));
	}

	@Override
	protected void onCardIndexSet(final int index) {
		setMainDisplay(index);
		setTitle(TITLE + " - " + cards[index].getName());
	}

	@Override
	public boolean isProjectNewProject() {
		return true;
	}

	@Override
	protected void onNextButtonClicked() {
		if (cards[currentCardIndex].nextBtnCheck()) {
			project = cards[currentCardIndex].updateProject(project);
			setCardIndex(currentCardIndex + 1);
		}
	}

	/**
	 * The card answers like a confirm dialog: 0 keeps its changes, 2 stays on it, any other
	 * value leaves without keeping them.
	 */
	@Override
	protected void onBackButtonClicked() {
		final int response = cards[currentCardIndex].backBtnCheck();
		if (response == JOptionPane.CANCEL_OPTION) {
			return;
		}
		if (response == JOptionPane.YES_OPTION) {
			project = cards[currentCardIndex].updateProject(project);
		}
		setCardIndex(currentCardIndex - 1);
	}

	/**
	 * Runs after the current card has updated the project: creates the project directory and
	 * copies the program's sample and library files into it.
	 */
	@Override
	protected void onSaveButtonClicked() {
		try {
			Util.createDirectories(project.path);
		} catch (IOException e) {
			Logger.error("ERROR: Could not create the project directory. (" + e + ")");
			actionTaken = ACTION_CANCEL;
			return;
		}
		project = project.complete(this);
		actionTaken = ACTION_SAVE;
	}

	private final CardLayout cardLayout;
	private static final String TITLE = "New Project Wizard";
}
