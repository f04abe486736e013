package monitor.project.ui.cards;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import monitor.Util;
import monitor.architecture.armA9.program.types.ArmA9ProgramTypeBinary;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptions;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeNone;
import monitor.project.ui.ProjectDialog;
import monitor.project.ui.ProjectDialogCard;

/**
 * This card configures the settings for the program.
 */
public class ProgSettingsCard extends ProjectDialogCard
{
    /*
    ========================================================
    Members
    ========================================================
     */
    /** Dialog for choosing program files and Tcl scripts */
    private final JFileChooser fileChooser;
    
    /** Key object for the Thumb code error message */
    private FileExtensionFilter elfSrecExtensionFilter;
    
    /** File extension filter for Tcl scripts */
    private final FileExtensionFilter tclExtensionFilter;
    
    /** Data model for source files list component */
    private final DefaultListModel<ProgramFiles.ProgramFile> sourceFilesListModel;
    
    /** Programs Tab message for the first source file listing usage */
    private static final String STR_FIRST_SOURCE_MSG = "First source file is used to determine the name of the binary program file.";
    
    /** Programs Tab message for the sample program source and header files in the file list */
    private static final String STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG = "Source files highlighted in blue are sample program files, which will be created in the project directory.";
    
    /** Type of the program being configured */
    private ProgramType programType;
    
    /** Project directory */
    private String projectPath;
    
    /** Flag indicating if the field has been validated */
    private boolean fieldFileListIsValid;
    
    /** Flag indicating if the field has been validated */
    private boolean fieldStartSymbolIsValid;
    
    /** Flag indicating if the field has been validated */
    private boolean fieldCompilerFlagsIsValid;
    
    /** Flag indicating if the field has been validated */
    private boolean fieldLinkerFlagsIsValid;
    
    /** Flag indicating if the field has been validated */
    private boolean fieldBSPTclIsValid;
    
    /*
    ========================================================
    Swing Elements
    ========================================================
     */
    /** 'Add' button */
    private JButton btnAdd;
    
    /** 'BSP Tcl Browse' button */
    private JButton btnBSPTclBrowse;
    
    /** 'Down' button */
    private JButton btnDown;
    
    /** 'Remove' button */
    private JButton btnRemove;
    
    /** 'Up' button */
    private JButton btnUp;
    
    /** 'Emulate unimplemented instructions' checkbox */
    private JCheckBox chkEmulateUnimpInst;
    
    /** 'Use small C library' checkbox */
    private JCheckBox chkUseSmallCLib;
    
    /** 'BSP settings Tcl script' label */
    private JLabel lblBSPTcl;
    
    /** 'Compiler flags' label */
    private JLabel lblCompilerFlags;
    
    /** 'Linker flags' label */
    private JLabel lblLinkerFlags;
    
    /** 'Specify program details' title label */
    private JLabel lblProgramDetailsTitle;
    
    /** 'Source files' title label */
    private JLabel lblSourceFilesTitleMsg;
    
    /** 'Start symbol' label */
    private JLabel lblStartSymbol;
    
    /** 'Source files' list */
    private JList<ProgramFiles.ProgramFile> lstSourceFiles;
    
    /** 'Program options' panel */
    private JPanel pnlProgramOptions;
    
    /** 'Source files' panel */
    private JPanel pnlSourceFiles;
    
    /** 'Source files' list scroll pane */
    private JScrollPane scrollSourceFiles;
    
    /** 'BSP settings Tcl script' field */
    private JTextField txtBSPTcl;
    
    /** 'Compiler flags' field */
    private JTextField txtCompilerFlags;
    
    /** 'Linker flags' field */
    private JTextField txtLinkerFlags;
    
    /** 'Start symbol' field */
    private JTextField txtStartSymbol;
    
    /*
    ========================================================
    Static Members
    ========================================================
     */
    /** GCC compiler flags that are disallowed */
    private static final String[] DISALLOWED_COMPILER_FLAGS = {"-mthumb"};
    
    /** Flag indicating if the file list has already been checked for Thumb code */
    private boolean verifiedNOThumbCode;
    
    /*
    ========================================================
    Constructors
    ========================================================
    */
    /**
     * Constructor.
     * @param parentProjectDialog - Parent project dialog
     * @param cardID - ID number for this card
     */
    public ProgSettingsCard(
            ProjectDialog parentProjectDialog,
            int cardID)
    {
        // initComponents must run before the components are configured and given listeners below.
        super(parentProjectDialog, cardID);
        
        // Initialize Swing components
        initComponents();
        
        // Initialize file chooser and extension filters
        fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setApproveButtonText("Select");
        tclExtensionFilter = new FileExtensionFilter("Tcl script files (*.tcl)", "tcl");
        
        // Initialize source files list data model
        sourceFilesListModel = new DefaultListModel<>();
        // The model is installed before its listener is added. Every later add, remove or move
        // revalidates the file list, including each element added during populate.
        lstSourceFiles.setModel(sourceFilesListModel);
        lstSourceFiles.setCellRenderer(new SourceFilesListRenderer());
        
        // Initialize field states
        pnlProgramOptions.setVisible(false);
        
        // Revalidate the source files whenever the file list changes
        sourceFilesListModel.addListDataListener(new ListDataListener()
        {
            @Override
            public void contentsChanged(ListDataEvent e)
            {
                // Any change to the list contents revalidates the source files.
                validateSourceFiles();
            }
            
            @Override
            public void intervalAdded(ListDataEvent e)
            {
                validateSourceFiles();
            }
            
            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                validateSourceFiles();
            }
        });
        
        // Revalidate the fields whenever their text changes
        txtStartSymbol.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                validateStartSymbol();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                validateStartSymbol();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                validateStartSymbol();
            }
        });
        txtCompilerFlags.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                validateCompilerFlags();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                validateCompilerFlags();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                validateCompilerFlags();
            }
        });
        txtLinkerFlags.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                validateLinkerFlags();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                validateLinkerFlags();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                validateLinkerFlags();
            }
        });
        txtBSPTcl.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                validateBSPTclFilename();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                validateBSPTclFilename();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                validateBSPTclFilename();
            }
        });
        
        // Initialize button callbacks
        btnAdd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnAdd();
            }
        });
        btnRemove.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnRemove();
            }
        });
        btnDown.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // Up and Down share one handler; the event source tells it which direction to
                // move.
                btnUpDown(evt.getSource());
            }
        });
        btnUp.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnUpDown(evt.getSource());
            }
        });
        btnBSPTclBrowse.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnBSPTclBrowse();
            }
        });
    }
    
    /*
    ========================================================
    Methods
    ========================================================
    */
    @Override
    public String getName()
    {
        return "Program Settings";
    }
    
    /**
     * Populate the fields in this component with the specified project information.
     * @param project - Project object
     */
    @Override
    protected void populateFieldsInternal(Project project)
    {
        boolean hasSampleFiles = false;
        
        Program program = project.program;
        programType = program.type;
        
        // Store project path
        projectPath = project.path;
        // Update the field visibility
        if(program.options != null)
        {
            pnlProgramOptions.setVisible(true);
            // Each label and field is shown only when the program type uses it, so hidden fields
            // keep their text but cannot be edited.
            lblStartSymbol.setVisible(programType.usesStartSymbol());
            txtStartSymbol.setVisible(programType.usesStartSymbol());
            lblCompilerFlags.setVisible(programType.usesCompilerFlags());
            txtCompilerFlags.setVisible(programType.usesCompilerFlags());
            lblLinkerFlags.setVisible(programType.usesLinkerFlags());
            txtLinkerFlags.setVisible(programType.usesLinkerFlags());
            chkUseSmallCLib.setVisible(programType.usesSmallCLibrary());
            chkEmulateUnimpInst.setVisible(programType.usesEmulateUnimplInstructions());
            lblBSPTcl.setVisible(programType.usesBSPTclFile());
            txtBSPTcl.setVisible(programType.usesBSPTclFile());
            btnBSPTclBrowse.setVisible(programType.usesBSPTclFile());
        }
        else
        {
            pnlProgramOptions.setVisible(false);
        }
        // Start symbol can only be changed for Nios II processors
        txtStartSymbol.setEditable(project.arch instanceof NiosII);
        
        // Populate source files list
        sourceFilesListModel.removeAllElements();
        // Set before the loop below, so the validation triggered by each addElement does not run
        // readelf on files that come from the saved project.
        verifiedNOThumbCode = true; // Reset
        if(program.files != null)
        {
            for(ProgramFiles.ProgramFile file : program.files)
            {
                sourceFilesListModel.addElement(file);
                
                // Any entry whose source is not LOCAL counts as a sample file. Such entries are
                // shown in blue and cannot be removed.
                if(file.source != ProgramFiles.FileSource.LOCAL)
                    hasSampleFiles = true;
            }
        }
        
        // Populate program options
        ProgramOptions options = program.options;
        if(options != null)
        {
            txtStartSymbol.setText(options.startSymbol);
            txtCompilerFlags.setText(options.compilerFlags);
            txtLinkerFlags.setText(options.linkerFlags);
            chkUseSmallCLib.setSelected(options.useSmallCLibrary);
            chkEmulateUnimpInst.setSelected(options.emulateUnimplInstructions);
            txtBSPTcl.setText(options.bspTclFileName);
        }
        
        // Every validator runs here, so all field flags match the loaded project. This includes
        // fields that were not set above because options is null.
        validateSourceFiles();
        validateStartSymbol();
        validateCompilerFlags();
        validateLinkerFlags();
        validateBSPTclFilename();
        
        // Add sample files message if necessary
        parentProjectDialog.removeMessage(STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG);
        if(hasSampleFiles)
        {
            parentProjectDialog.addMessage(
                    STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG,
                    ProjectDialog.MessageItem.MessageType.INFO,
                    STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG,
                    cardID
            );
        }
        
        // Configure file chooser settings
        fileChooser.resetChoosableFileFilters();
        // The Tcl browse dialog replaces these filters, so they are set again each time the fields
        // are populated.
        fileChooser.setFileFilter(programType.getFileExtensionFilter());
        fileChooser.setDialogTitle("Select program files");
        // A type limited to one file gets single selection, which makes btnAdd fall back to
        // getSelectedFile.
        if(programType.fileLimit() == 1)
            fileChooser.setMultiSelectionEnabled(false);
        else
            fileChooser.setMultiSelectionEnabled(true);
        // Clears any earlier selection so the dialog does not preselect a file from a previous
        // project.
        fileChooser.setSelectedFile(new File(""));
        fileChooser.setCurrentDirectory(new File(project.path));
    }
    
    /**
     * Combines the validation states of all fields into the card state.
     */
    @Override
    protected void validateCardInternal()
    {
        // Update field states
        cardIsValid = fieldFileListIsValid;
        // Every field flag must be true; any single false flag keeps the whole card invalid.
        cardIsValid &= fieldStartSymbolIsValid;
        cardIsValid &= fieldCompilerFlagsIsValid & fieldLinkerFlagsIsValid;
        cardIsValid &= fieldBSPTclIsValid;
    }
    
    /**
     * Determine if the card is valid and ready to leave.
     * @return true if current field values are suitable, false if not
     */
    @Override
    public boolean isCardValid()
    {
        Program program = parentProjectDialog.getProject().program;
        // A program of type ProgramTypeNone makes the card valid whatever the field flags say. A
        // null program does not.
        boolean isNoProgram = program != null && program.type instanceof ProgramTypeNone;
        // The non-short-circuit '|' evaluates both operands; either one being true is enough.
        return cardIsValid | isNoProgram;
    }
    
    /**
     * Called when the user clicks a tab button and this card is displayed.
     * @return Always 0
     */
    @Override
    public int tabChangeCheck()
    {
        // This card never blocks a tab change.
        return 0;
    }
    
    /**
     * Retrieves the field values and saves them to the specified project.
     * @param project - Project object
     * @return Updated Project object
     */
    @Override
    public Project updateProject(Project project)
    {
        Project newProject = project;
        Program newProgram = newProject.program;
        String tclText;
        ProgramOptions newOptions;
        
        // Standardize path for BSP settings Tcl file
        tclText = Util.standardizePath(txtBSPTcl.getText(), true);
        newOptions = null;
        // Options are rebuilt only when the program already has an options object. The file list
        // below is always replaced, so newProgram.files must not be null.
        if(newProgram.options != null)
        {
            // In this call the emulate-instructions flag comes before the small-C-library flag,
            // which is the reverse of the on-screen order.
            newOptions = newProgram.options.update(
                txtStartSymbol.getText(), txtCompilerFlags.getText(), txtLinkerFlags.getText(),
                chkEmulateUnimpInst.isSelected(), chkUseSmallCLib.isSelected(), tclText
            );
            newProgram = newProgram.update(newOptions);
        }
        
        // Create new Files object
        ProgramFiles newFiles = newProgram.files.update(sourceFilesListModel);
        newProgram = newProgram.update(newFiles);
        
        newProject = newProject.update(newProgram);
        
        return newProject;
    }
    
    /**
     * Search for a file with the specified filename in the file list.
     * The file must match the whole filename string exactly.
     * 
     * @param filename  Absolute filename string to search for (case sensitive)
     * @return Returns true if the file is found, false otherwise
     */
    private boolean fileAlreadyExistsInFileList(String filename)
    {
        boolean fileExists;
        Object obj;
        String curFilename;
        
        // Search through list items
        for(int i=0; i<sourceFilesListModel.getSize(); i++)
        {
            curFilename = "";
            
            // Retrieve file entry object
            obj = sourceFilesListModel.getElementAt(i);
            // Entries that are neither ProgramFile nor String compare as the empty string.
            if(obj instanceof ProgramFiles.ProgramFile)
            {
                ProgramFiles.ProgramFile file = (ProgramFiles.ProgramFile)obj;
                curFilename = file.absolute;
            }
            else if(obj instanceof String)
                curFilename = (String)obj;
            
            // Compare current filename to specified file to search for
            if(curFilename.equals(filename))
            {
                fileExists = true;
                return fileExists;
            }
        }
        
        fileExists = false;
        return fileExists;
    }
    
    /**
     * Attempts to find a file having the specified file extension in the
     * file list.
     * @param extension Indicates extension to search for (excluding any leading
     * periods)
     * @return Returns the index of the file in the file list, or
     * -1, if no file is found.
     */
    private int findExtensionInSourceFileList(String extension)
    {
        String fileName;
        String curExtension;
        int lastDotIndex;
        
        for(int i=0; i<sourceFilesListModel.getSize(); i++)
        {
            // The entry's toString() text is used as its name, and only the part after the last
            // dot is compared.
            fileName = sourceFilesListModel.getElementAt(i).toString();
            
            lastDotIndex = fileName.lastIndexOf('.');
            
            if(lastDotIndex >= 0)
            {
                curExtension = fileName.substring(lastDotIndex);
                // The match is case-sensitive and includes the dot. With extension "gz",
                // "a.tar.gz" matches, while "tar.gz" never matches. The first matching index is
                // returned.
                if(curExtension.equals("." + extension))
                    return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Validates the source file list. Ensures that at least one source file is specified
     * if the program type requires files. For ARM binary programs, ELF/AXF files are also
     * checked for Thumb code.
     * Updates the error message.
     */
    public void validateSourceFiles()
    {
        fieldFileListIsValid = true;
        
        // An empty list is accepted for program types that do not require files.
        if(programType.requiresFiles() && sourceFilesListModel.isEmpty())
        {
            parentProjectDialog.addMessage(
                    "You must specify at least one source file for your program.",
                    ProjectDialog.MessageItem.MessageType.ERROR,
                    lstSourceFiles,
                    cardID
            );
            fieldFileListIsValid = false;
        }
        else
            parentProjectDialog.removeMessage(lstSourceFiles);
        
        // Make sure there's no Thumb code
        if(programType instanceof ArmA9ProgramTypeBinary)
        {
            // The readelf scan runs only while the flag is false. Loading a project sets it true
            // and adding a file sets it false, so only lists changed through 'Add' are scanned.
            // Files loaded from a saved project are not scanned.
            if(!verifiedNOThumbCode)
            {
                Object obj;
                String strFilename;
                boolean thumbDetected = false;
                for(int i=0; i<sourceFilesListModel.getSize(); i++)
                {
                    // The flag is set inside the loop, so it only becomes true once at least one
                    // entry has been scanned. An empty list leaves it false, and the next
                    // validation with files will still run the check.
                    verifiedNOThumbCode = true;
                    strFilename = "";
                    
                    // Retrieve file entry object
                    obj = sourceFilesListModel.getElementAt(i);
                    if(obj instanceof ProgramFiles.ProgramFile)
                    {
                        ProgramFiles.ProgramFile file = (ProgramFiles.ProgramFile)obj;
                        strFilename = file.absolute;
                    }
                    else if(obj instanceof String)
                        strFilename = (String)obj;

                    // The match is case-sensitive, so only lower-case .axf and .elf names are
                    // scanned.
                    if(strFilename.endsWith(".axf") || strFilename.endsWith(".elf"))
                    {
                        String[] readelfCommandArray = new String[3];

                        String extension = "";
                        // The readelf executable carries an .exe suffix only when the host OS name
                        // contains lower-case "windows".
                        if(Globals.gHost.osName.contains("windows"))
                            extension = ".exe";

                        readelfCommandArray[0] = "arm-altera-eabi-readelf"+extension;
                        readelfCommandArray[1] = "-s";
                        readelfCommandArray[2] = strFilename;
                        // The first three elements are copied into a longer array that adds a pipe
                        // through grep. Only output lines containing FUNC should then reach the
                        // loop below, so only function symbols are tested for odd addresses.
                        readelfCommandArray = new String[]{readelfCommandArray[0], readelfCommandArray[1],readelfCommandArray[2], "|", "grep", "FUNC"};
                        
                        try 
                        {
                            NiosIIShell shell = NiosIIShell.getShell(projectPath);
                            shell.executeCommand(readelfCommandArray, true);

                            String line;
                            String symbolValue;

                            // Captures the first non-blank token after a colon. In readelf -s
                            // output that is the symbol's Value column, e.g. "    12: 00000101
                            // 20 FUNC ..." yields "00000101".
                            Pattern ptrn = Pattern.compile(":\\s*(\\S+)");

                            while( (line = shell.stdOut.readLine()) != null)
                            {
                                // Reading stops at this marker line, which ends the command's
                                // output.
                                if(line.startsWith("Intel AMP end of output"))
                                    break;

                                // An odd function address indicates Thumb code
                                Matcher matcher = ptrn.matcher(line);
                                if(matcher.find())
                                {
                                    symbolValue = matcher.group(1);
                                    // The value is parsed as hexadecimal, so "00000101" is 0x101 =
                                    // 257, which is odd and counts as Thumb code. An even value
                                    // such as "00000100" (256) passes.
                                    if(Long.parseLong(symbolValue, 16) % 2 == 1)
                                    {
                                        fieldFileListIsValid = false;
                                        thumbDetected = true;
                                        parentProjectDialog.addMessage(
                                                "Selected file contains thumb code. Thumb mode is not supported by the Monitor Program.",
                                                ProjectDialog.MessageItem.MessageType.ERROR,
                                                elfSrecExtensionFilter,
                                                cardID
                                        );
                                    }
                                }
                            }
                        } 
                        catch (IOException ex) 
                        {
                            // A failed command is only logged. thumbDetected stays false for that
                            // file and the flag is already true, so the list is not scanned again
                            // until another file is added.
                            Logger.getLogger(ProgSettingsCard.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                // The Thumb message is cleared only when no file in this pass had an odd function
                // address. One odd symbol in any file keeps the error and the invalid state.
                if(!thumbDetected)
                    parentProjectDialog.removeMessage(elfSrecExtensionFilter);
            }
        }
        
        validateCard();
    }
    
    /**
     * Validates the start symbol.
     * Start symbol cannot be blank and must be a valid identifier.
     */
    public void validateStartSymbol()
    {
        fieldStartSymbolIsValid = true;
        
        // "_start" and "main2" pass. "2main", "my-start" and an empty field fail. Types without a
        // start symbol are always valid.
        if(programType.usesStartSymbol())
        {
            if(!txtStartSymbol.getText().matches("^[a-zA-Z_][a-zA-Z0-9_]*$"))
            {
                parentProjectDialog.addMessage(
                        "Invalid start symbol. Must begin with an underscore or a letter and can only contain underscores and alphanumeric characters.",
                        ProjectDialog.MessageItem.MessageType.ERROR,
                        txtStartSymbol,
                        cardID
                );
                fieldStartSymbolIsValid = false;
            }
            else
                parentProjectDialog.removeMessage(txtStartSymbol);
        }
        
        validateCard();
    }
    
    /**
     * Validates the compiler flags.
     * Certain flags are not allowed.
     */
    public void validateCompilerFlags()
    {
        fieldCompilerFlagsIsValid = true;
        
        // Determine if any disallowed flags are entered (anywhere in the string)
        int i;
        // i is declared outside the loop because, after the break, the error message below uses it
        // to name the offending flag.
        for(i = 0; i < DISALLOWED_COMPILER_FLAGS.length; i++)
        {
            // A flag is matched only as a whole space-separated word, including at the start. "-O2
            // -mthumb" and "-O2 -mthumb -g" are matched, but "-O2 -mthumb-interwork" is not.
            if((" " + txtCompilerFlags.getText()).contains(" " + DISALLOWED_COMPILER_FLAGS[i] + " ") ||
               (" " + txtCompilerFlags.getText()).endsWith(" " + DISALLOWED_COMPILER_FLAGS[i]))
            {
                fieldCompilerFlagsIsValid = false;
                break;
            }
        }
        
        // Text colour and message follow the flag: red text with an error message, or black text
        // with the message cleared.
        if(fieldCompilerFlagsIsValid)
        {
            txtCompilerFlags.setForeground(Color.BLACK);
            parentProjectDialog.removeMessage(txtCompilerFlags);
        }
        else
        {
            txtCompilerFlags.setForeground(Color.RED);
            parentProjectDialog.addMessage(
                    "You have entered unsupported flag: "+DISALLOWED_COMPILER_FLAGS[i],
                    ProjectDialog.MessageItem.MessageType.ERROR,
                    txtCompilerFlags,
                    cardID
            );
        }
        
        validateCard();
    }
    
    /**
     * Validates the linker flags.
     * Linker flags can be blank or any sequence of characters.
     */
    public void validateLinkerFlags()
    {
        // Linker flags are never rejected. This method only refreshes the card state.
        fieldLinkerFlagsIsValid = true;
        
        validateCard();
    }
    
    /**
     * Validates the BSP Tcl script filename.
     * The filename can be blank; otherwise it must name an existing file, either as given or
     * relative to the project folder.
     */
    public void validateBSPTclFilename()
    {
        fieldBSPTclIsValid = true;
        
        // For types without a BSP Tcl file the field stays valid whatever its text.
        if(programType.usesBSPTclFile())
        {
            String tclFileName = txtBSPTcl.getText();
            // Blank or whitespace-only text means no Tcl script and is valid.
            if(tclFileName != null && tclFileName.trim().length() > 0)
            {
                // Consider both absolute and relative paths
                // Validate absolute path first
                if(!Util.isFile(tclFileName))
                {
                    // Consider path relative to the project folder
                    Project proj = parentProjectDialog.getProject();
                    // proj.path is prepended with no separator added, so this relative check finds
                    // the file only when the project path ends with a separator.
                    if(!Util.isFile(proj.path + tclFileName))
                    {
                        parentProjectDialog.addMessage(
                            "The specified BSP settings Tcl script file is not a valid file. Make sure that the specified file exists. You can also choose not to specify a Tcl file.",
                            ProjectDialog.MessageItem.MessageType.ERROR,
                            txtBSPTcl,
                            cardID
                        );
                        fieldBSPTclIsValid = false;
                    }
                    else
                        parentProjectDialog.removeMessage(txtBSPTcl);
                }
                else
                    parentProjectDialog.removeMessage(txtBSPTcl);
            }
            else
                parentProjectDialog.removeMessage(txtBSPTcl);
        }
        
        validateCard();
    }

    /*
    ========================================================
    UI Callbacks
    ========================================================
    */
    /**
     * UI callback for the 'Add' button.
     * Allows the user to add files to the project.
     */
    private void btnAdd()
    {
        String fileNameStr;
        ProgramFiles.ProgramFile file;
        ProgramType progType = parentProjectDialog.getProject().program.type;
        
        fileChooser.setSelectedFile(new File(""));
        switch(fileChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
                
                // Determine if multiple files were selected
                File[] filesToAdd = fileChooser.getSelectedFiles();
                // With multi-selection disabled, JFileChooser returns an empty array from
                // getSelectedFiles, so the single selected file is wrapped in a one-element array.
                if(filesToAdd == null ||
                   filesToAdd.length < 1)
                {
                    filesToAdd = new File[1];
                    filesToAdd[0] = fileChooser.getSelectedFile();
                }
                
                // Perform the necessary processing for each added file
                for(int i=0; i<filesToAdd.length; i++)
                {
                    // Cleared for every added file, so the validation fired by the addElement
                    // below scans the list for Thumb code again.
                    verifiedNOThumbCode = false; // Reset verification status
                    try
                    {
                        // Process full file path
                        fileNameStr = Util.processFileChooserFilename(filesToAdd[i].getCanonicalPath(), fileChooser);

                        // Verify that the selected resource
                        // is a valid file and that it isn't already in the file list
                        if(Util.isFile(fileNameStr) && !fileAlreadyExistsInFileList(fileNameStr))
                        {
                            if(progType.fileLimit() == 1)
                            {
                                int lastDotIndex = fileNameStr.lastIndexOf('.');
                                String[] fileExtensions = progType.getFileExtensions();
                                // When there is no dot, lastDotIndex + 1 is 0 and the whole name
                                // becomes the extension. The check below rejects that case through
                                // lastDotIndex < 0.
                                String extension = fileNameStr.substring(lastDotIndex+1);
                                extension = extension.toLowerCase(Locale.ROOT);
                                // Rejects names with no dot, names ending in a dot (lastDotIndex
                                // is the last index), and names whose lower-cased extension is not
                                // allowed. "prog.ELF" passes as "elf". "prog." is rejected.
                                if(lastDotIndex < 0 ||
                                   lastDotIndex > fileNameStr.length()-2 ||
                                   !Arrays.asList(fileExtensions).contains(extension))
                                {
                                    // Builds the extension list for the message. For {"elf",
                                    // "srec"}: "[elf, srec]" becomes "elf, srec", then "elf,
                                    // .srec", then ".elf, .srec". The "^" replacement adds the
                                    // leading dot.
                                    String fileExtensionText =
                                        Arrays.asList(fileExtensions).toString().
                                        replaceAll("(^\\[|\\]$)", "").
                                        replaceAll(", ", ", .").replaceAll("^", ".");
                                    // The last comma becomes " or", so ".elf, .srec" reads ".elf
                                    // or .srec", and three entries read ".a, .b or .c". A single
                                    // extension has no comma and is left alone.
                                    if(fileExtensions.length > 1)
                                    {
                                        // Replace last comma with "or"
                                        fileExtensionText = fileExtensionText.substring(0, fileExtensionText.lastIndexOf(',')) +
                                            " or" + fileExtensionText.substring(fileExtensionText.lastIndexOf(',')+1);
                                    }
                                    
                                    JOptionPane.showMessageDialog(
                                            this,
                                            "Error: the specified file \"" + fileNameStr +
                                            "\" does not have a " + fileExtensionText + " file extension!",
                                            parentProjectDialog.getTitle(),
                                            JOptionPane.WARNING_MESSAGE
                                    );
                                    continue;
                                }
                                
                                // Determine if there is an existing file with one of the allowed extensions
                                int response = JOptionPane.YES_OPTION;
                                // Each allowed extension already in the list raises its own
                                // prompt. Only the answer to the last prompt is kept in response.
                                for(String otherExtension : fileExtensions)
                                {
                                    if(findExtensionInSourceFileList(otherExtension) > -1)
                                    {
                                        response = JOptionPane.showConfirmDialog(
                                            this,
                                            "Replace existing " + otherExtension.toUpperCase(Locale.ROOT) +
                                                " file with the specified " + extension.toUpperCase(Locale.ROOT) + " file?",
                                            parentProjectDialog.getTitle(),
                                            JOptionPane.YES_NO_OPTION
                                        );
                                    }
                                }
                                if(response == JOptionPane.NO_OPTION)
                                    continue;
                                
                                // Remove all previously selected files.
                                // This program type can only hold one file.
                                sourceFilesListModel.removeAllElements();
                            }
                            
                            // Files added here are always marked LOCAL. Only files loaded from the
                            // project can show up as sample files.
                            file = new ProgramFiles.ProgramFile(
                                fileNameStr,
                                ProgramFiles.FileType.SOURCE,
                                ProgramFiles.FileSource.LOCAL,
                                projectPath
                            );
                            sourceFilesListModel.addElement(file);
                        }
                    }
                    catch(IOException e)
                    {
                        // A file whose canonical path cannot be resolved is reported and skipped.
                        // The remaining selected files are still processed.
                        JOptionPane.showMessageDialog(
                                this,
                                "Error resolving canonical path for file \""+filesToAdd[i].getAbsolutePath()+"\". Skipping.",
                                parentProjectDialog.getTitle(),
                                JOptionPane.WARNING_MESSAGE
                        );
                    }
                }
                break;
        }
        
        validateCard();
    }
    
    /**
     * UI callback for the 'Remove' button.
     * Allows the user to remove highlighted files from the project.
     */
    private void btnRemove()
    {
        // Check that sample program files aren't attempting to be removed, which isn't allowed
        int[] selIndices = lstSourceFiles.getSelectedIndices();
        Object file;
        // If any selected entry is a sample file, the whole removal is cancelled and no entry is
        // removed.
        for(int i=0; i<selIndices.length; i++)
        {
            file = sourceFilesListModel.getElementAt(selIndices[i]);
            if(file instanceof ProgramFiles.ProgramFile)
            {
                ProgramFiles.ProgramFile progFile = (ProgramFiles.ProgramFile)file;
                if(progFile.source != ProgramFiles.FileSource.LOCAL)
                {
                    JOptionPane.showMessageDialog(
                            this,
                            "Sample source/header files cannot be removed!",
                            parentProjectDialog.getTitle(),
                            JOptionPane.ERROR_MESSAGE
                    );
                    return;
                }
            }
        }
        
        // Indices from getSelectedIndices are ascending, so removing from the highest index down
        // keeps the lower indices valid. For [1, 3], removing 1 first would shift the second
        // target to index 2.
        for(int i=selIndices.length-1; i>=0; i--)
            sourceFilesListModel.removeElementAt(selIndices[i]);
    }
    
    /**
     * UI callback for the 'Up'/'Down' buttons.
     * Allows the user to move a file up or down in the list.
     * @param eventSource Indicates the source of the action event (i.e. the button)
     */
    private void btnUpDown(Object eventSource)
    {
        int moveAmount; // 1: down, -1: up
        
        int[] selIndices = lstSourceFiles.getSelectedIndices();
        
        // With nothing selected, neither button does anything.
        if(selIndices.length == 0)
            return;
        
        if(eventSource == btnUp)
        {
            // Verify that the selection is valid
            if(selIndices[0] == 0)
                return;
            moveAmount = -1;
        }
        else if(eventSource == btnDown)
        {
            // Verify that the selection is valid
            if(selIndices[selIndices.length-1] == sourceFilesListModel.getSize() - 1)
                return;
            moveAmount = 1;
        }
        else
            throw new IllegalStateException("Invalid source for btnUpDown performed.");
        
        // Perform a move operation for each selected entry
        ProgramFiles.ProgramFile[] selObjs = new ProgramFiles.ProgramFile[selIndices.length];
        // The selected objects are captured before any removal, because the indices stop pointing
        // at them once the list shifts.
        for(int i=0; i<selIndices.length; i++)
            selObjs[i] = sourceFilesListModel.getElementAt(selIndices[i]);
        
        // Remove elements from the file list from last element to first
        for(int i=selIndices.length-1; i>=0; i--)
        {
            // Removal runs from the last selection to the first. Each index is then shifted by
            // moveAmount to give its insertion point.
            sourceFilesListModel.removeElementAt(selIndices[i]);
            selIndices[i] += moveAmount;
        }
        
        // Add the selected elements
        for(int i=0; i<selIndices.length; i++)
            sourceFilesListModel.add(selIndices[i], selObjs[i]);
        
        // Reselects the moved entries so repeated clicks keep moving the same block.
        lstSourceFiles.setSelectedIndices(selIndices);
    }
    
    /**
     * Opens the 'Select Tcl script file' dialog. Allows the user to specify a Tcl script file for
     * the Board Support Package configuration.
     */
    private void btnBSPTclBrowse()
    {
        // Configure the file chooser
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(tclExtensionFilter);
        fileChooser.setDialogTitle("Select Tcl script file");
        fileChooser.setMultiSelectionEnabled(false);
        
        // Set the current directory of the file chooser dialog to sensible defaults
        String selFileName;
        // Start browsing in the folder of the current script when it names an existing file;
        // otherwise start in the project folder.
        if((selFileName = txtBSPTcl.getText()) != null &&
            Util.isFile(selFileName))
        {
            // The directory is taken as the parent folder of the script file.
            fileChooser.setCurrentDirectory(new File(selFileName).getAbsoluteFile().getParentFile());
        }
        else
        {
            // Use the Project folder as the current directory
            fileChooser.setCurrentDirectory(new File(parentProjectDialog.getProject().path));
        }
        
        fileChooser.setSelectedFile(new File(""));
        switch(fileChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
                
                // Retrieve the selected Tcl file
                try
                {
                    File selectedFile = fileChooser.getSelectedFile();
                    if(selectedFile != null)
                        txtBSPTcl.setText(Util.processFileChooserFilename(selectedFile.getCanonicalPath(), fileChooser));
                }
                catch(Exception e)
                {
                    JOptionPane.showMessageDialog(
                            this,
                            "Error retrieving file path. (" + e + ")",
                            parentProjectDialog.getTitle(),
                            JOptionPane.ERROR_MESSAGE
                    );
                    // Returning here skips validateCard. The field's text stays as it was.
                    return;
                }
                // Moving the caret to the end keeps the file name, rather than the start of a long
                // path, in view.
                txtBSPTcl.setCaretPosition(txtBSPTcl.getText().length());
                break;
        }
        
        validateCard();
    }

    /*
    ========================================================
    Nested Classes
    ========================================================
    */
    /**
     * List cell renderer that changes the color of sample source and header file entries to blue to
     * make it easier for the user to distinguish between source files specified externally to the
     * project directory and source files that can be opened for editing.
     */
    private static class SourceFilesListRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean hasFocus
        )
        {
            JLabel label = (JLabel)super.getListCellRendererComponent(
                list, value, index, isSelected, hasFocus
            );

            // Determine if the list entry is a sample file by looking at its source
            ProgramFiles.ProgramFile file = null;
            // Entries that are not ProgramFile objects are drawn as local files.
            if(value instanceof ProgramFiles.ProgramFile)
                file = (ProgramFiles.ProgramFile)value;

            // Change the color of the entry depending on its source
            if(file != null && file.source != ProgramFiles.FileSource.LOCAL)
                label.setForeground(isSelected ? Color.YELLOW : Color.BLUE);
            else
                label.setForeground(isSelected ? Color.WHITE : Color.BLACK);
            
            return label;
        }
    }
    
    /*
    ========================================================
    Auto-generated Code
    ========================================================
    */
    /**
     * Initializes the Swing components and their layouts.
     */
    private void initComponents()
    {
        lblProgramDetailsTitle = new JLabel();
        pnlSourceFiles = new JPanel();
        lblSourceFilesTitleMsg = new JLabel();
        scrollSourceFiles = new JScrollPane();
        lstSourceFiles = new JList<>();
        btnAdd = new JButton();
        btnRemove = new JButton();
        btnDown = new JButton();
        btnUp = new JButton();
        pnlProgramOptions = new JPanel();
        lblStartSymbol = new JLabel();
        txtStartSymbol = new JTextField();
        txtCompilerFlags = new JTextField();
        lblCompilerFlags = new JLabel();
        lblLinkerFlags = new JLabel();
        txtLinkerFlags = new JTextField();
        chkUseSmallCLib = new JCheckBox();
        chkEmulateUnimpInst = new JCheckBox();
        lblBSPTcl = new JLabel();
        txtBSPTcl = new JTextField();
        btnBSPTclBrowse = new JButton();

        lblProgramDetailsTitle.setBackground(new Color(255, 255, 255));
        lblProgramDetailsTitle.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
        lblProgramDetailsTitle.setText(" Specify program details");
        lblProgramDetailsTitle.setBorder(BorderFactory.createEtchedBorder());
        lblProgramDetailsTitle.setOpaque(true);

        pnlSourceFiles.setBorder(BorderFactory.createTitledBorder("Source files"));

        // This text matches STR_FIRST_SOURCE_MSG.
        lblSourceFilesTitleMsg.setText("First source file is used to determine the name of the binary program file.");

        scrollSourceFiles.setViewportView(lstSourceFiles);

        btnAdd.setText("Add...");

        btnRemove.setText("Remove");

        btnDown.setText("Down");

        btnUp.setText("Up");

        final GroupLayout pnlSourceFilesLayout = new GroupLayout(pnlSourceFiles);
        pnlSourceFiles.setLayout(pnlSourceFilesLayout);
        pnlSourceFilesLayout.setHorizontalGroup(
            pnlSourceFilesLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(pnlSourceFilesLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(lblSourceFilesTitleMsg)
                        .addComponent(scrollSourceFiles))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(pnlSourceFilesLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(btnUp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnDown, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE))
                        .addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnRemove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap()
            )
        );
        pnlSourceFilesLayout.setVerticalGroup(
            pnlSourceFilesLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                    .addComponent(lblSourceFilesTitleMsg)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                            .addComponent(btnAdd)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnRemove)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnUp)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnDown))
                        .addComponent(scrollSourceFiles, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE))
                    .addContainerGap()
            )
        );

        pnlProgramOptions.setBorder(BorderFactory.createTitledBorder("Program options"));

        lblStartSymbol.setText("Start symbol:");

        lblCompilerFlags.setText("Additional compiler flags:");
        lblCompilerFlags.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));

        lblLinkerFlags.setText("Additional linker flags:");

        chkUseSmallCLib.setText("Use small C library");

        // The emulate checkbox starts selected. Populate overwrites it only when the program has
        // options.
        chkEmulateUnimpInst.setSelected(true);
        chkEmulateUnimpInst.setText("Emulate unimplemented instructions");

        lblBSPTcl.setText("BSP settings Tcl script (optional):");

        btnBSPTclBrowse.setText("Browse...");

        final GroupLayout pnlProgramOptionsLayout = new GroupLayout(pnlProgramOptions);
        pnlProgramOptions.setLayout(pnlProgramOptionsLayout);
        pnlProgramOptionsLayout.setHorizontalGroup(
            pnlProgramOptionsLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                            .addComponent(lblStartSymbol)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtStartSymbol, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE))
                        .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                            .addComponent(lblBSPTcl)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addGroup(GroupLayout.Alignment.TRAILING, pnlProgramOptionsLayout.createSequentialGroup()
                            .addComponent(txtBSPTcl, GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnBSPTclBrowse))
                        .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                            .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(lblLinkerFlags)
                                .addComponent(lblCompilerFlags)
                                .addComponent(chkUseSmallCLib))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(txtCompilerFlags, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
                                .addComponent(txtLinkerFlags, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
                                .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                                    .addComponent(chkEmulateUnimpInst)
                                    .addGap(0, 0, Short.MAX_VALUE))))
                    )
                    .addContainerGap()
            )
        );
        pnlProgramOptionsLayout.setVerticalGroup(
            pnlProgramOptionsLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                    .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblStartSymbol)
                        .addComponent(txtStartSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblCompilerFlags)
                        .addComponent(txtCompilerFlags, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblLinkerFlags)
                        .addComponent(txtLinkerFlags, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(chkUseSmallCLib)
                        .addComponent(chkEmulateUnimpInst))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(lblBSPTcl)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(pnlProgramOptionsLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(txtBSPTcl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnBSPTclBrowse))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
        );

        final GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(lblProgramDetailsTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(pnlSourceFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(pnlProgramOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap()
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(lblProgramDetailsTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(pnlSourceFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(pnlProgramOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    }
}
