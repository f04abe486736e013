/*
 * Program types that need linker sections, starting from an empty LinkerSections. It extends the
 * inherited compile and SREC rules with an ELF link rule, pattern rules for C and assembly
 * objects, and a clean rule. The method is final, so subclasses change the link only through
 * usesCompilerForLinking.
 */
package monitor.project.program.types;

import java.io.IOException;

import monitor.globals.Makefile;
import monitor.project.program.LinkerSections;
import monitor.project.program.ProgramOptionsType;

public abstract class ProgramTypeHasLinkerSections extends ProgramTypeHasOptions {
	protected ProgramTypeHasLinkerSections(String name, String description, ProgramOptionsType optionsType) {
		super (name, description, optionsType);
	}	
	
	@Override
	public boolean requiresLinkerSections() {
		return true;		
	}
	
	@Override
	public LinkerSections getDefaultLinkerSections() {
		return new LinkerSections();
	}

	@Override
	public final boolean writeMakefileTargets(Makefile makefile) throws IOException {		
		String elfFileName = getELFFileName();
		String srecFileName = getSRECFileName();
		
		// Writes the compile and SREC rules first. Its result is ignored, so the link rules below
		// are written even when the project is not compilable.
		super.writeMakefileTargets (makefile);
		
		makefile.write("", 1);
		makefile.write(elfFileName + ": $(OBJS)", 1);
		makefile.write("\t$(RM) $@", 1);
		
		if (usesCompilerForLinking()) {
			makefile.write("\t$(CC)");
		} else {
			makefile.write("\t$(LD)");
		}
		makefile.write(" $(OBJS) $(LDFLAGS) -o $@", 2);
		
		// Objects are named after the full source name, for example main.c.o from main.c. Each
		// object depends on every file in HDRS.
		makefile.write("%.c.o: %.c $(HDRS)", 1);
		makefile.write("\t$(RM) $@", 1);
		makefile.write("\t$(CC) $(CCFLAGS) $< -o $@", 2);
		
		makefile.write("%.s.o: %.s $(HDRS)", 1);
		makefile.write("\t$(RM) $@", 1);
		makefile.write("\t$(AS) $(ASFLAGS) $< -o $@", 2);
		
		makefile.write(Makefile.Targets.CLEAN + ": ", 1);
		// Clean deletes the SREC, the ELF and every object file.
		makefile.write("\t$(RM) " + srecFileName + " " + elfFileName + " $(OBJS)", 1);
		
		return true;
	}
}
