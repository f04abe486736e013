/*
 * Generates the make file for the current project (Globals.gProject) and runs its targets through
 * a NiosIIShell. write opens the file and emits a header and titled sections. It then lets the
 * project's program and system append their own macro and target definitions through writeDef and
 * writeAccess, closes the file and runs the CLEAN target. make rebuilds the file if it is missing,
 * then sends "make -f amp.mk <TARGET> [arguments]" to the shell's standard input.
 */
package monitor.globals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import monitor.Logger;
import monitor.host.NiosIIShell;

public class Makefile
{
	final public static String FILENAME = "amp.mk";
	/**
	 * With a target this yields commands such as "make -f amp.mk COMPILE".
	 */
	private static final String CMD_START = "make -f " + Makefile.FILENAME + " ";
	
	public static enum Targets
	{
		CLEAN,
		COMPILE,
		GENERATE_BSP,
		DETECT_DEVICES,
		DOWNLOAD_SYSTEM,
		CHECK_JTAG_ID,
		HALT_NII,
		ARM_RUN_PRELOADER;
		
		private boolean writeDef(FileWriter makefile, String lineSeparator) throws IOException 
		{
			// Emits "NAME:", a newline and a tab, so whatever is written next becomes the first
			// recipe line of the target.
			makefile.write(name + ":");
			makefile.write(lineSeparator);
			makefile.write("\t");
			return true;
		}
		
		/**
		 * The enum constant's name, cached once so it can be written directly as a make target
		 * name.
		 */
		public final String name = toString();
	}
	
	public static enum Macros
	{
		DEFINE_COMMA,
		
		GDB_PROG_ARM_SERVER,
		GDB_PROG_NII_SERVER,
		
		SYS_PROG_NII_GDB_SERVER,
		SYS_PROG_QP_PROGRAMMER,
		SYS_PROG_QP_HPS,
		SYS_PROG_SYSTEM_CONSOLE,
		
		SYS_FILE_ARM_PL,
		SYS_FILE_SOF,

		SYS_SCRIPT_JTAG_ID,
		
		SYS_FLAG_ARM_PL_ADDR,
		SYS_FLAG_CABLE,
		SYS_FLAG_USB,
		SYS_FLAG_JTAG_INST,
		SYS_FLAG_NII_HALT,
		SYS_FLAG_GDB_PORT,
		
		SYS_ARG_JTAG_INDEX,
		SYS_ARG_GDB_PORT;
		
		private boolean writeDef(FileWriter makefile) throws IOException
		{
			makefile.write(name);
			// Pads with tabs so the ":=" lines up. Each tab stands for four columns up to column
			// 24: a 12-character name gets three tabs (i = 12, 16, 20), and a name of 24 or more
			// characters gets none.
			for (int i = name.length(); i < 24; i += 4) makefile.write("\t");
			makefile.write(":= ");
		    return true;
		}
		
		private boolean writeAccess(FileWriter makefile) throws IOException
		{
			return writeAccess(makefile, " ");
		}
		
		private boolean writeAccess(FileWriter makefile, String endString) throws IOException
		{
			// Produces a make variable reference such as "$(SYS_FLAG_CABLE) ", followed by the
			// given end string.
			makefile.write("$(");
			makefile.write(name);
			makefile.write(")");
			makefile.write(endString);
			return true;
		}
		
		public final String name = toString();
	}
	
	public static boolean write()
	{
		try
		{
			Makefile makefile = new Makefile();
			// The constructor leaves file null when the FileWriter could not be opened. Stopping
			// here avoids a NullPointerException on the first write.
			if (makefile.file == null)
				return false;
		
			makefile.write											("# Created by the Intel FPGA Monitor Program", 1);
			makefile.write											("# DO NOT MODIFY", 2);
			
			makefile.writeTitle										("Global Macros");
			makefile.writeDef										(Macros.DEFINE_COMMA);
			// Together with the previous line this writes "DEFINE_COMMA\t:= ,", a variable that
			// holds a literal comma.
			makefile.write											(",", 2);

			makefile.writeTitle										("Compilation Macros");
			Globals.gProject.program.writeMakefileMacros			(Globals.gProject.arch, makefile);
			
			makefile.writeTitle										("GDB Macros");
			
			makefile.writeTitle										("System Macros");
			Globals.gProject.system.writeMakefileMacros				(makefile);
			
			makefile.writeTitle										("Compilation Targets");
			Globals.gProject.program.writeMakefileTargets			(Globals.gProject.arch, makefile);
			
			makefile.writeTitle										("System Targets");
			Globals.gProject.system.writeMakefileTargets			(makefile);
			
			// The file is closed before make runs, so make reads the complete contents.
			makefile.close();
			make													(Targets.CLEAN, true);	// Force the make clean to run
			
			return true;
		}
		catch (IOException e) { return false; }
	}
	
	public static NiosIIShell make(Targets target)
	{
		return make(target, (String)null, false);
	}
	
	public static NiosIIShell make(Targets target, Boolean logOutput)
	{
		return make(target, (String)null, logOutput);
	}
	
	public static NiosIIShell make(Targets target, String arguments)
	{
		return make(target, arguments, false);
	}
	
	public static NiosIIShell make(Targets target, String arguments, Boolean logOutput)
	{
		// Check that the Makefile exists
		File makefile = new File(Globals.gProject.makefileFN);
		// The file is regenerated when missing. write itself calls make(CLEAN), but by then the
		// file exists, so this branch is not re-entered. If the file cannot be created, write
		// returns before calling make.
		if (!makefile.exists() || !makefile.isFile())
		{
			Logger.info("Makefile file not found", Logger.MSG_INFO_COLOR);
			Makefile.write();
        }
		
		// Construct the command
		String cmd = CMD_START + target.name;
		if (arguments != null)
			cmd = cmd + " " + arguments;
		
		try
		{
			// Send the command	
			NiosIIShell shell = NiosIIShell.getShell();
			
			Logger.info(cmd, Logger.MSG_CMD_COLOR);
			shell.stdIn.write(cmd + "\n");
			shell.stdIn.flush();
			
			// Close the stream if not downloading
			if (target != Targets.DOWNLOAD_SYSTEM)
			{
				shell.stdIn.write("exit");
				shell.stdIn.flush();
				shell.stdIn.close();
			}
			
			if (logOutput)
				shell.logOutput();
			
			return shell;
		}
		catch (IOException e)
		{
			Logger.info("Error running 'make " + target.name + "'. (" + e + ")", Logger.MSG_ERROR_COLOR);
			// Callers receive null on an I/O failure and must check for it before using the shell.
			return null;
		}
	}
	
	private Makefile()
	{
		FileWriter fw = null;
		final String makefileFN = Globals.gProject.makefileFN;
		
		Logger.info("Writing the makefile: " + makefileFN, Logger.MSG_INFO_COLOR);
		try
		{ fw = new FileWriter(makefileFN); }
		catch (IOException e) {}
		
		file = fw;
		// A bare "\n" is used on every platform, so the generated file has the same line endings
		// everywhere.
		lineSeparator = "\n";
	}
	
	public void newline() throws IOException
	{
		file.write(lineSeparator);
	}
	
	public void write(String text) throws IOException
	{
		write(text, 0);
	}
	
	public void write(String text, int numLineSeparators) throws IOException
	{
		file.write(text);
		
		for (int i = 0; i < numLineSeparators; i++)
			newline();
	}
	
	public void writeAccess(Makefile.Macros macro) throws IOException
	{
		writeAccess(macro, " ");
	}
	
	public void writeAccess(Makefile.Macros macro, String endString) throws IOException
	{
		file.write("$(");
		file.write(macro.name);
		file.write(")");
		file.write(endString);
	}
	
	public void writeDef(Makefile.Macros macro) throws IOException
	{
		file.write(macro.name);
		// Same tab alignment as Macros.writeDef: one tab per remaining four columns up to column
		// 24.
		for (int i = macro.name.length(); i < 24; i += 4) file.write("\t");
		file.write(":= ");
	}
	
	public void writeDef(Makefile.Targets target) throws IOException
	{
		file.write(target.name + ":");
		file.write(lineSeparator);
		file.write("\t");
	}
	
	private void writeTitle(String text) throws IOException
	{
		// Each section starts with a rule line followed by "# title" and a blank line.
		write("############################################", 1);
		write("# " + text, 2);
	}
	
	private boolean close()
	{
		try
		{
			file.close();
			return true;
		}
		catch (IOException e) { return false; }
	}
	
	private final FileWriter file;
	private final String lineSeparator;
}
