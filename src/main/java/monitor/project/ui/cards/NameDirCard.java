package monitor.project.ui.cards;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.ui.NewProjectWizardDialog;
import monitor.project.ui.ProjectDialog;
import monitor.project.ui.ProjectDialogCard;

/**
 * Wizard card for the project name, directory and architecture. For dialogs that are not a
 * NewProjectWizardDialog, these fields are read-only.
 */
public class NameDirCard extends ProjectDialogCard {

	/**
	 * Default constructor for the NameDirCard card.
	 */
	public NameDirCard(ProjectDialog parentProjectDialog, int cardID) {
		// initComponents must run before anything below, since the chooser setup, renderers and
		// listeners all use the created components.
		super(parentProjectDialog, cardID);
		
		// Initialize all aesthetic components first
		initComponents();
		
		// Initialize the dir chooser for later use
		dirChooser = new JFileChooser();
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dirChooser.setAcceptAllFileFilterUsed(true);
		dirChooser.setDialogTitle("Select directory");
		dirChooser.setApproveButtonText("Select");
		dirChooser.setMultiSelectionEnabled(false);
				
		// Add the necessary renderers/listeners to components
		setRenderers();
		// Items are added before the item listener is attached, so selecting the placeholder as
		// the first entry does not run architecture validation during construction.
		addArchitectures();
		
		txtProjectDir.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				validateFieldProjectDir();
			}
			public void insertUpdate(DocumentEvent e) {
				validateFieldProjectDir();
			}
			public void removeUpdate(DocumentEvent e) {
				validateFieldProjectDir();
			}
		});
		
		txtProjectName.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				validateFieldProjectName();
			}
			public void insertUpdate(DocumentEvent e) {
				validateFieldProjectName();
			}
			public void removeUpdate(DocumentEvent e) {
				validateFieldProjectName();
			}
		});
		
		cmbArchitecture.addItemListener(new ItemListener() {	
			public void itemStateChanged(ItemEvent evt) {
				validateFieldArchitecture(evt.getStateChange());
			}
		});
		
		btnProjectDirBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnProjectDirBrowse();
            }
        });
		
		// If dialog is not for a new project, disable the directory, name and architecture fields
		if (!(parentProjectDialog instanceof NewProjectWizardDialog)) {
			// An existing project keeps its directory, name and architecture, and only the other
			// cards stay editable.
			txtProjectDir.setEnabled(false);
			btnProjectDirBrowse.setEnabled(false);
			txtProjectName.setEnabled(false);
			cmbArchitecture.setEnabled(false);
		}
	}

	@Override
	public String getName() {
		return "File Settings";
	}

	/**
	 * trackedArch is set before setSelectedItem, so the selection event sees no architecture
	 * change and does not invalidate other cards.
	 */
	@Override
	protected void populateFieldsInternal(Project project) {
		// Populate fields from the default project
		txtProjectName.setText(project.name);
		txtProjectDir.setText(project.path);
		
		if (project.arch != null) {
			trackedArch = project.arch;
			cmbArchitecture.setSelectedItem(trackedArch);
		} else {
			trackedArch = null;
			cmbArchitecture.setSelectedItem(STR_SELECT_ARCHITECTURE);
		}
		
		// Validate the populated fields
		validateFieldProjectDir();
		validateFieldProjectName();
		// Called directly because setSelectedItem fires no event when the item is already
		// selected.
		validateFieldArchitecture(ItemEvent.SELECTED);
	}

	/**
	 * All three flags start false, so the card stays invalid until populateFieldsInternal has
	 * validated each field.
	 */
	@Override
	protected void validateCardInternal() {
		cardIsValid = fieldNameIsValid && fieldDirIsValid && fieldArchIsValid;
	}
	
	@Override
	public boolean nextBtnCheck() {
		// When a new project would overwrite an existing project file, ask the user to confirm
		FileExtensionFilter[] filters = Project.getConfigFileExtFilters();
		
		// Check every config file extension of every project file filter
		for (FileExtensionFilter curFilter: filters) {
			String[] fileExtensions = curFilter.getFileExtensions();
			// Every extension of every config filter is tried. For example, directory "work", name
			// "demo" and extension "x" give "work/demo.x". The check applies only to new projects.
			for (String fileExtension: fileExtensions) {
				// Check whether an existing project has the selected name
				if (Util.isFile(new File(txtProjectDir.getText() + "/" + txtProjectName.getText() + "." + fileExtension)) && parentProjectDialog.isProjectNewProject()) {
					int response = JOptionPane.showConfirmDialog(this,
							"The selected project already exists. Do you want to overwrite this project?",
							parentProjectDialog.getTitle(),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
						);
					// Only the first existing file found is asked about. That answer decides the
					// result without checking the remaining extensions.
					return (response == JOptionPane.YES_OPTION);
				}
			}
		}
		// No matching project file exists, so continuing needs no confirmation.
		return true;
	}
	
	@Override
	public Project updateProject(Project project) {
		Project newProject = project;
		
		// Update the project values
		String directory = new File(txtProjectDir.getText()).getAbsolutePath();
		// The directory is stored as an absolute path, so relative text is resolved against the
		// process working directory.
		String name = txtProjectName.getText();
		newProject = newProject.updateNameAndPath(name, directory);
		
		// Update the architecture
		Architecture arch = (Architecture)cmbArchitecture.getSelectedItem();
		// The cast needs a real architecture to be selected, because the placeholder entry is a
		// String.
		newProject = newProject.update(arch);
		return newProject;
	}
	
	/**
	 * Sets the method for rendering the Architecture objects in the UI.
	 */
	private void setRenderers() {
		cmbArchitecture.setRenderer(new ProjectDialog.ComboBoxListRenderer());
	}
	
	/**
	 * Adds the architectures recognized by the application to the UI.
	 */
	private void addArchitectures() {
		// Add the placeholder selection first
		cmbArchitecture.addItem(STR_SELECT_ARCHITECTURE);
		
		// Add all required architectures to the combo box
		cmbArchitecture.addItem(ArmA9.INSTANCE);
		// The placeholder was added first, so a newly built combo shows it as the selection.
		cmbArchitecture.addItem(NiosII.INSTANCE);
	}

	/**
	 * This method is triggered when the project directory field is modified.
	 */
	private void validateFieldProjectDir() {
		// Retrieve the path inserted by the user
		String projectDir = txtProjectDir.getText();

		// A path is rejected only when splitPath returns null. A path that does not exist is still
		// valid.
		fieldDirIsValid = true;
		
		// Split the path into its parent directory and the project directory name
		String[] splitPaths = Project.splitPath(projectDir);
		if (splitPaths == null) {
			fieldDirIsValid = false;
		}
		
		// Determine whether the directory is valid or not
		if (Util.isDirectory(projectDir) && fieldDirIsValid) {
			// A valid directory was set by the user, so no problem
			parentProjectDialog.removeMessage(txtProjectDir);
		} else if (fieldDirIsValid) {
			// This is only INFO, so the card stays valid. splitPaths[1] is the directory to create
			// and splitPaths[0] is its parent.
			parentProjectDialog.addMessage(
					"Project directory does not exist. The new project directory, \"" + splitPaths[1] + "\", will be created in \"" + splitPaths[0] + "\"",
					ProjectDialog.MessageItem.MessageType.INFO, txtProjectDir, cardID);
		} else {
			// The selected directory is invalid
			parentProjectDialog.addMessage(
					"Invalid project directory. Directory names must contain only alphanumeric characters and/or underscores.",
					ProjectDialog.MessageItem.MessageType.ERROR, txtProjectDir, cardID);
		}
		
		validateCard();
	}
	
	private void validateFieldProjectName() {
		// Ensure that the project name is only alphanumeric
		String name = txtProjectName.getText();
		// The regex's * also matches the empty string, so the length test is what rejects an empty
		// name. For example, "my_proj1" passes while "my-proj" and "proj 1" fail. Only ASCII
		// letters and digits are allowed.
		fieldNameIsValid = ((name.length() > 0) && (name.matches("^[a-zA-Z0-9_]*$")));
		if (fieldNameIsValid) {
			// A valid name was set by the user, so no problem
			parentProjectDialog.removeMessage(txtProjectName);
		} else {
			// The selected name is invalid
			parentProjectDialog.addMessage(
					"Invalid project name. Must contain only alphanumeric characters and/or underscores.",
					ProjectDialog.MessageItem.MessageType.ERROR, txtProjectName, cardID);
		}
		
		validateCard();
	}
	
	private void validateFieldArchitecture(int stateChange) {
		// The DESELECTED event for the previous item is ignored, so each change is handled once.
		if (stateChange != ItemEvent.SELECTED) return;
		
		Architecture newArch;
		Object selArchitecture = cmbArchitecture.getSelectedItem();
		// The placeholder is recognised by being a String with that exact text. Architecture
		// entries are compared by type, not by name.
		if (selArchitecture instanceof String && selArchitecture.toString().equals(STR_SELECT_ARCHITECTURE)) {
			fieldArchIsValid = false;
			newArch = null;
			
			if (parentProjectDialog != null) {
				parentProjectDialog.addMessage("A processor architecture must be selected for continuing.",
						ProjectDialog.MessageItem.MessageType.ERROR, cmbArchitecture, cardID);
			}
		} else {
			fieldArchIsValid = true;
			newArch = (Architecture)selArchitecture;	
			
			if (parentProjectDialog != null) {
				parentProjectDialog.removeMessage(cmbArchitecture);
			}
		}
		
		// Architectures are single INSTANCE objects, so reference comparison is enough. Changing
		// to or from the placeholder (null) also counts as a change.
		if (trackedArch != newArch) {
			parentProjectDialog.invalidateCards(cardID);
		}
		
		// Updated after the comparison so the next event compares against this selection.
		trackedArch = newArch;
		
		// Validate the card
		validateCard();
	}
	
	/**
	 * Shows a directory chooser dialog when the user clicks on the browse folder button.
	 * The chooser opens at the directory in the project directory field if it exists,
	 * otherwise at the last directory in the persistent store.
	 */
	private void btnProjectDirBrowse() {
		// The chooser opens at the field's directory if it exists, otherwise at the last persisted
		// directory, otherwise at the chooser's own default.
		String curDir = txtProjectDir.getText();
		String lastDirUsed = Globals.gPersistentData.get("file-chooser-directory");
		if ((curDir != null) && Util.isDirectory(curDir)) {
			dirChooser.setCurrentDirectory(new File(curDir));
		} else if (lastDirUsed != null) {
			dirChooser.setCurrentDirectory(new File(lastDirUsed));
		}
		
		switch (dirChooser.showOpenDialog(this)) {
		case JFileChooser.APPROVE_OPTION:
			try {
				File selectedDir = dirChooser.getSelectedFile();
				if (selectedDir != null) {
					txtProjectDir.setText(selectedDir.getCanonicalPath());
					// The same canonical path is persisted so the next browse in any chooser using
					// this key starts here.
					Globals.gPersistentData.set("file-chooser-directory", selectedDir.getCanonicalPath());
				}
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this,
						"Error retrieving directory path. (" + e + ")",
						parentProjectDialog.getTitle(), JOptionPane.ERROR_MESSAGE);
				// On failure the field and stored directory are left unchanged.
				return;
			}
			// The caret is moved to the end so the final folder name stays visible in a narrow
			// field.
			txtProjectDir.setCaretPosition(txtProjectDir.getText().length());
			break;
		case JFileChooser.CANCEL_OPTION:
		case JFileChooser.ERROR_OPTION:
		default:
			break;
		}
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		lblNameDirTitle = new JLabel();
		lblProjectName = new JLabel();
		txtProjectName = new JTextField();
		lblProjectDir = new JLabel();
		txtProjectDir = new JTextField();
		btnProjectDirBrowse = new JButton();
		lblArchitecture = new JLabel();
		cmbArchitecture = new JComboBox();

		lblNameDirTitle.setBackground(new Color(255, 255, 255));
		lblNameDirTitle.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
		lblNameDirTitle.setText(" Specify a project name and directory");
		lblNameDirTitle.setBorder(BorderFactory.createEtchedBorder());
		lblNameDirTitle.setOpaque(true);

		lblProjectName.setText("Project name:");

		lblProjectDir.setText("Project directory:");

		btnProjectDirBrowse.setText("Browse...");

		lblArchitecture.setText("Architecture:");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(lblNameDirTitle, GroupLayout.DEFAULT_SIZE, 624, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(txtProjectDir)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(btnProjectDirBrowse))
										.addComponent(txtProjectName)
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(lblProjectDir)
														.addComponent(lblProjectName)
														)
														.addGap(0, 0, Short.MAX_VALUE)
												)
												.addGroup(layout.createSequentialGroup()
														.addComponent(lblArchitecture)
														.addGap(18, 18, 18)
														.addComponent(cmbArchitecture, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														)
								)
								.addContainerGap()
						)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(lblNameDirTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblProjectDir)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(txtProjectDir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnProjectDirBrowse)
								)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(lblProjectName)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(txtProjectName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(26, 26, 26)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(lblArchitecture)
										.addComponent(cmbArchitecture, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										)
										.addGap(0, 312, Short.MAX_VALUE))
				);
	}

	/** 
	 * Directory chooser for the project directory.
	 */
	private final JFileChooser dirChooser;
	
	/**
	 * Shown as the first combo entry. Its exact text is how validateFieldArchitecture tells it
	 * apart.
	 */
	private static final String STR_SELECT_ARCHITECTURE = "Select a processor architecture ...";
	
	/**
	 * Last accepted architecture, null while the placeholder is selected. It is used to detect
	 * real changes before invalidating other cards.
	 */
	private Architecture trackedArch = null;
	
	private boolean fieldDirIsValid = false;
	private boolean fieldNameIsValid = false;
	private boolean fieldArchIsValid = false;
	
	private JButton btnProjectDirBrowse;
	private JComboBox cmbArchitecture;
	private JLabel lblArchitecture;
	private JLabel lblNameDirTitle;
	private JLabel lblProjectDir;
	private JLabel lblProjectName;
	private JTextField txtProjectDir;
	private JTextField txtProjectName;
}
