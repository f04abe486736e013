/*
 * Represents one parsed DWARF location-expression operation: its operator text, the matching
 * OpType constant when the text names one, its operand strings, and optionally a nested
 * DwarfExpression. The two constructors differ only in whether operands and the nested expression
 * are supplied; the one-argument form leaves both null. All fields are final, so the references
 * never change after construction, but the operand list is the caller's own object.
 */
package monitor.architecture.generic.debugger.objdump;

import java.util.ArrayList;

public final class DwarfOperation{
    
    /**
     * Constants are looked up by name with valueOf, so each spelling must match the operator text
     * exactly. The DUMMY and RESERVED entries fill positions that hold no named operation.
     */
    public enum OpType{ DUMMY0, RESERVED1, RESERVED2, DW_OP_addr, RESERVED4, // operand is a constant integer
                        RESERVED5, DW_OP_deref, RESERVED7,
                        DW_OP_const1u, DW_OP_const1s, DW_OP_const2u, DW_OP_const2s, DW_OP_const4u,
                        DW_OP_const4s, DW_OP_const8u, DW_OP_const8s, DW_OP_constu, DW_OP_consts,// operand is constant int, but send to stack
                        DW_OP_dup, DW_OP_drop, DW_OP_over, DW_OP_pick, DW_OP_swap, DW_OP_rot,
                        DW_OP_xderef,   // stack ops
                        DW_OP_abs, DW_OP_and, DW_OP_div, DW_OP_minus, DW_OP_mod, DW_OP_mul,
                        DW_OP_neg, DW_OP_not, DW_OP_or, DW_OP_plus, DW_OP_plus_uconst, DW_OP_shl,
                        DW_OP_shr, DW_OP_shra, DW_OP_xor,       
                        DW_OP_skip, DW_OP_bra,  //operand: signed 16 bit constant
                        DW_OP_eq, DW_OP_ge, DW_OP_gt, DW_OP_le, DW_OP_lt, DW_OP_ne, //no operand, compare two top stack entries, remove these and push 0/1 back on stack
                        DW_OP_lit0, DW_OP_lit1, DW_OP_lit2, DW_OP_lit3, DW_OP_lit4, DW_OP_lit5, 
                        DW_OP_lit6, DW_OP_lit7, DW_OP_lit8, DW_OP_lit9, DW_OP_lit10, DW_OP_lit11,
                        DW_OP_lit12, DW_OP_lit13, DW_OP_lit14, DW_OP_lit15, DW_OP_lit16, DW_OP_lit17,
                        DW_OP_lit18, DW_OP_lit19, DW_OP_lit20, DW_OP_lit21, DW_OP_lit22, DW_OP_lit23,
                        DW_OP_lit24, DW_OP_lit25, DW_OP_lit26, DW_OP_lit27, DW_OP_lit28, DW_OP_lit29, 
                        DW_OP_lit30, DW_OP_lit31, // literals, no operands
                        DW_OP_reg0, DW_OP_reg1, DW_OP_reg2, DW_OP_reg3, DW_OP_reg4, DW_OP_reg5, 
                        DW_OP_reg6, DW_OP_reg7, DW_OP_reg8, DW_OP_reg9, DW_OP_reg10, DW_OP_reg11,
                        DW_OP_reg12, DW_OP_reg13, DW_OP_reg14, DW_OP_reg15, DW_OP_reg16, DW_OP_reg17,
                        DW_OP_reg18, DW_OP_reg19, DW_OP_reg20, DW_OP_reg21, DW_OP_reg22, DW_OP_reg23,
                        DW_OP_reg24, DW_OP_reg25, DW_OP_reg26, DW_OP_reg27, DW_OP_reg28, DW_OP_reg29, 
                        DW_OP_reg30, DW_OP_reg31, // register values, no operands
                        DW_OP_breg0, DW_OP_breg1, DW_OP_breg2, DW_OP_breg3, DW_OP_breg4, 
                        DW_OP_breg5, DW_OP_breg6, DW_OP_breg7, DW_OP_breg8, DW_OP_breg9, 
                        DW_OP_breg10, DW_OP_breg11, DW_OP_breg12, DW_OP_breg13, DW_OP_breg14, 
                        DW_OP_breg15, DW_OP_breg16, DW_OP_breg17, DW_OP_breg18, DW_OP_breg19, 
                        DW_OP_breg20, DW_OP_breg21, DW_OP_breg22, DW_OP_breg23, DW_OP_breg24, 
                        DW_OP_breg25, DW_OP_breg26, DW_OP_breg27, DW_OP_breg28, DW_OP_breg29, 
                        DW_OP_breg30, DW_OP_breg31, // single operand signed LEB128 integer
                        DW_OP_regx, DW_OP_fbreg, DW_OP_bregx, DW_OP_piece,
                        DW_OP_deref_size, // one byte unsigned integer size in bytes <= address size (to be zero-extended)
                        DW_OP_xderef_size, // same as above
                        DW_OP_nop,
                        DW_OP_push_object_address, // DWARF3
                        DW_OP_call2, DW_OP_call4, DW_OP_call_ref, // DWARF3
                        DW_OP_form_tls_address, DW_OP_call_frame_cfa, 
                        DW_OP_bit_piece, DW_OP_implicit_value, DW_OP_stack_value,// DWARF4
                        DW_OP_GNU_implicit_pointer, DW_OP_addrx, DW_OP_constx,
                        DW_OP_GNU_entry_value, DW_OP_GNU_const_type, DW_OP_GNU_regval_type, 
                        DW_OP_deref_type, DW_OP_xderef_type, 
                        DW_OP_GNU_convert, DW_OP_reinterpret,
                        DW_OP_lo_user, DW_OP_hi_user};

    /**
     * Raw operator text, kept even when it names no OpType constant.
     */
    private final String operator;
    /**
     * Null when the text is not an OpType name.
     */
    private final OpType operator_enum;
    /**
     * Operand strings as given, unparsed.
     */
    private final ArrayList<String> operands;

    /**
     * Nested expression supplied at construction; null from the one-argument constructor.
     */
    private final DwarfExpression DW_OP_entry_value_case_expression;

    public DwarfOperation(String _operator, ArrayList<String> _operands, DwarfExpression _DW_OP_entry_value_case_expression)
    {
        operator = _operator;
        OpType temp = null;
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null; both are caught. Assigning in finally sets the final field exactly once on every
        // path.
        try{
            temp = OpType.valueOf(_operator);
        }
        catch (Exception e){
            // unknown operators leave operator_enum null
        }
        finally{
            operator_enum = temp;
        }

        // Stores the caller's list itself rather than a copy, so later changes to that list show
        // through getOperands.
        operands = _operands;
        DW_OP_entry_value_case_expression = _DW_OP_entry_value_case_expression;
    }

    public DwarfOperation(String _operator){
        operator = _operator;
        OpType temp = null;
        try{
            temp = OpType.valueOf(_operator);
        }
        catch (Exception e){
            // unknown operators leave operator_enum null
        }
        finally{
            operator_enum = temp;
        }
        // Both fields are null here, so callers of the getters must allow for null.
        operands = null;
        DW_OP_entry_value_case_expression = null;
    }

    public String getOperator(){
        return operator;
    }

    public OpType getOperatorEnum(){
        return operator_enum;
    }

    /**
     * Returns null for operations built with the one-argument constructor.
     */
    public ArrayList<String> getOperands(){
        return operands;
    }    

    public DwarfExpression getEntryValueCaseExpression(){
        return DW_OP_entry_value_case_expression;
    }
}
