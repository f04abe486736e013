/*
 * Models a const qualifier read from objdump DWARF lines. It records only its own ID and the
 * referenced type, and defers tree building and type naming to that type in the compile unit,
 * adding a constant marker.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class ConstantType extends VariableType {

	public static final String START_TAG = "(DW_TAG_const_type)";

	private Integer typeChain;

	public ConstantType(List<String> lines) {
		super(lines);
	}

	@Override
	public void ParseInput(List<String> lines) {
		for (String line : lines) {
			if (line.contains(START_TAG)) {
				setIDFromHeader(line);
			} else if (line.contains("DW_AT_type")) {
				typeChain = ParseType(line);
			}
		}

	}

	/**
	 * Builds the referenced type's node at the same offset and flags it with CONSTANT_MASK.
	 * Returns null when the compile unit cannot resolve the reference.
	 */
	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		VariableTreeNode ret = null;
		VariableType underType = parentCU.GetVariableType(typeChain);
		if (underType != null) {
			ret = underType.getTreeNode(d, parentCU, v, nestedOffset);
			ret.AddModifier(VariableType.CONSTANT_MASK);
		}
		return ret;
	}

	/**
	 * Prefixes the referenced type's name, so a const int gives "constant int". An unresolved
	 * reference yields just "constant ".
	 */
	@Override
	protected String getTypeString(CompileUnit parentCU) {
		VariableTreeNode ret = null;
		VariableType underType = parentCU.GetVariableType(typeChain);
		if (underType != null) {
			return "constant " + underType.getTypeString(parentCU);
		}
		return "constant ";
	}

	@Override
	public String getVariableNameString(Variable v) {
		return "";
	}

}
