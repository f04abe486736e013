/*
 * Lists JTAG cable names by running the Quartus jtagconfig tool with --enum and parsing its
 * standard output. The work happens in the constructor, so each new instance starts one process;
 * the results are then read through toArray and isValid.
 */
package monitor.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.globals.Globals;

public class CableEnumerator {
    private List<String> cables;
    private boolean error;
    /**
     * An instance field initializer, so it runs before the constructor body and needs
     * Globals.gHost to be set up already.
     */
    private final String JTAGCONFIG_COMMAND = Globals.gHost.getQuartusRootDir("bin64/jtagconfig --enum", true);

    public CableEnumerator() {
        error = false;
        enumCables();
    }

    public boolean isValid() {
        return !error;
    }

    public String[] toArray() {
        // Never null, because cables is assigned before the process is started; after a failure it
        // holds whatever was parsed.
        return cables.toArray(new String[cables.size()]);
    }

    private void enumCables() {
        final Runtime rt = Runtime.getRuntime();
        cables = new ArrayList<>();
        try {
            Process jtagconfig = rt.exec(JTAGCONFIG_COMMAND);

            try (final BufferedReader in = new BufferedReader(new InputStreamReader(jtagconfig.getInputStream()))) {

                String line;
                Matcher m;
                // Only numbered lines count; e.g. "1) CableName [port]" adds "CableName [port]",
                // while indented device lines are skipped.
                Pattern cablePattern = Pattern.compile("\\d+\\) (.+)");

                while ((line = in.readLine()) != null) {
                    m = cablePattern.matcher(line);
                    if (m.matches()) {
                        cables.add(m.group(1));
                    }
                }
            } finally {
                // Both other process streams are closed even if reading stdout throws.
                jtagconfig.getErrorStream().close();
                jtagconfig.getOutputStream().close();
            }
            // Waits for exit only after stdout is drained, so the process can't block on a full
            // output pipe.
            jtagconfig.waitFor();
        } catch (Exception e) {
            Logger.error("ERROR: Error enumerating JTAG cables. (" + e + ")");
            error = true;
        }
    }
}
