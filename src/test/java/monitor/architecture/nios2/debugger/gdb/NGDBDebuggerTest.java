/*
 * Checks over an RspPeer that a single step refreshes the debugger's register view and that
 * readRegisterValue fetches a register's current value from the peer.
 */
package monitor.architecture.nios2.debugger.gdb;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

import monitor.architecture.generic.debugger.Registers;

public class NGDBDebuggerTest {

	@Test(timeout = 10000)
	public void stepUpdatesRegistersAndRegistersReadThroughGdb() throws Exception {
		try (NiosRspSession session = new NiosRspSession()) {
			session.peer.setRegister(32, 0x100);
			session.peer.setRegister(2, 0x1234);
			session.debugger.singleStepExec();

			Registers registers = session.debugger.getRegisters();
			assertEquals(BigInteger.valueOf(0x104), registers.getValue(registers.getProgramCounterID()));
			assertEquals(BigInteger.valueOf(0x1234), registers.getValue(2));

			// r5 changes only after the step, so the expected value can come only from a fresh
			// read over the connection.
			session.peer.setRegister(5, 0xCAFE0001L);
			assertEquals(BigInteger.valueOf(0xCAFE0001L), session.debugger.readRegisterValue(5));
		}
	}
}
