package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.globals.Globals;

/**
 * Represents an an expressions that can be evaluated.
 */
public class Expression {
    //TODO: debug this class
    
    //Members:
    protected String exprStr;   //the string containing the expression
    protected String ppExprStr; //the pre-processed expression string
    protected boolean parsed;  //checks whether the expression is valid
    
    
    //Constructors:
    /** Full constructor */
    public Expression() {
        this.exprStr = "";
        this.ppExprStr = "";
        // An empty expression counts as parsed. canParse also accepts the empty string, and
        // evaluateCondition treats it as true.
        this.parsed = true;
    }
    
    
    //Public Methods:
    /** Evaluates the expression. */
    public Object evaluate() {
        // Ignores the parsed flag and needs an active debugger.
        return Globals.gDebuggingSessionManager.getDebugger().getExpressionEvaluator().evaluate(ppExprStr);
    }
    
    /** Evaluates the expression and converts the result to a boolean. */
    public boolean evaluateCondition() {
        // An expression that failed to parse is never evaluated and counts as false.
        return parsed ? Globals.gDebuggingSessionManager.getDebugger().getExpressionEvaluator().evaluateCondition(ppExprStr) : false;
    }
    
    /** @return true if the expression is properly parsable */
    public boolean isParsed() {
        return parsed;
    }
    
    /** @return the expression string */
    public String getExpressionString() {
        return exprStr;
    }
    
    /** @return the expression string with all line breaks replaced by spaces */
    public String getSingleLineExpressionString() {
        String singleLineExprStr = exprStr.replace('\n', ' ');
        return singleLineExprStr;
    }
    
    /**
     * Sets a new expression string.
     * Also processes and validates the submitted string.
     * @return true if the expression was valid, false otherwise.
     */
    public boolean setExpressionString(String exprStr) {
        this.exprStr = exprStr;
        // The flag is cleared first, so a failed parse leaves the expression invalid. The new
        // string is stored even when it is invalid.
        this.parsed = false;
        
        parse();
        
        return this.parsed;
    }
    
    /** Parses and validates the expression string */
    private void parse() {
        parsed = false;
        
        if (!preprocess()) {
            return;
        }
        
        String error = Globals.gDebuggingSessionManager.getDebugger().getExpressionEvaluator().canParse(ppExprStr);
        
        if (error != null) {
            StringTokenizer tokens = new StringTokenizer(error, "\n");
            
            Logger.error("Error parsing expression string: ");
            while (tokens.hasMoreTokens()) {
                Logger.error("    " + tokens.nextToken());
            }
            
            return;
        }
        
        parsed = true;
    }
    
    private boolean preprocess() {
        // Lowercasing lets the lower-case patterns match "0X1F" too. It also lowercases register
        // names. Locale.ROOT keeps the case mapping independent of the user's locale.
        ppExprStr = exprStr.toLowerCase(Locale.ROOT);
        
        //convert hexadecimal values to decimal:
        ppExprStr = preprocessNumber(ppExprStr, HEXADECIMAL_PATTERN, 16);
        if (ppExprStr == null) return false;
        
        //convert octal values to decimal:
        ppExprStr = preprocessNumber(ppExprStr, OCTAL_PATTERN, 8);
        if (ppExprStr == null) return false;
        
        //convert binary values to decimal:
        ppExprStr = preprocessNumber(ppExprStr, BINARY_PATTERN, 2);
        if (ppExprStr == null) return false;
        
        return true;
    }
    
    /**
     * Scan the string of the specified radix encoded conditional expression for values encoded in that radix and
     * convert them to decimal values. The radix must be one of the radixes corresponding to the provided pattern.
     * @return A new string with the converted values or null if a conversion error occurred.
     */
    private String preprocessNumber(String str, Pattern pattern, int radix) {
        StringBuilder strResult = new StringBuilder(str.length());
        
        Matcher m = pattern.matcher(str);
        int firstToCopy = 0;
        
        //For each match of the regular expression to the original string:
        while ( m.find() ) {
            MatchResult match = m.toMatchResult();
            
            //get the first group of the matched result (representing the numerical value):
            String valueStr = match.group(1);
            BigInteger value;
            
            try {
                value = new BigInteger(valueStr, radix);
            }
            catch (NumberFormatException e) {
                Logger.error("Numerical value '" + match.group() + "' exceeds allowable range.");
                return null;
            }
            
            //append the string (from the set start to this value) to the string to return:
            strResult.append( str.substring(firstToCopy, match.start()) );
            //append the converted value to the string to return:
            strResult.append( value.toString(10) );
            //update the start of the next string that we need to append:
            firstToCopy = match.end();
        }
        
        //append all the remaining characters to the return string:
        strResult.append( str.substring(firstToCopy, str.length()) );
        
        // Text between matches is copied unchanged, so only the numbers are rewritten.
        return strResult.toString();
    }
    
    
    //Private Members:
    //Pattern matching hexadecimal values with '0x' prefix, group(1) is the set of all hexadecimal digits after the prefix.
    protected final static Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\b0x([a-f0-9]+)\\b");
    //Pattern matching octal values with '0' prefix, group(1) is the set of all octal digits after the prefix.
    protected final static Pattern OCTAL_PATTERN = Pattern.compile("\\b0([0-7]+)\\b");
    //Pattern matching binary values with '0b' prefix, group(1) is the set of all binary digits after the prefix.
    protected final static Pattern BINARY_PATTERN = Pattern.compile("\\b0b([0-1]+)\\b");
    
}
