/*
 * Declares which program options a type supports and the prefix for its default keys. All options
 * are unsupported unless a subclass overrides them.
 */
package monitor.project.program;

public abstract class ProgramOptionsType{
	public abstract String optionFlagPrefix();
	public boolean usesStartSymbol(){ return false; }
	public boolean usesCompilerFlags(){ return false; }
	public boolean usesLinkerFlags(){ return false; }
	public boolean usesSmallCLibrary(){ return false; }
	public boolean usesEmulateUnimplInstructions(){ return false; }
	public boolean usesBSPTclFile(){ return false; }
}
