package monitor.architecture.nios2.program.types;

import monitor.project.program.types.ProgramTypeBinary;

/**
 * Represents a ELF/SREC binary program type.
 */
public final class NIIProgramTypeBinary extends ProgramTypeBinary {

	/** The singleton instance of this class. */
	public static final NIIProgramTypeBinary INSTANCE = new NIIProgramTypeBinary();
	
	/** The name of this program type. */
	public static final String NAME = "ELF or SREC File";

	public static final String FILE_EXTENSION_TEXT = "ELF or SREC Files (*.elf, *.srec)";
	/**
	 * Extensions are listed without the leading dot.
	 */
	public static final String[] FILE_EXTENSIONS = {"elf", "srec"};

	
	private NIIProgramTypeBinary() {
		super(NAME);
	}

	@Override
	protected String getFileExtensionText() {
		return FILE_EXTENSION_TEXT;
	}

	@Override
	public String[] getFileExtensions() {
		// Returns the shared static array itself, so a caller that changes it changes it for
		// everyone.
		return FILE_EXTENSIONS;
	}
}
