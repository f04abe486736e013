/*
 * Builds a Nios II project whose CPU has one RAM, and puts a fake debugger into the global session
 * manager, so code that needs a debugger can run without a board. install connects the CPU's data
 * master to an on-chip memory slave and builds System through its non-public constructor. It then
 * sets Globals.gProject and writes the session manager's private debugger field. uninstall clears
 * both. CountingDebugger keeps words in a map keyed by byte address and counts the values it
 * reads. Its register, breakpoint and execution methods throw UnsupportedOperationException.
 */
package monitor.architecture.generic.debugger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.globals.Preloaders;
import monitor.project.Project;
import monitor.project.System;
import monitor.systeminfo.NiosIIProcessorComponent;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemComponentMasterInterface;
import monitor.systeminfo.SystemComponentSlaveInterface;
import monitor.systeminfo.SystemInfo;

/**
 * Test fixture: a Nios II project whose CPU sees one RAM at [0, 0x1000), and a debugger over a
 * word map that counts the words it reads. The session manager and System have no public way to
 * be set up without a board, so reflection does it.
 */
public final class TestTarget {
	/**
	 * Size in bytes of the RAM window, which starts at address 0; passed as the span of the slave
	 * connection.
	 */
	public static final long RAM_SPAN = 0x1000;

	private TestTarget() {
	}

	/**
	 * Both things it sets are JVM-wide statics, so each call should be paired with uninstall. The
	 * slave must be connected before the address map is built below.
	 */
	public static CountingDebugger install() throws Exception {
		ProcessorComponent cpu = new NiosIIProcessorComponent("cpu");
		SystemComponentMasterInterface master = new SystemComponentMasterInterface("data_master", cpu);
		cpu.addMasterInterface(master);
		SystemComponentSlaveInterface slave = new SystemComponentSlaveInterface("s1", new OnchipMemoryComponent("ram"));
		slave.setIsMemory();
		master.addSlaveConnection(slave, 0, RAM_SPAN);
		cpu.isMappedToAddressableMemoryComponents(0); // builds the CPU's address map
		// The constructor is looked up by its exact parameter types, so any change to System's
		// constructor signature makes this throw NoSuchMethodException.
		Constructor<System> sysCtor = System.class.getDeclaredConstructor(SystemInfo.class, String.class,
				Preloaders.Preloader.class, String.class, ProcessorComponent.class, boolean.class,
				SystemComponentInterfaceConnection.class);
		sysCtor.setAccessible(true);
		// Null SystemInfo and null interface connection; the processor is the only real component
		// handed over.
		System system = sysCtor.newInstance(null, "", Preloaders.NO_PRELOADER, "", cpu, true, null);
		Globals.gProject = new Project("test", "/tmp/", NiosII.INSTANCE, system, null, false);
		CountingDebugger debugger = new CountingDebugger();
		// getDeclaredField only finds a field declared on the manager's exact runtime class, not
		// one inherited from a superclass.
		Field field = Globals.gDebuggingSessionManager.getClass().getDeclaredField("debugger");
		field.setAccessible(true);
		field.set(Globals.gDebuggingSessionManager, debugger);
		return debugger;
	}

	/**
	 * Undoes install, so that later tests in the same JVM start without a project or session.
	 */
	public static void uninstall() throws Exception {
		// Same lookup as in install; the field is reset to null rather than to the debugger it
		// held before install.
		Field field = Globals.gDebuggingSessionManager.getClass().getDeclaredField("debugger");
		field.setAccessible(true);
		field.set(Globals.gDebuggingSessionManager, null);
		Globals.gProject = null;
	}

	/**
	 * Memory of 4-byte words, all zero until written.
	 */
	public static class CountingDebugger extends Debugger {
		/**
		 * Keys are byte addresses of 4-byte words; an address that was never written reads as
		 * zero.
		 */
		public final Map<BigInteger, BigInteger> words = new HashMap<BigInteger, BigInteger>();
		/**
		 * Grows by the number of values returned, not by the number of calls, so one read of 3
		 * values adds 3.
		 */
		public int wordsRead;

		@Override
		public BigInteger[] readMemoryValues(BigInteger start, int numValues, int valueByteSize, Boolean readNonMemoryDevices) {
			BigInteger[] values = new BigInteger[numValues];
			for (int i = 0; i < numValues; i++) {
				BigInteger value = words.get(start.add(BigInteger.valueOf(4L * i)));
				values[i] = (value != null) ? value : BigInteger.ZERO;
			}
			wordsRead += numValues;
			return values;
		}

		@Override
		public void writeMemoryValues(BigInteger start, BigInteger[] values, int valueByteSize) {
			// Uses the same 4-byte stride as reads and replaces any earlier value at that address.
			for (int i = 0; i < values.length; i++)
				words.put(start.add(BigInteger.valueOf(4L * i)), values[i]);
		}

		@Override protected Memory createMemory() { return new Memory(this, 64, 4); }
		/**
		 * Only memory gets a real component; symbols, source, registers, disassembler, evaluator
		 * and breakpoints are null here.
		 */
		@Override protected Symbols createSymbols() { return null; }
		@Override protected SourceCode createSourceCode() { return null; }
		@Override protected Registers createRegisters() { return null; }
		@Override protected Disassembler createDisassembler() { return null; }
		@Override protected ExpressionEvaluator createExpressionEvaluator() { return null; }
		@Override protected Breakpoints createBreakpoints() { return null; }
		/**
		 * Register and execution calls throw, so a test that reaches them fails at once instead of
		 * seeing zeros.
		 */
		@Override public void writeRegisterValue(int id, BigInteger value) { throw new UnsupportedOperationException(); }
		@Override public BigInteger readRegisterValue(int id) { throw new UnsupportedOperationException(); }
		@Override public BreakpointTypes[] getBreakpointTypes() { throw new UnsupportedOperationException(); }
		@Override public String getBreakpointTypeName(BreakpointTypes type) { throw new UnsupportedOperationException(); }
		@Override public boolean setBreakpointEnabledState(Breakpoint bp, boolean enabled) { throw new UnsupportedOperationException(); }
		@Override public void singleStepExec() { throw new UnsupportedOperationException(); }
		@Override public void continueExec() { throw new UnsupportedOperationException(); }
		@Override public void stopExec() { throw new UnsupportedOperationException(); }
		@Override public void runUntilExec(Expression stopCondition) { throw new UnsupportedOperationException(); }
		@Override public void stepIntoExec() { throw new UnsupportedOperationException(); }
		@Override public void stepOverExec() { throw new UnsupportedOperationException(); }
		@Override public void stepOutExec() { throw new UnsupportedOperationException(); }
		@Override public boolean resetSystem() { throw new UnsupportedOperationException(); }
	}
}
