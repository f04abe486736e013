/*
 * Lets the user pick a linker-section preset (Custom, Basic or Exceptions) and edit the sections
 * shown in a LinkerSectionsView. populateFieldsInternal loads the project's sections and then
 * selects a preset. validateLinkerSectionsMode either keeps the loaded sections or fills the view
 * with defaults built from the project's CPU. Edits in the view go through setModeToCustom and
 * updateFieldValidity. The flags sectionsWereUpdate and forcedSectionUpdate decide whether the
 * back and tab checks ask for confirmation and whether updateProject writes new sections.
 * trackedType holds the preset last applied and is the type passed when the sections are read
 * back.
 */
package monitor.project.ui.cards;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import monitor.project.Project;
import monitor.project.program.LinkerSections;
import monitor.project.program.LinkerSections.Type;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramType;
import monitor.project.ui.ProjectDialog;
import monitor.project.ui.ProjectDialogCard;
import monitor.project.ui.linkerinfo.LinkerSectionsView;
import monitor.systeminfo.ProcessorComponent;

public class MemorySettingsCard extends ProjectDialogCard {

	/**
	 * Preset last applied to the view, or Custom after an edit. Selecting a type equal to it is
	 * ignored, and null means no preset has been applied since the last populate.
	 */
	private LinkerSections.Type trackedType = null;
	/**
	 * Set when the view holds sections that differ from the project's: defaults were loaded or a
	 * field was edited. It is cleared when the loaded sections are shown again. updateProject
	 * writes nothing while it is false.
	 */
	private boolean sectionsWereUpdate;
	/**
	 * True when the loaded project had no sections, so defaults had to be inserted. backBtnCheck
	 * then keeps them without asking the user.
	 */
	private boolean forcedSectionUpdate;

	private JComboBox<LinkerSections.Type> cmbLinkerSectionsMode;
	private JLabel lblLinkerSectionsMode;
	private JLabel lblSystemParametersTitle3;
	private LinkerSectionsView linkerSectionsView;
	private JPanel pnlMemoryOptions;
	private JTextPane pnlMemoryOptionsDesc;
	private JScrollPane scrollMemoryOptionsDesc;

	public MemorySettingsCard(ProjectDialog parentProjectDialog, int cardID) {
		super(parentProjectDialog, cardID);

		initComponents();

		// Init default linker section modes
		cmbLinkerSectionsMode.addItem(LinkerSections.Type.Custom);
		cmbLinkerSectionsMode.addItem(LinkerSections.Type.Basic);
		cmbLinkerSectionsMode.addItem(LinkerSections.Type.Exceptions);

		// The listener is attached after the items are added. Adding the first item to an empty
		// combo box selects it, and a listener already in place would run validation before any
		// project was populated.
		cmbLinkerSectionsMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				// Each selection change fires DESELECTED for the old item as well as SELECTED for
				// the new one; the validator ignores the former.
				validateLinkerSectionsMode(evt.getStateChange());
			}
		});
	}

	@Override
	public String getName() {
		return "Memory Settings";
	}

	@Override
	public void reInitialize() {
		super.reInitialize();

		// Fields were cleared, so no sections were updated
		sectionsWereUpdate = false;
	}

	@Override
	protected void populateFieldsInternal(Project project) {
		// Shows the loaded sections first; the validation below may replace them with defaults.
		linkerSectionsView.update(project);

		// Cleared so the preset chosen below counts as new. If setSelectedItem changes the
		// selection, the listener validates at once, and the explicit call afterwards returns
		// early because the type now equals trackedType. If the item was already selected, no
		// event fires and the explicit call does the work.
		trackedType = null;
		sectionsWereUpdate = false;

		// Setup the currently loaded Linker Sections update mode
		LinkerSections sections = project.program.linkerSections;

		forcedSectionUpdate = false;
		if (sections.size() == 0) forcedSectionUpdate = true;

		// Example: loaded type Custom with 0 sections selects Basic, so defaults are generated.
		// Custom with 3 sections keeps Custom.
		boolean invalidCustomSections = (sections.size() == 0) && (sections.type == Type.Custom);

		// Fall back to Basic when the loaded sections are empty custom sections or have no type.
		// Otherwise, populate it with the type defined from the loaded project.
		if (invalidCustomSections || sections.type == null) {
			cmbLinkerSectionsMode.setSelectedItem(Type.Basic);
		} else {
			// Selecting Custom makes validateLinkerSectionsMode return without touching the view.
			// The loaded custom sections therefore stay, and trackedType stays null.
			cmbLinkerSectionsMode.setSelectedItem(sections.type);
		}

		// "Trick" calling the validate callback as if the user triggered it
		validateLinkerSectionsMode(ItemEvent.SELECTED);
	}

	/**
	 * Method called whenever a text field entry in the Linker Sections View is modified.
	 */
    public void setModeToCustom() {
		// When a field is modified, set the linker section mode to Custom.
		trackedType = Type.Custom;
		// trackedType is set before selecting, so the listener's early return for Custom leaves
		// the view as edited. updateProject then tags the sections as Custom.
		cmbLinkerSectionsMode.setSelectedItem(trackedType);
    }

	public void updateFieldValidity(boolean namesAreValid, boolean rangesAreValid) {
		// The sections were modified
		sectionsWereUpdate = true;

		// The non-short-circuit & evaluates both flags and gives the same result as &&.
		cardIsValid = namesAreValid & rangesAreValid;
		if (!(namesAreValid & rangesAreValid)) {
			String msg = "";

			if (!namesAreValid) {
				msg += "Different sections cannot have the same name. ";
			}

			if (!rangesAreValid) {
				msg += "Section's address ranges cannot overlap.";
			}

			// With both flags false, the two sentences are joined into one message. The message is
			// keyed by linkerSectionsView, so the removeMessage call on the valid branch clears
			// it.
			parentProjectDialog.addMessage(msg, ProjectDialog.MessageItem.MessageType.ERROR,
					linkerSectionsView, cardID);
		} else {
			parentProjectDialog.removeMessage(linkerSectionsView);
		}

		validateCard();
	}

	@Override
	protected void validateCardInternal() {
		// Validity is set directly in updateFieldValidity, so there is nothing to recompute here.
		return;
	}

	@Override
	public boolean isCardValid() {
		ProgramType type = parentProjectDialog.getProject().program.type;
		// A program with no type is treated as needing linker sections.
		boolean requiresMemorySettings = (type != null) ? type.requiresLinkerSections() : true;
		// A program type that does not require sections makes the card valid even when the
		// sections themselves are invalid.
		return (cardIsValid | !requiresMemorySettings);
	}

	@Override
	public int backBtnCheck() {
		// Returns NO_OPTION when nothing changed and YES_OPTION when defaults were forced.
		// Otherwise it returns the user's answer, which may also be CANCEL_OPTION or
		// CLOSED_OPTION.
		if (!sectionsWereUpdate) {
			// PASS: Fields were not updated
			return JOptionPane.NO_OPTION;
		} else if (forcedSectionUpdate) {
			// PASS: Fields were forced
			return JOptionPane.YES_OPTION;
		} else {
			// Fields were modified by the user, so confirm
			int response = JOptionPane.showConfirmDialog(this,
				"The linker sections have been modified. Do you want keep these changes?",
				parentProjectDialog.getTitle(),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
			);
			return response;
		}
	}

	@Override
	public int tabChangeCheck() {
		// Unlike backBtnCheck, this has no shortcut for forced defaults, so any update prompts the
		// user.
		if (!sectionsWereUpdate) {
			// PASS: Fields were not updated
			return JOptionPane.NO_OPTION;
		} else {
			// Fields were modified by the user, so confirm
			return JOptionPane.showConfirmDialog(this,
				"The linker section have been modified. Do you want keep these changes?",
				parentProjectDialog.getTitle(),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
			);
		}
	}

	@Override
	public Project updateProject(Project curProject) {
		// We only apply modifications if the user actually specified a modification
		if (!sectionsWereUpdate) {
			return curProject;
		}

		// Alter the linker sections of the program
		LinkerSections newSections = linkerSectionsView.getLinkerSections(trackedType);
		// The sections come from the view tagged with trackedType. The program and project update
		// methods produce the returned project.
		Program newProgram = curProject.program.update(newSections);
		return curProject.update(newProgram);
	}

	private void validateLinkerSectionsMode(int stateChange) {
		// Only SELECTED events carry the newly chosen item.
		if (stateChange != ItemEvent.SELECTED) return;

		LinkerSections.Type type = (LinkerSections.Type)cmbLinkerSectionsMode.getSelectedItem();
		// Custom never loads sections. Reselecting the tracked type is skipped so the view's
		// current contents are not discarded.
		if (type == LinkerSections.Type.Custom || type == trackedType) {
			return;
		}

		Project project = getProject();

		// A sample program's preset is fixed. Putting trackedType back fires the listener again,
		// which returns early because the type then equals trackedType.
		if (project.program.isSampleProgram() && type != project.program.sampleProgram.linkerSectionType) {
			Object[] options = { "OK" };
		    JOptionPane.showOptionDialog(this,
		        "The currently selected sample program's linker section mode cannot be modified.\n",
		        parentProjectDialog.getTitle(),
		        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
		        null, options, options[0]);

		    // Make sure we stay on our current mode
		    cmbLinkerSectionsMode.setSelectedItem(trackedType);
		    return;
		}

		LinkerSections sections = project.program.linkerSections;

		// If the selected type matches the loaded sections and there are sections, reuse them
		if ((type == sections.type) && (sections.size() > 0)) {
			// The shown sections match what is saved, so there is nothing to write.
			linkerSectionsView.update(project.program.linkerSections);
			sectionsWereUpdate = false;
		}
		// Otherwise, add default sections for the selected type
		else {
			ProcessorComponent cpu = project.system.cpu;
			LinkerSections defaultSections = LinkerSections.create(cpu, type);
			linkerSectionsView.update(defaultSections);
			// Generated defaults are not yet in the project, so they must be written by
			// updateProject.
			sectionsWereUpdate = true;
		}

		trackedType = type;
		// The card's valid state is re-checked after the view has been updated.
		validateCard();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

        lblSystemParametersTitle3 = new JLabel();
        pnlMemoryOptions = new JPanel();
        scrollMemoryOptionsDesc = new JScrollPane();
        pnlMemoryOptionsDesc = new JTextPane();
        lblLinkerSectionsMode = new JLabel();
        cmbLinkerSectionsMode = new JComboBox<LinkerSections.Type>();
        // The view is constructed with a reference to this card.
        linkerSectionsView = new LinkerSectionsView(this);

        lblSystemParametersTitle3.setBackground(new Color(255, 255, 255));
        lblSystemParametersTitle3.setFont(new Font("Tahoma", Font.BOLD, 18));
        lblSystemParametersTitle3.setText(" Specify program memory settings");
        lblSystemParametersTitle3.setBorder(BorderFactory.createEtchedBorder());
        lblSystemParametersTitle3.setOpaque(true);

        pnlMemoryOptions.setBorder(BorderFactory.createTitledBorder("Memory options"));

        scrollMemoryOptionsDesc.setViewportBorder(BorderFactory.createEtchedBorder());

        pnlMemoryOptionsDesc.setEditable(false);
        // Uses the look-and-feel panel colour so the read-only description blends into the panel.
        pnlMemoryOptionsDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        pnlMemoryOptionsDesc.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlMemoryOptionsDesc.setText("Here you can specify section names and their start and end addresses. These sections will be used by the linker to place code and data at the specified addresses. To ensure correct use of the section names by the linker, the names must match those identified by the assembler directives, such as .text.");
        pnlMemoryOptionsDesc.setFocusable(false);
        pnlMemoryOptionsDesc.setOpaque(false);

        scrollMemoryOptionsDesc.setViewportView(pnlMemoryOptionsDesc);

        lblLinkerSectionsMode.setText("Linker Section Presets:");

        GroupLayout pnlMemoryOptionsLayout = new GroupLayout(pnlMemoryOptions);
        pnlMemoryOptions.setLayout(pnlMemoryOptionsLayout);
        pnlMemoryOptionsLayout.setHorizontalGroup(
            pnlMemoryOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlMemoryOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlMemoryOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(linkerSectionsView, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 567, Short.MAX_VALUE)
                    .addComponent(scrollMemoryOptionsDesc, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlMemoryOptionsLayout.createSequentialGroup()
                        .addComponent(lblLinkerSectionsMode)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cmbLinkerSectionsMode, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        pnlMemoryOptionsLayout.setVerticalGroup(
            pnlMemoryOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlMemoryOptionsLayout.createSequentialGroup()
                .addComponent(scrollMemoryOptionsDesc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlMemoryOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cmbLinkerSectionsMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblLinkerSectionsMode))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(linkerSectionsView, GroupLayout.PREFERRED_SIZE, 282, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The title bar spans the full width, and the options panel is inset by container gaps.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblSystemParametersTitle3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlMemoryOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        // The trailing container gap takes up any extra height, keeping the title and options at
        // the top.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblSystemParametersTitle3, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pnlMemoryOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

}
