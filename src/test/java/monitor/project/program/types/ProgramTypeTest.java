package monitor.project.program.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import monitor.Util;
import monitor.globals.AMPFile;
import monitor.globals.Globals;
import monitor.globals.Makefile;

public class ProgramTypeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /** The stand-in install: the program's working directory, from which its host roots are derived. */
    public static final File MONITOR_ROOT = new File("stubs/alt/up/monitor").getAbsoluteFile();

    /**
     * Points the host roots at the stand-in install (before Globals is first used) and loads its
     * sample systems.
     */
    public static void useStandInInstall() {
        System.setProperty("user.dir", MONITOR_ROOT.getPath());
        Globals.gSampleStore.init(Globals.gHost.getMonitorProgramRootDir("../Computer_Systems", false));
    }

    /** Writes and opens a project on the sample ARM system with the sample ARM assembly program. */
    public static void openArmAssemblyProject(File dir, String cable) throws Exception {
        Files.copy(new File(MONITOR_ROOT, "../Computer_Systems/sample_programs/arm_asm_count.s").toPath(),
                new File(dir, "arm_asm_count.s").toPath());
        openArmProject(dir, "count.amp", cable, "Assembly Program", "arm_asm_count.s", "<start_symbol>_start</start_symbol>");
    }

    /** Writes and opens a project on the sample ARM system with one source file, and writes its makefile. */
    public static void openArmProject(File dir, String ampFile, String cable, String type, String source, String options) throws Exception {
        String project = "<intel_fpga_monitor_program_project version=\"1.0\">\n"
                + " <architecture>ARM Cortex-A9</architecture>\n"
                + " <system><sample_system_title>ARM Cortex-A9 System</sample_system_title>\n"
                + "  <board>Not Required</board><cable>" + cable + "</cable><processor>ARM_A9_HPS_arm_a9_0</processor>\n"
                + "  <reset_processor_during_load>true</reset_processor_during_load><terminal>Semihosting.axi_slave</terminal>\n"
                + " </system>\n"
                + " <program><type>" + type + "</type>\n"
                + "  <source_files><source_file filepath=\"true\">" + source + "</source_file></source_files>\n"
                + "  <options>" + options + "</options>\n"
                + "  <linker_sections type=\"Basic\"><linker_section name=\".text\"><memory_device>ARM_DDR3_SDRAM.axi_slave</memory_device>\n"
                + "   <base_address>0x00000000</base_address><end_address>0x3FFFFFF7</end_address><required_section/></linker_section>\n"
                + "  </linker_sections></program>\n"
                + "</intel_fpga_monitor_program_project>\n";
        String ampName = Util.standardizePath(new File(dir, ampFile).getPath(), true);
        Files.write(new File(ampName).toPath(), project.getBytes(StandardCharsets.UTF_8));
        Globals.gProject = AMPFile.loadProject(ampName);
        assertTrue(Makefile.write());
    }

    @BeforeClass
    public static void setUpClass() {
        useStandInInstall();
    }

    @Test
    public void armAssemblySampleCompilesToSrecAtTheTextSection() throws Exception {
        openArmAssemblyProject(tmp.getRoot(), "null");

        assertTrue(ProgramType.compileGlobalProgram(false));

        List<String> srec = Files.readAllLines(new File(tmp.getRoot(), "arm_asm_count.srec").toPath());
        // The first data record loads _start's "mov r0, #4" (e3a00004, little-endian) at 0.
        assertEquals("S11300000400A0E3", srec.get(1).substring(0, 16));
    }
}
