/*
 * Runs the architecture's objdump on an ELF file and builds, from its DWARF text dumps, a map of
 * compile units with their subprograms, nested lexical blocks, variables, types and call sites,
 * plus line-to-address and function-name mappings. Init parses four dumps in a fixed order on a
 * background thread that holds bigLock throughout. Debug-info parsing is a hand-written recursive
 * descent over tag lines: each new tag line closes the entry whose attribute lines were gathered
 * before it, and the nesting digit in tag headers decides when a block or unit ends. Several
 * parsers mark the reader and reset it to push back one line of lookahead.
 */
package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.objdump.variable.ArrayType;
import monitor.architecture.generic.debugger.objdump.variable.BaseType;
import monitor.architecture.generic.debugger.objdump.variable.ConstantType;
import monitor.architecture.generic.debugger.objdump.variable.EnumType;
import monitor.architecture.generic.debugger.objdump.variable.PointerType;
import monitor.architecture.generic.debugger.objdump.variable.StructureType;
import monitor.architecture.generic.debugger.objdump.variable.TypedefType;
import monitor.architecture.generic.debugger.objdump.variable.UnionType;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableLocation;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.architecture.generic.debugger.objdump.variable.VolatileType;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;

public class CObjdump extends Objdump{
	
	public static enum ObjdumpSections { NA, INFO, BLOCK_DELIM, COMPILE_UNIT, SUBPROGRAM, 
			LEXICAL_BLOCK, VARIABLE, VARIABLE_TYPE, CALL_SITE ;} 
	
	/**
	 * Each flag selects one DWARF dump; Init runs them in the order info, line, loc, frames.
	 */
	private static final String OBJDUMP_FLAGS_LINE = "--dwarf=decodedline";
	private static final String OBJDUMP_FLAGS_INFO = "--dwarf=info";
	private static final String OBJDUMP_FLAGS_LOC = "--dwarf=loc";
	private static final String OBJDUMP_FLAGS_FRAMES = "--dwarf=frames-interp";
	
	private static final String DEBUG_LINE_SECTION_MARKER = "Decoded dump of debug contents of section .debug_line:";
	private static final String DEBUG_INFO_SECTION_MARKER = "Contents of the .debug_info section:";
	private static final String CU_FILEPATH_MARKER = "CU: ";
	
	private static final String BLOCK_DELIMETER_MARKER = "Abbrev Number: 0";
	
	private static final int FILENAME_TOKEN_INDEX = 0;
	private static final int LINENUMBER_TOKEN_INDEX = 1;
	private static final int ADDRESS_TOKEN_INDEX = 2;
	private static final int DEBUG_LINE_TOKEN_COUNT = 3;
	private static final int FILEPATH_TOKEN_INDEX = 1;

	/**
	 * Matches exactly "-O", "-O2" or "-O3"; "-O0", "-O1" and "-Os" do not match.
	 */
	private static final String OPTIMIZATION_LEVEL_TO_HIGH_REGEX = "-O[2-3]?";
	
	/**
	 * Keyed by CompileUnit.getName(); GetCompileUnit looks keys up with forward slashes.
	 */
	private final Map<String, CompileUnit> compileUnits = new HashMap<String, CompileUnit>();
	private final LocList loclist = new LocList();
	private final CallFrameInfo frameinfo = new CallFrameInfo();
	
	public CObjdump(Architecture _arch, String _elfFileName) {
		super(_arch, _elfFileName);
	}
	
	@Override
	public void Init() {
		// The latch makes Init return only after the worker holds bigLock, so a caller that takes
		// bigLock next blocks until all parsing has finished.
		final CountDownLatch lockTaken = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				bigLock.lock();
				lockTaken.countDown();
				try {
					// Debug info must come first: it creates the compile units and function
					// mappings that later steps and checkSubprogramEntryValueCase walk.
					BufferedReader br_info = Dump(constructObjdumpCommand(OBJDUMP_FLAGS_INFO));
					try {
						ParseDebugInfo(br_info);
					} finally {
						br_info.close();
					}
					
					BufferedReader br_line = Dump(constructObjdumpCommand(OBJDUMP_FLAGS_LINE));
					try {
						ParseLineNumbers(br_line);
					} finally {
						br_line.close();
					}
					
					BufferedReader br_loclist = Dump(constructObjdumpCommand(OBJDUMP_FLAGS_LOC));
					try {
						loclist.Init(br_loclist);
					} finally {
						br_loclist.close();
					}
					
					BufferedReader br_frameinfo = Dump(constructObjdumpCommand(OBJDUMP_FLAGS_FRAMES));
					try {
						frameinfo.Init(br_frameinfo);
					} finally {
						br_frameinfo.close();
					}
					
					// Runs last because it needs both the compile units from the info dump and the
					// location lists from the loc dump.
					checkSubprogramEntryValueCase();
					
				} catch (IOException e) {
					return;
				} finally {
					bigLock.unlock();
				}
			}
		}).start();
		try {
			lockTaken.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	protected void Parse(BufferedReader in) {
		//This class has too many different parsing, 
		//and there is no natural begin and end point
		//to do these in batch here, so it is best if everything are done individually
		//for now, this will never be fired
		return;
		
	}
	
	private void ParseLineNumbers(BufferedReader in) {
		String line;
		String filepath = "";
		// Skips everything up to the header of the decoded line table.
		while(true) {
			line = tryReadLine(in);
			if (line == null)
				break;
			if (line.equalsIgnoreCase(DEBUG_LINE_SECTION_MARKER) || line.equals("Contents of the .debug_line section:")) {
				break;
			}
		}
		
		while(true) {
			line = tryReadLine(in);
			if (line == null)
				break;
			if (line.equalsIgnoreCase("Intel AMP end of output"))
				break;
			if (line.isEmpty())
				continue;
			// Both "CU: path:" and bare "path:" header lines set the path that later rows are
			// recorded under.
			if (line.startsWith(CU_FILEPATH_MARKER)) {
				filepath = GetFilePathFromCUDebugLine(line);
			} else if (line.endsWith(":")) {
				filepath = GetFilePathFromIncorrectDebugLine(line);
			} else {
				line = line.trim();
				int extSize = ".c".length();
				int indexOfDotExt = line.lastIndexOf(".c");
				if (indexOfDotExt == -1) {
					indexOfDotExt = line.lastIndexOf(".h");
					extSize = ".h".length();
				}
				String filePath = "";
				String remainingLine = "";
				// Requires text after the extension; otherwise both parts stay empty and the split
				// yields one token, so the row is dropped below.
				if (indexOfDotExt >= 0 && indexOfDotExt < line.length() - extSize) {
					filePath = line.substring(0, indexOfDotExt + extSize);
					remainingLine = line.substring(indexOfDotExt + extSize).trim();
				}
				
				String[] tuple = remainingLine.split("\\s+");
				if (tuple.length < 2 || !tuple[0].matches("\\d+"))
					continue;
				
				if (isStringCorASMSourceFile(filePath)) {
					int lineNumber = Integer.parseInt(tuple[0]);
					long address = Long.decode(tuple[1]);
					// The mapping uses the path from the last header line; the row's own file name
					// only decides whether the row is kept.
					AddBothMappings(filepath, lineNumber, address);
				}
			}
		}
		return;
	}
	
	private void ParseDebugInfo(BufferedReader in) {
		String line;
		while(true) {
			line = tryReadLine(in);
			if (line == null)
				break;
			if (line.equalsIgnoreCase("Intel AMP end of output"))
				break;
			if (line.isEmpty())
				continue;
			// Each compile unit tag hands the reader to parseOneCompileUnit, which consumes lines
			// up to the unit's end; lines it leaves are passed over here until the next unit tag.
			if (line.contains("(DW_TAG_compile_unit)")) {
				parseOneCompileUnit(in);
			}
		}
		return;
	}
	
	private void parseOneCompileUnit(BufferedReader in) {
		
		ObjdumpSections startSection = ObjdumpSections.COMPILE_UNIT;
		ObjdumpSections currentSection = ObjdumpSections.COMPILE_UNIT;
		String line;
		List<String> list = new ArrayList<String>();
		
		// Gathers the unit's attribute lines until the first child tag line, which is kept in line
		// for dispatch below.
		while(true) {
			line = tryReadLine(in);
			if (line == null || line.isEmpty())
				return;
			ObjdumpSections testStartSection = startTagToEnum(line);
			if (testStartSection != ObjdumpSections.INFO) {
				//save this for later
				startSection = testStartSection;
				currentSection = testStartSection;
				break;
			}
			else
				list.add(line);
		}
		
		//don't consume the info lines now, they will be used by the subprogram parsing
		
		CompileUnit currCU = new CompileUnit(list);
		// The list is reused as the buffer of the next entry, seeded with the tag line that opened
		// it.
		list.clear();
		list.add(line);
		
		if (line.trim().startsWith("Compilation Unit @")) {
			return; // "empty module" - no address range, no subprograms
		}

		// A skipped unit returns before reaching compileUnits.put, so it is never stored.
		if (checkSkipCompileUnit(in, currCU, currentSection)) {
			return;
		}
		
		if (startSection == ObjdumpSections.SUBPROGRAM) {
			parseSubProgram(currCU, in, line);
		} else if (startSection == ObjdumpSections.VARIABLE_TYPE) {
			int type = VariableType.variableTypeHeaderToType(line);
			// Bits 0xF0 cover enum, array, structure and union (16, 32, 64, 128), the types with
			// child entries that parseScopedVariableType consumes as one block.
			if ((type & (0xF<<4))!=0)
				parseScopedVariableType(currCU, in, line, type);
		}
		

		while(true) {
			line = tryReadLine(in);
			if (line == null || line.isEmpty())
				break;
			ObjdumpSections testStartSection = startTagToEnum(line);
			
			// Attribute lines belong to the entry currently being gathered.
			if (testStartSection == ObjdumpSections.INFO)
			{
				list.add(line);
				continue;
			}
			
			//save this for the entire section
			startSection = testStartSection;
			
			// A new tag line closes the previous entry, so the gathered lines are turned into an
			// object according to the section that entry started.
			if (currentSection == ObjdumpSections.VARIABLE) {
				currCU.AddGlobalVariable(new Variable(list, null));
			}
			else if (currentSection == ObjdumpSections.VARIABLE_TYPE) {
				String oldHeader = list.isEmpty() ? null : list.get(0);
				int variableType = (oldHeader != null) ? VariableType.variableTypeHeaderToType(list.get(0)) : 0;
				// Only the type codes listed here become objects; scoped types were already built
				// on entry and any other code is ignored.
				switch (variableType){
				case 1: // base type
					currCU.AddVariableType(new BaseType(list));
					break;
				case 256: // const type
					currCU.AddVariableType(new ConstantType(list));
					break;
				case 2: // pointer type
					currCU.AddVariableType(new PointerType(list));
					break;
				case 4: // volatile type
					currCU.AddVariableType(new VolatileType(list));
					break;
				case 8: // typedef
					currCU.AddVariableType(new TypedefType(list));
					break;
				default:
					//TODO: need to do anything with these?
					break;
				}
			}
			
			if (startSection == ObjdumpSections.SUBPROGRAM) {
				parseSubProgram(currCU, in, line);
			}
			else if (startSection == ObjdumpSections.VARIABLE_TYPE) {
				int type = VariableType.variableTypeHeaderToType(line);
				if ((type & (0xF<<4))!=0)
					parseScopedVariableType(currCU, in, line, type);
			}
			else if (startSection == ObjdumpSections.BLOCK_DELIM) {
				// A null entry marker at nesting 0 or 1 closes the unit's children.
				int parsedNest = getNestingLevelFromStartTag(line);
				if (parsedNest <= 1) { // end of this compile unit
					break;
				}
			}
			else if (line.trim().startsWith("Compilation Unit @")) {
				break;
			}
 
			//restart the list
			currentSection = startSection;
			list.clear();
			list.add(line);
		}
		
		//done parsing an entire CU
		compileUnits.put(currCU.getName(), currCU);
		
		return;
	}
	
	/**
	 * Reads the subprogram's attributes, registers its name mapping unless it is only a
	 * declaration, then parses its children at nesting 2 and adds the subprogram to the unit.
	 */
	private void parseSubProgram(CompileUnit cu, BufferedReader in, String headerline) {
		String line = null;
		List<String> list = new ArrayList<String>();
		list.add(headerline);
		
		//check if the top-level lexical block exists
		while(true) {
			try {
				// Marks before every read so the first non-attribute line can be pushed back when
				// the subprogram has no children.
				in.mark(1024);
				line = in.readLine();
			} catch (IOException e) {

			}
			
			ObjdumpSections testStartSection = startTagToEnum(line);
			if (testStartSection == ObjdumpSections.INFO) {
				list.add(line);
			} else {
				SubProgram sp = new SubProgram(list);
				LexicalBlock mainLB = new LexicalBlock(list, sp); 
				
				//important! skip parsing subprogram that only has declaration
				if (!sp.getIsNondefiningDeclaration())
					AddFunctionNameMapping(sp.Name(), sp.StartAddress(), sp.Size());
				
				// In an objdump tag line such as " <2><4f>:" the character at index 2 is the
				// nesting digit; 0 or 1 means the next entry is not a child, so an empty block is
				// used and the line is returned to the reader.
				if ((line.charAt(2)=='1') || (line.charAt(2)=='0')) {
					//<1> or <0>
					mainLB = new LexicalBlock(sp);
					Utils.tryResetBuffer(in);
				}
				else {
					mainLB = parseLexicalBlock(mainLB, testStartSection, line, 2, in, sp, cu);
				}
				
				sp.setMainLexicalBlock(mainLB);
				
				cu.AddSubProgram(sp);
				cu.addSubProgramByID(sp);
				
				break;
			}
		}
	}
	
	/**
	 * Parses one block's attribute lines (when baseLB is null) and then its child entries until a
	 * null entry marker at this nesting level or shallower, recursing one level deeper for each
	 * nested lexical block.
	 */
	private LexicalBlock parseLexicalBlock(LexicalBlock baseLB, ObjdumpSections passSection, String lineTransferAt,
			int nesting, BufferedReader in, SubProgram parentSubprogram, CompileUnit currCU) {
		
		ObjdumpSections startSection = passSection;
		ObjdumpSections currentSection = passSection;
		String line;
		List<String> list = new ArrayList<String>();
		list.add(lineTransferAt);
		
		if (baseLB == null) {
			while(true) {
				line = tryReadLine(in);
				ObjdumpSections testStartSection = startTagToEnum(line);
				if (testStartSection == ObjdumpSections.INFO) {
					list.add(line);
				} else {
					baseLB = new LexicalBlock(list, parentSubprogram);
					list.clear();
					list.add(line);
					//save this for later
					startSection = testStartSection;
					currentSection = testStartSection;
					break;
				}
			}	
		}
		if (baseLB == null) return null;
		
		// A marker passed in as the opening line already closes this level, so there are no
		// children to read.
		if ((startTagToEnum(lineTransferAt) == ObjdumpSections.BLOCK_DELIM) && (getNestingLevelFromStartTag(lineTransferAt) <= nesting)) 
			return baseLB;

		while (true) {
			line = tryReadLine(in);
			ObjdumpSections testStartSection = startTagToEnum(line);
			if (testStartSection == ObjdumpSections.INFO) {
				list.add(line);
			} else {
				startSection = testStartSection;
			
				if (currentSection == ObjdumpSections.VARIABLE) {
					baseLB.AddVariable(new Variable(list, baseLB));
				}
				else if (currentSection == ObjdumpSections.VARIABLE_TYPE) {
					String oldHeader = list.isEmpty() ? null : list.get(0);
					int variableType = (oldHeader != null) ? VariableType.variableTypeHeaderToType(list.get(0)) : 0;
					switch (variableType){
					case 1: // base type
						currCU.AddVariableType(new BaseType(list));
						break;
					case 256: // const type
						currCU.AddVariableType(new ConstantType(list));
						break;
					case 2: // pointer type
						currCU.AddVariableType(new PointerType(list));
						break;
					case 4: // volatile type
						currCU.AddVariableType(new VolatileType(list));
						break;
					case 8: // typedef
						currCU.AddVariableType(new TypedefType(list));
						break;
					default:
						break;
					}
				}
				else if (currentSection == ObjdumpSections.CALL_SITE) {
					// A call site entry needs both its return address and the id of the called
					// subprogram, e.g. "DW_AT_low_pc : 0x1a4" gives 420.
					BigInteger addr = null;
					BigInteger subprogram_id = null;
					// parse all hex numbers in the form 0x1234
					Pattern p = Pattern.compile("0x([0-9a-f]+)");
					for (String line_it: list) {
						if (line_it.contains("DW_AT_low_pc")) {
							Matcher m = p.matcher(line_it);
							if (m.find()) {
								addr = new BigInteger(m.group(1), 16);
							}
						}
						else if (line_it.contains("DW_AT_abstract_origin")) {
							Matcher m = p.matcher(line_it);
							if (m.find()) {
								subprogram_id = new BigInteger(m.group(1), 16);
							}
						}
					}
					
					if ((addr == null) || (subprogram_id == null) ) {
						System.err.println("Error parsing call site information for lexical block starting at " + baseLB.StartAddress().toString());
					}
					else
						baseLB.addCallSite(addr, subprogram_id);
				}
				
				
				
				if (testStartSection == ObjdumpSections.LEXICAL_BLOCK) {
					// The nested block shares the subprogram of its parent and ends at nesting +
					// 1.
					baseLB.AddLexicalBlock(parseLexicalBlock(null, testStartSection, line, nesting + 1, in, baseLB.GetParentSubprogram(), currCU));
				} else if (testStartSection == ObjdumpSections.BLOCK_DELIM) {
					int parsedNest = getNestingLevelFromStartTag(line);
					// For example, at nesting 2 a marker "<2>...Abbrev Number: 0" returns, while
					// "<3>..." only closes a deeper child.
					if (parsedNest <= nesting)
						return baseLB;
				}
				
			
				//restart the list
				currentSection = startSection;
				list.clear();
				list.add(line);
			}
		}
	}

	/**
	 * Gathers a type's header and every line of its child entries, then builds the matching type
	 * object and adds it to the unit.
	 */
	private void parseScopedVariableType(CompileUnit cu, BufferedReader in, String headerLine, int typeInt) {
		List<String> list = new ArrayList<String>();
		// Children sit one level below the header, e.g. a structure at <1> has its members at <2>.
		int nestingLevel = getNestingLevelFromStartTag(headerLine)+1;
		list.add(headerLine);
		String line;

		while (true) {
			// The mark lets the first line outside the type be pushed back for the caller.
			Utils.tryMark(in, 1024);
			line = tryReadLine(in);
			ObjdumpSections testStartSection = startTagToEnum(line);
			if (testStartSection == ObjdumpSections.BLOCK_DELIM) {
				int nestingInner = getNestingLevelFromStartTag(line);
				// A marker at the children's level or deeper ends the type; it is consumed but not
				// added to the list.
				if (nestingLevel <= nestingInner)
					break;
			}
			// A line at the type's own level or shallower means it has no child entries, so the
			// line is pushed back for the caller.
			if (testStartSection != ObjdumpSections.INFO && getNestingLevelFromStartTag(line) < nestingLevel) {
				Utils.tryResetBuffer(in);
				break;
			}
			list.add(line);
		}
		
		

		switch (typeInt){
		case 16: /* enumeration type */	cu.AddVariableType(new EnumType(list));		break;
		case 64: /* structure type */	cu.AddVariableType(new StructureType(list));break;
		case 128: /* union type */		cu.AddVariableType(new UnionType(list));	break;
		case 32: /* array type */		cu.AddVariableType(new ArrayType(list));	break;
		default:
			break;
		}
	}
	
	/**
	 * Keeps a unit only if its name equals one of the program's absolute file paths or it lies
	 * under the project's BSP folder, and only when neither its own flags nor the project flags
	 * ask for -O, -O2 or -O3.
	 */
	private boolean checkSkipCompileUnit(BufferedReader in, CompileUnit cu, ObjdumpSections currSection) {
		boolean skip = true;
		//place filter here
		
		//select only those with the current CU
		Program program = Globals.gProject.program;
		
		// With no file list the unit is skipped without consuming any lines.
		if (program.files == null)
			return skip;
		
		String CUname = cu.getName();
		String projectBSPBase = Globals.gProject.path + "BSP";
		for (ProgramFiles.ProgramFile file : program.files) {
			// The BSP test sits inside the loop, so an empty file list also skips every unit.
			if (file.absolute.equals(CUname) || CUname.startsWith(projectBSPBase)) {
				skip = false;
				break;
			}
		}
		
		if (skip == false) {
			//filter out those containing high optimization level
			List<String> cuFlags = cu.getCompileFlags();
			skip |= isOptimizationLevelTooHigh(cuFlags.toArray(new String[0]));
			
			if (program.options != null && skip == false) {
				String flags = program.options.compilerFlags;
				skip |= isOptimizationLevelTooHigh(flags.split("\\s+"));
			}
			
		}
		
		//consume these variables
		String line;
		// A skipped unit's lines are consumed here so that parsing resumes after it.
		if (skip == true) {
			List<String> list = new ArrayList<String>();
			while(true) {
				line = tryReadLine(in);
				if (line == null)
					break;
				ObjdumpSections testStartSection = startTagToEnum(line);
				if (testStartSection == ObjdumpSections.INFO) {
					list.add(line);
				} else {
					// Subprograms of skipped units still get name mappings, so their addresses can
					// be resolved to names.
					if (currSection == ObjdumpSections.SUBPROGRAM) {
						//put the function name into address mapping
						SubProgram dummy = new SubProgram(list);
						AddFunctionNameMapping(dummy.Name(), dummy.StartAddress(), dummy.Size());
					}
					currSection = testStartSection;
					list.clear();
				}
				if (testStartSection == ObjdumpSections.BLOCK_DELIM) {
					int parsedNest = getNestingLevelFromStartTag(line);
					if (parsedNest <= 1) { // end of this compile unit
						break;
					}
				}
				else if (line.trim().startsWith("Compilation Unit @")) {
					break;
				}
			}
		}
		
		return skip;
	}
	
	/**
	 * Returns the location of the first global with this name that is external and has a location;
	 * if none does, the result is the location from the last unit visited that declares the name,
	 * which may be null, and HashMap order decides which unit that is.
	 */
	public VariableLocation findExternalVariableLocation(String name){
		VariableLocation variableLocation = null;

		for (CompileUnit cu : compileUnits.values()) {
			Variable variable = cu.GetGlobalVariable(name);
			if(variable==null){
				continue;
			}

			variableLocation = variable.getLocation();
			if ((variableLocation != null) && (variable.isExternal() == true)) {
				break; // found the location for this external variable
			}
		}

		return variableLocation;
	}
	
	/**
	 * Marks each subprogram with a variable whose location list uses DW_OP_GNU_entry_value,
	 * searching its block tree breadth first and stopping at the first hit.
	 */
	private void checkSubprogramEntryValueCase() {
		for (CompileUnit cu : compileUnits.values()) {
			for (SubProgram sp : cu.getSubprograms().values()) {
				Boolean has_dw_op_entry_value = false;
				ArrayList<LexicalBlock> frontier = new ArrayList<LexicalBlock>();
				frontier.add(sp.mainLexicalBlock());
				while (!frontier.isEmpty() && !has_dw_op_entry_value) {
					LexicalBlock curr_lb = frontier.remove(0);
					for (LexicalBlock lb : curr_lb.getLexicalBlocks()) {
						frontier.add(lb);
					}
					for (Variable var : curr_lb.getVariablesByID().values()) {
						// location type 1: the location is given by a location list
						if (var.getLocation() != null
								&& var.getLocation().getLocationType() == 1) {
							// longValueExact throws ArithmeticException if the list offset does
							// not fit a long.
							ArrayList<DwarfExpression> expressions = loclist.getVariableDwarfExpressions( var.getLocation().getLocationListOffset().longValueExact() );
							for (DwarfExpression dw_exp : expressions) {
								for (DwarfOperation dw_op : dw_exp.getExpression()) {
									 if (dw_op.getOperatorEnum() == DwarfOperation.OpType.DW_OP_GNU_entry_value) {
										 has_dw_op_entry_value = true;
									 }
								}
							}
						}
					}
				}
				if (has_dw_op_entry_value) {
					sp.setHasDwOpEntryValueCase(true);
				}
			}
		}
	}

	/**
	 * Order matters: tag names are tested before the four-space attribute test, and type headers
	 * after it, so an indented attribute line is never taken for a type header.
	 */
	private ObjdumpSections startTagToEnum(String header) {
		if (header.contains("(DW_TAG_compile_unit)"))
			return ObjdumpSections.COMPILE_UNIT;
		else if (header.contains("(DW_TAG_subprogram)"))
			return ObjdumpSections.SUBPROGRAM;
		else if (header.contains("(DW_TAG_lexical_block)"))
			return ObjdumpSections.LEXICAL_BLOCK;
		else if (header.contains("(DW_TAG_variable)") || header.contains("(DW_TAG_formal_parameter)"))
			return ObjdumpSections.VARIABLE;
		else if (header.contains(BLOCK_DELIMETER_MARKER))
			return ObjdumpSections.BLOCK_DELIM;
		else if (header.startsWith("    "))
			return ObjdumpSections.INFO;
		else if (VariableType.isVariableTypeHeader(header))
			return ObjdumpSections.VARIABLE_TYPE;
		else if (header.contains("(DW_TAG_GNU_call_site)"))
			return ObjdumpSections.CALL_SITE;
		else
			return ObjdumpSections.NA;
	}
	
	/**
	 * " <2><4f>: Abbrev Number: 0" trims to "<2><4f>...", the first '>' is at index 2, and
	 * substring(1, 2) yields 2; a line with no '>' gives -1.
	 */
	private int getNestingLevelFromStartTag(String header)	{
		header = header.trim();
		int indexOf = header.indexOf('>');
		if (indexOf > 0 && indexOf < header.length()) {
			String nestStr = header.substring(1, indexOf);
			return Integer.parseInt(nestStr);
		} else {
			return -1;
		}
	}

	@Override
	protected String[] constructObjdumpCommand(String flags) {
		String extension = "";
		if (HostMachineInfo.osName.contains("windows"))
			extension = ".exe";
		if(arch == null){
			return null;
		}
		// The toolchain is picked by comparing the architecture singleton instances; any other
		// architecture yields null.
		if (arch == NiosII.INSTANCE)
			return new String[] {"nios2-elf-objdump" + extension, flags, elfFileName};
		else if (arch == ArmA9.INSTANCE)
			return new String[] {"arm-altera-eabi-objdump" + extension, flags, elfFileName};
		else
			return null;
	}
	
	private String GetFilePathFromCUDebugLine(String line) {
		// "CU: ./src/main.c:" becomes "./src/main.c" after dropping the marker and the trailing
		// colon.
		String filePathPlusColon = line.trim().substring(CU_FILEPATH_MARKER.length());
		if (filePathPlusColon.length() > 0) {
			return filePathPlusColon.substring(0, filePathPlusColon.length() - 1);
		} else {
			return "";
		}
	}
	
	private String GetFilePathFromIncorrectDebugLine(String line) {
		if (line.length() > 0) {
			return line.substring(0, line.length() - 1);
		} else {
			return "";
		}
	}
	
	private boolean isOptimizationLevelTooHigh(String[] flags){
		boolean tooHigh = false;
		for (String flag : flags) {
			if (flag.matches(OPTIMIZATION_LEVEL_TO_HIGH_REGEX) ) {
				tooHigh = true;
				break;
			}
		}
		return tooHigh;
	}
	
	/**
	 * Returns the absolute path of the first unit whose base name matches, in HashMap order; a
	 * relative key is resolved against the working directory, and with no match the name is
	 * returned unchanged.
	 */
	public String filePathFromFileName(String fileName) {
		for (String filePath : compileUnits.keySet()) {
			File dummyFile = new File(filePath);
			if (fileName.equals(dummyFile.getName())) {
				return dummyFile.getAbsolutePath();
			}
		}
		
		return fileName;
	}
	
	public CompileUnit GetCompileUnit(String filename) {
		// Backslashes become forward slashes so Windows-style paths match the stored keys.
		filename = filename.replace("\\", "/");
		return compileUnits.get(filename);
	}
	
	public Map<String,CompileUnit> getCompileUnits(){
		// Returns the live map, so changes by callers affect this object.
		return compileUnits;
	}
	
	public LocList getLocList() { 
		return loclist; 
	}

	public CallFrameInfo getCallFrameInfo() { 
		return frameinfo; 
	}
	
}
