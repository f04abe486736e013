package monitor.ui.view.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JTextField;

import monitor.architecture.generic.debugger.TestTarget;
import monitor.globals.Globals;
import monitor.ui.view.ViewTestFixture;

import org.junit.Test;

/**
 * The memory view's fill panel writes the range, inclusive of the element holding the end
 * address, into the debugger's memory. Needs a display (xvfb-run).
 */
public class MemoryFillPanelTest {

	@Test(timeout = 20000)
	public void fillsTheRangeAndReadsItBack() throws Exception {
		ViewTestFixture.installUserInterface();
		final TestTarget.CountingDebugger debugger = TestTarget.install();

		final MemoryView view = ViewTestFixture.onEdt(new Callable<MemoryView>() {
			public MemoryView call() {
				MemoryView view = new MemoryView();
				view.memFillPnl.setEnabled(true);
				view.showMemoryFill();
				List<JTextField> fields = ViewTestFixture.find(view.memFillPnl, JTextField.class);
				fields.get(0).setText("100");   // start
				fields.get(1).setText("10e");   // end, inside the fourth word
				fields.get(2).setText("abcd");  // value
				for (JButton button : ViewTestFixture.find(view.memFillPnl, JButton.class))
					if (button.getText().equals("Fill"))
						button.doClick();
				return view;
			}
		});

		ViewTestFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return debugger.words.size() == 4;
			}
		}, 10000);
		for (int addr = 0x100; addr < 0x110; addr += 4)
			assertEquals(BigInteger.valueOf(0xabcd), debugger.words.get(BigInteger.valueOf(addr)));
		assertNull(debugger.words.get(BigInteger.valueOf(0x110)));
		// Read back through the memory cache the view uses.
		assertEquals(BigInteger.valueOf(0xabcd), Globals.gDebuggingSessionManager.getDebugger().getMemory().getValue(BigInteger.valueOf(0x10c), 4));
		assertEquals(BigInteger.valueOf(0xcd), Globals.gDebuggingSessionManager.getDebugger().getMemory().getValue(BigInteger.valueOf(0x104), 1));
		view.setVisible(false);
	}
}
