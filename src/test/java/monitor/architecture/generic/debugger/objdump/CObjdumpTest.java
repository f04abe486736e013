package monitor.architecture.generic.debugger.objdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Util;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableLocation;
import monitor.globals.Globals;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeTest;

/** The Variables job's DWARF side: the ARM C sample, compiled with -g, parsed as the program parses it. */
public class CObjdumpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void variablesOfTheArmCSampleAreFoundWithTheirLocations() throws Exception {
		File dir = tmp.getRoot();
		Files.copy(new File(ProgramTypeTest.MONITOR_ROOT, "../Computer_Systems/sample_programs/arm_c_sum.c").toPath(),
				new File(dir, "arm_c_sum.c").toPath());
		CObjdump od = compileAndParse(dir, "arm_c_sum.c", "-g -O1");

		CompileUnit cu = od.GetCompileUnit(Util.standardizePath(new File(dir, "arm_c_sum.c").getPath(), true));
		Variable sum = cu.GetGlobalVariable("sum");
		assertEquals(VariableLocation.HEAP_ADDR, sum.getLocation().getLocationType());
		Process nm = new ProcessBuilder("arm-none-eabi-nm", new File(dir, "arm_c_sum.axf").getPath()).start();
		String symbols = new String(nm.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		assertTrue(nm.waitFor(10, TimeUnit.SECONDS));
		String address = symbols.replaceAll("(?s).*\\n(\\p{XDigit}{8}) B sum\\n.*", "$1");
		assertEquals(new BigInteger(address, 16), sum.getLocation().getHeapAddr());
		assertEquals("int", cu.GetVariableType(sum.getVariableType()).getDisplayString(cu));
		// The line table maps the loop body to its address range.
		BigInteger line9 = BigInteger.valueOf(od.addrFromFileAndLineNumber(cu.getName(), 9).get(0));
		assertEquals(9, (int) od.fileAndLineNumberFromAddr(line9, true).line_num);
		// There, main's loop block holds the local i, whose location list has an entry for that PC.
		SubProgram main = cu.getCurrentSubprogram(line9);
		assertEquals("main", main.Name());
		Variable i = main.getBestMatchingVariableByName("i", line9);
		assertEquals(VariableLocation.LOCATION_LIST, i.getLocation().getLocationType());
		assertNotNull(od.getLocList().getVariableLocationExpression(i.getLocation().getLocationListOffset().longValue(),
				line9.longValue()));
	}

	/** Extended debug info: a unit compiled from outside the project folder is kept, and its indirect call site left out. */
	@Test(timeout = 90000)
	public void aUnitFromAnotherFolderKeepsItsDirectCallSitesOnly() throws Exception {
		File src = tmp.newFolder("src");
		Files.writeString(new File(src, "entry.c").toPath(), "__attribute__((noinline)) int sq(int x) { return x * x; }\n"
				+ "int (*fp)(int) = sq;\n"
				+ "__attribute__((noinline)) int f(int a, int b) { int r = sq(a); r += fp(b); return r; }\n"
				+ "int main(void) { volatile int s = f(3, 4); return s; }\n");
		CObjdump od = compileAndParse(tmp.newFolder("project"), "../src/entry.c", "-g -O1");

		CompileUnit cu = od.GetCompileUnit(Util.standardizePath(new File(src, "entry.c").getPath(), true));
		Map<BigInteger, BigInteger> sites = cu.GetSubProgram("f").mainLexicalBlock().getCallSites();
		assertEquals(1, sites.size());
		assertEquals(cu.GetSubProgram("sq").getID(), sites.values().iterator().next());
	}

	/** A loop block given by DW_AT_ranges has no address range of its own: main's locals are still listed inside it. */
	@Test(timeout = 90000)
	public void localsAreListedInsideALoopBlockWithoutItsOwnRange() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "entry.c").toPath(), "int g;\n"
				+ "__attribute__((noinline)) void h(int x) { g += x; }\n"
				+ "__attribute__((noinline)) int f(int a, int b) { h(b); h(3); return g; }\n"
				+ "int main(void)\n{\n\tint s = 0;\n\tfor (int i = 0; i < 3; i++)\n\t\ts += f(i, i + 1);\n\treturn s;\n}\n");
		CObjdump od = compileAndParse(dir, "entry.c", "-g -O1");

		CompileUnit cu = od.GetCompileUnit(Util.standardizePath(new File(dir, "entry.c").getPath(), true));
		BigInteger pc = BigInteger.valueOf(od.addrFromFileAndLineNumber(cu.getName(), 8).get(0));
		List<String> names = new ArrayList<>();
		for (Variable v : cu.getCurrentSubprogram(pc).getVariables(pc, 8))
			names.add(v.getName());
		assertTrue(names.toString(), names.contains("s"));
	}

	/** A structure that is declared but never defined has no child entries: the entries after it are still read. */
	@Test(timeout = 90000)
	public void entriesAfterAnIncompleteStructureAreRead() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "entry.c").toPath(), "struct opaque *handle;\nint count;\nint main(void) { return count; }\n");
		CObjdump od = compileAndParse(dir, "entry.c", "-g -O0");

		CompileUnit cu = od.GetCompileUnit(Util.standardizePath(new File(dir, "entry.c").getPath(), true));
		assertNotNull(cu.GetGlobalVariable("count"));
		assertNotNull(cu.GetSubProgram("main"));
	}

	/**
	 * Compiles dir/source as an ARM C project's program with the stand-in toolchain, and parses
	 * it as SourceCode.loadSourceLeveDebuggingInfo does: the program type's Objdump, in the background.
	 */
	public static CObjdump compileAndParse(File dir, String source, String flags) throws Exception {
		ProgramTypeTest.useStandInInstall();
		ProgramTypeTest.openArmProject(dir, "test.amp", "null", "C Program", source, "<compiler_flags>" + flags + "</compiler_flags>");
		assertTrue(ProgramType.compileGlobalProgram(false));

		CObjdump od = (CObjdump) Globals.gProject.program.type.getObjectDump();
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try {
			od.Init();
			assertTrue(od.bigLock.tryLock(60, TimeUnit.SECONDS));
			od.bigLock.unlock();
		} finally {
			System.setErr(err);
		}
		// newlib's leaf functions have FDEs without a rule table in objdump 2.40's listing.
		assertFalse(errors.toString(), errors.toString().contains("Call Frame Info"));
		return od;
	}
}
