/*
 * A C file with a four-int array is compiled, and the array's address is read from the parsed
 * objdump. The counting debugger's word map is seeded with the element values, and "data[3]" is
 * added to the panel by name. The test checks the row's name and value. It then changes the fourth
 * word in the debugger and runs the clear, set-info and debugActionEnded calls that mark a step.
 * Finally it waits for the row to come back with the new value.
 */
package monitor.ui.view.variable;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Util;
import monitor.architecture.generic.debugger.TestTarget;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CObjdumpTest;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.globals.Globals;
import monitor.project.Project;
import monitor.ui.view.ViewTestFixture;

/** The Variables view's console: an array element typed by name is looked up by its array's name, and read again after a step. Needs a display. */
public class VariableDisplayPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void anArrayElementIsAddedWithItsValue() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "data.c").toPath(), "int data[4] = {10, 11, 12, 13};\nint main(void) { return data[1]; }\n");
		CObjdump od = CObjdumpTest.compileAndParse(dir, "data.c", "-g -O0");
		CompileUnit cu = od.GetCompileUnit(Util.standardizePath(new File(dir, "data.c").getPath(), true));
		BigInteger data = cu.GetGlobalVariable("data").getLocation().getHeapAddr();

		// The current project is kept here and put back after the two calls below, so whatever
		// they assign to gProject does not stay.
		Project arm = Globals.gProject;
		ViewTestFixture.installUserInterface();
		TestTarget.CountingDebugger debugger = TestTarget.install();
		Globals.gProject = arm;
		// Word i sits at data + 4*i and holds 10 + i, so data[3] is read from data + 12 and shows
		// 13.
		for (int i = 0; i < 4; i++)
			debugger.words.put(data.add(BigInteger.valueOf(4 * i)), BigInteger.valueOf(10 + i));
		VariableDisplayPanel panel = new VariableDisplayPanel();
		BigInteger pc = BigInteger.valueOf(od.addrFromFileAndLineNumber(cu.getName(), 2).get(0));
		panel.setDebuggerInfo(debugger, cu, pc, 2);

		panel.addVariableByNamePriv("data[3]", false);

		// The element's row is the tree root's first child.
		VariableTree tree = (VariableTree) panel.getTreeView().getViewport().getView();
		VariableTreeNode node = (VariableTreeNode) tree.getRoot().getChildAt(0);
		assertEquals("data[3]", node.getVariableNameString());
		assertEquals("13", node.getValueDisplayString());

		// A step clears the view, and the element row is read again when it ends.
		debugger.words.put(data.add(BigInteger.valueOf(12)), BigInteger.valueOf(23));
		// The word at data + 12 was set to 23 before this, so only a fresh read can show the new
		// value.
		panel.clearTreeAndDebuggerInfo();
		panel.setDebuggerInfo(debugger, cu, pc, 2);
		panel.debugActionEnded();
		// Until the root has a child again, the loop polls up to 100 times at 50 ms each, five
		// seconds in all, before reading the row.
		for (int i = 0; i < 100 && tree.getRoot().getChildCount() == 0; i++)
			Thread.sleep(50);
		node = (VariableTreeNode) tree.getRoot().getChildAt(0);
		assertEquals("data[3]", node.getVariableNameString());
		assertEquals("23", node.getValueDisplayString());
	}
}
