/*
 * Parses a written .sopcinfo report with SystemInfo.createNewSystemInfo. It checks, for each
 * processor, the memory, reset, terminal and system ID connections derived from it. The Nios II
 * connections come from the memoryBlock entries under its two masters. The ARM module has no
 * interfaces in the report, yet it still gets memories and a semihosting terminal. The component
 * objects behind the connections are typed by module kind.
 */
package monitor.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SopcinfoSpecifiedSystemInfoTest {
    /**
     * Gives each test a new directory, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A Nios II with on-chip memory, a JTAG UART and a system ID, plus an ARM Cortex-A9. */
    public static final String SOPCINFO = "<EnsembleReport>\n"
            + " <module kind=\"altera_nios2_gen2\" name=\"Nios2\" path=\"Nios2\">\n"
            + "  <parameter name=\"resetAbsoluteAddr\"><value>0</value></parameter>\n"
            + "  <parameter name=\"exceptionAbsoluteAddr\"><value>32</value></parameter>\n"
            + "  <interface name=\"instruction_master\" kind=\"avalon_master\">\n"
            + "   <memoryBlock><moduleName>Onchip_SRAM</moduleName><slaveName>s1</slaveName><baseAddress>0</baseAddress><span>65536</span></memoryBlock>\n"
            + "  </interface>\n"
            + "  <interface name=\"data_master\" kind=\"avalon_master\">\n"
            + "   <memoryBlock><moduleName>Onchip_SRAM</moduleName><slaveName>s1</slaveName><baseAddress>0</baseAddress><span>65536</span></memoryBlock>\n"
            + "   <memoryBlock><moduleName>JTAG_UART</moduleName><slaveName>avalon_jtag_slave</slaveName><baseAddress>69632</baseAddress><span>8</span></memoryBlock>\n"
            + "   <memoryBlock><moduleName>SysID</moduleName><slaveName>control_slave</slaveName><baseAddress>69640</baseAddress><span>8</span></memoryBlock>\n"
            + "  </interface>\n"
            + " </module>\n"
            + " <module kind=\"altera_avalon_onchip_memory2\" name=\"Onchip_SRAM\">\n"
            + "  <parameter name=\"autoInitializationFileName\"><value>$${FILENAME}_Onchip_SRAM</value></parameter>\n"
            + "  <parameter name=\"initMemContent\"><value>true</value></parameter>\n"
            + "  <interface name=\"s1\" kind=\"avalon_slave\"><parameter name=\"isMemoryDevice\"><value>true</value></parameter></interface>\n"
            + " </module>\n"
            + " <module kind=\"altera_avalon_jtag_uart\" name=\"JTAG_UART\" path=\"JTAG_UART\"><interface name=\"avalon_jtag_slave\" kind=\"avalon_slave\"/></module>\n"
            + " <module kind=\"altera_avalon_sysid_qsys\" name=\"SysID\"><parameter name=\"id\"><value>42</value></parameter>"
            + "<interface name=\"control_slave\" kind=\"avalon_slave\"/></module>\n"
            + " <module kind=\"arm_a9\" name=\"ARM_A9_HPS_arm_a9_0\"/>\n"
            + "</EnsembleReport>\n";

    /**
     * Writes the fixed report as sys.sopcinfo in UTF-8 and returns the file. Files.write replaces
     * any earlier file of that name.
     */
    public static File writeSopcinfo(File dir) throws Exception {
        File file = new File(dir, "sys.sopcinfo");
        Files.write(file.toPath(), SOPCINFO.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void parsesProcessorsMemoriesTerminalsAndConnections() throws Exception {
        // The parser is given a path string, not a File.
        SystemInfo info = SystemInfo.createNewSystemInfo(writeSopcinfo(tmp.getRoot()).getPath());

        ProcessorComponent nios = info.getProcessorComponentByName("Nios2");
        ProcessorComponent arm = info.getProcessorComponentByName("ARM_A9_HPS_arm_a9_0");
        // Of the five modules, only Nios2 and the arm_a9 module are processors.
        assertEquals(2, info.getProcessorComponents().size());

        // Memories: the on-chip RAM (through the Nios master) and the ARM's synthesized memories.
        SystemComponentInterfaceConnection text = nios.getTextSectionMemoryConnectionBySlaveName("Onchip_SRAM.s1");
        // A connection prints as module name and slave name joined by a dot.
        assertEquals("Onchip_SRAM.s1", text.toString());
        // The span is taken as written: 65536 bytes, so addresses 0 to 65535.
        assertEquals(65536, text.getAddressSpan());
        // The reset address 0 lies in that window. The test expects the very same connection
        // object as the text section.
        assertSame(text, nios.getResetConnection());
        // Reached through both Nios masters at one address, the RAM is listed once.
        assertEquals(1, nios.getMemoryConnections().size());
        // The cast holds because the altera_avalon_onchip_memory2 kind yields an
        // OnchipMemoryComponent.
        OnchipMemoryComponent ram = (OnchipMemoryComponent) text.getSlaveInterface().getComponent();
        // Both values come from the memory's initMemContent and autoInitializationFileName
        // parameters, and the file name is kept with its $$ unexpanded.
        assertTrue(ram.getInitMemContent());
        assertEquals("$${FILENAME}_Onchip_SRAM", ram.getMemoryInitializationFileName());
        // Neither ARM memory appears in the report. The list order, DDR3 first, is part of what is
        // checked.
        assertEquals("[ARM_DDR3_SDRAM.axi_slave, ARM_onchip_memory.axi_slave]",
                arm.getTextSectionMemoryConnections().toString());

        // Terminals: a null terminal each, the JTAG UART for the Nios, semihosting for the ARM.
        ArrayList<SystemComponentInterfaceConnection> niosTerminals = nios.getTerminalConnections();
        // The null terminal comes first, then the JTAG UART.
        assertEquals(2, niosTerminals.size());
        assertTrue(niosTerminals.get(0).getSlaveInterface().getComponent() instanceof NullTerminalComponent);
        assertEquals("JTAG_UART.avalon_jtag_slave", niosTerminals.get(1).toString());
        // The UART's base address is taken from the data master's memoryBlock: 69632, which is
        // 0x11000.
        assertEquals(69632, niosTerminals.get(1).getBaseAddress());
        // The ARM's second terminal is semihosting, matching the Nios, whose second terminal is
        // its real one.
        assertTrue(arm.getTerminalConnections().get(1).getSlaveInterface().getComponent() instanceof SemihostTerminalComponent);

        // The system ID, reached through the data master.
        assertEquals("42", ((SystemIDComponent) nios.getSysIDConnection().getSlaveInterface().getComponent()).getID());
        // The system-wide list of system ID components holds the same object the Nios connection
        // reaches, and the ID "42" is read from the id parameter as a string.
        assertSame(nios.getSysIDConnection().getSlaveInterface().getComponent(), info.getSystemIDComponents().get(0));
    }
}
