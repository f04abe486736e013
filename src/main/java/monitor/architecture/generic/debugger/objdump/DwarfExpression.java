/*
 * Turns a DWARF location expression, given either as a list of DwarfOperation or as text whose
 * operations are joined by "; ", into an ordered operation list, and evaluates that list as a
 * stack machine against a live Debugger. Constants, register-relative addresses and memory reads
 * go on a stack that each evaluation builds afresh. Register, implicit-value, stack-value and
 * implicit-pointer operations instead set a separate result, which a piece operation or the end of
 * the expression takes, and pieces are joined in order into one value. Branches are resolved by
 * measuring each operation's encoded byte length, and the frame-base, implicit-pointer and most
 * typed operations find the compile unit and subprogram for the current program counter through
 * the object dump.
 */
package monitor.architecture.generic.debugger.objdump;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.MockDebugger;
import monitor.architecture.generic.debugger.objdump.variable.BaseType;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.misc.FileLineNumPair;

/**
 * Holds one parsed expression that can be evaluated many times. Each interpret call starts a fresh
 * stack, but the stack and the address size are fields, so every call on the same instance
 * replaces them.
 */
public class DwarfExpression {

	/**
	 * Operations in expression order. interpret walks them by index and lets skip and bra move
	 * that index, and encodedLength reads nested entry-value expressions through getExpression.
	 */
	private ArrayList<DwarfOperation> expression;
	/**
	 * Evaluation stack, rebuilt at the start of every interpret call. Other DwarfExpression
	 * instances interpreted from here, for a frame base or an entry value, use their own stacks.
	 */
	private Stack<DwarfStackObj> dw_stack;
	/**
	 * Target address size in bytes, taken from the Architecture at the start of interpret. It is
	 * the default size of untyped stack entries and the length of a DW_OP_addr operand in
	 * encodedLength, so encodedLength only gives correct byte counts after interpret has set it.
	 */
	private int generic_type_size;

	/**
	 * Keeps the given list itself as the expression, so later changes to that list change this
	 * expression too.
	 */
	public DwarfExpression(ArrayList<DwarfOperation> _expression){
		this.expression = _expression;
	}

	/**
	 * Parses text such as "DW_OP_fbreg: -20" or "(DW_OP_breg7 (r7): 0; DW_OP_deref)" into one
	 * DwarfOperation per part. An empty string throws StringIndexOutOfBoundsException at the
	 * first-character check.
	 */
	public DwarfExpression(String dw_expression){


		this.expression = new ArrayList<DwarfOperation>();

		// Drops register annotations made of " (r", one or two digits and ")", e.g. "DW_OP_breg7
		// (r7): 0" becomes "DW_OP_breg7: 0", so they are never read as operands.
		dw_expression = dw_expression.replaceAll(" \\(r[0-9]{1,2}\\)", "");
		String[] dw_expression_split;


		// A wrapping pair of parentheses is removed by dropping the first and the last character,
		// whatever the last one is. This lets a nested entry-value expression such as
		// "(DW_OP_reg5)" parse like a top-level one.
		if(dw_expression.charAt(0) == '('){
			dw_expression_split = dw_expression.substring(1, dw_expression.length() - 1).split("; ");
		} else {
			dw_expression_split = dw_expression.split("; ");
		}

		// Each part becomes exactly one operation. The three specific branches are tried before
		// the generic ':' one because each builds its own operand layout.
		for(String dw_op : dw_expression_split){
			String operator = new String();
			//Split to get operator and operands

			if(dw_op.contains("DW_OP_GNU_entry_value")){
				operator = dw_op.split(": ")[0];
				// Index 23 is the length of "DW_OP_GNU_entry_value: ", so the rest is parsed
				// recursively and kept whole on the operation, with no operand list. interpret
				// later runs it on a MockDebugger, and encodedLength counts its bytes.
				String entry_value_operands = dw_op.substring(23);
				DwarfExpression entry_value_loc_exp = new DwarfExpression(entry_value_operands);

				this.expression.add(new DwarfOperation(operator, null, entry_value_loc_exp));

			} else if(dw_op.contains("DW_OP_implicit_value")){
				operator = "DW_OP_implicit_value";
				// The length runs from index 21, after the 20-character operator name and one
				// separator, up to " byte block".
				String byte_length_operand = dw_op.substring(21, dw_op.indexOf(" byte block"));
				// The bytes are the space-separated words after ": ", e.g. "DW_OP_implicit_value 4
				// byte block: 1 0 0 0" gives the length "4" and the words 1, 0, 0 and 0.
				String[] value_array = dw_op.split(": ")[1].split(" ");
				for(int i = 0; i < value_array.length; i++){
					// A one-digit byte such as "0" or "f" gets a leading zero so that, once joined,
					// each byte takes two hex digits and parseHexBinary gets an even-length string.
					if(value_array[i].length() == 1){
						value_array[i] = "0" + value_array[i];
					}
				}
				// The padded words are joined in their printed order, so the example becomes
				// "01000000" and the operands are ["4", "01000000"]. interpret decodes the second
				// operand with parseHexBinary.
				String value_operand = String.join("", value_array);
				String[] operand_array = {byte_length_operand, value_operand};
				ArrayList<String> operands = new ArrayList<String>(Arrays.asList(operand_array));
				this.expression.add(new DwarfOperation(operator, operands, null));

			} else if(dw_op.contains("DW_OP_GNU_convert")){
				operator = "DW_OP_GNU_convert";

				// Takes everything between "<" and the last ">" because .+ is greedy, e.g.
				// "DW_OP_GNU_convert <0x2d>" yields "0x2d", which Long.decode in interpret reads
				// as hex.
				final String pattern_str = "\\<(0x.+)\\>";
				Pattern pattern = Pattern.compile(pattern_str);
				Matcher matcher = pattern.matcher(dw_op);

				ArrayList<String> operands = null;
				if (matcher.find()) {
					operands = new ArrayList<String>(Arrays.asList(matcher.group(1))); 
				}
				// With no match, the operation is built with null operands.
				this.expression.add(new DwarfOperation(operator, operands, null));

			} else if (dw_op.contains(":")){
				// The generic form is "operator: a b c", with the operands taken from the
				// space-separated words after the first ": ". split(": ")[1] keeps only the text
				// up to a second ": ", if there is one.
				operator = (dw_op.split(": "))[0];
				ArrayList<String> operands = new ArrayList<String>();
				for(String operand : Arrays.asList((dw_op.split(": ")[1]).split(" "))){
					// Removes at most one leading character that is neither a digit nor '-' and
					// one trailing non-digit, e.g. "<0x2d>" becomes "0x2d" while "-20" stays as it
					// is. Operands stay strings and are parsed by interpret.
					operands.add(operand.replaceAll("^[^0-9-]|[^0-9]$", ""));
				} 
				this.expression.add(new DwarfOperation(operator, operands, null));
			} else {
				// Parts without ":" carry only their operator name, e.g. "DW_OP_deref" or
				// "DW_OP_stack_value".
				this.expression.add(new DwarfOperation(dw_op));
			}

		}



	}


	/**
	 * Runs the operations in order and returns, by priority: the assembled pieces; else a location
	 * value (register, implicit value, stack value, implicit pointer); else, when value_requested,
	 * the memory read at the address on top of the stack; else that top entry itself. Returns null
	 * if a MockDebugger cannot be built for an entry value or a memory read fails.
	 */
	public DwarfStackObj interpret(Architecture arch, Debugger debugger, MemoryReader reader, Boolean value_requested){


		//initialize stack
		dw_stack = new Stack<DwarfStackObj>(); 
		// Set before the loop because constants, literals, register values and the skip/bra byte
		// counting in encodedLength all read it.
		this.generic_type_size = arch.getMemoryAddressSize();

		// The source code's object dump must be a CObjdump, or the cast throws ClassCastException.
		// It supplies the location list, the call-frame information and the compile units looked
		// up below.
		CObjdump cobjdump = (CObjdump) debugger.getSourceCode().getObjectDump();
		LocList loclist = cobjdump.getLocList();

		// Set by register, implicit-value, stack-value and implicit-pointer operations instead of
		// a push. A later such operation overwrites it, and a piece operation consumes and clears
		// it.
		DwarfStackObj retval = null;
		// Concatenation of all pieces so far. Once set, it is returned ahead of retval and the
		// stack.
		DwarfStackObj pieceval = null;

		// An indexed loop, because skip and bra rewrite i. Evaluation ends when i passes the last
		// operation.
		for(int i = 0; i < expression.size(); i++){
			DwarfOperation op = expression.get(i);

			switch(op.getOperatorEnum()){
			case DW_OP_addr:
				// The address operand is parsed in base 16, unlike the const operands below, which
				// are parsed as decimal.
				this.dw_stack.push(new DwarfStackObj(this.generic_type_size, new BigInteger((String) op.getOperands().get(0), 16)));
				break;
			case DW_OP_deref:
				BigInteger[] deref_value = null;  
				try {
					// Pops the address and reads one address-sized value from it, which is pushed
					// untyped and address-sized.
					deref_value = debugger.readMemoryValues(this.dw_stack.pop().asBigInteger(), 1, this.generic_type_size);
				} catch (DebuggerException e) {
					// A failed read ends the interpretation with null, as the final read does.
					return null;
				}
				this.dw_stack.push(new DwarfStackObj(this.generic_type_size, deref_value[0]));
				break;
			case DW_OP_const1u:
				// The fixed-size constants differ only in byte size and signedness. None carries a
				// type id, so when one is the top operand of a comparison, the signed branch is
				// taken.
				this.dw_stack.push(new DwarfStackObj(null, 1, false, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_const1s:
				this.dw_stack.push(new DwarfStackObj(null, 1, true, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_const2u:
				this.dw_stack.push(new DwarfStackObj(null, 2, false, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_const2s:
				this.dw_stack.push(new DwarfStackObj(null, 2, true, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_const4u:
				this.dw_stack.push(new DwarfStackObj(null, 4, false, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_const4s:
				this.dw_stack.push(new DwarfStackObj(null, 4, true, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_const8u:
				this.dw_stack.push(new DwarfStackObj(null, 8, false, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_const8s:
				this.dw_stack.push(new DwarfStackObj(null, 8, true, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_constu:
				// constu and consts use the address size instead of a fixed size.
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_consts:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, true, new BigInteger((String) op.getOperands().get(0))));
				break;
			case DW_OP_dup:
				this.dw_stack.push(new DwarfStackObj(this.dw_stack.peek()));
				break;
			case DW_OP_drop:
				this.dw_stack.pop();
				break;
			case DW_OP_over:
				// Copies the entry one below the top, e.g. a stack a b with b on top becomes a b
				// a.
				this.dw_stack.push(new DwarfStackObj(this.dw_stack.elementAt(dw_stack.size() - 2)));
				break;
			case DW_OP_pick:
				// Index 0 is the top entry, so pick 1 copies the entry just below it.
				this.dw_stack.push(new DwarfStackObj(this.dw_stack.elementAt(dw_stack.size() - 1 - Integer.decode((String) op.getOperands().get(0)))));
				break;
			case DW_OP_swap:
				// Exchanges the top two entries, e.g. a b with b on top becomes b a.
				DwarfStackObj swap_obj_1 = this.dw_stack.pop();
				DwarfStackObj swap_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(swap_obj_1);
				this.dw_stack.push(swap_obj_2);
				break;
			case DW_OP_rot:
				// With c on top, a b c becomes c a b: the former top drops to third place and the
				// other two each move up one.
				DwarfStackObj rot_obj_1 = this.dw_stack.pop();
				DwarfStackObj rot_obj_2 = this.dw_stack.pop();
				DwarfStackObj rot_obj_3 = this.dw_stack.pop();
				this.dw_stack.push(rot_obj_1);
				this.dw_stack.push(rot_obj_3);
				this.dw_stack.push(rot_obj_2);
				break;
			case DW_OP_abs:
				DwarfStackObj abs_obj = this.dw_stack.pop();
				// Changes the popped entry's value in place, so its type id, size and signedness
				// carry over to the result.
				abs_obj.setValue(abs_obj.asBigInteger().abs());
				this.dw_stack.push(abs_obj);
				break;
			case DW_OP_and:
				DwarfStackObj and_obj_1 = this.dw_stack.pop();
				DwarfStackObj and_obj_2 = this.dw_stack.pop();
				// For and, or, mul and plus, the top entry is the receiver. For div, minus, mod,
				// the shifts and xor, the deeper entry is the receiver and the top the argument,
				// e.g. lit8 lit2 minus calls subtract on 8 with 2.
				this.dw_stack.push(and_obj_1.and(and_obj_2));
				break;
			case DW_OP_div:
				DwarfStackObj div_obj_1 = this.dw_stack.pop();
				DwarfStackObj div_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(div_obj_2.divideby(div_obj_1));
				break;
			case DW_OP_minus:
				DwarfStackObj sub_obj_1 = this.dw_stack.pop();
				DwarfStackObj sub_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(sub_obj_2.subtract(sub_obj_1));
				break;
			case DW_OP_mod:
				DwarfStackObj mod_obj_1 = this.dw_stack.pop();
				DwarfStackObj mod_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(mod_obj_2.mod(mod_obj_1));
				break;
			case DW_OP_mul:
				DwarfStackObj mult_obj_1 = this.dw_stack.pop();
				DwarfStackObj mult_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(mult_obj_1.multiply(mult_obj_2));
				break;
			case DW_OP_neg:
				this.dw_stack.push(this.dw_stack.pop().negate());
				break;
			case DW_OP_not:
				this.dw_stack.push(this.dw_stack.pop().not());
				break;
			case DW_OP_or:
				DwarfStackObj or_obj_1 = this.dw_stack.pop();
				DwarfStackObj or_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(or_obj_1.or(or_obj_2));
				break;
			case DW_OP_plus:
				DwarfStackObj plus_obj_1 = this.dw_stack.pop();
				DwarfStackObj plus_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(plus_obj_1.add(plus_obj_2));
				break;
			case DW_OP_plus_uconst:
				DwarfStackObj plusu_obj_1 = this.dw_stack.pop();
				// Adds the decimal operand to the top entry in place and keeps its type fields,
				// e.g. 0x1000 with operand 16 becomes 0x1010.
				plusu_obj_1.setValue(plusu_obj_1.asBigInteger().add(new BigInteger((String) op.getOperands().get(0))));
				this.dw_stack.push(plusu_obj_1);
				break;
			case DW_OP_shl: 
				DwarfStackObj shl_obj_1 = this.dw_stack.pop();
				DwarfStackObj shl_obj_2 = this.dw_stack.pop();
				// The shift count is the top entry read as an int, and the shifted value is the
				// entry below it. shr and shra differ only in calling shiftRightLogical or
				// shiftRight.
				this.dw_stack.push(shl_obj_2.shiftLeft(shl_obj_1.asInteger()));
				break;
			case DW_OP_shr:
				DwarfStackObj shr_obj_1 = this.dw_stack.pop();
				DwarfStackObj shr_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(shr_obj_2.shiftRightLogical(shr_obj_1.asInteger()));
				break;
			case DW_OP_shra:
				DwarfStackObj shra_obj_1 = this.dw_stack.pop();
				DwarfStackObj shra_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(shra_obj_2.shiftRight(shra_obj_1.asInteger()));
				break;
			case DW_OP_xor:
				DwarfStackObj xor_obj_1 = this.dw_stack.pop();
				DwarfStackObj xor_obj_2 = this.dw_stack.pop();
				this.dw_stack.push(xor_obj_2.xor(xor_obj_1));	
				break;
			case DW_OP_skip:
				// The offset counts bytes of the encoded expression from the end of this
				// operation; the loop's i++ then moves on to the operation that starts there.
				i = indexAfterSkip(i, Integer.decode((String) op.getOperands().get(0))) - 1;
				break;
			case DW_OP_bra:
				// Pops the condition. Any non-zero value jumps by the operand just as skip does,
				// and zero falls through to the next operation.
				DwarfStackObj bra_obj = this.dw_stack.pop();
				if(!bra_obj.asBigInteger().equals(BigInteger.ZERO)){
					i = indexAfterSkip(i, Integer.decode((String) op.getOperands().get(0))) - 1;
				}
				break;
			case DW_OP_eq:
				DwarfStackObj eq_obj_1 = this.dw_stack.pop();
				DwarfStackObj eq_obj_2 = this.dw_stack.pop();

				//Signed compare clauses
				if(eq_obj_1.getVarTypeID() == null){
					// The deeper entry is compared with the top. Only the top entry's type id
					// picks the mode: with none it goes through asBigIntegerSigned, otherwise
					// through asBigInteger. The result is 1 or 0 as an address-sized entry, e.g.
					// lit5 lit3 gives 1 with gt and 0 with lt.
					BigInteger res = new BigInteger(eq_obj_2.asBigIntegerSigned().compareTo(eq_obj_1.asBigIntegerSigned()) == 0 ? "1" : "0");

					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				} else {
					BigInteger res = new BigInteger(eq_obj_2.asBigInteger().compareTo(eq_obj_1.asBigInteger()) == 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				}
				break;
			case DW_OP_ge:
				DwarfStackObj ge_obj_1 = this.dw_stack.pop();
				DwarfStackObj ge_obj_2 = this.dw_stack.pop();

				//Signed compare clauses
				if(ge_obj_1.getVarTypeID() == null){
					// ge, gt, le, lt and ne follow eq exactly, differing only in the test applied
					// to compareTo.
					BigInteger res = new BigInteger(ge_obj_2.asBigIntegerSigned().compareTo(ge_obj_1.asBigIntegerSigned()) >= 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));

				} else {
					BigInteger res = new BigInteger(ge_obj_2.asBigInteger().compareTo(ge_obj_1.asBigInteger()) >= 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				}
				break;
			case DW_OP_gt:
				DwarfStackObj gt_obj_1 = this.dw_stack.pop();
				DwarfStackObj gt_obj_2 = this.dw_stack.pop();

				//Signed compare clauses
				if(gt_obj_1.getVarTypeID() == null){
					BigInteger res = new BigInteger(gt_obj_2.asBigIntegerSigned().compareTo(gt_obj_1.asBigIntegerSigned()) > 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				} else {
					BigInteger res = new BigInteger(gt_obj_2.asBigInteger().compareTo(gt_obj_1.asBigInteger()) > 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				}
				break;
			case DW_OP_le:
				DwarfStackObj le_obj_1 = this.dw_stack.pop();
				DwarfStackObj le_obj_2 = this.dw_stack.pop();

				//Signed compare clauses
				if(le_obj_1.getVarTypeID() == null){
					BigInteger res = new BigInteger(le_obj_2.asBigIntegerSigned().compareTo(le_obj_1.asBigIntegerSigned()) <= 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				} else {
					BigInteger res = new BigInteger(le_obj_2.asBigInteger().compareTo(le_obj_1.asBigInteger()) <= 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				}
				break;
			case DW_OP_lt:
				DwarfStackObj lt_obj_1 = this.dw_stack.pop();
				DwarfStackObj lt_obj_2 = this.dw_stack.pop();

				//Signed compare clauses
				if(lt_obj_1.getVarTypeID() == null){
					BigInteger res = new BigInteger(lt_obj_2.asBigIntegerSigned().compareTo(lt_obj_1.asBigIntegerSigned()) < 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				} else {
					BigInteger res = new BigInteger(lt_obj_2.asBigInteger().compareTo(lt_obj_1.asBigInteger()) < 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				}
				break;
			case DW_OP_ne:
				DwarfStackObj ne_obj_1 = this.dw_stack.pop();
				DwarfStackObj ne_obj_2 = this.dw_stack.pop();

				//Signed compare clauses
				if(ne_obj_1.getVarTypeID() == null){
					BigInteger res = new BigInteger(ne_obj_2.asBigIntegerSigned().compareTo(ne_obj_1.asBigIntegerSigned()) != 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				} else {
					BigInteger res = new BigInteger(ne_obj_2.asBigInteger().compareTo(ne_obj_1.asBigInteger()) != 0 ? "1" : "0");
					this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				}
				break;
			case DW_OP_lit0:
				// Each literal pushes its number as an untyped, unsigned, address-sized entry.
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("0")));
				break;
			case DW_OP_lit1:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("1")));
				break;
			case DW_OP_lit2:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("2")));
				break;
			case DW_OP_lit3:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("3")));
				break;
			case DW_OP_lit4:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("4")));
				break;
			case DW_OP_lit5:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("5")));
				break;
			case DW_OP_lit6:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("6")));
				break;
			case DW_OP_lit7:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("7")));
				break;
			case DW_OP_lit8:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("8")));
				break;
			case DW_OP_lit9:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("9")));
				break;
			case DW_OP_lit10:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("10")));
				break;
			case DW_OP_lit11:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("11")));
				break;
			case DW_OP_lit12:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("12")));
				break;
			case DW_OP_lit13:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("13")));
				break;
			case DW_OP_lit14:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("14")));
				break;
			case DW_OP_lit15:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("15")));
				break;
			case DW_OP_lit16:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("16")));
				break;
			case DW_OP_lit17:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("17")));
				break;
			case DW_OP_lit18:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("18")));
				break;
			case DW_OP_lit19:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("19")));
				break;
			case DW_OP_lit20:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("20")));
				break;
			case DW_OP_lit21:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("21")));
				break;
			case DW_OP_lit22:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("22")));
				break;
			case DW_OP_lit23:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("23")));
				break;
			case DW_OP_lit24:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("24")));
				break;
			case DW_OP_lit25:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("25")));
				break;
			case DW_OP_lit26:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("26")));
				break;
			case DW_OP_lit27:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("27")));
				break;
			case DW_OP_lit28:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("28")));
				break;
			case DW_OP_lit29:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("29")));
				break;
			case DW_OP_lit30:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("30")));
				break;
			case DW_OP_lit31:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, new BigInteger("31")));
				break;
			case DW_OP_reg0:
				// Each register operation reads the register whose number is its suffix straight
				// from debugger.registers and sets retval instead of pushing. The value is
				// therefore not on the stack for later arithmetic; it becomes the result, or the
				// data of the next piece.
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(0));
				break;
			case DW_OP_reg1:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(1));
				break;
			case DW_OP_reg2:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(2));
				break;
			case DW_OP_reg3:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(3));
				break;
			case DW_OP_reg4:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(4));
				break;
			case DW_OP_reg5:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(5));
				break;
			case DW_OP_reg6:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(6));
				break;
			case DW_OP_reg7:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(7));
				break;
			case DW_OP_reg8:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(8));
				break;
			case DW_OP_reg9:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(9));
				break;
			case DW_OP_reg10:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(10));
				break;
			case DW_OP_reg11:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(11));
				break;
			case DW_OP_reg12:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(12));
				break;
			case DW_OP_reg13:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(13));
				break;
			case DW_OP_reg14:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(14));
				break;
			case DW_OP_reg15:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(15));
				break;
			case DW_OP_reg16:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(16));
				break;
			case DW_OP_reg17:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(17));
				break;
			case DW_OP_reg18:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(18));
				break;
			case DW_OP_reg19:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(19));
				break;
			case DW_OP_reg20:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(20));
				break;
			case DW_OP_reg21:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(21));
				break;
			case DW_OP_reg22:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(22));
				break;
			case DW_OP_reg23:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(23));
				break;
			case DW_OP_reg24:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(24));
				break;
			case DW_OP_reg25:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(25));
				break;
			case DW_OP_reg26:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(26));
				break;
			case DW_OP_reg27:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(27));
				break;
			case DW_OP_reg28:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(28));
				break;
			case DW_OP_reg29:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(29));
				break;
			case DW_OP_reg30:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(30));
				break;
			case DW_OP_reg31:
				retval = new DwarfStackObj(this.generic_type_size, debugger.registers.getValue(31));
				break;
			case DW_OP_breg0:
				// Each breg operation pushes the register value plus the signed decimal offset as
				// an untyped, address-sized entry, e.g. 0x1000 with offset -8 pushes 0xff8. No
				// memory is read here.
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false,
						debugger.registers.getValue(0).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg1:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false,
						debugger.registers.getValue(1).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg2:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(2).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg3:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(3).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg4:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(4).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg5:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(5).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg6:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(6).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg7:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(7).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg8:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(8).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg9:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(9).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg10:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(10).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg11:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(11).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg12:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false,
						debugger.registers.getValue(12).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg13:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(13).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg14:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(14).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg15:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(15).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg16:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(16).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg17:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(17).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg18:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(18).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg19:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(19).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg20:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false,
						debugger.registers.getValue(20).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg21:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(21).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg22:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(22).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg23:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(23).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg24:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(24).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg25:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(25).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg26:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(26).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg27:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(27).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg28:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(28).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg29:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(29).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg30:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(30).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_breg31:
				this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, 
						debugger.registers.getValue(31).add(new BigInteger((String) op.getOperands().get(0)))));
				break;
			case DW_OP_fbreg:
				// Finds the code now running: the program counter, then its source file, that
				// file's compile unit and the subprogram containing the address. That subprogram's
				// frame base is the base for the offset.
				BigInteger fbreg_curr_pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
				FileLineNumPair fbreg_pair = cobjdump.fileAndLineNumberFromAddr(fbreg_curr_pc, false);
				CompileUnit fbreg_curr_cu = cobjdump.GetCompileUnit(fbreg_pair.s_filepath);
				Object fbreg_curr_framebase = fbreg_curr_cu.getCurrentSubprogram(fbreg_curr_pc).getFrameBase();
				//frame base given as an expression
				BigInteger res;
				if(fbreg_curr_framebase instanceof DwarfExpression){
					// The frame-base expression is interpreted without a final memory read, so a
					// register frame base yields the register's value, e.g. a base of 0x2000 with
					// operand -20 pushes 0x1fec.
					res = ((DwarfExpression) fbreg_curr_framebase).interpret(arch, debugger, reader, false).asBigInteger();
					res = res.add(new BigInteger((String) op.getOperands().get(0)));
					this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, res));
				} 
				//frame base given as a location list offset
				else if(fbreg_curr_framebase instanceof Long){
					// The location-list offset is resolved to the expression valid at the current
					// program counter and evaluated the same way. A frame base of any other type
					// pushes nothing.
					DwarfExpression dw_exp = loclist.getVariableLocationExpression((Long)fbreg_curr_framebase, fbreg_curr_pc.longValue());
					res = dw_exp.interpret(arch, debugger, reader, false).asBigInteger();
					res = res.add(new BigInteger((String) op.getOperands().get(0)));
					this.dw_stack.push(new DwarfStackObj(null, this.generic_type_size, false, res));
				}
				break;
			case DW_OP_bregx:
				// Reuses res, which is declared in the fbreg case and still in scope here. Operand
				// 0 is the register number and operand 1 the decimal offset, e.g. "bregx 7 8"
				// pushes register 7 plus 8.
				res = debugger.registers.getValue(Integer.decode((String) op.getOperands().get(0)));
				res = res.add(new BigInteger((String) op.getOperands().get(1)));
				this.dw_stack.push(new DwarfStackObj(this.generic_type_size, res));
				break;
			case DW_OP_piece:
				// Takes retval when a preceding register, implicit or stack-value operation set
				// it; otherwise the piece is in memory at the address on top of the stack. Keeps
				// only its trailing piece_size bytes, e.g. piece 4 of an 8-byte array takes bytes
				// 4 to 7.
				Integer piece_size = Integer.decode((String) op.getOperands().get(0));
				if(retval == null){
					try {
						retval = new DwarfStackObj(piece_size, debugger.readMemoryValues(this.dw_stack.pop().asBigInteger(), 1, piece_size)[0]);
					} catch (DebuggerException e) {
						return null;
					}
				}
				byte[] piece_data = Arrays.copyOfRange(retval.getByteArray(), retval.getByteArray().length - piece_size, retval.getByteArray().length);
				DwarfStackObj piece_obj = new DwarfStackObj(null,
						piece_size, false, piece_data);
				// Pieces are appended in order. Each clears retval, so the next piece takes its own
				// location.
				if(pieceval == null){
					pieceval = piece_obj;
				} else {
					pieceval = pieceval.append(piece_obj);
				}
				retval = null;
				break;
			case DW_OP_deref_size:
				BigInteger[] deref_size_value = null;  
				try {
					// Reads as many bytes as the operand gives but pushes the result with the
					// address size, so later size-dependent steps, including the final read, see
					// an address-sized entry.
					deref_size_value = debugger.readMemoryValues(this.dw_stack.pop().asBigInteger(), 1, Integer.decode((String) op.getOperands().get(0)));
				} catch (DebuggerException e) {
					// A failed read ends the interpretation with null, as the final read does.
					return null;
				}  
				this.dw_stack.push(new DwarfStackObj(this.generic_type_size,
						deref_size_value[0]));
				break;
			case DW_OP_call_frame_cfa:
				//getting CFA
				CallFrameInfo cfi = cobjdump.getCallFrameInfo();
				this.dw_stack.push(new DwarfStackObj(this.generic_type_size,
						cfi.getRegValueCFI(debugger, -1)));
				break;
			case DW_OP_implicit_value:
				//Location description storing the value the object would
				//have if read in the debuggee's memory using the original
				//form and interpreted in the target machine's format
				retval = new DwarfStackObj(Integer.decode((String) op.getOperands().get(0)),
						DatatypeConverter.parseHexBinary((String) op.getOperands().get(1)));
				break;
			case DW_OP_stack_value:
				//The object is a value that has no actual location
				//s.t. there's no memory, register, implicit/compose value
				//Thus, the value is taken from the top of the stack
				retval = this.dw_stack.pop(); 
				break;
			case DW_OP_GNU_implicit_pointer:
				// Uses the same compile-unit lookup as fbreg. Operand 0 is the referenced
				// variable's id, decoded as a long so the "0x" form is accepted, and the variable
				// best matching that id at this program counter is chosen.
				BigInteger imp_curr_pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
				FileLineNumPair imp_pair = cobjdump.fileAndLineNumberFromAddr(imp_curr_pc, false);
				CompileUnit imp_curr_cu = cobjdump.GetCompileUnit(imp_pair.s_filepath);	
				SubProgram imp_curr_sp = imp_curr_cu.getCurrentSubprogram(imp_curr_pc);	
				Variable imp_var = imp_curr_sp.getBestMatchingVariableByID(BigInteger.valueOf(
						Long.decode((String) op.getOperands().get(0))), imp_curr_pc);
				BigInteger imp_offset = new BigInteger((String) op.getOperands().get(1));
				// The variable's current value at the byte offset in operand 1 becomes the
				// address-sized result rather than a stack entry.
				retval = new DwarfStackObj(this.generic_type_size, imp_var.getCurrentValue(
						debugger, reader, imp_curr_cu, arch, imp_offset));
				break;
			case DW_OP_GNU_entry_value:	
				MockDebugger mock_debugger;
				try {
					// The entry value is computed on a MockDebugger built from the live debugger.
					// If building it fails, the error is logged and the whole interpretation
					// returns null.
					mock_debugger = new MockDebugger(debugger);					
				} catch (DebuggerException e) {
					Logger.error(e.getMessage());
					return null;
				}
				// The nested expression runs without a final memory read, and its result is pushed
				// as an ordinary entry, e.g. a nested register operation pushes the value the mock
				// debugger gives for that register.
				this.dw_stack.push(op.getEntryValueCaseExpression().interpret(arch, mock_debugger, reader, false));
				break;
			case DW_OP_GNU_const_type:
				// Operands are the type id, the byte size and the value in hex. Signedness comes
				// from a BaseType, and any other kind of type counts as unsigned.
				BigInteger const_type_curr_pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
				FileLineNumPair const_type_pair = cobjdump.fileAndLineNumberFromAddr(const_type_curr_pc, false);
				CompileUnit const_type_curr_cu = cobjdump.GetCompileUnit(const_type_pair.s_filepath);			
				VariableType const_type_curr_var_type = const_type_curr_cu.GetVariableType(Integer.decode(
						(String) op.getOperands().get(0)));
				Boolean const_type_signed = false;
				if(const_type_curr_var_type instanceof BaseType){
					const_type_signed = ((BaseType) const_type_curr_var_type).getSigned();
				}
				// The entry carries the type id, so when it is the top operand of a comparison,
				// the asBigInteger branch is taken.
				this.dw_stack.push(new DwarfStackObj(
						Long.decode((String) op.getOperands().get(0)),
						Integer.decode((String) op.getOperands().get(1)),
						const_type_signed,
						new BigInteger((String) op.getOperands().get(2), 16)));
				break;
			case DW_OP_GNU_regval_type:
				// Operand 0 is the register number and operand 1 the type id. The entry takes the
				// address size, not the type's byte size.
				BigInteger regval_type_curr_pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
				FileLineNumPair regval_type_pair = cobjdump.fileAndLineNumberFromAddr(regval_type_curr_pc, false);
				CompileUnit regval_type_curr_cu = cobjdump.GetCompileUnit(regval_type_pair.s_filepath);			
				VariableType regval_type_curr_var_type = regval_type_curr_cu.GetVariableType(Integer.decode(
						(String) op.getOperands().get(1)));
				Boolean regval_type_signed = false;
				if(regval_type_curr_var_type instanceof BaseType){
					regval_type_signed = ((BaseType) regval_type_curr_var_type).getSigned();
				}
				this.dw_stack.push(new DwarfStackObj(
						Long.decode((String) op.getOperands().get(1)),
						this.generic_type_size,
						regval_type_signed,
						debugger.registers.getValue(
								Integer.decode((String) op.getOperands().get(0)))));
				break;
			case DW_OP_deref_type:
				// Operand 0 is the number of bytes to read and operand 1 the type id. The address
				// is the popped top, and the pushed entry keeps both the read size and the type.
				BigInteger deref_type_curr_pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
				FileLineNumPair deref_type_pair = cobjdump.fileAndLineNumberFromAddr(deref_type_curr_pc, false);
				CompileUnit deref_type_curr_cu = cobjdump.GetCompileUnit(deref_type_pair.s_filepath);			
				VariableType deref_type_curr_var_type = deref_type_curr_cu.GetVariableType(Integer.decode(
						(String) op.getOperands().get(1)));
				Boolean deref_type_signed = false;
				if(deref_type_curr_var_type instanceof BaseType){
					deref_type_signed = ((BaseType) deref_type_curr_var_type).getSigned();
				}

				BigInteger[] deref_type_value = null;  
				try {
					deref_type_value = debugger.readMemoryValues(this.dw_stack.pop().asBigInteger(), 
							1, Integer.decode((String) op.getOperands().get(0)));
				} catch (DebuggerException e) {
					// A failed read ends the interpretation with null, as the final read does.
					return null;
				}  
				this.dw_stack.push(new DwarfStackObj(
						Long.decode((String) op.getOperands().get(1)),
						Integer.decode((String) op.getOperands().get(0)),
						deref_type_signed,
						deref_type_value[0]));
				break;
			case DW_OP_GNU_convert: 
				// convert and reinterpret both change only the type fields of the popped entry, in
				// place, and leave its value as it is. Type id 0 makes the entry untyped,
				// address-sized and unsigned again, so comparisons on it return to the signed
				// branch.
				DwarfStackObj conv_obj_1 = this.dw_stack.pop();
				Long conv_var_id = Long.decode((String) op.getOperands().get(0));
				if(conv_var_id == 0){
					conv_obj_1.setVarTypeID(null);
					conv_obj_1.setVarSize(this.generic_type_size);
					conv_obj_1.setSigned(false);
				} else {
					BigInteger conv_type_curr_pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
					FileLineNumPair conv_type_pair = cobjdump.fileAndLineNumberFromAddr(conv_type_curr_pc, false);
					CompileUnit conv_type_curr_cu = cobjdump.GetCompileUnit(conv_type_pair.s_filepath);			
					VariableType conv_type_curr_var_type = conv_type_curr_cu.GetVariableType(conv_var_id.intValue());
					Boolean conv_type_signed = false;
					if(conv_type_curr_var_type instanceof BaseType){
						conv_type_signed = ((BaseType) conv_type_curr_var_type).getSigned();
					}
					// The new size is the type's byte size, e.g. a 1-byte base type turns the
					// entry into a 1-byte entry.
					Integer conv_type_size = Integer.valueOf(conv_type_curr_var_type.getByteSize());
					conv_obj_1.setVarTypeID(conv_var_id);
					conv_obj_1.setVarSize(conv_type_size);
					conv_obj_1.setSigned(conv_type_signed);
				}
				this.dw_stack.push(conv_obj_1);
				break;
			case DW_OP_reinterpret:
				DwarfStackObj reint_obj_1 = this.dw_stack.pop();
				// This repeats the convert case, except that the type id is decoded again from the
				// operand for the lookup.
				Long reint_var_id = Long.decode((String) op.getOperands().get(0));
				if(reint_var_id == 0){
					reint_obj_1.setVarTypeID(null);
					reint_obj_1.setVarSize(this.generic_type_size);
					reint_obj_1.setSigned(false);
				} else {
					BigInteger reint_type_curr_pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
					FileLineNumPair reint_type_pair = cobjdump.fileAndLineNumberFromAddr(reint_type_curr_pc, false);
					CompileUnit reint_type_curr_cu = cobjdump.GetCompileUnit(reint_type_pair.s_filepath);			
					VariableType reint_type_curr_var_type = reint_type_curr_cu.GetVariableType(Integer.decode(
							(String) op.getOperands().get(0)));
					Boolean reint_type_signed = false;
					if(reint_type_curr_var_type instanceof BaseType){
						reint_type_signed = ((BaseType) reint_type_curr_var_type).getSigned();
					}

					Integer reint_type_size = Integer.valueOf(reint_type_curr_var_type.getByteSize());
					reint_obj_1.setVarTypeID(reint_var_id);
					reint_obj_1.setVarSize(reint_type_size);
					reint_obj_1.setSigned(reint_type_signed);
				}
				this.dw_stack.push(reint_obj_1);	
				break;
			}
		}
		// Pieces win even if an operation after the last piece set retval again.
		if(pieceval != null)
			return pieceval;
		else if(retval != null)
			return retval;
		else if(value_requested){
			BigInteger[] res = null;
			// Works on a new entry built from the top, so the stack is left as it is. peek on an
			// empty stack throws EmptyStackException.
			DwarfStackObj res_obj = new DwarfStackObj(this.dw_stack.peek());
			try {
				// The top is the address and its size is the read length, e.g. after fbreg, an
				// address-sized value is read at the frame-based address.
				res = debugger.readMemoryValues(res_obj.asBigInteger(), 1, res_obj.getVarSize());
			} catch (DebuggerException e) {
				return null;
			}
			return new DwarfStackObj(res_obj.getVarSize(), res[0]);
		}
		// Without value_requested, the top entry itself is the location, e.g. the address that
		// fbreg or breg computed.
		return new DwarfStackObj(this.dw_stack.peek());
	}

	/**
	 * Returns the list index of the operation that starts offset bytes after the end of operation
	 * i, as DW_OP_skip and DW_OP_bra count their offsets in bytes of the encoded expression.
	 */
	private int indexAfterSkip(int i, int offset){
		// Counting starts at the operation right after the jump, because the offset is measured
		// from the end of the jump operation.
		int next = i + 1;
		// A forward offset consumes whole operations until it is used up, e.g. bra at index 1 with
		// offset 2 over lit5 and lit7 (1 byte each) returns 4, the operation after both.
		while(offset > 0){
			offset -= encodedLength(expression.get(next++));
		}
		// A backward offset adds operations back, starting with the jump itself, e.g. offset -3
		// from a 3-byte skip returns the skip's own index. After a forward overshoot this loop
		// steps back, so a target inside an operation resolves to that operation.
		while(offset < 0){
			offset += encodedLength(expression.get(--next));
		}
		// A jump to exactly the end returns expression.size(), which ends interpret's loop. An
		// offset past either end makes expression.get throw IndexOutOfBoundsException.
		return next;
	}

	/**
	 * The bytes the operation takes in the encoded expression: its opcode and its operands, which
	 * have a fixed size or the LEB128 form.
	 */
	private int encodedLength(DwarfOperation op){
		// Lengths come from the operand strings stored by the constructor, measured by their
		// numeric values.
		ArrayList<String> operands = op.getOperands();
		switch(op.getOperatorEnum()){
		case DW_OP_addr:
			// One opcode byte plus an address of the target's size, e.g. 9 when the address size
			// is 8.
			return 1 + this.generic_type_size;
		case DW_OP_const1u: case DW_OP_const1s: case DW_OP_pick: case DW_OP_deref_size: case DW_OP_xderef_size:
			return 2;
		case DW_OP_const2u: case DW_OP_const2s: case DW_OP_skip: case DW_OP_bra: case DW_OP_call2:
			// One opcode byte plus a fixed 2-byte operand, which for skip and bra is the offset
			// itself.
			return 3;
		case DW_OP_const4u: case DW_OP_const4s: case DW_OP_call4: case DW_OP_call_ref:
			return 5;
		case DW_OP_const8u: case DW_OP_const8s:
			return 9;
		case DW_OP_constu: case DW_OP_plus_uconst: case DW_OP_regx: case DW_OP_piece: case DW_OP_GNU_convert: case DW_OP_reinterpret:
			// One opcode byte plus one unsigned LEB128 operand, e.g. piece 4 takes 2 bytes.
			return 1 + lebLength(operands.get(0), false);
		case DW_OP_consts: case DW_OP_fbreg:
			// One signed LEB128 operand, e.g. fbreg -20 takes 2 bytes and fbreg 64 takes 3.
			return 1 + lebLength(operands.get(0), true);
		case DW_OP_bregx:
			// The register number is unsigned and the offset is signed.
			return 1 + lebLength(operands.get(0), false) + lebLength(operands.get(1), true);
		case DW_OP_bit_piece: case DW_OP_GNU_regval_type:
			return 1 + lebLength(operands.get(0), false) + lebLength(operands.get(1), false);
		case DW_OP_deref_type:
			// An opcode byte, a 1-byte size, then the unsigned type id held in operand 1.
			return 2 + lebLength(operands.get(1), false);
		case DW_OP_GNU_const_type:
			// An opcode byte, the unsigned type id, a 1-byte size, then as many value bytes as
			// operand 1 gives, e.g. size 4 adds 4.
			return 2 + lebLength(operands.get(0), false) + Integer.decode(operands.get(1));
		case DW_OP_GNU_implicit_pointer:
			// An opcode byte and a 4-byte reference, then the signed offset held in operand 1.
			return 5 + lebLength(operands.get(1), true);
		case DW_OP_implicit_value:
			// An opcode byte, the unsigned length, then that many bytes, e.g. length 4 gives 1 + 1
			// + 4 = 6.
			return 1 + lebLength(operands.get(0), false) + Integer.decode(operands.get(0));
		case DW_OP_GNU_entry_value:
			// Sums the nested operations, then adds the opcode and the unsigned length of that
			// sum, e.g. a nested single register operation gives 1 + 1 + 1 = 3.
			int nested_length = 0;
			for(DwarfOperation nested_op : op.getEntryValueCaseExpression().getExpression()){
				nested_length += encodedLength(nested_op);
			}
			return 1 + lebLength(Integer.toString(nested_length), false) + nested_length;
		default:
			// DW_OP_breg0 to DW_OP_breg31 take a signed offset; the rest have no operands.
			return op.getOperator().startsWith("DW_OP_breg") ? 1 + lebLength(operands.get(0), true) : 1;
		}
	}

	/**
	 * The bytes that the operand's number takes in the signed or unsigned LEB128 form, seven bits
	 * to a byte.
	 */
	private static int lebLength(String operand, boolean signed){
		// Long.decode accepts decimal, negative and "0x" forms. bitLength counts magnitude bits
		// without the sign, e.g. 127 gives 7 and -20 gives 5.
		int bits = BigInteger.valueOf(Long.decode(operand)).bitLength();
		// Signed needs a spare sign bit, hence bits / 7 + 1: 63 (6 bits) fits in one byte, while
		// 64 (7 bits) needs two. Unsigned rounds up to whole groups of seven bits with at least
		// one byte: 127 takes 1, 128 takes 2 and 0 takes 1.
		return signed ? bits / 7 + 1 : Math.max(1, (bits + 6) / 7);
	}

	/**
	 * Returns the list itself, which encodedLength walks for nested entry-value expressions.
	 */
	public ArrayList<DwarfOperation> getExpression(){
		return expression;
	}

}
