/*
 * Configures a JEP parser that works only with whole numbers held as BigInteger. The number
 * factory turns every literal into a BigInteger, and the constructor swaps the built-in commands
 * of fifteen operators for the nested commands below. Before parsing, literals in base 16, 2 or 8
 * are rewritten as decimal text. During evaluation each command pops its operands from JEP's
 * stack, converts them through toBigInteger or isTrue, and pushes one result. Arithmetic therefore
 * yields BigInteger, and comparison and logic yield Boolean; a Boolean that is fed back into
 * arithmetic counts as 1 or 0.
 */
package monitor.jep;

import java.math.BigInteger;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.OperatorSet;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import org.nfunk.jep.type.Complex;
import org.nfunk.jep.type.NumberFactory;

/**
 * A JEP parser for integer expressions, as the expression evaluator needs them:
 *  - numbers are BigInteger; literals may be decimal, hexadecimal (0x..), binary (0b..) or octal (0..);
 *  - +, -, *, / and % are integer arithmetic (/ and % truncate toward zero, as in C);
 *  - ==, !=, <, >, <=, >=, &&, || and ! yield Boolean. For &&, || and ! a number counts as true when
 *    it is not zero.
 * Undeclared variables are errors, so every name must be added with addVariable.
 */
public class IntegerJEP extends JEP {
    
    /** Hex, binary and leading-0 octal literals that are not part of a name or of another number. */
    private static final Pattern NON_DECIMAL_LITERAL =
            Pattern.compile("(?<![\\w.])0(?:([xX][0-9a-fA-F]+)|([bB][01]+)|([0-7]+))(?![\\w.])");
    
    public IntegerJEP() {
        // Passing the BigInteger factory means every literal the parser reads becomes a BigInteger
        // rather than a Double.
        super(false, false, false, new BigIntegerNumberFactory());
        // Each operator keeps its JEP symbol and precedence, and only the command that computes it
        // is replaced; an operator not listed here keeps JEP's own command.
        OperatorSet ops = getOperatorSet();
        ops.getAdd().setPFMC(new BinaryArithmetic(BinaryArithmetic.ADD));
        ops.getSubtract().setPFMC(new BinaryArithmetic(BinaryArithmetic.SUBTRACT));
        ops.getMultiply().setPFMC(new BinaryArithmetic(BinaryArithmetic.MULTIPLY));
        ops.getDivide().setPFMC(new BinaryArithmetic(BinaryArithmetic.DIVIDE));
        ops.getMod().setPFMC(new BinaryArithmetic(BinaryArithmetic.MOD));
        ops.getUMinus().setPFMC(new UnaryMinus());
        ops.getEQ().setPFMC(new Comparison(Comparison.EQ));
        ops.getNE().setPFMC(new Comparison(Comparison.NE));
        ops.getLT().setPFMC(new Comparison(Comparison.LT));
        ops.getGT().setPFMC(new Comparison(Comparison.GT));
        ops.getLE().setPFMC(new Comparison(Comparison.LE));
        ops.getGE().setPFMC(new Comparison(Comparison.GE));
        // The flag selects the operator: true makes this command &&, false makes it ||.
        ops.getAnd().setPFMC(new Logical(true));
        ops.getOr().setPFMC(new Logical(false));
        ops.getNot().setPFMC(new Not());
    }
    
    /**
     * Rewrites the non-decimal literals to decimal before parsing, since JEP's tokenizer reads only
     * decimal numbers. For example "pc == 0x10" is parsed as "pc == 16".
     */
    @Override
    public Node parseExpression(String expression) {
        // The JEP constructor calls this before the fields of this class are set, so it must not
        // use any instance field.
        return super.parseExpression(toDecimalLiterals(expression));
    }
    
    /**
     * Rewrites each match in place. For "0x1F + 010", the first match gives group 1 "x1F", which
     * is read as 1F in base 16 (31), and the second gives group 3 "10", which is read in base 8
     * (8), so the result is "31 + 8". A lone "0", the "0" inside "10", and "a0x1" do not match,
     * because of the lookarounds and because at least one digit must follow.
     */
    private static String toDecimalLiterals(String expression) {
        Matcher m = NON_DECIMAL_LITERAL.matcher(expression);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            BigInteger value;
            if (m.group(1) != null) {
                // Group 1 and group 2 include the x or b marker, so substring(1) drops it before
                // the digits are parsed.
                value = new BigInteger(m.group(1).substring(1), 16);
            } else if (m.group(2) != null) {
                value = new BigInteger(m.group(2).substring(1), 2);
            } else {
                value = new BigInteger(m.group(3), 8);
            }
            // The replacement holds only decimal digits, because every match is non-negative. It
            // therefore contains no '$' or '\' that appendReplacement would treat as a group
            // reference.
            m.appendReplacement(result, value.toString());
        }
        // Copies the text after the last literal, or the whole expression when nothing matched.
        m.appendTail(result);
        return result.toString();
    }
    
    /** An operand as an integer: BigInteger as is, Boolean as 1 or 0, other numbers truncated. */
    private static BigInteger toBigInteger(Object param) throws ParseException {
        if (param instanceof BigInteger) {
            return (BigInteger) param;
        } else if (param instanceof Boolean) {
            return ((Boolean) param) ? BigInteger.ONE : BigInteger.ZERO;
        } else if (param instanceof Number) {
            return BigInteger.valueOf(((Number) param).longValue());
        }
        throw new ParseException("Invalid parameter type");
    }
    
    /**
     * A Boolean counts as itself, and a number is true unless it is zero: -1 and 5 are true, 0 is
     * false.
     */
    private static boolean isTrue(Object param) throws ParseException {
        if (param instanceof Boolean) {
            return (Boolean) param;
        }
        return toBigInteger(param).signum() != 0;
    }
    
    
    /** Creates BigInteger numbers; non-integer literals are parse errors. */
    private static class BigIntegerNumberFactory implements NumberFactory {
        
        @Override
        public Object createNumber(String value) throws ParseException {
            try {
                // JEP hands over the literal's text. "12" parses, while "1.5" throws
                // NumberFormatException, which is reported as a ParseException.
                return new BigInteger(value);
            } catch (NumberFormatException e) {
                throw new ParseException("Only integer values are supported: " + value);
            }
        }
        
        @Override
        public Object createNumber(double value) throws ParseException {
            // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            return BigInteger.valueOf((long) value);
        }
        
        @Override
        public Object createNumber(int value) throws ParseException {
            return BigInteger.valueOf(value);
        }
        
        @Override
        public Object createNumber(short value) throws ParseException {
            return BigInteger.valueOf(value);
        }
        
        @Override
        public Object createNumber(float value) throws ParseException {
            return BigInteger.valueOf((long) value);
        }
        
        @Override
        public Object createNumber(boolean value) throws ParseException {
            return value ? BigInteger.ONE : BigInteger.ZERO;
        }
        
        @Override
        public Object createNumber(Number value) throws ParseException {
            // Takes the same path as operands do, so a Boolean becomes 1 or 0 and another type is
            // rejected.
            return toBigInteger(value);
        }
        
        @Override
        public Object createNumber(Complex value) throws ParseException {
            throw new ParseException("Complex numbers are not supported");
        }
        
        @Override
        public Object getZero() {
            return BigInteger.ZERO;
        }
        
        @Override
        public Object getOne() {
            return BigInteger.ONE;
        }
        
        @Override
        public Object getMinusOne() {
            return BigInteger.ONE.negate();
        }
        
        @Override
        public Object getTwo() {
            return BigInteger.valueOf(2);
        }
    }
    
    
    private static class BinaryArithmetic extends PostfixMathCommand {
        static final int ADD = 0, SUBTRACT = 1, MULTIPLY = 2, DIVIDE = 3, MOD = 4;
        private final int op;
        
        BinaryArithmetic(int op) {
            // numberOfParameters tells JEP how many operands this command takes.
            this.numberOfParameters = 2;
            this.op = op;
        }
        
        @Override
        public void run(Stack stack) throws ParseException {
            checkStack(stack);
            // The right operand is on top of the stack, so it is popped first. For "7 - 2", right
            // is 2 and left is 7.
            BigInteger right = toBigInteger(stack.pop());
            BigInteger left = toBigInteger(stack.pop());
            BigInteger result;
            switch (op) {
                case ADD:
                    result = left.add(right);
                    break;
                case SUBTRACT:
                    result = left.subtract(right);
                    break;
                case MULTIPLY:
                    result = left.multiply(right);
                    break;
                // This branch handles both DIVIDE and MOD, so a zero divisor is reported as a
                // ParseException for either one instead of the ArithmeticException that BigInteger
                // would throw.
                default:
                    if (right.signum() == 0) {
                        throw new ParseException("Division by zero");
                    }
                    // divide truncates toward zero and remainder takes the sign of the left
                    // operand: -7 / 2 gives -3 and -7 % 2 gives -1.
                    result = (op == DIVIDE) ? left.divide(right) : left.remainder(right);
                    break;
            }
            stack.push(result);
        }
    }
    
    
    private static class UnaryMinus extends PostfixMathCommand {
        
        UnaryMinus() {
            this.numberOfParameters = 1;
        }
        
        @Override
        public void run(Stack stack) throws ParseException {
            checkStack(stack);
            // A Boolean operand is negated as 1 or 0, so -(1 < 2) gives -1.
            stack.push(toBigInteger(stack.pop()).negate());
        }
    }
    
    
    private static class Comparison extends PostfixMathCommand {
        static final int EQ = 0, NE = 1, LT = 2, GT = 3, LE = 4, GE = 5;
        private final int op;
        
        Comparison(int op) {
            this.numberOfParameters = 2;
            this.op = op;
        }
        
        @Override
        public void run(Stack stack) throws ParseException {
            checkStack(stack);
            BigInteger right = toBigInteger(stack.pop());
            BigInteger left = toBigInteger(stack.pop());
            // Both sides are compared as integers, so Boolean results compare as 1 or 0: "(1 < 2)
            // == 1" is true.
            int cmp = left.compareTo(right);
            boolean result;
            switch (op) {
                case EQ:
                    result = (cmp == 0);
                    break;
                case NE:
                    result = (cmp != 0);
                    break;
                case LT:
                    result = (cmp < 0);
                    break;
                case GT:
                    result = (cmp > 0);
                    break;
                case LE:
                    result = (cmp <= 0);
                    break;
                default:
                    result = (cmp >= 0);
                    break;
            }
            stack.push(Boolean.valueOf(result));
        }
    }
    
    
    private static class Logical extends PostfixMathCommand {
        private final boolean and;
        
        Logical(boolean and) {
            this.numberOfParameters = 2;
            this.and = and;
        }
        
        @Override
        public void run(Stack stack) throws ParseException {
            checkStack(stack);
            // Both operands have already been evaluated by the time run is called, so && and || do
            // not short-circuit. With x = 0, "x != 0 && 10 / x > 1" still fails with "Division by
            // zero".
            boolean right = isTrue(stack.pop());
            boolean left = isTrue(stack.pop());
            stack.push(Boolean.valueOf(and ? (left && right) : (left || right)));
        }
    }
    
    
    private static class Not extends PostfixMathCommand {
        
        Not() {
            this.numberOfParameters = 1;
        }
        
        @Override
        public void run(Stack stack) throws ParseException {
            checkStack(stack);
            // !5 gives false and !0 gives true, following isTrue.
            stack.push(Boolean.valueOf(!isTrue(stack.pop())));
        }
    }
}
