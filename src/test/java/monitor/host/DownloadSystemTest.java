/*
 * Downloads the opened project's SOF file over the JTAG cable named in its project file. The
 * project and host roots come from helpers in ProgramTypeTest.
 */
package monitor.host;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import monitor.globals.Globals;
import monitor.project.program.types.ProgramTypeTest;

public class DownloadSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The download runs external host tools, so this limit fails the test instead of letting it
     * hang.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void setUpClass() {
        // This must run before Globals is first used, because the host roots are derived from
        // user.dir.
        ProgramTypeTest.useStandInInstall();
    }

    @Test
    public void sofIsDownloadedToTheFpgaOnTheProjectsCable() throws Exception {
        // The stand-in jtagconfig lists this cable; on it the FPGA is the second device.
        ProgramTypeTest.openArmAssemblyProject(tmp.getRoot(), "DE-SoC [1-1]");

        // The SOF name comes from the project loaded just above; "jtag" is passed as the second
        // argument, and true means success.
        assertTrue(DownloadSystem.downloadSOF(Globals.gProject.system.sofFilename, "jtag"));
    }
}
