package monitor.architecture.nios2.debugger.gdb;

import java.awt.Color;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.logging.Level;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.architecture.nios2.debugger.trace.NTrace;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramTypeNone;
import monitor.systeminfo.NiosIIProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemIDComponent;

public abstract class NGDBDebuggerOld extends GDBDebugger {

    protected Process gdbProc;

    /**
     * Color used when logging nios2-gdb-server output.
     */
    public static final Color PROG_OUTPUT_COLOR = new Color(9,166,134);

    private boolean symbolsInitialized;
    private boolean sourceCodeInitialized;

    /**
     * Offset number to add to the base port number to get the actual port number
     * used to communicate with GDB.
     */
    protected int gdbConnectionPortOffset = Connection.detectAvailablePort(
            basePortNumber, basePortNumber + 1000);

    /**
     * Are we currently resetting the system? (Used internally to handle certain
     * cases differently.)
     */
    protected boolean resetting;

    /**
     * Start debugger session on the currently loaded program.
     * Debugger implementations should override this method with their code for
     * initializing the debugger. They should then call the same method of
     * this superclass to finish the initialization process.
     * @return Whether the initialization was successful.
     */
    @Override
    public boolean startSession() {
      //////////////////////////////////////////////////////////////////////////////////////////////
      // Create GDB connection.
      //////////////////////////////////////////////////////////////////////////////////////////////

      boolean gdbInitResult = createConnection(gdbConnectionPortOffset);
      if(!gdbInitResult)
        return false;

      //////////////////////////////////////////////////////////////////////////////////////////////
      // Initialize debugger objects. For error handling, make sure to call the
      // disconnectConnection() method of the GDB debugger so that the socket
      // will be closed correctly. It may not be closed correctly if you don't
      // make this call and you try to start a new session without restarting
      // the Monitor.
      //////////////////////////////////////////////////////////////////////////////////////////////

      boolean initializationResult;
      // Need to see if this is an EDS/HBE project not to load symbols etc.
      Program program = Globals.gProject.program;

      // The program-less path and the connect-only path differ only in the last flag. A normal
      // program uses the default initialization.
      if(program!=null &&
         program.type instanceof ProgramTypeNone) // EDS/HBE project
        initializationResult = initDebuggerObjects(false, false, true, true, true, true,
          true, true, true, true);
      else if (isConnectOnly)
        initializationResult = initDebuggerObjects(false, false, true, true, true, true,
                true, true, true, false);
      else
        initializationResult = initDebuggerObjects();

      // The socket is released on failure, so a later session can bind the same port.
      if(!initializationResult)
      {
        disconnectConnection();
        setStatus("Init error");
        return false;
      }
      //////////////////////////////////////////////////////////////////////////////////////////////
      // Set final state.
      //////////////////////////////////////////////////////////////////////////////////////////////

      // When you set the state, if it is a stopped state (the equivalent of the
      // pause state in the Generic Pause State Machine), then the debugging
      // session is automatically set to 'ready', meaning the user can issue new
      // debugger commands via the UI. Thus, make sure all initialization
      // processes are complete before setting the state.
      setStatus("Paused");

      return super.startSession();
    }

    /**
     * Load the selected program into the system.
     * Debugger should override this method with their code for loading the
     * program into the system.
     * @param connectOnly if true, then will only connect without downloading
     * @return Whether the loading was successful.
     */
    @Override
    public boolean loadProgram(boolean connectOnly) {
      //////////////////////////////////////////////////////////////////////////////////////////////
      // Load SREC into system.
      //////////////////////////////////////////////////////////////////////////////////////////////
      isConnectOnly = connectOnly || Globals.gProject.program.type instanceof ProgramTypeNone;
      try {
        // Start 'nios2-gdb-server'.
        setStatus("Loading");
        NiosIIShell shell = NiosIIShell.getShell();
        new ArrayList<String>();
        // isConnectOnly must already be set at this point, because composeGDBExecCommand leaves
        // out the SREC path when it is true.
        shell.executeCommand(composeGDBExecCommand(), null);
        String msg = "";
        String line;
        boolean success = false;
        boolean verifyFailed = false;
        // hps connection failed
        boolean hpsLoadFailed = false;
        // Server output is read until the end-of-output marker line or end of stream. The first
        // success marker ends the read. The connect-only pause markers count only when
        // isConnectOnly is true. Verify and HPS failures are only recorded, and they change
        // nothing but the messages shown when no success marker appears.
        while ((line = shell.stdOut.readLine()) != null &&
          !line.startsWith("Intel AMP end of output"))
        {
          if (msg.length() > 0)
            msg += "\n";
          msg += line;
          if (line.startsWith("Starting GDB Server."))
          {
            success = true;
            break;
          }
          else if(line.startsWith("Verified OK")) {
             success = true;
            break;
          }
          else if(isConnectOnly && line.startsWith(GDB_RESET_PAUSE_PREFIX + "OK")) {
            success = true;
            break;
          }
          else if(isConnectOnly && line.startsWith("Processor is already paused")) {
            success = true;
            break;
          }
          else if(isConnectOnly && line.startsWith("Pausing target processor: OK")) {
            success = true;
            break;
          }
          else if(line.startsWith("Verify failed")) {
            verifyFailed = true;
          }
          else if(line.startsWith("Error: System Power") ||
                  line.startsWith("Error: Debug Power") ||
                  line.startsWith("Error: Quartus II 64-Bit Programmer was unsuccessful")) {
            hpsLoadFailed = true;
          }
        }
        if(success)
        {
          Logger.log(DebuggerOutput.INFO, msg, PROG_OUTPUT_COLOR);
          setStatus("Loaded");
          return true;
        }
        else
        {
          Logger.error(msg);
          // verify has failed
          if(verifyFailed) {
            Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
            Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
            Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
            Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
          }
          if(hpsLoadFailed) {
            Logger.error("Loading failed. Please configure the HPS by selecting");
            Logger.error("\"Actions\" -> \"Configure HPS...\" then try again.");
          }
          setStatus("Error");
          return false;
        }
      }
      // Error starting GDB debugger server. Clean up and return.
      catch(IOException e) {
        Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
        setStatus("Error");
        return false;
      }
    }

    @Override
    protected boolean continueAction(boolean updateUI, Boolean user_breakpoint_hit) throws DebuggerException {
      // Special handling for plain continue. This method uses step to step past
      // source and temporary breakpoint lines, then issues a real continue,
      // until no hits on previously detected source and temporary breakpoint lines.
      BigInteger curPC = registers.getValue(registers.getProgramCounterID());

      // Backup the current registers and allow a new set of values to be stored
      // in the registers. We want stepping past source and temporary breakpoints
      // to not update the UI.
      Registers origRegisters = registers;
      // Stepping and continuing below write into a scratch copy, not into the registers object the
      // UI holds. The finally block puts the original back, and it is then refreshed once at the
      // end.
      registers = createRegisters();
      registers.copyRegisters(origRegisters);
      try { // always do the finally
        boolean done = false;
        do {
          // If the PC already sits on a breakpoint of one of these five types, one instruction is
          // stepped first. Otherwise "c" would stop again straight away on the same address. Only
          // the exit, termination and unknown replies of the step are reported.
          if(breakpoints.hasBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, curPC)
              || breakpoints.hasBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, curPC)
              || breakpoints.hasBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, curPC)
              || breakpoints.hasBreakpoint(BreakpointTypes.TYPE_SUBPROGRAM_ENTRY_BREAKPOINT, curPC)
              || breakpoints.hasBreakpoint(BreakpointTypes.TYPE_SUBPROGRAM_RETURN_BREAKPOINT, curPC)) {
            String response = gdbConn.sendCommand("s");
            StopReplyPacketType type = parseStopReplyPacketType(response);
            switch(type) {
              case EXITED :
                Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has exited.");
                break;
              case TERMINATED :
                Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has terminated.");
                break;
              case UNKNOWN :
                if(!forcedHalt) { // this is just an artifact of the requestStopExec implementation
                  Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
                }
                // The array is sized exactly to the entries filled below: 8 fixed entries, plus 1
                // for the SREC path unless connecting only, plus 3 for the SystemID options. For
                // example, a full load with a SystemID gives 12 entries, and a connect-only
                // session without one gives 8. Keep this count in step with every args[index++]
                // below.
                break;
            }
          }

          String response = gdbConn.sendCommand("c");
          // resetSystem sets forcedDisconnect before calling stopExec, so a stop here is a reset
          // rather than a user halt. The flag is cleared and the reply is not parsed. Returning
          // here still restores the registers through finally, but it skips the refresh and the
          // forcedHalt reset at the end.
          if(forcedDisconnect) { // handle forced disconnect (reset)
            forcedDisconnect = false;
            return true;
          }
          StopReplyPacketType type = parseStopReplyPacketType(response);
          switch(type) {
            case STOP :
              BigInteger[] regValues = extractStopReplyRegisterValues(response);
              // A reply without register values ends the continue loop with an error, and the
              // registers are not updated.
              if(regValues != null) {
                ((NGDBRegisters)registers).updateAllValues(regValues, updateUI);
                // Important: Need to update the values of all registers referenced
                // in the expression evaluator. Otherwise, if a breakpoint condition
                // refers to a register, the condition will be tested based on the
                // value in the expression evaluator, not on the current value.
                expressionEvaluator.updateRegisterValues(registers);
                expressionEvaluator.refreshValues();
                curPC = registers.getValue(registers.getProgramCounterID());
                String curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(
                  curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

                // The target may have been halted via requestStopExec (forcedHalt is
                // now true) just as it hit a breakpoint. The user halt takes
                // precedence: stop here and report the halt instead of examining
                // the breakpoint hits below.
                if(forcedHalt) {
                  Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
                  done = true;
                  break;
                }

                // Handle breakpoint hits
                for(Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints()) {
                  // If there was at least one breakpoint hit which turned out to be
                  // source breakpoint which requires the program to be halted, then
                  // we are done executing. In this situation, we do not perform
                  // another continue until we have reached an instruction to
                  // continue from.
                  if(breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
                    // The target stopped, but no registered breakpoint matched. The instruction at
                    // the PC decides whether this is reported as a software break or as a
                    // watchpoint hit. Either way execution stops.
                    Instruction instr;
                    try {
                      instr = disassembler.disassemble(curPC);
                    }
                    // The program will never undergo an instruction miss in the course
                    // of continue failing because it executed at an address which did
                    // not have a valid instruction. Thus, a instruction address exception
                    // is not possible here, and we handle it as a runtime exception.
                    catch(InstructionAddressException e) {
                      throw new RuntimeException(e);
                    }
                    // The program will never undergo an instruction miss in the course
                    // of continue failing because it executed at an address which did
                    // not have a valid instruction. Thus, a memory address exception
                    // is not possible here, and we handle it as a runtime exception.
                    catch(MemoryAddressException e) {
                      throw new RuntimeException(e);
                    }
                    // Only an R-type instruction with opcode extension 52 is reported as a
                    // software break.
                    if(instr instanceof RType && ((RType)instr).getOpCodeExtId() == 52) {
                      if(updateUI)
                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software break at " + curPCStr);
                    }  else {
                      if(updateUI)
                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: TYPE_WATCHPOINT hit at " + curPCStr);
                    }
                    done = true;
                  }
                  else if(breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
                    // Entry and return breakpoints only push or pop the register frame and leave
                    // done false. The loop therefore issues another continue and does not stop at
                    // them.
                    Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
                    String conditionStr = breakpointCondition.getSingleLineExpressionString();
                    // Check if it is a call to a subprogram.
                    if(breakpointTestResult.breakpoint.getType() == BreakpointTypes.TYPE_SUBPROGRAM_ENTRY_BREAKPOINT) {
                      // Note that we do not currently use the UI update flag from continueAction when dealing
                      // with source breakpoint markers (entry and exit breakpoints). This is because we do
                      // not have a means for updating the source line display unless we perform a full UI
                      // update.
                      // A new stack frame has entered and a new set of register variables needs to
                      // be displayed. Push a copy of the registers onto the stack.
                      pushRegisters();
                    }
                    // Check if it is a return from a subprogram.
                    else if(breakpointTestResult.breakpoint.getType() == BreakpointTypes.TYPE_SUBPROGRAM_RETURN_BREAKPOINT) {
                      // Note that we do not currently use the UI update flag from continueAction when dealing
                      // with source breakpoint markers (entry and exit breakpoints). This is because we do
                      // not have a means for updating the source line display unless we perform a full UI
                      // update.
                      // A stack frame has finished executing and we now return to the old one, so a different
                      // set of register variables will be displayed. Pop off the registers variable for the most
                      // recent stack frame pushed (which is being exited).
                      popRegisters();
                    }
                    // Temporary breakpoints do not require a UI update.
                    else if(breakpointTestResult.breakpoint.getType() == BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT)
                      done = true;

                    // Finally, handle breakpoint-specific UI updates for any breakpoint which requires the program
                    // to be halted (source and temporary breakpoints do not generate breakpoint hit messages, the
                    // Instruction, Watchpoint and Hardware breakpoints do, so print this now if necessary).
                    else if(breakpointTestResult.breakpoint.getType() != BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT) {
                      if(updateUI)
                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " + breakpointTestResult.breakpoint.getType().toString()
                          + " hit at " + curPCStr +
                          (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));

                      // Indicate that at least one breakpoint requiring a halt has been hit.
                      done = true;
                      user_breakpoint_hit=true;
                    }
                  }
                }
              }
              else {
                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
                done = true;
              }
              break;
            case EXITED :
              Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
              done = true;
              break;
            case TERMINATED :
              Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
              done = true;
              break;
            case UNKNOWN :
              if(!forcedHalt) { // this is just an artifact of the requestStopExec implementation
                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
              }
              done = true;
              break;
          }
        } while(!done);
      }
      // Restore the original registers, and update the UI with the values of the
      // new registers from the continue operation we performed.
      finally {
        registers = origRegisters;
      }
      registers.refreshAllValues(updateUI);

      // Return the flag indicating whether the program was forced to stop.
      boolean cachedForcedHalt = forcedHalt;
      forcedHalt = false;
      return cachedForcedHalt;
    }

    /**
     * Reset the system.
     * Note that this method will pause the processor.
     * @return whether the system was successfully reset
     */
    @Override
    public boolean resetSystem() {
      // This must be set before initDebuggerObjects runs, so initSymbols and initSourceCode skip
      // their "reusing" messages during a reset.
      resetting = true;

      /////////////////////////////////////////////////////////////////////////////////////////////
      // if there are debug actions in progress, stop the execution and wait for
      // the debug actions thread to complete it's operations.
      /////////////////////////////////////////////////////////////////////////////////////////////

      if(areDebugActionsInProgress()) {
        try {
          forcedDisconnect = true; // tell continueAction that this is a reset and not a real forced halt
          stopExec();
        } catch (DebuggerException ex) {
          Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop execution.");
        }
        // Waits in 100 ms steps until the debug actions thread has finished. Interrupts are
        // ignored, so the wait ends only when no actions are in progress.
        while(areDebugActionsInProgress()) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {}
        }
      }

      /////////////////////////////////////////////////////////////////////////////////////////////
      // Disconnect debugger. Stop the terminal.
      /////////////////////////////////////////////////////////////////////////////////////////////

      disconnectConnection();
      Globals.gDebuggingSessionManager.getDebugger().getTerminal().stop();

      //////////////////////////////////////////////////////////////////////////////////////////////
      // Download SREC into system.
      //////////////////////////////////////////////////////////////////////////////////////////////

      try {
        setStatus("Resetting");
        // Start 'nios2-gdb-server' with the '-r' option.
        NiosIIShell shell = NiosIIShell.getShell();
        shell.executeCommand(composeGDBResetExecCommand(), true);
        String msg = "";
        String line;
        boolean resetFailed = false;
        while ((line = shell.stdOut.readLine()) != null &&
          !line.equalsIgnoreCase("Intel AMP end of output")) {
          if(msg.length() > 0)
            msg += "\n";
          msg += line;
          if(line.startsWith(GDB_RESET_PAUSE_PREFIX)) {
            resetFailed = !line.substring(GDB_RESET_PAUSE_PREFIX.length()).startsWith("OK");
          }
          else if(line.startsWith("Downloaded")) {
            break;
          }
        }
        // A null line means the output ended before a "Downloaded" line arrived, and the reset
        // counts as failed. Stopping at the end-of-output marker counts as success. A failed
        // reset-and-pause also counts as failed.
        if(line == null || resetFailed) { // end of the output stream, or reset and pause failed
          Logger.error(msg);
          setStatus("Error");
          resetting = false;
          return false;
        }
        Logger.log(DebuggerOutput.INFO, msg, PROG_OUTPUT_COLOR);
      }
      // Error starting GDB debugger server. Clean up and return.
      catch(Exception e) {
        Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
        setStatus("Error");
        resetting = false;
        return false;
      }

      //////////////////////////////////////////////////////////////////////////////////////////////
      // Recreate GDB connection.
      //////////////////////////////////////////////////////////////////////////////////////////////

      boolean gdbInitResult = createConnection(gdbConnectionPortOffset);
      if(!gdbInitResult) {
        resetting = false;
        return false;
      }

      /////////////////////////////////////////////////////////////////////////////////////////////
      // Initialize debugger objects.
      /////////////////////////////////////////////////////////////////////////////////////////////

      if(!initDebuggerObjects()) {
        disconnectConnection(); // in case the socket is still held open
        setStatus("Init error");
        return false;
      }

      // Breakpoints are told of the new session only after the debugger objects are recreated.
      Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().onSessionStart();

      /////////////////////////////////////////////////////////////////////////////////////////////
      // Set final state. See startSession() for an explanation of what
      // setting the state does. In this case it just updates the UI.
      resetting = false;
      /////////////////////////////////////////////////////////////////////////////////////////////

      setStatus("Paused");
      // The UI is notified only after the status is set to "Paused".
      onSystemReset(); // tell UI that the system has been reset
      Logger.log(DebuggerOutput.INFO, "System reset complete.");

      return true;

    }

    /**
     * Compose the Altera nios2-gdb-server command for starting the Nios II
     * GDB server and loading the program. Note the absence of the --stop option, which
     * causes the nios2-gdb-server program to wait for the GDB connection and
     * not automatically stop the program on start-up. If you put this option in,
     * then nios2-gdb-server will stop the program and the Nios II IDE startup
     * files will be inserted. This is UI stuff that we don't want.
     * @return the command
     */
    protected String[] composeGDBExecCommand()
    {
      String extension = "";
      if(Globals.gHost.osName.contains("windows"))
        extension = ".exe";
      // If there is exactly one systemID component and we have a SystemID
      // component interface connection set, then pass the SystemID information to
      // the GDB server. Otherwise we must skip the SystemID check because we
      // don't know what to pass to the GDB server. We can't just pass dummy
      // values because id, timestamp and sysid_addr must match exactly or GDB
      // will give us an error message. If there are no systemID components then
      // we do not have to pass the SystemID information.
      BigInteger sysIdBaseAddress = null;
      String sysIdId = null;
      String sysIdTimestamp = null;
      boolean hasSysId = false;
      ArrayList<SystemIDComponent> systemIDComponents =
        Globals.gProject.system.systemInfo.getSystemIDComponents();
      // With more than one SystemID component the check is skipped after logging an error. With
      // none it is skipped silently. With exactly one, a SystemID connection on the CPU is also
      // required before the three options are added.
      if(systemIDComponents.size() > 1) { // can't handle multiple SystemID component case, so do not open valid interface connection
        Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Incorrect number of system ID components. There are " + systemIDComponents.size() +
          " system ID components, but there can only be one. Ignoring system ID components.");
      }
      else if(!systemIDComponents.isEmpty()) { // there are systemID components
        SystemComponentInterfaceConnection systemIDConnection = Globals.gProject.system.cpu.getSysIDConnection(); // get the connection
        if(systemIDConnection != null) { // if there was a connection, get the necessary information
          SystemIDComponent systemIDComponent = (SystemIDComponent)systemIDConnection.getSlaveInterface().getComponent();
          sysIdBaseAddress = BigInteger.valueOf(systemIDConnection.getBaseAddress());
          sysIdId = systemIDComponent.getID();

          sysIdTimestamp = systemIDComponent.getTimestamp();
          hasSysId = true;
        }
        // Without an interface connection nothing is passed to the nios2-gdb-server.
      }
      String[] args = new String[8+(isConnectOnly?0:1) + (hasSysId ? 3 : 0)];
      int index = 0;
      args[index++] = "nios2-gdb-server" + extension;
      args[index++] = "-r"; // reset SoPC Builder-generated hardware configuration
      args[index++] = "-c";// -c, --cable=<cable>              Cable to use to connect to JTAG probe
      args[index++] = Globals.gProject.system.cableName;
      args[index++] = "--tcpport";
      args[index++] = String.valueOf(basePortNumber + gdbConnectionPortOffset);
      args[index++] = "--instance"; // instance<#> pick the Nth device (0-indexed) in the scan chain
      args[index++] = String.valueOf(Globals.gProject.system.cpu.getJTAGHubInstanceID());
      if(hasSysId) { // there is a valid system ID interface connection
  
        // The base address is passed as unsigned hexadecimal, and the id and timestamp are passed
        // as given. All three must match the hardware exactly, or the server reports an error.
        args[index++] = "--sidp=" + Globals.gProject.arch.convertMemoryAddressValueToString(sysIdBaseAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
        args[index++] = "--id=" + sysIdId;
        args[index++] = "--timestamp=" + sysIdTimestamp;
      }
      String srecName = Globals.gProject.program.type.getSRECFilePath();
      if (!isConnectOnly)
        args[index++] = srecName;
      return args;
    }

    /**
     * Compose the Altera nios2-gdb-server command for resetting the Nios II
     * system. The main difference between this command and the GDB exec command
     * is that it contains the '--no-verify' option.
     * @return the command
     */
    protected String[] composeGDBResetExecCommand() {
      String extension = "";
      if(Globals.gHost.osName.contains("windows")) {
        extension = ".exe";
      }
      // This command is always 10 entries. It always includes the SREC path and --no-verify, and
      // it never passes SystemID options, whatever isConnectOnly is.
      return new String[] {"nios2-gdb-server" + extension,
        "-r", // reset SoPC Builder-generated hardware configuration
        "-c", Globals.gProject.system.cableName,
        "--tcpport", String.valueOf(basePortNumber + gdbConnectionPortOffset),
        "--no-verify",
        "--instance", String.valueOf(Globals.gProject.system.cpu.getJTAGHubInstanceID()),
        Globals.gProject.program.type.getSRECFilePath()};
    }

    /**
     * Instantiate a registers object for use by this debugger.
     * In order to allow for Arch-specific registers to be used with a debugger,
     * and for a design choice which allows debugger implementations to be
     * written with a minimal amount of custom code, an approach is taken
     * where the code for recording and retrieving the register values is
     * located inside a Register object, which the Debugger contains. There is
     * a single instance of a Registers object in the debugger, and all of the
     * debuggers generic register handling code deals exclusively with this
     * object when doing register operations.
     * @return the newly instantiated Registers object
     */
    @Override
    public Registers createRegisters() {
      return new NGDBRegisters(this);
    }

    /**
     * Instantiate a trace object for use by this debugger.
     * @return the trace object
     */
    @Override
    public Trace createTrace() {
      return new NTrace(this);
    }

    public static final String GDB_RESET_PAUSE_PREFIX = "Resetting and pausing target processor: ";

    /**
     * If symbols are not yet initialized then they will be initialized. Otherwise,
     * nothing will be done.
     * @return True for success. False for failure.
     */
    @Override
    protected boolean initSymbols() {
      // The flag is set only when loading succeeds, so a failed load is tried again later.
      if(!symbolsInitialized)
      {
        symbolsInitialized = super.initSymbols();
        return symbolsInitialized;
      }
      else if(!resetting)
      {
        Logger.log(monitor.architecture.generic.debugger.DebuggerOutput.INFO, "Reusing symbols from last session.");
        return true;
      }
      else // resetting
        return true; // do nothing
    }

    /**
     * If source lines are not yet initialized then they will be initialized. Otherwise,
     * nothing will be done.
     * @return True for success. False for failure.
     */
    @Override
    protected boolean initSourceCode() {
      // The same rule as initSymbols applies: the flag is set only when loading succeeds, and
      // later calls only log the message, or do nothing while resetting.
      if(!sourceCodeInitialized)
      {
        sourceCodeInitialized = super.initSourceCode();
        return sourceCodeInitialized;
      }
      else if(!resetting)
      {
        Logger.log(monitor.architecture.generic.debugger.DebuggerOutput.INFO, "Reusing source code from last session.");
        return true;
      }
      else // resetting
        return true; // do nothing
    }

    /**
     * Runs the halt make target for this processor's JTAG instance. It returns true only if a
     * paused message appears within about 10 seconds.
     */
    public static boolean haltProcessor(NiosIIProcessorComponent pc)
    {
      // retval is cleared after the read loop ends without success. A read error also clears it.
      boolean retval = true;
      boolean success = false;
      
      // Run the halt target for the processor's JTAG instance
      String downloadSystemMacro = Makefile.Macros.SYS_ARG_JTAG_INDEX + "=" + String.valueOf(pc.getJTAGHubInstanceID());
      NiosIIShell shell = Makefile.make(Makefile.Targets.HALT_NII, downloadSystemMacro);

      try
      {           
        String line;
        
        // timeout after 10 seconds
        long tStart = System.currentTimeMillis();


        while(true)
        {
          
          // 10000 ms after the start, reading stops whether or not a pause message has arrived.
          if(System.currentTimeMillis() > tStart + 10000)
          {
            Logger.info("Halting operation timed out while halting " + pc.getName());
            shell.shell.destroy();
            break;
          }

          if(!shell.stdOut.ready()) continue;
          
          // End of stream ends the wait early and counts as a failure.
          if((line = shell.stdOut.readLine()) == null)
            break;
          
          if(line.contains("Pausing target processor: OK") || line.contains("is already paused") || line.contains("target processor paused"))
          {
            Logger.info("Successfully halted " + pc.getName());
            success = true;
            break;
          }
        }        
        if(!success)
        {
          Logger.info("Failed to halt " + pc.getName());
          retval = false;
        }

        // Waits for the make process to exit before returning, including after a timeout.
        shell.shell.waitFor();  
      } catch (IOException ex) {
        retval = false;
        java.util.logging.Logger.getLogger(DebuggingSessionManager.class.getName()).log(Level.SEVERE, null, ex);
      } catch (InterruptedException ex) {
        java.util.logging.Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex);
      }
      return retval;
    } 
    
    public static final int DEFAULT_MAX_PORTS_PER_CABLE = 10;
}
