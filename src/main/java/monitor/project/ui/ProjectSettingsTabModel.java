/*
 * Vetoes tab selection: the dialog's onTabIndexChanging is asked first, and a false answer leaves
 * the selected tab unchanged.
 */
package monitor.project.ui;

import javax.swing.DefaultSingleSelectionModel;

public class ProjectSettingsTabModel extends DefaultSingleSelectionModel {
	final ProjectSettingsDialog parentDialog;

	public ProjectSettingsTabModel(final ProjectSettingsDialog parentDialog) {
		this.parentDialog = parentDialog;
	}

	/* @see javax.swing.DefaultSingleSelectionModel#setSelectedIndex(int) */
	@Override
	public void setSelectedIndex(final int index) {
		if (parentDialog.onTabIndexChanging()) {
			super.setSelectedIndex(index);
		}
	}
}
