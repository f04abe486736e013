/*
 * Parses an enumeration type block into its name, byte size, underlying type reference and a map
 * from enumerator value to enumerator name. It then uses that map to show a value read through the
 * underlying type. Lines before the first enumerator header belong to the enum itself; after it,
 * every line is read as enumerator data.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class EnumType extends VariableType {

	public static final String			START_TAG	= "(DW_TAG_enumeration_type)";
	protected static final String		ENUMERATOR_START_TAG	= "(DW_TAG_enumerator)";
	protected static final String		CONST_VAL_TAG			= "DW_AT_const_value";

	private String name;
	private Integer type;
	/**
	 * Keyed by the constant value, so two enumerators with the same value keep only the later
	 * name.
	 */
	private Map<Integer, String> constValToString;

	public EnumType(List<String> lines) {
		super(lines);
	}

	@Override
	public void ParseInput(List<String> lines) {
		constValToString = new HashMap<Integer, String>();

		String enumName = null;
		Integer constVal = null;

		boolean parsingEnumerator = false;

		for (String line : lines) {
			if (!parsingEnumerator) {
				if (line.contains(START_TAG)) {
					setIDFromHeader(line);
				} else if (line.contains("DW_AT_name")) {
					name = ParseName(line);
				} else if (line.contains("DW_AT_type")) {
					type = ParseType(line);
				} else if (line.contains("DW_AT_byte_size")) {
					byteSize = ParseIntRightOfColon(line);
				} else if (line.contains(ENUMERATOR_START_TAG)) {
					parsingEnumerator = true;
				}
			} else {
				// Each later header stores the pair gathered so far. Name and value carry over
				// between enumerators, so one missing an attribute reuses the previous
				// enumerator's.
				if (line.contains(ENUMERATOR_START_TAG)) {
					if (constVal != null && enumName != null) {
						constValToString.put(constVal, enumName);
					}
				} else if (line.contains("DW_AT_name")) {
					enumName = ParseName(line);
				} else if (line.contains(CONST_VAL_TAG)) {
					constVal = ParseIntRightOfColon(line);
				}
			}			
		}
		
		// Stores the last enumerator, which has no following header to trigger it.
		if (constVal != null && enumName != null) {
			constValToString.put(constVal, enumName);
		}
	}

	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		return new VariableTreeNode(this, v, nestedOffset);
	}

	@Override
	protected String getTypeString(CompileUnit parentCU) {
		return name;
	}

	/**
	 * Reads the raw value through the underlying type and maps it to a name. An Integer 2 becomes
	 * the enumerator whose value is 2, or null if none has it. A non-Integer read or an unresolved
	 * type gives "".
	 */
	@Override
	public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, BigInteger base, BigInteger offset) {
		String ret = "";
		VariableType underType = parentCU.GetVariableType(type);
		if(underType != null) {
			Object read = underType.readVariableFromMemory(d, parentCU, arch, reader, base, offset);
			String theEnum = "";
			if(read instanceof Integer) {
				theEnum = constValToString.get((Integer) read);
			}
			return theEnum;
		}
		return "";
	}

	@Override
	public String getVariableNameString(Variable v) {
		return v.getName();
	}

}
