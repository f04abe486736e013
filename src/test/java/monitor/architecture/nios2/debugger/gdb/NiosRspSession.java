package monitor.architecture.nios2.debugger.gdb;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;

import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.RspPeer;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.project.Project;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

/**
 * Test fixture: a Nios II project, the debugger NiosII creates, and an RspPeer with the 39 Nios II
 * registers (pc = 32) that the debugger's connection talks to.
 */
public class NiosRspSession implements Closeable {
	public final RspPeer peer;
	public final NGDBDebugger debugger;

	public NiosRspSession() throws Exception {
		Globals.gProject = new Project("test", System.getProperty("java.io.tmpdir") + "/", NiosII.INSTANCE, null, null, false);
		// The expression evaluator stores its syntax text in the user interface.
		Field ui = UIManager.class.getDeclaredField("userInterface");
		ui.setAccessible(true);
		if (ui.get(Globals.gUIManager) == null)
			ui.set(Globals.gUIManager, new NUserInterface());
		peer = new RspPeer(39, 4, 32);
		debugger = (NGDBDebugger) NiosII.INSTANCE.createDebugger();
		debugger.gdbConn = new Connection();
		if (!debugger.gdbConn.connect(null, peer.getPort()))
			throw new IOException("cannot connect to the RSP peer");
	}

	@Override
	public void close() throws IOException {
		debugger.gdbConn.disconnect();
		peer.close();
	}
}
