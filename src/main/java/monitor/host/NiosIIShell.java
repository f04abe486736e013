/*
 * Starts and talks to bash sessions prepared by the Nios II command shell script, running it
 * through WSL on Windows and directly on other systems. A long-lived shell comes from getShell,
 * which waits for a marker line before returning. executeCommand then writes command lines to that
 * shell's stdin and, when given an output list, reads the merged stdout and stderr until the
 * end-of-output echo. The static helpers instead build one-shot ProcessBuilders, join argument
 * arrays into a quoted command string, split strings back into arguments, and rewrite Windows
 * paths into WSL or Cygwin form.
 */
package monitor.host;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.Util;
import monitor.globals.Globals;
import monitor.project.Project;

public final class NiosIIShell {

	/**
	 * Echoed after a command to mark where its output ends; any output line that begins with this
	 * text stops collection.
	 */
	public final static String EOO = "Intel AMP end of output";

	/**
	 * One bash process for the object's lifetime; commands written to stdIn run in it one after
	 * another, so exported variables and the working directory carry over between calls.
	 */
	public final Process shell;
	/**
	 * Also carries stderr, because the builder merges the error stream into stdout.
	 */
	public final BufferedReader stdOut;
	public final BufferedReader stdErr;
	public final BufferedWriter stdIn;

	/**
	 * Starts the shell in the current project's folder, or, with no project loaded, in the Java
	 * process's own working directory.
	 */
	public static NiosIIShell getShell() throws IOException {

		final Project proj = Globals.gProject;
		if (proj == null)
			return getShell(null);
		else
			return getShell(Globals.gProject.path);

	}
	
	/**
	 * The choice rests only on whether the host OS name contains "windows"; every other OS takes
	 * the plain bash route.
	 */
	public static NiosIIShell getShell(final String startInDirectory) throws IOException {

		if (HostMachineInfo.osName.contains("windows"))
			return getShellWindows(startInDirectory);
		else
			return getShellLinux(startInDirectory);

	}
	
	private static NiosIIShell getShellWindows(final String startInDirectory) throws IOException  {

		final String n2CmdShScriptPath = Globals.gHost.getNiosRootDir("nios2_command_shell.sh", true);
		final String wslN2CmdShScriptPath = Util.convertPathForWSL(n2CmdShScriptPath, true);
		// bash -c runs the WSL form of the script path; lines later written to stdIn are read by
		// this process.
		final String[] shellCmdArray = new String[] { "wsl", "bash", "-c", wslN2CmdShScriptPath };
		return new NiosIIShell(shellCmdArray, startInDirectory);
		
	}

	private static NiosIIShell getShellLinux(final String startInDirectory) throws IOException {

		final String n2CmdShScriptPath = Globals.gHost.getNiosRootDir("nios2_command_shell.sh", true);
		final String[] shellCmdArray = new String[] { "bash", "-c", n2CmdShScriptPath };
		return new NiosIIShell(shellCmdArray, startInDirectory);
		
	}
	
	private NiosIIShell(final String[] shellCmdArray, final String startInDirectory) throws IOException  {
		
		Logger.debug("Creating the Nios II Shell");

		final ProcessBuilder pb = new ProcessBuilder(shellCmdArray);

		if (startInDirectory != null)
			pb.directory(new File(startInDirectory));

		// Merging stderr into stdout lets the readLine loops see error messages in order with
		// normal output, and no separate pipe is left to fill up unread.
		pb.redirectErrorStream(true);

		shell = pb.start();

		stdOut = new BufferedReader(new InputStreamReader(shell.getInputStream()));
		stdErr = new BufferedReader(new InputStreamReader(shell.getErrorStream()));
		stdIn = new BufferedWriter(new OutputStreamWriter(shell.getOutputStream()));

		// Add baremetal tools to the shell PATH.
		String upPath = Globals.gHost.getMonitorProgramRootDir("/arm_tools/baremetal/bin", false);
		if (HostMachineInfo.osName.contains("windows")) {
			upPath = Util.convertPathForWSL(upPath, false);
		}
		Logger.debug(upPath);
		// The tools directory is appended, not prepended, so directories already on PATH keep
		// precedence.
		stdIn.write("export PATH=$PATH:" + upPath + '\n');
		// The echoed marker shows when the PATH command has run; everything printed before it,
		// such as start-up text from the script, is read and discarded.
		stdIn.write("echo shell_initialization_complete\n");
		stdIn.flush();

		String line;
		// Blocks until the marker arrives; if the shell exits first, readLine returns null and the
		// constructor returns anyway.
		while ((line = stdOut.readLine()) != null) {
			if (line.equalsIgnoreCase("shell_initialization_complete")) {
				break;
			}
		}
		
	}

	public boolean executeCommand(final String[] commandParts, final ArrayList output) throws IOException {
		return executeCommand(commandParts, output, true);
	}

	/**
	 * With no output list the call returns right after writing, so the command's output stays
	 * unread in stdOut for a later reader such as logOutput.
	 */
	public boolean executeCommand(final String[] commandParts, final boolean addEOO) throws IOException {
		return executeCommand(commandParts, null, addEOO);
	}
	
	public boolean executeCommand(final String[] commandParts, final ArrayList output, final boolean addEOO) throws IOException {

		String line;
		final String cmd = combineCommandParts(commandParts);

		stdIn.write(cmd + '\n');
		stdIn.flush();

		// The marker is sent as its own line, so it prints only after the command finishes,
		// because bash reads and runs stdin lines in order.
		if (addEOO) {
			stdIn.write("echo " + EOO + '\n');
			stdIn.flush();
		}

		if (output == null)
			return true;

		// Stops at the first line that starts with EOO, or at end of stream, and does not add the
		// marker line itself. With addEOO false, this loop waits for a marker produced some other
		// way.
		while ((line = stdOut.readLine()) != null) {

			if (line.startsWith(EOO)) {
				break;
			}

			output.add(line);

		}

		return true;

	}

	/**
	 * Reads until stdOut ends, which happens only when the shell closes its output, so the call
	 * blocks for the rest of the shell's life.
	 */
	public void logOutput() throws IOException {

		String line;

		while ((line = stdOut.readLine()) != null) {
			Logger.info(line, Logger.MSG_INFO_COLOR);
		}

	}

	private static String combineCommandParts(final String[] commandParts, final boolean putQuotes) {

		final StringBuilder command = new StringBuilder();

		for (int i = 0; i < commandParts.length; ++i) {
			if (commandParts[i] != null) {
				if (putQuotes && commandParts[i].indexOf(' ') != -1 && !QUOTED_STRING_PATTERN.matcher(commandParts[i]).matches()) {
					command.append('"').append(commandParts[i]).append('"');
				} else {
					command.append(commandParts[i]);
				}
				command.append(' ');
			}
		}

		return command.toString();

	}

	/**
	 * Returns a builder that has not been started; the caller starts it. It needs a loaded
	 * project, whose path becomes the working directory, and it exports QUARTUS_ROOTDIR and
	 * SOPC_KIT_NIOS2 for the tools it runs.
	 */
	public static ProcessBuilder executeCommand(final String[] commandParts) {

		String[] fullCommand;

		if (HostMachineInfo.osName.contains("windows")) {
			fullCommand = composeWindowsExecuteCommand(commandParts);
		} else if (HostMachineInfo.osName.contains("linux")) {
			fullCommand = composeLinuxExecuteCommand(commandParts);
		} else {
			fullCommand = commandParts;
		}

		final ProcessBuilder procBuilder = new ProcessBuilder(fullCommand);

		procBuilder.directory(new File(Globals.gProject.path));

		final Map<String, String> env = procBuilder.environment();

		env.put("QUARTUS_ROOTDIR", Globals.gHost.getQuartusRootDir());
		env.put("SOPC_KIT_NIOS2", Globals.gHost.getNiosRootDir());

		procBuilder.redirectErrorStream(true);

		return procBuilder;

	}

	/**
	 * Joins the parts with a space after each one, so {"ls", "my dir"} gives ls "my dir" followed
	 * by a space. A part containing a space is wrapped in quotes unless it already starts and ends
	 * with one, and on Windows parts that look like drive paths are standardized first.
	 */
	public static String combineCommandParts(final String[] commandParts) {

		if (HostMachineInfo.osName.contains("windows")) {
			return combineWindowsCommandParts(commandParts, true);
		} else if (HostMachineInfo.osName.contains("linux")) {
			return combineLinuxCommandParts(commandParts, true);
		} else {
			final StringBuffer command = new StringBuffer();

			for (int i = 0; i < commandParts.length; ++i) {
				command.append(commandParts[i]).append(' ');
			}

			return command.toString();
		}

	}

	/**
	 * Reverses the joining: delimiters come back as tokens, so each space or tab arrives alone and
	 * is dropped outside quotes but kept inside them. For gcc "my file.c" -o the tokens gcc,
	 * space, "my, space, file.c", space, -o yield gcc, my file.c and -o, with the quotes stripped.
	 * Results are appended to the given list, and text after a quote left open at the end is
	 * dropped.
	 */
	public static void splitIntoCommandParts(final String commandStr, final List<String> commandParts) {

		final StringTokenizer tokens = new StringTokenizer(commandStr, " \t", true);
		String curCommandPart = null;

		int count = 0;

		while (tokens.hasMoreTokens()) {

			final String token = tokens.nextToken();

			// A lone quote character has length 1, so it opens a quoted part instead of closing
			// one, while "" yields an empty part.
			if (curCommandPart == null && token.charAt(0) == '"') {
				// A quoted part without whitespace is complete in a single token
				if (token.length() > 1 && token.charAt(token.length() - 1) == '"') {
					commandParts.add(token.substring(1, token.length() - 1));
				} else {
					curCommandPart = token;
				}
			} else if (curCommandPart != null) {
				curCommandPart += token;
				if (token.charAt(token.length() - 1) == '"') {
					commandParts.add(curCommandPart.substring(1, curCommandPart.length() - 1));
					curCommandPart = null;
				}
			} else if (!(token.charAt(0) == ' ' || token.charAt(0) == '\t')) {
				commandParts.add(token);
			}

			++count;

		}
	}

	/**
	 * On Windows the path is standardized through Util; elsewhere it is returned unchanged.
	 */
	public static String processCommandPartFilePath(final String filePath) {

		if (HostMachineInfo.osName.contains("windows")) {
			return processWindowsCommandPartFilePath(filePath);
		}

		return filePath;

	}

	// ######################################### Windows ############################################

	private static final String SEPARATOR_CHARS = "/" + Pattern.quote(File.separator);

	/**
	 * Matches a whole argument that is a drive path such as C:/work/main.c, optionally in double
	 * quotes, and \1 requires the closing quote to mirror the opening one. Each separator must be
	 * followed by at least one other character, so C:/work/ with a trailing slash and a bare C: do
	 * not match.
	 */
	private static final Pattern WINDOWS_FILE_PATH_PATTERN = Pattern.compile(
			"(\"?)[A-Za-z]:(?:[" + SEPARATOR_CHARS + "][^" + SEPARATOR_CHARS + "]+)+\\1");

	/**
	 * matches() needs the whole part to begin and end with a quote, so "a b" passes untouched
	 * while a "b" c is wrapped again.
	 */
	private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\".*\""); // don't combine quotes, they are already OK

	private static String[] composeWindowsExecuteCommand(final String[] commandParts) {

		final String bashExePath = Globals.gHost.getQuartusRootDir("bin64/cygwin/bin/bash.exe", true);
		String bashExePathPosix = convertDosPathToPosix(Globals.gHost.getQuartusRootDir());

		String nios2edsInitPath = processCommandPartFilePath(Globals.gHost.getNiosRootDir("/nios2_command_shell.sh", true));
		// The converted path comes back already wrapped in quotes, so it can sit directly in the
		// bash -c string below.
		String nios2edsInitPathPosix = convertDosPathToWSL(nios2edsInitPath);

		final String command = combineWindowsCommandParts(commandParts, true);

		// The init script's output goes to /dev/null so only the user command's output reaches the
		// caller; the ';' runs the command whether or not the script succeeds.
		final String[] fullCmdArray = { "wsl", "bash", "-c", nios2edsInitPathPosix + " > /dev/null; " + command };

		return fullCmdArray;
	}
	
	private static String combineWindowsCommandParts(final String[] commandParts, final boolean putQuotes) {

		final StringBuffer command = new StringBuffer();

		for (int i = 0; i < commandParts.length; ++i) {
			if (commandParts[i] != null) {

				// Rewrites matching entries in the caller's array in place, so the caller sees the
				// standardized paths after the call.
				if (WINDOWS_FILE_PATH_PATTERN.matcher(commandParts[i]).matches())
					commandParts[i] = processWindowsCommandPartFilePath(commandParts[i]);

				if (putQuotes && commandParts[i].indexOf(' ') != -1 && !QUOTED_STRING_PATTERN.matcher(commandParts[i]).matches()) {
					command.append('"').append(commandParts[i]).append('"');
				} else {
					command.append(commandParts[i]);
				}
				command.append(' ');
			}
		}

		return command.toString();

	}

	private static String processWindowsCommandPartFilePath(final String filePath) {

		return Util.standardizePath(filePath, Boolean.TRUE);

	}

	public static String convertDosPathToPosix(final String filePath) {

		// Every colon in the result is removed, not only the drive's, and the returned path
		// carries its own double quotes.
		String temp = "\"/cygdrive/" + Util.standardizePath(filePath, true) + '"';
		return temp.replaceAll(":", "");

	}

	public static String convertDosPathToWSL(String filePath) {

		String temp = Util.standardizePath(filePath, true);

		/*
			 * if a windows path (e.g. C:/Windows/) converts to /mnt/C/Windows/ 
			 * If C is capitalized, WSL will not find anything.
			 * Make it lowercase.
		 */
		if (temp.indexOf(":/") == 1) {
			String driveLetter = temp.substring(0, 1);
			driveLetter = driveLetter.toLowerCase(Locale.ROOT);  // Force lowercase.
			temp = driveLetter + temp.substring(1);;
		}
		// If standardizing yields C:/intel/bin, the drive letter is lowered to give c:/intel/bin,
		// this line makes it "/mnt/c:/intel/bin" in quotes, and the colon removal gives
		// "/mnt/c/intel/bin". A path with no drive letter just gets the /mnt/ prefix.
		temp = "\"/mnt/" + temp + '"';
		return temp.replaceAll(":", "");

	}

	// ######################################### Linux ############################################

	private static String[] composeLinuxExecuteCommand(final String[] commandParts) {

		final String command = combineLinuxCommandParts(commandParts, true);
		final String n2CmdShScriptPath = Globals.gHost.getNiosRootDir("nios2_command_shell.sh", true);

		// Same shape as the Windows form but without WSL: the script's output is discarded, then
		// the command runs in the same bash -c call.
		final String[] fullCmdArray = new String[] { "bash", "-c", n2CmdShScriptPath + " > /dev/null; " + command };

		return fullCmdArray;
	}

	/**
	 * Uses the same quoting rule as the Windows join, but leaves paths as given.
	 */
	private static String combineLinuxCommandParts(final String[] commandParts, final boolean putQuotes) {
		final StringBuffer command = new StringBuffer();

		for (int i = 0; i < commandParts.length; ++i) {
			if (commandParts[i] != null) {

				if (putQuotes && commandParts[i].indexOf(' ') != -1 && !QUOTED_STRING_PATTERN.matcher(commandParts[i]).matches()) {
					command.append('"').append(commandParts[i]).append('"');
				} else {
					command.append(commandParts[i]);
				}
				command.append(' ');
			}
		}

		return command.toString();

	}

}
