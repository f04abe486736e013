/*
 * Draws one disassembled Nios II instruction as coloured text on a LineRendererContext. render
 * indents by the context's "tab size" parameter, then walks the instruction's DisplayInfo field
 * types and values together, choosing text and colour per field type. Where the context supports
 * it, render attaches hoverables: register info for registers, an address hover for memory
 * operands and a clickable link for branch targets. Between consecutive drawn fields,
 * renderSeparators inserts a space or a comma.
 */
package monitor.architecture.nios2.ui.instruction;

import java.awt.Color;
import java.awt.Font;
import java.math.BigInteger;

import monitor.Util;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionClickable;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.architecture.generic.ui.instruction.RegisterHoverable;
import monitor.architecture.generic.ui.instruction.RegisterWithOffsetAsAddressHoverable;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;

public class NInstructionLineRenderer extends InstructionLineRenderer {


	@Override
	public void render(LineRendererContext context, Instruction instruction) {
        // The indent comes from the context's "tab size" parameter; when it is absent, no columns
        // are skipped.
        Integer tabSizeInt = (Integer) context.getParameterValue("tab size");
        int tabSize = (tabSizeInt != null ? tabSizeInt.intValue() : 0);

        context.skipCharacters(tabSize);

        // A missing instruction still gets the indent, then a single red "?" and no fields.
        if (instruction == null) {
        	context.setColor(INVALID_OP_CODE_COLOR);
        	context.renderText("?");

        	return;
        }
        
        DisplayInfo dispInfo = instruction.getDisplayInfo();
        // fieldTypes and fieldValues are parallel arrays: the type at index i decides how the
        // value at i is cast and drawn.
        int[]      fieldTypes  = dispInfo.getFieldTypes();
        Object[]   fieldValues = dispInfo.getFieldValues();

        int startPos;
        int regNum;
        // -1 means no field has been drawn yet, so renderSeparators puts nothing before the first
        // one.
        int prevFieldType = -1;
        
        for (int i=0; i<fieldTypes.length; i++) {
            // Skipped fields also leave prevFieldType untouched, so the next separator is chosen
            // from the last field actually drawn.
            if (fieldTypes[i] == -2147483647) {
            	// Skip this field completely
            	continue;
            }

            this.renderSeparators(context, prevFieldType, fieldTypes[i]);
            
            switch (fieldTypes[i]) {
                case 0: { // op code
                	String opCode = (String)fieldValues[i];

                    context.setColor(OP_CODE_COLOR);
                    context.setFontStyle(Font.BOLD);
                    context.renderText(opCode);
                    context.setFontStyle(Font.PLAIN);

                	// Pads the op code to MAX_OP_CODE_LENGTH columns so operands line up across
                	// lines; "add" (3 characters) is followed by 4 skipped columns before the
                	// separator.
                	context.skipCharacters(MAX_OP_CODE_LENGTH - opCode.length());
                	break;
                }
                
                case -2147483648: { // invalid op code
                    String str = (String)fieldValues[i];

                    context.setColor(INVALID_OP_CODE_COLOR);
                    context.renderText(str);
                	break;
                }

                case 1: { // register
                    // startPos and the position after the name bound the hover region, so it
                    // covers only the register text.
                    startPos = context.getPosition();
                    regNum = ((Integer)fieldValues[i]).intValue();
                    String reg = NInstruction.getRegisterName(regNum);
                    int regId = NInstruction.getRegisterId(regNum);

                    context.setColor(REGISTER_COLOR);
                    context.renderText(reg);
                    if (context.hasHoverableSupport()) {
                    	context.addHoverable(startPos, context.getPosition(),
                    			new RegisterHoverable(regId));
                    }

                	break;
                }

                case 2:   // register with offset
                case 3: { // register with offset, usable as a memory address
                    // The packed int holds the register number in bits 0-7, the access size in
                    // bits 8-15 and the offset in bits 16-31, cast through short so it is signed.
                    // For 0xFFF80410 this gives register 16, size 4 and offset -8, drawn as "-8("
                    // plus the register name plus ")".
                    int value = (Integer)fieldValues[i];
                    regNum = value & 0xFF;
                    int offsetVal = (short)((value >> 16) & 0xFFFF);

                    String reg = NInstruction.getRegisterName(regNum);
                    int regId = NInstruction.getRegisterId(regNum);
                    String offset = String.valueOf(offsetVal);

                    // The hover region spans the whole "offset(register)" text, not just the
                    // register.
                    startPos = context.getPosition();
                    
                    context.setColor(OFFSET_COLOR);
                    context.renderText(offset);
                    context.setColor(Color.BLACK);
                    context.renderText("(");
                    context.setColor(REGISTER_COLOR);
                    context.renderText(reg);
                    context.setColor(Color.BLACK);
                    context.renderText(")");

                    // Only type 3 gets an address hover; type 2 is drawn the same way but is not
                    // treated as a memory address.
                    if (context.hasHoverableSupport() && fieldTypes[i] == 3) {
                    	int memSize = (value >> 8) & 0xFF;
                    	context.addHoverable(startPos, context.getPosition(), new RegisterWithOffsetAsAddressHoverable(
                    			regId, offsetVal, memSize));
                    }

                	break;
                }
                
                case 4: { // control register
                    startPos = context.getPosition();
                    regNum = ((Integer)fieldValues[i]).intValue();
                    String reg = NInstruction.getControlRegisterName(regNum);
                    int regId = NInstruction.getControlRegisterId(regNum);

                    context.setColor(CONTROL_REGISTER_COLOR);
                    context.renderText(reg);
                    if (context.hasHoverableSupport()) {
                    	context.addHoverable(startPos, context.getPosition(),
                    			new RegisterHoverable(regId));
                    }

                	break;
                }
                
                case 5: { // custom register
                    // Custom registers have no name lookup here; the number is drawn with a "c"
                    // prefix, so 5 becomes "c5".
                    String reg = "c" + ((Integer)fieldValues[i]).intValue();

	                context.setColor(CUSTOM_REGISTER_COLOR);
	                context.renderText(reg);
                
                	break;
                }
                
                case 6: { // custom instruction number
	                String num = ((Object)fieldValues[i]).toString();

	                context.setColor(CUSTOM_INSTRUCTION_NUM_COLOR);
	                context.renderText(num);

                	break;
                }

                case 7: { // short immediate
                	BigInteger immedValue = (BigInteger)fieldValues[i];
                	
                    // The formatter is given the unsigned hex format, so the magnitude is
                    // formatted and the sign is restored by hand: -5 formats 5, and the result
                    // gets "-" in front.
                    String immed = Util.convertToString(immedValue.abs(),
                    		2, NumberFormat.UNSIGNED_HEXADECIMAL, false, true);
                    
                    if (immedValue.signum() < 0) {
                    	immed = "-" + immed;
                    }

                	context.setColor(IMMEDIATE_COLOR);
                	context.renderText(immed);
	
                	break;
                }
                
                case 8: { // long immediate
                	BigInteger immedValue = (BigInteger)fieldValues[i];
                	
                    // Same sign handling as the short immediate; only the second and fourth
                    // formatter arguments differ.
                    String immed = Util.convertToString(immedValue.abs(),
                    		4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
                    
                    if (immedValue.signum() < 0) {
                    	immed = "-" + immed;
                    }

	                context.setColor(IMMEDIATE_COLOR);
	                context.renderText(immed);

                	break;
                }

                case 9: { // target address
                	// The symbol table comes from the debugger the session manager returns; a null
                	// lookup result means no symbol is known for the address.
                	BigInteger addressVal = (BigInteger)fieldValues[i];

                	// Determine the name of the symbol, if any, at this address
                	String symbol = Globals.gDebuggingSessionManager.getDebugger().getSymbols().lookupSymbol(addressVal);
                	
                	// Represent the address as one that is clickable
                	String addressLink = "(" + Globals.gProject.arch.convertMemoryAddressValueToString(
                			addressVal, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
                	// The link reads "(address)" or, with a symbol, "(address: symbol)", so a
                	// branch to a labelled routine shows the label after the colon.
                	if (symbol != null) {
                		addressLink += ": " + symbol;
                	}
                	addressLink += ")";
                	
                    startPos = context.getPosition();
                	
                	// Display the new address
	                context.setColor(ADDRESS_LINK_COLOR);
	                context.renderText(addressLink);

	                // Make the address clickable
                    if (context.hasHoverableSupport()) {
                    	// The clickable is given the instruction display and the raw address
                    	// rather than the formatted text.
                    	context.addHoverable(startPos, context.getPosition(), new InstructionClickable(
                    			context.getInstructionDisplay(), addressVal));
                    }

	                break;
                }

                case 10: { // signed offset
                	int offsetValue = ((Integer)fieldValues[i]).intValue();
                	// Signed hex formatting handles the sign itself, unlike the immediates, so no
                	// abs or prefix is needed.
                	String offset = Util.convertToString(BigInteger.valueOf(offsetValue),
                    		2, NumberFormat.SIGNED_HEXADECIMAL, false, true);

                	context.setColor(OFFSET_COLOR);
                	context.renderText(offset);

                	break;
                }
            }
            
            // Updated after every drawn field, including invalid op codes and types with no case,
            // which draw nothing but still get a separator.
            prevFieldType = fieldTypes[i];
        }
    }


    protected void renderSeparators(LineRendererContext context, int prev, int next) {
    	// No separator precedes the first field; prev stays -1 until one is drawn.
    	if (prev == -1 || next == -1) {
    		return;
    	}

    	// A plain space follows the op code and surrounds a target address; commas separate the rest
    	String separator = null;
    	// For fields [op code, register, register, target] this gives "op reg, reg (target)": a
    	// space after the op code, commas between operands and a space before the target.
    	if (prev == 0 || prev == 9 || next == 9) {
    		separator = " ";
    	} else {
    		separator = ", ";
    	}

    	// Separators are always black, whatever the colour of the field before.
    	context.setColor(Color.BLACK);
    	context.renderText(separator);
    }


    // Colors and styles for rendering instruction elements
    public static final Color OP_CODE_COLOR         = new Color(0, 128, 0);
    public static final Color INVALID_OP_CODE_COLOR = Color.RED;

    public static final Color REGISTER_COLOR         = Color.BLUE;
    /**
     * Control and custom registers share the general register colour; offsets likewise share the
     * immediate colour.
     */
    public static final Color CONTROL_REGISTER_COLOR = REGISTER_COLOR;
    public static final Color CUSTOM_REGISTER_COLOR  = REGISTER_COLOR;

    public static final Color CUSTOM_INSTRUCTION_NUM_COLOR = new Color(192, 64, 0);

    public static final Color IMMEDIATE_COLOR = new Color(192, 64, 0);
    public static final Color OFFSET_COLOR    = IMMEDIATE_COLOR;

    public static final Color ADDRESS_LINK_COLOR = new Color(136, 0, 136);

    /** The maximum length of an instruction's op code. */
    public static final int MAX_OP_CODE_LENGTH = 7;
}
