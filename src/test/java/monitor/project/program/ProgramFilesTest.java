/*
 * Copies a source file from another folder into a project folder with ProgramFiles.copyFile. It
 * then checks the copy's bytes and the absolute and relative names the list records for it.
 */
package monitor.project.program;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Util;

/** The Files view's drop: a file from elsewhere is copied into the project folder and listed as the copy. */
public class ProgramFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aDroppedFileIsCopiedIntoTheFolderAndListedAsTheCopy() throws Exception {
		File source = tmp.newFolder("elsewhere");
		File project = tmp.newFolder("project");
		File helper = new File(source, "helper.c");
		Files.writeString(helper.toPath(), "int helper(void) { return 1; }\n");
		// The expected absolute name is this path with "helper.c" appended, so the path is taken
		// in the form standardizePath returns.
		String projectPath = Util.standardizePath(project.getCanonicalPath(), false);

		// copyFile returns the ProgramFiles list that now holds the copied file.
		ProgramFiles files = new ProgramFiles().copyFile(helper, project, projectPath);

		File copy = new File(project, "helper.c");
		// Compares the copy's text with the source's.
		assertEquals(Files.readString(helper.toPath()), Files.readString(copy.toPath()));
		ProgramFiles.ProgramFile listed = files.iterator().next();
		// The listed entry names the copy inside the project, not the source in "elsewhere".
		assertEquals(projectPath + "helper.c", listed.absolute);
		assertEquals("helper.c", listed.relative);
	}
}
