package monitor.architecture.armA9.debugger.gdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.DwarfExpression;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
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

	/**
	 * At a stop in a callee: an argument's entry value is the one it had at the call, and location
	 * expressions are evaluated by the DWARF rules against the stopped program.
	 */
	@Test(timeout = 90000)
	public void locationExpressionsAreEvaluatedAtAStopInACallee() throws Exception {
		DebuggingSessionManager sessions = sessionsWithoutWindows();
		File source = new File(tmp.getRoot(), "entry.c");
		Files.writeString(source.toPath(), "__attribute__((noinline)) int use(int x) { return x + 1; }\n"
				+ "__attribute__((noinline)) int f(int n, int m) {\n\tint r = use(n);\n\tr += use(r);\n\treturn r;\n}\n"
				+ "int main(void) {\n\tvolatile int s = f(2, 5);\n\treturn s;\n}\n");
		ProgramTypeTest.openArmProject(tmp.getRoot(), "entry.amp", "DE-SoC [1-1]", "C Program", "entry.c", "<compiler_flags>-g -gdwarf-4 -O1</compiler_flags>");
		assertTrue(ProgramType.compileGlobalProgram(false));

		String enabled = Globals.gPersistentData.get(PersistentData.PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG);
		String extended = Globals.gPersistentData.get(PersistentData.PROPERTY_ENABLE_EXTENDED_DEBUG_INFO);
		Globals.gPersistentData.set(PersistentData.PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, PersistentData.YES_OPTION);
		// With extended debug information, the registers at each call are kept for entry values.
		Globals.gPersistentData.set(PersistentData.PROPERTY_ENABLE_EXTENDED_DEBUG_INFO, PersistentData.YES_OPTION);
		assertTrue(sessions.startSession(false));
		try {
			Debugger debugger = sessions.getDebugger();
			CObjdump od = (CObjdump) debugger.getSourceCode().getObjectDump();
			// The debug information is read in the background.
			assertTrue(od.bigLock.tryLock(60, TimeUnit.SECONDS));
			od.bigLock.unlock();
			CompileUnit cu = od.GetCompileUnit(Util.standardizePath(source.getPath(), true));
			BigInteger line4 = BigInteger.valueOf(od.addrFromFileAndLineNumber(cu.getName(), 4).get(0));
			debugger.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, line4);
			debugger.continueExec();
			Registers registers = debugger.getRegisters();
			assertEquals(line4, registers.getValue(registers.getProgramCounterID()));

			// n was passed in r0, which use(n) has since overwritten with 3.
			Variable n = cu.getCurrentSubprogram(line4).getBestMatchingVariableByName("n", line4);
			DwarfExpression location = od.getLocList().getVariableLocationExpression(n.getLocation().getLocationListOffset().longValue(), line4.longValue());
			assertEquals(BigInteger.valueOf(2), evaluate(debugger, location));

			// pick 1 copies the entry below the top.
			assertEquals(BigInteger.ONE, evaluate(debugger, new DwarfExpression("DW_OP_lit1; DW_OP_lit2; DW_OP_pick: 1; DW_OP_stack_value")));
			// skip and bra count bytes: constu 300 and breg13 8 take three and two.
			assertEquals(BigInteger.valueOf(7), evaluate(debugger, new DwarfExpression("DW_OP_skip: 3; DW_OP_constu: 300; DW_OP_lit7; DW_OP_stack_value")));
			assertEquals(BigInteger.valueOf(5), evaluate(debugger, new DwarfExpression("DW_OP_lit1; DW_OP_bra: 2; DW_OP_breg13 (r13): 8; DW_OP_lit5; DW_OP_stack_value")));
			// A ten-byte implicit value, its bytes printed without leading zeros.
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
					new DwarfExpression("(DW_OP_implicit_value 10 byte block: 1 2 3 4 5 6 7 8 9 a )").interpret(Globals.gProject.arch, debugger, null, true).getByteArray());
			// A piece in memory at the stack pointer, then one in r0: the first is the low word.
			BigInteger sp = registers.getValue(13);
			BigInteger atSp = debugger.readMemoryValues(sp, 1, 4)[0];
			assertEquals(registers.getValue(0).shiftLeft(32).or(atSp),
					evaluate(debugger, new DwarfExpression("DW_OP_breg13 (r13): 0; DW_OP_piece: 4; DW_OP_reg0 (r0); DW_OP_piece: 4")));
			// A read that fails ends the evaluation without a value.
			assertNull(new DwarfExpression("DW_OP_addr: 80000000; DW_OP_deref; DW_OP_stack_value").interpret(Globals.gProject.arch, debugger, null, true));
			assertNull(new DwarfExpression("DW_OP_addr: 80000000; DW_OP_deref_size: 2; DW_OP_stack_value").interpret(Globals.gProject.arch, debugger, null, true));
		} finally {
			while (!sessions.endSession())
				Thread.sleep(100);
			Globals.gPersistentData.set(PersistentData.PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, enabled == null ? PersistentData.NO_OPTION : enabled);
			Globals.gPersistentData.set(PersistentData.PROPERTY_ENABLE_EXTENDED_DEBUG_INFO, extended == null ? PersistentData.NO_OPTION : extended);
		}
	}

	private static BigInteger evaluate(Debugger debugger, DwarfExpression expression) {
		return expression.interpret(Globals.gProject.arch, debugger, null, true).asBigInteger();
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
