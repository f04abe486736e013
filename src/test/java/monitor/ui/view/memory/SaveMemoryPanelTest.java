package monitor.ui.view.memory;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.TestTarget;
import monitor.ui.view.ViewTestFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The memory view's save panel writes the range, inclusive of the element at the end address,
 * to a file given by its full path (as Browse fills it in). Needs a display (xvfb-run).
 */
public class SaveMemoryPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void savesTheWholeRangeToAPathInAnotherFolder() throws Exception {
		ViewTestFixture.installUserInterface();
		TestTarget.CountingDebugger debugger = TestTarget.install();
		for (int i = 0; i < 4; i++)
			debugger.words.put(BigInteger.valueOf(0x100 + 4 * i), BigInteger.valueOf(i + 1));
		final File saved = new File(tmp.getRoot(), "words.csv");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SaveMemoryPanel panel = new SaveMemoryPanel();
				List<JTextField> fields = ViewTestFixture.find(panel, JTextField.class);
				fields.get(0).setText(saved.getPath());
				fields.get(1).setText("100");   // start
				fields.get(2).setText("10c");   // end: the fourth word
				ViewTestFixture.find(panel, JComboBox.class).get(0).setSelectedIndex(2); // Word
				for (JButton button : ViewTestFixture.find(panel, JButton.class))
					if (button.getText().equals("Save"))
						button.doClick();
			}
		});

		ViewTestFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return saved.exists() && Files.readString(saved.toPath()).endsWith("\n");
			}
		}, 15000);
		assertEquals("0x00000001,0x00000002,0x00000003,0x00000004\n", Files.readString(saved.toPath()));
	}
}
