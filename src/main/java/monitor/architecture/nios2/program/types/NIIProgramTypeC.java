/*
 * Defines the single Nios II C/C++ program type. It is built with the Nios II C options, reports
 * the small C library and emulation of unimplemented instructions as used, and links with
 * "nios_cpp_build.ld". getLibFiles adds a JTAG UART support source as an extra library file only
 * when the project's CPU has a terminal connection to a JTAG UART component.
 */
package monitor.architecture.nios2.program.types;

import java.util.ArrayList;

import monitor.architecture.nios2.program.NIIProgramOptionsTypeC;
import monitor.globals.Globals;
import monitor.project.Project;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramFiles.FileSource;
import monitor.project.program.ProgramFiles.FileType;
import monitor.project.program.ProgramFiles.ProgramFile;
import monitor.project.program.types.ProgramTypeC;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

/**
 * Represents a Nios II C/C++ source language program type.
 */
public final class NIIProgramTypeC extends ProgramTypeC {

	/** The singleton instance of this class. */
	public static final NIIProgramTypeC INSTANCE = new NIIProgramTypeC();
	
	/**
	 * Built lazily on the first getLibFiles call, then shared by every later call, whatever the
	 * project.
	 */
	private static ProgramFile jtagUARTLibFile;
	
	
	private NIIProgramTypeC() {
		super(new NIIProgramOptionsTypeC());
	}

	@Override
	public boolean usesSmallCLibrary() {
		return true;
	}

	@Override
	public boolean usesEmulateUnimplInstructions() {
		return true;
	}

	@Override
	public ProgramFiles getLibFiles(Project project) {
		if (jtagUARTLibFile == null) {
			jtagUARTLibFile = new ProgramFile(Globals.gHost.getMonitorProgramRootDir("amp/lib/src/niosII_jtag_uart.c", true),
					FileType.SOURCE, FileSource.ARCH_LIB, Globals.gHost.getMonitorProgramRootDir("", false));
		}
		
		ProgramFiles libFiles = new ProgramFiles();
		
		// Figure out if the JTAG UART library file is necessary
		ArrayList<SystemComponentInterfaceConnection> terminalConnections = project.system.cpu.getTerminalConnections();
		// One JTAG UART terminal is enough, so the loop stops at the first match and the file is
		// added at most once; addFile's result replaces libFiles.
		for (SystemComponentInterfaceConnection terminalConnection : terminalConnections) {
			if (terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent) {
				libFiles = libFiles.addFile(jtagUARTLibFile);
				break;
			}
		}
		
		// Callers get null rather than an empty set when no JTAG UART terminal is connected.
		if (libFiles.size() == 0)
			return null;
		else
			return libFiles;
	}

	@Override
	public String getLinkerScript() {
		return "nios_cpp_build.ld";
	}
}
