/*
 * Base for one page of a ProjectDialog: a card fills its fields from a Project, validates them and
 * writes them back through updateProject. populatingFields suppresses validation while fields are
 * filled, and each validation reports to the parent's updateNavigation under the card's cardID.
 */
package monitor.project.ui;

import javax.swing.JPanel;

import monitor.project.Project;

public abstract class ProjectDialogCard extends JPanel {
	public final ProjectDialog parentProjectDialog;
	protected final int cardID;
	protected boolean cardIsValid;
	protected boolean populatingFields;

	/**
	 * Starts invalid and populating, so validateCard does nothing until the first populateFields
	 * finishes.
	 */
	protected ProjectDialogCard(final ProjectDialog parentProjectDialog,
			final int cardID) {
		cardIsValid = false;
		populatingFields = true;
		this.parentProjectDialog = parentProjectDialog;
		this.cardID = cardID;
	}
	
	/**
	 * Resets the card's validity before the dialog is shown.
	 */
	public void reInitialize() {
		// Cards of a NewProjectWizardDialog start each showing invalid; cards of any other dialog
		// start valid.
		if (parentProjectDialog instanceof NewProjectWizardDialog) {
			invalidateCard();
		} else { // assign by default
			cardIsValid = true;
		}
	}

	/**
	 * 
	 * @param project
	 */
	public final void populateFields(final Project project) {
		// validateCard calls made during populateFieldsInternal return early; the single
		// validation comes after the flag is cleared.
		populatingFields = true;
		populateFieldsInternal(project);
		populatingFields = false;
		validateCard();
	}

	/**
	 * 
	 * @param project
	 */
	protected abstract void populateFieldsInternal(final Project project);

	/**
	 * Validates the card unless its fields are being populated.
	 */
	public final void validateCard() {
		if (populatingFields) {
			return;
		}
		validateCardInternal();
		parentProjectDialog.updateNavigation(cardID);
	}

	protected abstract void validateCardInternal();

	public int backBtnCheck() {
		return 1;
	}

	public boolean nextBtnCheck() {
		return true;
	}

	public int tabChangeCheck() {
		return 1;
	}
	
	public abstract Project updateProject(final Project project);
	
	/**
	 * 
	 * @return the cardValid
	 */
	public boolean isCardValid() {
		return cardIsValid;
	}
	
	public final void invalidateCard() {
		cardIsValid = false;
	}

	public final Project getProject() {
		return parentProjectDialog.getProject();
	}
}
