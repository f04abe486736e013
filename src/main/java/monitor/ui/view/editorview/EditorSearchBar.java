package monitor.ui.view.editorview;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Find/replace bar shown below the editor tabs. In find mode the replace field and its buttons are
 * hidden. All actions go to the EditorSearchBarListener.
 */
public class EditorSearchBar {

	/** The bar itself, added to the editor view. */
	public final JPanel panel;

	private final JTextField txtFind;
	private final JTextField txtReplace;
	private final JLabel lblReplace;
	private final JButton btnReplace;
	private final JButton btnReplaceAll;
	private final JCheckBox chkMatchCase;
	private final JCheckBox chkWrap;

	private EditorSearchBarListener listener;

	public EditorSearchBar() {
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));

		txtFind = new JTextField(16);
		txtReplace = new JTextField(16);
		lblReplace = new JLabel("Replace with:");
		JButton btnNext = new JButton("Next");
		JButton btnPrev = new JButton("Previous");
		btnReplace = new JButton("Replace");
		btnReplaceAll = new JButton("Replace All");
		chkMatchCase = new JCheckBox("Match case");
		chkWrap = new JCheckBox("Wrap", true);
		JButton btnClose = new JButton("Close");

		panel.add(new JLabel("Find:"));
		panel.add(txtFind);
		panel.add(btnNext);
		panel.add(btnPrev);
		panel.add(lblReplace);
		panel.add(txtReplace);
		panel.add(btnReplace);
		panel.add(btnReplaceAll);
		panel.add(chkMatchCase);
		panel.add(chkWrap);
		panel.add(btnClose);

		// Enter in the find field searches forward, Enter in the replace field replaces once.
		txtFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNext();
			}
		});
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNext();
			}
		});
		btnPrev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (listener != null && !txtFind.getText().isEmpty())
					listener.findPrev(txtFind.getText(), chkMatchCase.isSelected(), chkWrap.isSelected());
			}
		});
		ActionListener replaceOnce = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replace(false);
			}
		};
		txtReplace.addActionListener(replaceOnce);
		btnReplace.addActionListener(replaceOnce);
		btnReplaceAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replace(true);
			}
		});
		ActionListener close = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (listener != null)
					listener.closeSearchBar();
			}
		};
		btnClose.addActionListener(close);
		// Escape anywhere in the bar closes it.
		panel.registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		setMode(false);
	}

	public void setSearchBarListener(EditorSearchBarListener listener) {
		this.listener = listener;
	}

	/** Puts text (usually the editor selection) into the find field; null keeps the current text. */
	public void setDefaultText(String text) {
		if (text != null)
			txtFind.setText(text);
		txtFind.selectAll();
	}

	/** @param replace true shows the replace field and buttons, false hides them */
	public void setMode(boolean replace) {
		lblReplace.setVisible(replace);
		txtReplace.setVisible(replace);
		btnReplace.setVisible(replace);
		btnReplaceAll.setVisible(replace);
		panel.revalidate();
	}

	public boolean requestFocusInWindow() {
		return txtFind.requestFocusInWindow();
	}

	private void findNext() {
		if (listener != null && !txtFind.getText().isEmpty())
			listener.findNext(txtFind.getText(), chkMatchCase.isSelected(), chkWrap.isSelected());
	}

	private void replace(boolean all) {
		if (listener != null && !txtFind.getText().isEmpty())
			listener.replace(txtFind.getText(), txtReplace.getText(), all, chkMatchCase.isSelected(), chkWrap.isSelected());
	}
}
