/*
 * Drives a GDB remote-protocol debugging session for an ARM A9 core whose GDB server is an
 * external tool launched through the host shell. Session start asks the server for its process ID,
 * and session end uses that ID to find and kill the process; reset reads the server's startup
 * output, starts a background thread that keeps logging its later output, then reconnects and
 * rebuilds the debugger objects. Continue loops on the "c" packet, parsing each stop reply and
 * testing breakpoints. Step over plants temporary breakpoints found by scanning the current source
 * line's instructions, then continues on a copy of the registers until a stop condition is met. A
 * static helper halts a core directly through a separate debug-mode run of the same tool, outside
 * any GDB session.
 */
package monitor.architecture.armA9.debugger.gdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.arm.debugger.ArmSourceCode;
import monitor.architecture.arm.debugger.ArmSymbols;
import monitor.architecture.arm.debugger.gdb.ArmGDBDebugger;
import monitor.architecture.arm.debugger.gdb.ArmGDBRegisters;
import monitor.architecture.arm.debugger.instruction.ArmInstruction;
import monitor.architecture.arm.debugger.instruction.ArmInstructionFactory;
import monitor.architecture.arm.debugger.instruction.GeneralInstruction;
import monitor.architecture.arm.debugger.trace.ArmTrace;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.gdb.ConnectionBusyException;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.misc.FileLineNumPair;
import monitor.misc.NumberFormat;
import monitor.systeminfo.ArmA9ProcessorComponent;

public class ArmA9GDBDebugger extends ArmGDBDebugger
{
    /**
     * Process ID of the GDB server, holding the raw reply to the qProcessID packet sent in
     * startSession; killQuartusHPSProcess inserts it as text into the process-listing and kill
     * commands.
     */
    private String quartusHPSPID = ""; 

    /**
     * This method starts the session, and obtains the PID for the currently running
     * instance of Quartus_HPS 
     */ 
    @Override
    public boolean startSession()
    {
        // The PID is only queried after the inherited start reports success; on failure the field
        // keeps its previous value.
        boolean retval = super.startSession(); 
        if(retval)
        {
            try {
                // A busy connection is only logged: quartusHPSPID keeps its previous value and
                // startSession still returns true.
                quartusHPSPID = gdbConn.sendCommand("qProcessID"); 
            } catch (ConnectionBusyException ex) {
                Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return retval;  
    }

    @Override
    public boolean endSession()
    {
        // The server process is killed only after the inherited session end succeeds, so a failed
        // end leaves that process running.
        boolean retval = super.endSession(); 
        if(retval)
        {
            killQuartusHPSProcess(); 
        }
        return retval; 
    }   

    @Override
    public boolean loadProgram(boolean isConnectOnly)
    {
        return super.loadProgram(isConnectOnly);          
    }

    @Override
    public boolean resetSystem()
    {
        // Set before anything else; it is cleared on the failure returns of the server start and
        // connection steps and at the end of a successful reset.
        resetting = true;

        if (areDebugActionsInProgress())
        {
            try {
                // forcedDisconnect makes a pending continueAction return true as soon as its "c"
                // reply arrives, without parsing the reply, so the in-flight action can finish and
                // the wait below can end.
                forcedDisconnect = true;
                stopExec();
            } catch (DebuggerException e) {
                monitor.Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop execution.");
            }
            // wait until the debugging actions in progress have finished
            while (areDebugActionsInProgress())
            {
                try {
                    // Polls every 100 ms with no upper bound; an interrupt is swallowed and
                    // polling goes on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        // close the connection (it's now out of date with the GDB server)
        disconnectConnection();

        // close the terminal
        Globals.gDebuggingSessionManager.getDebugger().getTerminal().stop();
        // restart the GDB server
        try
        {
            setStatus("Resetting");

            NiosIIShell shell = NiosIIShell.getShell();
            // The server's output is then read from the same shell stdOut in two phases: startup
            // text here, and everything after that in the logger thread below.
            shell.executeCommand(composeGDBResetExecCommand(), true);

            // Collect the output printed before the GDB server starts.
            String line;
            String msgs = "";
            boolean resetFailed = false; 
            // Startup lines are joined with newlines until either the end-of-output marker or the
            // line announcing the GDB server start; the marker line is not added to msgs, the
            // server-start line is.
            while ((line = shell.stdOut.readLine()) != null) 
            {
                if(line.equalsIgnoreCase("Intel AMP end of output"))
                {
                    break; 
                }
                if(msgs.length() > 0)
                {
                    msgs += "\n"; 
                }
                msgs += line; 
                if(line.startsWith("Starting GDB Server."))
                {
                    break; 
                }
            }
            // Stopping at the end-of-output marker leaves line non-null, so only a stream that
            // closed reaches this failure branch.
            if(line == null)
            {
                //This case occurs when the output ended without the GDB
                //Server having started. 
                monitor.Logger.error(msgs);
                setStatus("Error"); 
                resetting = false; 
                return false; 
            }
            // The gathered startup text is logged as one info message in the program-output colour
            // once the server has started.
            monitor.Logger.log(DebuggerOutput.INFO, msgs, this.PROG_OUTPUT_COLOR);
            
            // Run a separate thread for the GDB server pipe, for logging info 
            Runnable GdbServerPipeLogger = new Runnable(){      
                @Override 
                public void run(){
                    try
                    {
                        String line = "";
                        // Keeps draining the shell output after the server has started, logging
                        // each line with a quartus_hps prefix; the thread ends at the marker line,
                        // at end of stream, or on an I/O error or interrupt.
                        while ((line = shell.stdOut.readLine()) != null) 
                        {
                            if(line.equalsIgnoreCase("Intel AMP end of output"))
                            {
                                break; 
                            }
                            Thread.currentThread();
                            Thread.sleep(10);//Allow the GDB connection to continue
                            monitor.Logger.info("quartus_hps:" + line);                        
                        }
                    } catch (IOException ex)
                    {
                        Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex);
                    } catch(InterruptedException ex2)
                    {
                        Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex2);
                    }
                }  
            };
            
            // run the logger as a separate thread 
            Thread GdbServerPipeLoggingThread = new Thread(GdbServerPipeLogger);
            // The thread is started without being kept or joined, so resetSystem goes on at once
            // to reconnect.
            GdbServerPipeLoggingThread.start();
        } catch (Exception e)
        {
            // Any exception while launching or reading the startup output fails the reset; the old
            // connection was already closed above, so the debugger stays disconnected.
            monitor.Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
            setStatus("Error");
            resetting = false;
            return false;
        }

        // Reconnects using gdbConnectionPortOffset, the same offset composeGDBExecCommand adds to
        // basePortNumber to form the server port.
        if (!createConnection(gdbConnectionPortOffset))
        {
            resetting = false;
            return false;
        }

        if (!initDebuggerObjects())
        {
            disconnectConnection();
            
            setStatus("Init error");
            return false;
        }

        // Breakpoint session-start handling runs on the fresh connection before resetting is
        // cleared and onSystemReset is notified.
        Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().onSessionStart();

        resetting = false;
        setStatus("Paused");
        onSystemReset();
        
        monitor.Logger.log(DebuggerOutput.INFO, "System reset complete.");

        return true;
    }
    /**
     * Attempts to kill the quartus_hps process that's hosting the active GDB session,
     * using the PID obtained when the session started. 
     */    
    private void killQuartusHPSProcess()
    {
        Process killProc;
        boolean procExists = false; 

        try
        {
            // The host is chosen by osName containing "windows" or "linux"; any other name makes
            // this method do nothing.
            if (Globals.gHost.osName.contains("windows"))
            {
                // Lists the task with the stored PID; the kill only happens if some listed line
                // contains the expected process name, so a different process that now holds that
                // PID is left alone.
                killProc = Runtime.getRuntime().exec("tasklist /nh /fi \"PID eq " + quartusHPSPID + "\"");
                BufferedReader tasklistProcIn = new BufferedReader(new InputStreamReader(killProc.getInputStream()));
                String line = "";
                while ((line = tasklistProcIn.readLine()) != null) 
                {
                    if(line.contains("quartus_hps"))
                    {
                        procExists = true; 
                    }
                }
                if(procExists)
                {
                    // Force-kills the PID; the returned Process is not waited on.
                    killProc = Runtime.getRuntime().exec("taskkill /F /PID " + quartusHPSPID);
                }
                
                tasklistProcIn.close();
            } else if (Globals.gHost.osName.contains("linux"))
            {
                // ps prints only the command name for that PID, or nothing if it is gone, so the
                // same name test decides whether to kill.
                killProc = Runtime.getRuntime().exec("ps -p " + quartusHPSPID + " -o comm=");
                BufferedReader psProcIn = new BufferedReader(new InputStreamReader(killProc.getInputStream()));
                String line = "";
                while ((line = psProcIn.readLine()) != null) 
                {
                    if(line.contains("quartus_hps"))
                    {
                        procExists = true; 
                    }
                }
                if(procExists)
                {
                    // kill -9 sends SIGKILL, which the process cannot catch.
                    killProc = Runtime.getRuntime().exec("kill -9 " + quartusHPSPID);                   
                }
                
                psProcIn.close();
            }
        } catch (IOException ex)
        {
            // A failure to launch or read the commands is only logged, and the server process may
            // stay alive.
            Logger.getLogger(ArmA9GDBDebugger.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Composes the quartus_hps command that starts the GDB Server
     * @return An array of strings representing the command that needs to be executed
     */
    @Override
    protected String[] composeGDBExecCommand()
    {
        // Slots are filled from index 0: six common arguments, then four preloader arguments or
        // one --skip_nrst, then two source arguments when not connect-only, so at most 12 of the
        // 17 slots are used.
        String[] args = new String[17];
        int index = 0;
        String extension = "";
        // append .exe to executables if we are running on Windows
        if (Globals.gHost.osName.contains("windows"))
        {
            extension = ".exe";
        }

        args[index++] = "quartus_hps" + extension;
        args[index++] = "--cable=" + Globals.gProject.system.cableName;
        args[index++] = "-o";
        args[index++] = "GDBSERVER";
        // The JTAG hub instance ID is joined to -gdbport with no space and the port number follows
        // as the next argument; e.g. instance 0, base 2000 and offset 1 give "-gdbport0" then
        // "2001".
        args[index++] = "-gdbport" + String.valueOf(Globals.gProject.system.cpu.getJTAGHubInstanceID());        
        args[index++] = String.valueOf(this.basePortNumber + this.gdbConnectionPortOffset);
        // Exactly one branch runs, so the command carries either the preloader file and address
        // pair or --skip_nrst, never both.
        if(Globals.gProject.system.resetProcessorDuringLoad)
        {
            args[index++] = "--preloader";
            args[index++] = Globals.gProject.system.preloader.filepath;
            args[index++] = "--preloaderaddr";
            args[index++] = Globals.gProject.system.preloader.address;
        }else
        {
            args[index++] = "--skip_nrst";
        }
        
        // This reads the isConnectOnly field, not a parameter; when it is set, no SREC source file
        // is passed to the server.
        if(!this.isConnectOnly)
        {
            args[index++] = "--source";
            String srecName = Globals.gProject.program.type.getSRECFilePath();
            args[index++] = srecName; 
        }
        
        return args;
    }


    @Override
    public Registers createRegisters()
    {
        // Each factory builds the ARM variant of a debugger part bound to this debugger; the
        // disassembler pairs the generic Disassembler with the ARM instruction factory.
        return new ArmGDBRegisters(this);
    }

    @Override
    public SourceCode createSourceCode()
    {
        return new ArmSourceCode(this);
    }

    @Override
    public Symbols createSymbols()
    {
        return new ArmSymbols(this);
    }

    @Override
    public Trace createTrace()
    {
        return new ArmTrace(this);
    }

    @Override
    public Disassembler createDisassembler()
    {
        return new Disassembler(this, new ArmInstructionFactory());
    }

    /**
     * Used to send the continue GDB command. It can be forced to halt by the
     * forcedHalt command. If the forcedHalt is true, then after the final
     * breakpoint is hit, the function will return true. Otherwise, false.
     *
     * The forcedHalt functionality grants us the capability to step into and
     * out, and have them implemented as "continue" instructions.
     *
     * @return the value of forcedHalt
     * @throws DebuggerException
     */
    @Override
    protected boolean continueAction(boolean updateUI, Boolean user_breakpoint_hit) throws DebuggerException
    {
        // curPC is read before the loop but is reassigned after every stop before it is used.
        BigInteger curPC = registers.getValue(registers.getProgramCounterID());
        boolean done = false; 
        do{
            // Each pass sends one continue packet and blocks for the stop reply; the loop repeats
            // only when a stop sets none of the ending cases, e.g. when only a subprogram entry
            // breakpoint was hit.
            String response = gdbConn.sendCommand("c"); 
            // Checked before parsing: after a forced disconnect the method returns true at once,
            // leaving registers, the expression evaluator and forcedHalt as they were.
            if (forcedDisconnect)
            {
                forcedDisconnect = false; 
                return true; 
            }
            GDBDebugger.StopReplyPacketType type = parseStopReplyPacketType(response); 
            switch(type)
            {
                case STOP: 
                {
                    BigInteger[] regValues = extractStopReplyRegisterValues(response);
                    if(regValues != null) 
                    {
                        // Slot 16 of the stop-reply register array is replaced by a separate read
                        // of register 16 before all values are pushed into the register set.
                        regValues[16] = readRegisterValue(16); 
                        ((ArmGDBRegisters)registers).updateAllValues(regValues, updateUI);
                    }else{
                        // Without register values the loop ends and no breakpoints are tested.
                        monitor.Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");                                               
                        done = true;
                        break; 
                    }
                    // Check for forcedHalt condition 
                    curPC = registers.getValue(registers.getProgramCounterID()); 

                    String curPCStr;
                    curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

                    // A forced halt ends the loop before any breakpoint is tested, so the stop is
                    // reported as FORCED_HALT only.
                    if (forcedHalt)
                    {
                        monitor.Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
                        done = true; 
                        break;
                    }         

                    // Force the break condition to be tested, report the results, and 
                    // move on.  
                    for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints())
                    {
                        // The continue statements in this loop move to the next test result, not
                        // to another GDB continue; a NO_HIT result always ends the outer loop,
                        // either as a software break or as a watchpoint stop.
                        if (breakpointTestResult.testResult == monitor.architecture.generic.debugger.breakpoint.Breakpoint.TestResult.NO_HIT)
                        {
                            // A software break is not reported as a breakpoint hit, 
                            // so check the instruction at the current PC 
                            Instruction instr; 
                            try
                            {
                                // Disassembly failures are wrapped in unchecked exceptions that
                                // escape continueAction.
                                instr = disassembler.disassemble(curPC);
                            } catch (InstructionAddressException e)
                            {
                                // If we reach here then this is a bug, it should never happen
                                throw new RuntimeException(e);
                            } catch (MemoryAddressException e)
                            {
                                // If we reach here then this is a bug, it should never happen
                                throw new RuntimeException(e);
                            }
                            // Only an RType instruction with opcode extension 0x34 is reported as
                            // a software break; any other instruction falls through to the
                            // watchpoint report.
                            if (instr instanceof RType && ((RType) instr).getOpCodeExtId() == 0x34)
                            {
                                monitor.Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software break at " + curPCStr);
                                done = true; 
                                continue; 
                            }

                            // otherwise treat it as a watchpoint hit, which is 
                            // only reported if updateUI is true
                            if(updateUI)
                            {
                                monitor.Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: TYPE_WATCHPOINT hit at " + curPCStr);
                            }
                            done = true;
                            continue; 
                        }
                        if (breakpointTestResult.testResult == monitor.architecture.generic.debugger.breakpoint.Breakpoint.TestResult.HIT_AND_HALT)
                        {
                            // The condition text is only used in the user breakpoint message; an
                            // empty string adds no condition suffix.
                            Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
                            String conditionStr = breakpointCondition.getSingleLineExpressionString();
                            // Handle the subprogram entry breakpoints and subprogram return breakpoints
                            if (breakpointTestResult.breakpoint.getType() == monitor.architecture.generic.debugger.breakpoint.BreakpointTypes.TYPE_SUBPROGRAM_ENTRY_BREAKPOINT)
                            {
                                // Entry breakpoints save the register values and leave done
                                // unchanged, so execution resumes unless another result ends the
                                // loop.
                                pushRegisters(); 
                                continue;
                            } else if (breakpointTestResult.breakpoint.getType() == monitor.architecture.generic.debugger.breakpoint.BreakpointTypes.TYPE_SUBPROGRAM_RETURN_BREAKPOINT)
                            {
                                // Return breakpoints restore saved values only when the stack
                                // holds an entry, so a return without a matching entry is skipped.
                                if (!entry_value_registers_stack.isEmpty())
                                {
                                    popRegisters();
                                }
                                continue;
                            } else if (breakpointTestResult.breakpoint.getType() == monitor.architecture.generic.debugger.breakpoint.BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT)
                            {
                                // Temporary instruction breakpoints, such as those stepOverAction
                                // plants, end the loop without any message.
                                done = true; 
                                continue;
                            } else
                            {
                                if (updateUI)
                                { // for the TYPE_USER_INSTRUCTION_BREAKPOINT
                                    monitor.Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " + breakpointTestResult.breakpoint.getType().toString() + " hit at " + curPCStr
                                            + (conditionStr.length() > 0
                                                    ? " (Condition '" + conditionStr + "' met.)" : ""));
                                }
                             
                                done = true; 
                                // Callers learn of a user breakpoint through the userBreakpointHit
                                // field, which stepOverAction clears before its loop and reads
                                // after each continue.
                                user_breakpoint_hit = true; 
                                userBreakpointHit = true;
                            }
                        }
                    }
                    break; 
                }
                case EXITED:
                {
                    monitor.Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");                                               
                    done = true; 
                    break; 
                }
                case TERMINATED: 
                {
                    monitor.Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");                                               
                    done = true; 
                    break; 
                }
                case UNKNOWN: 
                {
                    // During a forced halt an unknown reply is not reported as an error, but it
                    // still ends the loop.
                    if(!forcedHalt)
                    {
                        monitor.Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");                                               
                    }
                    done = true;
                    break; 
                }
                default:
                    break; 
            }
            
            if (done)
            {
                break; 
            }
        }while(true);
        
        // The evaluator is refreshed from whichever register set is current, which during a step
        // over is the temporary copy.
        expressionEvaluator.updateRegisterValues(registers);
        expressionEvaluator.refreshValues();

        // forcedHalt is consumed on this exit: it is reset so the next continue runs freely, and
        // its earlier value is returned.
        boolean cachedForcedHalt = forcedHalt;
        forcedHalt = false;
        return cachedForcedHalt;
    }

    

    @Override
    public void stepOverExec() throws DebuggerException
    {
        // If the breakpoint-based step over returns false, the inherited stepOverAction runs
        // instead; onStepOverStart and onStepOverEnd enclose both attempts.
        onStepOverStart(); 
        //Fall back to the generic step over if the breakpoint based one fails 
        if (!stepOverAction())
        {
            super.stepOverAction();
        }
        onStepOverEnd(); 
    }
    
    //Performs a step over using temporary breakpoints 
    @Override
    protected boolean stepOverAction() throws DebuggerException
    {
        // Every false return makes stepOverExec fall back to the inherited step over; true means
        // the continue loop below ran, whatever stopped it.
        if(sourceCode == null)
        {
            monitor.Logger.error("Unable to perform step over. Could not find objdump content.");
            return false;
        }
   
        BigInteger curr_address = registers.getValue(registers.getProgramCounterID());
        String curr_func = sourceCode.getFunctionNameFromAddress(curr_address);
        // This file and line is the region to step across: each scanned instruction whose line
        // equals it, or that maps to no line, is treated as part of the step.
        FileLineNumPair curr_file_line = sourceCode.getFileAndLineNumber(curr_address, false);
        if(curr_func == null || curr_func.isEmpty() || curr_file_line == null)
        {
            monitor.Logger.error("Unable to perform step over. Function information not found. "
                    + "Current function may not be part of user source code.");
            return false;        
        }    
        
        // frontier holds start addresses still to scan and is used first-in first-out through
        // remove(0), visited stops rescans and loops, and temp_breakpoints keeps every planted
        // breakpoint so all can be removed afterwards.
        ArrayList<Breakpoint> temp_breakpoints = new ArrayList<>();
        ArrayList<BigInteger> frontier = new ArrayList<>();
        HashSet<BigInteger> visited = new HashSet<>();
        
        // Matches pc as a whole word, so "ldr r0, [pc, #8]" matches through the bracket and comma,
        // while a name such as "rpc" does not.
        Pattern has_pc = Pattern.compile("(?:\\W|^)pc(?:\\W|$)");
        
        frontier.add(curr_address);
        
        try{
            while(!frontier.isEmpty())
            {
                BigInteger test_addr = frontier.remove(0);
                // Scans in 4-byte steps while the address is unvisited and still on the current
                // line or on no line; e.g. a line covering 0x100 to 0x108 with the next line at
                // 0x10C ends the scan at 0x10C.
                while(!visited.contains(test_addr) && 
                        (sourceCode.getFileAndLineNumber(test_addr,true) == null ||
                        sourceCode.getFileAndLineNumber(test_addr,true).equals(curr_file_line)))
                {
                    visited.add(test_addr);
                    ArmInstruction curr_instr = ((ArmInstruction)disassembler.disassemble(test_addr));
                    String curr_instr_string = curr_instr.getObjdumpInstr();

                    // The return test runs before the pc test, so a pop into pc ends this path
                    // instead of forcing the fallback; the address was already marked visited, so
                    // no breakpoint is planted here and the return-address breakpoint covers
                    // leaving the function.
                    if(curr_instr_string.equals("bx    lr") || 
                            curr_instr.isPopWithPC())
                    {
                        break;
                    }
                    
                    //If an instruction manipulates the pc register, then fall back to the generic step over
                    if(has_pc.matcher(curr_instr_string).find())
                    {
                        // Breakpoints planted so far are removed before giving up; false is
                        // returned whether or not removal worked.
                        try{
                            for(Breakpoint iter_breakpoint : temp_breakpoints)
                            {
                                breakpoints.removeBreakpoint(iter_breakpoint);
                            }
                        }catch(DebuggerException ex)
                        {
                            monitor.Logger.error("Unable to perform step over. Cannot remove temporary breakpoint. (" + ex+ ")");
                            return false;  
                        }
                        return false;
                    }                
                    
              
                    // For a branch, the first token after a four-space gap in the objdump text is
                    // parsed as a hex target and queued for its own scan, e.g. "b    10c
                    // <main+0x20>" queues 0x10C; a token that is not hex throws and is caught
                    // below.
                    if (GeneralInstruction.BRANCH_INSTRUCTIONS.contains(curr_instr.getOpCodeAsString()))
                    {
                       Pattern p = Pattern.compile("    ([^\\s]+) ");
                       Matcher m = p.matcher(curr_instr_string);
                       if(m.find()) {
                            frontier.add(new BigInteger(m.group(1), 16));
                       }
                    }
                    // Advances by a fixed 4 bytes, so the scan takes each instruction as one word.
                    test_addr = test_addr.add(BigInteger.valueOf(4));                                  
                }
            
                // An address that ended the scan by leaving the line gets a temporary breakpoint;
                // one already visited, or a return instruction, does not.
                if(!visited.contains(test_addr))
                {
                    temp_breakpoints.add(breakpoints.addBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, test_addr)); 
                }
            }
            
            //Add breakpoint at the function return address
            temp_breakpoints.add(breakpoints.addBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT,
                    registers.getValue(registers.getReturnAddressID())));
            
        }catch (Exception e) 
        {
           monitor.Logger.error("Unable to perform step over with error " + e); 
           return false; 
        }
        
        if(temp_breakpoints.isEmpty())
            return false;
            
        Boolean stack_manipulated = false;
        //The first line of main sets up the stack frame
        if(curr_func.equals("main"))
        {
            // The flag is set when the current line's addresses include main's start address; it
            // makes the loop below run exactly one continue.
            if(sourceCode.getObjectDump().addrFromFileAndLineNumber(curr_file_line.s_filepath, curr_file_line.line_num).
                contains(sourceCode.getStartAddressOfFunction(curr_func).longValueExact()))
            {
                stack_manipulated = true;      
            }
        } 
        
        //Work on a copy of the registers during the step over
        Registers origRegisters = registers;
        // Swapping in a copy means continueAction's stop-by-stop updates, made with UI updates
        // off, land in the copy; the original set is restored in the finally block.
        registers = createRegisters();
        registers.copyRegisters(origRegisters);

        Boolean continue_err = false;
        Boolean user_breakpoint_hit = false; 
        // The loop goes on only while the stack pointer after a stop is below this value, treating
        // a lower SP as a deeper call; e.g. a stop at SP 0x7F0 when the step began at 0x800
        // resumes, while a stop back at 0x800 ends the step.
        BigInteger originalStackPointerValue = registers.getValue(registers.getStackPointerID());
        BigInteger newStackPointer;        
        userBreakpointHit = false;
        try
        {
        do
        {
            // continueAction returns true only for a forced halt or a forced disconnect, and
            // either ends the step.
            continue_err = continueAction(false, user_breakpoint_hit);
            user_breakpoint_hit = userBreakpointHit;
            
            // If an error or a breakpoint has been hit, abort
            // Abort the Step Over as well if the stack frame gets manipulated
            newStackPointer = registers.getValue(registers.getStackPointerID());
        }while(!continue_err && newStackPointer.compareTo(originalStackPointerValue) < 0 && 
                !user_breakpoint_hit && !stack_manipulated);
        } finally
        {
        
        // Cleanup runs even if continueAction throws; removal stops at the first breakpoint that
        // fails, which is logged but not rethrown.
        try{
            for(Breakpoint iter_breakpoint : temp_breakpoints)
            {
                breakpoints.removeBreakpoint(iter_breakpoint);
            }
        }catch(DebuggerException ex)
        {
            monitor.Logger.error("Some temporary breakpoints used in Step Over were unable to be removed! (" + ex+ ")");
        }
        
        // The original set is put back and refreshed, since every stop during the step updated
        // only the copy.
        registers = origRegisters;
        registers.refreshAllValues(true);
        }
        return true;
    }


    /**
     * This method is called after the registers have been updated.
     * It must be overriden by architectures in the case where the PC is 
     * modified by reading other registers. 
     */
    @Override
    protected BigInteger modifyPCValue(BigInteger regValue)
    {
        // Returns the value unchanged; the ARM A9 PC needs no adjustment.
        return regValue;
    }

    public void writeSemihostingTerminal(String data) throws DebuggerException
    {
        // The data is appended after "w" as is, with no escaping or length prefix.
        gdbConn.sendCommand("w" + data);
    }
    
    /**
     * Runs the tool in DEBUG mode and types commands into its stdin: it first reads status to see
     * whether the core is already halted, and only if not does it write the halt request and read
     * the status back. success records whether either read showed the core halted, and false makes
     * the method log a failure and return false.
     */
    public static boolean haltProcessor(ArmA9ProcessorComponent pc)
    {
        boolean retval = true;
        // All eight slots are filled: the executable, the cable, DEBUG mode with -m 3, and
        // --skip_nrst.
        String[] args = new String[8];
        int index = 0;
        boolean success = false; 
        String haltcommand = ""; 
        boolean alreadyHalted = false; 
        boolean criticalError = false; 
        String extension = "";
        // append .exe to executables if we are running on Windows
        if (Globals.gHost.osName.contains("windows"))
        {
            extension = ".exe";
        }

        args[index++] = "quartus_hps" + extension;
        args[index++] = "-c";
        args[index++] = Globals.gProject.system.cableName;
        args[index++] = "-o";
        args[index++] = "DEBUG";
        args[index++] = "-m";
        args[index++] = "3";
        args[index++] = "--skip_nrst";
        
        // Only a builder comes back here; the process is started inside the try so a failed start
        // goes to the IOException path.
        ProcessBuilder quartusHPSProcBuilder = NiosIIShell.executeCommand(args);  
        Process quartusHPSProc = null;
        BufferedReader termIn = null;
        OutputStream termOut = null;
        
        try
        {
            int bit0_bit3;
            quartusHPSProc = quartusHPSProcBuilder.start(); 
            termIn = new BufferedReader(new InputStreamReader(quartusHPSProc.getInputStream()));
            termOut = quartusHPSProc.getOutputStream();
            
            // check to see if the processor is already stopped
            haltcommand += "DAPR 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "088 1\n";
            haltcommand = haltcommand + "CPUR 0xFFD05010 1\n"; 
            for (int i = 0; i < haltcommand.length(); i++)
            {
                termOut.write(haltcommand.charAt(i));
                termOut.flush();
            }

            long tStart = System.currentTimeMillis();
            String line;
            

            while(true)
            {
                // Halting operation has timed out
                if(System.currentTimeMillis() > tStart + 10000)
                {
                    monitor.Logger.error("Halting operation timed out while halting " + pc.getName());
                    termOut.write('q');
                    termOut.write('\n');
                    termOut.flush();
                    criticalError = true; 
                    break; 
                }
                
                if (!termIn.ready())
                {
                    continue;   
                }
                
                if ((line = termIn.readLine()) == null)
                {
                    break;
                }
                // A DAP reply counts as halted when the low bit of its last hex digit is set, e.g.
                // a line ending in 3 gives 3 & 1 = 1; reading goes on because the CPU status line
                // is still expected.
                if (line.startsWith("0x8011"))
                {
                    bit0_bit3 = Integer.parseInt(line.substring(line.length() - 1, line.length()), 16);
                    if ((bit0_bit3 & 1) == 1)
                    {
                        alreadyHalted = true; 
                        success = true; 
                    }
                
                }
                
                if(line.startsWith("0xFFD05010 :"))
                {
                    //Each bit represents the status of a different CPU core
                    bit0_bit3 = Integer.parseInt(line.substring(line.length() - 1, line.length()), 16);
                    // Shift binds tighter than &, so this tests bit ID of the last hex digit, and
                    // only IDs 0 to 3 can match; e.g. ID 1 with a line ending in A gives 10 & 2 =
                    // 2, so the core is taken as already halted.
                    if ((bit0_bit3 & 1 << pc.getJTAGHubInstanceID()) > 0)
                    {
                        alreadyHalted = true;
                        success = true; 
                    }
                    
                    //The status has been read, stop waiting
                    break; 
                }
            }
                    

            // The halt request is sent only when neither status read showed the core halted and no
            // timeout occurred; a stream that ended without a status line still leads here.
            if(!alreadyHalted && !criticalError) 
            {    
                //Request the processor to halt 
                haltcommand = "DAPW 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "088 0x00006000\n"; 
                haltcommand = haltcommand + "DAPW 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "090 0x00000001\n"; 
                //Read the status back to see if the CPU has stopped 
                //successfully 
                haltcommand = haltcommand + "DAPR 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "088 1\n"; 

                for (int i = 0; i < haltcommand.length(); i++)
                {
                    termOut.write(haltcommand.charAt(i));
                    termOut.flush();
                }

                // The timer restarts for the read-back; a timeout here only logs and quits, so
                // success stays false.
                tStart = System.currentTimeMillis();
                while(true)
                {
                    // Halting operation has timed out
                    if(System.currentTimeMillis() > tStart + 10000)
                    {
                        monitor.Logger.error("Halting operation timed out while halting " + pc.getName());
                        //Just quit, rather than issuing resume
                        termOut.write('q');
                        termOut.write('\n');
                        termOut.flush();
                        break; 
                    }
                    
                    if (!termIn.ready())
                    {
                        continue;   
                    }
                    
                    if ((line = termIn.readLine()) == null)
                    {
                        break;
                    }
                    // The first reply starting with 0x8011 decides the result from its low bit and
                    // ends the wait, whether or not that bit is set.
                    if (line.startsWith("0x8011"))
                    {
                        bit0_bit3 = Integer.parseInt(line.substring(line.length() - 1, line.length()), 16);
                        if ((bit0_bit3 & 1) == 1)
                        {
                            success = true; 
                        }
                        break; 
                    }

                }            
            }

            // q is sent on every path that reaches this point, even after a timeout already sent
            // it, before the streams are closed and the process destroyed.
            haltcommand = "q\n"; 
            
            for (int i = 0; i < haltcommand.length(); i++)
            {
                termOut.write(haltcommand.charAt(i));
                termOut.flush();
            }

            if(!success)
            {
                monitor.Logger.error("Failed to halt " + pc.getName());
                retval = false; 
            }else 
            {
                monitor.Logger.info("Successfully halted " + pc.getName());
            }
            
            termOut.close();
            termIn.close();
            quartusHPSProc.destroy();
            
        } catch (IOException ex)
        {
            // On an I/O error the process is destroyed first, then each open stream is closed with
            // its own close error ignored.
            Logger.getLogger(DebuggingSessionManager.class.getName()).log(Level.SEVERE, null, ex);
            if (quartusHPSProc != null)
            {
                quartusHPSProc.destroy();
            }
            if (termOut != null)
            {
                try
                {
                    termOut.close();
                } catch (IOException e)
                {
                }
            }
            if (termIn != null)
            {
                try
                {
                    termIn.close();
                } catch (IOException e)
                {
                }
            }
        }

        return retval; 
    }
}
