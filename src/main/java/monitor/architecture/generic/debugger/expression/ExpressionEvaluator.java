package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.globals.Globals;
import monitor.jep.IntegerJEP;
import monitor.misc.NumberFormat;
import monitor.ui.dialogs.EditExpressionDialog;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * A class to evaluate an expression built from:
 *  - all register values represented by their register names.
 *  - all values in memory
 *  - CPU-specific functions.
 * Uses the JEP library for implementing the backend functionality.
 */
public class ExpressionEvaluator implements RegisterListener {
    //TODO: debug this class
    
    //TODO: there's got to be an API to implement the MemoryAccessFunction as well
    
    
    //Members:
    protected final Debugger debugger;
    /**
     * This is a separate memory object. Memory functions use it while debug actions run and the
     * debugger's live memory otherwise.
     */
    protected Memory memory;
    //The JEP expression parser:
    protected final JEP parser;
    
    //Constructors:
    /** Full constructor */
    public ExpressionEvaluator(Debugger debugger) {
        // getRegisterNameMappings is called during construction, before subclass fields are
        // initialized, so overrides must not rely on their own fields.
        this.debugger = debugger;
        this.parser = new IntegerJEP();
        
        //register the object as a register value change listener:
        debugger.getRegisters().addRegisterListener(this);
        
        //create the memory object:
        Memory dbgMemory = debugger.getMemory();
        this.memory = new Memory(debugger, dbgMemory.getBytesPerBlock(), dbgMemory.getMaxMemoryBlocks());
        
        //add all register names to the parser:
        for(RegisterNameMapping regNameMapping : getRegisterNameMappings()) {
            // Each register name starts at zero, so expressions parse before any register values
            // arrive.
            parser.addVariable(regNameMapping.name, BigInteger.ZERO);
        }
        
        //add memory access functions to the parser:
        int[] memElemSizes = Globals.gProject.arch.getMemoryElementSizes();
        for(int i=0; i<memElemSizes.length; i++) {
            int memElemSize = memElemSizes[i];
            // The name comes from the size in bits: size 1 gives "mem8" and size 4 gives "mem32".
            parser.addFunction("mem"+(memElemSize*8), new MemoryAccessFunction(memElemSize));
        }
        
        //Set the syntax description:
        String syntaxDesc = getExpressionSyntaxString();
        Globals.gUIManager.getUserInterface().setString(EditExpressionDialog.STR_EXPRESSION_SYNTAX_DESCRIPTION, syntaxDesc);
    }
    
    
    //Public Methods:
    @Override
    public void onRegisterValueChanged(Registers register, int regId, BigInteger oldValue, BigInteger newValue) {
        //iterate over all register name mappings:
        for(RegisterNameMapping regNameMapping : getRegisterNameMappings()) {
            //if we found the register in the name mapping:
            if (regNameMapping.regId == regId) {
                //set the jep variable value:
                parser.addVariable(regNameMapping.name, newValue);
            }
        }
    }
    
    /** @return the debugger associated with this klass instance */
    public Debugger getDebugger() {
        return debugger;
    }
    
    /** @return the memory management object used to fetch memory values used in conditional expressions */
    public Memory getMemory() {
        return memory;
    }
    
    /**
     * @return null if the expression can be parsed, a description of the parsing problem if the expression
     *          could not be parsed.
     */
    public String canParse(String expr) {
        // An empty expression is accepted without calling the parser.
        if (expr.length() == 0) {
            return null;
        }

        // One parser is shared by canParse, evaluate and evaluateCondition. Each call replaces the
        // parsed expression, so concurrent calls would interfere.
        parser.parseExpression(expr);
        return parser.getErrorInfo();
    }
    
    /**
     * Evaluates the entire expression and returns the result of the evaluation as an object.
     * @return null, Boolean, BigInteger or String values depending on the result type of the expression.
     */
    public Object evaluate(String expr) {
        parser.parseExpression(expr);
        Object result = parser.getValueAsObject();
        return result;
    }
    
    /**
     * Evaluates the entire expression to a boolean result.
     * An empty condition or one that evaluates to null counts as true.
     * @return True if the expression evaluates to true or null, false otherwise.
     */
    public boolean evaluateCondition(String conditionStr) {
        if ( conditionStr.equals("") ) {
            return true;
        }
        //make sure the conditional string is parsed:
        parser.parseExpression(conditionStr);
        Object result = parser.getValueAsObject();
        
        // JEP reports an evaluation error as null, so a condition that fails to evaluate still
        // counts as true.
        if (result == null) {
            return true;
        }
        
        //if the result is a boolean, return it:
        if (result instanceof Boolean) {
            // Any non-Boolean result counts as false. An expression yielding a number, such as
            // "5", never triggers, so write an explicit comparison instead.
            return (Boolean)result;
        }
        
        //otherwise return false:
        return false;
    }
    
    /** Synchronizes internal storage of register values with the specified register values */
    public void updateRegisterValues(Registers registers) {
        //iterate over all register name mappings:
        for(RegisterNameMapping regNameMapping : getRegisterNameMappings()) {
            //set the jep variable value:
            parser.addVariable(regNameMapping.name, registers.getValue(regNameMapping.regId));
        }
    }
    
    /** Synchronizes internal storage of memory values with the actual memory values of debugger instance */
    public void refreshValues() {
        memory.setOperationMode(true, Memory.DiffMode.NO_DIFF);
    }
    
    
    /** A simple POJO class to map string register names to their actual theRegisters array index value */
    public static class RegisterNameMapping {
        public final String name;
        public final int regId;
        
        /** Full constructor */
        public RegisterNameMapping(String name, int regId) {
            this.name = name;
            this.regId = regId;
        }
    }
    
    //Protected Methods:
    //data:
    /** Override in subclasses to return the register names mapped to theirs indexes in the Registers class */
    protected List<RegisterNameMapping> getRegisterNameMappings() {
        //this version returns an empty list because it doesn't have any register values
        return Collections.emptyList();
    }
    
    //text:
    protected String getExpressionSyntaxString() {
        StringBuilder str = new StringBuilder();
        str.append("Syntax\n");
        
        //register values:
        str.append("\tRegister values:\n");
        str.append("\t\t");
        
        Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings().iterator();
        // Lists at most three names, then "...". With no mappings the line shows only "...".
        for(int i=0; regNameMappingIter.hasNext() && i<3; i++) {
            RegisterNameMapping regNameMapping = regNameMappingIter.next();
            str.append( regNameMapping.name );
            str.append( ", " );
        }
        str.append("...\n");
        
        //number formats:
        str.append("\n\tNumber formats:\n");
        str.append("\t\tdecimal: ###\n");
        str.append("\t\thexadecimal: 0x###\n");
        str.append("\t\toctal: 0###\n");
        str.append("\t\tbinary: 0b###\n");
        
        //operators:
        str.append("\n\tOperators:\n");
        str.append("\t\t==, !=, <, >, <=, >=, &&, ||\n");
        str.append("\t\t+, -, *, /, %\n");
        
        //memory accessor functions:
        int[] memElemSizes = Globals.gProject.arch.getMemoryElementSizes();
        str.append("\n\tAccessing memory:\n");
        for(int j=0; j<memElemSizes.length; j++) {
            str.append("\t\tmem");
            // Bytes times 8 gives the same names the constructor registered, such as mem32.
            str.append( memElemSizes[j]*8 );
            str.append( "( address ): " );
            str.append( Globals.gProject.arch.getMemoryElementSizeName(memElemSizes[j]) );
            str.append( " value at address\n" );
        }
        
        return str.toString();
    }
    
    
    //Nested Types:
    /** A class used to evaluate the memory access functions */
    protected class MemoryAccessFunction extends PostfixMathCommand {
        
        //Members:
        protected final int nBytes;
        
        //Constructors:
        /** Full constructor */
        public MemoryAccessFunction(int nBytes) {
            // Declares exactly one argument. checkStack enforces this before the argument is
            // popped.
            this.numberOfParameters = 1;
            this.nBytes = nBytes;
        }
        
        //Public Methods:
        @Override
        public void run(Stack inStack) throws ParseException {
            checkStack(inStack);

            Object addressParam = inStack.pop();
            // Only integer addresses are accepted. Any other argument type aborts evaluation with
            // a ParseException.
            if ( addressParam instanceof BigInteger ) {
                BigInteger address = (BigInteger)addressParam;
                BigInteger value;

                //use the snapshot memory while debug actions are running, the live memory otherwise:
                Memory memoryToUse = debugger.areDebugActionsInProgress() ? memory : debugger.getMemory();
                try {
                    value = memoryToUse.getValue(address, nBytes);
                }
                catch (MemoryAddressException e) {
                    Logger.error(
                          "ERROR: Memory address '"
                        + Globals.gProject.arch.convertMemoryAddressValueToString( address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true )
                        + "' is not aligned to " + nBytes + "-byte boundary. Can not evaluate condition."
                    );
                    // A read error does not abort the evaluation. The condition continues with the
                    // unmapped value.
                    value = Memory.UNMAPPED_VALUE;
                }
                catch (DebuggerException e) {
                    Logger.error(
                          "ERROR: Error reading from memory address '"
                        + Globals.gProject.arch.convertMemoryAddressValueToString( address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true )
                        + ". Can not evaluate condition. (" + e + ")"
                    );
                    value = Memory.UNMAPPED_VALUE;
                }

                // Exactly one result replaces the popped argument on the stack.
                inStack.push(value);
            }
            else {
                throw new ParseException("Invalid parameter type");
            }
        }
        
    }
    
    
}
