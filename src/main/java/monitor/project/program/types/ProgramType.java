package monitor.project.program.types;

import java.io.File;
import java.io.IOException;

import monitor.Logger;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.samples.SampleSystem;
import monitor.host.NiosIIShell;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.program.LinkerSections;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptions;
import monitor.project.program.ProgramOptionsType;

/**
 * Base class for all program types. There are four main types of "program". They are:
 * <ul>
 * <li>Programs created from source and header files that use the BSP software
 * package ({@link monitor.project.program.types.ProgramTypeBSP BSP Program})
 * <li>Programs created from assembly language source code files that do not use
 * the BSP software package
 * ({@link monitor.project.program.types.ProgramTypeAsm Assembly Program})</li>
 * <li>Programs specified by a pre-compiled executable file.
 * <li>Systems that do not run a program.
 */
public abstract class ProgramType
{
    /** The name of this program type. */
    public final String name;

    /** The description of this program type. */
    public final String description;

    /** A handler for parsing options specific to this program type. */
    public final ProgramOptionsType optionsType;



    //===================================================================================================================
    // Basics
    //===================================================================================================================

    /**
     * Create a new program type object.
     * 
     * @param name The name of the program type.
     * @param description The description of the program type.
     */
    protected ProgramType(String name, String description)
    {
        // With this constructor optionsType is null, so the type has no handler for options of its
        // own.
        this.name = name;
        this.description = description;
        this.optionsType = null;
    }

    protected ProgramType(String name, String description, ProgramOptionsType optionsType)
    {
        this.name = name;
        this.description = description;
        this.optionsType = optionsType;
    }


    /**
     * Returns the user-visible name of the program type.
     */
    @Override
    public String toString()
    {
        return name;
    }


    /**
     * Whether or not the program type requires files, e.g. ELF, source, etc.
     */
    public boolean requiresFiles()
    {
        return false;
    }


    /**
     * @return The maximum number of files you can have in this {@link Program}.
     */
    public int fileLimit()
    {
        return 0;
    }


    /**
     * @return a file extension filter object that allows opening only the files that can be
     *         added to this {@link ProgramType}.
     */
    public final FileExtensionFilter getFileExtensionFilter()
    {
        // Both hooks are always called, but only the extension list decides the result. With no
        // extensions there is no filter, so callers must accept a null return.
        String fileExtText = getFileExtensionText();
        String[] fileExts = getFileExtensions();
        if (fileExts == null) {
            return null;
        } else {
            return new FileExtensionFilter(fileExtText, fileExts);
        }
    }


    /**
     * Equivalent to
     * 
     * <pre>
     * <code>
     *     return getDefaultFiles(null, projectPath);
     * </code>
     * </pre>
     */
    public ProgramFiles getDefaultFiles(String projectPath)
    {
        // A null sample system means the project is not built from a sample.
        return getDefaultFiles(null, projectPath);
    }


    /**
     * The base type supplies no default files. Subclasses that start with files override this.
     */
    public ProgramFiles getDefaultFiles(SampleSystem sampleSystem, String projectPath)
    {
        return null;
    }


    /**
     * Programs that are sample systems may require additional (i.e. library) files in order to run properly. This
     * method determines if those additional files are required. If so, a collection of relative paths to those
     * files is returned. If not, <code>null</code> is returned.
     * 
     * @param project The project.
     * @return The list of relative paths to library files, or <code>null</code> if this system does not require library files.
     */
    public ProgramFiles getLibFiles(Project project)
    {
        return null;
    }


    /**
     * Returns a help message to show to the user on the
     * {@link monitor.swing.project.PanelProjectProgramSourceFiles} dialog
     * of the GUI.
     */
    public String getSourceFilesTitleMsg()
    {
        return "";
    }


    /**
     * @return a formatted list of the file extensions that can be opened by
     * this program type. If this program type does not have any valid file
     * extensions, then <code>null</code> is returned.
     */
    protected abstract String getFileExtensionText();


    /**
     * @return the list of valid file extensions this program type can handle.
     * If this program type does not have any valid file extensions, then
     * <code>null</code> is returned.
     */
    public abstract String[] getFileExtensions();


    /**
     * @return the ELF file if it actually exists, or <code>null</code> if it
     * does not.
     */
    public File getELFFileIfExists()
    {
        String elfFileName = getELFFilePath();
        // A null or empty path gives null. So does a path that exists but is a directory rather
        // than a regular file.
        if (elfFileName != null && !elfFileName.equals("")) {
            File elfFile = new File(elfFileName);
            if (elfFile.exists() && elfFile.isFile()) {
                return elfFile;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * @return the full path to the pseudo-ELF file that the system will load
     * or download. Not applicable for systems such as the platform
     * designer-based system, which do not load an ELF file. In that case,
     * <code>null</code> is returned.
     */
    public String getELFFilePath()
    {
        // No separator is inserted between the two parts, so the project path must already end
        // with one. For example, "/work/proj/" + "prog.elf" gives "/work/proj/prog.elf".
        return Globals.gProject.path + getELFFileName();
    }


    /**
     * @return the full filename and path of the SREC file.
     */
    public String getSRECFilePath()
    {
        return Globals.gProject.path + getSRECFileName();
    }


    /**
     * @return the file name of the ELF file without any directory components.
     * If this program does not run a program, <code>null</code> is returned.
     */
    public String getELFFileName()
    {
        // The extension comes from the current architecture rather than being fixed, unlike the
        // ".srec" used for the S-record name.
        return getProgramFileName(Globals.gProject.arch.getELFExtension());
    }


    /**
     * @return the file name of the S-record file without any directory
     * components.
     */
    public String getSRECFileName()
    {
        return getProgramFileName(".srec");
    }


    /**
     * The program's file list derives the base name, so ELF and SREC names differ only in the
     * extension passed here.
     */
    private String getProgramFileName(String ext)
    {
        return Globals.gProject.program.files.getProgramFileName(ext);
    }


    /**
     * This and the capability flags below all default to false. A subclass overrides only the
     * flags it supports.
     */
    public boolean requiresOptions()
    {
        return false;
    }


    public ProgramOptions getDefaultOptions()
    {
        return null;
    }


    public boolean usesStartSymbol()
    {
        return false;
    }


    public boolean usesCompilerFlags()
    {
        return false;
    }


    public boolean usesLinkerFlags()
    {
        return false;
    }


    public boolean usesSmallCLibrary()
    {
        return false;
    }


    public boolean usesEmulateUnimplInstructions()
    {
        return false;
    }


    public boolean usesBSPTclFile()
    {
        return false;
    }


    public boolean requiresLinkerSections()
    {
        return false;
    }


    /**
     * This method is used by the {@link ProgramOptions} class. Since some program types can make use of linker script 
     * files, which can have text strings that contain program sections, some information concerning the sections
     * can be copied into the {@link LinkerSections} class.
     * 
     * @return a {@link LinkerSections} object that defines the program sections and their memory allocation. Unless
     *         a derived class overrides this method, <code>null</code> is returned.
     */
    public LinkerSections getDefaultLinkerSections()
    {
        return null;
    }


    /**
     * Null means the type has no linker script.
     */
    public String getLinkerScript()
    {
        return null;
    }


    /**
     * Whether or not the program type requires compilation, e.g. creating the
     * SREC file.
     */
    public boolean isCompilable(ProgramFiles files)
    {
        // The base type is never compilable, so compileGlobalProgram returns false for it without
        // running make.
        return false;
    }


    public boolean usesCompilerForLinking()
    {
        return false;
    }


    /**
     * Writes out all of the makefile targets for the derived program types.
     * 
     * @return <code>true</code> if the targets were written out, or
     *         <code>false</code> if there was a problem. If <code>false</code>
     *         is returned, then there also is no ELF file generated by this
     *         program type.
     * 
     * @throws IOException if there was a problem writing to the makefile.
     */
    public abstract boolean writeMakefileTargets(Makefile makefile) throws IOException;


    /**
     * Compiles the program with the current settings. This is only used
     * with program types that are compilable. This method should only
     * be called if you know that this program type
     * {@linkplain #isCompilable(ProgramFiles) can be compiled} using the
     * current files in {@link Globals#gProject}.
     * 
     * @param clean <code>true</code> if the program needs to be cleaned,
     * or <code>false</code> if it does not.
     * 
     * @return <code>true</code> if the program was compiled, or
     * <code>false</code> if it was not.
     */
    public static boolean compileGlobalProgram(boolean clean)
    {
        // Make runs only when a program exists and its type says its current files can be
        // compiled. Otherwise nothing runs and false is returned.
        Program program = Globals.gProject.program;
        if (program != null && program.type.isCompilable(program.files)) {
            return program.type.makefileCompile(clean);
        } else {
            return false;
        }
    }


    /**
     * Compiles the program using the makefile targets via a {@link NiosIIShell}.
     */
    protected boolean makefileCompile(boolean clean)
    {
        // CLEAN must run before COMPILE so that the compile starts from a cleaned tree.
        boolean errorFound = false;
        if (clean) {
            Makefile.make(Makefile.Targets.CLEAN, true);
        }
        NiosIIShell shell = Makefile.make(Makefile.Targets.COMPILE);
        try {
            // If reading the shell output fails, the compile counts as failed even if make itself
            // succeeded.
            errorFound |= logCompilerOutput(shell);
            return !errorFound;
        } catch (IOException e) {
            Logger.info("Error running 'make " + Makefile.Targets.COMPILE + "'. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }
    }


    /**
     * The base version logs all output and always reports no error. A subclass must override it to
     * detect errors in the compiler output.
     */
    protected boolean logCompilerOutput(NiosIIShell shell)
            throws IOException
    {
        boolean errorFound = false;
        shell.logOutput();
        return errorFound;
    }


    /**
     * The result may be null; the binary program type returns null.
     */
    public abstract Objdump getObjectDump();

}
