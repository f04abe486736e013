/*
 * Keeps per-user settings in a static Properties table stored as XML in "monitor.properties",
 * placed beside the running jar or inside the classes directory. Every key is stored as
 * "<username>-<name>", so several users can share one file. init loads the file and then applies
 * the configured start-in directory. store writes the whole table back. Changes stay in memory
 * until store is called.
 */
package monitor.globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import monitor.Logger;
import monitor.Util;

public class PersistentData
{
	public void set(String name, String value)
	{
		// The key is prefixed with the current host user name. For example, user "alice" setting
		// "file-chooser-directory" stores "alice-file-chooser-directory".
		persistentData.put(Globals.gHost.getUsername() + "-" + name, value);
	}
	
	public String get(String name)
	{
		// Returns null when the current user has no value for the name.
		return (String) persistentData.get(Globals.gHost.getUsername() + "-" + name);
	}
	
	public boolean getBoolean(String name)
	{
		Object enableSource = persistentData.get(Globals.gHost.getUsername() + "-" + name);
		if (enableSource != null)
		{
			String enableSourceStr = (String) enableSource;
			// Only the exact lowercase strings "yes" or "true" count as true. "Yes", "no" or a
			// missing entry all give false.
			return (enableSourceStr.equals(YES_OPTION) || enableSourceStr.equals(TRUE_OPTION));
		}
		else
			return false;
	}
	
	public void store()
	{
		FileOutputStream out;
		
		// persistentDataFile is null only if its location could not be resolved. In that case
		// nothing is written.
		if (persistentDataFile != null)
		{
			try 
			{
				out = new FileOutputStream(persistentDataFile);
			}
			catch (FileNotFoundException e) 
			{
				return;
			}
			
			try {
				persistentData.storeToXML(out, null);
				out.close();
			} catch (IOException e) {
				// bad luck, we will not update anything
			} finally {
				try { out.close(); } catch (IOException e) { }
			}
		}
	}
	
	/**
	 *  Loads persistent data from local disk and applies the start-in directory default.
	 *  @return always true
	 */
	protected static boolean init()
	{
		loadPersistentDataFromFile();
		
		//non-essential
		String startInDirectory = Globals.gDefaults.getDefault(Defaults.START_IN_DIRECTORY);
		
		if (!startInDirectory.isEmpty())
		{
			Globals.gPersistentData.set(PROPERTY_FILE_CHOOSER_DIRECTORY, startInDirectory);
		}
		
		return true;
	}
	
	public void afterInitEnableSourceLevelDebugging()
	{
		// If the current user has no stored value, it is explicitly set to "no", so later reads
		// see "no" rather than an absent entry. Nothing is written to disk here.
		Object enableSource = persistentData.get(Globals.gHost.getUsername() + "-" + PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG);
		
		if (enableSource == null)
		{
			final String enableStr = NO_OPTION;
			
			this.set(PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, enableStr);
		}
			
		if (enableSource == null)
		{
			final String enableStr = NO_OPTION;
			
			this.set(PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, enableStr);
		}
	}
	
	/**
	 * Tries to parse persistent data property list from disk. 
	 * 
	 * @return true is file has been read successfully
	 */
	private static boolean loadPersistentDataFromFile()
	{
		URI persistentDataURI;
		String fileName;
		
		try {
			// get path the binary currently runs at, place data file in same location
			persistentDataURI = PersistentData.class.getProtectionDomain().getCodeSource().getLocation().toURI();
		} catch (URISyntaxException e) {
			return false;
		}
		
		persistentDataFile = new File(persistentDataURI);
		
		try {
			// When the canonical path cannot be resolved, the field is reset to null, which makes
			// store a no-op.
			fileName = persistentDataFile.getCanonicalPath();
			fileName = Util.standardizePath(fileName, true);
		} catch (IOException e) {
			persistentDataFile = null;
			return false;
		}
		
		// if we are starting from jar - crop filename from directory
		if (fileName.endsWith(".jar"))
			fileName = fileName.substring(0, fileName.lastIndexOf('/') + 1);
		
		// The field is set before the file is opened. Even when reading fails below, store can
		// still create the file later at this location.
		persistentDataFile 	= new File(Util.standardizePath(fileName + "/monitor.properties", true));
		
		Logger.debug("Reading presistent data from file: " + persistentDataFile.toString());
	
		FileInputStream in;
		
		
		try 
		{
			in = new FileInputStream(persistentDataFile);
		} 
		catch (FileNotFoundException e) 
		{
			return false;
		}
		
		try
		{
			persistentData.loadFromXML(in);
			
			Logger.debug(persistentData.toString());
			
			in.close();
			
			return true;
		}
		catch (IOException e) 
		{
			return false;
		}
		finally
		{
			try { in.close(); } catch (IOException e) { }
		}
	}
	
	private static File persistentDataFile = null;
	
	/**
	 * Static and shared by every PersistentData instance, so all of them read and write the same
	 * table.
	 */
	private static final Properties persistentData = new Properties();
	public static final String PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";
	public static final String PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG = "enable-source-level-debugging";
	public static final String PROPERTY_ENABLE_EXTENDED_DEBUG_INFO = "enable-extended-debug-info";
	
	public static final String YES_OPTION = "yes";
	public static final String TRUE_OPTION = "true";
	
	public static final String NO_OPTION = "no";
	public static final String FALSE_OPTION = "false";

}
