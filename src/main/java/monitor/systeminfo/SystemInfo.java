/*
 * Holds the components of a hardware system read from a system description file, and maps its JTAG
 * components to the hub instance IDs the board reports. A subclass fills the component lists in
 * load(), which the file-name constructor calls after creating every list. The static factory
 * builds a SopcinfoSpecifiedSystemInfo and returns null instead of throwing. queryBoardForJTAGInfo
 * runs the check_jtag_id make target, parses its output lines and writes an instance ID into each
 * matching JTAG component, setting jtagInstanceIdsQueried once every component has one. The
 * accessors return the lists held in the fields, not copies.
 */
package monitor.systeminfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;

public abstract class SystemInfo
{
	/* Flag for indicating whether or not the JTAG component's instance IDs were
	 * queried through the system-console. */
	protected boolean jtagInstanceIdsQueried;
	
	/**
	 * Path given at construction; it is null when the no-argument constructor is used, and equals
	 * compares on this field alone.
	 */
	protected String systemFileName;
	/**
	 * All six lists start empty in both constructors; nothing in this class adds to them, so
	 * load() or other subclass code fills them.
	 */
	protected ArrayList<SystemComponent> allComponents;
	protected ArrayList<ProcessorComponent> allProcessorComponents;
	protected ArrayList<ProcessorComponent> armA9ProcessorComponents;
	protected ArrayList<ProcessorComponent> niosIIProcessorComponents;
	protected ArrayList<JTAGComponent> jtagComponents;
	protected ArrayList<SystemIDComponent> systemIDComponents;

	protected SystemInfo(String systemFileName) throws FileNotFoundException, IOException, SystemInfoParseException
	{
		// A null or empty name is reported as FileNotFoundException before any state is set, so
		// load() never sees a blank path.
		if (systemFileName == null || systemFileName.length() == 0)
		{
			throw new FileNotFoundException("Null or empty file name.");
		}
		this.systemFileName = systemFileName;
		jtagInstanceIdsQueried = false;

		this.allComponents = new ArrayList<SystemComponent>();
		this.allProcessorComponents = new ArrayList<ProcessorComponent>();
		this.armA9ProcessorComponents = new ArrayList<ProcessorComponent>();
		this.niosIIProcessorComponents = new ArrayList<ProcessorComponent>();
		this.jtagComponents = new ArrayList<JTAGComponent>();
		this.systemIDComponents = new ArrayList<SystemIDComponent>();

		// load() runs last so the lists exist before it fills them; because it is called from this
		// constructor, a subclass override runs before that subclass's own field initializers and
		// constructor body.
		load();
	}

	/**
	 * Builds an instance with no file and without calling load(), so every list stays empty here.
	 */
	protected SystemInfo()
	{
		jtagInstanceIdsQueried = false;
		this.systemFileName = null;

		this.allComponents = new ArrayList<SystemComponent>();
		this.allProcessorComponents = new ArrayList<ProcessorComponent>();
		this.armA9ProcessorComponents = new ArrayList<ProcessorComponent>();
		this.niosIIProcessorComponents = new ArrayList<ProcessorComponent>();
		this.jtagComponents = new ArrayList<JTAGComponent>();
		this.systemIDComponents = new ArrayList<SystemIDComponent>();
	}

	protected abstract void load() throws FileNotFoundException, IOException, SystemInfoParseException;
	
	/** Static Factory Methods **/
	public static SystemInfo createNewSystemInfo(String systemFileName)
	{
		return createNewSystemInfo(systemFileName, null);
	}

	public static SystemInfo createNewSystemInfo(String systemFileName, Architecture arch)
	{
		// Unlike the constructor, a blank name yields null here rather than an exception.
		if (systemFileName == null || systemFileName.length() == 0)
		{
			return null;
		}

		SystemInfo systemInfo = null;

		try
		{
			// Each of the three checked failures below is logged and leaves systemInfo null, so
			// callers must check the result for null.
			systemInfo = new SopcinfoSpecifiedSystemInfo(systemFileName);
		}
		catch (FileNotFoundException ex)
		{
			Logger.error("ERROR: File not found. (" + ex + ")");
		}
		catch (IOException ex)
		{
			Logger.error("ERROR: IO error. (" + ex + ")");
		}
		catch (SystemInfoParseException ex)
		{
			Logger
				.error("ERROR: System information file parsing error. (" + ex + ")");
		}
		return systemInfo;
	}

	/**
	 * Query each JTAG component instance ID by running the check_jtag_id make
	 * target and trying to map results to JTAG components.
	 * @return true if all JTAG components were successfully queried, false otherwise.
	 */
	public boolean queryBoardForJTAGInfo()
	{
		// A null cable name stops the query before any make target runs; the user sees a dialog
		// and the same text is logged.
		String cable = Globals.gProject.system.cableName;
		if (cable == null) {
			JOptionPane.showMessageDialog(Globals.gUIManager.getMainWindow()
					.getFrame(),
					"Programming hardware cable not detected. "
							+ "Make sure the hardware cable is selected in System Settings.",
					"Load Error", JOptionPane.ERROR_MESSAGE);
			Logger.error("Programming hardware cable not detected.\n"
					+ "Make sure the hardware cable is selected in System Settings.");
			return false;
		}

		// The query is run twice; both runs must succeed.
		return queryBoardForJTAGPriv() && queryBoardForJTAGPriv();
	}

	/**
	 * Runs one check_jtag_id pass: it resets every JTAG component's ID to the Integer.MAX_VALUE
	 * sentinel, reads the make output line by line, and gives each parsed instance ID to the
	 * component whose system-console name matches the parsed path, ignoring case. It returns false
	 * on a read error, in the fatal-error case below, or when any component still holds the
	 * sentinel afterwards. Because each pass resets the IDs first, the IDs left by
	 * queryBoardForJTAGInfo come from its second pass, which the && runs only if the first pass
	 * succeeds.
	 */
	private boolean queryBoardForJTAGPriv()
	{
		boolean result = true;

		// With no JTAG components nothing is run, the final check finds nothing unset, and the
		// pass returns true and marks the IDs as queried.
		if (jtagComponents.size() > 0)
		{
			int instance = -1;
			String hpath = "";
			String str;
			
			if (Globals.gProject.system.cableName == null) {
				JOptionPane.showMessageDialog(Globals.gUIManager.getMainWindow()
						.getFrame(),
						"Programming hardware cable not detected. "
								+ "Make sure the hardware cable is selected in System Settings.",
						"Load Error", JOptionPane.ERROR_MESSAGE);
				Logger.error("Programming hardware cable not detected.\n"
						+ "Make sure the hardware cable is selected in System Settings.");
				return false;
			}
			
			//Pre-process the JTAGComponent to initialize their JTAG instance ID.
			for(JTAGComponent jtagComponent : jtagComponents)
			{
				// MAX_VALUE means not yet assigned; the matching loop uses it to tell a first
				// match from a duplicate, and the final check uses it to find components the
				// output never named.
				jtagComponent.setJTAGHubInstanceID(Integer.MAX_VALUE);
			}
			
			NiosIIShell shell = null;
			try
			{
				// The returned shell's stdOut is read until readLine gives null; the finally block
				// closes it on every exit path, including the early return.
				shell = Makefile.make(Makefile.Targets.CHECK_JTAG_ID);

				/*  
				 * Each output line is read and interpreted. Lines of interest have the form:
				 * "FULL_HPATH JTAGHUB|hub0|node_1 (INSTANCE_ID:2)  Sequence ID: 1", where in this sample
				 * the path "hub0.node_1" is associated with instance id 2.
				 * A system-console crash shows up as a line containing
				 * "A fatal error has been detected".
				 */
				while ((str = shell.stdOut.readLine()) != null)
				{
					if (str.contains("(INSTANCE_ID:"))
					{
						// Group 1 holds only the digits between the colon and the closing
						// parenthesis.
						Pattern getInstance = Pattern.compile("\\(INSTANCE_ID:(\\d+)\\)");
						Matcher idMatcher = getInstance.matcher(str);
						if(idMatcher.find())
						{
							String foundstr = idMatcher.group(1);
							instance = Integer.parseInt(foundstr);
						}
						
						//Now find the "IP core path" for this instance
						Pattern getHPath = Pattern.compile("FULL_HPATH (.+?)\\|(.+?) \\(");
						Matcher hpathMatcher = getHPath.matcher(str);
						if(hpathMatcher.find())
						{
							hpath = hpathMatcher.group(2).replace("|", ".");
						}
						
						//Now associate the JTAGComponent components with instance IDs.
						for(JTAGComponent jtagComponent : jtagComponents)
						{
							String componentSCName = jtagComponent.getComponentNameForSystemConsole();
							if(componentSCName.equalsIgnoreCase(hpath))
							{
								// The first matching line wins; a later line naming the same path
								// leaves that ID in place and only logs a warning.
								if(jtagComponent.getJTAGHubInstanceID() == Integer.MAX_VALUE)
								{
									jtagComponent.setJTAGHubInstanceID(instance);
								}
								else
								{
									Logger.warning("Warning: Found multiple components with the name: " + hpath);
								}
							}
						}
					}

					// This line ends the pass with false only when the host OS name contains both
					// 'windows' and '8'; on other hosts reading continues.
					if (str.contains("A fatal error has been detected"))
					{
						if (HostMachineInfo.osName.contains("windows")
								&& HostMachineInfo.osName.contains("8"))
						{
							Logger
								.error("System-console error detected; unable to connect to the board.");
							return false;
						}
					}

				}
			}
			catch (IOException ex)
			{
				// A read failure marks the pass failed but still falls through to the sentinel
				// check below.
				Logger.log(DebuggerOutput.ERROR,
						"ERROR: Error while querying the board through system console. ("
								+ ex + ")");
				result = false;
			}
			finally
			{
				if (shell != null)
				{
					try
					{
						// A failure while closing is ignored, so the pass result stands.
						shell.stdOut.close();
					}
					catch (IOException ex)
					{
					}
				}
			}
		}

		/* Ensure all the JTAGComponent instances have an actual instance ID. If they
		 * do not have one, then set result to false. */
		for (JTAGComponent jtagComponent : jtagComponents)
		{
			if (jtagComponent.getJTAGHubInstanceID() == Integer.MAX_VALUE)
			{
				result = false;
			}
		}
		
		// The flag is only ever set to true here; a failed pass leaves it as it was.
		if (result)
		{
			jtagInstanceIdsQueried = true;
		}
		
		return result;
	}

	/** Accessors **/
	public final String getSystemFilename()
	{
		return systemFileName;
	}

	/**
	 * Matches names ignoring case and returns the first hit in allComponents order; blank input
	 * returns null without scanning.
	 */
	public final SystemComponent getComponentByName(String componentName)
	{
		if (componentName == null || componentName.length() == 0)
		{
			return null;
		}

		for (SystemComponent component : allComponents)
		{
			if (component.getName().equalsIgnoreCase(componentName))
			{
				return component;
			}
		}
		return null;
	}

	public final ArrayList<ProcessorComponent> getProcessorComponents()
	{
		return allProcessorComponents;
	}

	/**
	 * Only the exact string Nios II from arch.toString() selects the Nios II list; every other
	 * architecture gets the ARM A9 list, and a null arch throws NullPointerException.
	 */
	public final ArrayList<ProcessorComponent> getProcessorComponents(Architecture arch)
	{
		if (arch.toString().equals("Nios II"))
			return niosIIProcessorComponents;
		else{
			return armA9ProcessorComponents;
		}
	}
	
	/**
	 * Unlike getComponentByName, this match is case-sensitive and searches only processor
	 * components; a null cpuName matches nothing.
	 */
	public final ProcessorComponent getProcessorComponentByName(String cpuName)
	{
		for (ProcessorComponent processorComponent : allProcessorComponents)
		{
			if (processorComponent.getName().equals(cpuName))
			{
				return processorComponent;
			}
		}

		return null;
	}

	/**
	 * Accessor for getting the systemIDComponents.
	 * @return The systemIDComponents ArrayList.
	 */
	public final ArrayList<SystemIDComponent> getSystemIDComponents()
	{
		return systemIDComponents;
	}
	
	/**
	 * Two instances count as equal when their file names match by equals(String); a null argument
	 * is never equal.
	 */
	public boolean equals(SystemInfo systemInfo)
	{
		if (systemInfo != null)
		{
			return equals(systemInfo.systemFileName);
		}

		return false;
	}

	/**
	 * Two null names count as a match; otherwise both must be non-null and equal by String.equals,
	 * so the check is case-sensitive.
	 */
	public boolean equals(String systemFilename)
	{
		return (this.systemFileName == null && systemFilename == null)
			|| (this.systemFileName != null && systemFilename != null && this.systemFileName
				.equals(systemFilename));
	}
}
