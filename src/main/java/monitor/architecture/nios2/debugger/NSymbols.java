package monitor.architecture.nios2.debugger;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;

public class NSymbols extends Symbols {

	/**
	 * Default constructor
	 * 
	 * @param debugger A reference to the Debugger for which this class provides the symbol information
	 */
	public NSymbols(Debugger debugger) {
		super(debugger);
	}
	
	
	/**
	 * Reads symbol information from an ELF file by running nios2-elf-nm and parsing the resulting output.
	 * 
	 * @return true iff this process has completed successfully
	 */
	@Override
	public boolean importSymbols() {
		Program program = Globals.gProject.program;
		// Symbols are only read when the program has files.
		if (program == null || program.files == null) {
			return false;
		}
		String elfFileName = program.type.getELFFilePath();
		
		if (elfFileName==null || elfFileName.equals("")) {
			return false;
		}

		try {
			NiosIIShell shell = NiosIIShell.getShell();
			shell.executeCommand(composeNmExecCommand(elfFileName), true);
			
			boolean success = true;

			String line;
			// Reading stops at the shell's end marker line, not at end of stream.
			while ((line = shell.stdOut.readLine()) != null && !line.startsWith("Intel AMP end of output")) {
				Matcher m = NM_OUTPUT_PATTERN.matcher(line);
				// The whole line must match, so partial matches fall to the error branches.
				if (m.matches()) {
					// Undefined symbols have a blank address and are not recorded.
					if (m.group(1).trim().isEmpty()) {
						continue;
					}
					BigInteger address = new BigInteger(m.group(1), 16);
					String symbol = m.group(3);
					// Type t or T, text-section symbols in nm output, go to the text maps. Every
					// other type goes to the non-text maps.
					if (m.group(2).equalsIgnoreCase("t")) {
						textSymToAddrMap.put(symbol, address);
						textAddrToSymMap.put(address, symbol);
					
					} else {
						nonTextSymToAddrMap.put(symbol, address);
						nonTextAddrToSymMap.put(address, symbol);
					}
				} else if (NM_ERROR_PATTERN.matcher(line).matches()) {
					Logger.error(line);
					success = false;
				} else {
					Logger.error("ERROR: Output from nios2-elf-nm does not match expected pattern. ("+line+")");
					success = false;
					break;
				}
			}
			return success;
		} catch (Exception e) {
			Logger.error("ERROR: Error running nios2-elf-nm. ("+e+")");
		}
		return false;
	}
	
	
	/**
	 * Returns the string[] that will be needed to execute the nios2-elf-nm command
	 * 
	 * @param elfFileName the path to the ELF file to load with nios2-elf-nm
	 * @return a string[] containing the command to run
	 */
	private static String[] composeNmExecCommand(String elfFileName) {
		String extension = "";
		if (HostMachineInfo.osName.contains("windows"))
			extension = ".exe";
		
		// -p keeps symbol-table order instead of sorting.
		return new String[] {"nios2-elf-nm" + extension, "-p", elfFileName};
	}
	
	
	/**
	 * The address is 8 hex digits or 8 spaces. The type is one word character or '?'.
	 */
	private static final Pattern NM_OUTPUT_PATTERN = Pattern.compile("((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
	private static final Pattern NM_ERROR_PATTERN = Pattern.compile("nios2-elf-nm: .+");
}
