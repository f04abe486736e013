/*
 * Single ARM A9 program type for ready-built binaries; its display name, file-dialog description
 * and accepted extensions are fixed constants that go to the base class and to the overrides
 * below.
 */
package monitor.architecture.armA9.program.types;

import monitor.project.program.types.ProgramTypeBinary;

public final class ArmA9ProgramTypeBinary extends ProgramTypeBinary
{
    
    public static final ArmA9ProgramTypeBinary INSTANCE = new ArmA9ProgramTypeBinary();
    
    
    public static final String NAME = "AXF, ELF or SREC File";
    
    
    public static final String FILE_EXTENSION_TEXT = "AXF, ELF or SREC Files (*.axf, *.elf, *.srec)";
    /**
     * Extensions carry no leading dot and match the three patterns listed in FILE_EXTENSION_TEXT.
     */
    public static final String[] FILE_EXTENSIONS = new String[] { "axf", "elf", "srec" };
    
    
    private ArmA9ProgramTypeBinary()
    {
        super(NAME);
    }
    
    @Override
    protected String getFileExtensionText() { return FILE_EXTENSION_TEXT; }
    
    @Override
    public String[] getFileExtensions() { return FILE_EXTENSIONS; }
    
}
