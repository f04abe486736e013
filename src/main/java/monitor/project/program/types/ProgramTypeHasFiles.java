/*
 * Base class for program types built from source files. It requires files with no count limit, and
 * it treats an empty or null file list as not compilable. It writes a Makefile "compile" rule that
 * depends on the SREC file and converts the ELF with objcopy. generateSRECFile runs the same
 * conversion directly through the shell. The output patterns defined here are used by subclasses
 * when parsing tool output.
 */
package monitor.project.program.types;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.samples.SampleSystem;
import monitor.host.NiosIIShell;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptionsType;

public abstract class ProgramTypeHasFiles extends ProgramType {	
	public final static Pattern AS_MESSAGES = Pattern.compile(".+: Assembler messages:\\s*");
	// TODO: This is Nios-II specific.
	public final static Pattern LD_WARN = Pattern.compile("nios2-elf-ld: warning: .+");
  /**
   * Matches "file:number:" followed by an optional, case-insensitive " error:" or " warning:",
   * then a space and more text. Group 1 holds the keyword, or null if there is none.
   */
  public final static Pattern GCC_AS_WARN_ERROR = Pattern.compile(".+:\\d+:(?i: (error|warning):|) .+");
  /**
   * Very broad: any line containing "error", "Error" or "compilation terminated" matches, so
   * ProgramTypeC checks it only after the more specific gcc pattern.
   */
  public final static Pattern MAKEFILE_ERROR = Pattern.compile(".*([eE]rror|compilation terminated).*");
	/**
	 * The summary line printed when the linker driver exits with a non-zero status.
	 */
	public final static Pattern GCC_LD_ERROR = Pattern.compile("collect2: ld returned \\d+ exit status");
	
	private final static String STR_FIRST_SOURCE_MSG =
			"First source file is used to determine the name of the binary program file.";
	
	protected ProgramTypeHasFiles(String name, String description) {
		super (name, description);
	}

	protected ProgramTypeHasFiles(String name, String description, ProgramOptionsType optionsType) {
		super (name, description, optionsType);
	}	
	
	@Override
	public boolean requiresFiles() {
		return true;		
	}

	@Override
	public int fileLimit() {
		return -1;
	}
	
	@Override
	public boolean isCompilable(ProgramFiles files) {
		// Null and empty lists are both rejected, and an error is logged.
		if (files == null || files.size() == 0) {
			Logger.info ("Program is not compilable because no source files have been specified.", Logger.MSG_ERROR_COLOR);
			return false;
		} 
		
		return true;	
	}
	
	@Override
	public ProgramFiles getDefaultFiles(SampleSystem sampleSystem, String projectPath) {
		return new ProgramFiles(null, this, projectPath);
	}
	
	@Override
	public String getSourceFilesTitleMsg() {
		return STR_FIRST_SOURCE_MSG;
	}
	
	@Override
	public boolean writeMakefileTargets(Makefile makefile) throws IOException {		
		String elfFileName = getELFFileName();
		String srecFileName = getSRECFileName();
		
		// The compile rule name is written first. If the project cannot compile, a blank line ends
		// the rule with no prerequisites, so make builds nothing and this method still reports
		// success.
		makefile.write(Makefile.Targets.COMPILE + ": ");

		if (!isCompilable(Globals.gProject.program.files)) {
			makefile.write("", 1);
			return true;
		}		
		
		makefile.write(srecFileName, 2);
		
		// The SREC rule deletes the old output, then runs objcopy with the ELF as $< and the SREC
		// as $@.
		makefile.write(srecFileName + ": " + elfFileName, 1);
		makefile.write("\t$(RM) $@", 1);
		makefile.write("\t$(OC) $(OCFLAGS) $< $@", 1);
		
		return true;
	}
	
	protected boolean generateSRECFile() {
		String elfFileName = getELFFileName();
		String srecFileName = getSRECFileName();
		// The objcopy command line comes from the architecture, so this code does not depend on
		// the toolchain.
		String[] objcopyParams = Globals.gProject.arch.composeGenerateSRECFileCmd(elfFileName, srecFileName);
		
		boolean errorFound = false;
		String line;
		
		try {
			NiosIIShell shell = NiosIIShell.getShell();
			shell.executeCommand(objcopyParams, true);
			
			// The loop stops at end of stream or at the end-of-output marker line. Every line read
			// before that is logged as an error, so any output at all counts as failure.
			while ((line = shell.stdOut.readLine()) != null && !line.startsWith("Intel AMP end of output")) {
				Logger.info (line, Logger.MSG_ERROR_COLOR);
				errorFound = true;
			}
		} catch (IOException e) {
			Logger.info ("Error running arm-altera-eabi-objcopy / nios2-elf-objcopy. (" + e + ")", Logger.MSG_ERROR_COLOR);
			return false;
		}		
		// Even without output, success also needs the SREC file to exist at the project path plus
		// its name. If the file is missing, false is returned without a message.
		if (!errorFound) {
			File srecFile = new File(Globals.gProject.path + srecFileName);
			if (!srecFile.exists() || !srecFile.isFile()) {
				return false;
			}		
			Logger.info ("SREC generated at " + Globals.gProject.path + srecFileName + ".", Logger.MSG_INFO_COLOR);
		}
		return !errorFound;
	}
	
}
