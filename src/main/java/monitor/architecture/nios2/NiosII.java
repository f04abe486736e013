/*
 * Describes the Nios II architecture as one shared instance: 4-byte little-endian words and
 * addresses with 1, 2 and 4 byte elements, the program types it offers, and how it builds and
 * loads programs. The Makefile writers read the current project's CPU, program options and linker
 * sections from Globals and emit toolchain names and assembler, compiler and linker flags. The
 * default linker sections are derived from the CPU's reset and exception addresses with 512-byte
 * alignment. The LD flags reuse the same reset and exception arithmetic when no .text section
 * exists.
 */
package monitor.architecture.nios2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.program.types.NIIProgramTypeAsm;
import monitor.architecture.nios2.program.types.NIIProgramTypeBSP;
import monitor.architecture.nios2.program.types.NIIProgramTypeBinary;
import monitor.architecture.nios2.program.types.NIIProgramTypeC;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.ProgramOptions;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeC;
import monitor.project.program.types.ProgramTypeNone;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

public final class NiosII extends Architecture {
	/** The human-readable short name for this architecture */
	public static final String NAME = "Nios II";
	
	/**
	 * A private constructor keeps INSTANCE as the only object.
	 */
	private NiosII() {}
	
	@Override
	protected List<ProgramType> getProgramTypes() {
		// A new list is built on each call; its order is the order the types are listed in.
		ArrayList<ProgramType> programTypes = new ArrayList<ProgramType>();
		programTypes.add(ProgramTypeNone.INSTANCE);
		programTypes.add(NIIProgramTypeAsm.INSTANCE);
		programTypes.add(NIIProgramTypeC.INSTANCE);
		programTypes.add(NIIProgramTypeBSP.INSTANCE);
		programTypes.add(NIIProgramTypeBinary.INSTANCE);
		return programTypes;
	}
	
	@Override
	public int getMemoryWordSize() {
		return 4;
	}
	
	@Override
	public int getMemoryAddressSize() {
		return 4;
	}
	
	@Override
	public int[] getMemoryElementSizes() {
		return MEMORY_ELEMENT_SIZES;
	}
	
	@Override
	public String getMemoryElementSizeName(int elemSize) {
		// The accepted sizes match MEMORY_ELEMENT_SIZES; any other size throws.
		switch (elemSize) {
		case 1:
			return "byte";
		case 2:
			return "half-word";
		case 4:
			return "word";
		default:
			throw new IllegalArgumentException("Invalid Nios II memory element size.");
		}
	}
	
	@Override
	public Endianness getEndianness() {
		return Endianness.LITTLE;
	}
	
	@Override
	public InstructionDisplayManager createInstructionDisplayManager() {
		return new NInstructionDisplayManager();
	}
	
	@Override
	public boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent cpu, LinkerSections.Type type) {
		return setDefaultLinkerSections(linkerSections, cpu, type, false);
	}
	
	@Override
	protected boolean setDefaultLinkerSections(
			List<LinkerSection> linkerSections, ProcessorComponent cpu, LinkerSections.Type type, boolean includeStackSection) {
		// Without a CPU nothing is added and false is returned.
		if (cpu == null)
			return false;
		long textBaseAddress = cpu.getResetAddress();
		
		if (type.equals(LinkerSections.Type.Exceptions)) {
			SystemComponentInterfaceConnection resetConnection = cpu.getResetConnection();
			SystemComponentInterfaceConnection exceptionConnection = cpu.getExceptionConnection();
			long resetBaseAddress = cpu.getResetAddress();
			long exceptionBaseAddress = cpu.getExceptionAddress();
			
			// Section boundaries are aligned on 512 bytes
			long resetEndAddress;
			// End of the 512-byte block that holds the exception address, for example 0x20 gives
			// 0x1FF.
			long exceptionEndAddress = ((exceptionBaseAddress + 512) & ~0x1FF) - 1;
			
			// When reset and exception share a memory connection, the lower of the two addresses
			// gets the first section and the section ends split that memory between them.
			if (resetConnection == exceptionConnection) {
				if (resetBaseAddress > exceptionBaseAddress) {
					// Reset above exception, for example reset 0x1000 and exception 0x20: text
					// base 0x1200, reset ends at 0x11FF, exceptions end at 0x0FFF.
					textBaseAddress = ((resetBaseAddress + 512) & ~0x1FF);
					resetEndAddress = textBaseAddress - 1;
					exceptionEndAddress = (resetBaseAddress - 1);
				} else {
					// Reset at or below exception, for example reset 0 and exception 0x20:
					// exceptions end at 0x1FF, the text base becomes 0x200, and reset ends at
					// 0x1F.
					textBaseAddress = ((exceptionEndAddress + 512) & ~0x1FF);
					resetEndAddress = (exceptionBaseAddress - 1);
					exceptionEndAddress = textBaseAddress - 1;
				}
			} else {
				// With separate memories, reset ends at the next 512-byte boundary above its
				// address, and the exception end stays at the end of its own block.
				textBaseAddress = ((resetBaseAddress + 512) & ~0x1FF);
				resetEndAddress = textBaseAddress - 1;
				exceptionEndAddress = ((exceptionEndAddress + 512) & ~0x1FF) - 1;
			}
			LinkerSection resetSection = LinkerSection.create(
					".reset", resetConnection, resetBaseAddress, resetEndAddress, true, true);
			linkerSections.add(resetSection);
			
			LinkerSection exceptionSection = LinkerSection.create(
					".exceptions", exceptionConnection, exceptionBaseAddress, exceptionEndAddress, true, true);
			linkerSections.add(exceptionSection);
			
			// The aligned text bases above only fixed the section ends; .text itself starts 32
			// bytes after reset, or 480 bytes after the exception address when the exception
			// address is lower in a shared memory (0x20 + 480 = 0x200).
			if (resetConnection == exceptionConnection)
				textBaseAddress = resetBaseAddress > exceptionBaseAddress
						? resetBaseAddress + 32 : exceptionBaseAddress + 480;
			else
				textBaseAddress = resetBaseAddress + 32;
		}
		
		// Only a base address is given for .text, unlike the reset and exception sections, which
		// get explicit end addresses.
		LinkerSection textSection = LinkerSection.create(
				".text", cpu.getResetConnection(), textBaseAddress, true, false);
		// When a stack section is wanted, the text section goes to addStackLinkerSection with a
		// 4-byte element size instead of being added here.
		if (!includeStackSection)
			linkerSections.add(textSection);
		else // Add the stack with a 4-byte element size
			addStackLinkerSection(4, linkerSections, textSection);
		return true;
	}
	
	@Override
	public final boolean writeMakefilePrograms(Makefile makefile) throws IOException {
		// On Windows hosts the GNU tool names get an .exe suffix.
		String extension = "";
		if (HostMachineInfo.osName.contains("windows"))
			extension = ".exe";
		makefile.write("AS\t\t:= nios2-elf-as" + extension, 1);
		makefile.write("CC\t\t:= nios2-elf-gcc" + extension, 1);
		makefile.write("LD\t\t:= nios2-elf-ld" + extension, 1);
		makefile.write("OC\t\t:= nios2-elf-objcopy" + extension, 1);
		return true;
	}
	
	@Override
	protected final void writeMakefileASFlags(Makefile makefile) throws IOException {
		makefile.write(" --gstabs");
		makefile.write(" -I \"" + Globals.gHost.getNiosRootDir("components/altera_nios2/sdk/inc", false) + '"');
	}
	
	@Override
	protected final void writeMakefileCCFlags(Makefile makefile) throws IOException {
		// May be null
		ProgramOptions options = Globals.gProject.program.options;
		ProcessorComponent cpu = Globals.gProject.system.cpu;
		
		List<String> macroDefs = new ArrayList<String>();
		
		macroDefs.add("SYSTEM_BUS_WIDTH=32");
		macroDefs.add("ALT_SINGLE_THREADED");
		
		if (options != null && !options.emulateUnimplInstructions)
			macroDefs.add("ALT_NO_INSTRUCTION_EMULATION");
		
		ArrayList<SystemComponentInterfaceConnection> terminalConnections = cpu.getTerminalConnections();
		for (SystemComponentInterfaceConnection terminalConnection : terminalConnections) {
			// Only JTAG UART terminals define _JTAG_UART_BASE; the u suffix makes the base address
			// an unsigned literal.
			if (terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent)
				macroDefs.add("_JTAG_UART_BASE=" + terminalConnection.getBaseAddress() + 'u');
		}
		
		// Hardware multiply and divide flags follow the CPU's configuration.
		if (cpu.hasHardwareMultiply())
			makefile.write(" -mhw-mul");
		else
			makefile.write(" -mno-hw-mul");
		if (cpu.hasHardwareDivide())
			makefile.write(" -mhw-div");
		else
			makefile.write(" -mno-hw-div");
		
		// Add the Nios ROOTDIR/components/altera_nios2/HAL/inc directory to the include path of the compiler
		String hal_inc_path = Globals.gHost.getNiosRootDir() + "components/altera_nios2/HAL/inc";
		hal_inc_path = Util.standardizePath(hal_inc_path, false);
		makefile.write(" -I \"" + hal_inc_path + '"');
		
		// The macro definitions are written as -D flags after the include path.
		Iterator<String> macroDefIter = macroDefs.iterator();
		while (macroDefIter.hasNext()) {
			String temp = macroDefIter.next();
			makefile.write(" -D" + temp);
		}
	}
	
	@Override
	protected final void writeMakefileLDFlags(Makefile makefile) throws IOException {
		ProcessorComponent cpu = Globals.gProject.system.cpu;
		LinkerSections sections = Globals.gProject.program.linkerSections;
		long resetAddress = cpu.getResetAddress();
		long exceptionAddress = cpu.getExceptionAddress();
		
		// Without linker sections, no LD flags are written.
		if (sections == null)
			return;
		LinkerSection section = sections.get(".text");
		long textSectionStart, stackTop, dataSectionStart;
		if (section != null) {
			textSectionStart = section.baseAddress.longValue();
			// The stack top is the byte just past .text, for example an end of 0x7FFF gives
			// 0x8000.
			stackTop = section.endAddress.longValue() + 1;
		} else {
			// Without .text, the start uses the same rule as setDefaultLinkerSections, and the
			// stack gets 4 KiB above it.
			textSectionStart = resetAddress > exceptionAddress ? resetAddress + 32 : exceptionAddress + 480;
			stackTop = textSectionStart + 0x1000;
		}

		section = sections.get(".data");
		if (section != null)
			dataSectionStart = section.baseAddress.longValue();
		else
			dataSectionStart = textSectionStart;
		
		makefile.write(" --defsym");
		makefile.write(" nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
		makefile.write(" --defsym");
		makefile.write(" nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		makefile.write(" --defsym");
		makefile.write(" nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));
		
		section = sections.get(".exceptions");
		// An address of -1 means the CPU has no such address, so no placement is written for it.
		if (section != null && exceptionAddress != -1) {
			makefile.write(" --section-start");
			makefile.write(" .exceptions=0x" + Util.longToHex(exceptionAddress, 0));
		}
		section = sections.get(".reset");
		if (section != null && resetAddress != -1) {
			makefile.write(" --section-start");
			makefile.write(" .reset=0x" + Util.longToHex(resetAddress, 0));
		}
		
		// Every section other than .data and .text gets an explicit start from its own base
		// address, written in hex.
		for (LinkerSection linkerSection : sections) {
			if (linkerSection.name.equals(".data") || linkerSection.name.equals(".text"))
				continue;
			makefile.write(" --section-start ");
			makefile.write(linkerSection.name + "=0x" + linkerSection.baseAddress.toString(16));
		}
	}
	
	@Override
	protected final void writeMakefileLDScript(Makefile makefile) throws IOException {
		String linkerScript = Globals.gProject.program.type.getLinkerScript();
		// The linker script named by the program type is read from the monitor program's build
		// directory.
		makefile.write(" --script=\"" + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir("build/" + linkerScript, true)) + '"');
	}
	
	@Override
	public final boolean escapeLDScriptInFlags() {
		ProgramType pType = Globals.gProject.program.type;
		// Only C program types need the linker script escaped in the flags.
		if (pType instanceof ProgramTypeC)
			return true;
		else
			return false;
	}
	
	@Override
	public String getELFExtension() {
		return ".elf";
	}
	
	@Override
	public String[] composeGenerateSRECFileCmd(String elfFileName, String srecFileName) {
		String extension = "";
		if (HostMachineInfo.osName.contains("windows"))
			extension = ".exe";
		// Builds the objcopy argument list that converts the ELF file to Motorola S-record, with
		// both file names quoted.
		String objcopyParams[] = {"nios2-elf-objcopy" + extension, "-O", "srec", '"' + elfFileName + '"', '"' + srecFileName + '"'};
		return objcopyParams;
	}
	
	@Override
	public boolean loadProgram(boolean connectOnly) {
		// The session's debugger is cast to NGDBDebugger, so it has to be the kind returned by
		// createDebugger.
		return ((NGDBDebugger) Globals.gDebuggingSessionManager.getDebugger()).loadProgram(connectOnly);
	}
	
	@Override
	public Debugger createDebugger() {
		return new NGDBDebugger() {
		};
	}
	
	@Override
	public String toString() {
		return NAME;
	}
	
	/**
	 * INSTANCE is created before MEMORY_ELEMENT_SIZES; the constructor does not use the array.
	 */
	public static final NiosII INSTANCE = new NiosII();
	/**
	 * getMemoryElementSizes returns this same public array to every caller.
	 */
	public static final int[] MEMORY_ELEMENT_SIZES = new int[] {1,2,4};
}
