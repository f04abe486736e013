package monitor.architecture.generic.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.globals.AMPFile;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

/**
 * A Nios II session on the stand-in board (stubs/alt: nios2-gdb-server runs QEMU behind the RSP relay; the
 * JTAG UART sits on QEMU's UART, which nios-monitor-terminal carries).
 */
public class DebuggingSessionManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One Nios2 processor resetting at 134217728 (0x08000000), with 64 KiB of RAM at that base on
	 * both masters and an 8-byte JTAG UART at 4160755200 (0xF8001600) on the data master only.
	 */
	private static final String SOPCINFO = "<EnsembleReport>\n"
			+ " <module kind=\"altera_nios2_gen2\" name=\"Nios2\" path=\"Nios2\">\n"
			+ "  <parameter name=\"resetAbsoluteAddr\"><value>134217728</value></parameter>\n"
			+ "  <parameter name=\"exceptionAbsoluteAddr\"><value>134217760</value></parameter>\n"
			+ "  <interface name=\"instruction_master\" kind=\"avalon_master\">\n"
			+ "   <memoryBlock><moduleName>RAM</moduleName><slaveName>s1</slaveName><baseAddress>134217728</baseAddress><span>65536</span></memoryBlock>\n"
			+ "  </interface>\n"
			+ "  <interface name=\"data_master\" kind=\"avalon_master\">\n"
			+ "   <memoryBlock><moduleName>RAM</moduleName><slaveName>s1</slaveName><baseAddress>134217728</baseAddress><span>65536</span></memoryBlock>\n"
			+ "   <memoryBlock><moduleName>JTAG_UART</moduleName><slaveName>avalon_jtag_slave</slaveName><baseAddress>4160755200</baseAddress><span>8</span></memoryBlock>\n"
			+ "  </interface>\n"
			+ " </module>\n"
			+ " <module kind=\"altera_avalon_jtag_uart\" name=\"JTAG_UART\" path=\"JTAG_UART\"><interface name=\"avalon_jtag_slave\" kind=\"avalon_slave\"/></module>\n"
			+ " <module kind=\"altera_avalon_onchip_memory2\" name=\"RAM\">\n"
			+ "  <interface name=\"s1\" kind=\"avalon_slave\"><parameter name=\"isMemoryDevice\"><value>true</value></parameter></interface>\n"
			+ " </module>\n"
			+ "</EnsembleReport>\n";

	/**
	 * The processor, terminal and file names here must match the module and interface names in
	 * SOPCINFO and the files the test writes; the paths are relative to the project file.
	 */
	private static final String PROJECT = "<intel_fpga_monitor_program_project version=\"1.0\">\n"
			+ " <architecture>Nios II</architecture>\n"
			+ " <system>\n"
			+ "  <system_info filepath=\"true\">sys.sopcinfo</system_info><system_sof filepath=\"true\">sys.sof</system_sof>\n"
			+ "  <cable>DE-SoC [1-1]</cable><processor>Nios2</processor>\n"
			+ "  <reset_processor_during_load>false</reset_processor_during_load>\n"
			+ "  <terminal>JTAG_UART.avalon_jtag_slave</terminal>\n"
			+ " </system>\n"
			+ " <program><type>ELF or SREC File</type>\n"
			+ "  <source_files><source_file filepath=\"true\">prog.srec</source_file></source_files>\n"
			+ " </program>\n"
			+ "</intel_fpga_monitor_program_project>\n";

	@Test(timeout = 60000)
	public void sessionOnStandInBoardLoadsSrecAndSingleSteps() throws Exception {
		// The program finds the vendor tools from its working directory, which must be stubs/alt/up/monitor;
		// the host's directories are filled in when Globals loads.
		DebuggingSessionManager sessions = Globals.gDebuggingSessionManager;
		// The trailing slash lets the subdirectory names below be appended directly.
		String alt = new File("stubs/alt").getAbsolutePath() + "/";
		setHostDir("monitorProgramRootDir", alt + "up/monitor");
		setHostDir("quartusRootDir", alt + "quartus");
		setHostDir("niosIIRootDir", alt + "nios2eds");
		// userInterface is private, so it is reached by reflection and filled only when empty,
		// keeping any instance already installed.
		Field ui = UIManager.class.getDeclaredField("userInterface");
		ui.setAccessible(true);
		if (ui.get(Globals.gUIManager) == null)
			ui.set(Globals.gUIManager, new NUserInterface());
		// The expression evaluator needs the user interface's string table, but without its windows
		// the user interface cannot follow the session.
		sessions.removeSessionListener((NUserInterface) ui.get(Globals.gUIManager));

		File dir = tmp.getRoot();
		write(new File(dir, "sys.sopcinfo"), SOPCINFO);
		// The .sof is written empty so that the file the project names exists.
		write(new File(dir, "sys.sof"), "");
		// The Nios II sample program, at 0x08000000: movi r2, 0; loop: addi r2, r2, 1; br loop.
		Files.copy(new File(alt + "up/Computer_Systems/sample_programs/nios2_count.srec").toPath(), new File(dir, "prog.srec").toPath());
		File amp = new File(dir, "demo.amp");
		write(amp, PROJECT);
		// The loaded project becomes Globals.gProject before the session is started.
		Globals.gProject = AMPFile.loadProject(Util.standardizePath(amp.getPath(), true));

		// startSession must succeed; the try/finally ends the session even when a check fails.
		assertTrue(sessions.startSession(false));
		try {
			Debugger debugger = sessions.getDebugger();
			Registers registers = debugger.getRegisters();
			int pc = registers.getProgramCounterID();
			// The program counter starts at 0x08000000, the reset address given in SOPCINFO.
			assertEquals(BigInteger.valueOf(0x08000000), registers.getValue(pc));

			debugger.singleStepExec();
			debugger.singleStepExec();
			// Two steps run movi and addi: 0x08000000 + 2 × 4 = 0x08000008, and r2 = 0 + 1 = 1.
			assertEquals(BigInteger.valueOf(0x08000008), registers.getValue(pc));
			assertEquals(BigInteger.valueOf(1), registers.getValue(2));
			// Both the Registers view and readRegisterValue must report r2 as 1.
			assertEquals(BigInteger.valueOf(1), debugger.readRegisterValue(2));
		} finally {
			sessions.endSession();
		}
	}

	/**
	 * The HostMachineInfo fields are static, so they are set with a null target after the path is
	 * standardized.
	 */
	private static void setHostDir(String field, String path) throws Exception {
		Field f = HostMachineInfo.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, Util.standardizePath(path, false));
	}

	/**
	 * Writes the text as UTF-8, replacing any file already at that path.
	 */
	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
