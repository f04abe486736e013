/*
 * Holds shared constants: limits, the default config file name, the path separator, icon resource
 * paths, regular expressions and a colour. Every class here has a private constructor, so the
 * constants are reached only through static access.
 */
package monitor.globals;

import java.awt.Color;

public class Constants 
{
	public static final int LOGGER_MAX_NUM_IN_BACKLOG = 100;
	
	public static final int MAX_NUM_OF_RECENT_PROJECT_FILES = 5;
	
	public static final String USER_CONFIG_DEFAULT_FILENAME = "amp.config";
	
	/**
	 * AMPFile splits project file names only on the char form of the separator, so paths must use
	 * '/'.
	 */
	public static final String PATH_SEPARATOR = "/";
	public static final char PATH_SEPARATOR_CHAR = '/';
	
	public static class Resourses
	{
		/**
		 * A leading '/' makes Class.getResource resolve from the classpath root instead of from
		 * the caller's package.
		 */
		public static final String NEW_PROJECT_ICON_PATH = "/monitor/ui/icons/new_project.png";
		public static final String OPEN_PROJECT_ICON_PATH = "/monitor/ui/icons/open_project.png";
		public static final String SAVE_PROJECT_ICON_PATH = "/monitor/ui/icons/save_project.png";

		public static final String CONFIG_SYSTEM_ICON_PATH = "/monitor/ui/icons/config_system.png";
		public static final String CONFIG_SYSTEM_OLD_ICON_PATH = "/monitor/ui/icons/config_system.gif";
		public static final String CONFIG_PROGRAM_ICON_PATH = "/monitor/ui/icons/config_program.gif";

		public static final String COMPILE_ICON_PATH = "/monitor/ui/icons/compile.gif";
		public static final String LOAD_ICON_PATH = "/monitor/ui/icons/load.gif";
		public static final String COMPILE_AND_LOAD_ICON_PATH = "/monitor/ui/icons/compile_load.gif";
		
		public static final String SINGLE_STEP_ICON_PATH = "/monitor/ui/icons/single_step.gif";
		public static final String STEP_OVER_ICON_PATH = "/monitor/ui/icons/step_over.png";
		public static final String STEP_INTO_ICON_PATH = "/monitor/ui/icons/step_into.png";
		public static final String STEP_OUT_ICON_PATH = "/monitor/ui/icons/step_out.png";
		public static final String CONTINUE_ICON_PATH = "/monitor/ui/icons/continue.gif";
		public static final String STOP_ICON_PATH = "/monitor/ui/icons/stop.gif";
		public static final String RESTART_ICON_PATH = "/monitor/ui/icons/restart.gif";
		public static final String END_SESSION_ICON_PATH = "/monitor/ui/icons/end_session.gif";
		public static final String RESTART_SESSION_ICON_PATH = "/monitor/ui/icons/restart_session.gif";
		
		public static final String SELECTED_CIRCLE_ICON_PATH = "/monitor/ui/icons/selected_icon.png";
		
		public static final String LOADER_ANIMATION_ICON_PATH = "/monitor/ui/icons/loader.gif";
		public static final String CHIP_ICON_PATH = "/monitor/ui/icons/chip.gif";
		
		private Resourses() {}
	}
	
	public static class RegularExpressions
	{
		/**
		 * These are Java string literals, so "\\d+" becomes the regular expression \d+.
		 */
		public static final String POSITIVE_INTEGER = "\\d+";
		public static final String WHITE_SPACE = "\\s+";
		/**
		 * Used with a full match, "C:/work/demo.amp" matches as the drive "C:" followed by "/work"
		 * and "/demo.amp". A relative path such as "work/a" fails, because every segment has to
		 * begin with '/', and spaces are not allowed.
		 */
		public static final String FILE_PATH = "([a-zA-Z]:)?(/[a-zA-Z0-9_.-]+)+/?";
		public static final String C_VARIABLE_NAME = "[a-zA-Z_$][a-zA-Z_$0-9]*"; // Starts with letter, _ or $ and then letter, digit, $ or _
		/**
		 * Matches one or more bracketed indices, such as "[3][10]".
		 */
		public static final String ARRAY_LOCATION = "(\\[[0-9]+\\])+";
		/**
		 * The dot is escaped because a bare '.' in a regular expression matches any character,
		 * which matters, for example, when splitting a string on dots.
		 */
		public static final String PERIOD = "\\.";
		
		private RegularExpressions() {}
	}
	
	public static class Colours
	{
		/**
		 * The alpha value is 0, which makes the colour fully transparent.
		 */
		public static final Color CLEAR = new Color(0, 0, 0, 0);
		
		private Colours() {}
	}
	
	private Constants() {}
}
