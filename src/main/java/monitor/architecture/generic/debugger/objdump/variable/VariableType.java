/*
 * Abstract base for DWARF type entries read from debugger dump lines: each subclass parses its own
 * lines in ParseInput and decides how a variable of that type is shown and read. The constructor
 * runs ParseInput, and the protected Parse helpers pull an ID, name, type reference or integer out
 * of attribute lines. The default read methods return an empty string, and register reads first
 * pass an architecture range check. Static helpers map header tags to type flags, build
 * const/volatile prefixes from modifier masks and trim dotted or indexed variable paths.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.DwarfExpression;
import monitor.architecture.generic.debugger.objdump.DwarfStackObj;
import monitor.architecture.nios2.NiosII;
import monitor.ui.view.variable.VariableTreeNode;

public abstract class VariableType
{
    public static final String START_TAG = "";
    protected static final String TYPE_TAG = "DW_AT_type";
    protected static final String SIZE_TAG = "DW_AT_byte_size";
    public static final String NAME_TAG = "DW_AT_name";

    protected Integer id;
    protected int byteSize;

    /**
     * ParseInput runs inside the superclass constructor, before any subclass field initializers
     * run. A subclass field that has an initializer would therefore overwrite whatever ParseInput
     * stored in it.
     */
    public VariableType(List<String> lines)
    {
        ParseInput(lines);
    }

    public abstract void ParseInput(List<String> lines);
    public String getDisplayString(CompileUnit parentCU)
    {
        return getTypeString(parentCU);
    }
    protected abstract String getTypeString(CompileUnit parentCU);
    public abstract String getVariableNameString(Variable v);
    public void preReadFromMemory(Debugger d, MemoryReader reader, BigInteger baseAddress, BigInteger offset, CompileUnit parentCU) { }

    public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, BigInteger base, BigInteger offset)
    {
        return "";
    }

    /**
     * Only NiosII (32 + 7 = 39 registers) and ArmA9 (17) get a bound. For any other architecture
     * regCount stays -1, no ID passes the check and the result is null, just as for a negative or
     * too-large ID.
     */
    public Object readVariableFromRegister(Debugger d, CompileUnit parentCU, Architecture arch, int regID, BigInteger constToAdd)
    {
        // Check if register is in range
        int regCount = -1;
        if(arch instanceof NiosII)
        {
            regCount = 32 + 7;
        }
        else if(arch instanceof ArmA9)
        {
            regCount = 17;
        }
        if(regID >= 0 && regID < regCount)
        {
            return readFromRegister(d, parentCU, arch, regID, constToAdd);
        }

        return null;
    }

    protected Object readFromRegister(Debugger d, CompileUnit parentCU, Architecture arch, int regID, BigInteger constToAdd)
    {
        return "";
    }

    public BigInteger readVariableFromConstant(CompileUnit parentCU, Architecture arch, VariableLocation location)
    {
        return location.getConstantValue();
    }

    /**
     * Picks the expression from the location list at the variable's offset, using the current
     * program-counter register value. When that lookup returns null, this method returns null too.
     */
    public DwarfStackObj readVariableFromLocList(Architecture arch, Debugger debugger, MemoryReader memreader, Variable var)
    {
        CObjdump cobjdump = (CObjdump)debugger.getSourceCode().getObjectDump();
        DwarfExpression exp = cobjdump.getLocList().getVariableLocationExpression(var.getLocation().getLocationListOffset().longValue(),
                debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID()).longValue());
        if(exp == null)
        {
            return null;
        }

        return exp.interpret(arch, debugger, memreader, true); // TODO: omitFirstLevel??
    }

    /**
     * Overloads without nestedOffset start at offset zero.
     */
    public final VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v) { return getTreeNode(d, parentCU, v, BigInteger.ZERO); }
    public abstract VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset);
    public final VariableTreeNode getTreeNode(String input, Debugger d, CompileUnit parentCU, Variable v) { return getTreeNode(input, d, parentCU, v, BigInteger.ZERO); }
    /**
     * The base version only handles absent or empty input, which it delegates to the plain
     * getTreeNode; any other input text yields null here.
     */
    public VariableTreeNode getTreeNode(String input, Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset)
    {
        if(input != null && !input.isEmpty())
        {
            return null;
        }
        return getTreeNode(d, parentCU, v, nestedOffset);
    }

    public int getByteSize()
    {
        return byteSize;
    }

    public Integer getID()
    {
        return id;
    }

    protected void setIDFromHeader(String header)
    {
        id = ParseID(header);
    }

    /**
     * For a header such as "<1><2d>: ...", splitting on '>' gives "<2d" as the second field, which
     * becomes "0x2d" and decodes to 45. With fewer than two fields the result is null.
     */
    protected Integer ParseID(String header)
    {
        Integer ID = null;
        String[] list = header.split(">");

        if (list.length >= 2)
        {
            String idStr = list[1].replace("<", "").trim();
            if (!idStr.contains("0x"))
            {
                idStr = "0x" + idStr;
            }

            ID = Integer.decode(idStr);
        }

        return ID;
    }

    /**
     * Keeps the text after the last colon, so "DW_AT_name : (indirect string, offset: 0x1a):
     * counter" yields "counter".
     */
    protected String ParseName(String line)
    {
        String[] list = line.split(":");
        String ret = "";
        if (list.length > 0)
        {
            ret = list[list.length - 1].trim();
        }

        return ret;
    }

    /**
     * Reads a reference such as "DW_AT_type : <0x2d>" as 45. The 0x prefix is what makes
     * Integer.decode read the value as hex; text without it is read as decimal.
     */
    protected Integer ParseType(String line)
    {
        String[] list = line.split(":");
        String val = "0";
        if (list.length > 0)
        {
            val = list[list.length - 1];
            val = val.replace("<", "").replaceAll(">", "").trim();
        }

        return Integer.decode(val);
    }

    /**
     * Matches the first ": " followed by an optionally bracketed run of digits, a-f or x. For
     * example, "DW_AT_byte_size : 4" gives 4 and ": <0x10>" gives 16; it returns -1 when nothing
     * matches.
     */
    protected int ParseIntRightOfColon(String line)
    {
        Pattern pattern = Pattern.compile(": (\\<|\\(|)([0-9a-fx]+)(\\>|\\)|)");
        Matcher matcher = pattern.matcher(line);
        if(matcher.find())
        {
            return Integer.decode(matcher.group(2));
        }

        return -1;
    }

    @Override
    public boolean equals(Object o)
    {
        // Test if same reference to the same object
        if(o == this)
        {
            return true;
        }

        // Test that input object is not null and is the same class
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        VariableType v = (VariableType)o;

        // Same type if the IDs match
        return id.compareTo(v.id) == 0;
    }

    @Override
    public int hashCode()
    {
        return this.id;
    }

    /**
     * Bit flags, one per DWARF type tag. SCOPE_TYPE_MASK is 240 = 16 + 32 + 64 + 128, the enum,
     * array, structure and union flags.
     */
    public static final int UNKNWN = 0;
    public static final int BASE_TYPE = 1;
    public static final int POINTER_TYPE = 2;
    public static final int VOLATILE_TYPE = 4;
    public static final int TYPEDEF = 8;
    public static final int ENUM_TYPE = 16;
    public static final int ARRAY_TYPE = 32;
    public static final int STRUCTURE_TYPE = 64;
    public static final int UNION_TYPE = 128;
    public static final int CONST_TYPE = 256;
    public static final int SCOPE_TYPE_MASK = 240;

    /**
     * Returns the flag of the first tag found in the header line, or UNKNWN when none is present;
     * isVariableTypeHeader relies on that to spot type entries.
     */
    public static int variableTypeHeaderToType(String line)
    {
        if(line.contains("(DW_TAG_base_type)"))
        {
            return BASE_TYPE;
        }
        if(line.contains("(DW_TAG_pointer_type)"))
        {
            return POINTER_TYPE;
        }
        if(line.contains("(DW_TAG_volatile_type)"))
        {
            return VOLATILE_TYPE;
        }
        if(line.contains("(DW_TAG_array_type)"))
        {
            return ARRAY_TYPE;
        }
        if(line.contains("(DW_TAG_typedef)"))
        {
            return TYPEDEF;
        }
        if(line.contains("(DW_TAG_structure_type)"))
        {
            return STRUCTURE_TYPE;
        }
        if(line.contains("(DW_TAG_enumeration_type)"))
        {
            return ENUM_TYPE;
        }
        if(line.contains("(DW_TAG_union_type)"))
        {
            return UNION_TYPE;
        }
        if(line.contains("(DW_TAG_const_type)"))
        {
            return CONST_TYPE;
        }

        return UNKNWN;
    }

    public static boolean isVariableTypeHeader(String line)
    {
        return variableTypeHeaderToType(line) != UNKNWN;
    }

    // Storage modifiers, these are here for convenience
    public static int NONE_MASK = 0;
    /**
     * Storage-modifier bits, combined with AddModifier; they are separate from the type flags
     * above.
     */
    public static int VOLATILE_MASK = 1;
    public static int CONSTANT_MASK = 2;
    public static int EXTERN_MASK = 4;

    /**
     * The compound assignment only changes the local parameter, so callers must use the returned
     * value; for example, AddModifier(1, 2) returns 3.
     */
    public static int AddModifier(int modifiers, int mask)
    {
        return modifiers |= mask;
    }

    /**
     * const is written before volatile, so modifiers 3 give "const volatile ". EXTERN_MASK adds no
     * text.
     */
    public static String GetModifierPrefix(int modifiers)
    {
        String ret = "";
        if((modifiers & CONSTANT_MASK) != 0)
        {
            ret += "const ";
        }
        if((modifiers & VOLATILE_MASK) != 0)
        {
            ret += "volatile ";
        }

        return ret;
    }

    /**
     * Returns the first segment of a trimmed dotted path: "s.a.b" gives "s" and ".a" gives an
     * empty string. A lone "." splits into nothing and is returned as is, and null stays null.
     */
    public static String getFirstInDotPath(String inputText)
    {
        if(inputText != null)
        {
            inputText = inputText.trim();
            String[] list = inputText.split("\\.");
            return list.length > 0 ? list[0] : inputText;
        }

        return inputText;
    }

    /**
     * Finds the last run of bracketed indices and cuts the text at its start, dropping everything
     * after it. "arr[2][3]" gives "arr", "a[1].b[2]" gives "a[1].b" and "a[1].b" gives "a". A run
     * at position 0, or no run at all, leaves the input unchanged.
     */
    public static String getWithoutArrayLocationText(String inputText)
    {
        if(inputText != null)
        {
            Pattern pat = Pattern.compile("(\\[[0-9]+\\])+");
            Matcher matcher = pat.matcher(inputText);

            String arrayLocationText = null;
            int startOfArrayLocationText = -1;

            while(matcher.find())
            {
                arrayLocationText = matcher.group();
                startOfArrayLocationText = matcher.start();
            }

            if(arrayLocationText != null && startOfArrayLocationText > 0 && startOfArrayLocationText < inputText.length())
            {
                return inputText.substring(0, startOfArrayLocationText);
            }
        }

        return inputText;
    }

    /**
     * Removes one leading dot; a lone "." is returned unchanged.
     */
    public static String stripLeadingDot(String inputText)
    {
        if(inputText != null && inputText.startsWith(".") && inputText.length() > 1)
        {
            return inputText.substring(1);
        }
        return inputText;
    }
}
