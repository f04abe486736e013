/*
 * Drives a debug target over the GDB remote serial protocol through the Connection held in
 * gdbConn, as the abstract base for concrete debuggers. Register and memory access build 'p', 'P',
 * 'g', 'm' and 'M' packets, parse the hex replies, and flip bytes when the project architecture is
 * little-endian. Every execution command (single step, step into, over and out, continue, run
 * until) works by sending repeated 's' packets, parsing each stop reply and testing breakpoints
 * after it. The flags forcedHalt and forcedDisconnect, set by stopExec and endSession, are checked
 * after each reply to end those loops. While looping, the shared registers field is swapped for a
 * copy, then restored and refreshed.
 */
package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.globals.Globals;
import monitor.misc.BiMultiMap;
import monitor.misc.FileLineNumPair;
import monitor.misc.NumberFormat;

public abstract class GDBDebugger extends Debugger {
	public GDBDebugger() {
		// The basePortNumber field initializer runs before this body, so the host-supplied value
		// is checked here and only a negative one is replaced by the fallback.
		if (basePortNumber < 0)
			basePortNumber = 2399;
	}

	/**
	 * Returns the same object as the public gdbConn field. It is null before createConnection and
	 * after disconnectConnection.
	 */
	public Connection getConnection() {
		return gdbConn;
	}
	
	public void registerLoggerOutput(Logger.Output output) {
		// Command and response messages go to the same output, each with its own default color;
		// unregisterLoggerOutput removes both.
		Logger.registerMessageType(DebuggerOutput.COMMAND, output, DebuggerOutput.DEFAULT_COMMAND_COLOR);
		Logger.registerMessageType(DebuggerOutput.RESPONSE, output, DebuggerOutput.DEFAULT_RESPONSE_COLOR);
	}
	
	public void unregisterLoggerOutput(Logger.Output output) {
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
	}

	@Override
	public boolean endSession() {
		// While a debug action is still running, the session is not ended yet. forcedDisconnect is
		// raised and a halt is sent, and false tells the caller to try again. After
		// MAX_END_SESSION_RETRY_COUNT failed attempts, the check is skipped and the connection is
		// dropped anyway.
		if (areDebugActionsInProgress() && endSessionRetryCount < MAX_END_SESSION_RETRY_COUNT) {
			// The stepping loop that reads the next reply sees this flag, clears it and returns
			// early instead of parsing the reply.
			forcedDisconnect = true;
			
			try {
				stopExec();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop program execution. (" + e + ")");
			}
			
			// With the limit of 20, calls 1 to 20 during an active action return false; call 21
			// finds the counter at 20 and falls through to disconnect.
			++endSessionRetryCount;
			return false;
		}
		
		// The reset lets a later session get a full set of retries again.
		endSessionRetryCount = 0;
		
		// Expects a live connection, and leaves gdbConn null afterwards.
		disconnectConnection();
		
		return super.endSession();
	}
	
	@Override
	public void writeRegisterValue(int regId, BigInteger regValue) throws DebuggerException {
		// GDB uses target endianness so flip bytes if necessary
		if (Globals.gProject.arch.getEndianness() == Endianness.LITTLE)
			regValue = Globals.gProject.arch.flipRegisterValueBytes(regValue);
		
		// The register number is sent as hex digits after 'P'; the value follows '=' in target
		// byte order.
		String regIdStr = Util.intToHex(regId, 0);
		String regValueStr = Globals.gProject.arch.convertRegisterValueToString(regValue, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);

		String response = gdbConn.sendCommand("P" + regIdStr + "=" + regValueStr);
		// The error pattern also matches an empty reply, so a target that does not support 'P'
		// counts as a failure, just like an "Exx" error code.
		if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
			throw new DebuggerException("Could not write register value. See GDB log for more details.");
	}

	/** Hook for subclasses to adjust a read program counter value; returns it unchanged by default. */
	protected BigInteger modifyPCValue(BigInteger regValue) {
		return regValue;
	}

	@Override
	public BigInteger readRegisterValue(int regId) throws DebuggerException {
		String regIdStr = Util.intToHex(regId, 0);
		// A 'p' reply is the register's raw bytes as hex in target order; they are converted first
		// and then flipped for little-endian targets.
		String response = gdbConn.sendCommand("p" + regIdStr);
		if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
			throw new DebuggerException("Could not read register value. See GDB log for more details.");
		
		BigInteger regValue = Globals.gProject.arch.convertStringToRegisterValue(response, NumberFormat.UNSIGNED_HEXADECIMAL);
		
		// GDB uses target endianness so flip bytes if necessary
		if (Globals.gProject.arch.getEndianness() == Endianness.LITTLE)
			regValue = Globals.gProject.arch.flipRegisterValueBytes(regValue);

		// Only the program counter passes through the modifyPCValue hook, so a subclass override
		// sees PC reads from 'p', 'g' and stop replies alike.
		if (regId == getRegisters().getProgramCounterID())
			regValue = modifyPCValue(regValue);
		
		return regValue;
	}
	
	public BigInteger[] readAllRegisterValues() throws DebuggerException {
		// A 'g' reply is every register's bytes concatenated in register-number order, each taking
		// register size times two hex characters.
		String response = gdbConn.sendCommand("g");
		if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
			throw new DebuggerException("Could not read register values. See GDB log for more details.");
		
		final int PC = getRegisters().getProgramCounterID();
		final int regCount = registers.getCount();
		final int charsPerReg = Globals.gProject.arch.getRegisterSize() * 2;
		final boolean isLittleEndian = Globals.gProject.arch.getEndianness() == Endianness.LITTLE; 

		// Checking the length first keeps the substring calls below in range. For example, with
		// 4-byte registers and 33 registers, at least 264 characters are needed; any extra
		// trailing characters are ignored.
		if (response.length() < charsPerReg * regCount)
			throw new DebuggerException("Read register values response string is too short. See GDB log for more details.");

		BigInteger[] values = new BigInteger[regCount];
		// Register i occupies characters i*charsPerReg up to (i+1)*charsPerReg; with 8 characters
		// per register, register 2 is characters 16 to 24.
		for (int i = 0, strIndex = 0; i < regCount; ++i, strIndex += charsPerReg) {
			String str = response.substring(strIndex, strIndex + charsPerReg);
			
			try {
				values[i] = Globals.gProject.arch.convertStringToRegisterValue(str, NumberFormat.UNSIGNED_HEXADECIMAL);
				
				// GDB uses target endianness so flip bytes if necessary
				if (isLittleEndian)
					values[i] = Globals.gProject.arch.flipRegisterValueBytes(values[i]);
	
				if (i == PC)
					values[i] = modifyPCValue(values[i]);
			} catch (NumberFormatException e) {
				throw new DebuggerException("Register value is not a valid hexadecimal number. See GDB log for more details.", e);
			}
		}
		
		return values;
	}

	@Override
	public void singleStepExec() throws DebuggerException {
		// The start and end hooks bracket exactly one 's' packet, and the UI is updated from its
		// result.
		onSingleStepStart();
		singleStepAction(true);
		onSingleStepEnd();
	}
	
	/** Perform a single step action.
	 * @param updateUI Whether or not to update the UI of the active editor.
	 * @return Returns true only if the single step action caused the program halt (breakpoint),
	 * 		or returns null if the program disconnects. Otherwise false is returned.
	 */
	private Boolean singleStepAction(boolean updateUI) throws DebuggerException {
		// The packet is sent before the disconnect check, so an endSession that arrives during the
		// step is noticed as soon as the reply returns.
		String response = gdbConn.sendCommand("s");
		Boolean res = false;

		// On a requested disconnect the reply is not parsed at all; the debug action is closed,
		// and null tells stepping loops to abandon their work.
		if (forcedDisconnect) {
			forcedDisconnect = false;
			
			endDebugAction();
			return null;
		}

		if (forcedHalt)
			Logger.log(DebuggerOutput.FORCED_HALT, "Single step forced halt.");
		
		// Make sure response string is a stop reply packet
		// before attempting to update the values.
		StopReplyPacketType type = parseStopReplyPacketType(response);
		switch (type) {
			case STOP:
				// Stop-reply registers are written straight into the registers field; callers that
				// pass updateUI false have swapped in a copy beforehand.
				BigInteger[] regValues = extractStopReplyRegisterValues(response);
				if (regValues != null) {
					// Register 16's entry is replaced by a separate 'p' read rather than taken
					// from the stop reply. readRegisterValue also applies the PC hook if 16 is the
					// program counter.
					regValues[16] = readRegisterValue(16);
					((GDBRegisters) registers).updateAllValues(regValues, updateUI);
				} else 
					Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
				
				// Check for hit temporary breakpoint which needs to halt
				for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints()) {
					if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
						if (breakpointTestResult.breakpoint.getType() == BreakpointTypes.TYPE_SUBPROGRAM_ENTRY_BREAKPOINT)
							pushRegisters();
						else if (breakpointTestResult.breakpoint.getType() == BreakpointTypes.TYPE_SUBPROGRAM_RETURN_BREAKPOINT)
							popRegisters();
						else
							res = true; // Don't want to report subprogram entry and return breakpoint hits
					}
				}
				
				break;
			case EXITED:
				Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
				break;
			case TERMINATED:
				Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
				break;
			case UNKNOWN:
				if (!forcedHalt)
					Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
				break;
		}
		
		// A non-stop reply carries no register values, so the current values are fetched from the
		// target instead.
		if (type != StopReplyPacketType.STOP)
			registers.refreshAllValues(updateUI);

		// For example, a 'W' exit reply or a stop that stopExec requested sets this to true, which
		// ends the stepping loop in stepIntoAction.
		lastStepEndedRun = forcedHalt || type != StopReplyPacketType.STOP;
		forcedHalt = false;

		return res;
	}

	@Override
	public void stepIntoExec() throws DebuggerException {
		onStepIntoStart();
		stepIntoAction(true);
		onStepIntoEnd();
	}
	
	protected void stepIntoAction(boolean updateUI) throws DebuggerException {		
		// Check for binary or no source code (single steps into dynamically linked functions)
		if (!sourceCode.getObjectDump().debugLineInformationExists()) {
			singleStepAction(updateUI);
			
		// Process source code information (continuous single step until source code, if any, is located)
		} else {
			// singleStepAction writes into the registers field, so the intermediate steps land in
			// this copy and the original object is only refreshed once at the end.
			Registers origRegisters = registers;
			registers = createRegisters();
			registers.copyRegisters(origRegisters);

			// Continue making single steps until a source code line correspondence is found
			FileLineNumPair fileLineNumberPair;
			// Keeps stepping until the PC maps to a source line, or until a step ends the run or
			// is halted.
			do {
				// A null result means a disconnect, so the original registers are put back without
				// a refresh.
				if (singleStepAction(false) == null) {
					registers = origRegisters;
					return;
				}
				
				BigInteger currPC = registers.getValue(registers.getProgramCounterID());
				fileLineNumberPair = sourceCode.getFileAndLineNumber(currPC, true);
			} while (fileLineNumberPair == null && !lastStepEndedRun);
			
			// A forced halt or exit also ends the loop, so the final PC may have no source line.
			registers = origRegisters;			
			registers.refreshAllValues(true);
		}
	}

	@Override
	public void stepOverExec() throws DebuggerException {
		onStepOverStart();
		stepOverAction();
		onStepOverEnd();
	}
	
	/** Returns when end of current function is reached. */
	protected boolean stepOverAction() throws DebuggerException {
		// Every step-over path that fails before the breakpoints are placed returns false and
		// leaves the program where it is.
		if(sourceCode == null) {
			Logger.error("Unable to perform step out. Could not find objdump content.");
			return false;
		}

		BigInteger curr_address = registers.getValue(registers.getProgramCounterID());
		String curr_func = sourceCode.getFunctionNameFromAddress(curr_address);
		
		if(curr_func == null || curr_func.isEmpty()) {
			Logger.error("Unable to perform step over. Function information not found. Current function may not be part of user source code.");
			return false;
		}
		// longValueExact throws ArithmeticException if the start or size does not fit in a long;
		// that exception is not caught here.
		Long curr_func_start = sourceCode.getStartAddressOfFunction(curr_func).longValueExact();
		Long curr_func_size = sourceCode.getSizeOfFunction(curr_func).longValueExact();
		
		// Decoded lines map source file and line pairs to addresses; getKey looks up the line for
		// a given address.
		BiMultiMap<FileLineNumPair, Long> decoded_lines = sourceCode.getObjectDump().getDecodedLines();

		// Create a breakpoint at every other line in the function, then use continue action
		// Return to calling function is where the return address is upon entry
		ArrayList<Breakpoint> temp_breakpoints = new ArrayList<Breakpoint>();
		try {
			Long iter_address = null;
			Integer curr_line_num = sourceCode.getObjectDump().fileAndLineNumberFromAddr(curr_address, false).line_num;
			// Scans every fourth byte address in the function. For example, a start of 0x1000 and
			// a size of 0x20 gives candidates 0x1000 through 0x101C. Each address that decodes to
			// a line other than the current one gets a temporary breakpoint, and addresses with no
			// decoded line are skipped.
			for(iter_address = curr_func_start; iter_address < curr_func_start + curr_func_size; iter_address += 4) {
				if(decoded_lines.getKey(iter_address) == null)
					continue;
				if(decoded_lines.getKey(iter_address).line_num != curr_line_num) {
					temp_breakpoints.add(breakpoints.addBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, BigInteger.valueOf(iter_address)));
				}
			}
			// The return-address breakpoint catches a return from the function before any other
			// line is reached.
			temp_breakpoints.add(breakpoints.addBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, registers.getValue(registers.getReturnAddressID())));
		} catch(BreakpointAddressException e) {
			Logger.error("Unable to perform step over. Cannot create temporary breakpoint. (" + e + ")");
			return false;
		} catch(DebuggerException e) {
			Logger.error("Unable to perform step over. cannot add temporary breakpoint or possibly continue execution. (" + e + ")");
			return false;
		}

		// The copy takes all the continue-loop updates; the original object is only refreshed once
		// after cleanup.
		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		// Store original stack pointer value then repeat continue action until the stack pointer
		// is no longer below it, an error occurs or a user breakpoint is hit
		Boolean continue_err = false;
		Boolean user_breakpoint_hit = false;
		BigInteger originalStackPointerValue = registers.getValue(registers.getStackPointerID());
		BigInteger newStackPointer;
		do {
			// The Boolean argument to continueAction is a copied reference, so an assignment
			// inside it never reaches this local. A user breakpoint hit comes back through the
			// userBreakpointHit field instead, which is reset before each call and read right
			// after.
			userBreakpointHit = false;
			continue_err = continueAction(false, user_breakpoint_hit);
			user_breakpoint_hit = userBreakpointHit;
			newStackPointer = registers.getValue(registers.getStackPointerID());
		} while (!continue_err && newStackPointer.compareTo(originalStackPointerValue) < 0 && !user_breakpoint_hit);

		// All removals share one try, so the first failure skips removing the temporary
		// breakpoints after it.
		try {
			for(Breakpoint iter_breakpoint : temp_breakpoints)
				breakpoints.removeBreakpoint(iter_breakpoint);
		} catch(DebuggerException ex) {
			Logger.error("Some temporary breakpoints used in Step Over were unable to be removed! (" + ex + ")");
		}

		registers = origRegisters;
		registers.refreshAllValues(true);
		return true;
	}
		
	@Override
	public void stepOutExec() throws DebuggerException {
		if(sourceCode == null) {
			Logger.error("Unable to perform step out. Could not find objdump content.");
			return;
		}
		
		BigInteger curr_addr = registers.getValue(registers.getProgramCounterID());
		String funcName = sourceCode.getFunctionNameFromAddress(curr_addr);
		// The null and empty checks keep equals from running on a null function name; only a PC
		// inside "main" is refused.
		if(funcName != null && !funcName.isEmpty() && funcName.equals("main")) {
			Logger.error("Unable to perform step out. Cannot step out of the main function.");
			return;
		}
		
		onStepOutStart();
		
		// Create a copy of the registers so that one won't have to
		// continuously request register and flag values from the debugger
		Registers orig_registers = registers;
		registers = createRegisters();
		registers.copyRegisters(orig_registers);
		
		// Create a breakpoint at the return address, then use the continue action
		Breakpoint return_breakpoint = null;
		try {
			// The temporary breakpoint goes at the value of the return address register at the
			// moment of the request.
			return_breakpoint = breakpoints.addBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, registers.getValue(registers.getReturnAddressID()));
		} catch(Exception e) {
			// We don't care if there's an exception because if there is one at this point then it is an invalid return address (0x0), for example
		}
		
		// Perform a single step. If it returns false, then continue
		if (Boolean.FALSE.equals(singleStepAction(false)))
			continueAction(false, null);
		
		// We're calling this even if our return breakpoint was never created to not have duplicate code, and exceptions are
		// ignored because a non-existent breakpoint shouldn't be terminating
		try {
			// removeBreakpoint may receive null when creating the breakpoint failed; every
			// exception from it is ignored.
			breakpoints.removeBreakpoint(return_breakpoint);
		} catch(Exception e) { }
		
		registers = orig_registers;
		registers.refreshAllValues(true);
		onStepOutEnd();
	}

	@Override
	public void continueExec() throws DebuggerException {
		onContinueStart();
		// The returned flag tells onContinueEnd whether execution stopped because stopExec was
		// called.
		boolean cachedForcedHalt = continueAction(true, null);
		onContinueEnd(cachedForcedHalt);
	}

	/**
	 * @param updateUI Whether or not to update the UI of the active editor.
	 * @param user_breakpoint_hit If this is not null then the caller is Step Over.
	 * 		The boolean specifies whether a user-set breakpoint was hit, but this
	 * 		will only be used when temporary breakpoints are set by Step Over.
	 * @return Returns true if a forced halt occurred, false otherwise.
	 */
	protected boolean continueAction(boolean updateUI, Boolean user_breakpoint_hit) throws DebuggerException {
		// Continue is emulated by single-stepping, one 's' round trip per instruction. This lets
		// the code test breakpoints and conditions in this program after each step.
		Registers origRegisters = registers;
		// Create a copy of the registers so that one won't have to
		// continuously request register and flag values from the debugger
		registers = createRegisters();
		registers.copyRegisters(origRegisters);
		
		try {
			boolean done = false;
			while (!done) {
				String response = gdbConn.sendCommand("s");
	
				// On a disconnect, this returns true at once: the finally still restores the
				// registers, but the refresh and the forcedHalt reset below are skipped.
				if (forcedDisconnect) {
					forcedDisconnect = false;
					return true;
				}
	
				StopReplyPacketType type = parseStopReplyPacketType(response);
				switch (type) {
					case STOP:
						// Extract register values from response packet
						BigInteger[] regValues = extractStopReplyRegisterValues(response);
						if (regValues != null) {
							((GDBRegisters) registers).updateAllValues(regValues, updateUI);
							// The expression evaluator gets each step's values before
							// testBreakpoints runs, so breakpoint conditions are evaluated against
							// the current step.
							expressionEvaluator.updateRegisterValues(registers);
							expressionEvaluator.refreshValues();
							
							BigInteger curPC = registers.getValue(registers.getProgramCounterID());
							String curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

							// A forced halt is checked before breakpoints, so a stop request ends
							// the loop even when the PC sits on a breakpoint; continue then
							// re-tests the loop with done already true.
							if (forcedHalt) {
								Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPC);
								done = true;
								continue;
							}
							
							for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints()) {
								// A halting hit sets done, but the remaining results are still
								// logged, so several breakpoints at one PC each produce a BREAK
								// line.
								if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
									// Every pass stops after one step, so a stop with no hit is no
									// break: stepping goes on.
									continue;
								} else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
									Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
									String conditionStr = breakpointCondition.getSingleLineExpressionString();
									if(updateUI)
										Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " + breakpointTestResult.breakpoint.getType().toString() + 
											" hit at " + curPCStr
												+ (conditionStr.length() > 0 ? (" (Condition '" + conditionStr + "' met.)") : "")
											);
									done = true;
									// This assigns only the local copy of the parameter; the
									// caller sees nothing from it.
									user_breakpoint_hit = true;
									BreakpointTypes hitType = breakpointTestResult.breakpoint.getType();
									// Temporary and subprogram breakpoints end this loop without
									// setting the field. For example, a step-over temporary
									// breakpoint reached deeper in the stack leaves
									// userBreakpointHit false, so stepOverAction keeps continuing.
									if (hitType != BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT && hitType != BreakpointTypes.TYPE_SUBPROGRAM_ENTRY_BREAKPOINT && hitType != BreakpointTypes.TYPE_SUBPROGRAM_RETURN_BREAKPOINT)
										userBreakpointHit = true;
								}
							}
						} else {
							if(updateUI)
								Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
							done = true;
						}
						
						break;
					case EXITED:
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
						done = true;
						break;
					case TERMINATED:
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
						done = true;
						break;
					case UNKNOWN:
						if (!forcedHalt)
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
						
						done = true;
						break;
				}
			}
		} finally {
			// The original registers come back even if a packet or breakpoint test throws, so the
			// shared field never stays pointed at the copy.
			registers = origRegisters;
		}
		
		// The original object had no updates during the loop, so it is refreshed from the target
		// once here.
		registers.refreshAllValues(updateUI);
		
		// The flag is read and cleared together, so the next command starts without a stale halt
		// request.
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		
		return cachedForcedHalt;
	}
	
	@Override
	public void runUntilExec(Expression haltCondition) throws DebuggerException {
		onContinueStart();
		
		// Same stepping loop as continueAction, but the halt condition is tested after every stop.
		// The order is forced halt first, then the condition, then breakpoints, so only one of
		// them is reported per stop.
		Registers origRegisters = registers;
		// Create a copy of the registers so that one won't have to
		// continuously request register and flag values from the debugger
		registers = createRegisters();
		registers.copyRegisters(origRegisters);
				
		try {
			boolean done = false;
			while (!done) {
				String response = gdbConn.sendCommand("s");
	
				// A disconnect still closes the continue bracket with a forced-halt result before
				// returning.
				if (forcedDisconnect) {
					forcedDisconnect = false;
					onContinueEnd(true);
					return;
				}
	
				StopReplyPacketType type = parseStopReplyPacketType(response);
				switch (type) {
					case STOP:
						// Extract register values from response packet
						BigInteger[] regValues = extractStopReplyRegisterValues(response);
						if (regValues != null) {
							((GDBRegisters) registers).updateAllValues(regValues);
							expressionEvaluator.updateRegisterValues(registers);
							expressionEvaluator.refreshValues();
							
							BigInteger curPC = registers.getValue(registers.getProgramCounterID());
							String curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

							if (forcedHalt) {
								Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
								done = true;
							} else if (haltCondition.evaluateCondition()) {
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (Run until condition '" + haltCondition.getSingleLineExpressionString() + "' met.)");
								done = true;
							} else {
								for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints()) {
									if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
										Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
										String conditionStr = breakpointCondition.getSingleLineExpressionString();
										
										Logger.log(DebuggerOutput.BREAKPOINT,
												"BREAK: " + breakpointTestResult.breakpoint.getType().toString() + 
													" hit at " + curPCStr
														+ (conditionStr.length() > 0 ? (" (Condition '" + conditionStr + "' met.)") : "")
												);
										done = true;
									}
								}
							}
						} else {
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
							done = true;
						}
						
						break;
					case EXITED:
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
						done = true;
						break;
					case TERMINATED:
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
						done = true;
						break;
					case UNKNOWN:
						if (!forcedHalt)
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
						
						done = true;
						break;
				}
			}
		} finally {
			registers = origRegisters;
		}
		
		// Always refreshes with the default UI behavior, because this command has no UI flag.
		registers.refreshAllValues();
		
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;

		onContinueEnd(cachedForcedHalt);
	}

	@Override
	public void stopExec() throws DebuggerException {
		// The flag is set before the interrupt is sent, so the loop that reads the resulting reply
		// treats it as a requested halt and does not log an UNKNOWN reply as an error.
		forcedHalt = true;
		gdbConn.sendCtrlC();
	}
	
	protected boolean createConnection(int tcpOffset) {
		// Only one connection may exist. gdbConn is assigned before connecting, so a failed
		// connect still leaves it set, and disconnectConnection must run before another attempt.
		if (gdbConn == null) {
			gdbConn = new Connection();
			return gdbConn.connect(tcpOffset);
		}
		
		throw new IllegalStateException("GDB connection already exists.");
	}
	
	protected boolean createConnection(String hostName, int tcpPortNum) {
		// Same rule as the offset overload: a second call without disconnecting throws
		// IllegalStateException.
		if (gdbConn == null) {
			gdbConn = new Connection();
			return gdbConn.connect(hostName, tcpPortNum);
		}
		
		throw new IllegalStateException("GDB connection already exists.");
	}
	
	protected void disconnectConnection() {
		gdbConn.disconnect();
		// Clearing the field allows a new connection and makes readMemoryValues return unmapped
		// values instead of sending packets.
		gdbConn = null;
	}
	
	/**
	 * Reply kinds are chosen only by the first character of the packet.
	 */
	protected static enum StopReplyPacketType {
		STOP, // e.g. 'T'
		EXITED, // e.g. 'W'
		TERMINATED, // e.g. 'X'
		UNKNOWN
	};
	
	protected StopReplyPacketType parseStopReplyPacketType(String response) {
		// Null, empty, or any other leading character gives UNKNOWN; for example, a short "S05"
		// stop reply is classed as UNKNOWN.
		if (response != null && response.length() > 0) {
			switch (response.charAt(0)) {
				case 'T':
					return StopReplyPacketType.STOP;
				case 'W':
					return StopReplyPacketType.EXITED;
				case 'X':
					return StopReplyPacketType.TERMINATED;
			}
		}
		
		return StopReplyPacketType.UNKNOWN;
	}
	
	/** Parse a stop reply packet for register values. */
	protected BigInteger[] extractStopReplyRegisterValues(String response) {
		// The header is the 'T' plus a two-character signal code, so anything shorter cannot hold
		// register pairs.
		if (response.length() < 3) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Invalid stop reply response string - insufficient length (check GDB log).");
			return null;
		}
		
		String head = response.substring(0, 3);
		if (head.charAt(0) != 'T') {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Invalid stop reply register response string - unrecognized header (check GDB log).");
			return null;
		}
		
		// Registers missing from the packet keep null entries in this array.
		BigInteger[] regValues = new BigInteger[registers.getCount()];

		final boolean isLittleEndian = Globals.gProject.arch.getEndianness() == Endianness.LITTLE;
		final int PC = getRegisters().getProgramCounterID();

		// The rest of the packet is "n:r;" pairs split on both separators, so tokens alternate
		// between an ID and a value. For example, "T0510:0a;" yields the ID "10" (register 16) and
		// the value "0a".
		StringTokenizer tokens = new StringTokenizer(response.substring(3), ":;");

		while (tokens.hasMoreTokens()) {
			String n, r;
			
			// Get token representing register ID and register value (raw byte values)
			try {
				n = tokens.nextToken();
				r = tokens.nextToken();
			} catch (NoSuchElementException e) {
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Mismatched name-value pairs in stop reply register response string. See GDB log for more details. (" + e + ")");
				return null;
			}
			
			// Try retrieving register ID
			int regId;
			try {
				regId = Util.hexToInt(n);
			} catch (NumberFormatException e) {
				// An ID that hexToInt rejects, such as a named field, is skipped together with its
				// value, which was already consumed.
				continue;
			}
			
			// IDs beyond this architecture's register count are ignored, not rejected.
			if (regId >= registers.getCount())
				continue;
			
			// Parse and translate register value to little endian if necessary
			try {
				regValues[regId] = Globals.gProject.arch.convertStringToRegisterValue(r, NumberFormat.UNSIGNED_HEXADECIMAL);
				if (isLittleEndian)
					regValues[regId] = Globals.gProject.arch.flipRegisterValueBytes(regValues[regId]);
				if (regId == PC)
					regValues[regId] = modifyPCValue(regValues[regId]);
			} catch (NumberFormatException e) {
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Stop reply packet has malformed register value. See GDB log for more details. (" + e + ")");
				return null;
			}
		}
		
		return regValues;
	}
	
	@Override
	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize) throws DebuggerException {
		StringBuilder cmdString = new StringBuilder("M");
		String addrStr = Globals.gProject.arch.convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		cmdString.append(addrStr);
		cmdString.append(",");
		// The length field is a byte count: 3 values of 2 bytes give length 6 and 12 hex data
		// characters.
		cmdString.append(Util.intToHex(values.length * valueByteSize, 0));
		cmdString.append(":");
		
		final boolean littleEndian = Globals.gProject.arch.getEndianness() == Endianness.LITTLE;
		for (int i = 0; i < values.length; ++i) {
			BigInteger value = values[i];
			// Each value is flipped within its own byte size, so values of 1 byte are unchanged.
			if (littleEndian)
				value = Util.flipBytes(value, valueByteSize);

			cmdString.append(Util.convertToString(value, valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, false));
		}
		
		String response = gdbConn.sendCommand(cmdString.toString());
		// Only the exact reply "OK" counts as success; an error code or an empty reply throws.
		if (response == null || !response.equals("OK"))
			throw new DebuggerException("Could not write memory values starting @ " + addrStr + ". See GDB log for more details.");
	}

	@Override
	public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException {
		StringBuilder cmdString = new StringBuilder("m");
		String addrStr = Globals.gProject.arch.convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		cmdString.append(addrStr);
		cmdString.append(",");
		cmdString.append(Util.intToHex(numValues * valueByteSize, 0));
		
		BigInteger[] values = new BigInteger[numValues];
		
		if (gdbConn != null) {
			String response = gdbConn.sendCommand(cmdString.toString());
			if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
				throw new DebuggerException("Could not read memory values starting @ " + addrStr + ". See GDB log for more details.");
			
			final boolean littleEndian = Globals.gProject.arch.getEndianness() == Endianness.LITTLE;
			
			// Each value takes valueByteSize*2 hex characters. For example, 4 values of 4 bytes
			// need 32 characters; a 24-character reply fills the first three values and marks the
			// fourth as INVALID_VALUE.
			for (int i = 0, responseIndex = 0; i < values.length; ++i, responseIndex += valueByteSize * 2) {
				int endResponseIndex = responseIndex + valueByteSize * 2;
				if (endResponseIndex <= response.length()) {
					values[i] = Util.convertFromString(response.substring(responseIndex, endResponseIndex), valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL);
					if (littleEndian)
						values[i] = Util.flipBytes(values[i], valueByteSize);
				} else {
					values[i] = Memory.INVALID_VALUE;
				}
			}
		} else {
			// No connection - allocate values with predefined unmapped memory constant value
			for (int i = 0; i < values.length; ++i)
				values[i] = Memory.UNMAPPED_VALUE;
		}
		
		return values;
	}
	
	/**
	 * Enable and disable both return true without sending when another breakpoint type shares the
	 * address, so the target keeps whatever the other entry set.
	 */
	@Override
	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException {
		// Nothing to send if a breakpoint of another type already exists at the same address
		for (BreakpointTypes type_iter : BreakpointTypes.values())
			if (type_iter != breakpoint.getType() && breakpoints.getBreakpoint(type_iter, breakpoint.getAddress()) != null)
				return true;
		
		String addressStr = Globals.gProject.arch.convertMemoryAddressValueToString(breakpoint.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		
		String cmd;
		switch (breakpoint.getType()) {
			case TYPE_INSTRUCTION_BREAKPOINT:
			case TYPE_SOURCE_BREAKPOINT:
			case TYPE_SUBPROGRAM_ENTRY_BREAKPOINT:
			case TYPE_SUBPROGRAM_RETURN_BREAKPOINT:
			case TYPE_TEMP_INSTRUCTION_BREAKPOINT:
				// All instruction-style types use kind 1, a hardware breakpoint in the protocol,
				// with the instruction size as the length; for example, enabling gives
				// "Z1,<address>,4" when instructions are 4 bytes.
				cmd = (enabled ? "Z" : "z") + "1," + addressStr + "," + Globals.gProject.arch.getInstructionSize();
				break;
			case TYPE_WRITE_WATCHPOINT:
				// Watchpoints use kinds 2 (write), 3 (read) and 4 (access), each covering one
				// memory word.
				cmd = (enabled ? "Z" : "z") + "2," + addressStr + "," + Globals.gProject.arch.getMemoryWordSize();
				break;
			case TYPE_READ_WATCHPOINT:
				cmd = (enabled ? "Z" : "z") + "3," + addressStr + "," + Globals.gProject.arch.getMemoryWordSize();
				break;
			case TYPE_ACCESS_WATCHPOINT:
				cmd = (enabled ? "Z" : "z") + "4," + addressStr + "," + Globals.gProject.arch.getMemoryWordSize();
				break;
			default:
				throw new UnsupportedOperationException("Unrecognized breakpoint type.");
		}
		
		String response = gdbConn.sendCommand(cmd);
		
		// An empty reply, which means the target does not support the packet, returns false just
		// like an error code does.
		return response != null && response.equals("OK");
	}
	
	@Override
	public BreakpointTypes[] getBreakpointTypes() {
		return BREAKPOINT_TYPES;
	}
	
	@Override
	public String getBreakpointTypeName(BreakpointTypes type) {
		return type.toString();
	}
	
	/**
	 * The same object returned by getConnection; it is null whenever no connection is open.
	 */
	public Connection gdbConn;
	
	/**
	 * Set by stopExec and cleared by whichever loop handles the next reply.
	 */
	protected boolean forcedHalt;
	/**
	 * Set by endSession and cleared by the first stepping loop that reads a reply afterwards.
	 */
	protected boolean forcedDisconnect;
	/**
	 * Written after each single step; stepIntoAction reads it to stop looping.
	 */
	private boolean lastStepEndedRun;
	/**
	 * Carries the user-breakpoint result out of continueAction, because its Boolean parameter
	 * cannot.
	 */
	protected boolean userBreakpointHit;
	protected int endSessionRetryCount;
	/**
	 * Static and not final, so every instance shares one limit, and it can be changed at runtime.
	 */
	protected static int MAX_END_SESSION_RETRY_COUNT = 20;
	
	/**
	 * Taken from the host when the object is created; the constructor replaces a negative value.
	 */
	protected int basePortNumber = Globals.gHost.getBaseDebuggerPortNumber();

	/**
	 * matches() needs the whole reply to fit, so "E01" and "" count as errors, while "E1" and
	 * "E012" do not.
	 */
	public static final Pattern GDB_RESPONSE_ERROR_PATTERN = Pattern.compile("(?:E[0-9A-Fa-f]{2})|");
	public static final BreakpointTypes[] BREAKPOINT_TYPES = BreakpointTypes.values();
}
