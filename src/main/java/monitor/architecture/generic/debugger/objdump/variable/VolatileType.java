/*
 * Models a DWARF volatile qualifier wrapping another type. ParseInput records this entry's ID and
 * the referenced type ID. The display and tree-node methods look that type up in the compile unit
 * and delegate to it, adding the volatile marking.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class VolatileType extends VariableType
{
    public static final String START_TAG = "(DW_TAG_volatile_type)";
    /**
     * ID of the qualified type, resolved through CompileUnit.GetVariableType each time it is used.
     */
    private Integer typeChain;

    public VolatileType(List<String> lines)
    {
        super(lines);
    }

    @Override
    public void ParseInput(List<String> lines)
    {
        for (String line : lines)
        {
            if (line.contains(START_TAG))
            {
                this.setIDFromHeader(line);
            }
            else if (line.contains(TYPE_TAG))
            {
                this.typeChain = this.ParseType(line);
            }
        }

        // byteSize is fixed at -1 here rather than parsed from the lines.
        this.byteSize = -1;
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset)
    {
        VariableTreeNode ret = null;
        // If the referenced type is not found, the result is null and no modifier is added.
        VariableType underType = parentCU.GetVariableType(this.typeChain);
        if(underType != null)
        {
            // Pass along result of underlying variable type
            ret = underType.getTreeNode(d, parentCU, v, nestedOffset);

            // Add type modifier
            if(ret != null)
            {
                ret.AddModifier(VOLATILE_MASK);
            }
        }

        return ret;
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        VariableTreeNode ret = null;
        VariableType underType = parentCU.GetVariableType(this.typeChain);
        if(underType != null)
        {
            // Produces text such as "volatile int"; when the referenced type is not found, only
            // the "volatile " prefix is returned.
            return "volatile " + underType.getTypeString(parentCU);
        }
        return "volatile ";
    }

    @Override
    public String getVariableNameString(Variable v)
    {
        return "";
    }
}
