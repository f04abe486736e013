/* Stand-in for flexdock's logging class, which Debian's flexdock 1.2.4 does not ship: prints errors to stderr. */
package org.flexdock.logging;

public class Log {
	public static void error(String message) {
		System.err.println(message);
	}
}
