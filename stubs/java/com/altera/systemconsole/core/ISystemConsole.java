/* Stand-in for the vendor's closed System Console library (no package is served for it). Only the
 * members the program calls; nothing in the program creates a system-console debugger, so they only compile. */
package com.altera.systemconsole.core;

public interface ISystemConsole {
	void start(boolean headless) throws Exception;

	ISystemFilesystem getVirtualFilesystem() throws Exception;

	void stop() throws Exception;
}
