/*
 * Checks how Defaults.init merges a config file with command-line keys. It writes a four-key file,
 * passes it with --config-file alongside overriding keys, and reads the values back through the
 * getters.
 */
package monitor.globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandLineKeysOverrideTheConfigFile() throws Exception {
        File config = tmp.newFile("test.config");
        // Two of the four file keys are overridden on the command line (the Nios II flags and
        // project_name), and debug is overridden by a bare key.
        Files.write(config.toPath(), ("project_name=fromFile\n"
                + "niosII_c_compiler_flags=-O0\n"
                + "arm_a9_c_compiler_flags=-O2\n"
                + "debug=false\n").getBytes(StandardCharsets.UTF_8));

        Defaults defaults = new Defaults();
        // The Nios II override uses one dash, while the others use two; both forms are read as
        // keys.
        defaults.init(new CommandLineArguments(new String[] {
                "--config-file", config.getPath(), "-niosII_c_compiler_flags=-O3", "--project_name=", "--debug" }));

        // The file says -O0, but the command line's -O3 wins for the same key.
        assertEquals("-O3", defaults.getDefault(Defaults.NIOSII_OPTIONS_PREFIX, Defaults.C_COMPILER_FLAGS));
        // The ARM flags are given only in the file, so its -O2 shows through.
        assertEquals("-O2", defaults.getDefault(Defaults.ARM_A9_OPTIONS_PREFIX, Defaults.C_COMPILER_FLAGS));
        // A key given with an empty value still overrides; a bare key means true.
        assertEquals("", defaults.getDefault(Defaults.PROJECT_NAME));
        // The file's debug=false is replaced by true from the bare --debug.
        assertTrue(defaults.getDefaultAsBoolean(Defaults.SHOW_DEBUG_WINDOW));
        // Untouched keys keep their built-in values.
        assertEquals("_start", defaults.getDefault(Defaults.NIOSII_OPTIONS_PREFIX, Defaults.ASM_START_SYMBOL));
    }
}
