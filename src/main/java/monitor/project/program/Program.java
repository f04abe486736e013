/*
 * Holds one project's program setup as an immutable value: its type, source files, compiler and
 * linker options, and linker sections. A Program can be built from architecture defaults, read
 * from a configuration XML element, or derived from another one through the update and copy
 * methods. Those methods return either the same instance or a new one, so callers must keep the
 * returned object. The same object also writes itself back to XML and writes the makefile macros
 * and targets. It drives external tools through the shell to produce SD-card boot binaries or a
 * memory HEX file, reading shared project and host state from Globals.
 */
package monitor.project.program;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.host.NiosIIShell;
import monitor.project.Project;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeHasFiles;
import monitor.project.ui.ProjectDialog;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.ProcessorComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The fields are final, so every change goes through a method that returns a Program. The update
 * overloads return this when nothing changed, which lets callers detect a change by comparing
 * references.
 */
public final class Program {
    /**
     * Non-null only when the second update overload picked a sample program. The XML constructor,
     * save and both CreateDefault paths leave it null.
     */
    public final SampleProgram sampleProgram;
    /**
     * Null only for the no-argument default. hasSettings reports on this field, and save, the
     * makefile writers and addArchLibFiles read it without a null check.
     */
    public final ProgramType type;
    /**
     * Null whenever the type does not require files, so the queries below check it before
     * delegating.
     */
    public final ProgramFiles files;
    public final ProgramOptions options;
    public final LinkerSections linkerSections;

    /* Constructors */

    public static Program CreateDefault(Architecture arch, String projectPath) {
        if(arch == null)
            return CreateDefault();
        String strProgramType = Globals.gDefaults.getDefault("program_type");
        if(strProgramType.length() == 0)
            return CreateDefault();
        ProgramType type = arch.getProgramType(strProgramType);
        if(type == null)
            return CreateDefault();
        // All three parts come from the type's defaults, even for types that might not need them.
        // The sample program stays null.
        ProgramFiles files = type.getDefaultFiles(projectPath);
        ProgramOptions options = type.getDefaultOptions();
        LinkerSections linkerSections = type.getDefaultLinkerSections();
        return new Program(null, type, files, options, linkerSections);
    }

    /**
     * An empty program: hasSettings, isCompilable and isLoadable all report false for it.
     */
    private static Program CreateDefault() {
        return new Program(null, null, null, null, null);
    }

    /**
     * Rebuilds a program from a saved <program> element. The <type> text is resolved through arch,
     * and each part is read only when the type says it needs it. A missing element or an unknown
     * type name throws AMPFileSerializeException instead of yielding a partial program.
     */
    public Program(Element elemProg, double ampFileVersion, Architecture arch, ProcessorComponent cpu, String projectPath)
    throws AMPFileSerializeException {
        if(elemProg == null) {
            throw new AMPFileSerializeException("\nInvalid configuration file.\n" +
                                                "Missing program tag.");
        }

        Element elemProgType = Util.XMLGetElementByTag(elemProg, "type");
        String strProgramType = Util.XMLGetElementText(elemProgType);
        ProgramType loadedType = arch.getProgramType(strProgramType);
        if(loadedType == null) {
            throw new AMPFileSerializeException("\nInvalid configuration file.\n" +
                                                "Unknown program type.");
        }

        ProgramFiles loadedFiles = null;
        ProgramOptions loadedOptions = null;
        LinkerSections loadedLinkerSections = null;

        if (loadedType.requiresFiles()) {
            loadedFiles = new ProgramFiles(elemProg, ampFileVersion, projectPath);
        }
        if (loadedType.requiresOptions()) {
            // Starts from the type's default options and passes them through update with the saved
            // element and file version, so the result is built on those defaults.
            loadedOptions = loadedType.getDefaultOptions().update(elemProg, ampFileVersion);
        }
        if (loadedType.requiresLinkerSections()) {
            // The CPU is passed in so the saved sections can be read in terms of that processor.
            loadedLinkerSections = new LinkerSections(elemProg, ampFileVersion, cpu);
        }

        // A loaded program is never tied to a sample, which matches save dropping the sample on
        // the copy it returns.
        this.sampleProgram = null;
        this.type = loadedType;
        this.files = loadedFiles;
        this.options = loadedOptions;
        this.linkerSections = loadedLinkerSections;
    }

    /**
     * Same as the full constructor with no sample program.
     */
    private Program(ProgramType type, ProgramFiles files, ProgramOptions options, LinkerSections linkerSections) {
        this(null, type, files, options, linkerSections);
    }

    private Program(SampleProgram sampleProgram, ProgramType type, ProgramFiles files, ProgramOptions options, LinkerSections linkerSections) {
        this.sampleProgram = sampleProgram;
        this.type = type;
        this.files = files;
        this.options = options;
        this.linkerSections = linkerSections;
    }

    /* Queries */

    public boolean compareType(ProgramType type) {
        // Reference comparison, so it only matches the exact ProgramType instance handed out by
        // the architecture.
        return this.type == type;
    }

    public boolean isCompilable() {
        if(files == null)
            return false;
        // Compilability is decided by the type, which inspects the current file set.
        return type.isCompilable(files);
    }

    public boolean isLoadable() {
        if(files == null)
            return false;
        // Loadability depends only on the files, not on the type.
        return files.isLoadable();
    }

    public boolean isSampleProgram() {
        return sampleProgram != null;
    }

    /**
     * True for every program except the all-null default, since only that path leaves the type
     * unset.
     */
    public boolean hasSettings() {
        return type != null;
    }

    /* File Writer */

    public Program save(Document doc, Element parent) {

        // Writes <program><type>name</type>…</program> under parent and then lets each present
        // part append its own children. type must be set here, because its name is read without a
        // check.
        Element elemProg = (Element)parent.appendChild( doc.createElement("program") );

        Element elemProgType = (Element)elemProg.appendChild(doc.createElement("type"));
        elemProgType.appendChild(doc.createTextNode(type.name));

        if(files != null)
            files.save(doc, elemProg);
        if(options != null)
            options.save(doc, elemProg);
        if(linkerSections != null)
            linkerSections.save(doc, elemProg);

        // Returns a copy without its sample program, so once saved the program no longer counts as
        // a sample, the same as after reloading it.
        return new Program(null, type, files, options, linkerSections);
    }

    /* Program Updaters */

    public Program update(SampleProgram sampleProgram, ProgramType type, monitor.project.System system, String projectPath) {

        // Options from the project's sample system for the requested type are looked up first, so
        // both branches can overlay them.
        SampleSystem sampleSystem = system.sampleSystem;
        Program sampleSystemProgDefaults = null;
        if(sampleSystem != null)
            sampleSystemProgDefaults = sampleSystem.getProgramDefaults(type);

        // A null sample means rebuilding from type defaults, unless the type is unchanged and no
        // sample was set, in which case nothing changes.
        if(sampleProgram == null) {

            /*
             * Unsetting the SampleProgram is a special case, we need to
             * generate new files, options, and linkerSections.
             */

            if(type == this.type && this.sampleProgram == null)
                return this;

            // Program Files
            ProgramFiles newFiles = null;
            // Default files depend on the sample system, which may be null here.
            if(type.requiresFiles())
                newFiles = type.getDefaultFiles(sampleSystem, projectPath);

            // Program Options
            ProgramOptions newOptions = null;
            // Type defaults come first and the sample system's options are applied over them. The
            // sample system therefore wins wherever it supplies a value.
            if(type.requiresOptions()) {
                newOptions = type.getDefaultOptions();
                // If Sample System, get and apply their Program options.
                if(sampleSystemProgDefaults != null)
                    newOptions = newOptions.update(sampleSystemProgDefaults.options);
            }

            LinkerSections newLinkerSections = null;
            if(type.requiresLinkerSections()) {
                newLinkerSections = type.getDefaultLinkerSections();
            }

            // The result always has a null sample program, even when the type is the same as
            // before.
            return new Program(null, type, newFiles, newOptions, newLinkerSections);
        }

        // Picking the same sample again is a no-op, compared by reference.
        if(sampleProgram == this.sampleProgram)
            return this;

        // Get the programType from the samples.
        ProgramType sampleType = sampleProgram.program.type;

        // In this branch the type parameter is used only to look up the sample system's defaults.
        // The new program takes the type stored in the sample itself.
        ProgramFiles sampleFiles = null;
        ProgramOptions sampleOptions = null;
        LinkerSections sampleLinkerSections = null;

        if(sampleType.requiresFiles()) {
            // Files are built from the sample and the sample system rather than from the project
            // path.
            sampleFiles = new ProgramFiles(sampleSystem, sampleProgram);
        }
        if(sampleType.requiresOptions()) {
            // Starts from the sample's own options, then overlays the sample system's program
            // options.
            sampleOptions = sampleProgram.program.options;
            // If Sample System, get and apply their Program options.
            if(sampleSystemProgDefaults != null)
                sampleOptions = sampleOptions.update(sampleSystemProgDefaults.options);
        }
        if(sampleType.requiresLinkerSections()) {
            // Sections are laid out for the project's CPU from the sample's settings.
            sampleLinkerSections = LinkerSections.create(system.cpu, sampleProgram);
        }

        return new Program(sampleProgram, sampleType, sampleFiles, sampleOptions, sampleLinkerSections);
    }

    /**
     * Merges the architecture's library files for this type into the program. It returns this when
     * the type has none, and uses them as the whole file set when there are no files yet.
     */
    public Program addArchLibFiles(Project project) {
        ProgramFiles archLibFiles = type.getLibFiles(project);
        if(archLibFiles == null)
            return this;

        if(files == null)
            return update(archLibFiles);

        ProgramFiles newFiles = files.addFiles(archLibFiles);

        return update(newFiles);
    }

    /**
     * Copies the program files under path through files.copyfiles, with the dialog passed along.
     * It returns this when there are no files.
     */
    public Program copyFiles(String path, ProjectDialog dialog) {
        if(files == null)
            return this;

        ProgramFiles newFiles = files.copyfiles(path, dialog);
        return update(newFiles);
    }

    /**
     * Re-resolves the file set against a new path and returns a program holding the result.
     */
    public Program update(String path) {
        if(this.files == null)
            return this;

        ProgramFiles newFiles = files.update(path);
        return update(newFiles);
    }

    /**
     * Each single-part update keeps the sample, type and other parts. It returns this when the
     * given object is the one already held.
     */
    public Program update(ProgramFiles newFiles) {
        if(newFiles == files)
            return this;
        return new Program(sampleProgram, type, newFiles, options, linkerSections);
    }

    public Program update(ProgramOptions newOptions) {
        if(newOptions == options)
            return this;
        return new Program(sampleProgram, type, files, newOptions, linkerSections);
    }

    public Program update(LinkerSections newSections) {
        if(newSections == linkerSections)
            return this;
        return new Program(sampleProgram, type, files, options, newSections);
    }

    /* Makefile Writer */

    public boolean writeMakefileMacros(Architecture arch, Makefile makefile)
    throws IOException {
        // Writes the sections in a fixed order: program variables, RM, user and architecture
        // flags, the combined flag variables, then the file lists. The return is always true, and
        // IOException from the makefile propagates to the caller.
        makefile.write("# Programs", 1);
        arch.writeMakefilePrograms(makefile);
        makefile.write("RM\t\t:= rm -f", 2);

        makefile.write("# Flags", 1);

        /* user written flags */
        makefile.write("USERCCFLAGS\t:= ");
        // USERCCFLAGS is still written with an empty value when there are no options or no flags,
        // so later references to it expand to nothing.
        if(options != null && options.compilerFlags != null && options.compilerFlags.length() > 0)
            makefile.write(options.compilerFlags);
        makefile.newline();

        makefile.write("USERLDFLAGS\t:= ");
        if(options != null && options.linkerFlags != null &&  options.linkerFlags.length() > 0)
            makefile.write(options.linkerFlags);
        makefile.newline();

        // The architecture's flag variables follow the user flags; the combined ASFLAGS, CCFLAGS
        // and LDFLAGS lines below reference them.
        arch.writeMakefileFlags(makefile);

        makefile.write("ASFLAGS\t\t:= $(ARCHASFLAGS)", 1);

        makefile.write("CCFLAGS\t\t:= -Wall -c $(USERCCFLAGS) $(ARCHCCFLAGS)", 1);

        makefile.write("LDFLAGS\t\t:=");
        // When the compiler drives the link, each architecture linker flag is prefixed with -Wl
        // and a comma so it is passed on to the linker. The comma comes from a variable because a
        // literal comma would split the patsubst arguments.
        if(this.type.usesCompilerForLinking())
            makefile.write(" $(patsubst %, -Wl$(DEFINE_COMMA)%, $(ARCHLDFLAGS))");
        else
            makefile.write(" $(ARCHLDFLAGS)");
        // The linker script variable gets the same -Wl wrapping only when the architecture asks
        // for it, independently of how the linker flags were written.
        if(arch.escapeLDScriptInFlags())
            makefile.write(" $(patsubst %, -Wl$(DEFINE_COMMA)%, $(ARCHLDSCRIPT))");
        else
            makefile.write(" $(ARCHLDSCRIPT)");
        // -e sets the entry point, and -u keeps the symbol as undefined so the linker pulls it in.
        // Both are emitted only for types that use a start symbol and only when one is set.
        if(this.type.usesStartSymbol() && options.startSymbol.length() > 0)
            makefile.write(" -e " + options.startSymbol + " -u " + options.startSymbol);
        makefile.write(" $(USERLDFLAGS)", 1);

        // OCFLAGS selects S-record output for the object-copy step.
        makefile.write("OCFLAGS\t\t:= -O srec", 2);

        makefile.write("# Files", 1);

        // Generate a list of headers and source files.
        String headers = "";
        String sources = "";
        // The file lists come from the global project's program, not from this instance. Files
        // that are neither headers nor sources are left out of both lists.
        for(ProgramFiles.ProgramFile file : Globals.gProject.program.files) {
            if(file.type.equals(ProgramFiles.FileType.HEADER))
                headers += " " + file.relative;
            else if(file.type.equals(ProgramFiles.FileType.SOURCE))
                sources += " " + file.relative;
        }

        // Each name carries a leading space, so a header a.h and a source main.c give "HDRS :=
        // a.h" and "SRCS := main.c".
        makefile.write("HDRS\t\t:=" + headers, 1);
        makefile.write("SRCS\t\t:=" + sources, 1);
        // Objects are named by appending .o to the whole source name, so main.c becomes main.c.o.
        makefile.write("OBJS\t\t:= $(patsubst %, %.o, $(SRCS))", 2);

        return true;
    }

    public boolean writeMakefileTargets(Architecture arch, Makefile makefile)
    throws IOException {
        // Build targets are entirely type specific. The blank line separates them from what
        // follows.
        type.writeMakefileTargets(makefile);
        makefile.write("", 1);

        return true;
    }

    // Run commands to generate the .bin files needed for U-Boot Baremetal SD Card.
    public boolean generateUBootSDBinaries() {
        // Set to 1 when a tool prints a line containing "Error", rather than holding the tool's
        // exit status. Every earlier step returns as soon as it is non-zero, so each later step
        // starts with 0.
        int procExitVal = 0;

        Logger.info("Generating binaries for use with U-Boot Baremetal SD Card ...");

        Logger.info("Creating the user program binary (program.bin) ...");
        // Fails before running any tool when the program has no files.
        if(this.files.size() == 0) {
            Logger.info("No source files specified.", Logger.MSG_ERROR_COLOR);
            return false;
        }
        String projectDirectory = Globals.gProject.path;
        // The objcopy input and the readelf input are both this .axf name taken from the program
        // files.
        String inputFileName = this.files.getProgramFileName(".axf");

        // Get the extension to use on the executable.
        String extension = "";
        // Tool names get .exe only when the host OS name contains "windows".
        if(Globals.gHost.osName.contains("windows"))
            extension = ".exe";

        // Generate pieces of the program.bin file.
        List<String> objcpyParams = new ArrayList<String>();

        objcpyParams.add("arm-altera-eabi-objcopy" + extension);
        objcpyParams.add("--output-target=binary");
        objcpyParams.add(inputFileName);
        // Writes program.bin by joining the project path and the file name directly.
        objcpyParams.add(Globals.gProject.path + "program.bin");

        try {
            String[] objcpyParamsArray = objcpyParams.toArray(new String[objcpyParams.size()]);
            NiosIIShell shell = NiosIIShell.getShell();
            shell.executeCommand(objcpyParamsArray, true);
            Logger.info(NiosIIShell.combineCommandParts(objcpyParamsArray),
                        Logger.MSG_CMD_COLOR);

            String line;
            // Reads tool output until the end-of-output marker line or the end of the stream,
            // logging each line by its content.
            while((line = shell.stdOut.readLine()) != null) {
                if(line.equalsIgnoreCase("Intel AMP end of output")) {
                    break;
                } else if(line.contains("Error")) {
                    Logger.error(line);
                    procExitVal = 1;
                } else {
                    Logger.info(line, Logger.MSG_INFO_COLOR);
                }
            }
        } catch (Exception e) {
            // Any exception while starting the tool or reading its output aborts the whole
            // generation.
            Logger.info("Error running objcpy. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        if(procExitVal != 0) {
            Logger.error("arm-altera-eabi-objcopy terminated with return value: " + String.valueOf(procExitVal) + ".");
            Logger.error("Could not complete the objcpy operation.");
            return false;
        }

        // Generate the FPGA Programming Files for the SD Card boot process.
        // Only generate the fpga.rbf file if an sof file exists.
        String sofFileName = Globals.gProject.system.sofFilename;
        // fpga.rbf is produced only when the system has a .sof file name. The same check later
        // decides whether the script enables the FPGA.
        if(sofFileName != null && sofFileName.length() > 0) {
            Logger.info("Creating the FPGA programming file (fpga.rbf) ...");

            List<String> quartuscpfParams = new ArrayList<String>();

            quartuscpfParams.add("quartus_cpf" + extension);
            // Asks the converter for a compressed bitstream in FPP configuration mode, reading the
            // .sof and writing fpga.rbf in the project directory.
            quartuscpfParams.add("--option=\"bitstream_compression=on\"");
            quartuscpfParams.add("-c");
            quartuscpfParams.add("--configuration_mode=FPP");
            quartuscpfParams.add(sofFileName);
            quartuscpfParams.add(Globals.gProject.path + "fpga.rbf");

            try {
                String[] quartuscpfParamsArray = quartuscpfParams.toArray(new String[objcpyParams.size()]);
                NiosIIShell shell = NiosIIShell.getShell();
                shell.executeCommand(quartuscpfParamsArray, true);
                Logger.info(NiosIIShell.combineCommandParts(quartuscpfParamsArray),
                            Logger.MSG_CMD_COLOR);

                String line;
                while((line = shell.stdOut.readLine()) != null) {
                    if(line.equalsIgnoreCase("Intel AMP end of output")) {
                        break;
                    } else if(line.contains("Error")) {
                        Logger.error(line);
                        procExitVal = 1;
                    } else {
                        Logger.info(line, Logger.MSG_INFO_COLOR);
                    }
                }
            } catch (Exception e) {
                Logger.info("Error running quartus_cpf. (" + e + ")", Logger.MSG_ERROR_COLOR);
                return false;
            }

            if(procExitVal != 0) {
                Logger.error("quartus_cpf terminated with return value: " + String.valueOf(procExitVal) + ".");
                Logger.error("Could not complete the quartus_cpf operation.");
                return false;
            }
        }

        // Run arm-altera-eabi-readelf to generate the output to get the entry point.
        Logger.info("Creating the U-Boot environment setup script (setup_environment.bin) ...");

        // Both flags are set together only when a matching symbol line is parsed successfully.
        boolean symbolFound = false;
        BigInteger startAddress = null;

        List<String> readelfParams = new ArrayList<String>();

        readelfParams.add("arm-altera-eabi-readelf" + extension);
        readelfParams.add("--symbols");
        readelfParams.add(inputFileName);

        // What to use for the start symbol.
        // Default to "_start" if none is defined.
        String startSymbol = "";
        // The start symbol comes from the global project's options and falls back to "_start" when
        // it is empty.
        if(Globals.gProject.program.options != null)
            startSymbol = Globals.gProject.program.options.startSymbol;
        if(startSymbol.contentEquals(""))
            startSymbol = "_start";

        try {
            String[] readelfParamsArray = readelfParams.toArray(new String[readelfParams.size()]);
            NiosIIShell shell = NiosIIShell.getShell();
            shell.executeCommand(readelfParamsArray, true);
            Logger.info(NiosIIShell.combineCommandParts(readelfParamsArray),
                        Logger.MSG_CMD_COLOR);

            String line;
            while((line = shell.stdOut.readLine()) != null) {
                if(line.equalsIgnoreCase("Intel AMP end of output")) {
                    break;
                } else if(line.endsWith(" " + startSymbol)) {
                    // The symbol value follows the "<index>: " prefix of the readelf line.
                    int startIndex = (line.indexOf(": ", 0) + 2);
                    // A line such as "12: 00000040 0 NOTYPE GLOBAL DEFAULT 1 _start" puts
                    // startIndex just after ": " and endIndex at the next space, which yields
                    // "00000040". Only the first line ending in the symbol is used.
                    int endIndex = line.indexOf(" ", startIndex);

                    Logger.info("Entrypoint (" + startSymbol + ") address: 0x" +
                                line.substring(startIndex, endIndex));
                    // The text is parsed as base 16, so "00000040" becomes 64. A bad value throws,
                    // and the catch below turns that into a false return.
                    startAddress = new BigInteger(line.substring(startIndex, endIndex), 16);
                    symbolFound = true;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.info("Error running arm-altera-eabi-readelf. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        // If we couldn't determine the start address, stop the script here.
        if(symbolFound == false || startAddress == null) {
            // Stops here, so no script.temp or setup_environment.bin is produced without a start
            // address.
            Logger.error("Could not determine the address of the entry point (symbol: " + startSymbol + ").");
            return false;
        }

        PrintWriter writer = null;

        // Generate the script.temp file
        try {
            // A failure here is logged and stops the generation before mkimage runs.
            writer = new PrintWriter(Globals.gProject.path + "script.temp");
            // toString(16) gives lowercase hex without a 0x prefix, so 64 is written as "setenv
            // startaddr 40".
            writer.println("setenv startaddr " + startAddress.toString(16));
            if(sofFileName != null && sofFileName.length() > 0)
                writer.println("setenv bmusefpga true");
        } catch (Exception ex) {
            Logger.error("Could not write script.temp.");
            return false;
        } finally {
            // The writer is closed on success and on failure, so the file is complete before
            // mkimage reads it.
            if(writer != null)
                writer.close();
        }

        // Generate the setup_environment.bin file using mkimage. (U-Boot Script Image)
        List<String> mkImageParams = new ArrayList<String>();

        // mkimage builds an uncompressed script image named setup_environment from script.temp.
        mkImageParams.add("mkimage" + extension);
        mkImageParams.add("-T");
        mkImageParams.add("script");
        mkImageParams.add("-C");
        mkImageParams.add("none");
        mkImageParams.add("-n");
        mkImageParams.add("'setup_environment'");
        mkImageParams.add("-d");
        mkImageParams.add("script.temp");
        // Both file names are bare. This is the only step that gets its shell from getShell with
        // the project directory.
        mkImageParams.add("setup_environment.bin");

        try {
            String[] mkImageParamsArray = mkImageParams.toArray(new String[objcpyParams.size()]);
            NiosIIShell shell = NiosIIShell.getShell(projectDirectory);
            shell.executeCommand(mkImageParamsArray, true);
            Logger.info(NiosIIShell.combineCommandParts(mkImageParamsArray),
                        Logger.MSG_CMD_COLOR);

            String line;
            while((line = shell.stdOut.readLine()) != null) {
                if(line.equalsIgnoreCase("Intel AMP end of output")) {
                    break;
                } else if(line.contains("Error")) {
                    Logger.error(line);
                    procExitVal = 1;
                } else {
                    Logger.info(line, Logger.MSG_INFO_COLOR);
                }
            }
        } catch (Exception e) {
            Logger.info("Error running mkimage. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        if(procExitVal != 0) {
            Logger.error("mkimage terminated with return value: " + String.valueOf(procExitVal) + ".");
            Logger.error("Could not complete the mkimage operation.");
            // A failure here leaves script.temp in place, because the deletion below is skipped.
            return false;
        }

        // Delete the script.temp file
        File scriptTempFile = new File(Globals.gProject.path + "script.temp");
        try {
            // File.delete reports failure by returning false, which is ignored here. The warning
            // appears only if an exception is thrown.
            scriptTempFile.delete();
        } catch (Exception e) {
            Logger.warning("Could not delete script.temp");
        }

        Logger.info("\nFinished generating binaries for U-Boot Baremetal SD Card.", Logger.MSG_INFO_COLOR);

        return true;
    }

    // Convert the program to a HEX file for initializing memory.
    public boolean convertProgToHex() {
        // Turns the program's .elf into a HEX file covering the .text section, for initializing
        // on-chip memory. It fails early on an empty file set or when .text is mapped to another
        // kind of memory.
        Logger.info("Converting program to a HEX file ...");

        if(this.files.size() == 0) {
            Logger.info("No source files specified.", Logger.MSG_ERROR_COLOR);
            return false;
        }

        // Get the extension to use on the executable.
        String extension = "";
        if(Globals.gHost.osName.contains("windows"))
            extension = ".exe";

        List<String> elf2hexParams = new ArrayList<String>();

        // Make sure we use the QUARTUS_BINDIR environment variable.
        elf2hexParams.add("export");
        // The export and the trailing semicolon form a separate shell command that sets the
        // bin-directory variable from the root-directory variable before elf2hex runs.
        elf2hexParams.add("QUARTUS_BINDIR=${QUARTUS_ROOTDIR}/bin;");
        elf2hexParams.add("elf2hex" + extension);

        // Get the start and end address of .text.
        LinkerSection textSection = this.linkerSections.get(".text");
        // The .text section must exist and have both addresses, since they are read without
        // checks.
        long textSectionStart = textSection.baseAddress.longValue();
        long textSectionEnd = textSection.endAddress.longValue();

        // The range passed to elf2hex is the .text base and end written as eight hex digits, with
        // a 32-bit word width.
        elf2hexParams.add("--base=0x" + Util.longToHex(textSectionStart,8));
        elf2hexParams.add("--end=0x" + Util.longToHex(textSectionEnd,8));
        elf2hexParams.add("--width=32");

        String projectDirectory = Globals.gProject.path;
        // The default output name has no project directory in front of it, while the input name
        // does.
        String outputFileName = this.files.getProgramFileName(".hex");
        String inputFileName = projectDirectory + this.files.getProgramFileName(".elf");

        // Check to see if the component needs to have its memory initialized.
        if(textSection.memoryConnection.getSlaveInterface().getComponent().getClass() !=
           OnchipMemoryComponent.class) {
            // The check compares exact classes, so only OnchipMemoryComponent itself passes and
            // subclasses are rejected.
            Logger.info("Conversion failed: Current memory device cannot be initialized.",
                        Logger.MSG_ERROR_COLOR);
            return false;
        }

        // If a Memory Initialization File is defined, name the output after it.
        String memoryInitFile = ((OnchipMemoryComponent)textSection.memoryConnection.getSlaveInterface().getComponent()).getMemoryInitializationFileName();
        // When the memory names an initialization file, the HEX output takes that file's base name
        // inside the project directory.
        if(memoryInitFile != null && memoryInitFile.length() > 0) {
            // Get just the name of the file
            int lastSlash = memoryInitFile.lastIndexOf('/');
            // Keeps the part after the last slash and drops the last extension, so "mem/init.hex"
            // becomes "init". A name without a slash is kept whole.
            memoryInitFile = memoryInitFile.substring(lastSlash + 1);
            int lastDot = memoryInitFile.lastIndexOf('.');
            if(lastDot >= 0)
                memoryInitFile = memoryInitFile.substring(0, lastDot);

            // If the file begins with FILENAME, replace that with the system name.
            if(memoryInitFile. startsWith("$${FILENAME}")) {
                // Drops everything up to the first closing brace and puts the system file's base
                // name in front. For example, "$${FILENAME}_ram" with system "/work/sys.sopcinfo"
                // becomes "sys_ram". The system file name must contain a dot after its last slash.
                int endOfFirstCB = memoryInitFile.indexOf('}');
                memoryInitFile = memoryInitFile.substring(endOfFirstCB + 1);

                String systemName = Globals.gProject.system.systemInfo.getSystemFilename();
                lastDot = systemName.lastIndexOf('.');
                lastSlash = systemName.lastIndexOf('/');
                memoryInitFile = systemName.substring(lastSlash + 1, lastDot) + memoryInitFile;
            }

            outputFileName = projectDirectory + memoryInitFile + ".hex";
            // The joined path is passed through standardizePath before it is used as the elf2hex
            // output.
            outputFileName = Util.standardizePath(outputFileName, true);
        }

        elf2hexParams.add("--input=" + inputFileName);
        elf2hexParams.add("--output=" + outputFileName);

        boolean errorFound = false;

        try {
            String[] elf2hexParamsArray = elf2hexParams.toArray(new String[elf2hexParams.size()]);
            NiosIIShell shell = NiosIIShell.getShell();
            shell.executeCommand(elf2hexParamsArray, true);
            Logger.info(NiosIIShell.combineCommandParts(elf2hexParamsArray),
                        Logger.MSG_CMD_COLOR);

            String line;
            Matcher m;

            // Output lines are classified with the shared compiler patterns. An assembler or
            // compiler message counts as an error unless its captured severity is "warning".
            // Linker errors also count, and known assembler notices are dropped.
            while((line = shell.stdOut.readLine()) != null) {
                if(line.equalsIgnoreCase("Intel AMP end of output")) {
                    break;
                } else if ((m = ProgramTypeHasFiles.GCC_AS_WARN_ERROR.matcher(line)).matches()) {
                    Color color;
                    String type = m.group(1);
                    if(type == null || !type.equalsIgnoreCase("warning")){
                        color = Logger.MSG_ERROR_COLOR;
                        errorFound = true;
                    } else {
                        color = Logger.MSG_WARNING_COLOR;
                    }
                    Logger.info(line, color);
                } else if(ProgramTypeHasFiles.GCC_LD_ERROR.matcher(line).matches()) {
                    Logger.info(line, Logger.MSG_ERROR_COLOR);
                    errorFound = true;
                } else if(ProgramTypeHasFiles.AS_MESSAGES.matcher(line).matches()) {
                	// Ignore these messages.
                } else {
                    Logger.info(line, Logger.MSG_INFO_COLOR);
                }
            }
        } catch (Exception e) {
            Logger.info("Error running elf2hex. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        // Any error line fails the conversion, even though elf2hex ran to completion.
        if(errorFound) {
            Logger.info("Conversion failed.", Logger.MSG_ERROR_COLOR);
            return false;
        }

        Logger.info("Converting program to a HEX file complete.", Logger.MSG_INFO_COLOR);

        return true;
    }
}
