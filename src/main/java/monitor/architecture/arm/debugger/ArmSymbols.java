/*
 * Fills the symbol maps inherited from Symbols by running arm-altera-eabi-nm -p on the program's
 * ELF file. Each output line is read as an address, a one-character type and a name. Symbols of
 * type t or T go into both text maps (name to address and address to name), and every other type
 * goes into the non-text maps. Reading ends at the shell's "Intel AMP end of output" line or at
 * the first line that fits neither the symbol pattern nor the nm error pattern.
 */
package monitor.architecture.arm.debugger;

import java.io.IOException;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;

public class ArmSymbols extends Symbols {
	/**
	 * The address is either eight hex digits or eight spaces, the form nm prints for symbols
	 * without an address such as undefined ones; the type may also be "?".
	 */
	private static final Pattern NM_OUTPUT_PATTERN = Pattern.compile("((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
	private static final Pattern NM_ERROR_PATTERN  = Pattern.compile("arm-altera-eabi-nm: .+");
	
	
    /* Class Constructor(s): */
    public ArmSymbols(Debugger debugger) {
        super(debugger);
    }
    
    
    
    /*     IMPORT SYMBOLS     */
    
    /*
     * Import Symbols:
     */
    @Override
    public boolean importSymbols() {
        Program program = Globals.gProject.program;
        
        // A program and its file list are both required; if either is missing, nothing runs.
        if (program == null || program.files == null)
            return false;
        
        String elfFileName = program.type.getELFFilePath(); // full path of elf file
        if (elfFileName != null && !elfFileName.equals("")) {
            try {
                NiosIIShell shell = NiosIIShell.getShell();
                shell.executeCommand(composeNmExecCommand(elfFileName), true);
                
                boolean success = true;
                
                String line;
                while ((line = shell.stdOut.readLine()) != null && !line.startsWith("Intel AMP end of output")) {
                    Matcher m = NM_OUTPUT_PATTERN.matcher(line);
                    
                    // An nm error line keeps the loop running so later errors are also logged,
                    // while an unrecognised line breaks at once and leaves the rest of the output
                    // unread.
                    if (!m.matches()) {
                        if (NM_ERROR_PATTERN.matcher(line).matches()) {
                            Logger.error(line); // nm encountered an error
                            success = false;
                        }
                        
                        else {
                            Logger.error("ERROR: Output from arm-altera-eabi-nm does not match expected pattern. (" + line + ")");
                            success = false;
                            break;
                        }
                    }
                    
                    else {
                        BigInteger address;
                        
                        try {
                            // For an eight-space address this parse throws NumberFormatException,
                            // so such a symbol is skipped and never enters any map.
                            address = new BigInteger(m.group(1), 16);
                        }
                        
                        catch (NumberFormatException nfe) {
                            continue;
                        }
                        
                        catch (NullPointerException npe) {
                            continue;
                        }
                        
                        String symbol = m.group(3);
                        
                        // The comparison is case-insensitive, so both local (t) and global (T)
                        // text symbols count, and any other letter or "?" goes to the non-text
                        // maps.
                        if (m.group(2).equalsIgnoreCase("t")) {
                            textSymToAddrMap.put(symbol, address);
                            textAddrToSymMap.put(address, symbol);
                        }
                        else {
                            nonTextSymToAddrMap.put(symbol, address);
                            nonTextAddrToSymMap.put(address, symbol);
                        }
                    }
                }
                
                return success;
            }
            
            catch (IOException e) {
                Logger.error("ERROR: Error running arm-altera-eabi-nm. (" + e + ")");
                return false;
            }
        }
        
        else
            return false;
    }
    
    private static String[] composeNmExecCommand(String elfFileName) {
        // Compose & Return Command:
        String extension = "";
        if (Globals.gHost.osName.contains("windows")) // If host machine is running Windows, the .exe extension must be
                                                      // added
            extension = ".exe";
            
        // With -p, nm keeps symbol-table order instead of sorting, and the quoted path keeps a
        // path with spaces as one argument.
        return new String[] { "arm-altera-eabi-nm" + extension, "-p", '\"' + elfFileName + '\"' };
    }
    
}
