/*
 * Swing card for a project dialog where the user picks a program type from the project's
 * architecture and, optionally, a sample program of that type from the project's sample system.
 * populateFieldsInternal copies the project's state into the widgets, and a combo selection runs
 * validateProgramType. That method sets the validity flag, shows the type description and refills
 * the sample list filtered by type. validateCardInternal reports the flag, and updateProject
 * writes back either the chosen sample program or the bare type. The architecture and sample
 * system last seen are cached by reference, so widgets are rebuilt only when the project points at
 * different objects.
 */
package monitor.project.ui.cards;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import monitor.architecture.Architecture;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.project.Project;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeSelect;
import monitor.project.ui.NewProjectWizardDialog;
import monitor.project.ui.ProjectDialog;
import monitor.project.ui.ProjectDialogCard;

@SuppressWarnings("serial")
public class ProgTypeCard extends ProjectDialogCard {
	/**
	 * Backs the sample list and holds only samples whose program type is the one currently
	 * selected in the combo; validateProgramType refills it.
	 */
	private final DefaultListModel<SampleProgram> sampleProgramListModel;
	/**
	 * Architecture whose program types currently fill the combo, compared by reference so the
	 * combo is rebuilt only when the project's architecture object changes.
	 */
	private Architecture trackedArch = null;
	/**
	 * Sample system that validateProgramType draws samples from; a change of reference makes
	 * populateFieldsInternal force a refill.
	 */
	private SampleSystem trackedSampleSystem = null;
	/**
	 * Outcome of the last validateProgramType run: true only once a real type, not the
	 * placeholder, is selected.
	 */
	private boolean fieldProgramTypeIsValid = false;
	private JCheckBox chkSampleProgram;
	private JComboBox<ProgramType> cmbProgramType;
	private JLabel lblProgType;
	private JLabel lblProgTypeTitle;
	private JList<SampleProgram> lstSampleProgram;
	private JPanel pnlSampleProgram;
	private JScrollPane scrollProgTypeDesc;
	private JScrollPane scrollSampleProgram;
	private JScrollPane scrollSampleProgramDesc;
	private JScrollPane scrollSampleProgramDetails;
	private JTextPane txtProgTypeDesc;
	private JTextArea txtSampleProgramDesc;
	private JTextArea txtSampleProgramDetails;

	
	/**
	 * initComponents must run first because it creates every widget that the later lines configure
	 * and attach listeners to.
	 */
	public ProgTypeCard(ProjectDialog parentProjectDialog, int cardID) {
		super(parentProjectDialog, cardID);
		initComponents();
		sampleProgramListModel = new DefaultListModel<>();
		lstSampleProgram.setModel(sampleProgramListModel);
		
		// Stays disabled until validateProgramType finds at least one matching sample while inside
		// the new-project wizard.
		chkSampleProgram.setEnabled(false);
		
		setRenderers();
		
		/* Wire up listeners */
		cmbProgramType.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				validateProgramType(evt.getStateChange());
			}
		});
		
		chkSampleProgram.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				chkSampleProgramChanged();
			}
		});
		
		lstSampleProgram.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				updateSampleProgramText();
			}
		});
		
		/* Disable controls if not called from wizard dialog */
		if ( !(parentProjectDialog instanceof NewProjectWizardDialog)) {
			chkSampleProgram.setEnabled(false);
			cmbProgramType.setEnabled(false);
		}
	}
	
	@Override
	public String getName() {
		return "Program Type";
	}

	@Override
	protected void populateFieldsInternal(Project project) {
		// Must be computed before the field is overwritten on the next line.
		boolean newSampleSystem = trackedSampleSystem != project.system.sampleSystem;
		
		trackedSampleSystem = project.system.sampleSystem;
		
		/* Re-populate the program type combo with the architecture's program types */
		if (trackedArch != project.arch) {
			cmbProgramType.removeAllItems();
			cmbProgramType.addItem(ProgramTypeSelect.INSTANCE);
			if (project.arch != null) {
				for (ProgramType progType : project.arch) {
					cmbProgramType.addItem(progType);
				}
			}
			trackedArch = project.arch;
		}
		
		/* Set the program type to the value in the project */
		if (project.program != null && project.program.type != null) {
			ProgramType programType = (ProgramType) cmbProgramType.getSelectedItem();
			if ( !project.program.compareType(programType) ) {
				for (int i = 0; i < cmbProgramType.getItemCount(); i++) {
					ProgramType progType = cmbProgramType.getItemAt(i);
					if (project.program.compareType(progType)) {
						cmbProgramType.setSelectedIndex(i);
						break;
					}
				}
			} else if (newSampleSystem) {
				validateProgramType(ItemEvent.SELECTED);
			}
			
			// Must come after the type is settled, because validateProgramType unchecks the
			// checkbox. The sample is selected only if the freshly filtered list holds it.
			SampleProgram sampleProgram = project.program.sampleProgram;
			if (sampleProgram != null) {
				chkSampleProgram.setSelected(true);
				if (sampleProgramListModel.contains(sampleProgram)) {
					lstSampleProgram.setSelectedValue(sampleProgram, true);
				}
			}
		} else {
			// Project has no program or no type yet, so the card falls back to the invalid
			// placeholder.
			cmbProgramType.setSelectedItem(ProgramTypeSelect.INSTANCE);
		}
	}

	@Override
	protected void validateCardInternal() {
		cardIsValid = fieldProgramTypeIsValid;
	}

	@Override
	public Project updateProject(Project project) {
		ProgramType programType = (ProgramType) cmbProgramType.getSelectedItem();
		boolean useSampleProgram = chkSampleProgram.isSelected();
		if (useSampleProgram) {
			SampleProgram sampleProgram = lstSampleProgram.getSelectedValue();
			return project.update(sampleProgram);
		} else {
			return project.update(programType);
		}
	}
	
	/**
	 * Combo items are drawn with the dialog's shared renderer instead of the default one.
	 */
	private void setRenderers() {
		cmbProgramType.setRenderer(new ProjectDialog.ComboBoxListRenderer());
	}
	
	/**
	 * Only SELECTED events proceed. Each run first resets validity and unchecks and disables the
	 * sample checkbox, so a sample chosen for an earlier type is not carried over. Example: a
	 * sample system with three samples, two of type A, and the user picks A. The list then holds
	 * those two, the first is selected and, in the wizard, the checkbox is enabled. The user must
	 * still tick it to include a sample.
	 */
	private void validateProgramType(int stateChange) {
		if (stateChange != ItemEvent.SELECTED) {
			return;
		}
		fieldProgramTypeIsValid = false;
		
		// Unchecking fires chkSampleProgramChanged, which hides the sample panel.
		chkSampleProgram.setEnabled(false);
		chkSampleProgram.setSelected(false);
		
		ProgramType programType = (ProgramType) cmbProgramType.getSelectedItem();
		// The placeholder's description is shown too, before the validity check.
		txtProgTypeDesc.setText(programType.description);
		
		if (programType != ProgramTypeSelect.INSTANCE) {
			fieldProgramTypeIsValid = true;
			
			/* FIXME: determine if the user should be allowed to proceed if no sample program exists. */
			if (trackedSampleSystem != null) {
				sampleProgramListModel.removeAllElements();
				List<SampleProgram> samplePrograms = trackedSampleSystem.getSamplePrograms();
				for (SampleProgram sampleProg : samplePrograms) {
					// Types are matched by reference here, unlike the compareType matching used
					// when restoring the combo from the project.
					if (sampleProg.program.type == programType) { // only add samples for this program type
						sampleProgramListModel.addElement(sampleProg);
					}
				}
				// enable usage of sample programs only if sample programs exist
				if (!sampleProgramListModel.isEmpty() && parentProjectDialog instanceof NewProjectWizardDialog) {
					// Selecting index 0 fires the list listener, which fills the description and
					// details text for that sample.
					lstSampleProgram.setSelectedIndex(0);
					chkSampleProgram.setEnabled(true);
				}
			}
		}
		// Runs on every SELECTED event, including the placeholder, so the card's validity is
		// recomputed either way.
		validateCard();
	}
	
	/**
	 * The sample panel is visible exactly while the checkbox is checked.
	 */
	private void chkSampleProgramChanged() {
		boolean useSampleProgram = chkSampleProgram.isSelected();
		pnlSampleProgram.setVisible(useSampleProgram);
	}
	
	/**
	 * Selection becomes null when the list model is cleared; the early return then leaves the
	 * previous sample's text in place.
	 */
	private void updateSampleProgramText() {
		SampleProgram sampleProgram = lstSampleProgram.getSelectedValue();
		if (sampleProgram == null) {
			return;
		}
		txtSampleProgramDesc.setText(sampleProgram.sampleText.description);
		txtSampleProgramDetails.setText(sampleProgram.sampleText.details);
	}
	
	
	/**
	 * Creates every widget and lays them out with GroupLayout: a title bar, the type row, a
	 * read-only description pane, the checkbox, and the sample panel with the list beside the
	 * description and details areas.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		lblProgType = new javax.swing.JLabel();
        lblProgTypeTitle = new javax.swing.JLabel();
        cmbProgramType = new javax.swing.JComboBox<ProgramType>();
        pnlSampleProgram = new javax.swing.JPanel();
        scrollSampleProgram = new javax.swing.JScrollPane();
        lstSampleProgram = new javax.swing.JList<SampleProgram>();
        scrollSampleProgramDetails = new javax.swing.JScrollPane();
        txtSampleProgramDetails = new javax.swing.JTextArea();
        scrollSampleProgramDesc = new javax.swing.JScrollPane();
        txtSampleProgramDesc = new javax.swing.JTextArea();
        scrollProgTypeDesc = new javax.swing.JScrollPane();
        txtProgTypeDesc = new javax.swing.JTextPane();
        chkSampleProgram = new javax.swing.JCheckBox();

        lblProgType.setText("Program Type:");

        lblProgTypeTitle.setBackground(new java.awt.Color(255, 255, 255));
        lblProgTypeTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblProgTypeTitle.setText(" Specify a program type");
        lblProgTypeTitle.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        lblProgTypeTitle.setOpaque(true);

        pnlSampleProgram.setBorder(javax.swing.BorderFactory.createTitledBorder("Select a sample program"));

        scrollSampleProgram.setViewportView(lstSampleProgram);

        txtSampleProgramDetails.setEditable(false);
        txtSampleProgramDetails.setColumns(20);
        txtSampleProgramDetails.setLineWrap(true);
        txtSampleProgramDetails.setRows(5);
        txtSampleProgramDetails.setWrapStyleWord(true);
        scrollSampleProgramDetails.setViewportView(txtSampleProgramDetails);

        txtSampleProgramDesc.setEditable(false);
        txtSampleProgramDesc.setColumns(20);
        txtSampleProgramDesc.setLineWrap(true);
        txtSampleProgramDesc.setRows(3);
        txtSampleProgramDesc.setWrapStyleWord(true);
        scrollSampleProgramDesc.setViewportView(txtSampleProgramDesc);

        javax.swing.GroupLayout pnlSampleProgramLayout = new javax.swing.GroupLayout(pnlSampleProgram);
        pnlSampleProgram.setLayout(pnlSampleProgramLayout);
        pnlSampleProgramLayout.setHorizontalGroup(
            pnlSampleProgramLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSampleProgramLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollSampleProgram, javax.swing.GroupLayout.PREFERRED_SIZE, 168, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSampleProgramLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(scrollSampleProgramDetails, javax.swing.GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                    .addComponent(scrollSampleProgramDesc, javax.swing.GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlSampleProgramLayout.setVerticalGroup(
            pnlSampleProgramLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSampleProgramLayout.createSequentialGroup()
                .addGroup(pnlSampleProgramLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, pnlSampleProgramLayout.createSequentialGroup()
                        .addComponent(scrollSampleProgramDesc, javax.swing.GroupLayout.PREFERRED_SIZE, 62, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollSampleProgramDetails, javax.swing.GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE))
                    .addComponent(scrollSampleProgram, javax.swing.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE))
                .addContainerGap())
        );

        scrollProgTypeDesc.setOpaque(false);

        // The description pane takes the panel background and is non-opaque, so it reads like a
        // label rather than an input field.
        txtProgTypeDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        txtProgTypeDesc.setEditable(false);
        txtProgTypeDesc.setOpaque(false);
        scrollProgTypeDesc.setViewportView(txtProgTypeDesc);

        // Starts checked so the sample panel begins visible; listeners are attached later in the
        // constructor, so this does not fire chkSampleProgramChanged.
        chkSampleProgram.setSelected(true);
        chkSampleProgram.setText("Include a sample program with the project");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(lblProgTypeTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblProgType)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbProgramType, 0, 524, Short.MAX_VALUE))
                    .addComponent(chkSampleProgram)
                    .addComponent(pnlSampleProgram, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollProgTypeDesc, javax.swing.GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblProgTypeTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProgType)
                    .addComponent(cmbProgramType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollProgTypeDesc, javax.swing.GroupLayout.PREFERRED_SIZE, 82, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chkSampleProgram)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSampleProgram, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
		
	}

}
