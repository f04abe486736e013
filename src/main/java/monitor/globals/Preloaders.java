/*
 * Keeps the list of known preloaders, one entry per board. It starts with two fixed entries and is
 * extended from the "preloaders.amp" file in the program's root directory. Lookup by board name
 * falls back to NO_PRELOADER.
 */
package monitor.globals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import monitor.architecture.nios2.AMPFileSerializeException;

public final class Preloaders
{
	public final static Preloader NO_PRELOADER = new Preloader("Not Required", "", null, true);
	/**
	 * Has a null file path and address and is not displayed, unlike NO_PRELOADER, which has an
	 * empty path.
	 */
	public final static Preloader UNKNOWN_PRELOADER = new Preloader("Unknown", null, null, false);
	
	public final List<Preloader> preloaders = new ArrayList<Preloader>();
	
	protected Preloaders()
	{
		preloaders.add(NO_PRELOADER);
		preloaders.add(UNKNOWN_PRELOADER);
	}
	
	public void init() 
	{
		try 
		{
			File preloaderFile = new File(Globals.gHost.getMonitorProgramRootDir("preloaders.amp", true));
	    	// Failures while reading the file are ignored, so the two built-in entries stay in the
	    	// list.
	    	AMPFile.loadPreloaders(preloaderFile, preloaders);
		} 
		catch (AMPFileSerializeException e) {}
	}
	
	public Preloader getPreloaderByBoard(String boardName)
	{
		// The first entry in list order wins. The built-ins come first, so a loaded entry named
		// "Not Required" or "Unknown" is never returned.
		for (Preloader preloader : preloaders)
			if (preloader.boardName.equals(boardName))
				return preloader;
		
		return NO_PRELOADER;
	}
	
	public static class Preloader
	{
		public final String boardName;
		public final String filepath;
		public final String address;
		public final boolean display;
		
		public Preloader(String boardName, String filepath, String address, boolean display)
		{
			this.boardName = boardName;
			this.filepath = filepath;
			this.address = address;
			this.display = display;
		}
		
		@Override
		public String toString()
		{
			return boardName;
		}
	}
}
