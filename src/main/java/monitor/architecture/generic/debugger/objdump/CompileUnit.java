/*
 * Holds one compilation unit from a DWARF dump. The constructor scans the unit's lines for the
 * source name, the compilation directory and the compiler flags, then resolves the name to a
 * source path. Subprograms, global variables and variable types start empty and are added through
 * the Add methods after construction. The tree-node methods then use them with a Debugger to build
 * display nodes: globals in sorted order, and locals from the subprogram whose address range holds
 * the given PC. Equality and hashing depend on the resolved name only.
 */
package monitor.architecture.generic.debugger.objdump;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.ui.view.variable.VariableTreeNode;

public class CompileUnit {

    /**
     * START_HEADER and START_TAG are not matched by ParseInput; the other three tags are.
     */
    public static final String START_HEADER = "Compilation Unit @";
    public static final String START_TAG = "(DW_TAG_compile_unit)";
    public static final String NAME_TAG = "DW_AT_name";
    public static final String COMP_DIR_TAG = "DW_AT_comp_dir";
    private static final String COMPILE_FLAGS_TAG = "DW_AT_producer";

    private String name;
    private String compDir;
    private List<String> compileFlags;

    private final Map<String, SubProgram> subprograms;
    private final Map<BigInteger, SubProgram> subprograms_by_id;
    private final Map<String, Variable> globalVariables;
    private final Map<Integer, VariableType> variableTypes;

    /**
     * ParseInput sets only name, compDir and compileFlags, so it can run before the final maps are
     * created.
     */
    public CompileUnit(List<String> objdumpLines) {
        ParseInput(objdumpLines);
        subprograms = new HashMap<String, SubProgram>();
        subprograms_by_id = new HashMap<BigInteger, SubProgram>();
        globalVariables = new HashMap<String, Variable>();
        variableTypes = new HashMap<Integer, VariableType>();
    }

    /**
     * Tags are tested in else-if order, so a line holding DW_AT_name is never also read as a
     * directory or flags line.
     */
    private void ParseInput(List<String> lines) {
        compileFlags = new ArrayList<String>();
        compDir = "";

        for (String line : lines) {
            if (line.contains(NAME_TAG)) {
                // The value starts two characters past the last ')'. In a line ending "...):
                // main.c" this skips ')' and ':', and trim leaves "main.c". A later matching line
                // overwrites the earlier value.
                int indexOfEndBracket = line.lastIndexOf(')') + 2;
                if (indexOfEndBracket < line.length() && indexOfEndBracket != -1) {
                    this.name = line.substring(indexOfEndBracket, line.length()).trim();
                }
            } else if (line.contains(COMP_DIR_TAG)) {
                int indexOfEndBracket = line.lastIndexOf(')') + 2;
                if (indexOfEndBracket < line.length() && indexOfEndBracket != -1) {
                    this.compDir = line.substring(indexOfEndBracket, line.length()).trim();
                }
            } else if (line.contains(COMPILE_FLAGS_TAG)) {
                // Whitespace-split tokens starting with '-' are kept; for example, "GNU C -O2 -g"
                // yields -O2 and -g.
                String list[] = line.split("\\s+");
                for (String item : list) {
                    if (item.startsWith("-")) {
                        compileFlags.add(item);
                    }
                }
            }
        }

        // The DW_AT_name line may contain an absolute path to the .c file already,
        // so let's check first if an combination of the first two is not necessary.
        if (name != null) {
            File tmpCUFile = new File(name);
            // Any name that is not an existing absolute file is standardized and may then be
            // joined with compDir.
            if (!tmpCUFile.exists() || !tmpCUFile.isFile() || !tmpCUFile.isAbsolute()) {
                this.name = Util.standardizePath(name, true);
                this.compDir = Util.standardizePath(compDir, false);

                File tmpCompDir = new File(compDir);
                if (!compDir.isEmpty() && tmpCompDir.exists() && tmpCompDir.isDirectory()
                        && !this.name.startsWith(compDir)) {
                    // Plain concatenation. The result is kept only if it names an existing file,
                    // and it is then normalized so that segments such as ".." are folded.
                    String combinedPath = compDir + name;
                    if (Util.isFile(combinedPath)) {
                        this.name = Util.standardizePath(new File(combinedPath).toPath().normalize().toString(), true);
                    }
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getCompileFlags() {
        return compileFlags;
    }

    public SubProgram GetSubProgram(String key) {
        return subprograms.get(key);
    }

    public SubProgram getSubProgramByID(BigInteger key) {
        return subprograms_by_id.get(key);
    }
    
    /**
     * Returns the live map, so changes made by callers affect lookups here.
     */
    public Map<String, SubProgram> getSubprograms() {
        return subprograms;
    }

    public Variable GetGlobalVariable(String key) {
        return globalVariables.get(key);
    }

    public List<Variable> GetGlobalVariables() {
        // Returns a fresh list, so changes to it leave the stored globals untouched.
        return new ArrayList<Variable>(globalVariables.values());
    }

    public VariableType GetVariableType(Integer key) {
        return variableTypes.get(key);
    }

    public void AddSubProgram(SubProgram sp) {
        // Keyed by name, so a second subprogram with the same name replaces the first.
        subprograms.put(sp.Name(), sp);
    }
    
    public void addSubProgramByID(SubProgram sp) {
        subprograms_by_id.put(sp.getID(), sp);
    }

    public void AddGlobalVariable(Variable gv) {
        if (gv != null && gv.getName() != null)
            globalVariables.put(gv.getName(), gv);
    }

    public void AddVariableType(VariableType vt) {
        variableTypes.put(vt.getID(), vt);
    }

    public List<VariableTreeNode> GetGlobalTreeNodes(Debugger d, BigInteger pc) throws DebuggerException {
        List<VariableTreeNode> globals = new ArrayList<VariableTreeNode>();

        // We don't need to check for null names due to how variables are stored.
        List<Variable> sorted = new ArrayList<Variable>(globalVariables.values());
        // Order comes from Variable's natural ordering. Each variable's type must already have
        // been added with AddVariableType.
        Collections.sort(sorted);

        for (Variable v : sorted) {
            VariableType vt = GetVariableType(v.getVariableType());
            globals.add(vt.getTreeNode(d, this, v));
        }

        return globals;
    }

    public List<VariableTreeNode> GetLocalTreeNodes(Debugger d, BigInteger pc) throws DebuggerException {
        List<VariableTreeNode> locals = new ArrayList<VariableTreeNode>();

        // Only the first subprogram found that covers pc contributes locals; if none is found, the
        // list is empty.
        SubProgram currSP = getCurrentSubprogram(pc);
        if (currSP != null) {
            locals.addAll(currSP.mainLexicalBlock().getTreeNodesForBlock(d, this, pc));
        }

        return locals;
    }

    public SubProgram getCurrentSubprogram(BigInteger pc) {
        SubProgram currSP = null;
        if (pc != null) {
            // Linear scan in HashMap order over the half-open range [lowPC, lowPC+size). For
            // example, low 0x100 with size 0x20 covers 0x100 through 0x11F. Entries missing either
            // value are skipped.
            for (SubProgram sp : subprograms.values()) {
                BigInteger lowPC = sp.StartAddress();
                BigInteger size = sp.Size();

                if (lowPC != null && size != null && pc.compareTo(lowPC) >= 0 && pc.compareTo(lowPC.add(size)) < 0) {
                    currSP = sp;
                    break;
                }
            }
        }
        return currSP;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        final CompileUnit cu = (CompileUnit)o;

        // Equality ignores directory, flags and contents, which matches hashCode below.
        return cu.name.equals(this.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
