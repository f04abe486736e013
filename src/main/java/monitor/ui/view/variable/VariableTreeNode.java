package monitor.ui.view.variable;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.DwarfStackObj;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.architecture.generic.debugger.objdump.variable.ArrayType;
import monitor.architecture.generic.debugger.objdump.variable.BaseType;
import monitor.architecture.generic.debugger.objdump.variable.PointerType;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableLocation;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.globals.Globals;

/**
 * A JTree node for displaying data about a variable.
 *  
 */
// TODO: This class should not be a JTree DefaultMutableTreeNode, nor should it
// be altering the JTree directly (this violates the MVC design paradigm)
public class VariableTreeNode extends DefaultMutableTreeNode
{
    private Variable variable;
    private boolean hideVariableName = false;
    private BigInteger nestedOffset = BigInteger.ZERO;
    private int modifiers = VariableType.NONE_MASK;
    private String typeString;
    private Object value; // Could be int, Long, or other primitive type
    public boolean isNewVariable;
    private String rootNodeName;
    
    /**
     * Contains printing format information for this node's variable data.
     */
    public enum DisplayFormat
    {
    	NONE,
    	DEC,
    	HEX,
    	OCT,
    	BIN,
    	CHAR;
    	
    	/**
    	 * Provides the standard radix for certain formats.
    	 * 
    	 * @return the radix for the given DisplayFormat (-1 if none is defined).
    	 */
    	public int radix()
    	{
    		switch(this) {
    		case DEC: return 10;
    		case HEX: return 16;
    		case OCT: return 8;
    		case BIN: return 2;
    		default:  return -1;
    		}
    	}
    }
    
    private DisplayFormat displayFormat = DisplayFormat.NONE;

    
    // Accessors.
    public DisplayFormat getDisplayFormat() { return displayFormat; }
    public void setDisplayFormat(DisplayFormat newFormat) { displayFormat = newFormat; }
    
    /**
     * nestedOffset is passed along with the variable's base address to every type read. It starts
     * at zero unless given, and AddToNestedOffset only accumulates onto it.
     */
    public VariableTreeNode( Object typeObject, Variable variable, BigInteger nestedOffset )
    {
        super( typeObject );
        this.variable = variable;
        isNewVariable = false;
        this.nestedOffset = nestedOffset;
    }

    public VariableTreeNode( Object typeObject, Variable variable )
    {
        this(typeObject, variable, BigInteger.ZERO);
    }

    /**
     * Replaces the stored variable with the passed Variable
     * 
     * @param v Variable
     */
    public void SetVariable(Variable v)
    {
    	variable = v;
    }

    /**
     * @return The variable associated with the node
     */
    public Variable GetVariable()
    {
        return variable;
    }

    public void SetRootNodeName(String name)
    {
        rootNodeName = name;
    }

    public void SetHideVariableName(boolean hide)
    {
        hideVariableName = hide;
    }

    public boolean VariableNameHidden()
    {
        return hideVariableName;
    }

    public void AddToNestedOffset(BigInteger more)
    {
        nestedOffset = nestedOffset.add(more);
    }

    public BigInteger GetNestedOffset()
    {
        return nestedOffset;
    }

    
    /**
     * The root name wins over the type's name, and the variable's own name is the last fallback.
     */
    public String getVariableNameString()
    {
        if (null != rootNodeName) {
            return rootNodeName;
        } else if (userObject instanceof VariableType) {
            return ((VariableType) userObject).getVariableNameString( variable );
        } else {
            return variable.getName();
        }
    }

    /**
     * @return The string of the type
     */
    public String getTypeString()
    {
        return typeString;
    }

    /**
     * @return Object
     */
    public Object getValueObject()
    {
        return value;
    }

    /**
     * Determine the size in bytes of this particular vtn
     * @return the size in bytes, including all child nodes
     */
    public int getByteSize()
    {
        // Returns 0 when no variable is set or the user object is not a VariableType. Otherwise it
        // sums this type's size with that of every VariableTreeNode child, recursively.
        if ( variable != null )
        {
            // Recursively determine size 
            if ( userObject instanceof VariableType )
            {
                int thisByteSize = ((VariableType) userObject).getByteSize();
                // * If there are more children, add them to this node's size
                for ( int i = 0; i < getChildCount(); i++ )
                {
                    TreeNode tmp = getChildAt( i );
                    if ( tmp != null && tmp instanceof VariableTreeNode )
                    {
                        thisByteSize += ((VariableTreeNode) tmp).getByteSize();
                    }
                }
                return thisByteSize;
            }
        }
        return 0;
    }

    /**
     * Read in a new value for this variable
     * NOTE: expects the calling node to have the proper VariableType
     * @pre debugger is null iff we don't have an hist contextual debugger
     */
    public void readInVariable(Debugger d, MemoryReader reader, CompileUnit cu, Architecture arch)
    {
        // * To avoid traversing the entire tree and reading all variables at once, 
        // * we read in the variable here if nothing is cached
        if (variable != null && variable.getLocation() != null) {
	        try {
	            ((VariableType) userObject).preReadFromMemory(d, reader, GetVariableBaseAddress(d, reader), nestedOffset, cu);
	        } catch (DebuggerException e) {
	            //TODO Handle valid behaviors that cause exceptions
	        }
        }
        // Children are read before this node's own value. The char-array special case below works
        // on this node after its children have been filled in.
        Integer count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            TreeNode node = getChildAt(i);
            if (node instanceof VariableTreeNode)
            {
                ((VariableTreeNode) node).readInVariable(d, reader, cu, arch);
            }
        }
        if (variable != null && userObject instanceof VariableType)
        {
            // Set this node's typeString
            VariableType type = (VariableType) userObject;
            String typeDisplay = type.getDisplayString( cu );
            if (typeDisplay != null && !typeDisplay.isEmpty()) {
                typeString = GetModifierPrefix() + typeDisplay;
            }
           
            VariableLocation loc = variable.getLocation();
            // This is only attempted when a debugger is present. The location found by name is
            // stored on the variable, so later reads skip this lookup. A null result also ends up
            // on the "optimized out" path below.
            if(loc==null && d!=null){
                // * See what global variables are in the debugger
                Objdump dump = d.getSourceCode().getObjectDump();
                if(dump instanceof CObjdump)
                {
                	loc = ((CObjdump)dump).findExternalVariableLocation(variable.getName());// Find variable by name
                	// TODO: This accidently masks local variables in global scope
                	variable.SetLocation(loc);
                }
            }
            
            // Set this node's valueObject
            if (loc != null)
            {
                // Read in this variable's data, if the location type is something we know about
                switch (loc.getLocationType())
                {
                case 0: // constant
                    readInVariableFromConstant(cu, arch, type);
                    break;
                case 1: // location list
                    readInVariableFromLocList(arch, d, reader, variable);
                    break;
                case 2: // frame base expression
                    // The frame expression is evaluated to an address and used as the base address
                    // here, in place of GetVariableBaseAddress; nestedOffset is still added by the
                    // type read.
                    value = type.readVariableFromMemory(d, cu, arch, reader, loc.getFrameExpression().interpret(arch, d, reader, false).asBigInteger(), nestedOffset);
                    break;
                case 3: // memory
                    readInVariableFromMemory(d, reader, cu, arch, type);
                    break;
                case 4: // register
                    readInVariableFromRegister(d, cu, arch, type);
                    break;
                case 5: // DWARF expression
                    // Unlike the other cases, the value is the interpreted expression result
                    // itself rather than memory it points to; getValueDisplayString formats it
                    // through the DwarfStackObj branch.
                    value = loc.getDwExpr().interpret(arch, d, reader, true);
                    break;
                //TODO handle CFA location and other location types
                }
            }else if(loc == null){
            	value = "Variable has been optimized out";
            	return;
            }

			// This overrides the value read above with a string when the array qualifies; a null
			// result keeps the read value.
			if (userObject instanceof ArrayType) {

				// * A one-dimensional char array is shown as a string
				String specialCase = ((ArrayType) userObject).specialCaseOneDimensionCharArray(this, cu);

				if (specialCase != null) {
					value = specialCase;
				}
			}
            
            try {
                // * Empty the cache if read at the top level
                if(null != rootNodeName) {
                    reader.emptyPreReadCache(GetVariableBaseAddress(d, reader));
                }
            } catch (DebuggerException e) {
                //TODO Handle valid Debugger Exceptions
            }
        }
        
        // This runs after every read, so any format picked from the right-click menu is replaced
        // by the type's default on the next read.
        setDefaultDisplayFormat();
    }
    
    public void readInVariable(Debugger d, MemoryReader reader, CompileUnit cu)
    {
    	readInVariable(d, reader, cu, Globals.gProject.arch);
    }

    /**
     * Read the value of the variable's first memory base from memory
     * Sets the value objects appropriately
     * @pre Debugger is paused 
     */
    private void readInVariableFromMemory( Debugger d, MemoryReader reader, CompileUnit cu, Architecture arch, VariableType type )
    {
        // Every exit without a successful read leaves a non-null value, so the display and menu
        // fall through to their generic paths.
        value = new Object();
        // Without all of these, the node shows "Not Available" instead of attempting a read.
        if(d == null || cu == null || arch == null || type == null)				//Non-self-contextual object with no API connection fails.
        {
        	value = "Not Available";
        	return;
        }
        try {
            value = type.readVariableFromMemory( d, cu, arch, reader, GetVariableBaseAddress(d, reader), nestedOffset );
        } catch (DebuggerException ex) {
            System.out.println("ERROR READING VARIABLE IN TREE NODE OBJECT");
            value = "Not Available: Memory Read Error";
        } catch (Exception e) {
            value = "Not Available: Memory Read Error";
        }
    }



    /**
     * Read the value of the variable from a register
     * @pre Debugger API connection is active
     */
    private void readInVariableFromRegister( Debugger d, CompileUnit cu, Architecture arch, VariableType type )
    {
        value = new Object();
        // Returns with value as a plain Object when any context is missing; type is not checked
        // here.
        if(d == null || cu == null || arch == null)				//Non-self-contextual object with no API connection fails.
        {
        	return;
        }
        // Read variable from register
        VariableLocation loc = variable.getLocation();
        if (loc != null)
        {
            // * The amount to add to the register is passed along with the register ID
            int regID = loc.getRegisterID();
            value = type.readVariableFromRegister( d, cu, arch, regID, loc.getAmountToAddToRegister() );
        }
    }

    /**
     * Read the variable data from a constant (they should be embedded in the dwarf)
     * @param cu
     * @param arch
     * @param type
     */
    private void readInVariableFromConstant( CompileUnit cu, Architecture arch, VariableType type )
    {
        value = new Object();
        if ( variable != null )
        {
            VariableLocation loc = variable.getLocation();
            if (loc != null)
            {
                value = type.readVariableFromConstant( cu, arch, loc );
            }
        }
        
    }

    /**
     * Read the variable value from a location list
     */
    private void readInVariableFromLocList(Architecture arch, Debugger debugger, MemoryReader memreader, Variable var)
    {
        Object res = new Object();
        if(variable != null){
            VariableLocation loc = variable.getLocation();
                if (loc != null)
                {
                        
                    // A null result from the location list is replaced by a message, so value is
                    // never null after this branch.
                    res =((VariableType)userObject).readVariableFromLocList(arch,debugger,memreader,var);                       
                    if(res == null){
                            value = "Variable not known in current context or unable to be read from memory";
                    }else{
                            value = res;
                    }
                }
        }
    }


    /**
     * Find the first base address of a variable
     * @return the base address, or zero if no variable is set
     * @throws DebuggerException if the address cannot be determined
     *  @pre Reader is established with the whole environment and data is stable
     */
    public BigInteger GetVariableBaseAddress( Debugger d, MemoryReader reader ) throws DebuggerException
    {
        if (variable != null)
        {
            // With no variable, a message is printed and zero is returned, never null.
            return variable.GetBaseAddress( d, reader );
        } else {
            System.out.println( "VariableTreeNode variable not set" );
        }
        return BigInteger.ZERO;
    }

	/**
	 * Add a modifier based on the provided TypeModifier
	 * 
	 * @param mask TypeModifier
	 */
	public void AddModifier(int mask) 
	{
		modifiers = VariableType.AddModifier(modifiers, mask);
	}

	/**
	 * Gets all of the modifiers as a printable preString
	 * 
	 * @return All of the modifiers as a preString, with spaces
	 */
	public String GetModifierPrefix() 
	{
		return VariableType.GetModifierPrefix(modifiers);
	}

	/**
	 * This is where we "display" the Value of the program
	 * 
	 * @return The display value of the given value
	 */
	public String getValueDisplayString()
	{
	    // Only leaf nodes with a VariableType and a value are formatted by display format; all
	    // other nodes use value.toString(), or "" when value is null.
	    if (value != null && userObject instanceof VariableType && isLeaf()) {
	    	VariableType type = (VariableType) userObject;
			Architecture arch = Globals.gProject.arch;
			// Eight characters is the fallback width when no architecture is set.
			int numCharactersToDisplay = 8;
			if(arch != null) {
				double divider;
	    		switch(displayFormat) {
	    		case HEX: divider = 4; break;
	    		case OCT: divider = 3; break;
	    		case BIN: divider = 1; break;
	    		default: divider = 1; break;
	    		}
				// The address size is scaled by 8 and divided by bits per digit. With an address
				// size of 4, that is 32 bits, giving 8 hex digits, ceil(32/3) = 11 octal digits
				// and 32 binary digits.
				numCharactersToDisplay = ((arch.getMemoryAddressSize()*8));
	    		numCharactersToDisplay = (int)Math.ceil( ((double)numCharactersToDisplay) / divider );
	    	}
	        // Pointer and array values held as Long must be tested before the plain Long branch
	        // below, or they would be formatted as ordinary integers. The same ordering is used in
	        // createRightClickMenuForVariable and setDefaultDisplayFormat.
	        if ( (type instanceof PointerType || type instanceof ArrayType) && ( value instanceof Long) ) {
	        	switch(displayFormat) {
	        	case DEC: return Long.toString( (long)value );
	        	case OCT:
	        	{
			        String tmp = Long.toOctalString( (long)value );
			        return "0o" + chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	case BIN:
	        	{
			        String tmp = Long.toBinaryString( (long)value );
			        return "0b" + chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	case NONE: return "";
	        	default:
	        	{
			        String tmp = Long.toHexString( (long)value );
			        // * Toss off the left most characters up to the correct number
			        return "0x" + chopStringDigits(tmp, numCharactersToDisplay).toUpperCase(Locale.ROOT);
	        	}
	        	}
	            
	        } else if ( value instanceof Character ) {  
	            // C character
	        	switch(displayFormat) {
	        	case NONE: return "";
	        	case CHAR: return ((Character)value).toString();
	        	case DEC: return Integer.toString((Character)value);
	        	case HEX:
	        	{
			        // This is upper-cased before chopping and the others after; chopping only
			        // removes characters, so the result is the same.
			        String tmp = Integer.toHexString( (Character)value ).toUpperCase(Locale.ROOT);
	        		return "0x" + chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	case OCT:
	        	{
			        String tmp = Integer.toOctalString( (Character)value );
	        		return "0o" + chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	case BIN:
	        	{
			        String tmp = Integer.toBinaryString( (Character)value );
	        		return "0b" + chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	default: return ((Character)value).toString();
	        	}
	        } else if (value instanceof Short) {
	        	switch(displayFormat) {
	        	case NONE: return "";
	        	case CHAR: return Character.toString((char)(short)value);
	        	case DEC: return Integer.toString((short)value);
	        	case HEX:
	        	{
			        // The short is widened to int with sign extension, so a negative short prints
			        // 8 hex digits before chopping.
			        String tmp = Integer.toHexString( (short)value );
	        		return "0x" + chopStringDigits(tmp, numCharactersToDisplay).toUpperCase(Locale.ROOT);
	        	}
	        	case OCT:
	        	{
			        String tmp = Integer.toOctalString( (short)value );
	        		return "0o" + chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	case BIN:
	        	{
			        String tmp = Integer.toBinaryString( (short)value );
	        		return "0b" + chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	default: return Short.toString((short)value);
	        	}
	        } else if (value instanceof Integer) {
	        	switch(displayFormat) {
	        	case CHAR: return Character.toString((char)(int)value);
	        	case NONE: return "";
	        	case DEC: return Integer.toString((int)value);
	        	case HEX:
	        	{
			        String tmp = Integer.toHexString( (int)value );
	        		return "0x"+chopStringDigits(tmp, numCharactersToDisplay).toUpperCase(Locale.ROOT);
	        	}
	        	case OCT:
	        	{
			        String tmp = Integer.toOctalString( (int)value );
	        		return "0o"+chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	case BIN:
	        	{
			        String tmp = Integer.toBinaryString( (int)value );
	        		return "0b"+chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	default: return Integer.toString((int)value);
	        	}
	        } else if (value instanceof Long) {
	        	switch(displayFormat) {
	        	case NONE: return "";
	        	case CHAR: return Character.toString((char)(long)value);
	        	case DEC: return Long.toString((long)value);
	        	case HEX:
	        	{
			        String tmp = Long.toHexString( (long)value );
	        		return "0x"+chopStringDigits(tmp, numCharactersToDisplay).toUpperCase(Locale.ROOT);
	        	}
	        	case OCT:
	        	{
			        String tmp = Long.toOctalString( (long)value );
	        		return "0o"+chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	case BIN:
	        	{
			        String tmp = Long.toBinaryString( (long)value );
	        		return "0b"+chopStringDigits(tmp, numCharactersToDisplay);
	        	}
	        	default: return Long.toString((long)value);
	        	}
	        } else if (value instanceof Float) {
	        	switch(displayFormat) {
	        	case NONE: return "";
	        	case DEC: return Float.toString((float)value);
	        	case HEX:
	        	{
	        		return Float.toHexString((float)value);
	        	}
	        	default: return Float.toString((float)value);
	        	}
	        } else if (value instanceof Double) {
	        	switch(displayFormat) {
	        	case NONE: return "";
	        	case DEC: return Double.toString((double)value);
	        	case HEX:
	        	{
	        		return Double.toHexString((double)value);
	        	}
	        	default: return Double.toString((Double)value);
	        	}
	        } else if (value instanceof BigDecimal) {
	        	// BigDecimal ignores the display format and always uses engineering notation.
	        	return ((BigDecimal)value).toEngineeringString();
	        } else if (value instanceof DwarfStackObj) {
	        	if(type instanceof BaseType) {
	        		switch(((BaseType) type).getType()) {
	        		case CHAR:
	        			return new String(((DwarfStackObj) value).getByteArray());
	        		case INT:
	        		case SHORT:
	        		case LONG:
						// radix() returns -1 for NONE and CHAR, and BigInteger.toString treats an
						// out-of-range radix as base 10.
						return ((DwarfStackObj) value).asBigInteger().toString(displayFormat.radix());
					case FLOAT:
						return Float.toString(((DwarfStackObj) value).asFloat());
					case DOUBLE:
						return Double.toString(((DwarfStackObj) value).asDouble());
	        		}
				}else {
					// Non-base types have no per-type rule, so CHAR shows the raw bytes and the
					// other formats use the radix.
					if( displayFormat == DisplayFormat.NONE )
						return "";
					else if ( displayFormat == DisplayFormat.CHAR )
						return new String(((DwarfStackObj)value).getByteArray());
					else
						return ((DwarfStackObj)value).asBigInteger().toString(displayFormat.radix());
				}
	        }
	    }
	    return value != null ? value.toString() : "";
	}

	/**
	 * Keeps only the rightmost len characters and never pads. A short or int of -1 gives
	 * "ffffffff", and a long of -1 gives sixteen f's, which at len 8 becomes "ffffffff". A shorter
	 * string is returned unchanged.
	 */
	private String chopStringDigits(String srt, int len)
	{
		int srtLen = srt.length();
		if( srtLen > len)
			srt = srt.substring(srtLen-len);
		return srt;
	}

    // TODO: Set nodes covering ArrayType and PointerType, to return the address 
    public boolean canPointToMemory()
    {
        // This matches the pointer or array with a Long value condition used for display and for
        // the menu.
        if ( userObject instanceof VariableType )
        {
            VariableType type = (VariableType) userObject;
            return (type instanceof PointerType || type instanceof ArrayType) && value instanceof Long;
        }
        return false;
    }
    
    public JMenu createRightClickMenuForVariable()
    {
    	// Returns null for non-leaf nodes, for nodes without a VariableType, and for value types
    	// that have no format choices.
    	if (userObject instanceof VariableType && isLeaf()) {
    		JMenu displayAs = new JMenu("Display As...");
    		JCheckBoxMenuItem dec, hex, oct, bin, cha;
    		
    		// base item: typical
    		dec = new JCheckBoxMenuItem( (new AbstractAction("Decimal") {
    			@Override
    			public void actionPerformed(ActionEvent e)
    			{
    				displayFormat = DisplayFormat.DEC;
    			}
    		}) );
    		hex = new JCheckBoxMenuItem( (new AbstractAction("Hexidecimal") {
    			@Override
    			public void actionPerformed(ActionEvent e)
    			{
    				displayFormat = DisplayFormat.HEX;
    			}
    		}) );
    		oct = new JCheckBoxMenuItem( (new AbstractAction("Octal") {
    			@Override
    			public void actionPerformed(ActionEvent e)
    			{
    				displayFormat = DisplayFormat.OCT;
    			}
    		}) );
    		bin = new JCheckBoxMenuItem( (new AbstractAction("Binary") {
    			@Override
    			public void actionPerformed(ActionEvent e)
    			{
    				displayFormat = DisplayFormat.BIN;
    			}
    		}) );
    		cha = new JCheckBoxMenuItem( (new AbstractAction("Character") {
    			@Override
    			public void actionPerformed(ActionEvent e)
    			{
    				displayFormat = DisplayFormat.CHAR;
    			}
    		}) );
    		
    		// The item for the current format starts checked. With NONE, no item is checked.
    		switch(displayFormat) {
    		case DEC: dec.setSelected(true); break;
    		case HEX: hex.setSelected(true); break;
    		case OCT: oct.setSelected(true); break;
    		case BIN: bin.setSelected(true); break;
    		case CHAR: cha.setSelected(true); break;
    		}
    		
    		VariableType type = (VariableType) userObject;
    		// Pointer and array addresses get no Character item, unlike plain integers.
    		if ( (type instanceof PointerType || type instanceof ArrayType) && ( value instanceof Long) ) {
    			displayAs.add(dec);
    			displayAs.add(hex);
    			displayAs.add(oct);
    			displayAs.add(bin);
    		} else if (value instanceof Character) {
    			displayAs.add(dec);
    			displayAs.add(hex);
    			displayAs.add(oct);
    			displayAs.add(bin);
    			displayAs.add(cha);
    		} else if (value instanceof Integer|| value instanceof Short || value instanceof Long){
    			displayAs.add(dec);
    			displayAs.add(hex);
    			displayAs.add(oct);
    			displayAs.add(bin);
    			displayAs.add(cha);
    		} else if (value instanceof Float || value instanceof Double){
    			displayAs.add(dec);
    			displayAs.add(hex);
    		} else if (value instanceof BigDecimal) {
    			displayAs.add(dec);
        	} else {
    			return null;
    		}
    		return displayAs;
    	}
    	return null;
    }
    
    private void setDefaultDisplayFormat()
    {
    	// Non-leaf nodes, nodes without a VariableType and null values all get NONE, which
    	// getValueDisplayString shows as "" for the types it formats.
    	if (userObject instanceof VariableType && isLeaf() && value != null) {
    		VariableType type = (VariableType) userObject;
    		// Pointer and array addresses default to hex; all other recognised numeric types
    		// default to decimal.
    		if ( (type instanceof PointerType || type instanceof ArrayType) && ( value instanceof Long) ) {
    			displayFormat = DisplayFormat.HEX;//Default hex
    		} else if (value instanceof Character) {
    			displayFormat = DisplayFormat.CHAR;
    		} else if (value instanceof Integer|| value instanceof Short || value instanceof Long){
    			displayFormat = DisplayFormat.DEC;
    		} else if (value instanceof Float || value instanceof Double){
    			displayFormat = DisplayFormat.DEC;
    		} else if (value instanceof BigDecimal) {
    			displayFormat = DisplayFormat.DEC;
            } else if (value instanceof DwarfStackObj) {
    			displayFormat = DisplayFormat.DEC;
        	} else {
    			displayFormat = DisplayFormat.NONE;
    		}
    	} else {
    		displayFormat = DisplayFormat.NONE;
    	}
	}
}
