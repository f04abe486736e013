/*
 * Handles a single pre-compiled file. Whether that file is an SREC decides the rest: only a
 * non-SREC file counts as compilable, which gives the type an ELF path and name and a clean target
 * that deletes the generated SREC. An SREC input yields null for both, and its clean target is
 * empty. No object dump is offered for this type.
 */
package monitor.project.program.types;

import java.io.IOException;
import java.util.Iterator;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.project.program.ProgramFiles;

/**
 * A program type that runs a pre-compiled binary file.
 */
public abstract class ProgramTypeBinary
        extends ProgramTypeHasFiles
{
    /** The textual description of this program type. */
    public static final String DESCRIPTION = "Lets you specify a pre-compiled program. Use this option to debug a " +
            "program if you do not have its source code.";


    //===================================================================================================================
    // Basics
    //===================================================================================================================

    /**
     * Create a new program type object for a binary file.
     */
    protected ProgramTypeBinary(String name)
    {
        super(name, DESCRIPTION);
    }


    @Override
    public int fileLimit()
    {
        // This matches the "Maximum one file" message, and isCompilable only looks at the first
        // file anyway.
        return 1;
    }


    @Override
    public final String getELFFilePath()
    {
        // Returning null here makes the base getELFFileIfExists return null rather than build a
        // File.
        if (isCompilable(Globals.gProject.program.files)) {
            return super.getELFFilePath();
        } else {
            return null;
        }
    }


    @Override
    public final String getELFFileName()
    {
        if (isCompilable(Globals.gProject.program.files)) {
            return super.getELFFileName();
        } else {
            return null;
        }
    }


    @Override
    public boolean isCompilable(ProgramFiles files)
    {
        Iterator<ProgramFiles.ProgramFile> iterator = files.iterator();
        if (iterator.hasNext()) {
            ProgramFiles.ProgramFile file = iterator.next();
            // For "prog.elf" the last dot is at index 4, which leaves ".elf", so the file is
            // compilable. "prog.SREC" leaves ".SREC", which matches case-insensitively and gives
            // false. A name with no dot keeps the whole name, so it counts as compilable.
            String filename = file.name;

            // Get the extension of this file.
            filename = filename.substring(Math.max(0, filename.lastIndexOf('.')));

            return !filename.equalsIgnoreCase(".srec");
        } else {
            // With no file there is nothing to convert, so the ELF path and name both become null.
            return false;
        }
    }


    @Override
    public String getSourceFilesTitleMsg()
    {
        return "Add the " + name + " to the list. Maximum one file.";
    }


    @Override
    public final boolean writeMakefileTargets(Makefile makefile)
            throws IOException
    {
        String srecFileName = getSRECFileName();

        super.writeMakefileTargets(makefile);

        makefile.write("", 1);

        // The clean target.
        makefile.write(Makefile.Targets.CLEAN + ": ", 1);
        // Only a generated SREC is removed, so a user-supplied SREC file is never deleted by
        // clean.
        if (isCompilable(Globals.gProject.program.files)) {
            makefile.write("\t$(RM) " + srecFileName, 1);
        }

        return true;
    }


    @Override
    public Objdump getObjectDump()
    {
    	return null; 
    }

}
