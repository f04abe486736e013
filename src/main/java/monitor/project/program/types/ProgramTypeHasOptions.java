/*
 * Marks program types as needing options, and builds the defaults from the optionsType passed to
 * the constructor.
 */
package monitor.project.program.types;

import monitor.project.program.ProgramOptions;
import monitor.project.program.ProgramOptionsType;

public abstract class ProgramTypeHasOptions extends ProgramTypeHasFiles {
	protected ProgramTypeHasOptions(String name, String description, ProgramOptionsType optionsType) {
		super (name, description, optionsType);
	}
	
	@Override
	public boolean requiresOptions() {
		return true;		
	}
	
	@Override
	public ProgramOptions getDefaultOptions() {
		return new ProgramOptions(optionsType);
	}
}
