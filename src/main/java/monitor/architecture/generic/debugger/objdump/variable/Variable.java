/*
 * Holds one variable or formal parameter parsed from objdump DWARF lines: its name, ID,
 * declaration line, type reference, location and external flag. getCurrentValue combines this with
 * a compile unit to find the VariableType, then reads a value according to the location type. For
 * the memory-backed cases it uses GetBaseAddress. Equality and hashing use the name only, and
 * ordering compares names ignoring case.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.LexicalBlock;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;

public class Variable implements Comparable<Variable>{

	public static final String START_TAG			= "(DW_TAG_variable)";
	public static final String PARAM_START_TAG              = "(DW_TAG_formal_parameter)";
	public static final String NAME_TAG				= "DW_AT_name";
	public static final String LINE_TAG				= "DW_AT_decl_line";
	public static final String TYPE_TAG				= "DW_AT_type";
	public static final String CONSTANT_TAG 		= "DW_AT_const_value";
	public static final String LOCATION_TAG			= "DW_AT_location";
	public static final String EXTERNAL_TAG 		= "DW_AT_external";

	private String name;
	private BigInteger id;
	private Integer declarationLineNumber;
	private Integer type;
	/**
	 * Null until a const value or location line is parsed, or until getCurrentValue fills it from
	 * the objdump data section.
	 */
	private VariableLocation location;
	private LexicalBlock parentBlock;
        private boolean isParameter=false;

	private boolean external = false;

	public Variable(List<String> objdumpLines, LexicalBlock parentBlock) {
		ParseInput(objdumpLines);
		this.parentBlock = parentBlock;
	}

	private void ParseInput(List<String> lines) {
            if(!lines.isEmpty()) {
                // The first line tells whether this is a formal parameter
                isParameter=lines.get(0).contains(PARAM_START_TAG);
            }
            for(String line : lines) {
                    if(line.contains(START_TAG) || line.contains(PARAM_START_TAG)) {
                            // The header needs two angle-bracketed groups; the second group's
                            // contents are read as hex, so "<1><2d>" gives ID 45.
                            Pattern p = Pattern.compile("(\\<.*?\\>)(\\<.*?\\>)");
                            Matcher m = p.matcher(line);
                            if (m.find()) {
                                    id = new BigInteger(m.group(2).subSequence(1, m.group(2).length()-1).toString(), 16);
                            }
                    } else if(line.contains(NAME_TAG)) {
                            // The last whitespace-separated token becomes the name.
                            String[] list = line.split("\\s+");
                            name = list.length > 0 ? list[list.length-1] : "";
                    } else if(line.contains(LINE_TAG)) {
                            String[] list = line.split(":");
                            // parseInt throws if the text after the last colon is not a number.
                            declarationLineNumber = list.length > 0 ? Integer.parseInt(list[list.length-1].trim()) : -1;
                    } else if(line.contains(TYPE_TAG)) {
                            String[] list = line.split(":");
                            String val = list[list.length - 1];
                            // Strips the angle brackets before decoding, so "<0x2d>" becomes 45
                            // and a plain "45" also decodes.
                            val = val.replace("<", "").replaceAll(">", "").trim();
                            type = Integer.decode(val);
                    } else if(line.contains(CONSTANT_TAG)) {
                            location = new VariableLocation(CONSTANT_TAG, line);
                    } else if(line.contains(LOCATION_TAG)) {
                            location = new VariableLocation(LOCATION_TAG, line);
                    } else if(line.contains(EXTERNAL_TAG)) {
                            external = true;
                    }	
            }
	}

	/**
	 * Returns null when no location is found, the location type matches no case, or the memory
	 * read throws DebuggerException.
	 */
	public BigInteger getCurrentValue(Debugger d, MemoryReader reader, CompileUnit cu, Architecture arch, BigInteger offset) {
		Object temp_value;
		BigInteger value = null;

		// If we have no location and debugger is provided, then we are dealing with a global/static/extern variable.
		if(location == null && d != null) {
			// Parse through the data section of objdump to find extern/static variables
			Objdump dump = d.getSourceCode().getObjectDump();
			// This branch fills in location, and the value is then read below once it is found.
			if(dump instanceof CObjdump) {
				// The result is kept in the field, so later calls skip this search.
				location = ((CObjdump) dump).findExternalVariableLocation(name);
			}
		}
		if(location != null) {
			VariableType vartype = cu.GetVariableType(this.type);

			switch(location.getLocationType()) {
			case 0:
				// If this variable's compile unit doesn't have a base address, then its a constant.
				value = vartype.readVariableFromConstant(cu, arch, location);
				break;
			case 1:
				// If the loclist has only one expression DW_EXPR_addr, then it's a global variable, and for our purposes can be treated as such
				value = vartype.readVariableFromLocList(arch, d, reader, this).asBigInteger();
				break;
			case 2:
				// fall through
			case 3:
				try {
					temp_value = vartype.readVariableFromMemory(d, cu, arch, reader, GetBaseAddress(d, reader), offset);
				} catch (DebuggerException ex) {
					temp_value = null;
					System.err.println("ERROR: Cannot read current variable value");
				}
				
				// The read result is cast to Long before conversion to BigInteger.
				if (temp_value != null) {
					value = BigInteger.valueOf((Long) temp_value);
				}
				break;
			case 5:
				value = location.getDwExpr().interpret(arch, d, reader, true).asBigInteger();
				break;
			default:
				break;
			}
		}

		return value;
	}
        
	/**
	 * Runs the same lookup with the project-wide architecture from Globals.
	 */
	public void getCurrentValue(Debugger d, MemoryReader reader, CompileUnit cu, BigInteger offset) {
		getCurrentValue(d, reader, cu, Globals.gProject.arch, offset);
	}

	// Gets the base address for variables whose location is provided as either an address, or as an expression.
	public BigInteger GetBaseAddress(Debugger d, MemoryReader reader) throws DebuggerException {
		// Returns zero when d is null or the location type is neither 2 nor 3. Location must
		// already be set when d is non-null.
		BigInteger addr = BigInteger.ZERO;

		if(d != null) {
			Architecture arch = Globals.gProject.arch;

			switch(location.getLocationType()) {
			case 3:
				addr = location.getHeapAddr();
				break;
			case 2:
				addr = location.getFrameExpression().interpret(arch, d, reader, false).asBigInteger();
				break;
			default:
				addr = BigInteger.ZERO;
				break;
			}
		}

		return addr;
	}

	public void SetLocation(VariableLocation loc) {
		this.location = loc;
	}

	/**
	 * Compares names case-sensitively, consistent with hashCode.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (rhs == this) {
			return true;
		} else if (rhs == null || rhs.getClass() != this.getClass()) {
			return false;
		}

		Variable v = (Variable) rhs;
		return v.name.equals(this.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Returns -1 for a null argument or one without a name, placing this variable first. Because
	 * case is ignored, "Count" and "count" compare as 0 even though equals treats them as
	 * different.
	 */
	@Override
	public int compareTo(Variable rhs) {
		if (rhs == null || rhs.name == null) {
			return -1;
		}

		return name.compareToIgnoreCase(rhs.name);
	}

	public String		getName() { return name; }
	public BigInteger	getID() { return id; }
	public Integer		getDeclarationLine() { return declarationLineNumber; }
	public VariableLocation	getLocation() { return location; }
	public Integer 		getVariableType() { return type; }

	public boolean isExternal() { return this.external; }
}
