/*
 * Represents a typedef. It keeps the alias name and either a type reference or a hex signature,
 * and in the tree it appears as its own node wrapping the aliased type's node.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class TypedefType extends VariableType {

	public static final String START_TAG = "(DW_TAG_typedef)";
	public static final String TYPE_TAG  = "DW_AT_type";

	private String name;
	private Integer typeChain;
	private BigInteger signature;

	public TypedefType(List<String> lines) {
		super(lines);
	}

	@Override
	public void ParseInput(List<String> lines) {
		for (String line : lines) {
			if (line.contains(START_TAG)) {
				setIDFromHeader(line);
			} else if (line.contains("DW_AT_name")) {
				// The name is whatever follows the last colon, trimmed.
				String[] list = line.split(":");
				name = list[list.length - 1].trim();
			} else if (line.contains(TYPE_TAG)) {
				// A signature value drops its first two characters and parses the rest as hex.
				// Otherwise the angle-bracketed value goes through Integer.decode, so "<0x2d>"
				// gives 45.
				if(line.contains("signature")) {
					String[] list = line.split(":");
					String val = list[list.length - 1].trim();
					signature = new BigInteger(val.substring(2), 16);
				} else {
					String[] list = line.split(":");
					String val = list[list.length - 1];
					val = val.replace("<", "").replaceAll(">", "").trim();
					typeChain = Integer.decode(val);
				}
			}
		}
	}

	/**
	 * The child is built at the same offset with its name hidden, so only the typedef node carries
	 * the variable name.
	 */
	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		VariableTreeNode selfNode = new VariableTreeNode(this, v);
		VariableType underType = parentCU.GetVariableType(typeChain);
		if(underType != null) {
			VariableTreeNode child = underType.getTreeNode(d, parentCU, v, nestedOffset);
			child.SetHideVariableName(true);
			selfNode.add(child);
		}
		return selfNode;
	}

	@Override
	protected String getTypeString(CompileUnit parentCU) {
		return name;
	}

	@Override
	public String getVariableNameString(Variable v) {
		return v.getName();
	}

}
