package monitor.project.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import monitor.globals.Globals;

/**
 * Shows every card as a tab and relabels Save as Ok, with no Back or Next.
 */
public class ProjectSettingsDialog extends ProjectDialog {
	
	/**
	 * Creates a new Project Settings dialog.
	 * 
	 * @param parent
	 *            Parent component for showing the dialog near.
	 */
	public ProjectSettingsDialog(final Frame parent) {
		super(parent, TITLE, ICON_PATH);

		// Tabs replace Back and Next for navigation.
		backButton.setVisible(false);
		nextButton.setVisible(false);
		saveButton.setText("Ok");
		mainViewPanel.setLayout(new BorderLayout());
		
		cardTabs = new JTabbedPane();
		mainViewPanel.add(cardTabs);
		// Tab positions equal the card indices.
		for (final ProjectDialogCard card : cards) {
			cardTabs.add(card);
		}
		// Installed after the tabs are added so that every later selection passes the veto in
		// ProjectSettingsTabModel.
		cardTabs.setModel(new ProjectSettingsTabModel(this));
		cardTabs.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(final ChangeEvent evt) {
				onTabIndexChanged(evt);
			}
		});

	}

	/**
	 * Shows the Project Settings Dialog
	 * 
	 * @param startingCardIndex
	 * @return the action taken by the user
	 */
	@Override
	public int showDialog(final int startingCardIndex) {
		// Edits the current global project.
		return showDialog(Globals.gProject, startingCardIndex);
	}

	/**
	 * 
	 * @param startingCardIndex
	 */
	@Override
	protected void setMainDisplay(final int startingCardIndex) {
		cardTabs.setSelectedIndex(startingCardIndex);
	}

	@Override
	public void updateNavigation(int cardIndex) {
		super.updateNavigation(cardIndex);
		
		// cardTabs is null for any call made before this constructor has assigned it.
		if (cardTabs != null) {
			boolean memorySettingsRequired = memorySettingsRequired();
			if (memorySettingsRequired) {
				// The memory settings tab is the last one, so fewer than 6 tabs means it has been
				// removed. It is re-inserted at its own index.
				if (cardTabs.getTabCount() < 6) {
					cardTabs.add(cards[ProjectSettingsDialog.CARD_MEMORY_SETTINGS_INDEX], ProjectSettingsDialog.CARD_MEMORY_SETTINGS_INDEX);
				}
			} else {
				if (cardTabs.getTabCount() >= 6) {
					cardTabs.removeTabAt(ProjectSettingsDialog.CARD_MEMORY_SETTINGS_INDEX);
				}
			}
		}
	}
	
	/**
	 * Returns <code>true</code> if the current <code>project</code> is a
	 * new project.
	 * 
	 * @return <code>true</code> if the current <code>project</code> is a
	 *         new project.
	 */
	@Override
	public boolean isProjectNewProject() {
		return false;
	}

	@Override
	protected void onSaveButtonClicked() {
		actionTaken = ProjectDialog.ACTION_OK;
	}

	/**
	 * Asks the current card whether the selected tab may change.
	 * 
	 * @return <code>false</code> if the tab change is to be refused
	 */
	protected boolean onTabIndexChanging() {
		int response = 1;
		// During loading, the response stays 1, so the change is allowed.
		if (!loadingDialog) {
			response = cards[currentCardIndex].tabChangeCheck();
		}
		if (response == 0) {
			project = cards[currentCardIndex].updateProject(project);
		}
		// Every response except 2 allows the change.
		return (response != 2);
	}

	/**
	 * 
	 * @param evt
	 */
	protected void onTabIndexChanged(final ChangeEvent evt) {
		// The selected index is the tab just chosen.
		setCardIndex(cardTabs.getSelectedIndex());
		updateNavigation(currentCardIndex);
	}

	/**
	 * 
	 * @param index
	 */
	@Override
	protected void onCardIndexSet(final int index) {
		// Re-selects only when the tab differs, to avoid a redundant change event. An index beyond
		// the tab count, such as a removed memory tab, is ignored.
		if ((cardTabs != null) && (cardTabs.getSelectedIndex() != index)
				&& (index < cardTabs.getTabCount()) && (index >= 0)) {
			cardTabs.setSelectedIndex(index);
		}
	}

	private JTabbedPane cardTabs;
	private static final String TITLE = "Project Settings";
	private static final String ICON_PATH = "/monitor/ui/icons/config_system.png";
}
