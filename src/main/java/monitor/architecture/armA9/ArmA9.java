/*
 * Describes the ARM Cortex-A9 target: little-endian memory with 4-byte words and addresses, the
 * program types it offers, its default linker sections, the Makefile toolchain lines and flags,
 * the SREC conversion command and its GDB debugger. setDefaultLinkerSections builds the .vectors,
 * .text and .stack sections. writeMakefileLDFlags later reads the project's sections from
 * Globals.gProject and turns them into --defsym and --section-start linker options. loadProgram
 * casts the session debugger to the ArmA9GDBDebugger type that createDebugger returns. The only
 * instance is the static INSTANCE.
 */
package monitor.architecture.armA9;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.arm.ui.instruction.ArmInstructionDisplayManager;
import monitor.architecture.armA9.debugger.gdb.ArmA9GDBDebugger;
import monitor.architecture.armA9.program.types.ArmA9ProgramTypeAsm;
import monitor.architecture.armA9.program.types.ArmA9ProgramTypeBinary;
import monitor.architecture.armA9.program.types.ArmA9ProgramTypeC;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeNone;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

public final class ArmA9 extends Architecture
{
	public static final String NAME = "ARM Cortex-A9";

	/**
	 * Private so that INSTANCE is the single object of this class.
	 */
	private ArmA9()
	{
	}

	@Override
	protected List<ProgramType> getProgramTypes()
	{
		// The list order is the order in which the program types are returned.
		ArrayList<ProgramType> programTypes = new ArrayList<ProgramType>();
		programTypes.add(ProgramTypeNone.INSTANCE);
		programTypes.add(ArmA9ProgramTypeAsm.INSTANCE);
		programTypes.add(ArmA9ProgramTypeC.INSTANCE);
		programTypes.add(ArmA9ProgramTypeBinary.INSTANCE);

		return programTypes;
	}

	@Override
	public int getMemoryWordSize()
	{
		return 4;
	}

	@Override
	public int getMemoryAddressSize()
	{
		return 4;
	}

	@Override
	public int[] getMemoryElementSizes()
	{
		return MEMORY_ELEMENT_SIZES;
	}

	@Override
	public String getMemoryElementSizeName(int elemSize)
	{
		// Accepts exactly the sizes listed in MEMORY_ELEMENT_SIZES; any other size, such as 8,
		// throws.
		switch(elemSize)
		{
			case 1:
				return "byte";
			case 2:
				return "half-word";
			case 4:
				return "word";
			default:
				throw new IllegalArgumentException("Invalid ARM Cortex-A9 memory element size.");
		}
	}

	@Override
	public Endianness getEndianness()
	{
		return Endianness.LITTLE;
	}

	@Override
	public InstructionDisplayManager createInstructionDisplayManager()
	{
		return new ArmInstructionDisplayManager();
	}

	/******************************************************************************************************************************************************************************
	 *                                                                          LINKER SCRIPT
	 ******************************************************************************************************************************************************************************/
	@Override
	public boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent cpu, LinkerSections.Type type)
	{
		// The public overload always asks for a stack section.
		return setDefaultLinkerSections(linkerSections, cpu, type, true);
	}

	@Override
	protected boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent cpu, LinkerSections.Type type, boolean includeStackSection)
	{
		// Without a processor there is no reset address to place sections at, so the list is left
		// unchanged and false is returned.
		if(cpu == null)
		{
			return false;
		}

		long textBaseAddress = cpu.getResetAddress();
		SystemComponentInterfaceConnection memoryConnection = cpu.getResetConnection();

		// Add vector exceptions section (64 bytes at the reset address)
		if(type.equals(LinkerSections.Type.Exceptions))
		{
			long vectorBaseAddress = cpu.getResetAddress();
			// The end address is inclusive, so base plus 63 spans 64 bytes; a reset address of 0x0
			// gives .vectors from 0x0 to 0x3F.
			long vectorEndAddress = vectorBaseAddress + 63;
			LinkerSection vectorSection = LinkerSection.create(".vectors", memoryConnection, vectorBaseAddress, vectorEndAddress, true, true);
			linkerSections.add(vectorSection);

			// Text then starts right after the vectors, at 0x40 in that example; for other section
			// types it stays at the reset address.
			textBaseAddress = vectorEndAddress + 1;
		}

		// Add sections (text)
		LinkerSection textSection = LinkerSection.create(".text", memoryConnection, textBaseAddress, true, false);

		if(!includeStackSection)
		{
			linkerSections.add(textSection);
		}
		else
		{
			// In this branch the text section is passed to addStackLinkerSection with 8 rather
			// than being added here.
			addStackLinkerSection(8, linkerSections, textSection);
		}

		return true;
	}

	/******************************************************************************************************************************************************************************
	 *                                                                          MAKEFILE
	 ******************************************************************************************************************************************************************************/
	@Override
	public final boolean writeMakefilePrograms(Makefile makefile) throws IOException
	{
		String extension = "";
		// Windows hosts need the .exe suffix on every toolchain program name written below.
		if(HostMachineInfo.osName.contains("windows"))
		{
			extension = ".exe";
		}

		makefile.write("AS\t\t:= arm-altera-eabi-as" + extension, 1);
		makefile.write("CC\t\t:= arm-altera-eabi-gcc" + extension, 1);
		makefile.write("LD\t\t:= arm-altera-eabi-ld" + extension, 1);
		makefile.write("OC\t\t:= arm-altera-eabi-objcopy" + extension, 1);

		return true;
	}

	@Override
	protected final void writeMakefileASFlags(Makefile makefile) throws IOException
	{
		// In make, $$ yields a literal $, so the shell expands GNU_ARM_TOOL_ROOTDIR when the
		// recipe runs.
		String CompilerDir = "$$GNU_ARM_TOOL_ROOTDIR";
		CompilerDir = Util.standardizePath(CompilerDir+"/arm-altera-eabi/include", false);

		makefile.write(" -mfloat-abi=soft -march=armv7-a -mcpu=cortex-a9 --gstabs");
		makefile.write(" -I \"" + CompilerDir + '"');
	}

	@Override
	protected final void writeMakefileCCFlags(Makefile makefile) throws IOException
	{
		makefile.write(" -mfloat-abi=soft -march=armv7-a -mtune=cortex-a9 -mcpu=cortex-a9");
	}

	@Override
	protected final void writeMakefileLDFlags(Makefile makefile) throws IOException
	{
		LinkerSections sections = Globals.gProject.program.linkerSections;

		// With no linker sections in the project, no linker flags are written.
		if(sections == null)
		{
			return;
		}

		ProcessorComponent selectedCPU = Globals.gProject.system.cpu;
		LinkerSection textSection = sections.get(".text");
		LinkerSection stackSection = sections.get(".stack");
		sections.get(".vectors");

		long textSectionStart, stackTop;
		long availableMemorySize;
		if(textSection == null)
		{
			// No text section: text starts 0x40 past the reset address, leaving room for the
			// 64-byte vector area.
			long resetAddress = selectedCPU.getResetAddress();
			textSectionStart = resetAddress + 0x40;
			if(stackSection == null)
			{
				// Clears the low 14 bits and sets 0x3FF8, putting the stack 8 bytes below the end
				// of the 16 KiB block that holds the reset address; reset 0x0 gives stackTop
				// 0x3FF8, text start 0x40 and size 0x3FB8.
				stackTop = (resetAddress & (~0x3FFF)) | 0x3FF8;
			}
			else
			{
				stackTop = stackSection.baseAddress.longValue();
			}
			if(stackTop > textSectionStart)
			{
				availableMemorySize = stackTop - textSectionStart;
			}
			else
			{
				// If the stack would not lie above the text start, the fixed size 0x3FBF is used
				// instead of a zero or negative difference.
				availableMemorySize = 0x3FBF;
			}
		}
		else
		{
			textSectionStart = textSection.baseAddress.longValue();
			if(stackSection == null)
			{
				// Without a stack section, the last 8 bytes of text are kept for the stack; base
				// 0x100 with size 0x1000 gives size 0xFF8 and stackTop 0x10F8.
				availableMemorySize = textSection.size.longValue() - 8;
				stackTop = availableMemorySize + textSectionStart;
			}
			else
			{
				availableMemorySize = textSection.size.longValue();
				stackTop = stackSection.baseAddress.longValue();
			}
		}

		// Text start, usable size and stack top reach the linker as symbols, not as section
		// placements.
		makefile.write(" --defsym");
		makefile.write(" arm_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		makefile.write(" --defsym");
		makefile.write(" arm_available_mem_size=0x"+Util.longToHex(availableMemorySize, 0));
		makefile.write(" --defsym");
		makefile.write(" __cs3_stack=0x"+Util.longToHex(stackTop, 0));

		// Add sections
		for(LinkerSection section : sections)
		{
			// .text and .stack are already conveyed by the symbols above; every other section,
			// such as .vectors at 0, is placed directly, as in .vectors=0x0.
			if(section.name.equals(".text") || section.name.equals(".stack"))
			{
				continue;
			}
			makefile.write(" --section-start ");
			makefile.write(section.name + "=0x" + section.baseAddress.toString(16));
		}
	}

	@Override
	protected final void writeMakefileLDScript(Makefile makefile) throws IOException
	{
		// A linker script is passed only when the program type supplies one; its path is resolved
		// under build/ in the monitor root and prepared for the shell.
		String linkerScript = Globals.gProject.program.type.getLinkerScript();
		if(linkerScript != null)
		{
			makefile.write(" -T\""+NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir("build/" + linkerScript, true))+'"');
		}
	}

	@Override
	public final boolean escapeLDScriptInFlags()
	{
		return false;
	}

	@Override
	public String getELFExtension()
	{
		return ".axf";
	}

	@Override
	public String[] composeGenerateSRECFileCmd(String elfFileName, String srecFileName)
	{
		// The tokens form one shell line that changes into the project directory and then runs
		// objcopy to convert the ELF into S-record format; the file names are quoted so paths with
		// spaces survive.
		String[] objcopyParams = {"cd", Globals.gProject.path, ";", "arm-altera-eabi-objcopy", "-O", "srec", '"' + elfFileName + '"', '"' + srecFileName + '"'};
		return objcopyParams;
	}

	/******************************************************************************************************************************************************************************
	 *                                                                          LOAD PROGRAM
	 ******************************************************************************************************************************************************************************/
	@Override
	public boolean loadProgram(boolean connectOnly)
	{
		// The cast expects the session debugger to come from createDebugger; a debugger of any
		// other type throws ClassCastException.
		return ((ArmA9GDBDebugger) Globals.gDebuggingSessionManager.getDebugger()).loadProgram(connectOnly);
	}

	/******************************************************************************************************************************************************************************
	 *                                                                          UI
	 ******************************************************************************************************************************************************************************/
	@Override
	public Debugger createDebugger()
	{
		return new ArmA9GDBDebugger();
	}

	/******************************************************************************************************************************************************************************
	 *                                                                          UTILS
	 ******************************************************************************************************************************************************************************/
	@Override
	public String toString()
	{
		return NAME;
	}

	public static final ArmA9 INSTANCE = new ArmA9();

	/**
	 * Sizes are in bytes and must match the cases in getMemoryElementSizeName;
	 * getMemoryElementSizes returns this same array.
	 */
	public static final int[] MEMORY_ELEMENT_SIZES = { 1, 2, 4 };
}
