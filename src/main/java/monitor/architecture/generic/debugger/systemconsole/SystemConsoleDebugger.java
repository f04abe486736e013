package monitor.architecture.generic.debugger.systemconsole;

import com.altera.binary.types.IAddress;
import com.altera.binary.types.IRegister;
import com.altera.systemconsole.core.ISystemConsole;
import com.altera.systemconsole.core.ISystemFilesystem;
import com.altera.systemconsole.core.ISystemNode;
import com.altera.systemconsole.core.SystemConsoleProvider;
import com.altera.systemconsole.core.services.IProcessorService;
import com.altera.systemconsole.jtag.INodeInfo;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.arm.debugger.instruction.ArmInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;
import monitor.misc.NumberFormat;

/**
 * Base debugger that drives a processor core through a System Console IProcessorService held in
 * cpu. The step, continue and run-until actions read registers into a temporary Registers copy
 * while the target runs and put the original set back before refreshing it once from the target.
 */
public abstract class SystemConsoleDebugger extends Debugger
{
	/* Our processor. */
	protected IProcessorService cpu;
	
	/* Set this flag to true to force a thread to stop running the exec loop. 
	 */
	protected boolean forcedHalt;
	/* Set this flag to cause a thread to stop running the exec loop and 
	 *  the debugger to disconnect and disable the UI. 
	 */
	protected boolean forcedDisconnect;
	
	/* Counts how many times endSession has asked a running debug action to stop; 
	 *  once MAX_END_SESSION_RETRY_COUNT is reached the processor is closed anyway. 
	 */
	protected int endSessionRetryCount;
	protected static int MAX_END_SESSION_RETRY_COUNT = 20;
	
	/**
	 * These are the types accepted by setBreakpointEnabledState; BREAKPOINT_TYPE_NAMES lines up
	 * with this array by index.
	 */
	public static final BreakpointTypes[] BREAKPOINT_TYPES = new BreakpointTypes[] {
		BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, 
		BreakpointTypes.TYPE_ACCESS_WATCHPOINT
	};
	public static final String[] BREAKPOINT_TYPE_NAMES = new String[] {
		"instruction breakpoint",
		"access watchpoint"
	};
	
	public void registerLoggerOutput(Logger.Output loggerOutput)
	{
		// COMMAND and RESPONSE messages are routed to the given output with their default colors;
		// unregisterLoggerOutput removes both.
		Logger.registerMessageType(
			DebuggerOutput.COMMAND, loggerOutput, DebuggerOutput.DEFAULT_COMMAND_COLOR);
		Logger.registerMessageType(
			DebuggerOutput.RESPONSE, loggerOutput, DebuggerOutput.DEFAULT_RESPONSE_COLOR);
	}

	public void unregisterLoggerOutput(Logger.Output loggerOutput) 
	{
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, loggerOutput);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, loggerOutput);
	}	
	
	public boolean endSession()
	{
		// While a debug action is running, each call sets forcedDisconnect, asks the target to
		// halt and returns false without closing anything. After MAX_END_SESSION_RETRY_COUNT (20)
		// such calls, the processor is closed even if an action still reports itself in progress.
		if (areDebugActionsInProgress() && 
				endSessionRetryCount < MAX_END_SESSION_RETRY_COUNT) 
		{
			forcedDisconnect = true;

			try { stopExec(); } 
			catch (Exception e) 
			{
				Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not stop program " +
						"execution. (" + e + ")");
			}
			
			++endSessionRetryCount;
			return false;
		}

		// The counter is reset here so a later session gets its full number of retries.
		endSessionRetryCount = 0;
		closeProcessor();
		
		return super.endSession();
	}
	
	@Override
	public void writeRegisterValue(int regId, BigInteger regValue) 
		throws DebuggerException
	{
		// The buffer is sized from the register itself, and convertToByteArray returns exactly
		// that many bytes, so the copy loop below cannot overrun.
		int valueByteSize = ((IRegister) cpu.getRegisters().get(regId)).sizeInBytes();
		ByteBuffer regBuff = ByteBuffer.allocate(valueByteSize);
		
		byte[] bytes;
		
		if (Globals.gProject.arch.getEndianness() == Endianness.LITTLE)
			bytes = convertToByteArray(Util.flipBytes(regValue, 
					valueByteSize), valueByteSize);
		else
			bytes = convertToByteArray(regValue, valueByteSize);
		
		for (int i = 0; i < valueByteSize; ++i)
			regBuff.put(bytes[i]);
		
		// After the puts, the position sits at the end of the buffer; without the rewind, setValue
		// would see no remaining bytes.
		regBuff.rewind();
		
		try
		{
			((IRegister) cpu.getRegisters().get(regId)).setValue(regBuff);
		}
		catch (Exception e)
		{
			throw new DebuggerException("Could not write register value. (" + e + ")");
		}
	}
	
	@Override
	public BigInteger readRegisterValue(int regId) 
		throws DebuggerException
	{
		int valueByteSize = ((IRegister) cpu.getRegisters().get(regId)).sizeInBytes();
		ByteBuffer regBuff = ByteBuffer.allocate(valueByteSize);
		
		try
		{
			((IRegister) cpu.getRegisters().get(regId)).getValue(regBuff);
		}
		catch (Exception e)
		{
			throw new DebuggerException("Could not read register value. (" + e + ")");
		}
		
		byte[] byteArray = new byte[valueByteSize];
		
		for (int i = 0; i < valueByteSize; ++i)
			byteArray[i] = regBuff.get(i);
		
		// The bytes are read as a signed big-endian two's-complement number, so a set top bit
		// yields a negative value; {0x80,0x00} gives -32768, not 32768.
		BigInteger returnValue = new BigInteger(byteArray);
		
		if (Globals.gProject.arch.getEndianness() == Endianness.LITTLE)
			returnValue = Util.flipBytes(returnValue, valueByteSize);
		
		return returnValue;
	}
	
	public void singleStepExec() 
		throws DebuggerException
	{
		onSingleStepStart();
		singleStepAction(true);
		onSingleStepEnd();
	}
	
	private void singleStepAction(boolean updateUI) 
		throws DebuggerException
	{
		try
		{
			cpu.singleStep();
		}
		catch (Exception e)
		{
			throw new DebuggerException("Could not perform a single step. (" + e + ")");
		}
		
		// A disconnect request ends the action without refreshing registers; a forced halt only
		// logs, then refreshes normally.
		if (forcedDisconnect)
		{
			forcedDisconnect = false;
			
			endDebugAction();
			
			return;	
		}
		else if (forcedHalt)
		{
			Logger.log(DebuggerOutput.FORCED_HALT, "Single step forced halt.");
		}
		
		registers.refreshAllValues(updateUI);
		
		// forcedHalt is cleared so the next action does not stop immediately.
		forcedHalt = false;
	}
	
	public void stepIntoExec() 
		throws DebuggerException
	{
		onStepIntoStart();
		stepIntoAction(true);
		onStepIntoEnd();
	}
	
	protected void stepIntoAction(boolean updateUI)
		throws DebuggerException
	{
		// if there is no debug line information, then just do a single
		//  step execution.
		if (!sourceCode.getObjectDump().debugLineInformationExists() )
		{
			// NOTE: this effectively mimics the behavior of single stepping.
			singleStepAction(updateUI);
		}
		else
		{
			// Intermediate steps land in a throwaway copy. The loop keeps stepping until the PC
			// maps to a source line, then the original set is refreshed from the target once, with
			// the UI updated.
			Registers origRegisters = registers;
			registers = createRegisters();
			registers.copyRegisters(origRegisters);
			FileLineNumPair fileLineNumberPair;
			
			do
			{
				// NOTE: the stepped registers go into a temporary copy, since we are
				//  going to restore the original set afterwards anyhow...
				singleStepAction(false);
				
				BigInteger currPC = registers.getValue(registers.getProgramCounterID());
				fileLineNumberPair = sourceCode.getFileAndLineNumber(currPC, true);
			}
			while (fileLineNumberPair == null);
			
			registers = origRegisters;
			registers.refreshAllValues(true);
		}
	}
	
	public void continueExec()
		throws DebuggerException
	{
		onContinueStart();
		
		boolean cachedForcedHalt = continueAction(true);
		
		onContinueEnd(cachedForcedHalt);
	}
	
	public void stepOverExec() 
		throws DebuggerException
	{
		// make sure the objdump text is present (or else, this will never work)
		if (sourceCode == null)
		{
			Logger.error("Unable to perform step over. Could not find objdump content.");
			return;
		}
		
		boolean hitCall = false;
		boolean hitSource = false;
		boolean callBreakpointSet = false;
		Architecture arch = Globals.gProject.arch;
		// iterAddress scans forward from the PC one instruction size at a time. On the first pass
		// it equals currAddress, so the current line never counts as the next source statement.
		BigInteger currAddress = registers.getValue(registers.getProgramCounterID());
		BigInteger iterAddress = currAddress; 
		BigInteger nextAddress = null;
		BigInteger addressToSet;
		
		if (iterAddress == null)
		{
			Logger.error("Unable to perform step over. Could not find current position.");
			return;
		}
		
		// get the name of the function at the current address
		String funcName = sourceCode.getFunctionNameFromAddress(iterAddress);
		// see if we are in function
		if (funcName == null || funcName.isEmpty())
		{
			Logger.error("Unable to perform step over. Could not find current position.");
			return;
		}
		
		BigInteger startOfFunc = sourceCode.getStartAddressOfFunction(funcName);
		BigInteger sizeOfFunc = sourceCode.getSizeOfFunction(funcName);
		BigInteger endOfFunc = startOfFunc.add(sizeOfFunc);
		
		// record of all of the temp breakpoints we are setting
		List<Breakpoint> debugEventTmpBreakpoints = new ArrayList<Breakpoint>();
		
		onStepOverStart();
		
		// NOTE: the stepped registers go into a temporary copy, since we are
		//  going to roll back whatever we step through temporarily...
		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		while (iterAddress != null)
		{
			String opCode;
			
			// disassemble the current instruction
			try 
			{
				Instruction currentInstruction = disassembler.disassemble(iterAddress);
				opCode = currentInstruction.getOpCodeAsString();
			}
			catch (Exception e) 
			{
				Logger.error("Error: Could not disassemble the current instruction."
						+ " (" + e + ")");
				return;
			}

			// Opcodes are matched as exact lowercase strings.
			if (opCode.equals("call") || opCode.equals("bl") || opCode.equals("blx"))
				hitCall = true;

			// check to make sure that there is source code information at this address,
			//  otherwise, it is not a statement we should take the stepping information
			//  from
			if (currAddress.compareTo(iterAddress) != 0 && 
				sourceCode.getFileAndLineNumber(iterAddress, true) != null)
			{
				hitSource = true;
			}
			
			// next source statement reached without a call, or we ran past the end of
			//  the function: a step into is enough
			if ((hitSource && !hitCall) || iterAddress.compareTo(endOfFunc) > 0)
			{
				stepIntoAction(false);
				callBreakpointSet = false;
				break;
			}
			else if (!(hitCall || hitSource))
			{
				iterAddress = iterAddress
						.add(BigInteger.valueOf(arch.getInstructionSize()));
				continue;
			}
			
			try
			{
				// A call was found: the temporary breakpoint goes on the instruction after it, so
				// the continue below runs through the whole callee.
				nextAddress = iterAddress.add(BigInteger.valueOf(arch.getInstructionSize()));
				
				// if we hit a call, break on the instruction after it
				if (hitCall)
				{
					addressToSet = nextAddress;
				}
				// if we didn't find a call, we hit source
				else // (hitSource)
				{
					addressToSet = iterAddress;
				} 
				
				Breakpoint b = breakpoints.addBreakpoint(
						BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, addressToSet);
				
				// If no breakpoint was created, callBreakpointSet stays false and the target is
				// not continued.
				if (b != null)
				{
					debugEventTmpBreakpoints.add(b);
					callBreakpointSet = true;
				}

				break;
			}
			catch (BreakpointAddressException e)
			{
				Logger.error("Unable to perform step over. Cannot create temporary breakpoint."
						+ " (" + e + ")");
				return;
			}
			catch (DebuggerException e)
			{
				Logger
						.error("Unable to perform step over. cannot add temporary breakpoint or "
								+ "possibly continue execution. (" + e + ")");
				return;
			}
		}

		if (callBreakpointSet)
		{
			// if the breakpoint is on the first address of the function (which is the case if we
			//  haven't performed a single step at all) then we need to single step out of 
			//  the gate (otherwise, we will continueAction from here and hit that breakpoint).
			if (currAddress.compareTo(startOfFunc) == 0)
				singleStepAction(false);
			
			// we'll keep the original stack pointer value and then compare it to the 
			//  value the stack pointer is at after each continue.
			BigInteger originalStackPointerValue = 
				registers.getValue(registers.getStackPointerID());

			boolean continueOk;
			BigInteger newStackPointer;
			do
			{
				// continueAction returns true when cancelled by a forced halt or disconnect, which
				// ends this loop too.
				continueOk = !continueAction(false);
				
				newStackPointer = registers.getValue(registers.getStackPointerID());

				// unless the continue was cancelled, as long as the stack pointer is less
				//  than our original stack pointer, a deeper call hit our breakpoint, 
				//  so we have to keep going
			}
			while (continueOk && newStackPointer.compareTo(originalStackPointerValue) < 0);
				
			// even if we're at a level where the stack is popped,
			//  we still have to make sure that there is source code information at 
			//  this address, otherwise, it is not a statement we should take the stepping information
			//  from
			FileLineNumPair tmpPair = (nextAddress != null) ? 
					sourceCode.getFileAndLineNumber(nextAddress, true) : null;
			
			// The return address has no source line, so a step into carries on to the next
			// statement.
			if (tmpPair == null)
				stepIntoAction(false);
		}
		
		// remove all of the temporary breakpoints
		try
		{
			for (Breakpoint b : debugEventTmpBreakpoints)
				breakpoints.removeBreakpoint(b);
		}
		catch (DebuggerException ex)
		{
			Logger.error("Unable to perform step over. Cannot remove temporary breakpoint."
					+ " (" + ex + ")");
		}
		
		// roll back the temporary registers and refresh this time, copying them out
		//  of the target this time
		registers = origRegisters;
		registers.refreshAllValues(true);
		
		onStepOverEnd();
	}
	
	public void stepOutExec() 
		throws DebuggerException
	{
		// make sure the objdump text is present (or else, this will not work)
		if (sourceCode == null)
		{
			Logger.error("Unable to perform step out. Could not find objdump content.");
			return;
		}
		
		Architecture arch = Globals.gProject.arch;
		BigInteger currAddress = registers.getValue(registers.getProgramCounterID());
		BigInteger iterAddress = currAddress; 
		
		// get the name of the function at the current address
		String funcName = sourceCode.getFunctionNameFromAddress(iterAddress);
		// see if we are in function
		if (funcName == null || funcName.isEmpty())
		{			
			Logger.error("\"Unable to perform step out. Function information not found.");		
			return;
		}
		
		// stepping out of the main function is not allowed
		if (funcName.equals("main"))
		{
			Logger.error("Unable to perform step out. Cannot step out of the main function.");
			return;
		}
		
		BigInteger startOfFunc = sourceCode.getStartAddressOfFunction(funcName);
		BigInteger sizeOfFunc = sourceCode.getSizeOfFunction(funcName);
		BigInteger endOfFunc = startOfFunc.add(sizeOfFunc);
		
		// set temporary breakpoints at all of the return 
		//  types in this function
		List<Breakpoint> returns = new ArrayList<Breakpoint>();
		
		// The scan covers [startOfFunc, endOfFunc) and places a temporary breakpoint on every ret,
		// bx, or ARM pop that loads the PC. Errors from adding a single breakpoint are ignored, so
		// only an empty list aborts.
		iterAddress = startOfFunc;
				
		onStepOutStart();
		
		// NOTE: the stepped registers go into a temporary copy, since we are
		//  going to roll back whatever we step through temporarily...
		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);
		
		while (iterAddress.compareTo(endOfFunc) < 0)
		{
			Instruction currentInstruction;
			String opCode;
			
			// disassemble the current instruction
			try
			{
				currentInstruction = disassembler.disassemble(iterAddress);
				opCode = currentInstruction.getOpCodeAsString();
			}
			catch (Exception e)
			{
				Logger.error("Error: Could not disassemble the current instruction."
						+ " (" + e + ")");
		    	return;
			}
			
			boolean isRet = opCode.equalsIgnoreCase("ret");
			boolean isBx = opCode.equalsIgnoreCase("bx");
			boolean isPcPop = opCode.equalsIgnoreCase("pop") && 
					currentInstruction instanceof ArmInstruction &&
					((ArmInstruction)currentInstruction).isPopWithPC();
			
			if (isRet || isBx || isPcPop)
			{
				try
				{
					returns.add
						(breakpoints.addBreakpoint(
								BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, iterAddress));
				} 
				catch (BreakpointAddressException | DebuggerException e) { }
			}
		
			iterAddress = iterAddress.add(BigInteger.valueOf(arch.getInstructionSize()));
		}
		
		if (returns.isEmpty())
		{
			Logger.error("Unable to perform step out. Unable to locate any " + 
					"return instructions.");			
			registers = origRegisters;
			onStepOutEnd();
			return;
		}
		else
		{
			// if the breakpoint is on the first address of the function (which is the case if we
			//  haven't performed a single step at all) then we need to single step out of 
			//  the gate (otherwise, we will continueAction from here and hit that breakpoint).
			if (currAddress.compareTo(startOfFunc) == 0)
				singleStepAction(false);
					
			// we'll keep the original stack pointer value and then compare it to the 
			//  value the stack pointer is at after each continue.
			BigInteger originalStackPointerValue = 
				registers.getValue(registers.getStackPointerID());

			boolean continueOk;
			BigInteger newStackPointer;
			do
			{
				continueOk = !continueAction(false);
				
				newStackPointer = registers.getValue(registers.getStackPointerID());
					
				// unless the continue was cancelled, as long as the stack pointer is less
				//  than our original stack pointer, a deeper call hit one of our 
				//  breakpoints, so we have to keep going
			}
			while (continueOk && newStackPointer.compareTo(originalStackPointerValue) < 0);

			// perform a step from the return instruction back into the caller
			stepIntoAction(false);
		}
		
		// remove all of the temporary breakpoints
		try
		{
			for (Breakpoint b : returns)
				breakpoints.removeBreakpoint(b);
		}
		catch (DebuggerException ex)
		{
			// NOTE: remains empty (not much to do if this fails)
		}
		
		// roll back the temporary registers and refresh this time, copying them out of
		//  the target this time
		registers = origRegisters;
		registers.refreshAllValues(true);
		
		onStepOutEnd();
	}
	
	// NOTE: returns true if the continue operation was cancelled
	protected boolean continueAction(boolean updateUI) 
		throws DebuggerException
	{
		// create a set of temporary registers, and when we read register
		//  values, they can go into here.
		Registers origRegisters = registers;
		// Register reads during the run loop go into the temporary copy. The finally block
		// restores the original set even when an exception leaves the loop.
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		try
		{
			// run until we hit a breakpoint or are forced to disconnect.
			boolean done = false;
			do
			{
				try
				{
					// Each pass resumes the target and blocks until it halts again, through a
					// breakpoint, a watchpoint or stopExec. A pass where no test result asks to
					// halt, such as a false condition, simply resumes.
					cpu.leaveDebugMode();
					waitForDebugMode();
				}
				catch (Exception e)
				{
					throw new DebuggerException("Could not leave debug mode to perform a " +
							"continue operation. (" + e + ")");
				}
				
				if (forcedDisconnect)
				{
					forcedDisconnect = false;
					
					// The original registers are restored by the finally block, but on this path
					// they are not refreshed and forcedHalt is left untouched.
					return true;
				}
				
				// get register and variable values (on the other hand, don't call full 
				//  refresh)
				registers.refreshAllValues();
				expressionEvaluator.updateRegisterValues(registers);
				expressionEvaluator.refreshValues();
				
				BigInteger curPC = registers.getValue(registers.getProgramCounterID());
				String curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(
						curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
				
				if (forcedHalt)
				{
					Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
					done = true;
				}
				else
				{
					// loop through the breakpoint test results
					for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints())
					{
						// if the breakpoint test result indicates that the breakpoint was not hit
						//  (as is the case with some hardware breakpoints) then handle the 
						//  stopping here
						if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT)
						{
							if (updateUI)
							{
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: TYPE_WATCHPOINT or " +
										"software break hit at " + curPCStr);
							}
							
							done = true;
						}
						else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)
						{
							Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
							String conditionStr = breakpointCondition.getSingleLineExpressionString();
							
							if (updateUI)
							{
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " +
										breakpointTestResult.breakpoint.getType().toString() + " hit at " + curPCStr +
										(conditionStr.length() > 0 ? 
												" (Condition '" + conditionStr + "' met.)" : ""));
							}
							
							done = true;
						}
					}
				}
				
			} while (!done);
		}
		finally
		{
			// roll back the temporary registers
			registers = origRegisters;
		}
		
		// restore the registers values, but this time, we actually get the values from 
		//  the SystemConsole.
		registers.refreshAllValues(updateUI);
		
		// The flag is read before clearing so callers can tell a user stop from a breakpoint stop,
		// while the next action starts with the flag cleared.
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		
		return cachedForcedHalt;
	}
	
	public void runUntilExec(Expression haltCondition) 
		throws DebuggerException
	{
		onContinueStart();
		
		// create a set of temporary registers, and when we read register
		//  values, they can go into here.
		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		try
		{
			// single step until the condition is met, we hit a breakpoint or are 
			//  forced to disconnect.
			boolean done = false;
			do
			{
				try 
				{
					// Every instruction is single-stepped so the condition is evaluated after each
					// one. A forced halt takes precedence over the condition, and the condition
					// over breakpoints.
					cpu.singleStep();
				}
				catch (Exception e)
				{
					throw new DebuggerException("Could not perform a single step. (" + e + ")");
				}
				
				if (forcedDisconnect)
				{
					forcedDisconnect = false;
					
					onContinueEnd(true);
					
					return;
				}
				
				// get register and variable values (on the other hand, don't call full 
				//  refresh)
				registers.refreshAllValues();
				expressionEvaluator.updateRegisterValues(registers);
				expressionEvaluator.refreshValues();
				
				BigInteger curPC = registers.getValue(registers.getProgramCounterID());
				String curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(
						curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
				
				if (forcedHalt)
				{
					Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
					done = true;
				}
				else if (haltCondition.evaluateCondition())
				{
					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + 
							" (Run until condition '" + 
							haltCondition.getSingleLineExpressionString() + "' met.)");
					done = true;
				}
				else
				{
					// loop through the breakpoint test results
					for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints())
					{
						if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)
						{
							Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
							String conditionStr = breakpointCondition.getSingleLineExpressionString();
							
							Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " +
									breakpointTestResult.breakpoint.getType().toString() + " hit at " + curPCStr +
									(conditionStr.length() > 0 ? 
											" (Condition '" + conditionStr + "' met.)" : ""));
							done = true;
						}
					}					
				}
				
			} while (!done);
		}
		finally
		{
			// roll back the temporary registers
			registers = origRegisters;
		}
		
		// restore the registers values, but this time, we actually get the values from 
		//  the SystemConsole.
		registers.refreshAllValues();
		
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		
		onContinueEnd(cachedForcedHalt);
	}
	
	public void stopExec()
		throws DebuggerException
	{
		// set the flag to force a halt
		forcedHalt = true;
		
		// enter debug mode
		try
		{
			// Entering debug mode is skipped when the core is already halted.
			if (!cpu.inDebugMode())
				cpu.enterDebugMode();
		}
		catch (Exception e)
		{
			throw new DebuggerException("Error while entering debug mode. (" + e + ")");
		}
	}
	
	/**
	 * Polls the core with no delay and returns only once it reports debug mode.
	 */
	public void waitForDebugMode()
	{
		boolean isInDebugMode = false;
		
		while (!isInDebugMode)
			isInDebugMode = cpu.inDebugMode();
	}
	
	protected boolean openProcessor(String cable, int cpuJTAGHubInstanceID, 
			String architectureName)
	{
		try
		{
			// create the model for accessing the System Console
	        ISystemConsole model = SystemConsoleProvider.createDefault();
	        
	        // start the System Console
	        model.start(true);
	        
	        try
	        {
	        
	        // grab the filesystem handle
	        ISystemFilesystem fileSystem = model.getVirtualFilesystem();

	        // grab the connections hardware node
	        ISystemNode connectionsRoot = 
	        	fileSystem.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);

	        // find the node by the cable name (and those within it)
	        ISystemNode cableNode = 
	        	fileSystem.findDescendantByName(connectionsRoot, cable);
	        Collection<ISystemNode> procNodes = 
	        	fileSystem.findDescendantsByType(cableNode, IProcessorService.class);
	        
	        // cpu stays null unless a processor node matches both the hub instance ID and the
	        // exact architecture name; the first such node wins.
	        cpu = null;

	        // iterate through nodes within the cable and find a processor core that 
	        //  matches both the cpuJTAGHubInstanceID and the architectureName
	        for (ISystemNode curNode : procNodes)
	        {
	        	// A processor node that is not an INodeInfo throws here, and the catch below turns
	        	// that into a false return.
	        	INodeInfo procInfo = (INodeInfo) curNode;
	        	
	        	// if this is not the right cpuJTAGHubInstanceID, continue
	        	if (procInfo.getInstanceID() != cpuJTAGHubInstanceID)
	        		continue;
	        	
	        	IProcessorService procService = 
	        		(IProcessorService) curNode.getInterface(IProcessorService.class);
            
	        	// found CPU that matches
	        	if (procService.getArchitectureName().equals(architectureName))
	        	{
	        		cpu = procService;
	        		break;
	        	}
	        }
	        
	        }
	        finally
	        {
	        	// stop access to the the System Console for now
	        	model.stop();
	        }

	        // unable to find a cpu node that matches the cpuJTAGHubInstanceID and the 
	        //  architecture name
	        if (cpu == null) 
	        {
	            Logger.error("Error while connecting to the processor. Unable to find a " +
	            		"suitable processor to connect to.");
	            
	            return false;
	        }
	     
	        // open a connection to the processor
	        cpu.open();

	        // if we're (forced) halted already, don't try to trigger it
			if (!cpu.inDebugMode())
				cpu.enterDebugMode();
			
			return true;
		}
		catch (Exception e)
		{
            Logger.error("Error while connecting to the processor. (" + e + ")");
            
            return false;
		}
	}
	
	protected void closeProcessor()
	{
		// cpu is null afterwards, so every cpu-based method needs openProcessor to succeed again
		// first.
		cpu.close();

		// disconnect from the cpu
		cpu = null;
	}
	
	@Override
	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values,
			int valueByteSize) 
		throws DebuggerException
	{
		boolean littleEndian = Globals.gProject.arch.getEndianness() == 
				Endianness.LITTLE;
		ByteBuffer memBuff = ByteBuffer.allocate(values.length * valueByteSize);
		
		BigInteger value;
		
		for (int i = 0; i < values.length; ++i)
		{
			value = values[i];
			
			if (littleEndian)
				value = Util.flipBytes(value, valueByteSize);
			
			// Each value becomes exactly valueByteSize bytes, with its high bytes dropped or
			// sign-filled. With 2-byte values, {0x1234, 0x56} packs as 12 34 00 56 before any
			// endianness flip, so the buffer is always filled exactly.
			byte[] bytes = convertToByteArray(value, valueByteSize);
			
			for (int j = 0; j < valueByteSize; ++j)
				memBuff.put(bytes[j]);
		}
		
		// rewind the memBuff so that when it is passed to writeMemory it will be
		//  read from the beginning
		memBuff.rewind();
		
		// longValue keeps only the low 64 bits of the address.
		IAddress addressToWriteTo = cpu.createAddress(startAddress.longValue());
		
		try 
		{
			cpu.writeMemory(addressToWriteTo, memBuff, values.length * valueByteSize);
		}
		catch (Exception e) 
		{
			throw new DebuggerException("Could not write memory values starting @ " + 
					startAddress.toString());
		}
	}
	
	@Override
	public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues,
			int valueByteSize) 
		throws DebuggerException
	{
		BigInteger[] result = new BigInteger[numValues];
		int numberOfBytes = numValues * valueByteSize;
		ByteBuffer memBuff = ByteBuffer.allocate(numberOfBytes);
		
		IAddress startAddressIAddress = cpu.createAddress(startAddress.longValue());
		
		try
		{
			cpu.readMemory(startAddressIAddress, memBuff, numberOfBytes);
		} 
		catch (Exception e)
		{
			throw new DebuggerException("Could not read memory values starting @: " + 
					startAddress.toString());
		}
		
		byte[] singleValueBytes;
		
		for (int i = 0; i < numValues; ++i)
		{
			singleValueBytes = new byte[valueByteSize];
			
			// Value i occupies bytes i*valueByteSize up to (i+1)*valueByteSize-1; with 4-byte
			// values, value 2 is bytes 8..11. get(j) is absolute, so the buffer position left by
			// readMemory does not matter.
			for (int j = (i*valueByteSize); j < ((i+1)*valueByteSize); ++j)
				singleValueBytes[j-(i*valueByteSize)] = memBuff.get(j);
			
			BigInteger value = new BigInteger(singleValueBytes);
			
			if (Globals.gProject.arch.getEndianness() == Endianness.LITTLE)
				value = Util.flipBytes(value, valueByteSize);
			
			result[i] = value;
		}
		
		return result;
	}

	// converts the value to a big-endian array of exactly numBytes bytes, truncating
	//  the high bytes or sign-extending as needed
	public byte[] convertToByteArray(BigInteger value, int numBytes)
	{
		byte[] valueBytes = value.toByteArray();
		// Example: 0x1FF to 1 byte gives {0x01,0xFF} and keeps only 0xFF; -1 to 4 bytes gives
		// {0xFF} plus sign bytes, so FF FF FF FF; 128 to 4 bytes gives {0x00,0x80}, whose top byte
		// is clear, so 00 00 00 80.
		byte signByte = (byte)((valueBytes.length > 0 && (valueBytes[0] & 0x80) != 0) ? 0xFF : 0);
		byte[] resultBytes = new byte[numBytes];
		
		int rCount = numBytes-1;
		int vCount = valueBytes.length-1;
		
		while (rCount >= 0)
		{
			resultBytes[rCount] = (vCount >= 0) ? valueBytes[vCount] : signByte;

			--rCount;
			--vCount;
		}
		
		return resultBytes;
	}
	

	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled)
		throws DebuggerException
	{
    	// The address is taken as a 64-bit long before the switch, whatever the breakpoint type.
    	IAddress addressOfBreakpoint = cpu.createAddress(breakpoint.getAddress().longValue());

    	boolean success = false;
    	
		try
		{
			switch (breakpoint.getType())
	    	{
	    	case TYPE_INSTRUCTION_BREAKPOINT:

	    		if (enabled)
	        		cpu.addBreakpoint(addressOfBreakpoint, true);
	        	else
	        		cpu.removeBreakpoint(addressOfBreakpoint);
	        	
	        	success = true;
	    				
	    		break;
			case TYPE_ACCESS_WATCHPOINT:

				if (enabled)
					cpu.addWatchpoint(addressOfBreakpoint, 1, true);
				else
					cpu.removeWatchpoint(addressOfBreakpoint);
				
				success = true;
	    		
	    		break;
	    		
	    	default:
	    		// Any other type, including temporary instruction breakpoints, throws here, and
	    		// the catch below turns that into a false return.
	    		throw new UnsupportedOperationException("Unrecognized breakpoint type.");
	    	}
		}
		catch (Exception e)
		{
			success = false;
		}
		
		return success;
	}
	
	@Override
	public BreakpointTypes[] getBreakpointTypes()
	{
		return BREAKPOINT_TYPES;
	}
	
	@Override
	public String getBreakpointTypeName(BreakpointTypes type)
	{
		return type.toString();
	}
}
