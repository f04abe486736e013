/* Stand-in for the vendor's closed System Console library (no package is served for it). Only the
 * members the program calls; nothing in the program creates a system-console debugger, so they only compile. */
package com.altera.systemconsole.core.services;

import java.nio.ByteBuffer;
import java.util.List;

import com.altera.binary.types.IAddress;
import com.altera.binary.types.IRegister;

public interface IProcessorService {
	List<? extends IRegister> getRegisters();

	void singleStep() throws Exception;

	void leaveDebugMode() throws Exception;

	void enterDebugMode() throws Exception;

	boolean inDebugMode();

	void resetAndEnterDebugMode() throws Exception;

	String getArchitectureName() throws Exception;

	void open() throws Exception;

	void close();

	IAddress createAddress(long address);

	void writeMemory(IAddress address, ByteBuffer data, int length) throws Exception;

	void readMemory(IAddress address, ByteBuffer data, int length) throws Exception;

	void addBreakpoint(IAddress address, boolean hardware) throws Exception;

	void removeBreakpoint(IAddress address) throws Exception;

	void addWatchpoint(IAddress address, int length, boolean write) throws Exception;

	void removeWatchpoint(IAddress address) throws Exception;
}
