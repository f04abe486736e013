package monitor.architecture.armA9.debugger.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.globals.Globals;
import monitor.globals.PersistentData;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeTest;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

/**
 * An ARM session on the stand-in board (stubs/alt: quartus_hps runs QEMU behind the RSP relay, which
 * passes the program's semihosting output to the client as 'O' packets while a continue waits).
 */
public class ArmA9SemihostingSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void semihostingOutputOfTheAssemblySampleReachesTheSessionTerminal() throws Exception {
		DebuggingSessionManager sessions = sessionsWithoutWindows();

		// The sample prints "Hello from the ARM assembly sample\n" with SYS_WRITE0, then counts forever.
		ProgramTypeTest.openArmAssemblyProject(tmp.getRoot(), "DE-SoC [1-1]");
		assertTrue(ProgramType.compileGlobalProgram(false));

		assertTrue(sessions.startSession(false));
		List<ProcessHandle> board;
		try {
			Debugger debugger = sessions.getDebugger();
			// The relay and QEMU run under quartus_hps, whose PID the server reports.
			String pid = ((ArmA9GDBDebugger) debugger).getConnection().sendCommand("qProcessID");
			board = ProcessHandle.of(Long.parseLong(pid)).get().descendants().collect(Collectors.toList());
			assertEquals(2, board.size());

			StringBuffer text = new StringBuffer();
			CountDownLatch line = new CountDownLatch(1);
			debugger.getTerminal().addTerminalListener((terminal, s) -> {
				text.append(s);
				if (s.contains("\n"))
					line.countDown();
			});
			Thread run = new Thread(() -> {
				try {
					debugger.continueExec();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			run.start();
			assertTrue(line.await(20, TimeUnit.SECONDS));
			assertEquals("Hello from the ARM assembly sample\n", text.toString());

			debugger.stopExec();
			run.join(10000);
		} finally {
			// While a continue is still running, ending stops it first and asks to be called again.
			while (!sessions.endSession())
				Thread.sleep(100);
		}
		for (ProcessHandle p : board) {
			while (running(p))
				Thread.sleep(100);
		}
	}

	/** Step Over on a line whose call reaches a user breakpoint in a deeper frame stops there. */
	@Test(timeout = 90000)
	public void stepOverStopsAtAUserBreakpointInADeeperCall() throws Exception {
		DebuggingSessionManager sessions = sessionsWithoutWindows();
		File source = new File(tmp.getRoot(), "depth.c");
		Files.writeString(source.toPath(), "int depth(int n) {\n\tif (n == 0)\n\t\treturn 0;\n\treturn 1 + depth(n - 1);\n}\n"
				+ "int main(void) {\n\tint t = depth(2);\n\treturn t;\n}\n");
		ProgramTypeTest.openArmProject(tmp.getRoot(), "depth.amp", "DE-SoC [1-1]", "C Program", "depth.c", "<compiler_flags>-g -O0</compiler_flags>");
		assertTrue(ProgramType.compileGlobalProgram(false));

		String enabled = Globals.gPersistentData.get(PersistentData.PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG);
		Globals.gPersistentData.set(PersistentData.PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, PersistentData.YES_OPTION);
		assertTrue(sessions.startSession(false));
		try {
			Debugger debugger = sessions.getDebugger();
			// Source breakpoints on the lines' first addresses, as the editor's gutter sets them.
			Objdump lines = debugger.getSourceCode().getObjectDump();
			String file = Util.standardizePath(source.getPath(), true);
			Breakpoints breakpoints = debugger.getBreakpoints();
			breakpoints.addBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, BigInteger.valueOf(lines.addrFromFileAndLineNumber(file, 7).get(0)));
			debugger.continueExec();
			breakpoints.addBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, BigInteger.valueOf(lines.addrFromFileAndLineNumber(file, 3).get(0)));

			debugger.stepOverExec();
			BigInteger pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounterID());
			assertEquals(3, (int) debugger.getSourceCode().getFileAndLineNumber(pc, true).line_num);
		} finally {
			while (!sessions.endSession())
				Thread.sleep(100);
			Globals.gPersistentData.set(PersistentData.PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, enabled == null ? PersistentData.NO_OPTION : enabled);
		}
	}

	/** The session manager, with the user interface's string table but without its windows. */
	private static DebuggingSessionManager sessionsWithoutWindows() throws Exception {
		ProgramTypeTest.useStandInInstall();
		DebuggingSessionManager sessions = Globals.gDebuggingSessionManager;
		// The expression evaluator needs the user interface's string table, but without its windows
		// the user interface cannot follow the session.
		Field ui = UIManager.class.getDeclaredField("userInterface");
		ui.setAccessible(true);
		if (ui.get(Globals.gUIManager) == null)
			ui.set(Globals.gUIManager, new NUserInterface());
		sessions.removeSessionListener((NUserInterface) ui.get(Globals.gUIManager));
		return sessions;
	}

	/** False once the process has exited, including as a zombie nobody has reaped. */
	private static boolean running(ProcessHandle p) {
		try {
			String stat = new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/stat")));
			return p.isAlive() && stat.charAt(stat.lastIndexOf(')') + 2) != 'Z';
		} catch (IOException e) {
			return false;
		}
	}
}
