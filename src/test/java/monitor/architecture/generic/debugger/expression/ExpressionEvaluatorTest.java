/*
 * Tests ExpressionEvaluator against a debugger that has two registers backed by an array and the
 * test target's word map for memory. Class setup installs TestTarget and gives the UI manager a
 * user interface if it has none; class teardown uninstalls the target. The first test sets
 * register and memory values and refreshes Registers so the evaluator sees them. It then checks
 * comparisons, logical operators, memN reads and integer arithmetic. The second test checks that
 * canParse gives null for valid text and a non-null result for an unknown register or a fractional
 * literal.
 */
package monitor.architecture.generic.debugger.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.TestTarget;
import monitor.globals.Globals;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExpressionEvaluatorTest {

	/**
	 * Register ids, also the indexes into RegisterDebugger.regs.
	 */
	private static final int PC = 0, SP = 1;

	@BeforeClass
	public static void setUp() throws Exception {
		TestTarget.install();
		// The evaluator stores its syntax text in the user interface's string table.
		Field ui = UIManager.class.getDeclaredField("userInterface");
		ui.setAccessible(true);
		// An existing interface is left in place, so tests sharing the JVM keep theirs.
		if (ui.get(Globals.gUIManager) == null)
			ui.set(Globals.gUIManager, new NUserInterface());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestTarget.uninstall();
	}

	@Test(timeout = 10000)
	public void evaluatesRegisterAndMemoryExpressionsWithIntegerArithmetic() throws Exception {
		RegisterDebugger dbg = new RegisterDebugger();
		ExpressionEvaluator eval = new ExpressionEvaluator(dbg) {
			@Override
			protected List<RegisterNameMapping> getRegisterNameMappings() {
				return Arrays.asList(new RegisterNameMapping("pc", PC), new RegisterNameMapping("sp", SP));
			}
		};
		// 0x80000010 is above the int range; BigInteger keeps it positive, so pc > 0x7fffffff
		// holds.
		dbg.regs[PC] = new BigInteger("80000010", 16);
		dbg.regs[SP] = BigInteger.valueOf(0x800);
		dbg.words.put(BigInteger.valueOf(0x800), BigInteger.valueOf(0x12345678));
		// The new values reach the parser through the RegisterListener.
		dbg.getRegisters().refreshAllValues();

		// A condition that fails to evaluate counts as true, so the true case is checked by value.
		assertEquals(Boolean.TRUE, eval.evaluate("pc > 0x7fffffff && sp + 0x10 == 2064"));
		// sp is 0x800, which equals 0b100000000000 (2048), so sp >= holds and its negation makes
		// the whole condition false.
		assertFalse(eval.evaluateCondition("pc == 0x80000010 && !(sp >= 0b100000000000)"));
		// Reads the word stored at 0x800 above.
		assertEquals(BigInteger.valueOf(0x12345678), eval.evaluate("mem32(sp)"));
		// Bytes are little-endian within the word; / truncates and % keeps the dividend's sign.
		assertEquals(BigInteger.valueOf(0x56 * 3 / 4), eval.evaluate("mem8(sp + 1) * 3 / 4"));
		// mem16(sp + 2) is the upper half 0x1234; 0x1233 - 0x2468 = -4661, and -4661 % 8 (octal
		// 010) is -5.
		assertEquals(BigInteger.valueOf(-5), eval.evaluate("(0x1233 - mem16(sp + 2) * 2) % 010"));
	}

	@Test(timeout = 10000)
	public void rejectsUnknownNamesAndFractions() throws Exception {
		ExpressionEvaluator eval = new ExpressionEvaluator(new RegisterDebugger());
		// 0x10 and octal 020 are both 16; null means the text parsed.
		assertNull(eval.canParse("0x10 <= 020"));
		// This evaluator keeps the default register mappings, in which r99 is not a register.
		assertNotNull(eval.canParse("r99 == 1"));
		assertNotNull(eval.canParse("1.5 > 1"));
	}


	/** The test target's RAM plus two registers, read from an array. */
	private static class RegisterDebugger extends TestTarget.CountingDebugger {
		/**
		 * Holds the values returned by readRegisterValue; tests write it directly and then refresh
		 * Registers.
		 */
		final BigInteger[] regs = { BigInteger.ZERO, BigInteger.ZERO };

		@Override
		public BigInteger readRegisterValue(int registerID) {
			// Only reading is overridden; writeRegisterValue still throws from CountingDebugger.
			return regs[registerID];
		}

		@Override
		protected Registers createRegisters() {
			// Two registers whose id map and index map are both the identity, so id 0 is pc and id
			// 1 is sp everywhere.
			return new Registers(this, 2) {
				@Override public String getName(int regId) { return regId == PC ? "pc" : "sp"; }
				@Override public int getProgramCounterID() { return PC; }
				@Override public int getStackPointerID() { return SP; }
				@Override public int getFramePointerID() { return SP; }
				@Override public int getReturnAddressID() { return PC; }
				@Override public boolean isEditable(int regId) { return true; }
				@Override public int[] getRegisterIDMap() { return new int[] { PC, SP }; }
				@Override public int[] getRegisterIndexMap() { return new int[] { PC, SP }; }
			};
		}
	}
}
