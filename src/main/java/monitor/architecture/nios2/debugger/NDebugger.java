package monitor.architecture.nios2.debugger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactory;
import monitor.globals.Globals;
import monitor.project.program.Program;

public class NDebugger extends NGDBDebuggerOld {

	/** Returns the string that will be used for the title of the content window. */
	@Override
	public String getTitleString() {
		String str;
		Program program = Globals.gProject.program;
		
		// Without a program, or in connect-only mode, the title names the connection instead of an
		// SREC file.
		if (program!=null && program.files != null && !isConnectOnly) {
			str = program.type.getSRECFileName();
		} else {
			str = "Connect to System";
		}
		// A null SREC name leaves the title null, with no status appended.
		if (str != null) {
			str += " [" + getStatus() + "]";
		}
		return str;
	}

	/** Marks the debugger as disconnected and ends the session.
	 *
	 * @return true iff the session can be safely ended
	 */
	@Override
	public boolean endSession() {
		setStatus("Disconnected");
		return super.endSession();
	}

	/**
	 * Splits the range into runs of memory and non-memory addresses, each as {start address, value
	 * count, 1 if non-memory else 0}. Runs alternate, starting with memory. For example, start
	 * 0x1000 with 4 values of 4 bytes, where only 0x1008 is non-memory, gives {0x1000,2,0},
	 * {0x1008,1,1}, {0x100C,1,0}.
	 */
	private List<long[]> partitionToMemAndNonMemAddresses(BigInteger startAddress, int numVals, int valSize) {
		List<long[]> list = new ArrayList<long[]>();
		long startAddressLongVal = startAddress.longValue();
		long curVal, curStartVal;
		curStartVal = curVal = startAddressLongVal;
		boolean nonMemoryDevFlag = false;
		// The end address is visited so the last run is always closed. With zero values this
		// yields one empty memory run.
		while (curVal <= (startAddressLongVal + (numVals*valSize))) {
			// The flag flips at each boundary, so a run is cut whenever the mapping differs from
			// the current run's kind.
			if ((Globals.gProject.system.cpu.isMappedToAddressableNonMemoryComponents(curVal)^nonMemoryDevFlag) || (curVal==(startAddressLongVal+(numVals*valSize)))) {
				long[] listTuple = new long[3];
				listTuple[0] = curStartVal;
				listTuple[1] = (curVal - curStartVal) / valSize;
				listTuple[2] = nonMemoryDevFlag ? 1 : 0;
				
				curStartVal = curVal;
				nonMemoryDevFlag = !nonMemoryDevFlag;
				list.add(listTuple);
			}
			curVal += valSize;
		}
		return list;
	}

	/**
	 * Read values from the target's memory.
	 *
	 * @param startAddress the address of the first value to read
	 * @param numValues number of values to read
	 * @param valueByteSize size (in bytes) of each value
	 * @param readNonMemoryDevices enable/disable reading non-memory devices
	 * @return an array of BigIntegers representing the values read from the processor
	 * @throws DebuggerException thrown if communication error occurs
	 */
	@Override
	public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize, Boolean readNonMemoryDevices) throws DebuggerException {
		List<long[]> addressPartitions = partitionToMemAndNonMemAddresses(startAddress, numValues, valueByteSize);
		BigInteger[] values = new BigInteger[numValues];
		int valuesIndex = 0;
		Iterator<long[]> iter = addressPartitions.iterator();
		while (iter.hasNext()) {
			long[] partition = iter.next();
			// A leading empty run appears when the first address is already non-memory.
			if (partition[1]==0) continue;
			// readNonMemoryDevices is unboxed here, so it must not be null. Skipped device
			// addresses still fill one slot each, so the result keeps one value per address.
			if (partition[2]==1 && !readNonMemoryDevices) {
				for (long i=0; i<partition[1]; i++) {
					values[valuesIndex++] = Memory.UNMAPPED_VALUE;
				}
			} else {
				// valuesIndex carries across runs, so values stay in address order.
				BigInteger[] partitionValues = super.readMemoryValues(BigInteger.valueOf(partition[0]), (int) partition[1], valueByteSize);
				for (int i=0; i<partitionValues.length; ++i) {
					values[valuesIndex++] = partitionValues[i];
				}
			}
		}
		return values;
	}

	@Override
	public Symbols createSymbols() {
		return new NSymbols(this);
	}

	@Override
	public SourceCode createSourceCode() {
		return new NSourceCode(this);
	}

	@Override
	public Memory createMemory() {
		return new Memory(this, 512, 65536);
	}

	@Override
	public Disassembler createDisassembler() {
		return new Disassembler(this, new NInstructionFactory());
	}

	@Override
	public ExpressionEvaluator createExpressionEvaluator() {
		return new NExpressionEvaluator(this);
	}

	@Override
	public Breakpoints createBreakpoints() {
		return new Breakpoints(this);
	}

	@Override
	public Terminal createTerminal() {
		return new NTerminal(this);
	}
}
