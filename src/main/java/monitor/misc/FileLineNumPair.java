/*
 * Pairs a file path with a line number and compares them by value, so instances can serve as hash
 * keys; either field may be null.
 */
package monitor.misc;

public class FileLineNumPair {
/**
 * Both fields are public and mutable, so changing one while the object sits in a hash set or map
 * changes its hash.
 */
public String s_filepath;
public Integer line_num;

    public FileLineNumPair(String _s_filepath,Integer _line_num){
        s_filepath = _s_filepath;
        line_num = _line_num;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + (this.s_filepath != null ? this.s_filepath.hashCode() : 0);
        hash = 97 * hash + (this.line_num != null ? this.line_num.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileLineNumPair other = (FileLineNumPair) obj;
        if ((this.s_filepath == null) ? (other.s_filepath != null) : !this.s_filepath.equals(other.s_filepath)) {
            return false;
        }
        // The reference check covers the both-null and same-object cases, and distinct Integer
        // objects with equal values still match through equals.
        if (this.line_num != other.line_num && (this.line_num == null || !this.line_num.equals(other.line_num))) {
            return false;
        }
        return true;
    }
}
