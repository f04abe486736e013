/*
 * Loads a Nios II project from a hand-written .amp file placed beside a sopcinfo, saves it again
 * after deleting the file, and reloads it. It checks that the system file, processor, reset flag,
 * terminal and custom linker section come back unchanged.
 */
package monitor.globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Util;
import monitor.project.Project;
import monitor.project.program.LinkerSection;
import monitor.systeminfo.SopcinfoSpecifiedSystemInfoTest;

public class AMPFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The processor, terminal and memory device are named by module and interface; the single
     * required .text section spans 0x100..0xFFFF in Onchip_SRAM.s1.
     */
    private static final String PROJECT = "<intel_fpga_monitor_program_project version=\"1.0\">\n"
            + " <architecture>Nios II</architecture>\n"
            + " <system>\n"
            + "  <system_info filepath=\"true\">sys.sopcinfo</system_info><system_sof filepath=\"true\">sys.sof</system_sof>\n"
            + "  <cable>null</cable><processor>Nios2</processor>\n"
            + "  <reset_processor_during_load>false</reset_processor_during_load>\n"
            + "  <terminal>JTAG_UART.avalon_jtag_slave</terminal>\n"
            + " </system>\n"
            + " <program><type>Assembly Program</type>\n"
            + "  <source_files><source_file filepath=\"true\">main.s</source_file></source_files>\n"
            + "  <linker_sections type=\"Custom\"><linker_section name=\".text\"><memory_device>Onchip_SRAM.s1</memory_device>\n"
            + "   <base_address>0x00000100</base_address><end_address>0x0000FFFF</end_address><required_section/></linker_section>\n"
            + "  </linker_sections></program>\n"
            + "</intel_fpga_monitor_program_project>\n";

    @Test
    public void savedProjectLoadsBackWithSameSystemTerminalAndLinkerSections() throws Exception {
        File dir = tmp.getRoot();
        SopcinfoSpecifiedSystemInfoTest.writeSopcinfo(dir);
        String ampName = Util.standardizePath(new File(dir, "demo.amp").getPath(), true);
        Files.write(new File(ampName).toPath(), PROJECT.getBytes(StandardCharsets.UTF_8));

        Project loaded = AMPFile.loadProject(ampName);
        assertEquals("JTAG_UART.avalon_jtag_slave", loaded.system.terminalConnection.toString());
        // Deleting the file first means the reload sees only what saveProject wrote, not the
        // hand-written text.
        new File(ampName).delete();
        AMPFile.saveProject(loaded);
        Project reloaded = AMPFile.loadProject(ampName);

        // The relative name sys.sopcinfo, marked filepath="true", comes back resolved against the
        // project's folder.
        assertEquals(new File(dir, "sys.sopcinfo").getPath(), reloaded.system.systemInfo.getSystemFilename());
        assertEquals("Nios2", reloaded.system.cpu.getName());
        assertEquals(false, reloaded.system.resetProcessorDuringLoad);
        // Found again in the reloaded system: the same slave, by value.
        assertEquals(loaded.system.terminalConnection.toString(), reloaded.system.terminalConnection.toString());
        // The terminal must resolve to a JTAG UART component of the reloaded system, not just
        // match by name.
        assertTrue(reloaded.system.terminalConnection.getSlaveInterface().getComponent() instanceof monitor.systeminfo.JTAGUARTTerminalComponent);
        LinkerSection text = reloaded.program.linkerSections.iterator().next();
        assertEquals(".text", text.name);
        assertEquals("Onchip_SRAM.s1", text.memoryConnection.toString());
        // The hex text 0x00000100 and 0x0000FFFF is read back as 256 and 65535.
        assertEquals(0x100, text.baseAddress.intValue());
        assertEquals(0xFFFF, text.endAddress.intValue());
        // The empty required_section element is what marks the section as required.
        assertTrue(text.isRequired);
    }
}
