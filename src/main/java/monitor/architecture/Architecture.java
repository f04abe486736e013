/*
 * Describes one target processor family behind a common base. Subclasses supply word size, address
 * size, endianness, program types, linker-section defaults, Makefile fragments, an SREC conversion
 * command and a debugger, and the base class derives address limits, sizing defaults and number
 * conversions from those answers. Callers get a shared instance through getArchitectureByName,
 * then look up or iterate program types, which are fetched once from the subclass and cached.
 * Makefile output goes through writeMakefileFlags, which fixes the variable names and their order
 * and lets the subclass write each value.
 */
package monitor.architecture;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Makefile;
import monitor.misc.ImmutableListIterator;
import monitor.misc.NumberFormat;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramType;
import monitor.systeminfo.ProcessorComponent;

/**
 * Iteration and getProgramType share one cached list, so both see the same entries in the order
 * the subclass returned them.
 */
public abstract class Architecture implements Iterable<ProgramType> {
    /* Class Constructor(s): */
    protected Architecture() {
        // This runs during construction, so the subclass's getMemoryAddressSize is called before
        // the subclass's own field initializers and constructor body run, and it must not depend
        // on subclass instance state. For a 4-byte address size, 1 shifted left by 32 gives
        // 0x100000000, one past the highest byte address.
        maxEndAddress = BigInteger.ONE.shiftLeft(getMemoryAddressSize() * 8);
        // This is the highest addressable byte: 0xFFFFFFFF for 4-byte addresses.
        maxMemoryAddress = maxEndAddress.subtract(BigInteger.ONE);
    }
    
    
    
    /*     INSTANCE     */
    
    /*
     * Get Instance From Name:
     */
    public static Architecture getArchitectureByName(String name) {
        // Matching is exact and case-sensitive, so any other string, including a differently cased
        // one, yields null; a null name throws NullPointerException from equals.
        if (name.equals("Nios II"))
            return NiosII.INSTANCE;
        else if (name.equals("ARM Cortex-A9"))
            return ArmA9.INSTANCE;
        
        return null;
    }
    
    
    
    /*     PROGRAM TYPES     */
    
    private List<ProgramType> programTypes = null;
    
    /*
     * Get Program Type:
     */
    public ProgramType getProgramType(String ProgramTypeName) {
        // The subclass list is fetched on first use only, and later calls reuse the cached list.
        if (programTypes == null)
            programTypes = getProgramTypes();
        
        // Names compare case-insensitively and the first match wins, so a duplicate name after it
        // is never returned.
        for (ProgramType type : programTypes)
            if (type.name.equalsIgnoreCase(ProgramTypeName))
                return type;
        
        return null;
    }
    
    /*
     * Get Program Types:
     */
    protected abstract List<ProgramType> getProgramTypes();
    
    /*
     * Iterator:
     */
    @Override
    public Iterator<ProgramType> iterator() {
        // This is the same lazy fetch as in getProgramType, so whichever method is called first
        // fills the shared cache.
        if (programTypes == null)
            programTypes = getProgramTypes();
        
        return new ImmutableListIterator<>(programTypes); // Allows the Iterator to be iterated over externally without
                                                          // allowing said Iterator to change the programTypes List
    }
    
    
    
    /*     MEMORY INFORMATION     */
    
    /*
     * Get Memory Word Size:
     */
    public abstract int getMemoryWordSize();
    
    /*
     * Get Memory Address Size (In Bytes):
     */
    public abstract int getMemoryAddressSize();
    
    /*
     * Get Max Memory Address:
     */
    public final BigInteger maxMemoryAddress;
    
    public BigInteger getMaxMemoryAddress() {
        return maxMemoryAddress;
    }
    
    /*
     * Get Max End Address:
     */
    public final BigInteger maxEndAddress;
    
    public BigInteger getMaxEndAddress() {
        return maxEndAddress;
    }
    
    
    
    /*     INSTRUCTION INFORMATION     */
    
    /*
     * Get Instruction Size (In Bytes):
     */
    public int getInstructionSize() {
        // The default is the memory word size; a subclass that overrides this changes only the
        // instruction conversion helpers below.
        return getMemoryWordSize();
    }
    
    
    
    /*     REGISTER INFORMATION     */
    
    /*
     * Get Register Size (In Bytes):
     */
    public int getRegisterSize() {
        // This also defaults to the word size, and it drives only the register conversion helpers.
        return getMemoryWordSize();
    }
    
    
    
    /*     ENDIANNESS     */
    
    /*
     * Get Endianness:
     */
    public abstract Endianness getEndianness();
    
    
    
    /*     MEMORY ELEMENT SIZES     */
    
    /*
     * Get Memory Element Sizes:
     */
    public abstract int[] getMemoryElementSizes();
    
    /*
     * Get Memory Element Size Name: (ASM Statement)
     */
    public abstract String getMemoryElementSizeName(int elementSize);
    
    
    
    /*     INSTRUCTION DISPLAY MANAGER     */
    
    /*
     * Create Instruction Display Manager:
     */
    public abstract InstructionDisplayManager createInstructionDisplayManager();
    
    
    
    /*     LINKER SECTIONS     */
    
    /*
     * Set Default Linker Sections:
     */
    public abstract boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent processor,
            LinkerSections.Type type);
    
    protected abstract boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent processor,
            LinkerSections.Type type, boolean hasStackSection);
    
    /*
     * Add Stack Linker Section:
     */
    protected final void addStackLinkerSection(long stackSectionSize, List<LinkerSection> linkerSections,
            LinkerSection textSection) {
        // The stack is carved from the top of the text section. With an end address of 0x0FFF and
        // a stack size of 0x100, text is shrunk to end at 0x0EFF and the stack spans 0x0F00 to
        // 0x0FFF, so both end addresses are inclusive and the stack covers exactly
        // stackSectionSize bytes.
        BigInteger memoryEndAddress = textSection.endAddress;
        
        BigInteger textEndAddress = memoryEndAddress.subtract(BigInteger.valueOf(stackSectionSize));
        LinkerSection newTextSection = textSection.update(textSection.baseAddress, textEndAddress);
        // Only the shrunk section returned by update is added here, ahead of the stack section;
        // this method does not put textSection itself into the list.
        linkerSections.add(newTextSection);
        
        BigInteger stackBaseAddress = memoryEndAddress.subtract(BigInteger.valueOf(stackSectionSize - 1));
        LinkerSection stackSection = LinkerSection.create(".stack", textSection.memoryConnection, stackBaseAddress,
                memoryEndAddress, true, false);
        linkerSections.add(stackSection);
    }
    
    
    
    /*     MAKEFILE     */
    
    /*
     * Write Makefile Programs:
     */
    public abstract boolean writeMakefilePrograms(Makefile makefileHandler) throws IOException;
    
    /*
     * Write Makefile Flags:
     */
    protected abstract void writeMakefileASFlags(Makefile makefileHandler) throws IOException;
    protected abstract void writeMakefileCCFlags(Makefile makefileHandler) throws IOException;
    protected abstract void writeMakefileLDFlags(Makefile makefileHandler) throws IOException;
    protected abstract void writeMakefileLDScript(Makefile makefileHandler) throws IOException;
    public abstract boolean escapeLDScriptInFlags();
    
    /**
     * Writes four Makefile assignments in fixed order (ARCHASFLAGS, ARCHCCFLAGS, ARCHLDFLAGS,
     * ARCHLDSCRIPT). Each is the name, a tab and ":=", followed by whatever the matching hook
     * writes, and the line break comes from here after each hook. It returns true on every path
     * that finishes; a write failure surfaces as IOException instead.
     */
    public final boolean writeMakefileFlags(Makefile makefileHandler) throws IOException {
        // Write ASFLAGS:
        makefileHandler.write("ARCHASFLAGS\t:=");
        writeMakefileASFlags(makefileHandler);
        makefileHandler.newline();
        
        // Write CCFLAGS:
        makefileHandler.write("ARCHCCFLAGS\t:=");
        writeMakefileCCFlags(makefileHandler);
        makefileHandler.newline();
        
        // Write LDFLAGS:
        makefileHandler.write("ARCHLDFLAGS\t:=");
        writeMakefileLDFlags(makefileHandler);
        makefileHandler.newline();
        
        // Write LDSCRIPT:
        makefileHandler.write("ARCHLDSCRIPT\t:=");
        writeMakefileLDScript(makefileHandler);
        makefileHandler.newline();
        
        return true;
    }
    
    
    
    /*     BUILD PROGRAM     */
    
    /*
     * Get ELF File Extension:
     */
    public abstract String getELFExtension();
    
    /*
     * Load Program:
     */
    public abstract boolean loadProgram(boolean stealthyBuild);
    
    
    
    /*     MISC     */
    
    /*
     * Compose Generate SREC File Commands:
     */
    public abstract String[] composeGenerateSRECFileCmd(String elfFileName, String srecFileName);
    
    
    
    /*     DEBUGGER     */
    
    /*
     * Create Debugger:
     */
    public abstract Debugger createDebugger();
    
    
    
    /*     BYTE FLIPPING / CONVIENCE     */
    
    public BigInteger flipMemoryWordBytes(BigInteger value) {
        // Each helper from here on forwards to Util with the width for its kind of value: word
        // size for this group of three, address size, instruction size and register size for the
        // later groups.
        return Util.flipBytes(value, getMemoryWordSize());
    }
    
    public String convertMemoryWordValueToString(BigInteger value, NumberFormat format, boolean abs, boolean prefix) {
        return Util.convertToString(value, getMemoryWordSize(), format, abs, prefix);
    }
    
    public BigInteger convertStringToMemoryWordValue(String value, NumberFormat format) {
        return Util.convertFromString(value, getMemoryWordSize(), format);
    }
    
    /**
     * Address text uses the address width, which need not equal the word size.
     */
    public String convertMemoryAddressValueToString(BigInteger value, NumberFormat format, boolean abs, boolean prefix) {
        return Util.convertToString(value, getMemoryAddressSize(), format, abs, prefix);
    }
    
    public BigInteger convertStringToMemoryAddressValue(String value, NumberFormat format) {
        return Util.convertFromString(value, getMemoryAddressSize(), format);
    }
    
    public BigInteger flipInstructionValueBytes(BigInteger value) {
        return Util.flipBytes(value, getInstructionSize());
    }
    
    public String convertInstructionValueToString(BigInteger value, NumberFormat format, boolean abs, boolean prefix) {
        return Util.convertToString(value, getInstructionSize(), format, abs, prefix);
    }
    
    public BigInteger convertStringToInstructionValue(String value, NumberFormat format) {
        return Util.convertFromString(value, getInstructionSize(), format);
    }
    
    public BigInteger flipRegisterValueBytes(BigInteger value) {
        return Util.flipBytes(value, getRegisterSize());
    }
    
    public String convertRegisterValueToString(BigInteger value, NumberFormat format, boolean abs, boolean prefix) {
        return Util.convertToString(value, getRegisterSize(), format, abs, prefix);
    }
    
    public BigInteger convertStringToRegisterValue(String value, NumberFormat format) {
        // Register parsing follows any subclass override of getRegisterSize.
        return Util.convertFromString(value, getRegisterSize(), format);
    }
}
