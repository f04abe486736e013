/*
 * Wraps BufferedReader mark, readLine and reset so callers can look ahead without handling
 * IOException, and pulls a leading parenthesised group out of a string.
 */
package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.IOException;

public class Utils {
    
    public static void tryMark(BufferedReader in, int val) {
        try {
            in.mark(val);
        } catch(IOException ex) {
            /* Exception disregarded */
        }
    }
    
    /**
     * A read failure returns null, so callers cannot tell it apart from the end of the stream.
     */
    public static String tryReadLine(BufferedReader in) {
        try {
            return in.readLine();
        } catch(IOException ex) {
            return null;
        }
    }
    
    public static void tryResetBuffer(BufferedReader in) {
        try {
            in.reset();
        } catch(IOException ex) {
            /* Exception disregarded */
        }
    }
    
    /**
     * Copies characters until the count of ( minus ) returns to zero, so "(a(b))c" gives "(a(b))";
     * if the first character is not '(', the count is already zero after it and only that one
     * character is returned.
     */
    public static String stringBetweenFirstBalancedBrackets(String val) {
        int nestlvl = 0;
        String res = "";
        for(int i = 0; i < val.length(); i++) {
            char currchar = val.charAt(i);
            if(currchar == '(')
                nestlvl++;
            else if(currchar == ')')
                nestlvl--;
            
            res += currchar;
            if(nestlvl == 0)
                break;
        }
        
        return res.substring(0, res.length());
    }
    
}
