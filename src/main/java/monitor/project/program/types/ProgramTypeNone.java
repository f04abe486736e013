/*
 * Singleton placeholder for projects that load no program. It has no extensions, ELF name or
 * objdump. It is never compilable, its compile and clean rules are empty, and makefileCompile
 * returns false. Its only artifact is a fixed SREC name, which also serves as the default file, so
 * that a later change to a file-based type has a non-empty list.
 */
package monitor.project.program.types;

import java.io.IOException;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.samples.SampleSystem;
import monitor.project.program.ProgramFiles;

public final class ProgramTypeNone extends ProgramTypeHasFiles {
	/**
	 * NAME and DESCRIPTION are compile-time constant strings, so they are already set when this
	 * instance is built, even though they are declared below it.
	 */
	public final static ProgramTypeNone INSTANCE = new ProgramTypeNone();
	
	public final static String NAME = "No Program";
	public final static String DESCRIPTION = "Specifies that this project does not have an associated program. " +
			"This type of project can be used to debug a system without loading a program into it first.";
	
	private ProgramTypeNone() {
		super (NAME, DESCRIPTION);
	}

	@Override
	protected final String getFileExtensionText() {
		return null;
	}

	@Override
	public final String[] getFileExtensions() {
		return null;
	}

	@Override
	public final String getELFFilePath() {
		return null;
	}

	@Override
	public final String getELFFileName() {
		return null;
	}
	
	@Override
	public final String getSRECFileName() {
		// The same fixed name is used for the default file path below.
		return "blank.srec";
	}
	
	@Override
	public ProgramFiles getDefaultFiles(SampleSystem sampleSystem, String projectPath) {
		/* The blank SREC file is used as the default file so that switching from ProgramTypeNone
		 *  to a type that requires files is possible before any files have been chosen, since
		 *  such a type doesn't accept an empty list of files. */
		
		ProgramFiles.ProgramFile blankProgramFile;
		// The path is the monitor program root directory joined directly to "blank.srec", so that
		// directory string must already end with a separator.
		blankProgramFile = new ProgramFiles.ProgramFile(
				Globals.gHost.getMonitorProgramRootDir() + getSRECFileName(),
				 
				ProgramFiles.FileType.SOURCE, ProgramFiles.FileSource.SAMPLE_PROGRAM, Globals.gHost.getMonitorProgramRootDir());
		
		ProgramFiles blankProgramFiles = new ProgramFiles(blankProgramFile);
		
		return blankProgramFiles;
	}

	@Override
	public final boolean writeMakefileTargets(Makefile makefile) throws IOException {
		// Both rules have no prerequisites or commands, so make compile and make clean do nothing.
		makefile.write(Makefile.Targets.COMPILE + ": ", 2);
		makefile.write(Makefile.Targets.CLEAN + ": ", 2);
		return true;
	}

	@Override
	public final boolean isCompilable(ProgramFiles files) {
		// Returns false whatever files are given, so compile is never run for this type.
		return false;
	}
	
	@Override
	protected final boolean makefileCompile(boolean clean) {
		return false;
	}

	@Override
	public final Objdump getObjectDump() {
		return null;
	}
}
