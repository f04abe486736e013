/*
 * Describes assembly-language programs. The name and description go to the base constructor, and
 * the extension text and list feed ProgramType.getFileExtensionFilter. The object dump reads the
 * ELF path that the base class builds from the global project.
 */
package monitor.project.program.types;

import monitor.architecture.generic.debugger.objdump.AsmObjdump;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.project.program.ProgramOptionsType;

public abstract class ProgramTypeAsm
        extends ProgramTypeHasLinkerSections
{
    /** The program type name. */
    public static final String NAME = "Assembly Program";

    /** The text description of this program type. */
    public static final String DESCRIPTION = "Lets you specify a program written in assembly language.";

    public static final String FILE_EXTENSION_TEXT = "Assembly files (*.s)";

    /**
     * Both letter cases are listed, so the filter accepts ".s" as well as ".S" files.
     */
    public static final String[] FILE_EXTENSIONS = {"s", "S"};


    //===================================================================================================================
    // Basics
    //===================================================================================================================

    /**
     * Create a new program type object for an assembly program.
     */
    protected ProgramTypeAsm(ProgramOptionsType optionsType)
    {
        super(NAME, DESCRIPTION, optionsType);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFileExtensionText()
    {
        return FILE_EXTENSION_TEXT;
    }

    @Override
    public String[] getFileExtensions()
    {
        return FILE_EXTENSIONS;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesStartSymbol()
    {
        // Overrides the base default of false, so this type reports that it uses a start symbol.
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Objdump getObjectDump()
    {
        // getELFFilePath joins the project path with the program file name plus the architecture's
        // ELF extension.
        return new AsmObjdump(Globals.gProject.arch, getELFFilePath());
    }

}
