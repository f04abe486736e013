/*
 * Shows autocomplete suggestions for a text field in a borderless popup that does not take focus,
 * placed just below the field or, if it would run off the bottom of the screen, just above it.
 * Rows are loaded with setObjects or addObjects. One column of each row becomes a word in a trie,
 * and a map ties that word back to its full row. Each edit to the attached field starts a
 * background thread that queries the trie under a fair lock, then rebuilds the table model on the
 * Swing event thread and shows or hides the popup. Key-release bindings on the field move the
 * selection with wrap-around, copy the chosen word into the field or close the popup, and then
 * notify an optional delegate.
 */
package monitor.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.globals.Globals;
import monitor.misc.Trie.Trie;

/**
 * Implements three listener interfaces so that one instance registers itself on the field's
 * document, on the field for focus changes, and on the main frame for moves and resizes.
 */
public class SuggestionDialog extends javax.swing.JDialog implements DocumentListener, ComponentListener, FocusListener {

    /**
     * Each callback runs after the dialog has handled the key, and receives whether the popup was
     * visible before that handling began.
     */
    public interface SuggestionDialogDelegate {

        public void enterKeyPressed(boolean isVisible);

        public void upKeyPressed(boolean isVisible);

        public void downKeyPressed(boolean isVisible);

    }

    /**
     * Holds strings that the renderer draws in bold; a cell matches when its text is in the set,
     * whatever column it is in.
     */
    public final Set<String> boldSet;
    public SuggestionDialogDelegate delegate;
    /**
     * Sets the index of the row element that becomes the trie word and that Enter or a
     * double-click copies back into the field. It is read when rows are added, so it must be set
     * before loading data.
     */
    public int columnIndexForSuggesting = 0;

    /**
     * Action-map keys that link the key-release strokes on the text field to their handlers.
     */
    protected static final String DOWN_BUTTON_RELEASE_KEY = "DOWN_RELEASED";
    protected static final String UP_BUTTON_RELEASE_KEY = "UP_RELEASED";
    protected static final String ENTER_BUTTON_RELEASE_KEY = "ENTER_RELEASED";
    protected static final String ESCAPE_BUTTON_RELEASE_KEY = "ESCAPE_RELEASED";
    protected final DefaultSuggestionTableModel suggestionTableModel;

    protected JTextField textField;
    protected Trie trieTree;
    /**
     * Maps each trie word to the row it came from, so the table can show every column of that row.
     * If two rows give the same word, the later row wins.
     */
    protected final Map<String, List<Object>> wordToValuesMap;
    /**
     * Held while the trie is replaced, filled or queried; fairness grants waiting threads the lock
     * in arrival order.
     */
    protected final Lock trieLock = new ReentrantLock(true); // fair lock
    /**
     * While true, document events from the field start no lookup, so the dialog's own writes to
     * the field do not reopen the popup.
     */
    protected boolean ignoreTextFieldDocumentUpdates;
    /**
     * Set by place(): true when the popup sits below the field, false when it was flipped above
     * it.
     */
    protected boolean isDisplayedDownward;

    public SuggestionDialog(java.awt.Frame parent) {
        super(parent, false);
        initComponents();
        suggestionTable.setDefaultRenderer(Object.class, new DefaultSuggestionTableCellRenderer());
        suggestionTable.setDefaultRenderer(String.class, new DefaultSuggestionTableCellRenderer());
        suggestionTable.setDefaultRenderer(List.class, new DefaultSuggestionTableCellRenderer());

        this.suggestionTableModel = new DefaultSuggestionTableModel();
        this.suggestionTable.setModel(this.suggestionTableModel);
        this.suggestionTable.setShowGrid(false);
        this.suggestionTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        this.suggestionTable.setTableHeader(null);
        this.scrollPane.setColumnHeaderView(null);
        this.textField = null;
        this.trieTree = new Trie();
        this.wordToValuesMap = new HashMap<>();
        this.boldSet = new HashSet<>();
        this.ignoreTextFieldDocumentUpdates = false;
        this.isDisplayedDownward = true;
        this.delegate = null;
        // A window that cannot take focus leaves keyboard focus in the text field, so the key
        // bindings keep working and opening the popup does not trigger focusLost.
        this.setFocusableWindowState(false);

        // Caps the dialog at the size that pack() produced from the fixed scroll-pane size in
        // initComponents.
        this.setMaximumSize(this.getSize());

        // A left-button double-click on a row chooses it, in the same way Enter does.
        this.suggestionTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                if (me.getButton() == java.awt.event.MouseEvent.BUTTON1 && me.getClickCount() == 2) {
                    SuggestionDialog.this.doubleClick(me.getPoint());
                }
            }
        });

        // Listens to the main frame so the popup follows the field when the frame moves or
        // resizes. Globals.gUIManager must be ready before this constructor runs.
        JFrame mainFrame = Globals.gUIManager.getUserInterface().getMainFrame();
        mainFrame.addComponentListener(this);
    }

    /**
     * A null argument is ignored and the current field stays attached. Listeners move before the
     * field is stored, because addTextFieldDocumentListener detaches them from the field still
     * held in this.textField.
     */
    public void setTextField(JTextField textField) {
        if (textField != null) {
            this.addKeyBindingForTextField(textField);
            this.addTextFieldDocumentListener(textField);
            this.textField = textField;
        }
    }

    private void addKeyBindingForTextField(JTextField settingTextField) {
        // The final true makes each stroke fire on key release. WHEN_FOCUSED limits the bindings
        // to times when this field has focus.
        settingTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true), DOWN_BUTTON_RELEASE_KEY);
        settingTextField.getActionMap().put(DOWN_BUTTON_RELEASE_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                downPressed();
            }
        });

        settingTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true), UP_BUTTON_RELEASE_KEY);
        settingTextField.getActionMap().put(UP_BUTTON_RELEASE_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                upPressed();
            }
        });

        settingTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), ENTER_BUTTON_RELEASE_KEY);
        settingTextField.getActionMap().put(ENTER_BUTTON_RELEASE_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                enterPressed();
            }
        });

        settingTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), ESCAPE_BUTTON_RELEASE_KEY);
        settingTextField.getActionMap().put(ESCAPE_BUTTON_RELEASE_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                escapePressed();
            }
        });
    }

    /**
     * Moves the document and focus listeners from the current field to the new one, so one dialog
     * listens to one field at a time.
     */
    private void addTextFieldDocumentListener(JTextField settingTextField) {
        if (this.textField != null) {
            this.textField.getDocument().removeDocumentListener(this);
            this.textField.removeFocusListener(this);
        }

        if (settingTextField != null) {
            settingTextField.getDocument().addDocumentListener(this);
            settingTextField.addFocusListener(this);
        }
    }

    protected void textFieldUpdated(DocumentEvent de) {
        if ((this.trieTree == null) || this.ignoreTextFieldDocumentUpdates) {
            return;
        }

        DocumentEvent.EventType type = de.getType();
        // Insert and change events always start a lookup, but a removal starts one only if the
        // popup is already open. For example, backspacing "ab" to "a" with the popup hidden keeps
        // it hidden, while typing "c" looks up "ac".
        if (!type.equals(DocumentEvent.EventType.REMOVE) || isVisible()) {
            this.startWordUpdateThread();
        }
    }

    /**
     * Starts a new thread on every call. It reads the field and queries the trie while holding the
     * lock, then posts the table rebuild to the event thread, which runs after the lock is
     * released. An exception skips the rebuild and leaves the popup as it was.
     */
    private void startWordUpdateThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SuggestionDialog.this.trieLock.lock();
                try {
                    String prefix = textField.getText();
                    List<String> suggestions = trieTree.getWords(prefix);

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            suggestionTableModel.clear();
                            suggestionTable.clearSelection();

                            for (String string : suggestions) {
                                List<Object> suggestionPayload = wordToValuesMap.get(string);
                                if (suggestionPayload != null) {
                                    suggestionTableModel.addRow(suggestionPayload);
                                } else {
                                    // A word with no row in the map is shown as a one-column row
                                    // that holds only the word.
                                    suggestionTableModel.addRow(new ArrayList<Object>(Arrays.asList(string)));
                                }
                            }

                            // The column count is the widest row added since the last clear, so it
                            // can change between lookups. The structure event makes the table
                            // rebuild its columns. When nothing matches, the popup closes instead.
                            if (suggestions.size() > 0) {
                                suggestionTableModel.fireTableDataChanged(); // fire the event that all data has changed in the model
                                suggestionTableModel.fireTableStructureChanged(); // no cells have changed, but the structure of the table
                                showDialog();
                            } else {
                                closeDialog();
                            }
                        }
                    });
                } catch (Exception e) {
                    // ignore errors while looking up suggestions
                } finally {
                    SuggestionDialog.this.trieLock.unlock();
                }
            }
        }).start();
    }

    @SuppressWarnings("CallToThreadDumpStack")
    public void setObjects(List<List<Object>> objects) {
        this.trieLock.lock();
        try {
            // A fresh trie and an empty map drop all earlier words. addObjects takes the same
            // reentrant lock again, which raises the hold count instead of blocking.
            this.trieTree = new Trie();
            this.wordToValuesMap.clear();
            addObjects(objects);
        } catch (Exception e) {
            // ignore errors while rebuilding the trie
        } finally {
            this.trieLock.unlock();
        }
    }

    @SuppressWarnings("CallToThreadDumpStack")
    public void setObjects1D(List<?> objects) {
        this.trieLock.lock();
        try {
            this.trieTree = new Trie();
            this.wordToValuesMap.clear();
            addObjects1D(objects);
        } catch (Exception e) {
            // ignore errors while rebuilding the trie
        } finally {
            this.trieLock.unlock();
        }
    }

    @SuppressWarnings("CallToThreadDumpStack")
    public void addObjects(List<List<Object>> objects) {
        this.trieLock.lock();
        try {
            if (objects != null) {
                for (List<Object> list : objects) {
                    int listSize = list == null ? 0 : list.size();
                    // Null rows, null keys and rows too short to contain the key column are
                    // skipped. If two rows share a key, the trie gets the word again and the map
                    // keeps the later row.
                    if (listSize > 0 && columnIndexForSuggesting < listSize && list.get(columnIndexForSuggesting) != null) {
                        // The key is the element's toString(), so non-string keys are searched by
                        // their text. Enter and double-click copy a key back only when the element
                        // really is a String.
                        String keyString = list.get(columnIndexForSuggesting).toString();
                        this.trieTree.addWord(keyString);
                        this.wordToValuesMap.put(keyString, list);
                    }
                }
            }
        } catch (Exception e) {
            // ignore errors while adding words
        } finally {
            this.trieLock.unlock();
        }
    }

    @SuppressWarnings("CallToThreadDumpStack")
    public void addObjects1D(List<?> objects) {
        this.trieLock.lock();
        try {
            if (objects != null) {
                if (columnIndexForSuggesting == 0) {
                    for (Object obj : objects) {
                        String keyString = obj.toString();
                        this.trieTree.addWord(keyString);
                        this.wordToValuesMap.put(keyString, Arrays.asList(obj));
                    }
                }
            }
        } catch (Exception e) {
            // ignore errors while adding words
        } finally {
            this.trieLock.unlock();
        }
    }

    /**
     * Places the popup before showing it so it appears at the right spot. Each lookup clears the
     * selection, so after a lookup the first row becomes selected.
     */
    public void showDialog() {
        place();
        setVisible(true);

        if (suggestionTable.getSelectedRow() < 0 && suggestionTable.getRowCount() > 0 && suggestionTable.getColumnCount() > 0) {
            suggestionTable.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Clearing the text is not ignored, so the removal event may start one lookup if the popup is
     * open. The explicit call then queries the empty prefix even when the popup is hidden.
     */
    public void clearTextFieldShowAllWords() {
        this.setTextFieldText("", false);
        startWordUpdateThread();
    }

    public void closeDialog() {
        setVisible(false);
    }

    public void beginIgnoringTextFieldUpdates() {
        this.ignoreTextFieldDocumentUpdates = true;
    }

    public void endIgnoringTextFieldUpdates() {
        this.ignoreTextFieldDocumentUpdates = false;
    }

    /**
     * Returns an empty list if the query throws; otherwise it returns the trie's result for the
     * prefix.
     */
    public List<String> getWordsFromTrie(String prefix) {

        this.trieLock.lock();
        List<String> ret = new ArrayList<>();
        try {
            ret = this.trieTree.getWords(prefix);
        } catch (Exception e) {
            // ignore errors and return what was found
        } finally {
            this.trieLock.unlock();
        }

        return ret;

    }

    /**
     * setText fires its document events on this same thread before returning, so the flag set
     * around it is enough to drop them. The flag is always cleared afterwards, which also ends any
     * earlier beginIgnoringTextFieldUpdates.
     */
    protected void setTextFieldText(String text, boolean ignoreDocumentUpdates) {
        if (this.textField != null && text != null) {
            if (ignoreDocumentUpdates) {
                this.beginIgnoringTextFieldUpdates();
            }

            this.textField.setText(text);

            if (ignoreDocumentUpdates) {
                this.endIgnoringTextFieldUpdates();
            }
        }
    }

    /**
     * Flips only vertically; x always lines up with the field's left edge. Example: a field at
     * y=700 with height 25, a 140-high dialog and a 768-high screen give 725+140=865>768, so the
     * popup goes to y=560, above the field. It does nothing while the field is not showing,
     * because getLocationOnScreen needs an on-screen component.
     */
    protected void place() {
        if (textField != null && this.textField.isShowing()) {
            Point textFieldPoint = this.textField.getLocationOnScreen();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension dialogSize = this.getSize();
            int xPos, yPos;

            int yPosDown = textFieldPoint.y + textField.getHeight();
            if (yPosDown + dialogSize.height > screen.height) {
                xPos = textFieldPoint.x;
                yPos = textFieldPoint.y - dialogSize.height;
                isDisplayedDownward = false;
            } else {
                xPos = textFieldPoint.x;
                yPos = textFieldPoint.y + textField.getHeight();
                isDisplayedDownward = true;
            }

            setLocation(xPos, yPos);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        scrollPane = new javax.swing.JScrollPane();
        suggestionTable = new javax.swing.JTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setUndecorated(true);
        // This placeholder model is replaced by DefaultSuggestionTableModel in the constructor.
        suggestionTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{

                },
                new String[]{

                }
        ));
        suggestionTable.setToolTipText("");
        scrollPane.setViewportView(suggestionTable);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 291, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * With no selection (-1), the index counts as 0, so the first press selects row 1. With 3 rows
     * and row 2 selected, floorMod(3, 3)=0 wraps to the top. The delegate is told whether or not
     * the popup was open.
     */
    protected void downPressed() {
        boolean isVisible = isVisible();
        if (isVisible) {
            int itemCount = this.suggestionTable.getRowCount();
            if (itemCount > 0) {
                int selectedIndex = Math.max(0, this.suggestionTable.getSelectedRow());
                int newIndex = Math.floorMod(selectedIndex + 1, itemCount);

                this.suggestionTable.setRowSelectionInterval(newIndex, newIndex);

                // Ensure this row is visible in the view
                Rectangle rect = this.suggestionTable.getCellRect(newIndex, newIndex, true);
                this.suggestionTable.scrollRectToVisible(rect);
            }
        }
        if (this.delegate != null) {
            this.delegate.downKeyPressed(isVisible);
        }
    }

    protected void upPressed() {
        boolean isVisible = isVisible();
        if (isVisible) {
            int itemCount = this.suggestionTable.getRowCount();
            if (itemCount > 0) {
                int selectedIndex = Math.max(0, this.suggestionTable.getSelectedRow());
                // Wraps upward: with 3 rows and row 0 selected (or no selection), floorMod(-1,
                // 3)=2 selects the last row.
                int newIndex = Math.floorMod(selectedIndex - 1, itemCount);
                this.suggestionTable.setRowSelectionInterval(newIndex, newIndex);

                // Ensure this row is visible in the view
                Rectangle rect = this.suggestionTable.getCellRect(newIndex, newIndex, true);
                this.suggestionTable.scrollRectToVisible(rect);
            }
        }

        if (this.delegate != null) {
            this.delegate.upKeyPressed(isVisible);
        }
    }

    /**
     * Copies the selected row's key into the field with updates ignored, so no new lookup starts,
     * and then closes the popup. A non-String key leaves the field and the popup as they are. The
     * delegate receives the visibility from before closing.
     */
    protected void enterPressed() {
        boolean isVisible = isVisible();
        if (isVisible) {

            int selectedRow = this.suggestionTable.getSelectedRow();
            Object selectedObj = this.suggestionTableModel.getValueAt(selectedRow, this.columnIndexForSuggesting);
            if (selectedObj != null && selectedObj instanceof String) {
                this.setTextFieldText((String) selectedObj, true);
                this.closeDialog();
            }
        }

        if (this.delegate != null) {
            this.delegate.enterKeyPressed(isVisible);
        }
    }

    /**
     * Only closes the popup; it does not call the delegate and does not touch the field.
     */
    protected void escapePressed() {
        if (isVisible()) {
            this.closeDialog();
        }
    }

    @SuppressWarnings("CallToThreadDumpStack")
    protected void doubleClick(Point clickPoint) {
        int index = this.suggestionTable.rowAtPoint(clickPoint);
        if (index < this.suggestionTable.getRowCount()) {
            Object clickedObject = this.suggestionTableModel.getValueAt(index, this.columnIndexForSuggesting);
            if (clickedObject != null && clickedObject instanceof String) {
                this.setTextFieldText((String) clickedObject, true);
                this.closeDialog();
            }
        }
    }

    /* Text Field Document Listener */
    @Override
    public void insertUpdate(DocumentEvent de) {
        // Every kind of document event goes to the same handler, which decides from the event type
        // whether to look up.
        this.textFieldUpdated(de);
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
        this.textFieldUpdated(de);
    }

    @Override
    public void changedUpdate(DocumentEvent de) {
        this.textFieldUpdated(de);
    }

    /* Component Listener */
    @Override
    public void componentResized(ComponentEvent ce) {
        // Moves and resizes of the main frame re-place the popup so it stays attached to the
        // field.
        this.place();
    }

    @Override
    public void componentMoved(ComponentEvent ce) {
        this.place();
    }

    @Override
    public void componentShown(ComponentEvent ce) {
    }

    @Override
    public void componentHidden(ComponentEvent ce) {
    }

    /* Table Model And Renderer */
    class DefaultSuggestionTableModel extends AbstractTableModel {

        private final List<List<Object>> dataSource;
        /**
         * Only grows as rows are added, and goes back to 0 on clear().
         */
        private int maxColumns;

        public DefaultSuggestionTableModel() {
            this.dataSource = new ArrayList<>();
            this.maxColumns = 0;
        }

        @Override
        public int getRowCount() {
            return this.dataSource.size();
        }

        @Override
        public int getColumnCount() {
            return this.maxColumns;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Cells beyond a short row's end return null instead of throwing, so the renderer gets
            // a null value for them.
            if (row < this.dataSource.size() && col < this.dataSource.get(row).size()) {
                return dataSource.get(row).get(col);
            }
            return null;
        }

        public void addRow(List<Object> newRow) {
            if (newRow != null) {
                this.dataSource.add(newRow);
                this.maxColumns = Math.max(this.maxColumns, newRow.size());
            }
        }

        /**
         * Adds each row through addRow, so null rows are skipped here as well.
         */
        public void addRows(List<List<Object>> newRows) {
            for (List<Object> row : newRows) {
                this.addRow(row);
            }
        }

        /**
         * Fires no event; the lookup thread fires the data and structure events after it refills
         * the model.
         */
        public void clear() {
            this.dataSource.clear();
            this.maxColumns = 0;
        }
    }

    /**
     * Wraps a single DefaultTableCellRenderer, whose JLabel is restyled and returned for every
     * cell.
     */
    class DefaultSuggestionTableCellRenderer implements javax.swing.table.TableCellRenderer {

        protected DefaultTableCellRenderer defaultRenderer;

        private final Color EVEN_BACKGROUND_COLOUR = new Color(240, 240, 240);
        private final Color ODD_BACKGROUND_COLOUR = Color.white;
        private final Color SELECTED_FORGROUND_COLOUR = Color.white;
        private final Color SELECTED_BACKGROUND_COLOUR = Color.blue;
        private final Color UNSELECTED_FORGROUND_COLOUR = Color.black;

        public DefaultSuggestionTableCellRenderer() {
            this.defaultRenderer = new DefaultTableCellRenderer();
        }

        @Override
        public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            JLabel renderer = (JLabel) defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

            if (value != null) {
                Color forgroundColour = isSelected ? SELECTED_FORGROUND_COLOUR : UNSELECTED_FORGROUND_COLOUR;
                // Unselected rows alternate: even rows get light grey and odd rows white, so row 0
                // is grey and row 1 is white. Selected rows are white text on blue.
                Color backgroundColour = isSelected ? SELECTED_BACKGROUND_COLOUR : ((row % 2 == 0) ? EVEN_BACKGROUND_COLOUR : ODD_BACKGROUND_COLOUR);

                renderer.setText(value.toString());
                renderer.setBackground(backgroundColour);
                renderer.setForeground(forgroundColour);

                // Matching uses the same toString() text that is displayed, so a key from any
                // column can be made bold.
                if (SuggestionDialog.this.boldSet.contains(value.toString())) {
                    Font currFont = renderer.getFont();
                    Font bolded = new Font(currFont.getFontName(), java.awt.Font.BOLD, currFont.getSize());
                    renderer.setFont(bolded);
                }

                // The first column, which holds the key when columnIndexForSuggesting is 0, is
                // left-aligned; the other columns are right-aligned.
                renderer.setHorizontalAlignment(col > 0 ? SwingConstants.RIGHT : SwingConstants.LEFT);
            }

            return renderer;
        }
    }

    /* Focus Listener */
    @Override
    public void focusGained(FocusEvent fe) {
        // This listener is attached only by setTextField with a non-null field, so textField is
        // set here. Gaining focus with an empty field opens the full list.
        if (this.textField.getText().isEmpty()) {
            // Show the dialog if there is no text. If there's text, the doc modify listener will handle it.
            startWordUpdateThread();
        }
    }

    @Override
    public void focusLost(FocusEvent fe) {
        // Losing focus always hides the popup. Since the popup itself cannot take focus, clicking
        // into it does not cause this.
        closeDialog();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JTable suggestionTable;
    // End of variables declaration//GEN-END:variables
}
