package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import libs.javafx.util.Pair;

/**
 * Location lists parsed from objdump text. Each list offset maps to its entries keyed by start PC,
 * and each entry holds the end PC and the expression.
 */
public class LocList {
	// location list has following structure: <Offset, Map<StartPc, <EndPC, DwarfExpression>>>
	private HashMap<Long, TreeMap<Long, Pair<Long, DwarfExpression>>> entry_list; 

	public LocList() {
		entry_list = new HashMap<Long, TreeMap<Long, Pair<Long, DwarfExpression>>>();
	}
	
	public void Init(BufferedReader in) {
		try {
			// skip first lines till entries
			for (int i=0; i<6; i++) {
				in.readLine();
			}
			
			String line = null;
			while (true) {
				// Marks the position so readOneSublist can reset and read this same line again as
				// its first entry. The offset is hex in columns 4 to 12.
				in.mark(1000);
				line = Utils.tryReadLine(in);		
				if ((line == null) || line.isEmpty()) break;
				if (line.equalsIgnoreCase("Intel AMP end of output")) break;
				
				Long offset = Long.parseLong(line.substring(4, 12), 16);
				entry_list.put(offset, readOneSublist(in));
			}
		} catch (IOException e) {
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
	}

	private TreeMap<Long, Pair<Long, DwarfExpression>> readOneSublist(BufferedReader in) {
		Utils.tryResetBuffer(in);
		TreeMap<Long, Pair<Long, DwarfExpression>> res = new TreeMap<Long, Pair<Long, DwarfExpression>>();
		while (true) {
			String line = Utils.tryReadLine(in);
			
			// Each list must end with an "End of list" line. End of input here gives a null line
			// and throws.
			if (line.contains("End of list")) break;
			
			// Fixed columns: start PC in 13 to 21 and end PC in 22 to 30, both hex. The expression
			// is the first bracketed group after column 31.
			Long startPC = Long.parseLong(line.substring(13, 21), 16);
			Long endPC   = Long.parseLong(line.substring(22, 30), 16);
			
			String dw_expression = line.substring(31);
			dw_expression = Utils.stringBetweenFirstBalancedBrackets(dw_expression);
			DwarfExpression loc_expression = new DwarfExpression(dw_expression);
			
			res.put(startPC, new Pair<Long, DwarfExpression>(endPC, loc_expression));
		}
		return res;
	}
	
	
	/**
	 * Returns the Register or expression a variable can be found at in a specific location.
	 * 
	 * @param offset the id of the dwarf expression, belongs to the variable we are looking for.
	 * @param pc the PC address we are intersted in and a have variable found at.
	 * @return the Dwarf expression where the variables is located in this PC address; 
	 * 			if no expression exists, then null is returned.
	 */
	public DwarfExpression getVariableLocationExpression(Long offset, Long pc) {
		Pair<Long, DwarfExpression> loc_exp_pair;
		try {
			// get the entry with biggest key <= pc
			loc_exp_pair = entry_list.get(offset).floorEntry(pc).getValue();
		} catch(NullPointerException e) {
			// "Location Entry Offset A has no Dwarf expression for PC B"
			return null;
		}
		
		// The end PC is exclusive.
		if(pc < loc_exp_pair.getKey()) {	// check if the pc is really within the current location list entry
			return loc_exp_pair.getValue();
		}
		return null;
	}
	
	/**
	 * Returns all possible Registers or Addresses a single variable can be found at.
	 * 
	 * @param offset the id of the dwarf expression, belongs to the variable we are looking for.
	 * @return All Dwarf expressions where the variable is being located, ordered by start PC.
	 */
	public ArrayList<DwarfExpression> getVariableDwarfExpressions(Long offset) {
		ArrayList<DwarfExpression> res = new ArrayList<DwarfExpression>();
		// An unknown offset throws NullPointerException here.
		for (Map.Entry<Long, Pair<Long, DwarfExpression>> e : entry_list.get(offset).entrySet()) {
			res.add(e.getValue().getValue());
		}
		return res;
	}
	
	
	/*
	 * getter
	 */
	public HashMap<Long, TreeMap<Long, Pair<Long, DwarfExpression>>> getEntryList() {
		return entry_list;
	}
}
