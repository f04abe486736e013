/*
 * Drives the system page of the project dialog, where the user picks a sample system for the
 * project's architecture or a custom system given by a SOPCInfo file, an optional SOF file and a
 * preloader. Swing listeners on the text fields and combo boxes each call one validator; every
 * validator sets its own flag, posts or removes a message on the parent dialog, and
 * validateCardInternal ANDs the four flags into cardIsValid. Selecting a system rewrites the file
 * fields and the preloader, which re-fires their validators, so the system flag has to be settled
 * before those fields change. nextBtnCheck vets a custom system file and warns before program
 * settings are lost, and updateProject turns the current selections into a new Project.
 */
package monitor.project.ui.cards;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.globals.Globals;
import monitor.globals.Preloaders.Preloader;
import monitor.globals.samples.SampleSystem;
import monitor.globals.samples.SampleText;
import monitor.host.HostMachineInfo;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.ui.NewProjectWizardDialog;
import monitor.project.ui.ProjectDialog;
import monitor.project.ui.ProjectDialog.ComboBoxListRenderer;
import monitor.project.ui.ProjectDialog.MessageItem.MessageType;
import monitor.project.ui.ProjectDialogCard;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemInfo;

/**
 * Relies on members inherited from ProjectDialogCard: parentProjectDialog for messages and card
 * invalidation, cardID to tag those messages, cardIsValid for the combined result and
 * populatingFields to tell programmatic filling from user edits.
 */
public class SystemCard extends ProjectDialogCard {

    /**
     * A single chooser serves both browse buttons, so each browse method resets its filters,
     * title, directory and selected file before showing it; otherwise the settings of the previous
     * browse would carry over.
     */
    private final JFileChooser fileChooser;

    /**
     * Offered as the active filter by the SOPCInfo browse dialog.
     */
    private final FileExtensionFilter sysDescriptionExtensionFilter;

    /**
     * Offered as the active filter by the SOF browse dialog.
     */
    private final FileExtensionFilter sofExtensionFilter;

    /**
     * Architecture for which cmbSelectSystem was last filled, compared by identity, so the list is
     * rebuilt only when the project's architecture object changes and repeated populates keep the
     * user's current selection.
     */
    private Architecture trackedArch = null;

    /**
     * Texts for the two placeholder entries; their description is what txtSystemDesc shows while
     * that entry is selected.
     */
    private static final SampleText SELECT_SYSTEM_TEXT = new SampleText(
            "Select a system...", "Select a system from the drop-down menu above.");
    private static final SampleText CUSTOM_SYSTEM_TEXT = new SampleText("<Custom System>",
            "Specify a system by selecting a system description (SOPCInfo) file, preloader and optionally a"
                    + " programming file (SOF).");

    /**
     * Sentinel entries with no system, architecture or documentation; the code tells them from
     * real samples by reference (==), not by content, so they must stay these shared instances.
     * After a rebuild SELECT_SYSTEM sits at index 0 and CUSTOM_SYSTEM at index 1 of the system
     * combo.
     */
    private static final SampleSystem SELECT_SYSTEM = new SampleSystem(null, SELECT_SYSTEM_TEXT, null, null);
    private static final SampleSystem CUSTOM_SYSTEM = new SampleSystem(null, CUSTOM_SYSTEM_TEXT, null, null);

    /**
     * Placeholder at index 0 of the preloader combo; setSelectedIndex(0) elsewhere means no
     * preloader chosen, and validateFieldPreloader rejects this object by identity.
     */
    private static final Preloader SELECT_PRELOADER = new Preloader("Select a preloader ...", "", null, true);

    /**
     * True only while the selected sample's title is exactly "ARM Cortex-A9 System"; it unlocks
     * the preloader combo for that sample and turns a null or "Not Required" preloader into an
     * error.
     */
    private boolean isSampleA9System = false;
    /**
     * SysInfo path the project held when fields were last populated from a project with a system;
     * validateFieldSysInfoFile compares the text field against it to decide whether later cards
     * must be invalidated.
     */
    private String initialSysInfoFile;

    /**
     * Receives the SystemInfo loaded from the typed path in nextBtnCheck when no real sample is
     * selected.
     */
    private SystemInfo newSystemInfo;

    /**
     * Per-field validator results; all four must be true for the card to be valid.
     * fieldSystemIsValid also gates the two file validators, which skip their checks until a real
     * or custom system is chosen.
     */
    private boolean fieldSystemIsValid = false;
    private boolean fieldSysInfoIsValid = false;
    private boolean fieldSOFIsValid = false;
    private boolean fieldPreloaderIsValid = false;

    private JButton btnSOFBrowse;
    private JButton btnSysInfoFileBrowse;
    private JButton btnSystemDocumentation;
    private JComboBox<Preloader> cmbSelectPreloader;
    private JComboBox<SampleSystem> cmbSelectSystem;
    private JLabel jLabel1;
    private JLabel lblSOF;
    private JLabel lblSysInfoFile;
    private JLabel lblSystemTitle;
    private JTextPane pnlSOFDesc;
    private JPanel pnlSelectSystem;
    private JPanel pnlSystemDetails;
    private JScrollPane scrollSOFDesc;
    private JScrollPane scrollSystemDesc;
    private JTextField txtSOF;
    private JTextField txtSysInfoFile;
    private JTextArea txtSystemDesc;

    /**
     * Creates the system settings card
     *
     * @param parentProjectDialog dialog containing this card
     * @param cardID passed to ProjectDialogCard constructor
     */
    public SystemCard(ProjectDialog parentProjectDialog, int cardID) {
        super(parentProjectDialog, cardID);
        // Components are created first because the chooser setup, renderers, combo items and
        // listeners below all refer to them.
        initComponents();

        // Create browse dialog
        this.fileChooser = new JFileChooser();
        this.fileChooser.setAcceptAllFileFilterUsed(true); // allow user to see other
                                                           // files if desired
        this.fileChooser.setApproveButtonText("Select");

        // Initialize file extension filters (used for Open/Save dialogs)
        this.sysDescriptionExtensionFilter = new FileExtensionFilter("System description file (*.sopcinfo)",
                "sopcinfo");
        this.sofExtensionFilter = new FileExtensionFilter("Quartus programming file (*.sof)", "sof");

        setRenderers();

        // Setup preloader combo-box
        cmbSelectPreloader.addItem(SELECT_PRELOADER);
        // Index 0 is the placeholder, followed by each globally known preloader whose display flag
        // is set, in the store's order; preloaders without that flag are never listed here.
        for (Preloader preloader : Globals.gPreloaders.preloaders)
            if (preloader.display) {
                this.cmbSelectPreloader.addItem(preloader);
            }

        // ---------------------------------------------------------------------
        // Add listeners to text-fields and combo-boxes
        // ---------------------------------------------------------------------
        this.txtSysInfoFile.getDocument().addDocumentListener(new DocumentListener() {

            // Any edit of the SysInfo document, including every setText made by this class,
            // re-runs validateFieldSysInfoFile, so its flag and message follow the current text.
            @Override
            public void changedUpdate(DocumentEvent e) {
                validateFieldSysInfoFile();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateFieldSysInfoFile();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateFieldSysInfoFile();
            }

        });

        // Same wiring for the SOF field: text set by a system selection or by the browse button
        // passes through validateFieldSOF just like typing does.
        this.txtSOF.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateFieldSOF();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateFieldSOF();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateFieldSOF();
            }

        });

        // A selection change delivers a DESELECTED event for the old item and a SELECTED event for
        // the new one; the validator acts only on SELECTED, so each change is handled once.
        this.cmbSelectSystem.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                validateFieldSystemSelection(evt.getStateChange());
            }

        });

        this.btnSystemDocumentation.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSystemDocumentation();
            }

        });

        this.btnSysInfoFileBrowse.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSysInfoFileBrowse();
            }

        });

        this.btnSOFBrowse.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSOFBrowse();
            }

        });

        // Uses the same SELECTED-only filtering, done inside validateFieldPreloader.
        this.cmbSelectPreloader.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                validateFieldPreloader(evt.getStateChange());
            }

        });

        // -- Specific features for different ProjectDialog types -- //
        if (!(parentProjectDialog instanceof NewProjectWizardDialog)) {
            // Disable editing field locations and browse buttons if not in
            // new project wizard
            txtSysInfoFile.setEditable(false);
            // Outside the new project wizard the system combo stays disabled, so the system can't
            // be swapped; for a custom system validateFieldSystemSelection still enables the SOF
            // field, its browse button and the preloader combo, since only the SysInfo controls
            // are tied to the wizard check there.
            btnSysInfoFileBrowse.setEnabled(false);
            btnSOFBrowse.setEnabled(false);
            txtSOF.setEditable(false);

            cmbSelectSystem.setEnabled(false);
        }

    }

    /**
     * Returns a fixed card title instead of the component's own name.
     */
    @Override
    public String getName() {
        return "System Settings";
    }

    @Override
    protected void populateFieldsInternal(Project project) {
        // Must run first: the combo has to hold the sample systems of the project's architecture
        // before setSelectedItem below can find the stored sample.
        populateSampleSystemsBasedOnArchitecture(project);

        // A project without a system puts every control back on its placeholder and returns early;
        // initialSysInfoFile keeps whatever value it had.
        if (project.system == null) {
            cmbSelectSystem.setSelectedIndex(0);
            txtSOF.setText("");
            txtSysInfoFile.setText("");
            cmbSelectPreloader.setSelectedIndex(0);
            return;
        }

        final SampleSystem sampleSystem = project.system.sampleSystem;
        final String sof = project.system.sofFilename;
        final SystemInfo sysInfo = project.system.systemInfo;
        final Preloader preloader = project.system.preloader;

        // Captured before any field is touched, since the SysInfo validator compares against it as
        // soon as the text changes.
        if (sysInfo != null) {
            this.initialSysInfoFile = sysInfo.getSystemFilename();
        } else
            this.initialSysInfoFile = "";

        // Chooses the entry to show: the stored sample if present, otherwise CUSTOM_SYSTEM when
        // either a non-empty SOF name or a SystemInfo exists, otherwise the placeholder. For
        // example, sampleSystem null and sofFilename "top.sof" selects CUSTOM_SYSTEM.
        if (sampleSystem != null) {
            cmbSelectSystem.setSelectedItem(sampleSystem);
        } else if (sof != null && sof.length() > 0) {
            cmbSelectSystem.setSelectedItem(CUSTOM_SYSTEM);
        } else if (sysInfo != null) {
            cmbSelectSystem.setSelectedItem(CUSTOM_SYSTEM);
        } else {
            // Default value
            cmbSelectSystem.setSelectedItem(SELECT_SYSTEM);
        }

        // these fields should be retrieved implicitly via validateFields call,
        // but adding here for good measure
        if (sof != null) {
            // When the selection above changes to CUSTOM_SYSTEM, validateFieldSystemSelection
            // blanks both file fields and resets the preloader to its placeholder; these
            // assignments run afterwards to put the stored values back, so they must stay after
            // the selection.
            txtSOF.setText(sof);
        }

        // validateFieldSysInfoFile depends on initialSysInfoFile field being
        // set, so ensure that this field is set before JTextField
        txtSysInfoFile.setText(initialSysInfoFile);

        // Applied last so it overrides the preloader chosen by the system selection handler; for a
        // non-editable combo, setSelectedItem with an object missing from the list leaves the
        // current selection unchanged.
        if (preloader != null) {
            cmbSelectPreloader.setSelectedItem(preloader);
        } else {
            // default value
            cmbSelectPreloader.setSelectedIndex(0);
        }

    }

    @Override
    protected void validateCardInternal() {
        // For example, a custom system with a valid SOPCInfo file, an empty SOF field and the
        // placeholder preloader still leaves the card invalid, because fieldPreloaderIsValid is
        // false.
        this.cardIsValid = this.fieldSystemIsValid && this.fieldSysInfoIsValid
                && this.fieldSOFIsValid && this.fieldPreloaderIsValid;
    }

    @Override
    public boolean nextBtnCheck() {

        final Project project = parentProjectDialog.getProject();
        final SampleSystem sampleSystem = (SampleSystem) cmbSelectSystem
                .getSelectedItem();

        // Placeholders are mapped to null so they compare equal to a project system that has no
        // sample system.
        SampleSystem sysSelection = sampleSystem;
        if (sysSelection == SELECT_SYSTEM || sysSelection == CUSTOM_SYSTEM) {
            sysSelection = null;
        }

        // Only a custom or placeholder selection has a file to vet: the project's system loads a
        // SystemInfo from the typed path, and it must list at least one processor for the
        // project's architecture, otherwise an error is attached to the SysInfo field and moving
        // on is refused.
        if (sysSelection == null) {

            final String sysInfoFilename = txtSysInfoFile.getText();
            this.newSystemInfo = parentProjectDialog.getProject().system
                    .getSystemInfo(sysInfoFilename);

            final ArrayList<ProcessorComponent> systemCPUs = this.newSystemInfo
                    .getProcessorComponents(parentProjectDialog.getProject().arch);

            if (systemCPUs.isEmpty()) {

                parentProjectDialog.addMessage(
                        "The specified System Information file "
                                + "does not contain any processors for the selected architecture.",
                        MessageType.ERROR, txtSysInfoFile, cardID);

                return false;
            } else
                parentProjectDialog.removeMessage(txtSysInfoFile);
        }

        // When the effective sample is the same object the project already holds, moving on needs
        // no prompt; for custom systems both sides are null, so changing only the SOPCInfo path is
        // not prompted here. Otherwise the user is asked only when program settings exist, and
        // only YES lets the dialog move on.
        if (project.system.sampleSystem == sysSelection) {
            // no change
            return true;
        } else if (project.program != null && project.program.hasSettings()) {
            final int response = JOptionPane.showConfirmDialog(this, "You currently have some program "
                    + "settings already selected.\nChanging the system will "
                    + "clear all of your currently-selected program settings, including\n"
                    + "any source files and program options. Proceed?", parentProjectDialog.getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            return (response == JOptionPane.YES_OPTION);
        } else {
            return true;
        }

    }

    @Override
    public int tabChangeCheck() {
        // Switching tabs never asks for confirmation from this card.
        return JOptionPane.YES_OPTION;
    }

    @Override
    public Project updateProject(Project project) {

        final SampleSystem sampleSystem = (SampleSystem) cmbSelectSystem.getSelectedItem();
        final String sysInfoFilename = txtSysInfoFile.getText();
        final String sof = txtSOF.getText();
        final Preloader preloader = (Preloader) cmbSelectPreloader.getSelectedItem();

        final Project newProject;
        // Only CUSTOM_SYSTEM is built from the typed file names; every other entry, placeholder
        // included, goes to the sample-system overload together with the chosen preloader, and
        // whatever Project the update returns is passed back.
        if (sampleSystem == CUSTOM_SYSTEM) { // Custom system was selected
            newProject = project.update(sysInfoFilename, sof, preloader);
        } else {
            // update with sample system
            newProject = project.update(sampleSystem, preloader);
        }

        return newProject;
    }

    /**
     * Sets the appropriate ListCellRenderers for the JComboBoxes
     */
    private void setRenderers() {

        // Each combo gets its own instance of the dialog's ComboBoxListRenderer.
        this.cmbSelectSystem.setRenderer(new ComboBoxListRenderer());
        this.cmbSelectPreloader.setRenderer(new ComboBoxListRenderer());

    }

    /**
     * Populates the sample systems <code>JComboBox</code> based on the project's
     * architecture
     *
     * @param project The project object
     */
    private void populateSampleSystemsBasedOnArchitecture(Project project) {

        // Skips a null architecture and an unchanged one, so repopulating for the same
        // architecture leaves the list and its selection as they are.
        if (project.arch == null || project.arch == this.trackedArch) {
            return;
        }
        // After removeAllItems the model is empty, and adding the first item to an empty default
        // model makes it the selection, so SELECT_SYSTEM becomes selected and its item event runs
        // validateFieldSystemSelection.
        cmbSelectSystem.removeAllItems();

        cmbSelectSystem.addItem(SELECT_SYSTEM); // always first item
        cmbSelectSystem.addItem(CUSTOM_SYSTEM); // custom system option

        // add all other sample systems which are based on the same architecture
        for (SampleSystem curSampleSystem : Globals.gSampleStore.sampleSystems) {
            // Identity comparison: only samples holding the very same Architecture instance as the
            // project are listed.
            if (curSampleSystem.architecture == project.arch) {
                cmbSelectSystem.addItem(curSampleSystem);
            }
        }

        // Recorded only after the list is complete.
        this.trackedArch = project.arch;

    }

    private void validateFieldSystemSelection(int stateChange) {

        // DESELECTED events for the outgoing item are ignored; the rest runs once for the newly
        // selected item.
        if (stateChange != ItemEvent.SELECTED) {
            return;
        }

        // Every control starts locked and the system flag false, then each branch below unlocks
        // only what its kind of system needs; the flag is set before any setText so the file
        // validators fired by those calls already see the new state.
        this.fieldSystemIsValid = false;
        parentProjectDialog.removeMessage(cmbSelectSystem);

        this.isSampleA9System = false;
        this.btnSystemDocumentation.setEnabled(false);
        this.txtSysInfoFile.setEditable(false);
        this.btnSysInfoFileBrowse.setEnabled(false);
        this.txtSOF.setEditable(false);
        this.btnSOFBrowse.setEnabled(false);
        this.cmbSelectPreloader.setEnabled(false);

        // The system selection changed, so the dependent cards are no longer valid
        parentProjectDialog.invalidateCards(cardID);

        // The description area follows the selection for placeholders and samples alike.
        final SampleSystem sampleSystem = (SampleSystem) cmbSelectSystem.getSelectedItem();
        this.txtSystemDesc.setText(sampleSystem.sampleText.description);

        // For the placeholder the file fields get a single space; with fieldSystemIsValid false
        // their validators leave SysInfo invalid and SOF valid, and the error below is attached to
        // the system combo.
        if (sampleSystem == SELECT_SYSTEM) {
            // "Select a system..."
            txtSOF.setText(" ");
            txtSysInfoFile.setText(" ");

            // Index 1 is the first listed preloader after the placeholder; when this changes the
            // selection, validateFieldPreloader accepts it, because isSampleA9System was just
            // cleared.
            this.cmbSelectPreloader.setSelectedIndex(1);

            parentProjectDialog.addMessage("You must select a system to proceed.", MessageType.ERROR,
                    cmbSelectSystem, cardID);
        }

        else if (sampleSystem == CUSTOM_SYSTEM) {
            // "Specify system ..."
            this.fieldSystemIsValid = true;

            // Enable SysInfo file and SOF fields
            if (parentProjectDialog instanceof NewProjectWizardDialog) {
                // Only the wizard lets the SysInfo path be edited, while the SOF controls and
                // preloader combo are unlocked for a custom system in any dialog.
                this.txtSysInfoFile.setEditable(true);
                this.btnSysInfoFileBrowse.setEnabled(true);
            }
            this.txtSOF.setEditable(true);
            this.btnSOFBrowse.setEnabled(true);
            this.cmbSelectPreloader.setEnabled(true);

            // When these change the text they fire the validators: an empty editable SysInfo field
            // is reported invalid, an empty SOF field counts as valid since the SOF is optional,
            // and index 0 returns the preloader to its placeholder, which is reported as missing.
            this.txtSOF.setText("");
            this.txtSysInfoFile.setText("");
            this.cmbSelectPreloader.setSelectedIndex(0); // Select Preloader

        } else { // Selected a valid sample system
            this.fieldSystemIsValid = true;

            // Exact, case-sensitive title match; a sample with any other title is not treated as
            // the A9 case.
            this.isSampleA9System = sampleSystem.sampleText.title
                    .equals("ARM Cortex-A9 System");
            // Enabled only when the sample names a documentation file that Util.isFile accepts.
            this.btnSystemDocumentation.setEnabled(
                    sampleSystem.sampleText.docFilename != null
                            && Util.isFile(sampleSystem.sampleText.docFilename));

            // Only the A9 sample lets the preloader be picked. Because the file fields stay
            // non-editable for samples, the validators fired by the two setText calls below accept
            // the sample's paths without checking them on disk.
            this.cmbSelectPreloader.setEnabled(this.isSampleA9System);

            this.txtSOF.setText(sampleSystem.system.sofFilename);
            this.txtSysInfoFile.setText(sampleSystem.system.systemInfo
                    .getSystemFilename());
            // The A9 sample starts on the placeholder so a preloader must be chosen; other samples
            // take the preloader stored with the sample.
            if (this.isSampleA9System) {
                this.cmbSelectPreloader.setSelectedIndex(0); // Select Preloader
            } else {
                this.cmbSelectPreloader.setSelectedItem(sampleSystem.system.preloader);
            }
        }

        // Recomputes card validity once the cascaded field validations above have run.
        validateCard();
    }

    /**
     * Checks whether currently-selected SysInfo file is valid and updates the status of
     * {@link #fieldSysInfoIsValid}
     */
    private void validateFieldSysInfoFile() {

        // Cleared first so every early exit or failure leaves the flag false and no stale message
        // behind.
        this.fieldSysInfoIsValid = false;
        parentProjectDialog.removeMessage(txtSysInfoFile);

        // Before a real or custom system is chosen the flag stays false, and this path returns
        // without calling validateCard.
        if (!fieldSystemIsValid) {
            // Ignore SysInfo field until valid system selected
            return;
        }

        final String systemInfoFile = txtSysInfoFile.getText();
        // The file check applies only while the field is editable, that is a custom system in the
        // wizard: blank text or a path Util.isFile rejects is an error. Read-only paths, from a
        // sample or a non-wizard dialog, are accepted without checking.
        if (txtSysInfoFile.isEditable() && (systemInfoFile == null || systemInfoFile.trim().length() == 0
                || !Util.isFile(systemInfoFile))) {
            parentProjectDialog.addMessage("Invalid System Information file specified.", MessageType.ERROR,
                    txtSysInfoFile, cardID);
        } else {
            this.fieldSysInfoIsValid = true; // valid file or field not editable
            // While fields are being populated, or when the path equals the stored one, later
            // cards keep their settings. Any other path invalidates them. initialSysInfoFile is
            // assigned only in populateFieldsInternal when the project has a system, and may be
            // null here.
            if (!populatingFields && !systemInfoFile.equals(this.initialSysInfoFile)) {
                // System information file was changed - make sure that the program file
                // is not using settings which are no longer valid
                parentProjectDialog.invalidateCards(cardID);
            }
        }

        validateCard();
    }

    /**
     * Checks whether currently-selected SOF file is valid and updates the status of
     * {@link #fieldSOFIsValid}
     */
    private void validateFieldSOF() {

        // Cleared first so a failed check leaves the flag false and removes any earlier message.
        this.fieldSOFIsValid = false;
        parentProjectDialog.removeMessage(txtSOF);

        // Unlike the SysInfo field, the SOF field counts as valid while no system is chosen, so on
        // the placeholder only the system and SysInfo flags keep the card invalid; this path skips
        // validateCard.
        if (!fieldSystemIsValid) {
            // Ignore SOF field until valid system selected
            this.fieldSOFIsValid = true;
            return;
        }

        final String sofFileName = txtSOF.getText();
        // Optional file: text that trims to empty passes, as does any text while the field is
        // read-only; otherwise it must name a file Util.isFile accepts. For example "   " is
        // accepted, while a path with no such file is an error.
        if (txtSOF.isEditable() && sofFileName.trim().length() > 0 && !Util.isFile(sofFileName)) {
            parentProjectDialog.addMessage("Invalid SOF file specified.", MessageType.ERROR, txtSOF,
                    cardID);
        } else
            this.fieldSOFIsValid = true; // No SOF file or valid file (optional)

        validateCard();
    }

    /**
     * Checks whether currently-selected preloader is valid and updates the status of
     * {@link #fieldPreloaderIsValid}
     */
    private void validateFieldPreloader(int stateChange) {

        if (stateChange != ItemEvent.SELECTED) {
            return;
        }

        // The placeholder fails; any real entry passes unless the A9 sample is selected and the
        // entry is null or its boardName equals "Not Required", in which case the flag is forced
        // back to false with its own message.
        this.fieldPreloaderIsValid = false;

        parentProjectDialog.removeMessage(this.cmbSelectPreloader);

        final Preloader selPreloader = (Preloader) this.cmbSelectPreloader
                .getSelectedItem();

        this.fieldPreloaderIsValid = (selPreloader != SELECT_PRELOADER);

        if (!this.fieldPreloaderIsValid) {
            parentProjectDialog.addMessage("You must select a preloader to proceed.",
                    MessageType.ERROR, this.cmbSelectPreloader, cardID);

        } else if (this.isSampleA9System
                && (selPreloader == null || selPreloader.boardName.equals("Not Required"))) {
            parentProjectDialog.addMessage("Preloader required for ARM Cortex-A9 System.",
                    MessageType.ERROR, this.cmbSelectPreloader, cardID);
            this.fieldPreloaderIsValid = false;
        } else
            parentProjectDialog.removeMessage(this.cmbSelectPreloader);

        validateCard();
    }

    private void btnSystemDocumentation() {
        // The button is enabled only for a sample whose documentation file exists; if opening it
        // throws IOException, the error is shown in a dialog instead of propagating.
        final SampleSystem sampleSys = (SampleSystem) cmbSelectSystem.getSelectedItem();
        final String docFilename = sampleSys.sampleText.docFilename;
        try {
            HostMachineInfo.openPDFDocument(docFilename);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                    "Error loading file '" + docFilename + "': " + e,
                    parentProjectDialog.getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btnSOFBrowse() {
        // Resets the shared chooser so the SysInfo browse settings don't carry over.
        this.fileChooser.resetChoosableFileFilters(); // reset filters
        this.fileChooser.setFileFilter(this.sofExtensionFilter); // set filter
        this.fileChooser.setDialogTitle("Select Quartus II programming (SOF) file");
        this.fileChooser.setMultiSelectionEnabled(false);

        String selFileName;
        // The start directory is the folder of the SOF path if it names a file, else the folder of
        // the SysInfo path if that names a file, else the project's path. selFileName is
        // reassigned inside the condition, so when the first test fails it holds the SysInfo text.
        // The folder is cut at the last '/', so "/work/sys/top.sof" starts in "/work/sys".
        if (((selFileName = this.txtSOF.getText()) != null) && Util.isFile(selFileName)
                || ((selFileName = this.txtSysInfoFile.getText()) != null)
                        && Util.isFile(selFileName)) {
            this.fileChooser.setCurrentDirectory(
                    new File(selFileName.substring(0, selFileName.lastIndexOf('/'))));
        } else {
            // Set current working directory of the filechooser to that of the
            // project
            this.fileChooser
                    .setCurrentDirectory(new File(parentProjectDialog.getProject().path));
        }
        // Clears any file left selected by a previous browse.
        this.fileChooser.setSelectedFile(new File("")); // reset selected file

        // Cancel or error closes with nothing changed; on approval the canonical path goes through
        // Util.processFileChooserFilename into the field, whose document listener then validates
        // it.
        switch (this.fileChooser.showOpenDialog(this)) {
        case JFileChooser.APPROVE_OPTION:
            // File selected
            try {
                // Get the selected file
                final File selectedFile = this.fileChooser.getSelectedFile();

                if (selectedFile != null) {
                    this.txtSOF.setText(Util.processFileChooserFilename(
                            selectedFile.getCanonicalPath(), this.fileChooser));
                }
            } catch (IOException e) {
                // Error
                JOptionPane.showMessageDialog(this,
                        "Error retrieving file path. (" + e + ")",
                        parentProjectDialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                // On a path error the field is left untouched.
                return;
            }
            this.txtSOF.setCaretPosition(this.txtSOF.getText().length()); // scroll to
                                                                         // end
            break;

        default:
            break;
        }
    }

    private void btnSysInfoFileBrowse() {
        // Resets the shared chooser so the SOF browse settings don't carry over.
        this.fileChooser.resetChoosableFileFilters(); // reset filters
        this.fileChooser.setFileFilter(this.sysDescriptionExtensionFilter); // set filter
        this.fileChooser.setDialogTitle("Select system description (SOPCInfo) file");
        this.fileChooser.setMultiSelectionEnabled(false);
        // Set current working directory of the filechooser if valid sysinfo field
        // exists
        final String currentSelSystemInfoFile = this.txtSysInfoFile.getText();
        // Same directory rule as the SOF browse, but based only on the SysInfo field.
        if (currentSelSystemInfoFile != null && Util.isFile(currentSelSystemInfoFile)) {
            this.fileChooser.setCurrentDirectory(new File(currentSelSystemInfoFile
                    .substring(0, currentSelSystemInfoFile.lastIndexOf('/'))));
        } else {
            // Set current working directory of the filechooser to that of the
            // project
            this.fileChooser
                    .setCurrentDirectory(new File(parentProjectDialog.getProject().path));
        }
        this.fileChooser.setSelectedFile(new File("")); // reset selected file

        switch (this.fileChooser.showOpenDialog(this)) {
        case JFileChooser.APPROVE_OPTION:
            // System description file selected
            try {
                // Get the selected file
                final File selectedFile = this.fileChooser.getSelectedFile();

                if (selectedFile != null) {
                    final String temp = Util.processFileChooserFilename(
                            selectedFile.getCanonicalPath(), this.fileChooser);

                    // Setting the text runs validateFieldSysInfoFile, which invalidates later
                    // cards when the new path differs from initialSysInfoFile outside of
                    // populating.
                    this.txtSysInfoFile.setText(temp);
                }
            } catch (IOException e) {
                // Error
                JOptionPane.showMessageDialog(this,
                        "Error retrieving file path. (" + e + ")",
                        parentProjectDialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            this.txtSysInfoFile
                    .setCaretPosition(this.txtSysInfoFile.getText().length()); // scroll
                                                                              // to end
            break;

        default:
            break;
        }
    }

    /**
     * Creates every component field and lays it out with GroupLayout; the constructor depends on
     * all fields being assigned here before it adds items and listeners.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        this.lblSystemTitle = new javax.swing.JLabel();
        this.pnlSelectSystem = new javax.swing.JPanel();
        this.cmbSelectSystem = new javax.swing.JComboBox<SampleSystem>();
        this.btnSystemDocumentation = new javax.swing.JButton();
        this.scrollSystemDesc = new javax.swing.JScrollPane();
        this.txtSystemDesc = new javax.swing.JTextArea();
        this.pnlSystemDetails = new javax.swing.JPanel();
        this.lblSysInfoFile = new javax.swing.JLabel();
        this.btnSysInfoFileBrowse = new javax.swing.JButton();
        this.lblSOF = new javax.swing.JLabel();
        this.txtSOF = new javax.swing.JTextField();
        this.btnSOFBrowse = new javax.swing.JButton();
        this.txtSysInfoFile = new javax.swing.JTextField();
        this.scrollSOFDesc = new javax.swing.JScrollPane();
        this.pnlSOFDesc = new javax.swing.JTextPane();
        this.cmbSelectPreloader = new javax.swing.JComboBox<Preloader>();
        this.jLabel1 = new javax.swing.JLabel();

        this.lblSystemTitle.setBackground(new java.awt.Color(255, 255, 255));
        // Style value 1 is bold, at 18 points.
        this.lblSystemTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        this.lblSystemTitle.setText(" Specify a system");
        this.lblSystemTitle.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        this.lblSystemTitle.setOpaque(true);

        this.pnlSelectSystem
                .setBorder(javax.swing.BorderFactory.createTitledBorder("Select a system"));

        this.btnSystemDocumentation.setText("Documentation");

        this.txtSystemDesc.setEditable(false);
        this.txtSystemDesc.setColumns(20);
        this.txtSystemDesc.setLineWrap(true);
        this.txtSystemDesc.setRows(5);
        this.txtSystemDesc.setWrapStyleWord(true);
        this.scrollSystemDesc.setViewportView(this.txtSystemDesc);

        final javax.swing.GroupLayout pnlSelectSystemLayout = new javax.swing.GroupLayout(
                this.pnlSelectSystem);
        this.pnlSelectSystem.setLayout(pnlSelectSystemLayout);
        // The system combo is fixed at 456 pixels wide with the documentation button beside it,
        // while the description area spans the full panel width.
        pnlSelectSystemLayout.setHorizontalGroup(pnlSelectSystemLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                        pnlSelectSystemLayout.createSequentialGroup().addContainerGap()
                                .addGroup(pnlSelectSystemLayout
                                        .createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(this.scrollSystemDesc)
                                        .addGroup(pnlSelectSystemLayout
                                                .createSequentialGroup()
                                                .addComponent(this.cmbSelectSystem,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        456,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.btnSystemDocumentation)))
                                .addContainerGap()));
        pnlSelectSystemLayout.setVerticalGroup(pnlSelectSystemLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(pnlSelectSystemLayout.createSequentialGroup()
                        .addGroup(pnlSelectSystemLayout
                                .createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(this.cmbSelectSystem,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(this.btnSystemDocumentation))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.scrollSystemDesc,
                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)));

        this.pnlSystemDetails
                .setBorder(javax.swing.BorderFactory.createTitledBorder("System details"));

        this.lblSysInfoFile.setText("System description file (SOPCInfo):");

        this.btnSysInfoFileBrowse.setText("Browse...");

        this.lblSOF.setText("FPGA programming (SOF) file:");

        this.btnSOFBrowse.setText("Browse...");

        this.scrollSOFDesc.setViewportBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The SOF help text sits in a read-only, non-focusable, transparent pane with the panel
        // background, so it reads like a label rather than an input.
        this.pnlSOFDesc.setEditable(false);
        this.pnlSOFDesc
                .setBackground(UIManager.getDefaults().getColor("Panel.background"));
        this.pnlSOFDesc
                .setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.pnlSOFDesc.setText(
                "The SOF file represents the FPGA programming file for the hardware system. "
                        + "If it is specified here, then the Monitor Program can be used to download this "
                        + "programming file onto the board. Otherwise, the system will need to be downloaded "
                        + "using some other method (for example, by using Quartus II).");
        this.pnlSOFDesc.setFocusable(false);
        this.pnlSOFDesc.setOpaque(false);
        this.scrollSOFDesc.setViewportView(this.pnlSOFDesc);

        this.cmbSelectPreloader.setToolTipText("");

        this.jLabel1.setText("Preloader");

        final javax.swing.GroupLayout pnlSystemDetailsLayout = new javax.swing.GroupLayout(
                this.pnlSystemDetails);
        this.pnlSystemDetails.setLayout(pnlSystemDetailsLayout);
        pnlSystemDetailsLayout.setHorizontalGroup(pnlSystemDetailsLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(pnlSystemDetailsLayout.createSequentialGroup().addContainerGap()
                        .addGroup(pnlSystemDetailsLayout
                                .createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                                        pnlSystemDetailsLayout.createSequentialGroup()
                                                .addComponent(this.txtSysInfoFile)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.btnSysInfoFileBrowse))
                                .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                                        .addComponent(this.txtSOF)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(this.btnSOFBrowse))
                                .addComponent(this.scrollSOFDesc,
                                        javax.swing.GroupLayout.PREFERRED_SIZE, 0,
                                        Short.MAX_VALUE)
                                .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                                        .addGroup(pnlSystemDetailsLayout
                                                .createParallelGroup(
                                                        javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(this.lblSysInfoFile)
                                                .addComponent(this.lblSOF)
                                                .addComponent(this.jLabel1))
                                        .addGap(0, 0, Short.MAX_VALUE))
                                .addComponent(this.cmbSelectPreloader, 0,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE))
                        .addContainerGap()));
        pnlSystemDetailsLayout.setVerticalGroup(pnlSystemDetailsLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                        .addComponent(this.lblSysInfoFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlSystemDetailsLayout
                                .createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(this.txtSysInfoFile,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(this.btnSysInfoFileBrowse))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.lblSOF)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlSystemDetailsLayout
                                .createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(this.txtSOF,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(this.btnSOFBrowse))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.scrollSOFDesc,
                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.jLabel1).addGap(5, 5, 5)
                        .addComponent(this.cmbSelectPreloader,
                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)));

        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Both panels stretch to the card's width, and the title strip spans it edge to edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(this.lblSystemTitle,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup().addContainerGap()
                                .addGroup(layout
                                        .createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(this.pnlSelectSystem,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(this.pnlSystemDetails,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE))
                                .addContainerGap()));
        // The title strip is fixed at 33 pixels tall, the selection panel takes its preferred
        // height and the details panel fills the remaining space.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(this.lblSystemTitle,
                                        javax.swing.GroupLayout.PREFERRED_SIZE, 33,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.pnlSelectSystem,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.pnlSystemDetails,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE)));
    }// </editor-fold>//GEN-END:initComponents

}
