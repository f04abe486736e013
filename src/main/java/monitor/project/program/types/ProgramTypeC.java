/*
 * Describes C-language programs: it accepts .c and .h sources, turns on compiler and linker flags,
 * and links through the compiler. Makefile rules come from the linker-sections base class. This
 * class adds a parser that reads build output from the shell, colours each line as info, warning
 * or error, and reports whether any error line appeared.
 */
package monitor.project.program.types;

import java.awt.Color;
import java.io.IOException;
import java.util.regex.Matcher;

import monitor.Logger;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.ProgramOptionsType;

public abstract class ProgramTypeC extends ProgramTypeHasLinkerSections {
	public final static String NAME = "C Program";
	public final static String DESCRIPTION = "Lets you specify a program written in the C language, without support for device drivers.";

	public final static String FILE_EXTENSION_TEXT = "C files (*.c, *.h)";
	public final static String[] FILE_EXTENSIONS = { "c", "h" };
	
	protected ProgramTypeC (final ProgramOptionsType optionsType) {
		super (NAME, DESCRIPTION, optionsType);
	}

	@Override
	protected String getFileExtensionText() {
		return FILE_EXTENSION_TEXT;
	}

	@Override
	public String[] getFileExtensions() {
		return FILE_EXTENSIONS;
	}	

	@Override
	public boolean usesCompilerFlags() {
		return true;
	}

	@Override 
	public boolean usesLinkerFlags() {
		return true;
	}
	@Override
	public boolean usesCompilerForLinking() {
		// Returning true makes ProgramTypeHasLinkerSections write $(CC) instead of $(LD) for the
		// ELF link step.
		return true;
	}

	@Override
	protected boolean logCompilerOutput(NiosIIShell shell) throws IOException {
		Matcher m;
		Color cl;
		boolean errorFound = false;
		String line;
		String type;
		
		// Reads stdout until the stream ends. Each line is tested against the patterns in order
		// and the first match wins, so a gcc "file:line:" line is never tested against the broader
		// MAKEFILE_ERROR pattern.
		while ((line = shell.stdOut.readLine()) != null) {
			if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
				type = m.group(1);
				// Group 1 is null when the line has no "error:" or "warning:" keyword. For
				// example, "main.c:12: bad thing" is coloured as an error, while "main.c:5:
				// warning: unused x" is only a warning.
				if (type != null && type.equalsIgnoreCase("warning")) {
					cl = Logger.MSG_WARNING_COLOR;
				} else {
					cl = Logger.MSG_ERROR_COLOR;
					errorFound = true;
				}

				Logger.info (line, cl);
			} else if (MAKEFILE_ERROR.matcher(line).matches()) {
				Logger.info(line, Logger.MSG_ERROR_COLOR);
				errorFound = true;
			} else if (GCC_LD_ERROR.matcher(line).matches()) {
				Logger.info (line, Logger.MSG_ERROR_COLOR);
				errorFound = true;
			} else if (AS_MESSAGES.matcher(line).matches()) {
				/* Assembler message headers are not logged */
			} else {
				Logger.info (line, Logger.MSG_INFO_COLOR);
			}
		}
		// True means at least one line was classified as an error, not as a warning.
		return errorFound;
	}

	@Override
	public Objdump getObjectDump() {
		// Pairs the current project's architecture with this program's ELF path.
		return new CObjdump(Globals.gProject.arch, getELFFilePath());
	}
}
