package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.misc.BiMultiMap;
import monitor.misc.FileLineNumPair;

/**
 * Base for the objdump readers. Subclasses run the tool and fill the source-line/address map and
 * the function table.
 */
public abstract class Objdump 
{
	protected static final String C_FILE_EXTENSION = ".c";
	protected static final String H_FILE_EXTENSION = ".h";
	protected static final String ASM_FILE_EXTENSION = ".s";
	
	protected static final String NIOS2_OBJDUMP_COMMAND = "nios2-elf-objdump";
	protected static final String ARM_OBJDUMP_COMMAND = "arm-altera-eabi-objdump";
	
	/**
	 * Resolved when the class loads, so Globals.gHost must be set before first use.
	 */
	protected static final String GNU_BASE = Globals.gHost.getNiosRootDir("bin/gnu", false);
	
	Architecture arch;
	String elfFileName;
	
	/** Mapping from debug lines..
	 * first, to the addresses of the instruction specified by the line,
	 * then the reverse, providing objects that can now be presented better to the user
	 * in the form of strings
	 */
	private final BiMultiMap<FileLineNumPair, Long> decoded_lines;
	
	/** Mapping from function names to their start address and size */
	public final Map<String, List<BigInteger>> functionNameToStartAndSize;
	
	public Lock bigLock = new ReentrantLock();
	
	public Objdump( Architecture _arch, String _elfFileName )
	{
		arch				= _arch;
		elfFileName			= _elfFileName;
		decoded_lines		= new BiMultiMap<FileLineNumPair, Long>();
		functionNameToStartAndSize = new HashMap<String, List<BigInteger>>();
	}
	
	public BiMultiMap<FileLineNumPair, Long> getDecodedLines() {
		return this.decoded_lines;
	}
	
	public Map<String, List<BigInteger>> getFunctionMap() {
		return this.functionNameToStartAndSize;
	}
	
	public abstract void Init();
	
	protected abstract void Parse( BufferedReader in );
	
	protected abstract String[] constructObjdumpCommand(String commandName);
	
	/**
	 * Returns the shell's stdout reader. Returns null when there is no ELF name, the architecture
	 * is unsupported, the command is empty, or an IOException occurs.
	 */
	protected BufferedReader Dump( String[] commandParts )
	{
		try
        {
			if( elfFileName == null || elfFileName.isEmpty() )
				return null;
			
			// only NIOS II and ARM are supported
			if (!(this.arch==NiosII.INSTANCE||this.arch==ArmA9.INSTANCE))
				return null;
			
			new File(elfFileName);
			
			if(commandParts.length<=0)
				return null;
			NiosIIShell shell = NiosIIShell.getShell();
			shell.executeCommand(commandParts, true);
			return shell.stdOut;
			
        } catch(IOException ioe) {
        	System.out.println("EXCEPTION ON Process.start()");
            return null;
        }
	}
	
	protected void AddBothMappings(String us_filepath, int lineNumber, long address)
	{
		us_filepath = checkFilepath(us_filepath);
		
		File file = new File(us_filepath);
		// Lines whose source file cannot be found on disk are dropped.
		if((!file.exists())||(!file.isFile()))
			return;
		
		String s_filepath = Util.standardizePath(us_filepath, true);
		decoded_lines.put(new FileLineNumPair(s_filepath, lineNumber), address);
	}
	
	protected void AddFunctionNameMapping(String funcName, BigInteger start, BigInteger size)
	{
		List<BigInteger> startAndSize = functionNameToStartAndSize.get(funcName);
		// Only the first mapping for a function name is kept; later ones are ignored.
		if (startAndSize == null) {
			startAndSize = new ArrayList<BigInteger>();
			startAndSize.add(start);
			startAndSize.add(size);
			functionNameToStartAndSize.put(funcName, startAndSize);
		}
	}
	
	/** 
	 * @param fileName fileName to be checked
	 * @return true iff fileName specifies a C or Assembly source code file
	 */
	protected boolean isStringCorASMSourceFile( String fileName )
	{
		return (fileName != null) && (fileName.endsWith(C_FILE_EXTENSION) || fileName.endsWith(ASM_FILE_EXTENSION));
	}
	
	
	protected String tryReadLine(BufferedReader in) {
		try {
			return in.readLine();
		} catch (IOException e) {
			return null;
		}
	}
	
	protected String checkFilepath(String filepath)
	{
		if(filepath.startsWith("./"))
		{
			filepath = filepath.substring(2);
		}
		
		File f = new File(filepath);
		
		/*** The special case if only the name of the file is given */
		if (this instanceof CObjdump && f.getName().equals(filepath) && !f.exists()) {
			CObjdump tmp = (CObjdump) this;
			return tmp.filePathFromFileName(filepath);
		}
		
		if(!f.exists())
		{
			if(Globals.gProject != null)
			{
				String base = Globals.gProject.path;
				// The project path is joined with no separator, so it must end with '/'. The BSP
				// copy is preferred over the base copy.
				File relToBase = new File( base+filepath );
				File relToBSP = new File( base + "BSP/" + filepath );
				if(relToBSP.exists()&&relToBSP.isFile())
				{
					return relToBSP.getAbsolutePath();
				}
				else if(relToBase.exists()&&relToBase.isFile())
				{
					return relToBase.getAbsolutePath();
				}
			}
			// Last resort: the path is rebuilt under the GNU tool directory with "." and ".."
			// parts dropped, for example "../lib/x.c" becomes GNU_BASE + "/lib/x.c". It is
			// returned even if the file does not exist.
			String ret = GNU_BASE;
			String[] contents = filepath.split("/");
			for(String i : contents)
			{
				if(i.equals("."))
					continue;
				if(i.equals(".."))
					continue;
				
				ret += "/"+i;
			}
			
			return ret;
			
		}
		return f.getAbsolutePath();
	}
	
	/** Finds the File and LineNumber for a specified address */
	public FileLineNumPair fileAndLineNumberFromAddr(BigInteger address, boolean exact)
	{		
		if (exact)
		{
			// longValueExact throws ArithmeticException for addresses outside the long range.
			FileLineNumPair res = (FileLineNumPair) decoded_lines.getKey(address.longValueExact());
			return res;
		}
		else
		{
			if (decoded_lines.isEmpty()) return null;
			
			Long tempAddr = address.longValueExact();
			FileLineNumPair res = null;
			// Steps back one instruction at a time until an address has a line. With a size of 4,
			// unmapped 0x108 falls back to 0x104. Returns null once the address goes below zero.
			do {
				res = (FileLineNumPair) decoded_lines.getKey(tempAddr);
				tempAddr -= arch.getInstructionSize();
			} while (res == null && tempAddr >= 0);
				
			return res;
		}
	}
	
	/**
	 * @return The address from a specified File and LineNumber
	 */
	public ArrayList<Long> addrFromFileAndLineNumber(String filename, Integer line_number)
	{
		return decoded_lines.getVal(new FileLineNumPair(filename, line_number));
	}
	
	/**
	 * @return true iff we have successfully been able to decode lines
	 */
	public Boolean debugLineInformationExists() {
		return !decoded_lines.isEmpty();
	}
}
