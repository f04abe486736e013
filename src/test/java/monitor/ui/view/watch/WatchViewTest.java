/*
 * The UI and test target are installed, and the session manager's "debugger" field is then
 * replaced by reflection with a RegisterDebugger: two registers in memory and an evaluator that
 * knows them by name. On the event thread, a WatchView is started for the session and given one
 * empty watch, and its expression is set through the table model. The test checks the value with
 * r1 at zero. Then r1 is changed on the event thread, and the test checks that the watch was
 * evaluated again and is flagged as changed.
 */
package monitor.ui.view.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.TestTarget;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.globals.Globals;
import monitor.ui.view.ViewTestFixture;

import org.junit.Test;

/**
 * A watch on a register expression follows the register. Needs a display (xvfb-run).
 */
public class WatchViewTest {

	@Test(timeout = 20000)
	public void watchIsEvaluatedAgainWhenARegisterChanges() throws Exception {
		ViewTestFixture.installUserInterface();
		TestTarget.install();
		final RegisterDebugger debugger = new RegisterDebugger();
		// getDeclaredField finds the field whatever its access, and setAccessible lets it be
		// written, replacing the debugger that TestTarget.install left there.
		java.lang.reflect.Field field = Globals.gDebuggingSessionManager.getClass().getDeclaredField("debugger");
		field.setAccessible(true);
		field.set(Globals.gDebuggingSessionManager, debugger);
		ViewTestFixture.setInSession(debugger, true);

		final Watch watch = ViewTestFixture.onEdt(new Callable<Watch>() {
			public Watch call() throws Exception {
				WatchView view = new WatchView();
				view.onSessionStart();
				view.watches.add(new Watch());
				// The table is told about the new row before setValueAt writes to row 0.
				view.tblModel.fireTableRowsInserted(0, 0);
				// What the expression cell editor hands to the table when editing ends.
				view.tblModel.setValueAt("r1 * 2 + 1", 0, 0);
				return view.watches.get(0);
			}
		});
		// With r1 at zero, "r1 * 2 + 1" gives 0 * 2 + 1 = 1, and a first value is not flagged as
		// changed.
		assertEquals(BigInteger.ONE, watch.getValue());
		assertFalse(watch.hasChanged());

		ViewTestFixture.onEdt(new Callable<Void>() {
			public Void call() throws Exception {
				debugger.getRegisters().setValue(1, BigInteger.valueOf(20));
				return null;
			}
		});
		// After r1 becomes 20, the watch reads 20 * 2 + 1 = 41.
		assertEquals(BigInteger.valueOf(41), watch.getValue());
		assertTrue(watch.hasChanged());
	}

	/** The test target with two registers, r0 and r1, and an evaluator that knows them. */
	static class RegisterDebugger extends TestTarget.CountingDebugger {
		/**
		 * These are the register values, indexed by register id, and both start at zero.
		 */
		private final BigInteger[] regs = { BigInteger.ZERO, BigInteger.ZERO };

		@Override
		protected Registers createRegisters() {
			// Only ids 0 and 1 exist, so the stack, frame and return-address roles all share id 1.
			// The id and index maps are identities.
			return new Registers(this, 2) {
				public String getName(int regId) { return "r" + regId; }
				public int getProgramCounterID() { return 0; }
				public int getStackPointerID() { return 1; }
				public int getFramePointerID() { return 1; }
				public int getReturnAddressID() { return 1; }
				public boolean isEditable(int regId) { return true; }
				public int[] getRegisterIDMap() { return new int[] { 0, 1 }; }
				public int[] getRegisterIndexMap() { return new int[] { 0, 1 }; }
			};
		}

		@Override
		protected ExpressionEvaluator createExpressionEvaluator() {
			return new ExpressionEvaluator(this) {
				@Override
				protected List<RegisterNameMapping> getRegisterNameMappings() {
					// These mappings let expression text refer to the two registers by the names
					// getName returns.
					return Arrays.asList(new RegisterNameMapping("r0", 0), new RegisterNameMapping("r1", 1));
				}
			};
		}

		@Override
		public void writeRegisterValue(int id, BigInteger value) {
			// Writes go only to the array, so any id other than 0 or 1 throws
			// ArrayIndexOutOfBoundsException.
			regs[id] = value;
		}

		@Override
		public BigInteger readRegisterValue(int id) {
			return regs[id];
		}
	}
}
