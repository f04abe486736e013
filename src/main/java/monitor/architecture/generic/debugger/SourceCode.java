package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;
import monitor.project.program.Program;

/**
 * Maps addresses to source lines and answers line and function lookups from the Objdump stored by
 * loadSourceLeveDebuggingInfo.
 */
public abstract class SourceCode
{
	//************************ member variables ********************
	protected Debugger debugger;

	//a map between addresses and lines of source code
	protected Map<BigInteger, String[]> sourceCodeMap;
	//**************************** object dump ********************
	protected Objdump objectDump;

	//***************************** public methods **********************
	public SourceCode(Debugger debugger)
	{
		this.debugger = debugger;
		sourceCodeMap = new HashMap<>();
	}

	public Debugger getDebugger()
	{
		return debugger;
	}

	public abstract boolean importSourceCode();
	/**
	 * The checks run in order: setting, project, program, Objdump. A failure before the Objdump
	 * step leaves any previously stored objectDump in place. Init runs only once an Objdump is
	 * stored.
	 */
	public boolean loadSourceLeveDebuggingInfo()
	{
		// If source level debugging is disabled, then return an error
		if(!Globals.gPersistentData.getBoolean("enable-source-level-debugging"))
		{
			return false;
		}

		// If there is no a valid loaded project, then return an error
		if (Globals.gProject == null)
		{
			return false;
		}

		// If there is no a valid loaded program, then return an error
		Program program = Globals.gProject.program;
		if (program == null)
		{
			return false;
		}

		// Get the correct Objdump subclass to deal with the program source file type
		objectDump = program.type.getObjectDump();
		if (objectDump == null)
		{
			return false;
		}

		// Call Objdump.Init for the subclass
		objectDump.Init();

		return true;
	}

	//This function takes a PC and returns the lines of
	//source code associated with it.
	public String[] getSourceCodeLines(BigInteger address)
	{
		// Returns null when the address has no entry.
		return sourceCodeMap.get(address);
	}

	/*
	 * This function takes in an address and returns the line number that the address corresponds to if one exists.
	 * Input:
	 *   -address: the address to search for the correpsonding line number
	 *   -exact: A boolean representing what type of search to use. If true the search will only return a line number if one exists.
	 *   		 If false the search will return the line number immediately after the address if it the address itself doesn't exist.
	 */
	public FileLineNumPair getFileAndLineNumber(BigInteger address, boolean exact)
	{
		// Get the Objdump object
		Objdump od = getObjectDump();
		if (od != null)
		{
			return od.fileAndLineNumberFromAddr(address, exact);
		}
		else
		{
			return null;
		}
	}

	/*
	 * This function takes in an address and returns the name of the function that address corresponds to.
	 * Input:
	 *   -address: the address to search for the correpsonding line number
	 * Output:
	 *   -If a known function contains the input address, the function name is returned.
	 *   -If there is at least one known function but no function contains the address, "" is returned.
	 *   -If there is no known function, null is returned
	 */
	public String getFunctionNameFromAddress(BigInteger address)
	{
		// Get the Objdump object
		Objdump od = getObjectDump();
		if (od != null && !od.functionNameToStartAndSize.isEmpty())
		{
			// Find the function containing the input address
			for (java.util.Map.Entry<String, List<BigInteger>> entry : od.functionNameToStartAndSize.entrySet())
			{
				List<BigInteger> list = entry.getValue();
				// Index 0 is the start and index 1 the size; the range is half-open. With start
				// 0x400 and size 0x20, 0x41F matches but 0x420 does not. Entries with a null start
				// or size are skipped.
				if (list.get(0) != null && list.get(1) != null && address.compareTo(list.get(0)) >= 0 && address.compareTo(list.get(0).add(list.get(1))) < 0)
				{
					return entry.getKey();
				}
			}

			// No function contains the input address, return the empty string
			return "";
		}

		// There exists no known function, return null
		return null;
	}

	/**
	 * Returns null until loadSourceLeveDebuggingInfo has stored an Objdump.
	 */
	public Objdump getObjectDump()
	{
		if (objectDump == null)
		{
			return null;
		}

		// Obtain the thread lock
		objectDump.bigLock.lock();

		try
		{
			return objectDump;
		}
		finally
		{
			// Always make sure to unlock!
			objectDump.bigLock.unlock();
		}
	}

	public BigInteger getStartAddressOfFunction(String funcName)
	{
		// Obtain the thread lock
		Objdump od = getObjectDump();
		if (od == null)
		{
			return null;
		}

		// Obtain the function description
		List<BigInteger> list = od.functionNameToStartAndSize.get(funcName);
		// Index 0 of the function's list is its start address; null when no Objdump is loaded or
		// the name is unknown.
		return list != null ? list.get(0) : null;
	}

	public BigInteger getSizeOfFunction(String funcName)
	{
		// Obtain the thread lock
		Objdump od = getObjectDump();
		if (od == null)
		{
			return null;
		}

		// Obtain the function description
		List<BigInteger> list = od.functionNameToStartAndSize.get(funcName);
		// Index 1 is the size that getFunctionNameFromAddress adds to the start; null when no
		// Objdump is loaded or the name is unknown.
		return list != null ? list.get(1) : null;
	}
}
