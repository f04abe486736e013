package monitor.ui.view.editorview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.globals.Globals;
import monitor.globals.PersistentData;
import monitor.ui.view.disassembly.LeftBar;

/**
 * Gutter to the left of a file's text: line numbers and source breakpoint markers, aligned with
 * the text area painter. While enabled, a left click toggles the source breakpoint of the line.
 * As the document's listener it also marks the pane as changed.
 */
@SuppressWarnings("serial")
public class EditorLeftBar extends JComponent implements DocumentListener {

	private static final Color BACKGROUND_COLOR = new Color(225, 225, 225);
	private static final Color LINE_NUMBER_COLOR = new Color(128, 128, 128);
	private static final int MARGIN = 3;

	private final FilePane filePane;

	public EditorLeftBar(FilePane filePane) {
		this.filePane = filePane;
		setOpaque(true);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e))
					toggleBreakpointAt(e.getY());
			}
		});
	}

	/** Called when the text area scrolls: the visible line range has changed. */
	public void onCaretUpdated() {
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getTextFontMetrics();
		int digits = Math.max(2, String.valueOf(filePane.getTextArea().getLineCount()).length());
		return new Dimension(fm.charWidth('0') * digits + fm.getAscent() + 3 * MARGIN, 0);
	}

	@Override
	protected void paintComponent(Graphics g) {
		FileTextArea textArea = filePane.getTextArea();
		FontMetrics fm = getTextFontMetrics();
		int lineHeight = fm.getHeight();
		int markerSize = Math.min(fm.getAscent(), lineHeight - 2);

		g.setColor(BACKGROUND_COLOR);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(textArea.getPainter().getFont());

		String path = filePane.getAbsoluteFilepath();
		boolean canHaveBreakpoints = !filePane.isFileNew();
		int firstLine = textArea.getFirstLine();
		int lineCount = textArea.getLineCount();
		for (int line = firstLine, top = 0; line < lineCount && top < getHeight(); line++, top += lineHeight) {
			// Breakpoint lines are 1-based, text area lines 0-based.
			if (canHaveBreakpoints && Globals.gDebuggingSessionManager.getSourceBreakpointManager().isBreakSet(path, line + 1)) {
				g.setColor(LeftBar.BREAKPOINT_CIRCLE_COLOR);
				g.fillOval(MARGIN, top + (lineHeight - markerSize) / 2, markerSize, markerSize);
			}
			String number = String.valueOf(line + 1);
			g.setColor(LINE_NUMBER_COLOR);
			// Numbers are right-aligned and share the text's baseline.
			g.drawString(number, getWidth() - MARGIN - fm.stringWidth(number), top + lineHeight - fm.getLeading() - fm.getMaxDescent());
		}
	}

	/**
	 * Toggles the source breakpoint on the line at y, if the bar is enabled and source-level
	 * debugging is on (without it a session has no source to map lines to addresses).
	 */
	private void toggleBreakpointAt(int y) {
		if (!isEnabled() || filePane.isFileNew() || !Globals.gPersistentData.getBoolean(PersistentData.PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG))
			return;
		FileTextArea textArea = filePane.getTextArea();
		int line = textArea.getFirstLine() + y / getTextFontMetrics().getHeight();
		if (line < textArea.getLineCount()) {
			Globals.gDebuggingSessionManager.getSourceBreakpointManager().toggleBreakpoint(filePane.getAbsoluteFilepath(), line + 1);
			repaint();
		}
	}

	private FontMetrics getTextFontMetrics() {
		return getFontMetrics(filePane.getTextArea().getPainter().getFont());
	}

	////// DocumentListener: any edit marks the file as changed

	public void insertUpdate(DocumentEvent e) {
		documentEdited();
	}

	public void removeUpdate(DocumentEvent e) {
		documentEdited();
	}

	public void changedUpdate(DocumentEvent e) {
	}

	private void documentEdited() {
		filePane.FileChanged(true);
		// The number of digits, and so the width, may have changed.
		revalidate();
		repaint();
	}
}
