package monitor.architecture.nios2.debugger.systemconsole;

import java.awt.Color;
import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.systemconsole.SystemConsoleDebugger;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramTypeNone;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemIDComponent;

public abstract class NSystemConsoleDebugger extends SystemConsoleDebugger
{
	public static final Color PROG_OUTPUT_COLOR = new Color(9, 166, 134);

	private boolean symbolsInitialized;
	private boolean sourceCodeInitialized;

	private boolean resetting;

	@Override
	public boolean startSession()
	{
		if (!openProcessor(Globals.gProject.system.cableName, Globals.gProject.system.cpu.getJTAGHubInstanceID()))
			return false;

		// When only connecting (or there is no program), initialize a reduced set of debugger objects.
		boolean initResult;
		Program program = Globals.gProject.program;
		if ((program != null && program.type instanceof ProgramTypeNone) || isConnectOnly)
		{
			initResult = initDebuggerObjects(false, false, true, true, true, true, true, true, true, true);
		}
		else
		{
			initResult = initDebuggerObjects();
		}

		if (!initResult)
		{
			// Init failed after the processor was opened, so it is closed again here.
			closeProcessor();
			
			setStatus("Init error");
			return false;
		}

		setStatus("Paused");
		
		return super.startSession();
	}

	@Override
	public boolean loadProgram(boolean connectOnly)
	{
		// Detect if the cable is present
		if (!Globals.gHost.checkCable())
			return false;

		// Must be set before composeGDBExecCommand runs, because it decides whether the SREC path
		// is passed. A program of type none is always treated as connect-only.
		isConnectOnly = connectOnly || (Globals.gProject.program != null && Globals.gProject.program.type instanceof ProgramTypeNone);

		try
		{
			setStatus("Loading");

			// Start GDB server
			NiosIIShell shell = NiosIIShell.getShell();
			shell.executeCommand(composeGDBExecCommand(), true);
			String msgs = "";
			boolean verifyFailed = false;
			
			// Collect the server output until the end-of-output marker or a successful verification.
			String str;
			// Reading stops at end of stream, at the end-of-output marker, or at "Verified OK".
			// End of stream and the end-of-output marker count as failure below. The marker line
			// itself is never added to msgs.
			while ((str = shell.stdOut.readLine()) != null && !str.equalsIgnoreCase("Intel AMP end of output"))
			{
				if (msgs.length() > 0)
					msgs += "\n";
				msgs += str;
				if (str.startsWith("Verified OK"))
					break;
				else if (str.startsWith("Verify failed"))
					verifyFailed = true;
			}
			
			if (str == null || str.equalsIgnoreCase("Intel AMP end of output"))
			{
				Logger.error(msgs);
				
				if (verifyFailed)
				{
					Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
					Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
					Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
					Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
				}
				
				setStatus("Error");
				return false;
			}
			else
			{
				Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);

				setStatus("Loaded");
				return true;
			}
		}
		catch (Exception e)
		{
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server to load the program. (" + e + ")");
			setStatus("Error");
			return false;
		}
	}

	@Override
	protected boolean continueAction(boolean updateUI) throws DebuggerException
	{
		/*
		 * The idea for continue is as follows:
		 *   1) If at a breakpoint, single step one instruction so we don't hit the breakpoint at the current PC
		 *   2) Leave debug mode to execute until the next breakpoint/halt
		 *   3) Wait for debug mode
		 *   4) Refresh register values. If a halt was forced, stop and report immediately
		 *   5) Test all breakpoints
		 *   6)   Report a software break or a watchpoint hit for results that are not a breakpoint hit
		 *   7)   Report breakpoints that were hit and halted
		 *   8) Repeat from step 1 until something was reported, then refresh the registers
		 * 
		 * A separate registers object is used while continuing.
		 */

		BigInteger curPC = registers.getValue(registers.getProgramCounterID());
		// A fresh registers object is used while running. The finally block restores the original
		// even on an exception or on the early forced-disconnect return.
		Registers origRegisters = registers;
		registers = createRegisters();

		try
		{
			boolean done = false;
			do
			{
				// 1)
				if (breakpoints.hasBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, curPC) ||
						breakpoints.hasBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, curPC) ||
						breakpoints.hasBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, curPC))
				{
					try
					{
						cpu.singleStep();
					}
					catch (Exception e)
					{
						throw new DebuggerException("Could not perform an initial single step during the continue operation. (" + e + ")");
					}
				}

				// 2)
				try
				{
					cpu.leaveDebugMode();

					// 3)
					waitForDebugMode();
				}
				catch (Exception e)
				{
					throw new DebuggerException("Could not leave debug mode to perform a continue operation. (" + e + ")");
				}

			    // resetSystem sets this before stopping execution. Returning here skips the
			    // breakpoint tests, the final refresh and the clearing of forcedHalt.
			    if (forcedDisconnect)
			    {
			    	forcedDisconnect = false;
			    	return true;
			    }

			    // 4) Refresh internal register values and the expression values that depend on them
				registers.refreshAllValues();
				expressionEvaluator.updateRegisterValues(registers);
				expressionEvaluator.refreshValues();
				
				curPC = registers.getValue(registers.getProgramCounterID());
				String curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

				if (forcedHalt)
				{
					Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
					done = true;
					break;
				}

				// 5)
				for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints())
				{
					// Every NO_HIT result ends the loop. A software break is always logged, but a
					// watchpoint hit is logged only when updateUI is set.
					if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT)
					{
						// 6) A "break" instruction at the PC is a software break; anything else is reported as a watchpoint hit.
						Instruction instr;
						try
						{
							instr = disassembler.disassemble(curPC);
						}
						catch (InstructionAddressException e)
						{
							// Disassembly failures escape as unchecked exceptions, not as
							// DebuggerException.
							throw new RuntimeException(e);
						}
						catch (MemoryAddressException e)
						{
							throw new RuntimeException(e);
						}
						// 0x34 is the R-type opcode extension of the break instruction
						if (instr instanceof RType && ((RType)instr).getOpCodeExtId() == 0x34)
						{
							Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software break at " + curPCStr);
							done = true;
						}
						else
						{
							if (updateUI)
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: TYPE_WATCHPOINT hit at " + curPCStr);
							done = true;
						}
					}
					else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)
					{
						// 7)
						Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
						// The condition must be non-null. An empty condition string adds no
						// condition text to the message.
						String conditionStr = breakpointCondition.getSingleLineExpressionString();
						if (updateUI)
							Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " + breakpointTestResult.breakpoint.getType().toString() + " hit at " + curPCStr + (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));
						done = true;
					}
				}
			}
			while (!done);
		}
		finally
		{
			registers = origRegisters;
		}

		// 8)
		registers.refreshAllValues(updateUI);
		
		// forcedHalt is cleared so the next continue starts fresh. The return value still reports
		// that this one was halted.
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		return cachedForcedHalt;
	}

	protected boolean openProcessor(String cable, int cpuJTAGHubInstanceID)
	{
		return super.openProcessor(cable, cpuJTAGHubInstanceID, "Nios2");
	}

	@Override
	public boolean resetSystem()
	{
		// resetting is cleared only on success. While it is true, initSymbols and initSourceCode
		// keep the loaded data without logging the reuse message.
		resetting = true;
		if (areDebugActionsInProgress())
		{
			try
			{
				// Set before stopping so the running continue loop returns early instead of
				// testing breakpoints.
				forcedDisconnect = true;
				stopExec();
			}
			catch (DebuggerException e)
			{
				Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not stop program execution. (" + e + ")");
			}
			
			// Polls every 100 ms with no timeout. Interrupts are ignored.
			while (areDebugActionsInProgress())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e) {}
			}
		}
		
		try
		{
			setStatus("Resetting");
			
			cpu.resetAndEnterDebugMode();
		}
		catch (Exception e)
		{
			Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Error resetting the processor. (" + e + ")");
			setStatus("Error");
			
			return false;
		}
		if (!initDebuggerObjects())
		{
			closeProcessor();
			
			setStatus("Init error");
			return false;
		}
		
		resetting = false;
		
		setStatus("Paused");
		
		onSystemReset();
		
		Logger.log(DebuggerOutput.INFO, "System reset complete.");
		
		return true;
	}

	protected String[] composeGDBExecCommand()
	{
		// Builds the nios2-gdb-server command line: cable, instance, optional system ID checks and the SREC file to load.

		boolean hasSysId = false;
		BigInteger sysIdBaseAddress = null;
		String sysIdId = null;
		String sysIdTimestamp = null;
		SystemComponentInterfaceConnection systemIDConnection = Globals.gProject.system.cpu.getSysIDConnection();
		if (systemIDConnection != null)
		{
			SystemIDComponent systemIDComponent = (SystemIDComponent)systemIDConnection.getSlaveInterface().getComponent();
			hasSysId = true;
			sysIdBaseAddress = BigInteger.valueOf(systemIDConnection.getBaseAddress());
			sysIdId = systemIDComponent.getID();
			sysIdTimestamp = systemIDComponent.getTimestamp();
		}

		// 6 fixed arguments, plus 1 for the SREC path unless connect-only, plus 3 for the system
		// ID checks. With both, that is 10. This count must match the writes below, or the array
		// overflows or ends in nulls.
		String args[] = new String[6 + (isConnectOnly ? 0 : 1) + (hasSysId ? 3 : 0)];

		int index = 0;


		String extension = "";
		// The server executable gets ".exe" only when the OS name contains lowercase "windows".
		if (HostMachineInfo.osName.contains("windows"))
		{
			extension = ".exe";
		}
		args[index++] = "nios2-gdb-server" + extension;
		args[index++] = "-r";
		args[index++] = "-c";
		args[index++] = Globals.gProject.system.cableName;
		args[index++] = "--instance";
		args[index++] = String.valueOf(Globals.gProject.system.cpu.getJTAGHubInstanceID());
		if (hasSysId)
		{
			args[index++] = "--sidp=" + Globals.gProject.arch.convertMemoryAddressValueToString(sysIdBaseAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			args[index++] = "--id=" + sysIdId;
			args[index++] = "--timestamp=" + sysIdTimestamp;
		}
		if (!isConnectOnly)
			args[index++] = Globals.gProject.program.type.getSRECFilePath();

		return args;
	}

	@Override
	public Registers createRegisters()
	{
		return new NSystemConsoleRegisters(this);
	}

	@Override
	protected boolean initSymbols()
	{
		// Always initialize symbols the first time
		if (!symbolsInitialized)
		{
			// Set only when loading succeeds, so a failed first load is tried again. Later calls
			// return true without reloading.
			symbolsInitialized = super.initSymbols();

			return symbolsInitialized;
		}
		// For subsequent times, don't reinitialize them
		else if (!resetting)
		{
			Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
			return true;
		}

		return true;
	}

	@Override
	protected boolean initSourceCode()
	{
		// Always initialize source code the first time
		if (!sourceCodeInitialized)
		{
			// Set only when loading succeeds, so a failed first load is tried again. Later calls
			// return true without reloading.
			sourceCodeInitialized = super.initSourceCode();

			return sourceCodeInitialized;
		}
		// For subsequent times, don't reinitialize it
		else if (!resetting)
		{
			Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
			return true;
		}

		return true;
	}

	@Override
	protected boolean initRegisters()
	{
		// Let the base class initialize all of the CPU-accessible registers first

		if (!super.initRegisters())
			return false;

		// Zero the general-purpose registers 0-31, leaving bt (25) and ba (30) untouched.
		try
		{
			// bt (25) and ba (30) are skipped; NSystemConsoleRegisters marks them non-editable.
			for (int regId = 0; regId <= 31; regId++)
			{
				if (regId != 25 && regId != 30)
				{
					registers.setValue(regId, BigInteger.ZERO);
				}
			}
		}
		catch (DebuggerException e)
		{
			Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not write zero to general-purpose registers. See GDB log for more details.");
			return false;
		}
		// Clears the changed flags so the zeroing is not shown as register changes.
		registers.clearChangedFlags();

		return true;
	}
}
