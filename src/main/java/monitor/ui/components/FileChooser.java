/*
 * A file chooser that opens in the directory remembered by the UI manager. It stores the current
 * directory back only when the user approves, and save dialogs ask before overwriting an existing
 * file.
 */
package monitor.ui.components;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import monitor.globals.Globals;

public class FileChooser extends JFileChooser
{
	public int showOpenDialog(Component parent)
	{
		setCurrentDirectory(Globals.gUIManager.getFileChooserCurrentDirectory());
		int returnValue = super.showOpenDialog(parent);
		if (returnValue == APPROVE_OPTION)
			Globals.gUIManager.setFileChooserCurrentDirectory(getCurrentDirectory());
		return returnValue;
	}
	public int showSaveDialog(Component parent)
	{
		setCurrentDirectory(Globals.gUIManager.getFileChooserCurrentDirectory());
		int returnValue = super.showSaveDialog(parent);
		if (returnValue == APPROVE_OPTION)
			Globals.gUIManager.setFileChooserCurrentDirectory(getCurrentDirectory());
		return returnValue;
	}
	/**
	 * Yes approves; No or closing the prompt keeps the chooser open for another choice; Cancel
	 * dismisses the whole chooser. Open dialogs skip this prompt.
	 */
	public void approveSelection()
	{
		File selectedFile = getSelectedFile();
		if (selectedFile.exists() && (getDialogType() == SAVE_DIALOG))
		{
			int option = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option)
			{
			case JOptionPane.CLOSED_OPTION:
				return;
			case JOptionPane.YES_OPTION:
				super.approveSelection();
				return;
			case JOptionPane.NO_OPTION:
				return;
			case JOptionPane.CANCEL_OPTION:
				cancelSelection();
				return;
			}
		}
		super.approveSelection();
	}
}
