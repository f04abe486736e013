/*
 * Holds the program's configuration defaults as string properties. The constructor seeds built-in
 * values, and init then layers config-file values over them, then command-line values, and finally
 * builds the default project. Architecture-specific keys are plain keys joined with a prefix, so
 * one table serves every architecture. Missing keys read back as an empty string rather than null.
 * getDefaultProject returns null until init has run.
 */
package monitor.globals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JOptionPane;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.project.Project;

public class Defaults
{
	public static final String PROJECT_NAME									= "project_name";
	public static final String DIRECTORY_PATH 								= "project_path";
	
	public static final String ARCHITECTURE									= "architecture";
	public static final String SYSTEM										= "system";
	public static final String PRELOADER									= "preloader";
	public static final String PROGRAM_TYPE									= "program_type";
	
	public static final String ASM_START_SYMBOL								= "asm_start_symbol";
	public static final String C_COMPILER_FLAGS								= "c_compiler_flags";
	public static final String C_LINKER_FLAGS								= "c_linker_flags";
	
	public static final String USE_SMALL_C_LIBRARY							= "use_small_c_lib";
	public static final String EMULATE_INSTR								= "emulate_instr";
	public static final String BSP_TCL_FILE									= "bsp_tcl_file";
	
	public static final String ARM_A9_OPTIONS_PREFIX						= "arm_a9_";
	public static final String NIOSII_OPTIONS_PREFIX 						= "niosII_";
	
	public static final String ANSWER_FOR_RELOAD_FILE 						= "answer_for_reload_file";
	public static final String START_IN_DIRECTORY							= "start_in_directory";
	public static final String SHOW_DEBUG_WINDOW 							= "debug";
	
	/**
	 * Only these keys can be overridden from the command line. A config file may still add other
	 * keys, because Properties.load accepts any key. Prefixed entries are concatenated, for
	 * example "niosII_" + "c_compiler_flags" gives "niosII_c_compiler_flags".
	 */
	private static final String ALL_KEYS[] = {
		PROJECT_NAME,
		DIRECTORY_PATH,
		
		ARCHITECTURE,
		SYSTEM,
		PRELOADER,
		PROGRAM_TYPE,
		
		ARM_A9_OPTIONS_PREFIX + ASM_START_SYMBOL,
		ARM_A9_OPTIONS_PREFIX + C_COMPILER_FLAGS,
		ARM_A9_OPTIONS_PREFIX + C_LINKER_FLAGS,
		
		NIOSII_OPTIONS_PREFIX + ASM_START_SYMBOL,
		NIOSII_OPTIONS_PREFIX + C_COMPILER_FLAGS,
		NIOSII_OPTIONS_PREFIX + C_LINKER_FLAGS,
		NIOSII_OPTIONS_PREFIX + USE_SMALL_C_LIBRARY,
		NIOSII_OPTIONS_PREFIX + EMULATE_INSTR,
		NIOSII_OPTIONS_PREFIX + BSP_TCL_FILE,

		ANSWER_FOR_RELOAD_FILE,
		START_IN_DIRECTORY,
		SHOW_DEBUG_WINDOW
	};
	
	public String getDefault(String key)
	{
		// Properties.getProperty yields null for an absent key. Mapping that to "" lets callers
		// use string methods without null checks.
		String ret = defaults.getProperty(key);
		if (ret == null)
			return "";
		else
			return ret;
	}
	
	public String getDefault(String prefix, String key)
	{
		// Example: getDefault(ARM_A9_OPTIONS_PREFIX, C_COMPILER_FLAGS) looks up
		// "arm_a9_c_compiler_flags", which the constructor seeds with "-g -O1".
		return getDefault(prefix + key);
	}
	
	public boolean getDefaultAsBoolean(String key)
	{
		// A missing key becomes "" before conversion, so Util.convertToBoolean always receives a
		// non-null string.
		String property = this.getDefault(key);
		return Util.convertToBoolean(property);
	}
	
	public boolean getDefaultAsBoolean(String prefix, String key)
	{
		return getDefaultAsBoolean(prefix + key);
	}
	

	
	public Architecture getDefaultArchitecture()
	{
		// This reads the raw property, not the "" fallback of getDefault. Whatever string the
		// table holds is passed unchanged to the architecture lookup.
		String property = defaults.getProperty(ARCHITECTURE);
		return Architecture.getArchitectureByName(property);
	}
	
	public Project getDefaultProject()
	{
		return defaultProject;
	}
	
	/**
	 * Maps the configured reload answer onto a JOptionPane result so the caller can skip asking
	 * the user. With no answer configured, the result is CANCEL_OPTION.
	 */
	public int bypassReloadFileDialogWithAnswer()
	{
		String def = defaults.getProperty(ANSWER_FOR_RELOAD_FILE);
		if (def == null)
			return JOptionPane.CANCEL_OPTION;
		
		// Example: " Yes " trims and lowercases to "yes", giving YES_OPTION. The built-in "" or
		// any unrecognised word gives CANCEL_OPTION. Locale.ROOT keeps lowercasing from depending
		// on the host locale, for example the Turkish dotted i.
		def = def.trim().toLowerCase(Locale.ROOT);
		if 		(def.equals("yes") 	|| def.equals("y") 		|| def.equals("true")) 	return JOptionPane.YES_OPTION;
		else if (def.equals("no") 	|| def.equals("n") 		|| def.equals("false")) return JOptionPane.NO_OPTION;
		else 												return JOptionPane.CANCEL_OPTION;
	}
	
	protected void init(CommandLineArguments cmdLineArgs)
	{
		// The config file path comes from the "config-file" argument. Without that argument it
		// falls back to "amp.config", resolved against the working directory.
		String configPath = cmdLineArgs.getCmdLineArg("config-file", "amp.config");

		// Order matters here: the file is loaded first so command-line values overwrite it. The
		// default project is created last, after both sources are merged.
		readConfigFileDefaults(configPath);
		parseCommandLineDefaults(cmdLineArgs);
		defaultProject = Project.CreateDefault();
	}
	
	/**
	 * Read default configuration options from config file.
	 * @param configPath path to config file
	 */
	private void readConfigFileDefaults(String configPath)
	{
		try
		{
			// The bytes are decoded with the platform default charset.
			String configContents = new String(Files.readAllBytes(Paths.get(configPath)));
			// Properties.load treats a backslash as an escape character. Turning every backslash
			// into '/' keeps Windows paths such as C:\work\proj intact as C:/work/proj.
			defaults.load(new StringReader(configContents.replace("\\", "/")));
			Validate();
		}
		catch (NoSuchFileException fnf)
		{
			Logger.info("Configuration file: " + configPath + "\tCould not be opened.");
		}
		catch (Exception e)
		{
			Logger.info("Configuration file: " + configPath + "\tCould not be read: " + e);
		}
	}
	
	/**
	 * Read defaults from command line, overriding defaults previously read.
	 * @param cmdLineArgs
	 */
	private void parseCommandLineDefaults(CommandLineArguments cmdLineArgs)
	{
		for (String key : ALL_KEYS)
		{
			// The null fallback tells an absent argument apart from one that is present. An
			// argument given with an empty value still overrides the stored default.
			String value = cmdLineArgs.getCmdLineArg(key, null);
			if (value != null)
				defaults.setProperty(key, value);
		}
	}
	
	private void Validate()
	{
	}
	
	/**
	 * Loads default values
	 */
	protected Defaults()
	{
		defaults.put(PROJECT_NAME, 							"");
		defaults.put(DIRECTORY_PATH, 						"");
		
		defaults.put(ARCHITECTURE, 							"");
		defaults.put(SYSTEM, 								"");
		defaults.put(PRELOADER, 							"");
		defaults.put(PROGRAM_TYPE, 							"");
		
		defaults.put(ARM_A9_OPTIONS_PREFIX + ASM_START_SYMBOL,		"_start");
		defaults.put(ARM_A9_OPTIONS_PREFIX + C_COMPILER_FLAGS,		"-g -O1");
		defaults.put(ARM_A9_OPTIONS_PREFIX + C_LINKER_FLAGS,		"");
		
		defaults.put(NIOSII_OPTIONS_PREFIX + ASM_START_SYMBOL, 		"_start");
		defaults.put(NIOSII_OPTIONS_PREFIX + C_COMPILER_FLAGS, 		"-g -O1 -ffunction-sections -fverbose-asm -fno-inline -mno-cache-volatile");
		defaults.put(NIOSII_OPTIONS_PREFIX + C_LINKER_FLAGS, 		"");
		defaults.put(NIOSII_OPTIONS_PREFIX + USE_SMALL_C_LIBRARY, 	"false");
		defaults.put(NIOSII_OPTIONS_PREFIX + EMULATE_INSTR,		 	"true");
		defaults.put(NIOSII_OPTIONS_PREFIX + BSP_TCL_FILE, 			"");

		defaults.put(ANSWER_FOR_RELOAD_FILE,						"");
		defaults.put(START_IN_DIRECTORY,							"");
		defaults.put(SHOW_DEBUG_WINDOW,								"false");
	}
	
	private Properties defaults = new Properties();
	private Project defaultProject;
}
