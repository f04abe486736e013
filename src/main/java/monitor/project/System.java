/*
 * Holds one immutable hardware-system setup: an optional sample system, the parsed system info,
 * the SOF file, the preloader, the JTAG cable, the chosen processor, the reset flag and the
 * terminal connection. Instances come from configured defaults, from a project XML element parsed
 * through SystemAMPInfo, or from a sample system's own System. The update methods return this when
 * nothing changed and otherwise build a new instance, so callers must keep the returned object.
 * save writes the same XML tags the XML constructor reads back, and writeMakefileTargets emits
 * recipes that reference the macros writeMakefileMacros defines.
 */
package monitor.project;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.Makefile.Macros;
import monitor.globals.Makefile.Targets;
import monitor.globals.Preloaders;
import monitor.globals.Preloaders.Preloader;
import monitor.globals.samples.SampleSystem;
import monitor.host.NiosIIShell;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemInfo;
import monitor.systeminfo.TerminalComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inside this class the simple name System means this type, not java.lang.System, because a type
 * declared in the compilation unit shadows the implicit java.lang import.
 */
public final class System
{
    /**
     * Null unless the setup was taken from a sample; when set, save stores only its title in place
     * of file paths.
     */
    public final SampleSystem sampleSystem;
    public final SystemInfo systemInfo;
    public final String sofFilename;
    public final Preloader preloader;
    public final String cableName;
    /**
     * Resolved by name from systemInfo, so it stays null whenever systemInfo is null.
     */
    public final ProcessorComponent cpu;
    public final boolean resetProcessorDuringLoad;
    /**
     * The XML constructor keeps a connection only when its slave component is a TerminalComponent.
     */
    public final SystemComponentInterfaceConnection terminalConnection;

    /*———————————————————————————————————————————————————————————————————————*/
    public static System CreateDefault(Architecture arch)
    {
        // A null architecture skips the sample lookup and goes straight to the preloader-only
        // default.
        if (arch == null)
            return CreateDefault();
        String sampleSystemDisplayTitle = Globals.gDefaults.getDefault("system");
        // The sample is looked up by its display title for the given architecture; when found, its
        // own preloader is reused.
        SampleSystem sampleSystem = Globals.gSampleStore.getSampleSystemByDisplayTitle(sampleSystemDisplayTitle, arch);
        if (sampleSystem != null)
            return new System(sampleSystem, sampleSystem.system.preloader);
        return CreateDefault();
    }

    private static System CreateDefault()
    {
        // The default preloader is stored by board name, so it is resolved through
        // getPreloaderByBoard.
        String preloaderName = Globals.gDefaults.getDefault("preloader");
        Preloader preloader = Globals.gPreloaders.getPreloaderByBoard(preloaderName);
        return CreateDefault(preloader);
    }

    private static System CreateDefault(Preloader preloader)
    {
        // The cast selects the SystemInfo overload, since a bare null would match both that one
        // and the String one. With null system info the result reports isValid() as false, and the
        // CPU reset flag defaults to true.
        return new System((SystemInfo)null, "", preloader, "", null, true, null);
    }

    /*———————————————————————————————————————————————————————————————————————*/
    public System(org.w3c.dom.Element parent, double amp_file_version)
        throws AMPFileSerializeException
    {
        Element elemSystem = Util.XMLGetElementByTag(parent, "system");
        SystemAMPInfo ampInfo = new SystemAMPInfo(elemSystem, amp_file_version);

        // A matching sample title takes precedence over any system_info path in the file.
        sampleSystem = Globals.gSampleStore.getSampleSystemByTitle(ampInfo.title);

        if (sampleSystem != null)
        {
            systemInfo = sampleSystem.system.systemInfo;
        }
        else if (ampInfo.infoFN != null)
        {
            systemInfo = SystemInfo.createNewSystemInfo(ampInfo.infoFN);
        }
        else
            systemInfo = null;

        // The file's SOF path overrides the sample's whenever it is present, even if it is an
        // empty string; the sample's SOF is used only when the tag yields null.
        if (ampInfo.sofFN == null && sampleSystem != null)
            sofFilename = sampleSystem.system.sofFilename;
        else
            sofFilename = ampInfo.sofFN;

        // A missing board entry maps to NO_PRELOADER rather than to a lookup.
        if (ampInfo.plName != null)
            preloader = Globals.gPreloaders.getPreloaderByBoard(ampInfo.plName);
        else
            preloader = Preloaders.NO_PRELOADER;

        // The literal text "null" (any case) is what save writes for a missing cable, so it is
        // mapped back to null here.
        if (ampInfo.cbName != null && !ampInfo.cbName.equalsIgnoreCase("null"))
            cableName = ampInfo.cbName;
        else
            cableName = null;

        if (systemInfo != null)
            cpu = systemInfo.getProcessorComponentByName(ampInfo.cpuName);
        else
            cpu = null;

        // A missing entry defaults to true; any other text than "true" (ignoring case), for
        // example "yes", gives false.
        if (ampInfo.cpuReset != null)
            resetProcessorDuringLoad = ampInfo.cpuReset.equalsIgnoreCase("true");
        else
            resetProcessorDuringLoad = true;

        SystemComponentInterfaceConnection tmpTerminal = null;

        // The terminal is looked up by slave name among the processor's data-section memory
        // connections, so without a processor there is no terminal.
        if (cpu != null)
            tmpTerminal = cpu.getDataSectionMemoryConnectionBySlaveName(ampInfo.terminal);

        // A connection whose slave is not a terminal component is dropped, leaving the field null.
        if (tmpTerminal != null && !(tmpTerminal.getSlaveInterface().getComponent() instanceof TerminalComponent))
            tmpTerminal = null;

        terminalConnection = tmpTerminal;
    }

    /*———————————————————————————————————————————————————————————————————————*/
    private System(SampleSystem sampleSystem, Preloader preloader)
    {
        // Copies every field from the sample's own System except the preloader, so a sample can be
        // paired with a different preloader.
        this.sampleSystem = sampleSystem;
        systemInfo = sampleSystem.system.systemInfo;
        sofFilename = sampleSystem.system.sofFilename;
        this.preloader = preloader;
        cableName = sampleSystem.system.cableName;
        cpu = sampleSystem.system.cpu;
        resetProcessorDuringLoad = sampleSystem.system.resetProcessorDuringLoad;
        terminalConnection = sampleSystem.system.terminalConnection;
    }

    private System(String sysInfoFilename, String sof, Preloader preloader, String cableName,
                   ProcessorComponent cpu, boolean resetCPU, SystemComponentInterfaceConnection terminal)
    {
        // Loads a fresh SystemInfo from the given file before delegating.
        this(SystemInfo.createNewSystemInfo(sysInfoFilename), sof, preloader, cableName, cpu, resetCPU, terminal);
    }

    private System(SystemInfo systemInfo, String sof, Preloader preloader, String cableName,
                   ProcessorComponent cpu, boolean resetCPU, SystemComponentInterfaceConnection terminal)
    {
        // Delegates with a null sample system, so setups built through this path are saved by file
        // paths.
        this(null, systemInfo, sof, preloader, cableName, cpu, resetCPU, terminal);
    }


    private System(SampleSystem sampleSystem, SystemInfo systemInfo, String sof, Preloader preloader, String cableName,
                   ProcessorComponent cpu, boolean resetCPU, SystemComponentInterfaceConnection terminal)
    {
        this.sampleSystem = sampleSystem;
        this.systemInfo = systemInfo;
        this.sofFilename = sof;
        this.preloader = preloader;
        this.cableName = cableName;
        this.cpu = cpu;
        this.resetProcessorDuringLoad = resetCPU;
        this.terminalConnection = terminal;
    }

    /** Returns the current system info if it matches the file, otherwise loads it from the file.
     */
    public SystemInfo getSystemInfo(String sysInfoFilename)
    {
        // On a match the held object is returned; otherwise a new SystemInfo is loaded on every
        // call, and it is not stored in this immutable object.
        if (systemInfo != null && systemInfo.equals(sysInfoFilename))
            return systemInfo;
        return SystemInfo.createNewSystemInfo(sysInfoFilename);
    }

    /*———————————————————————————————————————————————————————————————————————*/
    public boolean isValid()
    {
        // Validity depends only on having system info, which is absent for the preloader-only
        // default or when no sample or system_info entry was found.
        if (systemInfo == null)
            return false;
        return true;
    }


    /*———————————————————————————————————————————————————————————————————————*/
    public boolean writeMakefileMacros(Makefile makefile) throws IOException
    {
        // Program names get ".exe" only when the host OS name contains "windows".
        String extension = "";
        if (Globals.gHost.osName.contains("windows"))
        {
            extension = ".exe";
        }

        // Write programs
        makefile.write("# Programs", 1);
        // Quartus programmer
        makefile.writeDef(Macros.SYS_PROG_QP_PROGRAMMER);
        makefile.write("quartus_pgm"+extension, 1);
        // Quartus HPS interface
        makefile.writeDef(Macros.SYS_PROG_QP_HPS);
        makefile.write("quartus_hps"+extension, 1);
        // System console
        makefile.writeDef(Macros.SYS_PROG_SYSTEM_CONSOLE);
        makefile.write("system-console"+extension, 1);
        // GDB Server
        makefile.writeDef(Macros.SYS_PROG_NII_GDB_SERVER);
        makefile.write("nios2-gdb-server"+extension, 1);
        makefile.write("", 1);

        // Write flags
        makefile.write("# Flags", 1);
        // Cable:
        makefile.writeDef(Macros.SYS_FLAG_CABLE);
        makefile.write("-c \""+cableName+"\"", 1);
        // sub USB cable: -c "USB-Blaster [USB-0]" or equiv. -> "USB-0"
        String usb = cableName == null ? "null" : cableName;
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(usb);
        if (matcher.find())
            usb = matcher.group(1);
        makefile.writeDef(Macros.SYS_FLAG_USB);
        makefile.write("\""+usb+"\"", 1);
        // Additional flags
        makefile.writeDef(Macros.SYS_FLAG_JTAG_INST);
        makefile.write("--instance", 1);
        makefile.writeDef(Macros.SYS_FLAG_NII_HALT);
        makefile.write("--stop", 1);

        makefile.write("", 1);
        makefile.write("# Files", 1);
        // SOF File
        makefile.writeDef(Macros.SYS_FILE_SOF);
        makefile.write("\""+sofFilename+"\"", 1);
        // JTAG master check
        makefile.writeDef(Macros.SYS_SCRIPT_JTAG_ID);
        // The TCL check script is resolved under the monitor root directory and passed through the
        // shell path processing before quoting.
        makefile.write("--script=\""+ NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir("bin/jtag_instance_check.tcl", true))+"\"", 1);
        // Preloader
        makefile.writeDef(Macros.SYS_FILE_ARM_PL);
        // The preloader path and load address come straight from the chosen Preloader, so
        // NO_PRELOADER supplies whatever values it holds.
        makefile.write("--preloader \""+preloader.filepath+"\"", 1);
        makefile.writeDef(Macros.SYS_FLAG_ARM_PL_ADDR);
        makefile.write("--preloaderaddr "+preloader.address, 1);
        makefile.write("", 1);
        return true;
    }

    /*———————————————————————————————————————————————————————————————————————*/
    public boolean writeMakefileTargets(Makefile makefile) throws IOException
    {
        // Detect devices
        makefile.writeDef(Targets.DETECT_DEVICES);
        makefile.writeAccess(Macros.SYS_PROG_QP_PROGRAMMER);
        makefile.writeAccess(Macros.SYS_FLAG_CABLE);
        // quartus_pgm with --auto lists the devices found on the JTAG chain of the selected cable.
        makefile.write("--auto", 2);

        // Upload and run preloader code through GDB.
        makefile.writeDef(Targets.ARM_RUN_PRELOADER);
        makefile.writeAccess(Macros.SYS_PROG_QP_HPS);
        makefile.writeAccess(Macros.SYS_FLAG_CABLE);
        // quartus_hps is started as a GDB server whose port comes from the gdb-port macro, with
        // the preloader file and address appended.
        makefile.write("-o GDBSERVER -gdbport0 ");
        makefile.writeAccess(Macros.SYS_ARG_GDB_PORT);
        makefile.writeAccess(Macros.SYS_FILE_ARM_PL);
        makefile.writeAccess(Macros.SYS_FLAG_ARM_PL_ADDR);
        makefile.write("", 2);

        // Load .sof file into FPGA
        makefile.writeDef(Targets.DOWNLOAD_SYSTEM);
        makefile.writeAccess(Macros.SYS_PROG_QP_PROGRAMMER);
        makefile.writeAccess(Macros.SYS_FLAG_CABLE);
        // The Java string yields P\; in the makefile, so the shell passes the semicolon as part of
        // the argument instead of ending the command; the operation reads P;<sof>@<jtag index>,
        // programming the SOF into the device at that chain index.
        makefile.write("-m jtag -o P\\;");
        makefile.writeAccess(Macros.SYS_FILE_SOF, "");
        makefile.write("@");
        makefile.writeAccess(Macros.SYS_ARG_JTAG_INDEX);
        makefile.write("", 2);

        // Check JTAG master
        makefile.writeDef(Targets.CHECK_JTAG_ID);
        // System console runs the JTAG instance check script for the USB cable id and SOF file.
        makefile.writeAccess(Macros.SYS_PROG_SYSTEM_CONSOLE);
        makefile.writeAccess(Macros.SYS_SCRIPT_JTAG_ID);
        makefile.writeAccess(Macros.SYS_FLAG_USB);
        makefile.writeAccess(Macros.SYS_FILE_SOF);
        makefile.write("", 2);

        // Halt the Nios II
        makefile.writeDef(Targets.HALT_NII);
        // nios2-gdb-server with --instance and --stop halts the Nios II processor at the selected
        // JTAG index.
        makefile.writeAccess(Macros.SYS_PROG_NII_GDB_SERVER);
        makefile.writeAccess(Macros.SYS_FLAG_CABLE);
        makefile.writeAccess(Macros.SYS_FLAG_JTAG_INST);
        makefile.writeAccess(Macros.SYS_ARG_JTAG_INDEX);
        makefile.writeAccess(Macros.SYS_FLAG_NII_HALT);
        makefile.write("", 2);

        return true;
    }

    /*———————————————————————————————————————————————————————————————————————*/
    public System save(org.w3c.dom.Document doc, org.w3c.dom.Element parent)
    {
        // A sample-based setup stores only the sample title; any other setup stores its file paths
        // and so requires non-null systemInfo.
        Element elemSystem = (Element)parent.appendChild(doc.createElement("system"));
        if (sampleSystem != null)
        {
            Element elemSampleSystemTitle = (Element)elemSystem.appendChild(doc.createElement("sample_system_title"));
            elemSampleSystemTitle.appendChild(doc.createTextNode(sampleSystem.sampleText.title));
        }
        else
        {
            Element elemSysInfo = (Element)elemSystem.appendChild(doc.createElement("system_info"));
            elemSysInfo.setAttribute("filepath", "true");
            elemSysInfo.appendChild(doc.createTextNode(systemInfo.getSystemFilename()));
            Element elemSystemSOF = (Element)elemSystem.appendChild(doc.createElement("system_sof"));
            elemSystemSOF.setAttribute("filepath", "true");
            // A null SOF path is written as empty text.
            elemSystemSOF.appendChild(doc.createTextNode(sofFilename != null && sofFilename.length() > 0 ? sofFilename : ""));
        }

        // Save preloader
        Element elemPreloader = (Element)elemSystem.appendChild(doc.createElement("board"));
        // The preloader's toString text is what the XML constructor passes to getPreloaderByBoard
        // on reload.
        elemPreloader.appendChild(doc.createTextNode(preloader.toString()));

        // Save JTAG Cable
        Element elemCable = (Element)elemSystem.appendChild(doc.createElement("cable"));
        // A null cable is written as the text "null", which the XML constructor maps back to null.
        if (cableName != null)
            elemCable.appendChild(doc.createTextNode(cableName));
        else
            elemCable.appendChild(doc.createTextNode("null"));

        // Save CPU
        if (cpu != null)
        {
            // With no processor the tag is omitted, so a reload finds no processor name and
            // resolves no CPU.
            Element elemCPU = (Element)elemSystem.appendChild(doc.createElement("processor"));
            elemCPU.appendChild(doc.createTextNode(cpu.getName()));
        }

        // Save CPU reset setting
        Element elemResetProcessorDuringLoad = (Element)elemSystem.appendChild(doc.createElement("reset_processor_during_load"));
        elemResetProcessorDuringLoad.appendChild(doc.createTextNode(resetProcessorDuringLoad ? "true" : "false"));

        // Save terminal interface
        if (terminalConnection != null && terminalConnection.getSlaveInterface().getComponent() instanceof TerminalComponent)
        {
            Element elemTerminal = (Element)elemSystem.appendChild(doc.createElement("terminal"));
            elemTerminal.appendChild(doc.createTextNode(terminalConnection.toString()));
        }
        // Returns this so the call can be chained.
        return this;
    }

    /*———————————————————————————————————————————————————————————————————————*/
    protected System update(SampleSystem sampleSystem, Preloader preloader)
    {
        // No change
        if (sampleSystem == this.sampleSystem && preloader == this.preloader)
            return this;

        // Use sample system
        if (sampleSystem != null)
            return new System(sampleSystem, preloader);
        // Without a sample, the sample reference is cleared and the other settings are kept with
        // the new preloader.
        return new System(
            this.systemInfo,
            this.sofFilename,
            preloader,
            this.cableName,
            this.cpu,
            this.resetProcessorDuringLoad,
            this.terminalConnection);
    }

    /*———————————————————————————————————————————————————————————————————————*/
    protected System update(String sysInfoFilename, String sof, Preloader preloader)
    {
        // Same system file: processor and terminal remain valid, so only the SOF and preloader may
        // change; sof must be non-null because equals is called on it.
        if (this.systemInfo != null && this.systemInfo.equals(sysInfoFilename))
        {
            if (sof.equals(this.sofFilename) && preloader == this.preloader)
                return this;
            return new System(
                this.systemInfo,
                sof,
                preloader,
                this.cableName,
                this.cpu,
                this.resetProcessorDuringLoad,
                this.terminalConnection);
        }

        // A different system file invalidates the old processor and terminal, so both are reset to
        // null while cable and reset flag are kept.
        SystemInfo newSystemInfo = SystemInfo.createNewSystemInfo(sysInfoFilename);
        return new System(
            newSystemInfo,
            sof,
            preloader,
            this.cableName,
            null,
            this.resetProcessorDuringLoad,
            null);
    }

    /*———————————————————————————————————————————————————————————————————————*/
    protected System update(String cableName,
                            ProcessorComponent cpu,
                            boolean resetCPU,
                            SystemComponentInterfaceConnection terminal)
    {
        // Cable names are compared by value, null-safe: "A" vs "A" or null vs null count as
        // unchanged, and "A" vs null counts as changed.
        boolean cableUpdated = true;

        if (cableName != null && cableName.equals(this.cableName))
            cableUpdated = false;
        if (cableName == null && this.cableName == null)
            cableUpdated = false;

        // Processor and terminal are compared by identity, so an equal but distinct object still
        // produces a new instance.
        if (this.cpu == cpu && this.resetProcessorDuringLoad == resetCPU && !cableUpdated && this.terminalConnection == terminal)
            return this;

        // Unlike the file-based update, this keeps the sample reference, so the setup is still
        // saved by sample title.
        return new System(
            this.sampleSystem,
            this.systemInfo,
            this.sofFilename,
            this.preloader,
            cableName,
            cpu,
            resetCPU,
            terminal);
    }

    protected System update(SystemAMPInfo ampInfo)
    {
        // No AMP info: rebuild from the sample system
        if (ampInfo == null)
            return new System(this.sampleSystem, this.preloader);

        // Update CPU and terminal interface?
        ProcessorComponent newCPU = this.cpu;
        SystemComponentInterfaceConnection newTerminal = this.terminalConnection;

        if (ampInfo.cpuName != null)
            newCPU = this.systemInfo.getProcessorComponentByName(ampInfo.cpuName);

        if (newCPU != null)
            newTerminal = newCPU.getDataSectionMemoryConnectionBySlaveName(ampInfo.terminal);
        // Identity checks let an unchanged processor and terminal return this without allocating.
        if (newCPU == this.cpu && newTerminal == this.terminalConnection)
            return this;
        return new System(
            this.sampleSystem,
            this.systemInfo,
            this.sofFilename,
            this.preloader,
            this.cableName,
            newCPU,
            this.resetProcessorDuringLoad,
            newTerminal);
    }

    /*———————————————————————————————————————————————————————————————————————*/
    public static final class SystemAMPInfo
    {
        /**
         * Each field holds the raw text of one child tag of the system element; System treats a
         * null field as an absent entry.
         */
        public final String title;
        public final String infoFN;
        public final String sofFN;
        public final String plName;
        public final String cbName;
        public final String cpuName;
        public final String cpuReset;
        public final String terminal;

        public SystemAMPInfo(org.w3c.dom.Element element, double amp_file_version)
            throws AMPFileSerializeException
        {
            // Only the sample title is read with the third argument set to true; all other tags
            // pass false.
            title = Util.XMLGetElementTextByTag(element, "sample_system_title", true);
            infoFN = Util.XMLGetElementTextByTag(element, "system_info", false);
            sofFN = Util.XMLGetElementTextByTag(element, "system_sof", false);
            plName = Util.XMLGetElementTextByTag(element, "board", false);
            cbName = Util.XMLGetElementTextByTag(element, "cable", false);
            cpuName = Util.XMLGetElementTextByTag(element, "processor", false);
            cpuReset = Util.XMLGetElementTextByTag(element, "reset_processor_during_load", false);
            terminal = Util.XMLGetElementTextByTag(element, "terminal", false);
        }
    }

}
