package monitor.architecture.generic.debugger.objdump;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;
import monitor.ui.view.variable.VariableTreeNode;

/** 
 * A LexicalBlock is a block in a program that specifies a lexical scope of variables.
 * The scope includes the declaration of variables and may also have sub-scopes that
 * the variables in this block are visible to.
 */

public class LexicalBlock {
	
	/** The tag used by objdump to denote the beginning of a new LexicalBlock */
	public static final String START_TAG 	= "(DW_TAG_lexical_block)";
	
	/** The tag used by objdump to denote the start address of the LexicalBlock */
	public static final String LOW_PC_TAG 	= "DW_AT_low_pc";
	
	/**The tag used by objdump to denote the end address of the LexicalBlock OR
	 * the size of the block, depending on the architecture.
	 * */
	public static final String HIGH_PC_TAG = "DW_AT_high_pc";

	/**
	 * Both fields stay null if their tags are missing, and then Size and equals throw, and
	 * addressIsInScope is false.
	 */
	private BigInteger lowPC;
	private BigInteger sizeOrHighPC;
	
	/** The blocks nested in this block */
	private final List<LexicalBlock> lexicalBlocks;
	
	public static final String CALL_SITE_TAG = "(DW_TAG_GNU_call_site)";
	private final Map<BigInteger, BigInteger> call_sites;	// <Address, subprogram_id(= DW_AT_call_origin)>
	
	/** The list of variables declared in this block */
	private final HashMap<String, Variable> variables_by_name;
	
	private final HashMap<BigInteger, Variable> variables_by_id;
	
	/** Pointer to the SubProgram that contains this LexicalBlock. */
	private final SubProgram parentSubprogram;
	
	/**
	 * ParseInput only sets lowPC and sizeOrHighPC, so it can run before the final collections are
	 * created.
	 */
	public LexicalBlock(List<String> objdumpLines, SubProgram _parentSubprogram) {
		ParseInput(objdumpLines);
		variables_by_name = new HashMap<String, Variable>();
		variables_by_id = new HashMap<BigInteger, Variable>();
		lexicalBlocks = new ArrayList<LexicalBlock>();
		call_sites = new HashMap<BigInteger, BigInteger>();
		parentSubprogram = _parentSubprogram;
	}
	
	public LexicalBlock(SubProgram _parent_subprogram) {
		variables_by_name = new HashMap<String, Variable>();
		variables_by_id = new HashMap<BigInteger, Variable>();
		lexicalBlocks = new ArrayList<LexicalBlock>();
		call_sites = new HashMap<BigInteger, BigInteger>();
		parentSubprogram = _parent_subprogram;
	}
	
	/**
	 * Takes the text after the last colon and decodes it with Long.decode, so a 0x prefix means
	 * hex. For example, "DW_AT_low_pc : 0x1000" gives 4096. If a tag repeats, the last line wins.
	 */
	private void ParseInput(List<String> lines) {
		for (String line : lines) {
			if (line.contains(LOW_PC_TAG)) {
				// The low tag contains the start address
				String[] list = line.split(":");
				if (list.length > 0) {
					String last = list[list.length - 1].trim();
					lowPC = BigInteger.valueOf(Long.decode(last));
				}
			} else if (line.contains(HIGH_PC_TAG)) {
				String[] list = line.split(":");
				if (list.length > 0) {
					String last = list[list.length - 1].trim();
					sizeOrHighPC = BigInteger.valueOf(Long.decode(last));
				}
			}
		}
	}
	
	public void AddVariable(Variable v) {
		if((v==null)||(v.getName()==null)||(v.getID()==null))
			return;
		// A second variable with the same name or ID replaces the earlier one in that map only.
		variables_by_name.put(v.getName(), v);
		variables_by_id.put(v.getID(), v);
	}
	
	public void addCallSite(BigInteger addr, BigInteger subprogram_id) {
		call_sites.put(addr, subprogram_id);
	}
	
	public void AddLexicalBlock(LexicalBlock lb) {
		lexicalBlocks.add(lb);
	}
	
	public SubProgram GetParentSubprogram() {
		return parentSubprogram;
	}
	
	/**
	 * Returns the difference from the stack base to the frame pointer if this lexical block is
	 * within a subprogram.  If it is not within a subprogram, zero is returned.
	 *
	 * @return the difference between the frame pointer and the base of the stack.
	 */
	public BigInteger getFramePointerDeltaOfSubprogram() {
		return (parentSubprogram != null) ? parentSubprogram.getFramePointerDelta() : BigInteger.ZERO;
	}
	
	/**
	 * Returns the variables that are currently visible to the LexicalBlock
	 *
	 * @return the list of variables currently in scope (including nested scopes).
	 */
	public List<Variable> getVariables(BigInteger currPC, Integer lineNumber) {
		List<Variable> ret = new ArrayList<Variable>();
		// A null PC returns every variable here and in nested blocks, with no scope or line
		// filter.
		boolean returnAll = (currPC==null);
		for (Map.Entry<String, Variable> entry : variables_by_name.entrySet()) {
			Variable currVal = entry.getValue();
			if (returnAll) {
				ret.add(currVal);
			} else if (addressIsInScope(currPC) && (lineNumber == null || lineNumber >= currVal.getDeclarationLine())) {
				ret.add(currVal);
			}
		}
		
		for (LexicalBlock childBlock : lexicalBlocks) {
			ret.addAll(childBlock.getVariables(currPC, lineNumber));
		}
		
		return ret;
	}
	
	/* Search for a variable with the given name.  The search will look over embedded scopes and return
	 * the variable that's scope "best" matches the given address.
	 */
	public Variable getBestMatchingVariableByName(String name, BigInteger currPC) {
		Variable foundByName = null;
		// The innermost scope wins. The first child, in insertion order, that finds the name
		// shadows this block's own variable. A child only answers when the PC is inside its own
		// range.
		if( this.addressIsInScope(currPC) ) {
			foundByName = variables_by_name.get(name);
			for (LexicalBlock childBlock : lexicalBlocks) {
				Variable foundInSmallerScope = childBlock.getBestMatchingVariableByName(name, currPC);
				if (foundInSmallerScope != null) {
					foundByName = foundInSmallerScope;
					break;
				}
			}
		}
		
		return foundByName;
	}
	
	public Variable getBestMatchingVariableByID(BigInteger id, BigInteger currPC) {
		Variable foundByName = null;
		if( this.addressIsInScope(currPC) ) {
			foundByName = variables_by_id.get(id);
			for (LexicalBlock childBlock : lexicalBlocks) {
				Variable foundInSmallerScope = childBlock.getBestMatchingVariableByID(id, currPC);
				if (foundInSmallerScope != null) {
					foundByName = foundInSmallerScope;
					break;
				}
			}
		}
		
		return foundByName;
	}
	
	public BigInteger StartAddress() {
		return lowPC;
	}
	
	/**
	 * On NiosII, high_pc holds a size; on other architectures it holds an end address. NiosII is
	 * assumed when no project is loaded. For example, ARM low 0x100 and high 0x140 gives a size of
	 * 0x40.
	 */
	public BigInteger Size() {
		Architecture arch = (Globals.gProject != null) ? Globals.gProject.arch : NiosII.INSTANCE;
		return (arch instanceof NiosII) ? sizeOrHighPC : sizeOrHighPC.subtract(lowPC);
	}
	
	
	public List<VariableTreeNode> getTreeNodesForBlock(Debugger d, CompileUnit parentCU, BigInteger pc) throws DebuggerException {
		List<VariableTreeNode> locals = new ArrayList<VariableTreeNode>();
		
		if( this.addressIsInScope(pc) ) {
			List<Variable> sorted = new ArrayList<Variable>(variables_by_name.values());
			Collections.sort(sorted);
			
			// If no source line is found, this stays 0, so only variables declared at line 0 or
			// earlier are listed.
			Integer pcLineNumber = 0;
			SourceCode sc = d.getSourceCode();
			if (sc != null) {
				FileLineNumPair pair = sc.getFileAndLineNumber(pc, true);
				if (pair != null) pcLineNumber = pair.line_num;
			}
			for (Variable v : sorted) {
				if (pcLineNumber >= v.getDeclarationLine()) {
					VariableType vt = parentCU.GetVariableType(v.getVariableType());
					locals.add(vt.getTreeNode(d, parentCU, v));
				}
			}
			
			for(LexicalBlock lb : lexicalBlocks){
				locals.addAll(lb.getTreeNodesForBlock(d, parentCU, pc));
			}	
		}
		return locals;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this) return true;
		if((o == null) || (getClass() != o.getClass())) return false;
		LexicalBlock lb = (LexicalBlock)o;
		// Two blocks are equal when their address range matches, whatever their contents.
		return (lowPC.compareTo(lb.lowPC) == 0) && (sizeOrHighPC.compareTo(lb.sizeOrHighPC) == 0);
	}
	
	protected boolean addressIsInScope(BigInteger address) {
		if (address != null && lowPC != null) {
			// The range is half-open. With low 0x100 and size 0x40, 0x13F is in scope and 0x140 is
			// not.
			return (address.compareTo(lowPC) >= 0) && (address.compareTo(lowPC.add(this.Size())) < 0);
		}
		return false;
	}
	
	/**
	 * These getters return the live collections, not copies.
	 */
	public List<LexicalBlock> getLexicalBlocks() {
		return lexicalBlocks;
	}
	
	public Map<BigInteger, BigInteger> getCallSites() {
		return call_sites;
	}
	
	public Map<BigInteger, Variable> getVariablesByID() {
		return variables_by_id;
	}
	
}
