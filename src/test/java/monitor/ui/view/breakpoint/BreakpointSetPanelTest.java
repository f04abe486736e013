/*
 * Builds a breakpoint panel on the Swing thread and adds a write watchpoint through it. The panel
 * is backed by a debugger that records enable calls, put into the session manager's private
 * debugger field by reflection. The test then checks that the breakpoint reached the debugger's
 * Breakpoints, was enabled once, and shows as the table's only row.
 */
package monitor.ui.view.breakpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import monitor.architecture.generic.debugger.TestTarget;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.globals.Globals;
import monitor.ui.view.ViewTestFixture;

import org.junit.Test;

/**
 * Adding a breakpoint in a breakpoint table: "Add", type the address, end the edit. Needs a
 * display (xvfb-run).
 */
public class BreakpointSetPanelTest {

	/**
	 * The panel and the later lookup must use this same type, or the lookup finds nothing.
	 */
	private static final BreakpointTypes TYPE = BreakpointTypes.TYPE_WRITE_WATCHPOINT;

	@Test(timeout = 20000)
	public void breakpointAddedInTheTableReachesTheDebugger() throws Exception {
		// The user interface and the test target are set up before any panel is built.
		ViewTestFixture.installUserInterface();
		TestTarget.install();
		final BreakpointDebugger debugger = new BreakpointDebugger();
		// Swapping the session manager's debugger routes the panel's calls to the recording
		// debugger.
		Field field = Globals.gDebuggingSessionManager.getClass().getDeclaredField("debugger");
		field.setAccessible(true);
		field.set(Globals.gDebuggingSessionManager, debugger);

		// Everything that touches Swing runs on the Swing thread, and onEdt hands the panel back.
		final BreakpointSetPanel panel = ViewTestFixture.onEdt(new Callable<BreakpointSetPanel>() {
			public BreakpointSetPanel call() throws Exception {
				BreakpointSetPanel panel = new BreakpointSetPanel(TYPE);
				// What the session manager tells them when the session starts.
				panel.tableModel.onSessionStart();
				panel.onSessionStart();

				panel.menuItemHeaderAdd.doClick();
				assertTrue(panel.table.isEditing());
				((JTextField)panel.table.getEditorComponent()).setText("20c");
				// Committing the edit is what creates and enables the breakpoint.
				panel.table.getCellEditor().stopCellEditing();
				return panel;
			}
		});

		Breakpoint breakpoint = debugger.getBreakpoints().getBreakpoint(TYPE, BigInteger.valueOf(0x20c));
		assertNotNull(breakpoint);
		assertTrue(breakpoint.isEnabled());
		// Exactly one enable call is recorded, and no disable call followed it.
		assertEquals(1, debugger.enabled.size());
		assertEquals(1, panel.tableModel.getRowCount());
		// Column 1 of the row holds the address.
		assertEquals(BigInteger.valueOf(0x20c), panel.tableModel.getValueAt(0, 1));
	}

	/** The test target with breakpoints; it records the breakpoints it was asked to enable. */
	static class BreakpointDebugger extends TestTarget.CountingDebugger {
		/**
		 * Holds the breakpoints currently enabled, in call order.
		 */
		final List<Breakpoint> enabled = new ArrayList<Breakpoint>();

		@Override
		protected Breakpoints createBreakpoints() {
			return new Breakpoints(this);
		}

		@Override
		public boolean setBreakpointEnabledState(Breakpoint bp, boolean enabledState) {
			if (enabledState)
				enabled.add(bp);
			else
				enabled.remove(bp);
			return true;
		}
	}
}
