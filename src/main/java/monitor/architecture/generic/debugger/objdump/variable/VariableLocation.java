/*
 * Parses one DWARF variable attribute, given as an attribute name and its printed value, into a
 * location kind plus the data that kind needs. The constructor classifies the value once and fills
 * only the fields for that kind, leaving the others null. Callers then branch on getLocationType
 * and read the matching getter. Frame-offset values and generic location-expression values are
 * handed to DwarfExpression to be interpreted later.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.generic.debugger.objdump.DwarfExpression;

public class VariableLocation
{
    public static final String CONSTANT_TAG = "DW_AT_const_value";
    public static final String LOCATION_TAG = "DW_AT_location";
    private static final String LOCATION_LIST_TAG = "(location list)";
    private static final String HEAP_TAG = "DW_OP_addr";
    private static final String FRAME_TAG = "DW_OP_fbreg";
    private static final String REGISTER_TAG = "DW_OP_reg";
    private static final String B_REGISTER_TAG = "DW_OP_breg";

    /**
     * Location kinds returned by getLocationType; UNKNOWN marks a value that none of the
     * constructor's branches recognised.
     */
    public static final int CONST_VAL = 0;
    public static final int LOCATION_LIST = 1;
    public static final int FRAME_OFFSET = 2;
    public static final int HEAP_ADDR = 3;
    public static final int REGISTER_VALUE = 4;
    public static final int DWARF_EXPR = 5;
    public static final int UNKNOWN = -1;

    private final int locationType;
    private BigInteger fpOffset = null;
    private DwarfExpression fpExpression = null;
    private DwarfExpression dwExpr = null;
    private BigInteger heapAddr = null;
    private BigInteger constVal = null;
    private BigInteger locationListOffset = null;

    // Register values
    private BigInteger addToRegister = null;
    private int registerNum = -1;

    public int getLocationType()
    {
        return locationType;
    }

    public BigInteger getConstantValue()
    {
        return constVal;
    }

    public BigInteger getLocationListOffset()
    {
        return locationListOffset;
    }

    public BigInteger getFrameOffset()
    {
        return fpOffset;
    }

    public DwarfExpression getFrameExpression()
    {
        return fpExpression;
    }

    public DwarfExpression getDwExpr()
    {
        return dwExpr;
    }

    public BigInteger getHeapAddr()
    {
        return heapAddr;
    }

    public int getRegisterID()
    {
        return registerNum;
    }

    public BigInteger getAmountToAddToRegister()
    {
        return addToRegister;
    }

    /**
     * location is the attribute name and val is its value text. Only the constant case tests the
     * name; every other branch looks for a marker substring in val and the first match wins, so
     * the DW_OP_fbreg and DW_OP_addr checks must stay ahead of the catch-all DW_OP branch.
     */
    public VariableLocation(String location, String val)
    {
        if (location.equals(CONSTANT_TAG)) // Constant tag
        {
            // Takes the text after the last colon, so "DW_AT_const_value : 5" gives 5. Long.decode
            // also accepts a 0x prefix, and non-numeric text throws NumberFormatException.
            String[] list = val.split(":");
            String constStr = list[list.length - 1].trim();
            constVal = BigInteger.valueOf(Long.decode(constStr.replace(" ", "")));
            locationType = CONST_VAL;

        }
        else if (val.contains(FRAME_TAG)) // Offset value
        {
            // The lazy group stops at the first closing parenthesis, so "(DW_OP_fbreg: -20)" gives
            // offset -20 and the expression text "DW_OP_fbreg: -20". With no match, both fields
            // stay null but the kind is still FRAME_OFFSET.
            Pattern p = Pattern.compile("\\((DW_OP_fbreg: (.*?))\\)");
            Matcher m = p.matcher(val);

            if (m.find())
            {
                fpOffset = new BigInteger(m.group(2));
                fpExpression = new DwarfExpression(m.group(1));
            }

            locationType = FRAME_OFFSET;
        }
        else if (val.contains(HEAP_TAG)) // Heap address
        {
            String[] list = val.split(":");

            // The address is printed as bare hex, so "(DW_OP_addr: 1234)" becomes "0x1234" and
            // decodes to 4660. Without the added prefix, Long.decode would read it as decimal.
            String str = list[list.length - 1].replace(")", "").trim();

            if (!str.contains("0x"))
            {
                str = "0x" + str;
            }

            heapAddr = BigInteger.valueOf(Long.decode(str));

            locationType = HEAP_ADDR;
        }
        else if (val.contains(LOCATION_LIST_TAG))
        {
            // DW_AT_location   : 0x53f1 (location list)
            String[] list = val.split(":");

            // Dropping the marker lets "0x53f1 (location list)" decode to offset 21489, which
            // VariableType.readVariableFromLocList later uses for its lookup.
            String offsetStr = list[list.length - 1].replace(LOCATION_LIST_TAG, "").trim();
            locationListOffset = BigInteger.valueOf(Long.decode(offsetStr));

            locationType = LOCATION_LIST;
        }
        else if (val.contains("DW_OP")) // location expressions
        {
            // The greedy match runs to the last closing parenthesis on the line and keeps the
            // parentheses, so several operations on one line are passed on as one expression.
            Pattern p = Pattern.compile("\\(DW_OP_.+\\)");
            Matcher m = p.matcher(val);

            if (m.find())
            {
                dwExpr = new DwarfExpression(m.group(0));
            }

            locationType = DWARF_EXPR;
        }
        else
        {
            locationType = UNKNOWN;
            System.err.println("Parse error: unknown variable location for following line");
            System.err.println(val);
        }
    }
}
