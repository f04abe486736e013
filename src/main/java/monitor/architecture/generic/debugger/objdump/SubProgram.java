package monitor.architecture.generic.debugger.objdump;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;

/**
 * Represents a function.  Class will contain MOST, but (possibly) NOT all variables
 * in the function's scope (The ones witch are available within the function definition,
 * however, all variables in the function definition will be placed within the class).
 *
 */
public class SubProgram {

	// Provides a reference to the byte that indicates the start of the function's information
	public static final String START_TAG = "(DW_TAG_subprogram)";
	
	// Used for finding the decleration line number
	public static final String LINE_TAG = "DW_AT_decl_line";
	
	// Used for finding the function's name
	public static final String NAME_TAG = "DW_AT_name";
	
	/**
	 * Attribute holding the function's start address; its value is parsed with Long.decode, so it
	 * may be hex ("0x...") or decimal.
	 */
	public static final String LOW_PC_TAG = "DW_AT_low_pc";
	
	/**
	 * Attribute whose value is stored in sizeOrHighPC; whether it is a size or an end address
	 * depends on the architecture (see Size()).
	 */
	public static final String HIGH_PC_TAG = "DW_AT_high_pc";
	
	public static final String FRAME_BASE_TAG = "DW_AT_frame_base";
	
	public static final String DECLARATION_TAG = "DW_AT_declaration";
	
	// Stores the functions name
	private String name;
	
	/**
	 * Parsed as hex from the "<..>" before the colon on the DW_TAG_subprogram header line.
	 */
	private BigInteger id;
	
	/**
	 * Set to true only when the DW_AT_declaration value is 1; otherwise it stays false.
	 */
	private Boolean is_nondefining_declaration = false;
	
	// Stores the line number of the functions decleration
	private Integer declerationLineNumber;
	
	// The low end of the PC space (or starting address) that the function occupies
	private BigInteger lowPC;

	// Either: (1) A DWARF expression, given as a DwarfExpression obj
        //  or: (2) The index into the .debug_loc ELF section for a location
        //  list, which will be used for getting frame base per instruction
        private Object frameBase;

        // Cached; starts out null, and is assigned with getFramePointerDelta( )
        private BigInteger framePointerDelta;

        /**
         * Starts out false and changes only through setHasDwOpEntryValueCase.
         */
        private Boolean has_dw_op_entry_value_case;
	
	// Either the size of the function's instructions or its high PC, depending on the architecture
	private BigInteger sizeOrHighPC;
	
	// Represents all lexical blocks inside the body of a function, and sub-blocks therein
	private LexicalBlock mainBlock;
	
	/**
	 * Creates a SubProgram using the passed in objdump output
	 * @param objdumpLines - The output of
	 *            objdump --dwarf=info on the full compile unit that
	 *            contains the main lexical block
	 */
	public SubProgram(List<String> objdumpLines) {
		// Parsing runs first; the two assignments below touch fields ParseInput never sets, so the
		// order does not matter.
		ParseInput(objdumpLines);
                framePointerDelta = null;
                has_dw_op_entry_value_case = false;
	}
	
	/**
	 * Parses the information in the given list into this SubProgram
	 * @param lines - The lines containing information that will be parsed
	 */
	private void ParseInput(List<String> lines) {
		// Each line is tested against the tags in this order and only the first match is used. A
		// later line for the same tag overwrites the earlier value.
		for(String line: lines) {
			
			// Checking "program tag" at start of sub program
			if(line.contains(SubProgram.START_TAG)) {
				
				// Get the hexadecimal ID stored within the "<>" before the ':'
				Pattern p = Pattern.compile("><(.+)>:");
				// For a header such as " <1><2d>: Abbrev Number: 5 (DW_TAG_subprogram)", group 1
				// is "2d", so id = 45.
				Matcher m = p.matcher(line);
				
				// Get the match
				if(m.find())
					id = new BigInteger(m.group(1), 16);
				
				continue;
			}
			
			// Checking whether this is only a declaration of the function
			else if(line.contains(SubProgram.DECLARATION_TAG)) {
				// Expects exactly one character (a space) between the first colon and the value,
				// as in "DW_AT_declaration : 1".
				if (line.charAt(line.indexOf(":")+2) == '1')
					is_nondefining_declaration = true;
			}
			
			// Checking line
			else if(line.contains(SubProgram.NAME_TAG)) {
				// Takes the last colon-separated field, so "DW_AT_name : (indirect string, offset:
				// 0x1f): main" yields "main".
				String[] list = line.split(":");
				name = list.length > 0 ? list[list.length - 1].trim() : "";
				continue;
			}
			
			// Checking line
			else if(line.contains(SubProgram.LINE_TAG)) {
				
				// Get the string to the right of the ':'
				String[] list = line.split(":");
				
				if(list.length > 0) {
					// A value that is not a decimal integer throws NumberFormatException, which is
					// not caught here and escapes the constructor.
					declerationLineNumber = Integer.parseInt(list[list.length - 1].trim());
				}
				
				continue;
			}
			
			// Checking line
			else if(line.contains(SubProgram.LOW_PC_TAG)) {
				
				// Get the string to the right of the ':'
				String[] list = line.split(":");
				
				if(list.length > 0) {
					String last = list[list.length - 1].trim();
					// Long.decode accepts "0x" hex and plain decimal, so "0x800020" gives 8388640.
					lowPC = BigInteger.valueOf(Long.decode(last));
				}
				
				continue;
			}
			
			// Checking line
			else if(line.contains(SubProgram.HIGH_PC_TAG)) {
				String[] list = line.split(":");
				
				if(list.length > 0) {
					String last = list[list.length - 1].trim();
					// Holds a size (for example 0x40 = 64 bytes) or an end address, depending on
					// the architecture; Size() resolves which.
					sizeOrHighPC = BigInteger.valueOf(Long.decode(last));
				}
				
				continue;
			}
			
                        else if(line.contains(SubProgram.FRAME_BASE_TAG)) {
                            // For a location list, only the .debug_loc offset is kept, as a Long.
                            // For "DW_AT_frame_base : 0x0 (location list)" it is 0.
                            if(line.contains("(location list)")) {
                                Pattern p = Pattern.compile(": (0x[0-9a-f]+)");
                                Matcher m = p.matcher(line);
                                if(m.find())
                                    frameBase = Long.decode(m.group(1));
                            } else {
                                // Otherwise the expression text starts at the first '('. The line
                                // must contain one, or substring throws.
                                frameBase = new DwarfExpression(
                                  line.substring(line.indexOf("("))
                                  );
                            }
                        }
		}
	}

        public void setMainLexicalBlock(LexicalBlock lb) {
            mainBlock = lb;
        }
	
        /**
	 *  
	 * @param currPC - Current PC value of debugger
	 * @param lineNumber - Debugger's current line number
	 * @return list of variables that are returnable based on lexical block
	 */
	public List<Variable> getVariables(BigInteger currPC, Integer lineNumber) {
		// Never returns null; a function without a main block has no variables.
		return (mainBlock != null) ? mainBlock.getVariables(currPC, lineNumber) : new ArrayList<Variable>();
	}
	
	public Variable getBestMatchingVariableByName(String name, BigInteger currPC) {
		return (mainBlock != null) ? mainBlock.getBestMatchingVariableByName(name, currPC) : null;
	}
	
	public Variable getBestMatchingVariableByID(BigInteger id, BigInteger currPC) {
		return (mainBlock != null) ? mainBlock.getBestMatchingVariableByID(id, currPC) : null;
	}
	
	/**
	 * Equality needs the other object's name and mainBlock to be non-null, because their equals is
	 * called.
	 */
	@Override
	public boolean equals(Object o) {
		
		// Check if the object is the same
		if(o == this)
			return true;
			
		// Check if the object is null or does not have same class
		if(o == null || getClass() != o.getClass())
			return false;
			
		SubProgram sp = (SubProgram)o;
		
		return sp.name.equals(this.name) && sp.mainBlock.equals(this.mainBlock);
	}
	
	@Override
	public int hashCode() {
		// Hashes only the name. Equal objects have equal names, so this stays consistent with
		// equals.
		return this.name.hashCode();
	}
	
	/**
	 * Getter for the name of the sub program
	 * @return The name of the sub program
	 */
	public String Name() {
		return name;
	}
	
	/**
	 * Gets the start address of the function
	 * @return The start address of the function
	 */
	public BigInteger StartAddress() {
		return lowPC;
	}
	
	/**
	 * Returns the byte size or the size of the function in terms of instruction bytes
	 * @return The size of the function in terms of instruction bytes
	 */
	public BigInteger Size() {

            // Without both bounds the size is treated as 0.
            if(sizeOrHighPC == null || lowPC == null)
                return BigInteger.ZERO;

            // Without a loaded project, the size is interpreted as for NiosII.
            Architecture arch =
              (Globals.gProject != null) ? Globals.gProject.arch : NiosII.INSTANCE;

            // Example of the subtraction branch: low 0x1000 and high 0x1040 give a size of 0x40 =
            // 64 bytes.
            if (arch instanceof NiosII)
                // Then it's already the size we want ...
                return sizeOrHighPC;
            else // it's a high PC, subtract the low PC to get the size:
                return sizeOrHighPC.subtract(lowPC);
	}
	
	/**
	 * Getter for the main lexical block of the sub program
	 * @return The main lexical block of the sub program
	 */
	public LexicalBlock mainLexicalBlock() {
		return mainBlock;
	}

        /**
         * Getter for the difference between the frame base of the current and
         * calling functions. (callerSP - calleeSP)
         * @return The difference between the frame base of the current and
         * calling functions
         */
        public BigInteger getFramePointerDelta() {
            // The value is computed once. calculateFramePointerDelta never leaves it null, so
            // later calls return the cached value even when the computation ended early.
            if(framePointerDelta == null)
                calculateFramePointerDelta();
            return framePointerDelta;
        }

        /**
         * Calculates the frame base of the current function and the calling
         * function.  Calculations are made by disassembling thru the beginning
         * of the 'callee' function, then look at the modifications made to the
         * frame pointer and stack pointer.
         */
        private void calculateFramePointerDelta() {
            Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
            Architecture arch = 
              (Globals.gProject != null) ? Globals.gProject.arch : null;
            
            // The delta stays 0 when the debugger, architecture or PC range is missing.
            framePointerDelta = BigInteger.ZERO;
            if(debugger == null || arch == null || lowPC == null || sizeOrHighPC == null)
                return;

            BigInteger stackDelta = null, frameDelta = null;
            // Default of one memory word; it is kept if no disassembler exists, the scan reaches
            // the end, or disassembly throws.
            framePointerDelta = BigInteger.valueOf(arch.getMemoryWordSize());
            Disassembler disassembler = debugger.getDisassembler();
            if(disassembler == null)
                return;
            BigInteger address = lowPC;
            BigInteger maxAddress = lowPC.add(this.Size());
            try {
                // Steps one instruction at a time from lowPC and keeps the first non-null offset
                // of each kind. It stops once both are found or the address reaches lowPC +
                // Size().
                while(true) {
                    Instruction instr = disassembler.disassemble(address);
                    if(frameDelta == null)
                        frameDelta = instr.getFrameSetOffset();
                    if(stackDelta == null)
                        stackDelta = instr.getStackPushOffset();
                    if(stackDelta != null && frameDelta != null)
                        break;
                    if(address.compareTo(maxAddress) >= 0)
                        return;
                    // Assumes fixed-length instructions of arch.getInstructionSize() bytes.
                    address = address.add(BigInteger.valueOf(arch.getInstructionSize()));
                }
            } catch(Exception ex) {
                /* No-op, just end search */
                return;
            }

            // Example: a stack push offset of 16 and a frame set offset of 4 give a delta of 12.
            framePointerDelta = stackDelta.subtract(frameDelta);
        }
        
        /**
         * Returns the frame base information provided in this function.  For
         * full description, see the comment corresponding to the frameBase
         * member.  This information is NOT the same as the frame base for
         * each instruction.
         * 
         * @return The frame base information for this function
         */
        public Object getFrameBase() {
            return frameBase;
        }

        /**
         * Returns whether the subroutine is a non-defining declaration (see
         * DWARF '.debug_info' section for description).
         * 
         * @return Whether the subroutine is a non-defining declaration
         */
        public Boolean getIsNondefiningDeclaration() {
            return is_nondefining_declaration;
        }
        
        /**
         * Returns the ID for the function which is taken from the ID next to
         * DW_TAG_subprogram in the '.debug_info' section of the ELF.
         * 
         * @return The ID for the function
         */
        public BigInteger getID() {
            return id;
        }

        public Boolean getHasDwOpEntryValueCase() {
           return has_dw_op_entry_value_case;
        }

        public void setHasDwOpEntryValueCase(Boolean val) {
           has_dw_op_entry_value_case = val;
        }
}
