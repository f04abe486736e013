/*
 * Models one element of an array at one dimension, built from four numeric strings: element type
 * id, element offset, index within its dimension, and id. An element of an outer dimension holds
 * child elements and builds its tree node from them. An element with no children instead looks up
 * the element type in the compile unit and places it at offset times that type's byte size. Nodes
 * are therefore built recursively down to the innermost dimension.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class ArrayMemberType extends VariableType {

    private Integer underType;
    private int offsetFromBase;
    private int indexInList;
    private List<ArrayMemberType> children = null;

    public ArrayMemberType(List<String> lines) {
        super(lines);
    }

    /**
     * Lines are read by position, not by tag. Lines past the fourth are ignored, and a non-numeric
     * line throws NumberFormatException.
     */
    @Override
    public void ParseInput(List<String> lines) {
        int index = 0;
        for(String line : lines) {
            switch(index) {
                case 0:
                    this.underType = Integer.parseInt(line);
                    break;
                case 1:
                    this.offsetFromBase = Integer.parseInt(line);
                    break;
                case 2:
                    this.indexInList = Integer.parseInt(line);
                    break;
                case 3:
                    this.id = Integer.parseInt(line);
                    break;
            }
            index++;
        }
    }

    public void SetChildren(List<ArrayMemberType> children) {
        this.children = children;
    }

    public List<ArrayMemberType> GetChildren() {
        return children;
    }

    protected String getTypeString(CompileUnit parentCU) {
        return "";
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
        VariableTreeNode selfNode = new VariableTreeNode(this, v, nestedOffset);
        if(children != null && !children.isEmpty()) {
            for(ArrayMemberType child : children) {
                selfNode.add(child.getTreeNode(d, parentCU, v, nestedOffset));
            }
        } else {
            VariableType containType = parentCU.GetVariableType(this.underType);
            if(containType != null) {
                // The byte offset is the element offset times the element size: offset 3 with a
                // 4-byte int adds 12 to nestedOffset. The child's own name is hidden, so the value
                // appears only under this element's index node.
                VariableTreeNode child = containType.getTreeNode(d, parentCU, v, nestedOffset.add(BigInteger.valueOf(this.offsetFromBase * containType.byteSize)));
                child.SetHideVariableName(true);
                selfNode.add(child);
            }
        }
        return selfNode;
    }

    @Override
    public VariableTreeNode getTreeNode(String input, Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {

        // With a path left to resolve, the lookup goes straight to the element type, even when
        // this element has children. It returns null when that type is not found in the compile
        // unit.
        if(input != null && !input.isEmpty()) {

            VariableType containType = parentCU.GetVariableType(this.underType);
            if(containType != null) {
                return containType.getTreeNode(input, d, parentCU, v, nestedOffset.add(BigInteger.valueOf((this.offsetFromBase * containType.byteSize))));
            }

        } else {
            if(children != null && !children.isEmpty()) {
                return getTreeNode(d, parentCU, v, nestedOffset);
            } else {
                VariableType containType = parentCU.GetVariableType(this.underType);
                if(containType != null) {
                    return containType.getTreeNode(d, parentCU, v, nestedOffset.add(BigInteger.valueOf(this.offsetFromBase * containType.byteSize)));
                }
            }
        }
        // Reached only when the element type is unknown.
        return null;
    }

    @Override
    public String getVariableNameString(Variable v) {
        // Shown by its index alone, such as "[2]", rather than by the variable's name.
        return "[" + this.indexInList + "]";
    }
}
