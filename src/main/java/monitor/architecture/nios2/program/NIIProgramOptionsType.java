/*
 * Base for Nios II program option types; supplies the "niosII_" option-flag prefix.
 */
package monitor.architecture.nios2.program;

import monitor.project.program.ProgramOptionsType;

public abstract class NIIProgramOptionsType extends ProgramOptionsType {

    @Override
	public String optionFlagPrefix() {
    	return "niosII_";
    }

}
