/* Stand-in for the vendor's closed System Console library (no package is served for it). Only the
 * members the program calls; nothing in the program creates a system-console debugger, so they only compile. */
package com.altera.systemconsole.core;

public class SystemConsoleProvider {
	/** No System Console exists on this machine. */
	public static ISystemConsole createDefault() throws Exception {
		throw new Exception("System Console is not available");
	}
}
