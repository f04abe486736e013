/*
 * Holds one immutable project: name, path, architecture, system, program and a modified flag. Each
 * update method returns this when nothing changed, and otherwise a new Project through the private
 * constructor, which marks it modified. Changing the architecture or the system info discards the
 * program and rebuilds defaults. save writes the project to XML and returns an unmodified copy.
 * CreateDefault builds one project from global defaults and caches it.
 */
package monitor.project;

import java.io.File;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.Globals;
import monitor.globals.Preloaders;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.misc.FileExtensionFilter;
import monitor.project.program.LinkerSections;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramType;
import monitor.project.ui.ProjectDialog;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Project {
	public final String name;
	public final String path;
	public final String filename;
	public final String makefileFN;
	public final Architecture arch;
	public final System system;
	public final Program program;
	public final boolean isModified;
	
	/**
	 * Cached default project. After the first call, later calls return the same instance even if
	 * the global defaults change.
	 */
	private static Project defaultProject = null;
	public static Project CreateDefault() {
		if (defaultProject != null) {
			return defaultProject;
		}
		String name = Globals.gDefaults.getDefault("project_name");
		String path = Util.standardizePath(Globals.gDefaults.getDefault("project_path"), false);
		Architecture arch = Globals.gDefaults.getDefaultArchitecture();
		defaultProject = CreateDefault(name, path, arch);
		return defaultProject;
	}
	
	/**
	 * Default system first, then a default program for the same architecture and path.
	 */
	private static Project CreateDefault(String name, String path, Architecture arch) {
		System system = System.CreateDefault(arch);
		return CreateDefault(name, path, arch, system);
	}
	
	private static Project CreateDefault(String name, String path, Architecture arch, System system) {
		Program program = Program.CreateDefault(arch, path);
		return new Project(name, path, arch, system, program);
	}
	
	public Project(String name, String path, Architecture arch, System system, Program program, boolean isModified) {
		this.name = name;
		this.path = Util.standardizePath(path, false);
		// Uses the path argument as passed, with no separator added. Path "/work/" and name "demo"
		// give "/work/demo.amp".
		this.filename = path + name + "." + "amp";
		this.makefileFN = Util.standardizePath(path + "/" + "amp.mk", true);
		this.arch = arch;
		this.system = system;
		this.program = program;
		this.isModified = isModified;
	}
	/**
	 * Every project built through this constructor is flagged modified; only save and the public
	 * constructor can clear the flag.
	 */
	private Project(String name, String path, Architecture arch, System system, Program program) { this(name, path, arch, system, program, true); }
	
	//finish creating an initial project
	public Project complete(ProjectDialog dialog) {
		Program newProgram = this.program;
		// Architecture library files are added before copyFiles runs, so they are part of what
		// gets copied into the project path.
		newProgram = newProgram.addArchLibFiles(this);
		newProgram = newProgram.copyFiles(this.path, dialog);
		return this.update(newProgram);
	}
	
	public Project save(Document doc, Element parent) throws AMPFileSerializeException {
		// The architecture element is appended first, then the system and the program add their
		// own elements under the same parent.
		Element elemArch = (Element) parent.appendChild(doc.createElement("architecture"));
		elemArch.appendChild(doc.createTextNode(this.arch.toString()));
		System newSystem = system.save(doc, parent);
		Program newProgram = program.save(doc, parent);
		return new Project(this.name, this.path, this.arch, newSystem, newProgram, false);
	}
	
	public Project updateNameAndPath(String name, String path) {
		String newPath = Util.standardizePath(path, false);
		// The comparison uses the standardized path, so equivalent spellings of the current path
		// count as unchanged.
		if (this.name.equals(name) && this.path.equals(newPath)) {
			return this;
		}
		Program newProgram = this.program;
		// The program is re-pointed only when the path differs; a rename alone keeps the program
		// instance.
		if (!this.path.equals(newPath)) {
			newProgram = newProgram.update(newPath);
		}
		return new Project(name, newPath, this.arch, this.system, newProgram);
	}
	
	public Project update(Architecture arch) {
		// Reference comparison. A different architecture replaces the system and program with
		// fresh defaults, keeping only the name and path.
		if (this.arch == arch) { return this; }
		return CreateDefault(this.name, this.path, arch);
	}
	
	public Project update(SampleSystem sampleSystem, Preloaders.Preloader preloader) {
		System newSystem = this.system.update(sampleSystem, preloader);
		// Relies on System.update returning the same instance when the sample system and preloader
		// change nothing.
		if (newSystem == this.system) { return this; }
		return CreateDefault(this.name, this.path, this.arch, newSystem);
	}
	
	public Project update(String sysInfoFilename, String sof, Preloaders.Preloader preloader) {
		System newSystem = this.system.update(sysInfoFilename, sof, preloader);
		if (newSystem == this.system) { return this; }
		// A new systemInfo object means the program is rebuilt from defaults. If only other system
		// fields changed, the existing program is kept.
		if (this.system.systemInfo != newSystem.systemInfo) {
			return CreateDefault(this.name, this.path, this.arch, newSystem);
		}
		return new Project(this.name, this.path, this.arch, newSystem, this.program);
	}
	
	public Project update(String cableName, ProcessorComponent cpu, boolean resetCPU, SystemComponentInterfaceConnection terminal) {
		System newSystem = this.system.update(cableName, cpu, resetCPU, terminal);
		if (newSystem == this.system) { return this; }
		Program newProgram = this.program;
		// Linker sections are rebuilt only when the CPU actually changes and the program type
		// needs them. A sample program takes its sample's layout, a Custom layout falls back to
		// Basic, and any other type is kept for the new CPU.
		if (cpu != this.system.cpu && newProgram.type.requiresLinkerSections()) {
			LinkerSections newSection;
			if (newProgram.isSampleProgram()) {
				newSection = LinkerSections.create(cpu, newProgram.sampleProgram);
			} else if (newProgram.linkerSections.type == LinkerSections.Type.Custom){
				newSection = LinkerSections.create(cpu, LinkerSections.Type.Basic);
			} else {
				newSection = LinkerSections.create(cpu, newProgram.linkerSections.type);
			}
			newProgram = newProgram.update(newSection);
		}
		return new Project(this.name, this.path, this.arch, newSystem, newProgram);
	}
	
	public Project update(Program program) {
		if (this.program == program) { return this; }
		return new Project(this.name, this.path, this.arch, this.system, program);
	}
	
	public Project update(ProgramType type) {
		// The program is rebuilt for the new type against the current system and path.
		// update(Program) then returns this if the same program instance comes back.
		Program newProgram = this.program.update(null, type, this.system, this.path);
		return this.update(newProgram);
	}
	
	public Project update(SampleProgram sampleProgram) {
		// The sample's system overrides are applied first, so the program is built against the
		// overridden system.
		System newSystem = this.system.update(sampleProgram.systemOverrides);
		Program newProgram = this.program.update(sampleProgram, sampleProgram.program.type, newSystem, this.path);
		if (newSystem == this.system && newProgram == this.program) {
			return this;
		}
		return new Project(this.name, this.path, this.arch, newSystem, newProgram);
	}
	
	public static FileExtensionFilter[] getConfigFileExtFilters() {
		return new FileExtensionFilter[] {
			new FileExtensionFilter("Intel FPGA Monitor Program Configuration File (*.amp)", "amp")
		};
	}
	
	//For a full path, returns an array of two strings containing a 'base' path and remainder path that will require evaluation
	//return null if an error occurs such as no path exists
	public static String[] splitPath( String strPath ) {
		String[] retStrings = new String[2];
        File fullPath = new File( strPath );
        File existingPath;
        // Walks up parent directories until one exists. existingPath ends null when no ancestor
        // exists, and the method then returns null.
        for (existingPath = fullPath; existingPath != null && !existingPath.exists(); existingPath = existingPath.getParentFile()) { ; }
        if (existingPath == null) { return null; }
       
        retStrings[0] = Util.standardizePath(existingPath.getAbsolutePath(), false);
        retStrings[1] = Util.standardizePath(fullPath.getAbsolutePath(), false);
        // The remainder is the full path minus the existing base. If only /home/u exists,
        // /home/u/new_dir/sub gives base /home/u and remainder new_dir/sub, assuming
        // standardizePath keeps those strings unchanged.
        retStrings[1] = retStrings[1].substring(retStrings[0].length());
        if (retStrings[1].startsWith("/")) { retStrings[1] = retStrings[1].substring(1); }
        if (!retStrings[1].isEmpty()) { //check to make sure the folders that need to be created have valid folder names
        	String[] dirNames = retStrings[1].split("/");
        	for (String dirName : dirNames) {
        		// Each folder still to be created must contain only letters, digits or
        		// underscores. A name such as "my dir" or "a-b" makes the whole call return null;
        		// empty segments still match because of the * quantifier.
        		if (dirNames.length > 0 && !dirName.matches("^[a-zA-Z0-9_]*$")) {
        			return null;
        		}
        	}
        }
        return retStrings;
	}
}
