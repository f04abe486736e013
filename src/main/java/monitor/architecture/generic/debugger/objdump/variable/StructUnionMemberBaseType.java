/*
 * Parses one struct or union member into its name, type reference, byte size and byte offset from
 * the enclosing aggregate. It builds tree nodes by delegating to the member's type with that
 * offset added.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public abstract class StructUnionMemberBaseType extends VariableType{


	public static final String START_TAG  = "(DW_TAG_member)";
	private static final String OFFSET_TAG = "DW_AT_data_member_location";

	protected String name;
	protected Integer type;
	protected int offsetFromBase;

	public StructUnionMemberBaseType(List<String> lines) {
		super(lines);
	}

	/**
	 * The defaults make a member with no attributes a nameless entry of type 0 at offset 0. The
	 * header check sits outside the else-if chain, so the header line is also tested for attribute
	 * tags.
	 */
	@Override
	public void ParseInput(List<String> lines) {
		name = "";
		type = 0;
		offsetFromBase = 0;

		for (String line : lines) {
			if (line.contains(START_TAG)) {
				setIDFromHeader(line);
			}
			if (line.contains("DW_AT_name")) {
				name = ParseName(line);
			} else if (line.contains("DW_AT_type")) {
				type = ParseType(line);
			} else if (line.contains("DW_AT_byte_size")) {
				byteSize = ParseIntRightOfColon(line);
			} else if (line.contains(OFFSET_TAG)) {
				offsetFromBase = ParseIntRightOfColon(line);
			}
		}
	}

	/**
	 * Wraps the type's node in a node for the member itself; with nestedOffset 8 and member offset
	 * 4, the type is read at 12. The child hides its name so the member name appears once.
	 */
	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		VariableTreeNode selfNode = new VariableTreeNode(this, v);
		VariableType underType = parentCU.GetVariableType(type);
		if (underType != null) {
			VariableTreeNode child = underType.getTreeNode(d, parentCU, v, nestedOffset.add(BigInteger.valueOf(offsetFromBase)));
			child.SetHideVariableName(true);
			selfNode.add(child);
		}
		return selfNode;
	}

	/**
	 * With no remaining path, the type's node is returned without the member wrapper; otherwise
	 * the rest of the path goes to the type. An unresolved type falls back to the three-argument
	 * getTreeNode for an empty path and gives null otherwise.
	 */
	@Override
	public VariableTreeNode getTreeNode(String input, Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		if (input == null || input.isEmpty()) {
			VariableType underType = parentCU.GetVariableType(type);
			if(underType != null) {
				return underType.getTreeNode(d, parentCU, v, nestedOffset.add(BigInteger.valueOf(offsetFromBase)));
			} else {
				return getTreeNode(d, parentCU, v);
			}
		} else {
			VariableType underType = parentCU.GetVariableType(type);
			if(underType != null) {
				return underType.getTreeNode(input, d, parentCU, v, nestedOffset.add(BigInteger.valueOf(offsetFromBase)));
			}
		}
		return null;
	}	

	@Override
	protected String getTypeString(CompileUnit parentCU) {
		return "";
	}

	@Override
	public String getVariableNameString(Variable v) {
		return name;
	}
}
