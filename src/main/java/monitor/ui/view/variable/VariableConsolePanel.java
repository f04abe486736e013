/*
 * Provides a one-line console text field for entering variable commands, backed by a pop-up
 * suggestion list and a bounded input history. Enter sends the trimmed text to the owning display
 * panel and records it. When the suggestion dialog is hidden, Up and Down step backward and
 * forward through that history. populateSuggestionDialogWords builds the suggestions on a
 * background thread and applies only the newest result on the Swing event thread. setState
 * switches the field between enabled, disabled and loading, changing its placeholder text to
 * match.
 */
package monitor.ui.view.variable;

import java.awt.Point;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.SubProgram;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.globals.Globals;
import monitor.misc.PlaceholderTextField;
import monitor.misc.SuggestionDialog;

/**
 * A simple console UI component for adding or removing variables.
 *
 */
public class VariableConsolePanel extends JPanel
        implements SuggestionDialog.SuggestionDialogDelegate {

    /**
     * Controls whether the input field accepts text and which placeholder it shows; see setState.
     */
    public enum ConsoleState {
        DISABLED,
        LOADING,
        ENABLED
    }

    //Private data types to hold on to state      
    private static final String EMPTY_STATE_PLACEHOLDER_TEXT =
            "Start typing to add variables or \"/help\"...";
    private static final String DISABLED_STATE_PLACEHOLDER_TEXT =
            "Adding variables is disabled";
    private static final String LOADING_VARIABLES_STATE_PLACEHOLDER_TEXT =
            "Loading variables...";

    /**
     * Starts as null, so the first setState call always applies, whichever state it asks for.
     */
    private ConsoleState state;

    private final SuggestionDialog suggestionDialog;

    private final VariableDisplayPanel parentDisplayPanel;

    private final ConsoleInputHistory inputHistory;

    /**
     * Counts populate requests. Each background task keeps the number it was given and checks it
     * on the event thread, so an older, slower task cannot overwrite newer suggestions.
     */
    private final AtomicInteger populateGeneration = new AtomicInteger();

    /**
     * Default constructor.
     */
    public VariableConsolePanel() {
        // Leaves the parent display panel null.
        this(null);
    }

    /**
     * Creates a new VariableConsolePanel.
     *
     * @param parentDisplayPanel the VariableDisplayPanel object that owns this
     * VariableConsolePanel
     */
    public VariableConsolePanel(VariableDisplayPanel parentDisplayPanel) {
        initComponents();
        suggestionDialog = new SuggestionDialog(
                Globals.gUIManager.getMainWindow().getFrame());
        // A non-focusable window lets the text field keep keyboard focus while the suggestion
        // dialog is shown.
        suggestionDialog.setFocusableWindowState(false);
        suggestionDialog.setTextField(inputField);
        // Registering as the delegate routes the dialog's Enter, Up and Down callbacks to the key
        // methods at the end of this class.
        suggestionDialog.delegate = this;
        this.parentDisplayPanel = parentDisplayPanel;
        // The history keeps up to 30 entries and overwrites the oldest once it is full.
        inputHistory = new ConsoleInputHistory(30);
        state = null;
    }

    // <editor-fold defaultstate="collapsed" desc=" Public Methods ">
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the console state in step with the Swing enabled flag, so disabling the panel also
        // disables the text field.
        setState(enabled ? ConsoleState.ENABLED : ConsoleState.DISABLED);
    }

    /**
     *
     * @param state the state to set
     */
    public void setState(ConsoleState state) {
        // Setting the current state again does nothing. Only a change updates the field's enabled
        // flag and placeholder.
        if (this.state == null || this.state != state) {
            this.state = state;
            switch (this.state) {
                case ENABLED:
                    inputField.setEnabled(true);
                    inputField.setPlaceHolderText(EMPTY_STATE_PLACEHOLDER_TEXT);
                    break;
                case DISABLED:
                    inputField.setEnabled(false);
                    inputField.setPlaceHolderText(DISABLED_STATE_PLACEHOLDER_TEXT);
                    break;
                case LOADING:
                    inputField.setEnabled(false);
                    inputField.setPlaceHolderText(LOADING_VARIABLES_STATE_PLACEHOLDER_TEXT);
                    break;
            }
        }
    }

    public void populateSuggestionDialogWords(CompileUnit currCU,
            SubProgram currSP, BigInteger currPC, Integer currLineNumber) {

        // The generation is taken before the thread starts, which ties this request to its own
        // number. Any later call increments the counter and makes this request stale.
        final int generation = populateGeneration.incrementAndGet();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Only global names go into the bold set. Local names are listed but not bolded.
                final List<String> boldNames = new ArrayList<>();
                // Each row is a two-element list: the variable name, then its type's display
                // string. The type string is empty when the compile unit has no type for the
                // variable. Globals come first, then locals.
                final List<List<Object>> varDisplaylist = new ArrayList<>();
                if (currCU != null) {
                    List<Variable> globalsList = currCU.GetGlobalVariables();
                    for (Variable var : globalsList) {
                        VariableType vtype = currCU.GetVariableType(var.getVariableType());
                        List<Object> innerList = new ArrayList<>();
                        innerList.add(var.getName());
                        innerList.add(vtype != null ? vtype.getDisplayString(currCU) : "");
                        varDisplaylist.add(innerList);
                        boldNames.add(var.getName());
                    }
                }
                // Locals need the compile unit as well as the subprogram, because their types are
                // resolved through the compile unit. The locals themselves are selected by the
                // current PC and line number.
                if (currCU != null && currSP != null) {
                    List<Variable> localsList = currSP.getVariables(currPC, currLineNumber);
                    for (Variable var : localsList) {
                        VariableType vtype = currCU.GetVariableType(var.getVariableType());
                        List<Object> innerList = new ArrayList<>();
                        innerList.add(var.getName());
                        innerList.add(vtype != null ? vtype.getDisplayString(currCU) : "");
                        varDisplaylist.add(innerList);
                    }
                }
                // The results are applied on the event dispatch thread, since Swing components
                // must only be touched there. The lists above are built off that thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // Only the most recent call is applied.
                        if (generation != populateGeneration.get()) {
                            // For example, two calls made in quick succession leave the counter at
                            // 2. If the task holding generation 1 finishes last, its result is
                            // dropped here.
                            return;
                        }
                        // Clearing before adding replaces the previous request's bold names rather
                        // than adding to them.
                        suggestionDialog.boldSet.clear();
                        suggestionDialog.boldSet.addAll(boldNames);
                        suggestionDialog.setObjects(varDisplaylist);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * When "Enter" key is pressed on input field: 1. Passes the trimmed text
     * from the input field to the parent display panel as a command and adds
     * it to the input history. 2. Clears the input field.
     *
     */
    private void enterPressedOnInputField() {
        String text = inputField.getText();

        if (text != null) {
            text = text.trim();
            if (!text.isEmpty()) {
                // Blank or whitespace-only input is neither sent nor recorded, but the field is
                // still cleared below.
                parentDisplayPanel.parseTextInputCommand(text, false);
                inputHistory.addToHistory(text);
            }
        }
        // The programmatic clear sits between the begin and end calls on the dialog, and that pair
        // must stay balanced around setText.
        suggestionDialog.beginIgnoringTextFieldUpdates();
        inputField.setText("");
        suggestionDialog.endIgnoringTextFieldUpdates();
    }

    /**
     *
     * @return A {@link Point} of the bottom left corner of the inputField in
     * the VariableConsolePanel.
     */
    public Point getBottomLeftPositionOfInput() {
        Point screenPoint = inputField.getLocationOnScreen();
        // Screen y grows downward, so adding the field's height gives its bottom edge.
        // getLocationOnScreen requires the field to be showing.
        return new Point(screenPoint.x, screenPoint.y + inputField.getHeight());
    }

    /**
     *
     * @return The input field used in the console.
     */
    public PlaceholderTextField getInputField() {
        return inputField;
    }

    public SuggestionDialog getSuggestionDialog() {
        return suggestionDialog;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Private Methods ">
    // class for maintaining a list of input lines history
    class ConsoleInputHistory {

        private static final int DEFAULT_MAX_LINES = 30;

        private final int MAX_LINES;

        private String[] lineHistory;

        /**
         * lineCount is the number of stored lines, up to MAX_LINES. headPointer is the index of
         * the newest line. linePointer is the line shown while browsing, or -1 when not browsing.
         */
        private int lineCount;
        private int linePointer;
        private int headPointer;

        public ConsoleInputHistory() {
            this(DEFAULT_MAX_LINES);
        }

        public ConsoleInputHistory(int size) {
            lineHistory = new String[size];
            MAX_LINES = size;
            lineCount = 0;
            linePointer = -1;
            headPointer = -1;
        }

        public void resetLinePointer() {
            linePointer = -1;
        }

        /**
         * Walks backward from the newest line and stops at the oldest. Example: after adding a, b
         * and c, headPointer is 2 and lineCount is 3, so successive calls return c, b, a, then a
         * again. Returns an empty string when the history is empty.
         */
        public String getLessRecentLine() {
            String lineToReturn;

            // The oldest line follows the newest in ring order. Once the buffer wraps, say 31 adds
            // to a 30-slot history, headPointer is 0 and the oldest line is at index 1.
            if (!isEmpty()) {
                int lineToGetFrom;
                // pointer that denotes the index with the oldest element
                int oldestLine = Math.floorMod(headPointer + 1, lineCount);

                if (linePointer == -1) {
                    // if this is the first retrieval, use the most recent
                    // element ->> headPointer
                    lineToGetFrom = linePointer = headPointer;
                } else if (linePointer == oldestLine) {
                    // no older lines to go to, so just go to the oldest one
                    lineToGetFrom = linePointer;
                } else {
                    // use earlier (older) line ->> (linePointer - 1)
                    lineToGetFrom = linePointer =
                            Math.floorMod(linePointer - 1, lineCount);
                }

                lineToReturn = getFromHistoryList(lineToGetFrom);
            } else {
                lineToReturn = "";
            }

            return lineToReturn;
        }

        /**
         * Walks forward toward the newest line. Stepping past the newest ends browsing:
         * linePointer goes back to -1 and an empty string is returned, as it also is when not
         * browsing. Continuing the example above, after reaching a, the calls return b, c, then an
         * empty string.
         */
        public String getMoreRecentLine() {
            String lineToReturn;

            if (!isEmpty()) {
                int lineToGetFrom;
                if (linePointer == -1) {
                    lineToGetFrom = -1;
                } else if (linePointer == headPointer) {
                    linePointer = -1;
                    lineToGetFrom = -1;
                } else {
                    lineToGetFrom = linePointer =
                            Math.floorMod(linePointer + 1, lineCount);
                }

                lineToReturn = getFromHistoryList(lineToGetFrom);
            } else {
                lineToReturn = "";
            }

            return lineToReturn;
        }

        public void addToHistory(String text) {
            if (text != null) {
                // A line equal to the most recent entry is not stored again, so entering the same
                // command twice keeps one copy. Older duplicates stay.
                if (isEmpty() || !lineHistory[headPointer].equals(text)) {
                    headPointer = Math.floorMod(headPointer + 1, MAX_LINES);
                    // The count stops growing at MAX_LINES, after which each add overwrites the
                    // oldest slot.
                    lineCount = Math.min(MAX_LINES, lineCount + 1);
                    lineHistory[headPointer] = text;
                }

                // Every add, stored or skipped, ends browsing, so the next Up starts from the
                // newest line.
                resetLinePointer();
            }
        }

        /**
         * Resetting the counters is enough, because reads are bounded by lineCount and start from
         * headPointer, so old array entries cannot be reached.
         */
        public void clearHistory() {
            lineCount = 0;
            linePointer = -1;
            headPointer = -1;
        }

        private boolean isEmpty() {
            return lineCount == 0;
        }

        private String getFromHistoryList(int index) {
            String st;
            // An index of -1, or any index past the stored lines, maps to an empty string, which
            // is how callers see "no line".
            if (index < 0 || index >= lineCount) {
                st = "";
            } else {
                st = lineHistory[index];
            }

            return st;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Generated Components ">
    // Variables declaration - do not modify//GEN-BEGIN:variables    
    private PlaceholderTextField inputField;

    // End of variables declaration//GEN-END:variables

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        inputField = new monitor.misc.PlaceholderTextField();

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The field stretches horizontally with 4-pixel margins and a preferred width of 448.
        // Vertically it stays at its preferred height.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(4, 4, 4)
                                .addComponent(inputField, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE)
                                .addGap(4, 4, 4))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(4, 4, 4)
                                .addComponent(inputField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(4, 4, 4))
        );

        inputField.setPlaceHolderText(EMPTY_STATE_PLACEHOLDER_TEXT);
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void enterKeyPressed(boolean dialogIsVisible) {
        // When the suggestion dialog is visible, nothing is submitted here.
        if (!dialogIsVisible) {
            enterPressedOnInputField();
        }
    }

    @Override
    public void upKeyPressed(boolean dialogIsVisible) {
        if (!dialogIsVisible) {
            suggestionDialog.beginIgnoringTextFieldUpdates();
            // An empty history yields an empty string, which clears the field.
            inputField.setText(inputHistory.getLessRecentLine());
            suggestionDialog.endIgnoringTextFieldUpdates();

        }
    }

    @Override
    public void downKeyPressed(boolean dialogIsVisible) {
        if (!dialogIsVisible) {
            String recentLine = inputHistory.getMoreRecentLine();

            // An empty result means browsing ended or never started. The field then keeps its
            // text, and only when it is already empty does the dialog show all suggestions.
            if (recentLine != null && !recentLine.isEmpty()) {
                suggestionDialog.beginIgnoringTextFieldUpdates();
                inputField.setText(recentLine);
                suggestionDialog.endIgnoringTextFieldUpdates();
            } else {
                String currText = inputField.getText();
                if (currText == null || currText.isEmpty()) {
                    suggestionDialog.clearTextFieldShowAllWords();
                }
            }
        }
    }
    // </editor-fold>
}
