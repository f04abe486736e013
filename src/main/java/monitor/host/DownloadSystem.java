/*
 * Drives the steps that put a hardware system on the board, each through a Makefile target run in
 * a shell: locating the FPGA on the JTAG chain, downloading the .sof file, running the HPS
 * preloader for ARM systems, and halting the Nios II processors. Each step reads the shell's
 * stdout line by line, decides success from text markers in it, and logs stderr. Project state
 * comes from Globals.gProject, and downloadSOF calls detectFPGADeviceIndex first and needs the
 * cable check to pass.
 */
package monitor.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.Preloaders;
import monitor.project.ui.DisconnectDeviceDlg;
import monitor.systeminfo.NiosIIProcessorComponent;
import monitor.systeminfo.ProcessorComponent;

public class DownloadSystem {
    /**
     * Returns the position of the first device line whose captured digit is C or D, counted from
     * the line that names the project's cable; -1 if that line is never seen first, if no such
     * device appears, or on IOException.
     */
    public static int detectFPGADeviceIndex() {
        final Pattern JTAGID = Pattern.compile("\\s*[a-fA-F0-9]{5}0D([a-fA-F0-9]{1}).*");
        int index = -1;
        String s = null;
        NiosIIShell shell;
        try {
            shell = Makefile.make(Makefile.Targets.DETECT_DEVICES);

            while ((s = shell.stdOut.readLine()) != null) {
                Logger.info(s);

                if (s.contains("Programmer cable")) {
                    Logger.error("Make sure the hardware cable is properly connected to your device from the host computer.");
                }

                // Counting starts only after the cable header sets index to 0, and each later line
                // adds one before the ID test; e.g. "1) <cable>" then "  02D120DD" gives index 1,
                // and the match returns 1.
                if (index >= 0) {
                    ++index;
                }

                if (s.contains("1) " + Globals.gProject.system.cableName)) {
                    index = 0;
                }

                Matcher matcher = JTAGID.matcher(s);

                // lookingAt requires the pattern at the start of the line: whitespace, five hex
                // digits, "0D", then the captured digit.
                if (matcher.lookingAt() && (matcher.group(1).equals("C") || matcher.group(1).equals("D"))) {
                    return index;
                }
            }

            // stderr is only drained and logged when no device was matched; a successful match
            // returns before this.
            while ((s = shell.stdErr.readLine()) != null) {
                Logger.error(s);
            }
            return -1;
        } catch (IOException e) {
            Logger.error("Error detecting devices on cable: (" + e + ")");
            index = 0;
        }
        return -1;
    }

    public static boolean downloadSOF(String file, String mode) {
        boolean result = false, isTimeLimited = false, errorDetected = false;
        if (!Globals.gHost.checkCable()) {
            errorDetected = true;
            return result;
        }
        int index = detectFPGADeviceIndex();
        // Index 0 would be the cable header line itself, so only values of 1 or more name a
        // device.
        if (index < 1) {
            Logger.error("FPGA device not found on chain");
            errorDetected = true;
            return result;
        }
        String s = null;
        NiosIIShell shell;
        final int BUF_SIZE = 7;
        char[] buf = new char[BUF_SIZE];
        try {
            // The JTAG index is passed to make as a macro assignment of the form NAME=index.
            String downloadSystemMacro = Makefile.Macros.SYS_ARG_JTAG_INDEX + "=" + index;
            shell = Makefile.make(Makefile.Targets.DOWNLOAD_SYSTEM, downloadSystemMacro);

            while ((s = shell.stdOut.readLine()) != null) {
                if (s.trim().startsWith("Error")) {
                    Logger.error(s);
                } else {
                    Logger.info(s);
                }
                if (s.contains("Programmer cable")) {
                    Logger.error("Make sure the hardware cable is properly connected to your device from the host computer.");
                }
                // Any line with "successful" but not "unsuccessful" marks success, and later lines
                // do not clear it.
                if (s.contains("successful") && !s.contains("unsuccessful")) {
                    result = true;
                }
                if (s.contains("Total CPU time")) {
                    break;
                }
                // Only the line ending a programmer operation goes on to the peek below.
                if (!s.contains("Ended Programmer operation")) {
                    continue;
                }

                // Peeks at the next 7 characters; the mark's limit of 8 keeps reset valid after
                // that read, so the next readLine still sees the text when it is not "Please".
                shell.stdOut.mark(BUF_SIZE + 1);
                shell.stdOut.read(buf, 0, BUF_SIZE);
                s = new String(buf);
                // "Please" right after the operation ends marks a time-limited download; the loop
                // stops and the shell is left running.
                if (s.contains("Please")) {
                    result = true;
                    isTimeLimited = true;
                    break;
                } else {
                    shell.stdOut.reset();
                }
            }

            while ((s = shell.stdErr.readLine()) != null) {
                Logger.error(s);
                // Any stderr output counts as an error, but it only changes the result when the
                // download is time-limited.
                errorDetected = true;
            }

            if (!errorDetected && isTimeLimited) {
                // The shell is handed to the dialog, which keeps the time-limited session open
                // instead of ending it here.
                new DisconnectDeviceDlg(Globals.gUIManager.getUserInterface().getMainFrame(), false, shell);
                result = true;
            } else if (isTimeLimited) {
                result = false;
            }
        } catch (IOException e) {
            Logger.error("Error loading programming file: (" + e + ")");
            result = false;
            errorDetected = true;
        }

        return result;
    }

    /**
     * Returns true without doing anything unless the system has an ARM A9 processor and the
     * preloader's board name is not "Not Required". Otherwise it runs the preloader target, waits
     * for its GDB server, touches the server once, and reports whether all of that worked.
     */
    public static boolean runHPSPreloader(Preloaders.Preloader preloader) {
        boolean success = true;
        boolean containsARM = false;

        for (ProcessorComponent pc : Globals.gProject.system.systemInfo.getProcessorComponents()) {
            if (pc.getArctitecture() instanceof ArmA9) {
                containsARM = true;
                break;
            }
        }

        final boolean requirePreloader = !(preloader.boardName.equals("Not Required"));

        if (containsARM && requirePreloader) {
            // The returned value is used as an offset from 2399, e.g. an offset of 1 gives port
            // 2400.
            final int gdbPortOffset = monitor.architecture.generic.debugger.gdb.Connection.detectAvailablePort(2399, 3399);

            try {
                final String gdbPortOffsetMacro = Makefile.Macros.SYS_ARG_GDB_PORT + "=" + String.valueOf(2399 + gdbPortOffset);
                final NiosIIShell shell = Makefile.make(Makefile.Targets.ARM_RUN_PRELOADER, gdbPortOffsetMacro);
                String str;
                long tStart = System.currentTimeMillis();

                while (true) {
                    // The deadline starts at 30 seconds and moves 1 second later for each line
                    // read, so a chatty preloader gets more time.
                    if (System.currentTimeMillis() > tStart + 30000L) {
                        Logger.warning("Timed out while waiting for preloader to finish");
                        success = false;
                        break;
                    } else if (shell.stdOut.ready()) {
                        // End of stream leaves success true, the same as seeing the GDB server
                        // start.
                        if ((str = shell.stdOut.readLine()) == null) {
                            break;
                        } else {
                            Logger.info(str);
                            tStart += 1000;
                        }

                        if (str.contains("Starting GDB Server")) {
                            break;
                        } else if (str.contains("ERROR") || str.contains("Error")) {
                            success = false;
                            break;
                        }

                    }
                }

                if (success) {
                    // A single connect and disconnect on the GDB port is the last step of a
                    // successful run.
                    final monitor.architecture.generic.debugger.gdb.Connection gdbConnn = new monitor.architecture.generic.debugger.gdb.Connection();
                    gdbConnn.connect(null, 2399 + gdbPortOffset);
                    gdbConnn.disconnect();
                }

                if (!success) {
                    // A failed preloader is killed first, so the waitFor below does not block on a
                    // process that is still running.
                    shell.shell.destroy();
                }

                shell.shell.waitFor();

                if (success) {
                    Logger.info("Successfully executed the HPS preloader.");
                } else {
                    Logger.warning("Preloader failed to run. HPS components may not have been configured.\nPossible causes for the failure:\n1. Linux SD card is inserted and Linux is running.\n2. FPGA-side components are accessing HPS memory.");
                    success = false;
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(DebuggingSessionManager.class.getName()).log(Level.SEVERE, null, ex);
                success = false;
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(Debugger.class.getName()).log(Level.SEVERE, null, ex);
                success = false;
            }
        }

        return success;
    }

    /**
     * Halts each Nios II processor on a thread of its own and waits for all of them; ARM A9
     * processors are only logged and skipped. Systems with one processor or none return at once.
     * The per-task results and exceptions are logged or ignored, and retval is never changed, so
     * the method returns true on every path.
     */
    public static boolean haltProcessors() {
        boolean retval = true;
        if (Globals.gProject.system.systemInfo.getProcessorComponents().size() <= 1) {
            return retval;
        }
        List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
        ExecutorService executor = Executors.newCachedThreadPool();
        for (final ProcessorComponent pc : Globals.gProject.system.systemInfo.getProcessorComponents()) {
            if (pc.getArctitecture() instanceof NiosII) {
                FutureTask<String> ft = new FutureTask<String>(new Callable<String>() {
                    @Override
                    public String call() {
                        if (NGDBDebuggerOld.haltProcessor((NiosIIProcessorComponent) pc)) {
                            return "success";
                        } else {
                            return "fail";
                        }
                    }
                });
                executor.submit(ft);
                tasks.add(ft);
            } else if (pc.getArctitecture() instanceof ArmA9) {
                Logger.info(pc + " will be halted upon running the preloader. Skip halting.");
            }
        }

        for (FutureTask<String> ft : tasks) {
            try {
                // Blocks until each halt finishes, so every processor has been handled before the
                // executor is shut down.
                ft.get();
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(DownloadSystem.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                java.util.logging.Logger.getLogger(DownloadSystem.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        executor.shutdown();

        return retval;
    }

}
