/*
 * Placeholder shown before a program type is chosen. It extends ProgramType directly, so it
 * inherits none of the file, option or linker rules. Its extensions, ELF names and paths, SREC
 * names and paths, and objdump are all null. Its Makefile has empty compile and clean rules, and
 * makefileCompile returns false.
 */
package monitor.project.program.types;

import java.io.IOException;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Makefile;

public final class ProgramTypeSelect extends ProgramType {
	/**
	 * NAME and DESCRIPTION are compile-time constant strings, so they are set before this instance
	 * is constructed.
	 */
	public final static ProgramTypeSelect INSTANCE = new ProgramTypeSelect();
	
	public final static String NAME = "Select a program type...";
	public final static String DESCRIPTION = "Select a program type from the drop-down menu above.";
	
	private ProgramTypeSelect() {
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
	public final String getSRECFilePath() {
		return null;
	}
	
	@Override
	public final String getSRECFileName() {
		return null;
	}
	
	@Override
	public final boolean writeMakefileTargets(Makefile makefile) throws IOException {
		// Empty compile and clean rules keep the Makefile usable, although there is nothing to
		// build.
		makefile.write(Makefile.Targets.COMPILE + ": ", 2);
		makefile.write(Makefile.Targets.CLEAN + ": ", 1);
		return true;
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
