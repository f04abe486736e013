/* Stand-in for the vendor's closed System Console library (no package is served for it). Only the
 * members the program calls; nothing in the program creates a system-console debugger, so they only compile. */
package com.altera.binary.types;

import java.nio.ByteBuffer;

public interface IRegister {
	int sizeInBytes();

	void setValue(ByteBuffer value) throws Exception;

	void getValue(ByteBuffer value) throws Exception;
}
