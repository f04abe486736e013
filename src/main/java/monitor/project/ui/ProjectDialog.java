/*
 * Base for the modal project dialogs that step through six cards, each card editing one part of a
 * Project. The constructor builds a message list and Back/Next/Save/Cancel buttons, centres the
 * window on its parent and creates the cards. Subclasses decide how cards are shown through
 * setMainDisplay and onCardIndexSet. showDialog loads the given or default project, reinitializes
 * the cards, shows the starting card and blocks until the window is disposed, then returns
 * actionTaken. Cards report problems through addMessage and removeMessage and call
 * updateNavigation, which filters messages by card and enables buttons from card validity; Save
 * writes the current card into the project and publishes it through Globals.
 */
package monitor.project.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.project.Project;
import monitor.project.ui.cards.MemorySettingsCard;
import monitor.project.ui.cards.NameDirCard;
import monitor.project.ui.cards.ProgSettingsCard;
import monitor.project.ui.cards.ProgTypeCard;
import monitor.project.ui.cards.SystemCard;
import monitor.project.ui.cards.SystemSettingsCard;

public abstract class ProjectDialog extends JDialog {
	/**
	 * Length of cards; the CARD_*_INDEX values 0 to 5 below index into it and are also passed to
	 * each card as its cardID.
	 */
	public static final int NUMBER_OF_CARDS = 6;

	public static final int CARD_NAME_AND_DIRECTORY_INDEX = 0;
	public static final int CARD_SYSTEM_INDEX = 1;
	public static final int CARD_PROGRAM_TYPE_INDEX = 2;
	public static final int CARD_PROGRAM_DETAILS_INDEX = 3;
	public static final int CARD_SYSTEM_PARAMETERS_INDEX = 4;
	public static final int CARD_MEMORY_SETTINGS_INDEX = 5;
	
	/**
	 * Each MFI_ value is a distinct single bit (1 << n, computed as an int and widened to long),
	 * so several combine into one long with | and are tested with &; for example MFI_PROJECT_NAME
	 * | MFI_ARCHITECTURE is 4 | 8 = 12.
	 */
	public static final long MFI_INITIALIZE = 1 << 0;
	public static final long MFI_PROJECT_DIRECTORY = 1 << 1;
	public static final long MFI_PROJECT_NAME = 1 << 2;
	public static final long MFI_ARCHITECTURE = 1 << 3;
	public static final long MFI_SELECTED_SYSTEM = 1 << 4;
	public static final long MFI_SOPCINFO_FILE = 1 << 5;
	public static final long MFI_SOF_FILE = 1 << 6;
	public static final long MFI_PRELOADER = 1 << 7;
	public static final long MFI_PROGRAM_TYPE = 1 << 8;
	public static final long MFI_INCLUDE_SAMPLE_PROGRAM = 1 << 9;
	public static final long MFI_SAMPLE_PROGRAM = 1 << 10;
	public static final long MFI_SOURCE_FILES = 1 << 11;
	public static final long MFI_PROGRAM_OPTIONS = 1 << 12;
	public static final long MFI_HOST_CONNECTION = 1 << 13;
	public static final long MFI_PROCESSOR = 1 << 14;
	public static final long MFI_DONT_RESET_PROCESSOR = 1 << 15;
	public static final long MFI_TERMINAL_DEVICE = 1 << 16;
	public static final long MFI_LINKER_SECTION_PRESET = 1 << 17;
	public static final long MFI_LINKER_SECTIONS = 1 << 18;

	/**
	 * Values stored in actionTaken and returned by showDialog.
	 */
	public static final int ACTION_SAVE = 1;
	public static final int ACTION_OK = 2;
	public static final int ACTION_CANCEL = 3;

	
	/**
	 * cards[i] must hold the card whose cardID is i, because messages and updateNavigation are
	 * keyed by that ID.
	 */
	public ProjectDialogCard[] cards;
	/**
	 * @param parent
	 *            Frame the dialog is centred on, may be <code>null</code>.
	 * @param title
	 *            Title of the dialog.
	 * @param iconPath
	 *            Resource path of the dialog icon.
	 */
	public ProjectDialog(final Frame parent, final String title,
			final String iconPath) {
		// Modal, so setVisible(true) in showDialog does not return until the dialog is disposed.
		super(parent, true);
		// initComponents ends with pack(), so the bounds read below already have the packed size.
		initComponents();
		// iconPath must name a resource reachable through this class's loader.
		setIconImage(new ImageIcon(getClass().getResource(iconPath)).getImage());
		setTitle(title);
		// messages holds the messages of every card; messagesListModel shows only one card's
		// subset at a time.
		messages = new ArrayList<MessageItem>();
		messagesListModel = new DefaultListModel<MessageItem>();
		listView.setModel(messagesListModel);
		listView.setCellRenderer(new MessagesListRenderer());

		if (parent != null) {
			final Rectangle parentRect = parent.getBounds();
			final Rectangle thisRect = getBounds();
			// Centres on the parent: with a parent at x = 100 and width 1000 and a dialog width of
			// 800, x = (1000 - 800) / 2 + 100 = 200; y is computed the same way.
			thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
			thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
			setBounds(thisRect);
			
			// Shrinks only the copy used for the minimum size, after setBounds; the *= with a
			// double truncates, so a height of 700 gives 595, and the dialog can be made up to 15%
			// shorter but never narrower than its packed width.
			thisRect.height *= 0.85;
			setMinimumSize(thisRect.getSize());
		}
		
		// Cards are built after the widgets and message list exist; each starts with
		// populatingFields set, so none calls updateNavigation before showDialog populates it.
		cards = new ProjectDialogCard[NUMBER_OF_CARDS];
		cards[0] = new NameDirCard(this, CARD_NAME_AND_DIRECTORY_INDEX);
		cards[1] = new SystemCard(this, CARD_SYSTEM_INDEX);
		cards[2] = new ProgTypeCard(this, CARD_PROGRAM_TYPE_INDEX);
		cards[3] = new ProgSettingsCard(this, CARD_PROGRAM_DETAILS_INDEX);
		cards[4] = new SystemSettingsCard(this, CARD_SYSTEM_PARAMETERS_INDEX);
		cards[5] = new MemorySettingsCard(this, CARD_MEMORY_SETTINGS_INDEX);
	}	

	/**
	 * Shows the dialog
	 * 
	 * @param startingCardIndex
	 * @return the action taken by the user
	 */
	abstract public int showDialog(final int startingCardIndex);

	/**
	 * If the <code>project</code> is not <code>null</code>, the dialog
	 * populates them with the project's values, otherwise with the default
	 * project.
	 * 
	 * @param project
	 * @param startingCardIndex
	 * @return the action taken by the user (<code>ACTION_CANCEL</code> unless
	 *         the dialog sets another one)
	 */
	protected final int showDialog(final Project project,
			final int startingCardIndex) {
		// While true, ProjectSettingsDialog.onTabIndexChanging skips the current card's
		// tabChangeCheck, so selecting the start tab during setup is never refused or written
		// back.
		loadingDialog = true;
		if (project == null) {
			// Null means editing starts from the default project supplied by Globals.gDefaults.
			this.project = Globals.gDefaults.getDefaultProject();
		} else {
			this.project = project;
		}
		// reInitialize runs before any card is populated, so validity left from an earlier showing
		// is reset first: invalid under NewProjectWizardDialog, valid otherwise.
		for (final ProjectDialogCard card : cards) {
			card.reInitialize();
		}
		// The subclass shows the starting card first; setCardIndex then records it, populates it
		// from project (which validates it and updates navigation) and calls onCardIndexSet.
		setMainDisplay(startingCardIndex);
		setCardIndex(startingCardIndex);
		SystemSettingsCard cardSystemSettings = (SystemSettingsCard) cards[CARD_SYSTEM_PARAMETERS_INDEX];
		cardSystemSettings.startCableEnumerationThread();
		
		loadingDialog = false;
		// Blocks because the dialog is modal; the return below reads actionTaken as left by the
		// Save or Cancel handlers, or unchanged if the window was closed with its own close
		// control.
		setVisible(true);
		return actionTaken;
	}

	protected abstract void setMainDisplay(final int startingCardIndex);

	/**
	 * Called if the <code>saveButton</code> is clicked.
	 */
	protected abstract void onSaveButtonClicked();

	/**
	 * Returns <code>true</code> if the current <code>project</code> is a
	 * new project.
	 * 
	 * @return <code>true</code> if the current <code>project</code> is a new
	 *         project.
	 */
	public abstract boolean isProjectNewProject();

	/**
	 * Called after the current card index has been set.
	 * 
	 * @param index
	 */
	protected abstract void onCardIndexSet(final int index);

	/**
	 * An event handler method for adding specific functionality when the back
	 * button is clicked.
	 */
	protected void onBackButtonClicked() {
	}

	/**
	 * An event handler method for adding specific functionality when the next
	 * button is clicked.
	 */
	protected void onNextButtonClicked() {
	}

	/**
	 * An event handler method for adding specific functionality when the cancel
	 * button is clicked.
	 */
	protected void onCancelButtonClicked() {
	}

	/**
	 * Sets the current card (dialog page) to the card at the specified index.
	 * 
	 * @param index
	 *            Index of the card to be shown.
	 */
	public void setCardIndex(final int index) {
		// Indexes outside 0 to cards.length - 1 are ignored: the current card stays and
		// onCardIndexSet is not called.
		if ((index >= 0) && (index < cards.length)) {
			currentCardIndex = index;
			// Fields are refilled from project each time a card becomes current, so the card shows
			// the project as it is at that moment.
			cards[index].populateFields(project);
			onCardIndexSet(index);
		}
	}

	/**
	 * A getter method which returns the project associated with the current
	 * dialog.
	 * 
	 * @return The project associated with the current dialog.
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * Invalidates all the cards after the specified card.
	 * 
	 * @param afterCardID
	 *            Index of the card after which all the cards are to be
	 *            invalidated.
	 */
	public void invalidateCards(final int afterCardID) {
		// Starts at afterCardID + 1: afterCardID = 1 clears cards 2 to 5, and -1 clears all six;
		// invalidateCard only clears the flag and does not refresh navigation.
		for (int i = afterCardID + 1; i < cards.length; i++) {
			cards[i].invalidateCard();
		}
	}

	/**
	 * Adds a message, or replaces the message already added for the same
	 * source object.
	 * 
	 * @param message
	 * @param messageType
	 * @param sourceObject
	 * @param sourceCard
	 */
	public void addMessage(final String message,
			final MessageItem.MessageType messageType,
			final Object sourceObject, final int sourceCard) {
		// Matches by reference (==), not equals, so each source object owns at most one message; a
		// replaced message keeps its original sourceCard.
		for (final MessageItem msgItem : messages) {
			if (msgItem.sourceObject == sourceObject) {
				msgItem.message = message;
				msgItem.messageType = messageType;
				updateMessageView();
				return;
			}
		}
		// New messages go to the end, so the list keeps insertion order.
		messages.add(new MessageItem(message, messageType, sourceObject,
				sourceCard));
		updateMessageView();
	}

	/**
	 * Removes the message added for the given source object.
	 * 
	 * @param sourceObject
	 */
	public void removeMessage(final Object sourceObject) {
		// The return right after remove ends the iteration, so the loop never continues over the
		// modified list; a source with no message leaves both list and view untouched.
		for (final MessageItem msgItem : messages) {
			if (msgItem.sourceObject == sourceObject) {
				messages.remove(msgItem);
				updateMessageView();
				return;
			}
		}
	}

	/**
	 * Shows the messages of the current card.
	 */
	protected void updateMessageView() {
		// Rebuilt from scratch on every change, showing only messages whose sourceCard equals
		// currentCardIndex.
		messagesListModel.removeAllElements();
		for (final MessageItem msgItem : messages) {
			if (msgItem.sourceCard == currentCardIndex) {
				messagesListModel.addElement(msgItem);
			}
		}
	}

	/**
	 * Shows the messages of the given card.
	 * 
	 * @param cardIndex
	 */
	private void updateMessageView(final int cardIndex) {
		// Same filter as updateMessageView(), but for the card passed in by updateNavigation
		// instead of currentCardIndex.
		messagesListModel.removeAllElements();
		for (final MessageItem msgItem : messages) {
			if (msgItem.sourceCard == cardIndex) {
				messagesListModel.addElement(msgItem);
			}
		}
	}

	/**
	 * Updates the message view and the state of the navigation buttons.
	 */
	public void updateNavigation(int cardIndex) {
		// Save needs every card valid, not only the current one.
		boolean allCardsValid = true;
		for (int i = 0; i < 6; i++) {
			allCardsValid &= cards[i].isCardValid();
		}
		
		// The memory-settings card is always last; the system-parameters card is last when the
		// program type does not require linker sections. Example: cardIndex 4 with a type that
		// requires them leaves Next enabled if card 4 is valid.
		boolean atLastCard = false;	// disables the 'Next' button
		if (cardIndex == CARD_MEMORY_SETTINGS_INDEX)
			atLastCard = true;
		else if (cardIndex == CARD_SYSTEM_PARAMETERS_INDEX)
			atLastCard = !project.program.type.requiresLinkerSections();
		
		updateMessageView(cardIndex);
		saveButton.setEnabled(allCardsValid);
		// Back is disabled only on the first card.
		backButton.setEnabled(cardIndex != CARD_NAME_AND_DIRECTORY_INDEX);
		nextButton.setEnabled(!atLastCard && cards[cardIndex].isCardValid());
	}

	/**
	 * @return <code>true</code> if the project's program type requires
	 *         linker sections.
	 */
	protected boolean memorySettingsRequired() {
		// Each link is checked for null, so this returns false before a project or program is
		// present.
		return ((project != null) && (project.program != null) && project.program.type
				.requiresLinkerSections());
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	// GEN-BEGIN:initComponents
	private void initComponents() {
		// Builds widgets and layout only; listView gets its model and renderer in the constructor
		// afterwards.
		errorAndNavigationPanel = new JPanel();
		listScrollPane = new JScrollPane();
		listView = new JList<MessageItem>();
		separator0 = new JSeparator();
		cancelButton = new JButton();
		saveButton = new JButton();
		nextButton = new JButton();
		backButton = new JButton();
		mainViewPanel = new JPanel();

		// Closing through the window control disposes without running cancelButtonActionPerformed,
		// so onCancelButtonClicked is skipped on that path.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		listScrollPane.setViewportView(listView);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		saveButton.setText("Save");
		saveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});

		nextButton.setText("Next >");
		nextButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				nextButtonActionPerformed(evt);
			}
		});

		backButton.setText("< Back");
		backButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				backButtonActionPerformed(evt);
			}
		});

		// The buttons sit in a trailing row after a gap that stretches from 0 to Short.MAX_VALUE,
		// pushing them to the right edge; the message list and separator span the full width
		// above.
		final GroupLayout errorAndNavigationPanelLayout = new GroupLayout(
				errorAndNavigationPanel);
		errorAndNavigationPanel.setLayout(errorAndNavigationPanelLayout);
		errorAndNavigationPanelLayout
				.setHorizontalGroup(errorAndNavigationPanelLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								errorAndNavigationPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												errorAndNavigationPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																listScrollPane)
														.addComponent(separator0)
														.addGroup(
																javax.swing.GroupLayout.Alignment.TRAILING,
																errorAndNavigationPanelLayout
																		.createSequentialGroup()
																		.addGap(0,
																				448,
																				Short.MAX_VALUE)
																		.addComponent(
																				backButton)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				nextButton)
																		.addGap(18,
																				18,
																				18)
																		.addComponent(
																				saveButton)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				cancelButton)))
										.addContainerGap()));
		// All four buttons share one width, the largest of their preferred widths; the vertical
		// link below does the same for height.
		errorAndNavigationPanelLayout.linkSize(SwingConstants.HORIZONTAL,
				new Component[] { backButton, cancelButton, nextButton,
						saveButton });

		// The message list is fixed at 55 pixels tall and the separator at 10; the leading gap can
		// grow, keeping these rows at the bottom of the panel.
		errorAndNavigationPanelLayout
				.setVerticalGroup(errorAndNavigationPanelLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								errorAndNavigationPanelLayout
										.createSequentialGroup()
										.addContainerGap(-1, Short.MAX_VALUE)
										.addComponent(listScrollPane,
												GroupLayout.PREFERRED_SIZE, 55,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(separator0,
												GroupLayout.PREFERRED_SIZE, 10,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												errorAndNavigationPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																cancelButton)
														.addComponent(
																saveButton)
														.addComponent(
																nextButton)
														.addComponent(
																backButton))
										.addContainerGap()));
		errorAndNavigationPanelLayout.linkSize(SwingConstants.VERTICAL,
				new Component[] { backButton, cancelButton, nextButton,
						saveButton });

		// An empty placeholder with a preferred size of 766 by 615 pixels that can grow;
		// subclasses replace its layout and fill it.
		final GroupLayout mainViewPanelLayout = new GroupLayout(mainViewPanel);
		mainViewPanel.setLayout(mainViewPanelLayout);
		mainViewPanelLayout.setHorizontalGroup(mainViewPanelLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 766,
				Short.MAX_VALUE));
		mainViewPanelLayout.setVerticalGroup(mainViewPanelLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 615,
				Short.MAX_VALUE));

		final GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(
														errorAndNavigationPanel,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(
														mainViewPanel,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE))
								.addContainerGap()));
		// Only mainViewPanel stretches vertically; the navigation panel stays at its preferred
		// height below it.
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(mainViewPanel,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(errorAndNavigationPanel,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));

		// Sizes the dialog to the preferred sizes above; the constructor centres it using this
		// size.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * 
	 * @param evt
	 */
	private void backButtonActionPerformed(final ActionEvent evt) {
		// Delegates to the overridable hook, which does nothing in this class.
		onBackButtonClicked();
	}

	/**
	 * 
	 * @param evt
	 */
	private void nextButtonActionPerformed(final ActionEvent evt) {
		onNextButtonClicked();
	}

	/**
	 * Saves the current card into the project, makes it the global project
	 * and writes the Makefile.
	 * 
	 * @param evt
	 */
	private void saveButtonActionPerformed(final ActionEvent evt) {
		// The current card may veto; when nextBtnCheck returns false nothing is saved and the
		// dialog stays open.
		if (cards[currentCardIndex].nextBtnCheck()) {
			// Only the current card's updateProject runs here.
			project = cards[currentCardIndex].updateProject(project);
			onSaveButtonClicked();
			// A subclass that could not save leaves ACTION_CANCEL, and the dialog stays open.
			if (actionTaken == ACTION_CANCEL)
				return;
			// Reached only after a subclass set an action other than ACTION_CANCEL; the saved
			// project replaces Globals.gProject before the UI is notified and the Makefile is
			// written.
			Globals.gProject = project;
			Globals.gUIManager.getUserInterface().currentProjectChanged();
			Makefile.write();
			// Disposing ends the modal setVisible call in showDialog, which then returns
			// actionTaken.
			dispose();
		}
	}

	/**
	 * 
	 * @param evt
	 */
	private void cancelButtonActionPerformed(final ActionEvent evt) {
		onCancelButtonClicked();
		// Set after the hook, so whatever the hook assigns, Cancel returns ACTION_CANCEL.
		actionTaken = ACTION_CANCEL;
		dispose();
	}

	protected JButton backButton;
	protected JButton cancelButton;
	protected JPanel errorAndNavigationPanel;
	protected JScrollPane listScrollPane;
	protected JList<MessageItem> listView;
	protected JPanel mainViewPanel;
	protected JButton nextButton;
	protected JButton saveButton;
	protected JSeparator separator0;

	/**
	 * message and messageType change in place when addMessage replaces an entry; sourceObject and
	 * sourceCard are final because they identify the entry and choose the card it is shown on.
	 */
	public static class MessageItem {
		public static enum MessageType {
			INFO, ERROR,
		}

		public String message;
		public MessageType messageType;
		public final Object sourceObject;
		public final int sourceCard;

		public MessageItem(final String message,
				final MessageType messageType, final Object sourceObject,
				final int sourceCard) {
			this.message = message;
			this.messageType = messageType;
			this.sourceObject = sourceObject;
			this.sourceCard = sourceCard;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// DefaultListCellRenderer shows this text for the row.
			return message;
		}
	}

	public static class MessagesListRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(final JList list,
				final Object value, final int index, final boolean isSelected,
				final boolean hasFocus) {
			// The superclass sets text, colours and selection background first; only the
			// foreground is changed afterwards.
			final JLabel label = (JLabel) super.getListCellRendererComponent(
					list, value, index, isSelected, hasFocus);

			if (value instanceof MessageItem) {
				final MessageItem msgItem = (MessageItem) value;

				// Selected rows get pink or yellow instead of red or blue; values that are not
				// MessageItem keep the default colours.
				switch (msgItem.messageType) {
				case ERROR:
					label.setForeground(isSelected ? Color.PINK : Color.RED);
					break;
				case INFO:
					label.setForeground(isSelected ? Color.YELLOW : Color.BLUE);
					break;
				}
			}
			return label;
		}
	}

	public static class ComboBoxListRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(final JList list,
				final Object value, final int index, final boolean isSelected,
				final boolean hasFocus) {
			// Only row 0 is drawn in italic; every other index, including -1 used for a combo
			// box's closed display, renders normally.
			if (index != 0) {
				return super.getListCellRendererComponent(list, value, index,
						isSelected, hasFocus);
			}
			final JLabel label = (JLabel) super.getListCellRendererComponent(
					list, value, index, isSelected, hasFocus);
			
			final Font prevfont = label.getFont();
			// deriveFont(int) keeps family and size and replaces the style with italic.
			label.setFont(prevfont.deriveFont(Font.ITALIC));
			
			return label;
		}
	}

	/**
	 * Index of the card last set by setCardIndex; updateMessageView() and the Save handler act on
	 * this card.
	 */
	protected int currentCardIndex = 0;
	/**
	 * Null until showDialog runs; replaced by the current card's updateProject result on save.
	 */
	protected Project project;
	protected List<MessageItem> messages;
	DefaultListModel<MessageItem> messagesListModel;
	/**
	 * True only while showDialog prepares the cards.
	 */
	protected boolean loadingDialog = false;
	/**
	 * Starts as ACTION_CANCEL; the Save handler goes on only when onSaveButtonClicked has changed
	 * it.
	 */
	protected int actionTaken = ACTION_CANCEL;
}
