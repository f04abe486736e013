/*
 * Parses a DWARF base type entry from objdump lines into a scalar C type: its id, byte size, name,
 * signedness and a coarse type category. readVariableFromMemory hands that category to the
 * MemoryReader, which decodes the value. getTypeString rebuilds a printable C name from the stored
 * name and the signedness flag.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class BaseType extends VariableType {
    
    // Indicates the beginning of a base type declaration
    public static final String START_TAG = "(DW_TAG_base_type)";
    
    public static final String ENCODING_TAG = "DW_AT_encoding";
    
    public static final String SIZE_TAG = "DW_AT_byte_size";
    
    // The C type name
    private String name;
    
    // Indicates if the basic type is signed
    private boolean signed;
    
    // Data for types
    public enum CBaseType {
        UNKWN, CHAR, INT, SHORT, LONG, FLOAT, DOUBLE, LONG_DOUBLE
    };
    
    // The type
    private CBaseType type;

    /**
     * Parses the information within the lines into the class
     * @param lines - A list of lines that will be parsed
     */
    public BaseType(List<String> lines) {
        super(lines);
    }
    
    @Override
    public void ParseInput(List<String> lines) {
        // When the name contains "signed" or "unsigned", whichever of the encoding and name lines
        // comes later decides signedness. Otherwise only the encoding line sets it, and without
        // one it stays false.
        for(String line : lines) {
            if(line.contains(BaseType.START_TAG)) {
                setIDFromHeader(line);
                continue;
            }
            else if(line.contains(BaseType.SIZE_TAG)) {
                this.byteSize = ParseIntRightOfColon(line);
                continue;
            }
            else if(line.contains("DW_AT_name")) {
                String preName = ParseName(line);
                
                // We need to handle unsigned and signed cases by removing them from the name
                if(preName.contains("unsigned")) {
                    // The word is stripped from the stored name, but the category comes from the
                    // full name. For example, "unsigned char" stores name "char", signed false,
                    // type CHAR.
                    this.name = preName.replace("unsigned", "").trim();
                    this.signed = false;
                    this.type = stringToType(preName);
                } else if(preName.contains("signed")) {
                    this.name = preName.replace("signed", "").trim();
                    this.signed = true;
                    this.type = stringToType(preName);
                } else {
                    this.name = preName;
                    this.type = stringToType(preName);
                }
                continue;
            }
            else if(line.contains(BaseType.ENCODING_TAG)) {
                this.signed = !line.contains("unsigned");
            }
        }
    }
    
    private CBaseType stringToType(String typeStr) {

        // The first match wins, so "long unsigned int" yields INT. "long double" yields
        // LONG_DOUBLE because it matches none of the earlier keywords. A name like "_Bool" falls
        // through to UNKWN.
        if(typeStr.contains("char"))
            return CBaseType.CHAR;
        // Checked before "int" so that "short int" maps to SHORT
        if(typeStr.contains("short"))
            return CBaseType.SHORT;
        if(typeStr.contains("int"))
            return CBaseType.INT;
        if(typeStr.contains("float"))
            return CBaseType.FLOAT;
        if(typeStr.contains("long double"))
            return CBaseType.LONG_DOUBLE;
        if(typeStr.contains("double"))
            return CBaseType.DOUBLE;
        
        // Default branch
        return CBaseType.UNKWN;
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
        return new VariableTreeNode(this, v, nestedOffset);
    }

    protected String getTypeString(CompileUnit parentCU) {
        // The flag puts back the prefix: name "char" with signed false prints "unsigned char",
        // while "signed char" prints as plain "char".
        return (this.signed ? "" : "unsigned ") + this.name;
    }
    
    public String getVariableNameString(Variable v) {
        return v.getName();
    }
    
    public String getName() {
        return this.name;
    }
    
    public int getByteSize() {
        return this.byteSize;
    }
    
    public CBaseType getType() {
        return this.type;
    }
    
    public Boolean getSigned() {
        return this.signed;
    }

    @Override
    public Object readVariableFromMemory(Debugger d, CompileUnit parentCU,
            Architecture arch, MemoryReader reader,
            BigInteger base, BigInteger offset) {
        // The reader receives the category, not byteSize, and decides the width and format from
        // it.
        return reader.read(d, this.type, base, offset);
    }
}
