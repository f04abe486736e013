/*
 * Holds one program's build options: start symbol, compiler and linker flags, instruction
 * emulation, small C library and BSP Tcl script. Starting values come from Globals.gDefaults under
 * the program options type's prefix. The XML constructor overrides only the options present in the
 * file and marks each one in setFlags. The merge in update(ProgramOptions) uses those markers to
 * decide which side wins. Instances are never modified; each update returns a new object or this.
 */
package monitor.project.program;

import java.util.EnumSet;

import monitor.Util;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.Globals;
import monitor.globals.samples.SampleSystem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ProgramOptions{
	private enum SetFlags{START_SYMBOL, COMPILER_FLAGS, LINKER_FLAGS, 
				EMULATE_UNIMPL_INSTR, USE_SMALL_C_LIB, BSP_TCL_FILE};
	public final ProgramOptionsType type;
	
	public final String  startSymbol;
	public final String  compilerFlags;
	public final String  linkerFlags;
	/**
	 * Every constructor here sets this to true.
	 */
	public final boolean flagsUpdated;
	public final boolean emulateUnimplInstructions;
	public final boolean useSmallCLibrary;
	public final String  bspTclFileName;

	/**
	 * Marks which options were explicitly present when loaded from XML. The default constructor
	 * leaves it empty, and the value-based constructor shares the source's set, so the markers
	 * carry over even when values change.
	 */
	private final EnumSet<SetFlags> setFlags;

	public ProgramOptions(ProgramOptionsType type){
		this.type       = type;
		this.flagsUpdated = true;
		this.startSymbol = Globals.gDefaults.getDefault(type.optionFlagPrefix(), "asm_start_symbol");
		this.compilerFlags = Globals.gDefaults.getDefault(type.optionFlagPrefix(), "c_compiler_flags");
		this.linkerFlags = Globals.gDefaults.getDefault(type.optionFlagPrefix(), "c_linker_flags");
		this.emulateUnimplInstructions = Globals.gDefaults.getDefaultAsBoolean(type.optionFlagPrefix(), "emulate_instr");
		this.useSmallCLibrary = Globals.gDefaults.getDefaultAsBoolean(type.optionFlagPrefix(), "use_small_c_lib");
		this.bspTclFileName = Globals.gDefaults.getDefault(type.optionFlagPrefix(), "bsp_tcl_file");
		this.setFlags = EnumSet.noneOf(SetFlags.class);
	}
	
	/**
	 * Returns this when compare finds all six values equal, so callers can detect an edit by
	 * comparing references.
	 */
	public ProgramOptions update(
			String  startSymbol,
			String  compilerFlags,
			String  linkerFlags,
			boolean emulateUnimplInstructions,
			boolean useSmallCLibrary,
			String  bspTclFileName
	){
		ProgramOptions newOptions = new ProgramOptions(this, startSymbol, compilerFlags, linkerFlags,
				emulateUnimplInstructions, useSmallCLibrary, bspTclFileName);
		
		if(compare(newOptions)){
			return this;
		}else{
			return newOptions;
		}
	}
	
	private ProgramOptions(
			ProgramOptions options,
			String  startSymbol,
			String  compilerFlags,
			String  linkerFlags,
			boolean emulateUnimplInstructions,
			boolean useSmallCLibrary,
			String  bspTclFileName){
		
		this.type               = options.type;
		this.flagsUpdated       = true;
		this.startSymbol        = startSymbol;
		this.compilerFlags      = compilerFlags;
		this.linkerFlags        = linkerFlags;
		this.emulateUnimplInstructions = emulateUnimplInstructions;
		this.useSmallCLibrary   = useSmallCLibrary;
		this.bspTclFileName     = bspTclFileName;
		this.setFlags           = options.setFlags;
	}

	public ProgramOptions update(Element parent, double ampFileVersion){
		return new ProgramOptions(this, parent, ampFileVersion);
	}

	/**
	 * Falls back to parent itself when it has no options child. Each element found overrides the
	 * value taken from options and sets its marker, and a missing element keeps the old value
	 * unmarked. Booleans use Boolean.parseBoolean, so any text other than "true" (ignoring case)
	 * gives false.
	 */
	public ProgramOptions(ProgramOptions options, Element parent, double ampFileVersion){
		EnumSet<SetFlags> flags = EnumSet.noneOf(SetFlags.class);
		
		Element elemOptions = parent;
		try{elemOptions = Util.XMLGetElementByTag(parent, "options");
		}catch(AMPFileSerializeException ex){}
		
		String optStartSymbol = options.startSymbol;
		try{
			Element elemStartSym = Util.XMLGetElementByTag(elemOptions, "start_symbol");
			optStartSymbol = Util.XMLGetElementText(elemStartSym);
			flags.add(SetFlags.START_SYMBOL);
		}catch(AMPFileSerializeException ex){}
		
		String optCompilerFlags = options.compilerFlags;
		try{
			Element elemCompilerFlags = Util.XMLGetElementByTag(elemOptions, "compiler_flags");
			optCompilerFlags = Util.XMLGetElementText(elemCompilerFlags);
			flags.add(SetFlags.COMPILER_FLAGS);
		}catch(AMPFileSerializeException ex){}
		
		String optLinkerFlags = options.linkerFlags;
		try{
			Element elemLinkerFlags = Util.XMLGetElementByTag(elemOptions, "linker_flags");
			optLinkerFlags = Util.XMLGetElementText(elemLinkerFlags);
			flags.add(SetFlags.LINKER_FLAGS);
		}catch(AMPFileSerializeException ex){}
		
		boolean optEmulateUnimplInstructions = options.emulateUnimplInstructions;
		try{
			Element elemEmulate = Util.XMLGetElementByTag(elemOptions, "emulate_unimpl_instructions");
			optEmulateUnimplInstructions = Boolean.parseBoolean(Util.XMLGetElementText(elemEmulate));
			flags.add(SetFlags.EMULATE_UNIMPL_INSTR);
		}catch(AMPFileSerializeException ex){}
		
		boolean optUseSmallCLibrary = options.useSmallCLibrary;
		try{
			Element elemSmallCLib = Util.XMLGetElementByTag(elemOptions, "use_small_c_library");
			optUseSmallCLibrary = Boolean.parseBoolean(Util.XMLGetElementText(elemSmallCLib));
			flags.add(SetFlags.USE_SMALL_C_LIB);
		}catch(AMPFileSerializeException ex){}
		
		String optBspTclFileName = options.bspTclFileName;
		try{
			Element elemBspTcl = Util.XMLGetElementByTag(elemOptions, "bsp_settings_tcl_script");
			// Here the marker is added before the text is read, unlike in the other blocks.
			flags.add(SetFlags.BSP_TCL_FILE);
			optBspTclFileName = Util.XMLGetElementText(elemBspTcl);
		}catch(AMPFileSerializeException ex){}
		
		this.type                     = options.type;
		this.flagsUpdated             = true;
		this.startSymbol              = optStartSymbol;
		this.compilerFlags            = optCompilerFlags;
		this.linkerFlags              = optLinkerFlags;
		this.emulateUnimplInstructions= optEmulateUnimplInstructions;
		this.useSmallCLibrary         = optUseSmallCLibrary;
		this.bspTclFileName           = optBspTclFileName;
		this.setFlags                 = flags;
	}
	
	public ProgramOptions update(SampleSystem sampleSystem){
		return this;
	}

	/**
	 * Merges another instance into this one. The start symbol and the BSP Tcl file are taken from
	 * options only when options set them and this did not. Compiler flags, linker flags and both
	 * booleans are taken from options whenever options set them. For example, if both set the
	 * start symbol, this one's value is kept, while options' compiler flags always win if set. The
	 * result keeps this one's markers.
	 */
	public ProgramOptions update(ProgramOptions options) {
		String newStartSymbol = startSymbol;
		if(options.setFlags.contains(SetFlags.START_SYMBOL) && 
		   !this.setFlags.contains(SetFlags.START_SYMBOL)){
			//use the value from options, and not this, if this has not been set
			newStartSymbol = options.startSymbol;
		}
		String newCompilerFlags        = compilerFlags;
		String newLinkerFlags          = linkerFlags;
		boolean newEmulateUnimplInstructions  = emulateUnimplInstructions;
		boolean newUseSmallCLibrary    = useSmallCLibrary;
		if(options.setFlags.contains(SetFlags.COMPILER_FLAGS)){
			newCompilerFlags = options.compilerFlags;
		}
		if(options.setFlags.contains(SetFlags.LINKER_FLAGS)){
			newLinkerFlags = options.linkerFlags;
		}
		if(options.setFlags.contains(SetFlags.EMULATE_UNIMPL_INSTR)){
			newEmulateUnimplInstructions = options.emulateUnimplInstructions;
		}
		if(options.setFlags.contains(SetFlags.USE_SMALL_C_LIB)){
			newUseSmallCLibrary = options.useSmallCLibrary;
		}
		
		String newBspTclFileName = bspTclFileName;
		if( !this.setFlags.contains(SetFlags.BSP_TCL_FILE) && 
			  options.setFlags.contains(SetFlags.BSP_TCL_FILE)){
			newBspTclFileName = options.bspTclFileName;
		}
		
		return new ProgramOptions(this, newStartSymbol, newCompilerFlags,
				newLinkerFlags, newEmulateUnimplInstructions, newUseSmallCLibrary, newBspTclFileName);
	}
	
	/**
	 * Compares only the six option values, leaving type and the markers out.
	 */
	public boolean compare(ProgramOptions options){
		if(!startSymbol.equals(options.startSymbol))                return false;
		if(!compilerFlags.equals(options.compilerFlags))            return false;
		if(!linkerFlags.equals(options.linkerFlags))                return false;
		if(emulateUnimplInstructions != options.emulateUnimplInstructions)  return false;
		if(useSmallCLibrary != options.useSmallCLibrary)            return false;
		if(!bspTclFileName.equals(options.bspTclFileName))          return false;
		
		return true;
	}
	
	/**
	 * Writes only the options the type uses. Compiler and linker flags are omitted when null or
	 * empty, so a reload keeps the defaults. The BSP element is always written for types that use
	 * it, with empty text when no name is set.
	 */
	public Element save(Document doc, Element parent){
		Element elemOptions = (Element)parent.appendChild(doc.createElement("options"));
		
		if(type.usesStartSymbol()){
			Element elemStartSym = (Element)elemOptions.appendChild(doc.createElement("start_symbol"));
			elemStartSym.appendChild(doc.createTextNode(startSymbol));
		}
		if(type.usesCompilerFlags() && compilerFlags != null && compilerFlags.length()>0){
			Element elemCompilerFlags = (Element)elemOptions.appendChild(doc.createElement("compiler_flags"));
			elemCompilerFlags.appendChild(doc.createTextNode(compilerFlags));
		}
		if(type.usesLinkerFlags() && linkerFlags != null && linkerFlags.length()>0){
			Element elemLinkerFlags = (Element)elemOptions.appendChild(doc.createElement("linker_flags"));
			elemLinkerFlags.appendChild(doc.createTextNode(linkerFlags));
		}
		if(type.usesEmulateUnimplInstructions()){
			Element elemEmulate = (Element)elemOptions.appendChild(doc.createElement("emulate_unimpl_instructions"));
			elemEmulate.appendChild(doc.createTextNode(String.valueOf(emulateUnimplInstructions)));
		}
		if(type.usesSmallCLibrary()){
			Element elemSmallCLib = (Element)elemOptions.appendChild(doc.createElement("use_small_c_library"));
			elemSmallCLib.appendChild(doc.createTextNode(String.valueOf(useSmallCLibrary)));
		}
		if(type.usesBSPTclFile()){
			Element elemBspTcl = (Element)elemOptions.appendChild(doc.createElement("bsp_settings_tcl_script"));
			elemBspTcl.setAttribute("filepath", "true");
			elemBspTcl.appendChild(doc.createTextNode(bspTclFileName!=null && bspTclFileName.length()>0 ? bspTclFileName : ""));
		}
		
		return elemOptions;
	}
}
