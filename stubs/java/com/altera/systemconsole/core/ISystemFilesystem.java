/* Stand-in for the vendor's closed System Console library (no package is served for it). Only the
 * members the program calls; nothing in the program creates a system-console debugger, so they only compile. */
package com.altera.systemconsole.core;

import java.util.Collection;

public interface ISystemFilesystem {
	enum WellKnownLocation { connections }

	ISystemNode getConnectionPoint(WellKnownLocation location) throws Exception;

	ISystemNode findDescendantByName(ISystemNode parent, String name) throws Exception;

	Collection<ISystemNode> findDescendantsByType(ISystemNode parent, Class<?> type) throws Exception;
}
