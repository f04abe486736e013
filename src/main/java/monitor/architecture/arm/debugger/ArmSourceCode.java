/*
 * Builds a map from instruction address to the source lines printed just before that instruction.
 * It does this by running arm-altera-eabi-objdump with interleaved source on the program's ELF
 * file and parsing the output line by line. The command also asks for the listing to be teed into
 * "<elf>.objdump", and GeneralInstruction reads that file last to load the instructions. Parsing
 * stops at the shell's "Intel AMP end of output" line. An objdump error line makes the result
 * false, but the remaining output is still drained.
 */
package monitor.architecture.arm.debugger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.arm.debugger.instruction.GeneralInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;

public class ArmSourceCode extends SourceCode {
	/* Pattern Matching: */
	private static final Pattern OBJDUMP_OUTPUT_SECTION_LABEL		= Pattern.compile("^Disassembly of section (.+?):$");
	/**
	 * Symbol header lines such as "00001000 <main>:" match this pattern and are dropped rather
	 * than stored as source.
	 */
	private static final Pattern OBJDUMP_OUTPUT_LABEL				= Pattern.compile("^[a-fA-F0-9]{8} <[\\w.-]+>:$");
	/**
	 * Matches an optional indent, a hex address, a colon, an 8-digit hex encoding and then the
	 * instruction text; for "  1a4:\t12345678\tfoo", group 1 is "1a4", read as 0x1A4.
	 */
	private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION			= Pattern.compile("\\s*([a-fA-F0-9]+):\\s+[a-fA-F0-9]{8}\\s+(.+)");
	private static final Pattern OBJDUMP_OUTPUT_ERROR				= Pattern.compile("^arm-altera-eabi-objdump: ");
	private static final Pattern TAB_PATTERN						= Pattern.compile("\t");
    
    /* Class Constructor(s): */
    public ArmSourceCode(Debugger debugger) {
        super(debugger);
    }
    
    
    
    /*     IMPORT SOURCE CODE     */
    
    /*
     * Import Program Source Code:
     */
    @Override
    public boolean importSourceCode() {
        // Nothing runs without a current project program, and the result is then false.
        Program program = Globals.gProject.program;
        
        if (program == null)
            return false;
        
        String elfFileName = program.type.getELFFilePath();
        if (elfFileName != null && !elfFileName.equals("")) {
            try {
                File elfFile = new File(elfFileName);
                
                NiosIIShell shell = NiosIIShell.getShell();
                shell.executeCommand(composeObjdumpExecCommand(elfFileName), true);
                
                boolean error = false;
                
                // Read in first 3 lines of objdump:
                String line = shell.stdOut.readLine();
                Matcher matcher;
                // Only the first three lines are checked for an error prefix; after the loop, line
                // already holds the fourth line, which the main loop handles first.
                for (int i = 0; i < 3 && line != null; line = shell.stdOut.readLine(), i++) {
                    matcher = OBJDUMP_OUTPUT_ERROR.matcher(line);
                    if (matcher.lookingAt()) {
                        Logger.error(line);
                        error = true;
                    }
                }
                
                List<String> lines = new ArrayList<String>();
                
                while (line != null && !line.startsWith("Intel AMP end of output")) {
                    if (!error && (matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt()) {
                        BigInteger address = new BigInteger(matcher.group(1), 16);
                        
                        // Buffered source lines attach to the first instruction that follows them.
                        // Instructions with no new source before them add nothing, and lines
                        // buffered after the last instruction are never stored.
                        if (lines.size() > 0) {
                            sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
                            lines.clear();
                        }
                    }
                    
                    else if (error || !(matcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt()) { // skip label lines
                        if ((matcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt()) {
                            // The line after a section header is consumed without being examined.
                            shell.stdOut.readLine(); // skip this line
                        }
                        
                        else if ((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) {
                            Logger.error(line);
                            error = true;
                        }
                        
                        else if (!error) {
                            // Once an error has been seen, no further text is kept as source,
                            // though section and error lines are still recognised.
                            line = TAB_PATTERN.matcher(line).replaceAll("    ");
                            lines.add(line);
                        }
                    }
                    
                    line = shell.stdOut.readLine();
                }
                
                // This runs even when parsing has already failed, and either failure makes the
                // method return false.
                error |= !GeneralInstruction.getInstructionsFromFile(program.type.getELFFilePath() + ".objdump");
                return !error;  // true on success
            }
            
            catch (FileNotFoundException e) {
                Logger.error("ERROR: Error running arm-altera-eabi-objdump / nios2-elf-objdump. (" + e + ")");
                return false;
            }
            
           catch (IOException e) {
               Logger.error("ERROR: Error running arm-altera-eabi-objdump / nios2-elf-objdump. (" + e + ")");
               return false;
           }

        }
        
        return false; // false on failure
    }
    
    private static String[] composeObjdumpExecCommand(String elfFileName) {
        // Compose & Return Command:
        String extension = "";
        // The check is case-sensitive, so it only fires when osName contains lowercase "windows".
        if (Globals.gHost.osName.contains("windows"))
            extension = ".exe";
            
        return new String[] { "arm-altera-eabi-objdump" + extension, "-d", "-S", "-M reg-names-std",
                '\"' + elfFileName + '\"', "|", "tee", '\"' + elfFileName + ".objdump" + '\"' };
    }
}
