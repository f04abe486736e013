/*
 * Represents a pointer type from objdump DWARF lines, keeping its byte size and pointee reference.
 * It shows as a leaf tree node and reads its own value as a long from memory, without following
 * it.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class PointerType extends VariableType {

	public static final String START_TAG = "(DW_TAG_pointer_type)";
	public static final String SIZE_TAG  = "DW_AT_byte_size";

	private Integer typeChain;

	public PointerType(List<String> lines) {
		super(lines);
	}

	@Override
	public void ParseInput(List<String> lines) {
		for (String line : lines) {
			if (line.contains(START_TAG)) {
				setIDFromHeader(line);
			} else if (line.contains(SIZE_TAG)) {
				byteSize = ParseIntRightOfColon(line);
			} else if (line.contains("DW_AT_type")) {
				typeChain = ParseType(line);
			}
		}
	}

	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		return new VariableTreeNode(this, v, nestedOffset);
	}

	/**
	 * Appends " *" to the pointee's name, so a pointer to int reads "int *". An unresolved pointee
	 * gives just " *".
	 */
	@Override
	protected String getTypeString(CompileUnit parentCU) {
		VariableType vt = parentCU.GetVariableType(typeChain);
		if (vt != null) {
			return vt.getTypeString(parentCU) + " *";
		}
		return " *";
	}

	/**
	 * The pointer value itself is read with the LONG base type at base plus offset; the pointee is
	 * not dereferenced here.
	 */
	@Override
	public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, 
			BigInteger base, BigInteger offset) {
		return reader.read(d, BaseType.CBaseType.LONG, base, offset);
	}
		
	@Override
	public String getVariableNameString(Variable v) {
		return v.getName();
	}
}
