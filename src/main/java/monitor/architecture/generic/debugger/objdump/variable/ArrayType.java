package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.TreeNode;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * A C array parsed from DW_TAG_array_type. Members are expanded per dimension unless the total
 * size exceeds MAX_BYTE_COUNT.
 */
public class ArrayType extends VariableType {
    
    public static final String START_TAG = "(DW_TAG_array_type)";
    
    // The start tag of a subrange (one array dimension)
    private static final String SUBRANGE_START_TAG = "(DW_TAG_subrange_type)";
    
    // The upper bound tag for array_type
    private static final String UPPER_BOUND_TAG = "DW_AT_upper_bound";
    
    // The upper bound of each array dimension
    private List<Integer> upperBounds;
    
    /**
     * One id per DW_TAG_subrange_type, in dimension order; members at dimension i take ids.get(i),
     * so there must be one per upper bound.
     */
    private List<Integer> ids;
    
    private List<ArrayMemberType> topLevelMembers;
    
    // The element type of the array
    private Integer type;
    
    /**
     * Set only in getTreeNode. It is false until then, and it keeps its old value when the element
     * type cannot be resolved.
     */
    private boolean overMaxByteCount;
    
    /**
     * Arrays over 2000 bytes are not expanded into member nodes; their value is shown as an
     * address instead.
     */
    private static final int MAX_BYTE_COUNT = 2000;
    
    /**
     * Parses the information within the lines into the class
     * @param lines - A list of lines that will be parsed
     */
    public ArrayType(List<String> lines) {
        super(lines);
    }

    public void ParseInput(List<String> lines) {
        
        // Initialize
        this.upperBounds = new ArrayList<Integer>();
        this.ids = new ArrayList<Integer>();
        this.type = null;
        // -1 until something else assigns the byte size.
        this.byteSize = -1;
        
        for(String line : lines) {
            
            // Check for the start of the array_type portion
            if(line.contains(ArrayType.START_TAG)) {
                setIDFromHeader(line);
                continue;
            }

            // Check for DW_AT_upper_bound
            else if(line.contains(ArrayType.UPPER_BOUND_TAG)) {
                // An upper bound given as a reference is not a constant; store -1
                if(line.contains("<0x")) {
                    // Stored as -1, so bound + 1 gives 0 and this dimension produces no members.
                    this.upperBounds.add(-1);
                    continue;
                }
                int upper = ParseIntRightOfColon(line);
                this.upperBounds.add(upper);
            }

            // Check for DW_AT_type
            else if(line.contains("DW_AT_type")) {
                // Keeps only the first DW_AT_type, which is the array's element type; later type
                // lines in the block are ignored.
                if(this.type == null)
                    this.type = ParseType(line);
            }
            
            // Check for the start of the subrange_type portion 
            else if(line.contains(ArrayType.SUBRANGE_START_TAG)) {
                this.ids.add(ParseID(line));
                continue;
            }
        }
        
        // Fill the array_type members
        fillArrayMembers();
    }
    
    private void fillArrayMembers() {
        this.topLevelMembers = new ArrayList<ArrayMemberType>();
        
        // Depth is the index of the innermost dimension
        int depth = this.upperBounds.size() - 1;
        
        // Only do calculations if greater than zero
        if(this.upperBounds.size() > 0) {
            
            // Get the size
            int topLevelCount = this.upperBounds.get(0) + 1;
            
            // A one-element array lets every recursive call share and advance the same running
            // offset.
            int[] offset = new int[1];
            offset[0] = 0;
            for(int i = 0; i < topLevelCount; i++)
                this.topLevelMembers.add(getArrayMember(depth, 0, offset, i));
            
        }
    }
    
    /**
     * Gets an array member, recursively creating its children while level is below depth
     * @param depth - The index of the innermost dimension
     * @param level - The dimension of the member being created
     * @param baseOffset - Running element offset, incremented for each created member
     * @param indexInList - The index of the member within its dimension
     * @return The created array member
     */
    private ArrayMemberType getArrayMember(int depth, int level, int[] baseOffset, int indexInList) {
        
        // Setup the list
        List<String> args = new ArrayList<String>();
        // type must be set by a DW_AT_type line before members are built.
        args.add(this.type.toString());
        args.add(Integer.toString(baseOffset[0]));
        args.add(Integer.toString(indexInList));
        args.add(this.ids.get(level).toString());
        
        ArrayMemberType newMember = new ArrayMemberType(args);
        
        if(level < depth) {
            
            List<ArrayMemberType> tmp = new ArrayList<ArrayMemberType>();
            
            // Fill items in depth
            int levelSize = this.upperBounds.get(level + 1) + 1;
            for(int i = 0; i < levelSize; i++)
                tmp.add(getArrayMember(depth, level + 1, baseOffset, i));
            
            newMember.SetChildren(tmp);
        }
        
        baseOffset[0] += 1;
        
        return newMember;
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
        
        VariableType varType = parentCU.GetVariableType(this.type);
        if(varType != null) {
            int byteCount = this.getTotalByteCount(varType);
            this.overMaxByteCount = (byteCount > ArrayType.MAX_BYTE_COUNT);
        }

        VariableTreeNode selfNode = new VariableTreeNode(this, v, nestedOffset);
        // Arrays over the limit get a node with no children.
        if(!this.overMaxByteCount) {
            for(ArrayMemberType topLevelMember : this.topLevelMembers)
                selfNode.add(topLevelMember.getTreeNode(d, parentCU, v, nestedOffset));
            return selfNode;
        }
        return selfNode;
    }

    @Override
    public VariableTreeNode getTreeNode(String input,
            Debugger d, CompileUnit parentCU, Variable v,
            BigInteger nestedOffset) {
        if(input == null)
            return null;

        if(input.isEmpty())
            return getTreeNode(d, parentCU, v);

        // The beginning of the dot path should look like:
        // [0](.[1])*
        String beforeFirstDot = VariableType.getFirstInDotPath(input);
        // Accepts prefixes such as "[1]" or "[1][2]"; anything else returns null.
        if(beforeFirstDot.matches( /* (\[[0-9]+\])+ */
          "(\\[[0-9]+\\])+"
          )) {
            // Example: "[1][2].x" leaves "x" as the path for the element.
            String remainingInput = input.replaceFirst(Pattern.quote(beforeFirstDot), "");
            remainingInput = VariableType.stripLeadingDot(remainingInput);
            
            List<Integer> dimensionList = new ArrayList<Integer>();
            Pattern posNumberPattern = Pattern.compile("\\d+");
            Matcher matcher = posNumberPattern.matcher(beforeFirstDot);
            while(matcher.find())
                dimensionList.add(Integer.parseInt(matcher.group()));

            // More indices than dimensions gives null. Fewer indices return the node of a
            // sub-array.
            if(dimensionList.size() > 0
              && dimensionList.size() <= this.upperBounds.size()) {
                Integer index = dimensionList.get(0);
                ArrayMemberType member;
                // An index past the members of its dimension gives null rather than an exception.
                if(index < this.topLevelMembers.size()) {
                    member = this.topLevelMembers.get(index);
                    for(int i = 1; i < dimensionList.size(); i++) {
                        index = dimensionList.get(i);
                        List<ArrayMemberType> memberChildren = member.GetChildren();
                        if(memberChildren != null && index < memberChildren.size())
                            member = memberChildren.get(index);
                        else
                            return null;
                    }
                    if(member != null)
                        return member.getTreeNode(
                          remainingInput, d, parentCU, v, nestedOffset
                          );                    
                }
            }            
        }

        return null;
    }
    
    @Override
    protected String getTypeString(CompileUnit parentCU) {
        VariableType containType = parentCU.GetVariableType(this.type);
        String blocks = "";
        for(Integer i : this.upperBounds)
            blocks += "[" + (i + 1) + "]";
        return containType.getTypeString(parentCU) + blocks;
    }
    
    @Override
    public String getVariableNameString(Variable v) {
        return v.getName();
    }
    
    @Override
    public void preReadFromMemory(Debugger d, MemoryReader reader, BigInteger baseAddress, BigInteger offset, CompileUnit parentCU) {
        
        if(parentCU != null && !this.overMaxByteCount) {
            VariableType containType = parentCU.GetVariableType(this.type);
            if(d != null && reader != null && baseAddress != null && offset != null && containType != null) {
                        
                // At this point, we want to pre-read as much memory as we can.
                // To do this, find the aligned start address of this variable
                // and read until we reach the end of this variable
                BigInteger alignedAddr = reader.alignAddressToWord(baseAddress, offset);

                // Calculate the number of items in the array based on the upper bounds
                int numElements = 1;
                for(Integer upperBound: this.upperBounds)
                    numElements *= upperBound;

                // Find the address of the last element, get the aligned address
                BigInteger lastAddr = baseAddress.add(offset).add(BigInteger.valueOf(numElements * containType.byteSize));
                BigInteger alignedLastAddr = reader.alignAddressToWord(lastAddr, BigInteger.ZERO);
                
                // Find the number of addresses to read until the last address
                int numAddressesToRead = alignedLastAddr.subtract(alignedAddr).abs().divide(BigInteger.valueOf(reader.getWordSize())).intValue() + 1;

                reader.populatePreReadCache(d, baseAddress, offset, numAddressesToRead);

            }
        }
                
    }

    @Override
    public int getByteSize() {
        // Expanded arrays report 0; only arrays over the limit report the stored byteSize.
        return this.overMaxByteCount ? this.byteSize : 0;
    }
    
    /**
     * Returns null over the limit. It returns an empty string unless the array is one-dimensional
     * with a CHAR element type.
     */
    public String specialCaseOneDimensionCharArray(VariableTreeNode arrayNode, CompileUnit parentCU) {
        
        String ret = "";
        if(!this.overMaxByteCount) {
            if(this.upperBounds.size() == 1) {

                // Get the child type
                VariableType containType = parentCU.GetVariableType(this.type);
                if(containType != null && containType instanceof BaseType) {
                    BaseType baseType = (BaseType)containType;

                    if(baseType.getType() == BaseType.CBaseType.CHAR) {

                        Integer count = arrayNode.getChildCount();
                        for(int i = 0; i < count; i++) {
                            TreeNode node = arrayNode.getChildAt(i);
                            Integer innerCount = node.getChildCount();
                            // Each member node holds exactly one element child, whose value
                            // supplies one character.
                            if(innerCount == 1) {
                                TreeNode innerNode = node.getChildAt(0);
                                if(innerNode instanceof VariableTreeNode) {
                                    VariableTreeNode vtreeNode = (VariableTreeNode)innerNode;
                                    Object val = vtreeNode.getValueObject();
                                    if(val instanceof Character)
                                        ret += (Character) val;
                                }
                            }
                        }
                    }

                }

            }
            return ret;
        }
        
        // If here, we are over MAX_SIZE
        return null;
    }

    @Override
    public Object readVariableFromMemory(Debugger d, CompileUnit parentCU,
            Architecture arch, MemoryReader reader,
            BigInteger base, BigInteger offset) {
        // An array over the limit is displayed as its address: base 0x2000 plus offset 8 gives
        // 8200. Otherwise the value is "" and the elements appear as children.
        if(this.overMaxByteCount) {
            if(base != null && offset != null)
                return base.add(offset).longValue();
            return "";
        }
        
        return "";
    }
    
    /**
     * Multiplies the element counts (upper bound + 1) by the element byte size. A -1 bound makes
     * the product zero, which never exceeds MAX_BYTE_COUNT.
     */
    public int getTotalByteCount(VariableType underType) {
        int byteCount = 1;
        for(Integer i: this.upperBounds)
            byteCount = byteCount * (i + 1);
        byteCount = byteCount * underType.byteSize;
        return byteCount;
    }

}
