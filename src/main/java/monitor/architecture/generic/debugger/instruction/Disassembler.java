package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.globals.Globals;

/**
 * Turns the instruction words in target memory into Instruction objects.
 */
public class Disassembler
{
	protected final Debugger debugger;
	protected final InstructionFactory factory;

	public Disassembler(Debugger debugger, InstructionFactory factory)
	{
		this.debugger = debugger;
		this.factory = factory;
	}

	/**
	 * Reads the word at address straight from the debugger, not through the memory cache, which
	 * reads nothing while a debug action is in progress.
	 * 
	 * @throws InstructionAddressException if address is misaligned or outside the address space
	 * @throws MemoryAddressException if no word can be read at address
	 */
	public Instruction disassemble(BigInteger address) throws InstructionAddressException, MemoryAddressException, DebuggerException
	{
		Architecture arch = Globals.gProject.arch;
		int instrSize = arch.getInstructionSize();
		if (address.signum() < 0 || address.compareTo(arch.getMaxMemoryAddress()) > 0)
			throw new InstructionAddressException("Address " + address.toString(16) + " is outside the address space.");
		if (address.mod(BigInteger.valueOf(instrSize)).signum() != 0)
			throw new InstructionAddressException("Address " + address.toString(16) + " is not aligned on a " + instrSize + "-byte boundary.");

		BigInteger word = debugger.readMemoryValues(address, 1, instrSize)[0];
		// Negative values are the markers for unmapped or unreadable memory.
		if (word == null || word.signum() < 0)
			throw new MemoryAddressException("Cannot read an instruction at address " + address.toString(16) + ".");
		return factory.createInstruction(address, word);
	}
}
