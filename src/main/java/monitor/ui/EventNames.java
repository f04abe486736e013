/*
 * Defines a fixed set of event identifiers as distinct Object instances. Each is a separate new
 * Object, so it equals only itself and carries no name or data; its meaning comes from the field
 * that holds it. All of them are created once in the static initializer when the class is
 * initialized. The private constructor keeps the class from being instantiated.
 */
package monitor.ui;

import java.util.ArrayList;
import java.util.List;

public class EventNames
{
	public static final Object EVENT_EXIT;
	public static final Object EVENT_ABOUT;
	public static final Object EVENT_CONFIG_NEW;
	public static final Object EVENT_CONFIG_LOAD;
	public static final Object EVENT_CONFIG_SAVE;
	/**
	 * Holds five distinct tokens, reached by index 0 to 4 rather than through separate fields.
	 */
	public static final List<Object> EVENT_CONFIG_LOAD_RECENT;
	public static final Object EVENT_PROG_COMPILE;
	public static final Object EVENT_PROG_LOAD;
	public static final Object EVENT_PROG_COMPILE_LOAD;
	public static final Object EVENT_DBG_SINGLE_STEP;
	public static final Object EVENT_DBG_STEP_INTO;
	public static final Object EVENT_DBG_STEP_OVER;
	public static final Object EVENT_DBG_STEP_OUT;
	public static final Object EVENT_DBG_CONTINUE;
	public static final Object EVENT_DBG_RESTART;
	public static final Object EVENT_DBG_STOP;
	public static final Object EVENT_DBG_RESET_SYSTEM;
	public static final Object EVENT_DBG_END_SESSION;
	public static final Object EVENT_DBG_RESTART_SESSION;
	public static final Object EVENT_DBG_CONNECT;
	public static final Object EVENT_DBG_STEP_OVER_SUBROUTINE;
	
	public static final Object EVENT_CONFIG_SYSTEM;
	public static final Object EVENT_REGENERATE_BSP;
	public static final Object EVENT_CONVERT_PROG_TO_HEX;
	public static final Object EVENT_GENERATE_UBOOT_SD_BINARIES;
	public static final Object EVENT_DOWNLOAD_SYSTEM;
	public static final Object EVENT_CONFIGURE_HPS;
	
	public static final Object EVENT_ARM_A9_TUTORIAL;
	public static final Object EVENT_NIOS_II_TUTORIAL;
	
	
	/* Text Editor Event Names */
	public static final Object EVENT_NEW_FILE;
	public static final Object EVENT_OPEN_FILE;
	public static final Object EVENT_SAVE_FILE;
	public static final Object EVENT_SAVE_FILE_AS;
	public static final Object EVENT_UNDO;
	public static final Object EVENT_REDO;
	public static final Object EVENT_FIND;    
	public static final Object EVENT_REPLACE;

	public static final Object EVENT_TOGGLE_SOURCE_LEVEL_DEBUG;
	public static final Object EVENT_TOGGLE_EXTENDED_DEBUG_INFO;

	/**
	 * Every static final field must be assigned exactly once in this block, so a new event field
	 * needs a matching line here or the class will not compile.
	 */
	static
	{
		EVENT_EXIT = new Object();
		EVENT_ABOUT = new Object();
		EVENT_CONFIG_NEW = new Object();
		EVENT_CONFIG_LOAD = new Object();
		EVENT_CONFIG_SAVE = new Object();
		// Capacity and loop bound are both 5, so the list holds exactly five tokens, created in
		// index order.
		EVENT_CONFIG_LOAD_RECENT = new ArrayList<Object>(5);
		for (int i = 0; i < 5; i++)
		{
			EVENT_CONFIG_LOAD_RECENT.add(new Object());
		}
		EVENT_PROG_COMPILE = new Object();
		EVENT_PROG_LOAD = new Object();
		EVENT_PROG_COMPILE_LOAD = new Object();
		EVENT_DBG_SINGLE_STEP = new Object();
		EVENT_DBG_STEP_INTO = new Object();
		EVENT_DBG_STEP_OVER = new Object();
		EVENT_DBG_STEP_OUT = new Object();
		EVENT_DBG_CONTINUE = new Object();
		EVENT_DBG_RESTART = new Object();
		EVENT_DBG_STOP = new Object();
		EVENT_DBG_RESET_SYSTEM = new Object();
		EVENT_DBG_END_SESSION = new Object();
		EVENT_DBG_RESTART_SESSION = new Object();
		EVENT_DBG_CONNECT = new Object();
		EVENT_DBG_STEP_OVER_SUBROUTINE = new Object();
		EVENT_CONFIG_SYSTEM = new Object();
		EVENT_REGENERATE_BSP = new Object();
		EVENT_CONVERT_PROG_TO_HEX = new Object();
		EVENT_GENERATE_UBOOT_SD_BINARIES = new Object();
		EVENT_DOWNLOAD_SYSTEM = new Object();
		EVENT_CONFIGURE_HPS = new Object();
		EVENT_ARM_A9_TUTORIAL = new Object();
		EVENT_NIOS_II_TUTORIAL = new Object();
		
		
		/* Text editor event names */
		EVENT_NEW_FILE = new Object();
		EVENT_OPEN_FILE = new Object();
		EVENT_SAVE_FILE = new Object();
		EVENT_SAVE_FILE_AS = new Object();
		EVENT_UNDO = new Object();
		EVENT_REDO = new Object();
		EVENT_FIND = new Object();
		EVENT_REPLACE = new Object();
		
		EVENT_TOGGLE_SOURCE_LEVEL_DEBUG = new Object();
		EVENT_TOGGLE_EXTENDED_DEBUG_INFO = new Object();
	}

	/**
	 * Private and empty, so the class serves only as a holder for its static fields.
	 */
	private EventNames()
	{
	}
}
