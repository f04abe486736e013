package monitor.architecture.nios2.debugger;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;

public class NSourceCode extends SourceCode {

	/**
	 * Default constructor
	 * 
	 * @param debugger A reference to the Debugger for which this class provides the source code information
	 */
	public NSourceCode(Debugger debugger) {
		super(debugger);
	}


	/**
	 * Reads source code information from an ELF file by running nios2-elf-objdump and parsing the resulting output.
	 * 
	 * @return true iff this process has completed successfully
	 */
	@Override
	public boolean importSourceCode() {
		Program program = Globals.gProject.program;
		if (program == null)
			return false;
		String elfFileName = program.type.getELFFilePath();
		
		// Without an ELF path there is nothing to disassemble.
		if (elfFileName==null || elfFileName.equals("")) {
			return false;
		}

		boolean error;
		try {
			NiosIIShell shell = NiosIIShell.getShell();
			shell.executeCommand(composeObjdumpExecCommand(elfFileName), null);
			
			error = false;
			
			String line;
			int i=0;
			line = shell.stdOut.readLine();
						
			// The first three output lines are only checked for error messages, never stored as
			// source.
			while (i<3 && line!=null) {
				Matcher matcher;
			
				if ((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) {
					Logger.error(line);
					error = true;
				}
				
				line = shell.stdOut.readLine();
				i++;
			}
			
			List<String> lines = new ArrayList<String>();
			
			// Reading stops at the shell's end marker, not at end of stream. After an error the
			// remaining lines are still read up to the marker but not stored.
			while (line!=null && !line.startsWith("Intel AMP end of output")) {
				Matcher matcher;
				
				// Instruction
				if (!error && (matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt()) {
					// Source lines seen since the last instruction are attached to the address of
					// the next instruction. For example, "x = 1;" followed by "  10:\t..." maps
					// 0x10 to ["x = 1;"]. Instructions with no source lines before them add
					// nothing.
					if (lines.size() > 0) {
						BigInteger address = new BigInteger(matcher.group(1), 16);
						sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
						lines.clear();
					}
				}
				
				// Label
				else if (!error && (matcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt()) {
				}
				
				// Section label
				else if ((matcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt()) {
					// Skip empty line after section label
					shell.stdOut.readLine();
				}
				
				// Error message
				else if ((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) {
					Logger.error(line);
					error = true;
				}
				
				// Source code
				else if (!error) {
					// Tabs become four spaces.
					line = TAB_PATTERN.matcher(line).replaceAll("    ");
					lines.add(line);
				}
				
				line = shell.stdOut.readLine();
			}
			
		} catch (IOException e) {
			Logger.error("ERROR: Error running nios2-elf-objdump. ("+e+")");
			return false;
		}
		// Any error line makes the import fail, even though some addresses may already be mapped.
		return !error;
	}
	
	
	/**
	 * Returns the string[] that will be needed to execute the nios2-elf-objdump command
	 * 
	 * @param elfFileName the path to the ELF file to load with nios2-elf-objdump
	 * @return a string[] containing the command to run
	 */
	private static String[] composeObjdumpExecCommand(String elfFileName) {
		String extension = "";
		// On a Windows host the tool is run with its .exe name.
		if (HostMachineInfo.osName.contains("windows"))
			extension = ".exe";
		
		return new String[] {"nios2-elf-objdump" + extension, "-d", "-S", elfFileName};
	}
	
	
	private static final Pattern OBJDUMP_OUTPUT_SECTION_LABEL = Pattern.compile("^Disassembly of section (.+?):$");
	private static final Pattern OBJDUMP_OUTPUT_LABEL = Pattern.compile("^[a-fA-F0-9]{8} <[\\w.-]+>:$");
	/**
	 * Group 1 is the address, 1 to 8 hex digits. A tab and an 8-digit instruction word must
	 * follow.
	 */
	private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION = Pattern.compile("^\\s+([a-fA-F0-9]{1,8}):\t[a-fA-F0-9]{8}\\s\t");
	private static final Pattern OBJDUMP_OUTPUT_ERROR = Pattern.compile("^nios2-elf-objdump: ");
	private static final Pattern TAB_PATTERN = Pattern.compile("\t");
}
