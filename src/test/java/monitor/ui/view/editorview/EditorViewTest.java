/*
 * Two tests drive the editor view on the Swing event thread through ViewTestFixture.onEdt. The
 * first writes a two-line C file and opens it in a tab. It then inserts a line at the start, finds
 * "b" with the search bar's Next button and saves, checking the dirty flag, the tab title, the
 * selection and the bytes on disk along the way. The second opens two files and checks that the
 * first text area keeps its own text once the second is open. Each test empties the tab pane in a
 * finally block, so it is emptied even when an assertion fails.
 */
package monitor.ui.view.editorview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import monitor.ui.view.ViewTestFixture;

import org.junit.Test;

/**
 * Opening a file in the editor, editing it, finding text with the search bar and saving it.
 * Needs a display (xvfb-run).
 */
public class EditorViewTest {

	@Test(timeout = 20000)
	public void opensEditsFindsAndSavesAFile() throws Exception {
		final File file = File.createTempFile("editor", ".c");
		file.deleteOnExit();
		// The text has two lines, and its only "b" is in the second line; the search check below
		// depends on that.
		Files.write(file.toPath(), "int a = 1;\nint b = a;\n".getBytes(StandardCharsets.UTF_8));

		ViewTestFixture.onEdt(new Callable<Void>() {
			public Void call() throws Exception {
				EditorView view = new EditorView();
				JFrame frame = new JFrame();
				frame.add(view);
				frame.setSize(600, 400);
				frame.setVisible(true);
				try {
					TextTabbedPane tabs = view.getTextTabs();
					tabs.openSingleFile(file, true);
					FilePane pane = tabs.getCurrentFilepane();
					FileTextArea text = pane.getTextArea();
					assertEquals("int a = 1;\nint b = a;\n", text.getText());
					assertFalse(pane.NeedsSaving());

					// Typing marks the tab as changed.
					text.setCaretPosition(0);
					// With the caret at 0, the new line goes before the original text, which is
					// the order the saved file is checked against at the end.
					text.setSelectedText("// edited\n");
					assertTrue(pane.NeedsSaving());
					// The "+" in the tab title is the visible sign of unsaved changes.
					assertTrue(tabs.getTitleAt(0).contains("+"));

					// Find "b" from the start with the search bar's Next button.
					text.setCaretPosition(0);
					view.showSearchBar("b", false);
					// The search bar is taken as the view's second child, so this cast depends on
					// the order in which the view adds its components.
					JPanel searchBar = (JPanel)view.getComponent(1);
					assertTrue(searchBar.isVisible());
					for (JButton button : ViewTestFixture.find(searchBar, JButton.class))
						if (button.getText().equals("Next"))
							button.doClick();
					assertEquals("b", text.getSelectedText());
					// The selection starts after "// edited\n" (10 chars), "int a = 1;\n" (11) and
					// "int " (4), which puts it at offset 25.
					assertEquals("// edited\nint a = 1;\nint ".length(), text.getSelectionStart());

					tabs.SaveCurrentFile();
					assertFalse(pane.NeedsSaving());
					assertEquals("// edited\nint a = 1;\nint b = a;\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				} finally {
					// Stops the file watcher.
					view.getTextTabs().removeAll();
					// Disposing the frame keeps the shown window from outliving the test.
					frame.dispose();
				}
				return null;
			}
		});
	}

	@Test(timeout = 20000)
	public void eachOpenFileKeepsItsOwnText() throws Exception {
		final File first = File.createTempFile("first", ".c");
		final File second = File.createTempFile("second", ".c");
		first.deleteOnExit();
		second.deleteOnExit();
		Files.write(first.toPath(), "int first;\n".getBytes(StandardCharsets.UTF_8));
		Files.write(second.toPath(), "int second;\n".getBytes(StandardCharsets.UTF_8));

		ViewTestFixture.onEdt(new Callable<Void>() {
			public Void call() throws Exception {
				// The view is never placed in a frame here; only its tab pane is used.
				TextTabbedPane tabs = new EditorView().getTextTabs();
				try {
					tabs.openSingleFile(first, true);
					FileTextArea firstText = tabs.getCurrentFilepane().getTextArea();
					tabs.openSingleFile(second, true);
					// firstText was taken before the second open, so this shows that opening
					// another file left the first area's text alone.
					assertEquals("int first;\n", firstText.getText());
					assertEquals("int second;\n", tabs.getCurrentFilepane().getTextArea().getText());
				} finally {
					tabs.removeAll();
				}
				return null;
			}
		});
	}
}
