package monitor.project.program.types;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptionsType;

/**
 * A program type that uses the BSP C runtime package.
 */
public abstract class ProgramTypeBSP
        extends ProgramTypeHasOptions
{
    /** The program type name. */
    public static final String NAME = "Program with Device Driver Support";

    /** The textual description of this program type. */
    public static final String DESCRIPTION = "Lets you specify a program written in the C, C++, and/or assembly " +
            "languages, with support for device drivers. Such a program makes use of the Nios II software build " +
            "tools to generate a board support package (BSP) for the currently-selected system, and a series of " +
            "makefiles that are then used to compile the program. The Intel FPGA Monitor Program automates this " +
            "whole process, but allows the user to specify a custom Tcl script if advanced customization is " +
            "required.";

    /** The file format text of this program type. */
    public static final String FILE_EXTENSION_TEXT = "C, C++, and Assembly files (*.c, *.cpp, *.cxx, *.cc, *.s, *.S)";

    /** The non-period-appended file extensions associated with this program type. */
    public static final String[] FILE_EXTENSIONS = {"c", "cpp", "cxx", "cc", "s", "S"};

    /** The name of the file used to contain the MD5 hash of the system info. If any changes are made to the
     * system, then the BSP software package should be regenerated. */
    public static final String BSP_HASH_FILENAME = "Monitor_Program_SOPCINFO_Hash";

    /**
     * These match a Tcl line such as "set_setting hal.make.bsp_cflags_optimization -O2". A match
     * needs at least 3 whitespace-separated tokens, and -O1 is used when no valid level is found.
     */
    private static final String TCL_SET_SETTING = "set_setting";
    private static final String TCL_HAL_CFLAG_OPT_LEVEL = "hal.make.bsp_cflags_optimization";
    private static final int TCL_MIN_TOKEN_COUNT_OPT_LEVEL = 3;
    private static final String TCL_DEFAULT_OPT_LEVEL = "-O1";

    //===================================================================================================================
    // Basics
    //===================================================================================================================

    /**
     * Create a new program type object for a BSP program.
     */
    protected ProgramTypeBSP(ProgramOptionsType optionsType)
    {
        super(NAME, DESCRIPTION, optionsType);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFileExtensionText()
    {
        return FILE_EXTENSION_TEXT;
    }

    @Override
    public String[] getFileExtensions()
    {
        return FILE_EXTENSIONS;
    }

    @Override
    public boolean usesBSPTclFile()
    {
        return true;
    }

    @Override
    public final boolean writeMakefileTargets(Makefile makefile)
            throws IOException
    {
        // The file names are read before the parent writes its targets, and they are reused by the
        // clean target.
        String elfFileName = getELFFileName();
        String srecFileName = getSRECFileName();

        // The parent's targets come first, and then a blank line separates them from the BSP
        // targets.
        super.writeMakefileTargets(makefile);

        makefile.write("", 1);

        // The BSP generation target.
        makefile.write(Makefile.Targets.GENERATE_BSP + ": BSP/settings.bsp", 2);

        // Write out the program ELF file target.
        makefile.write(elfFileName + ": makefile BSP/settings.bsp", 1);
        // The ELF target depends on both the generated makefile and the BSP settings, so either
        // one is rebuilt before the inner make runs.
        makefile.write("\tmake", 2);

        // Generate the BSP
        makefile.write("BSP/settings.bsp: ", 1);
        // The writes from here through the CPU name build a single nios2-bsp command line.
        makefile.write("\tnios2-bsp HAL BSP \"");
        String sopcFileName = Globals.gProject.system.systemInfo.getSystemFilename();
        makefile.write(sopcFileName + "\"");
        
        boolean cpp = false;

        ProgramFiles files = Globals.gProject.program.files;

        for (ProgramFiles.ProgramFile file : files) {        
        	// The first file ending in .cpp, .cxx or .cc turns on C++ support. Names without a dot
        	// are skipped. The match is case-sensitive, so "main.CPP" does not count.
        	int lastDot = file.name.lastIndexOf('.');
            if (lastDot > -1) {
            	String ext = (file.name.substring(lastDot)).trim();	
            	if (ext.equals(".cpp") || ext.equals(".cxx") || ext.equals(".cc")) {
            		cpp = true;
            		break;
            	}
            } else
            	continue;	
        }
        
        makefile.write(" --set");
        makefile.write(" hal.enable_c_plus_plus ");
        makefile.write(String.valueOf(cpp));
        makefile.write(" --set");
        makefile.write(" hal.make.bsp_cflags_optimization ");
        // The BSP itself always uses the default level. Only the application flags below take
        // their level from the Tcl script.
        makefile.write((String)TCL_DEFAULT_OPT_LEVEL);
        
        String tclFileName = Globals.gProject.program.options.bspTclFileName;

        // A script path that is set but does not point to a file is silently left out.
        if (tclFileName != null && Util.isFile(tclFileName)) {
            makefile.write(" --script ");
            makefile.write("\"" + tclFileName + "\"");
        } 
        makefile.write(" --cpu-name ");
        makefile.write(Globals.gProject.system.cpu.getName(), 1);
        makefile.write("", 1);

        // The makefile target, generated by nios2-app-generate-makefile.
        String extension = "";        
        // The .exe suffix is added only when osName contains lower-case "windows".
        if (HostMachineInfo.osName.contains("windows")) {
            extension = ".exe";
        }        
        
        makefile.write("makefile: ", 1);      
        makefile.write("\tnios2-app-generate-makefile" + extension);
        makefile.write(" --bsp-dir ");
        makefile.write(getBSPDirectoryName());
        makefile.write(" --set");
        makefile.write(" OBJDUMP_INCLUDE_SOURCE");
        makefile.write(" 1");
        makefile.write(" --set");
        makefile.write(" APP_CFLAGS_OPTIMIZATION ");
        // The application optimization comes from the user's Tcl script and falls back to -O1.
        makefile.write((String) readOptimizationLevelFromTclScript());
        makefile.write(" --elf-name");
        makefile.write(" \"" + Globals.gProject.program.files.getProgramFileName(".elf") + "\"");
        

        makefile.write(" --src-files");
        // Only SOURCE files go to the makefile generator, each quoted to allow spaces.
        for (ProgramFiles.ProgramFile file : Globals.gProject.program.files) {
            if (file.type == ProgramFiles.FileType.SOURCE) {
                makefile.write(" \"" + file.relative + "\"");
            }
        }

        makefile.write("", 2);

        // The clean target.
        makefile.write(Makefile.Targets.CLEAN + ":", 1);
        // The wildcard is empty when ./Makefile is missing, so "make clean_all" runs only if the
        // generated makefile exists.
        makefile.write("ifneq (,$(wildcard ./Makefile))", 1);
        makefile.write("\tmake clean_all", 1);
        makefile.write("endif", 1);
        makefile.write("\t$(RM) makefile", 1);
        makefile.write("\t$(RM) " + elfFileName + " " + srecFileName, 1);
        makefile.write("\t$(RM) -rf BSP/", 1);

        return true;
    }


    /**
     * Compiles the program using the makefile targets via a {@link NiosIIShell}.
     */
    @Override
    protected boolean makefileCompile(boolean clean)
    {
        // The non-short-circuit | always evaluates the hash check. Either condition forces a
        // clean, BSP generation and a fresh hash file.
        if (clean | generateBSPRequired()) {

            // Always clean and rebuild the BSP.
            Makefile.make(Makefile.Targets.CLEAN, true);
            Makefile.make(Makefile.Targets.GENERATE_BSP, true);

            // Create the BSP hash file.
            createMD5File();
        }

        // Clean has already been run in the above step.
        return super.makefileCompile(false);
    }


    /**
     * Any write failure is ignored. A missing hash file later makes generateBSPRequired report
     * that regeneration is needed.
     */
    private void createMD5File()
    {
        String bspHash = Util.computeFileMD5(getSopcinfoFileName());
        String fileName = Util.standardizePath(Globals.gProject.path + getBSPDirectoryName() + BSP_HASH_FILENAME, true);

        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(fileName));
            out.println(bspHash);

        } catch (IOException e) {
            // Ignored.
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }


    public String getBSPDirectoryName()
    {
        return Util.standardizePath("BSP", false);
    }


    /**
     * The system file's name with its last extension replaced by ".sopcinfo". The extension is
     * replaced only when it follows the last '/'. For example, "sys/top.qsys" becomes
     * "sys/top.sopcinfo", and "my.dir/top" becomes "my.dir/top.sopcinfo".
     */
    private String getSopcinfoFileName()
    {
        String sopcFileName = Globals.gProject.system.systemInfo.getSystemFilename();
        int lastDot = sopcFileName.lastIndexOf('.');
        int lastSlash = sopcFileName.lastIndexOf('/');
        if (lastDot > lastSlash) {
            sopcFileName = sopcFileName.substring(0, lastDot);
        }
        return sopcFileName + ".sopcinfo";
    }


    /**
     * @return <code>true</code> if the BSP needs to be generated, or
     * <code>false</code> if it does not.
     */
    private boolean generateBSPRequired()
    {
        String projectDirectory = Globals.gProject.path;

        // Need to regenerate the BSP if the "settings.bsp" doesn't exist in the BSP folder.
        if (!Util.isFile(Util.standardizePath(projectDirectory + getBSPDirectoryName() + "settings.bsp", true))) {
            return true;
        }

        // Need to regenerate the BSP if the .sopcinfo file can't be found (to compute the hash of it).
        String sopcFileName = getSopcinfoFileName();
        if (!Util.isFile(sopcFileName)) {
            return true;
        }
        // Now check if the hash file exists. If the file does not exist, then the BSP hasn't been generated yet.
        String hashFileName = Util.standardizePath(projectDirectory + getBSPDirectoryName() + BSP_HASH_FILENAME, true);
        if (!Util.isFile(hashFileName)) {
            return true;
        }

        // If the hash of the systeminfo file hasn't changed, then the BSP hasn't changed.
        String sopcinfoHash = Util.computeFileMD5(sopcFileName);
        // If the file cannot be hashed, regenerate rather than trust the old BSP.
        if (sopcinfoHash == null) {
            return true;
        } else {
            BufferedReader in = null;
            boolean regenerateBSP = false;
            try {
                in = new BufferedReader(new FileReader(hashFileName));
                // Only the first line is compared. An empty hash file gives null, which never
                // equals the hash, so it also triggers regeneration, as does a read error.
                String line = in.readLine();
                if (!sopcinfoHash.equals(line)) {
                    regenerateBSP = true;
                }
            } catch (IOException e) {
                regenerateBSP = true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // Ignored.
                    }
                }
            }

            return regenerateBSP;
        }
    }


    /**
     * (Re)generates the board support package (BSP) for this program.
     * This method <em>should</em> only be called when the SOPC Builder file in
     * {@link Globals#gProject} has changed.
     */
    public boolean generateBSP()
    {
        // Tell the user what is going on.
        Logger.info("Generating board support package (BSP)...");

        // Create the array of commands.
        String nios2_bsp = "nios2-bsp";
        List<String> bspBuildCmd = new ArrayList<>();
        bspBuildCmd.add(nios2_bsp);
        bspBuildCmd.add("HAL");
        String projectDirectory = Globals.gProject.path;
        String systemInfoFileName = Globals.gProject.system.systemInfo.getSystemFilename();
        String sopcFileName = systemInfoFileName;
        int lastDot = sopcFileName.lastIndexOf('.');
        // The extension is replaced the same way as in getSopcinfoFileName, but the separator used
        // here is the platform one.
        int lastSlash = sopcFileName.lastIndexOf(File.separatorChar);
        if (lastDot > lastSlash) {
            sopcFileName = sopcFileName.substring(0, lastDot);
        }
        sopcFileName = sopcFileName + ".sopcinfo";

        // Output the BSP directory name.
        bspBuildCmd.add("\"" + projectDirectory + getBSPDirectoryName() + "\"");

        // Without the .sopcinfo file, no command is run and no hash is written.
        if (Util.isFile(sopcFileName)) {
            bspBuildCmd.add("\"" + sopcFileName + "\"");
        } else {
            Logger.error("ERROR: Cannot find the .sopcinfo file in the system directory. " +
                    "Re-generate the SOPC Builder system using Quartus II 8.0 or later.");
            return false;            
        }
        

        boolean cpp = false;

        ProgramFiles files = Globals.gProject.program.files;

        for (ProgramFiles.ProgramFile file : files) {    
        	lastDot = file.name.lastIndexOf('.');
            if (lastDot > -1) {
            	String ext = (file.name.substring(lastDot)).trim();	
            	if (ext.equals(".cpp") || ext.equals(".cxx") || ext.equals(".cc")) {
            		cpp = true;
            		break;
            	}
            } else
            	continue;	
        }
        


        bspBuildCmd.add("--set");
        bspBuildCmd.add("hal.enable_c_plus_plus");
        bspBuildCmd.add(String.valueOf(cpp));
        bspBuildCmd.add("--set");
        bspBuildCmd.add("hal.make.bsp_cflags_optimization");
        bspBuildCmd.add((String)TCL_DEFAULT_OPT_LEVEL);


        String tclFileName = Globals.gProject.program.options.bspTclFileName;

        if (tclFileName != null && Util.isFile(tclFileName)) {
            bspBuildCmd.add("--script");
            bspBuildCmd.add("\"" + tclFileName + "\"");
        } 

        bspBuildCmd.add("--cpu-name");
        bspBuildCmd.add(Globals.gProject.system.cpu.getName());

        String[] bspBuildCmdArray = bspBuildCmd.toArray(new String[0]);

        try {
            // Create a shell.
            NiosIIShell shell = NiosIIShell.getShell();

            // Run the BSP command and keep track of what it does.
            shell.executeCommand(bspBuildCmdArray, true);
            // Log the command output until the end marker, stopping at the first error.
            String line;
            // Reading stops at the end marker or at end of stream. Because && binds tighter than
            // ||, a line starting with "nios2-bsp" fails only if it also ends with "failed". The
            // first error line aborts with false, before the hash file is written.
            while ((line = shell.stdOut.readLine()) != null && !line.startsWith("Intel AMP end of output")) {
                if (line.startsWith("ERROR") ||
                        line.startsWith("Warning") ||
                        line.startsWith("nios2-bsp") && line.endsWith("failed") ||
                        line.startsWith("/usr/bin/bash") && line.endsWith("command not found")) {
                    Logger.info(line, Logger.MSG_ERROR_COLOR);
                    return false;
                } else {
                    Logger.info(line, Logger.MSG_INFO_COLOR);
                }
            }

        } catch (IOException e) {
            Logger.info("Error generating board support package (BSP). (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        // Create the BSP hash file.
        String bspHash = Util.computeFileMD5(sopcFileName);
        String fileName = Util.standardizePath(projectDirectory + getBSPDirectoryName() + BSP_HASH_FILENAME, true);

        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(fileName));
            out.println(bspHash);

        } catch (IOException e) {
            // Ignored.
        } finally {
            if (out != null) {
                out.close();
            }
        }

        // Remove any ELF file left over from a previous build.
        String elfFile = getELFFilePath();
        // An ELF or SREC file left from an earlier build is deleted so that the program is rebuilt
        // against the new BSP. A failed delete is ignored.
        if (elfFile != null && elfFile.length() > 0) {
            new File(elfFile).delete();
        }

        // The SREC file may also exist from a previous run. Get rid of it.
        String srecFile = getSRECFilePath();
        if (srecFile != null && srecFile.length() > 0) {
            new File(srecFile).delete();
        }

        Logger.info("Generating board support package (BSP) complete.", Logger.MSG_INFO_COLOR);
        return true;
    }

    
    /**
     * The first set_setting line for the optimization key decides the result, and later ones are
     * ignored. "-O2" is returned as is, while "-Os" or "-O4" gives -O1. A missing file or any
     * exception also gives -O1.
     */
    private String readOptimizationLevelFromTclScript() {
        String tclScriptPath = Globals.gProject.program.options.bspTclFileName;
        if(tclScriptPath != null) {
            File tclFile = new File(tclScriptPath);
            if(tclFile.exists() && tclFile.isFile()){
                try (BufferedReader reader = new BufferedReader(new FileReader(tclFile))) {
                    String line;
                    while((line = reader.readLine()) != null) {
                        String[] list = line.trim().split("\\s+");
                        if (list != null && list.length >= TCL_MIN_TOKEN_COUNT_OPT_LEVEL
                                && list[0].equals(ProgramTypeBSP.TCL_SET_SETTING)
                                && list[1].equals(ProgramTypeBSP.TCL_HAL_CFLAG_OPT_LEVEL)) {
                            if(list[2].matches("-O[0-3]")) {
                                // Check if this is a valid optimization token which can be passed on in a nios2-*
                                // command invocation.
                                return list[2];
                            }
                            return TCL_DEFAULT_OPT_LEVEL;
                        }
                    }
                } catch (Exception ex) {
                    // In case there is an exception opening or reading from the file, just return default.
                }
            }
        }
        return TCL_DEFAULT_OPT_LEVEL;           
    }
    

    @Override
    public Objdump getObjectDump()
    {
        return new CObjdump(Globals.gProject.arch, getELFFilePath());
    }
}
