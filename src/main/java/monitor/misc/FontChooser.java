/*
 * Shows a modal dialog where the user picks a font family, style and size from three lists, each
 * copied into a text field beside it. The text fields decide the result: createFontFromFields
 * reads them both to restyle the sample text and to build the font that OK returns. The
 * constructors run initComponents to build the widgets and their listeners, then init to fill the
 * lists, select the starting font and center the dialog. The initializing flag makes the list
 * listeners ignore the selections made during setup. showDialog blocks until OK or Cancel disposes
 * the dialog.
 */
package monitor.misc;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

/**
 * A dialog presenting a list of fonts, to choose one as the return font.
 * A sample text is also presented so the user can see the font.
 */
public class FontChooser extends JDialog {
    
    /**
     * Models behind the name, style and size lists; they are created and attached in init, so they
     * are null until initComponents has finished and init has run.
     */
    private DefaultListModel fontNameListModel;
    private DefaultListModel styleListModel;
    private DefaultListModel sizeListModel;

    
    /**
     * Value handed back by showDialog; only the OK handler sets it to a font, so Cancel or closing
     * the window leaves it null.
     */
    private Font retFont = null;

    /**
     * True only while init runs, so the selection listeners skip the selections that
     * populateCurrentFont makes; otherwise a font of size 13 would select list cell 14 and
     * overwrite the size field with "14".
     */
    private boolean initializing;
    
    /**
     * These strings are the style list rows and the text the style field holds, and both
     * conversion methods compare against them, so all three uses must keep the same spelling.
     */
    private static final String PLAIN_STYLE_STR = "Plain";
    private static final String BOLD_STYLE_STR = "Bold";
    private static final String ITALIC_STYLE_STR = "Italic";
    private static final String BOLD_ITALIC_STYLE_STR = "Bold Italic";

    /**
     * The size list holds 2, 4, 6 … 72, which is 36 rows; odd sizes and sizes above 72 have no row
     * but can still be typed into the size field.
     */
    private static final int FONT_MIN = 2;
    private static final int FONT_MAX = 72;
    private static final int FONT_JUMP = 2;

    private static final String SAMPLE_TEXT = "The quick brown fox jumps over the lazy dog";

    /**
     * The look and feel's default label font, read once when the class loads; the one-argument
     * constructor starts from it.
     */
    private static final Font DEFAULT_FONT = new JLabel().getFont();
    
    /**
     * Starts the dialog on the default label font; it is modal on the given parent.
     */
    public FontChooser(Frame parent) {
        super(parent, true);

        initComponents();
        
        init(parent, DEFAULT_FONT);
    }

    /**
     * Starts the dialog on the given font, which must not be null because populateCurrentFont
     * reads its family, style and size.
     */
    public FontChooser(Frame parent, Font font) {
        super(parent, true);

        initComponents();
        
        init(parent, font);
    }

    /**
     * Must run after initComponents, because it uses the widgets created there and centers the
     * dialog using the size that pack set.
     */
    private void init(Frame parent, Font font) {
        initializing = true;

        setResizable(false);
        
        // Each model is assigned to its field and attached to its list in one step, so
        // populateLists fills the same models the lists show.
        fontNameList.setModel(fontNameListModel = new DefaultListModel());
        styleList.setModel(styleListModel = new DefaultListModel());
        sizeList.setModel(sizeListModel = new DefaultListModel());
        
        ((PlainDocument)sizeInputField.getDocument()).setDocumentFilter(new NumberOnlyFilter());
        
        // The lists must be filled before populateCurrentFont, because selecting a value needs a
        // matching row in the model.
        populateLists();
        populateCurrentFont(font);
        
        sampleTextArea.setWrapStyleWord(true);
        sampleTextArea.setLineWrap(true);
        sampleTextArea.setText(SAMPLE_TEXT);
        // Reads the fields that populateCurrentFont just filled, so the sample shows the starting
        // font before the dialog appears.
        changeSampleText();

        // Centers over the parent, for example parent x 100 and width 800 with a dialog 400 wide
        // gives x = (800 - 400) / 2 + 100 = 300; with no parent the position from pack is kept.
        if (parent != null) {
            Rectangle parentRect = parent.getBounds();
            Rectangle thisRect = getBounds();

            thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
            thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;

            setBounds(thisRect);
            setMinimumSize(thisRect.getSize());
        }
        
        initializing = false;
    }

    /**
     * setVisible blocks here because the dialog is modal, and returns once OK, Cancel or closing
     * the window disposes it; the result is the OK font or null.
     */
    public Font showDialog() {
        setVisible(true);
        
        return retFont;
    }
    
    private void populateLists() {
        // Families come in the order the local graphics environment reports them, and that order
        // is the list order.
        String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        
        for (String fontName : fontNames) {
            fontNameListModel.addElement(fontName);
        }
        
        styleListModel.addElement(PLAIN_STYLE_STR);
        styleListModel.addElement(BOLD_STYLE_STR);
        styleListModel.addElement(ITALIC_STYLE_STR);
        styleListModel.addElement(BOLD_ITALIC_STYLE_STR);
        
        // Sizes are added as autoboxed Integer values, which populateCurrentFont's boxed int must
        // match when it selects a row.
        for (int size = FONT_MIN; size <= FONT_MAX; size += FONT_JUMP) {
            sizeListModel.addElement(size);
        }
    }
    
    /**
     * Sets each list and its field from the font; each field gets the value even when the list has
     * no matching row.
     */
    private void populateCurrentFont(Font font) {
        fontNameList.setSelectedValue(font.getFamily(), true);
        fontNameInputField.setText(font.getFamily());
        
        String fontStyleString = fontStyleToString(font.getStyle());
        
        styleList.setSelectedValue(fontStyleString, true);
        styleInputField.setText(fontStyleString);
        
        int fontSize = font.getSize();
        
        // To ensure that there's a cell selected, the font size
        // needs to be even to deal with  the size cell list
        int fontSizeDisplay = (fontSize % 2 == 0) ? fontSize : fontSize + 1;
        
        // The size field keeps the exact size below, so a font of size 13 shows 13 in the field
        // and 14 in the list; the OK result uses the field.
        sizeList.setSelectedValue(fontSizeDisplay, true);
        sizeInputField.setText(Integer.toString(fontSize));
    }
    
    /**
     * Builds a font from the three fields; the style falls back to plain, and a size field that
     * does not parse as an int, such as an empty one, gives null.
     */
    private Font createFontFromFields() {
        String name = fontNameInputField.getText();
        int style = styleStringToFontStyle(styleInputField.getText());
        String sizeStr = sizeInputField.getText();
        
        if ((name == null) || (sizeStr == null)) {
            return null;
        }
        
        try {
            int size = Integer.parseInt(sizeStr);
        
            return new Font(name, style, size);
        } catch (NumberFormatException e) {
        }
        
        return null;
    }
    
    /**
     * Matching ignores case, so "bold italic" typed into the field works; null or unknown text
     * gives PLAIN instead of failing.
     */
    private int styleStringToFontStyle(String styleString) {
        if (styleString != null) {
            if (styleString.equalsIgnoreCase(PLAIN_STYLE_STR)) {
                return Font.PLAIN;
            } else if (styleString.equalsIgnoreCase(BOLD_STYLE_STR)) {
                return Font.BOLD;
            } else if (styleString.equalsIgnoreCase(ITALIC_STYLE_STR)) {
                return Font.ITALIC;
            } else if (styleString.equalsIgnoreCase(BOLD_ITALIC_STYLE_STR)) {
                // BOLD is 1 and ITALIC is 2, so the combined style is 3, which fontStyleToString
                // maps back to "Bold Italic".
                return Font.ITALIC | Font.BOLD;
            } else {
                return Font.PLAIN;
            }
        } else {
            return Font.PLAIN;
        }
    }
    
    /**
     * Reverse of styleStringToFontStyle; any style value other than the three named cases is shown
     * as Plain.
     */
    private String fontStyleToString(int style) {
        switch (style) {
            case Font.BOLD: return BOLD_STYLE_STR;
            case Font.ITALIC: return ITALIC_STYLE_STR;
            case Font.BOLD | Font.ITALIC: return BOLD_ITALIC_STYLE_STR;
            case Font.PLAIN:
            default: return PLAIN_STYLE_STR;
        }
    }
    
    /**
     * When the fields give no font, the sample keeps its previous font instead of being cleared.
     */
    private void changeSampleText() {
        Font newFont = createFontFromFields();
        
        if (newFont != null) {
            sampleTextArea.setFont(newFont);
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jSeparator1 = new JSeparator();
        infoPanel = new JPanel();
        fontNameLabel = new JLabel();
        fontNameInputField = new JTextField();
        fontNameScrollPane = new JScrollPane();
        fontNameList = new JList<>();
        styleNameLabel = new JLabel();
        styleInputField = new JTextField();
        styleScrollPane = new JScrollPane();
        styleList = new JList<>();
        sizeLabel = new JLabel();
        sizeInputField = new JTextField();
        sizeScrollPane = new JScrollPane();
        sizeList = new JList<>();
        okButton = new JButton();
        cancelButton = new JButton();
        samplePanel = new JPanel();
        sampleLabel = new JLabel();
        sampleScrollPane = new JScrollPane();
        sampleTextArea = new JTextArea();

        // Closing the window disposes it just as the buttons do, which ends the blocking
        // showDialog with retFont unchanged.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Choose a font");

        // Style 1 is Font.BOLD, so the column headings are bold 12-point Tahoma.
        fontNameLabel.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        fontNameLabel.setText("Font Name");

        // Each list's selection listener forwards to its handler below, which updates the matching
        // field and the sample.
        fontNameList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                fontNameListValueChanged(evt);
            }
        });
        fontNameScrollPane.setViewportView(fontNameList);

        styleNameLabel.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        styleNameLabel.setText("Style");

        styleList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                styleListValueChanged(evt);
            }
        });
        styleScrollPane.setViewportView(styleList);

        sizeLabel.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        sizeLabel.setText("Size");

        sizeList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                sizeListValueChanged(evt);
            }
        });
        sizeScrollPane.setViewportView(sizeList);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Lays out four columns across (name, style, size, buttons); going down there is a heading
        // row, a field row that also holds OK, and a 100-pixel list row that also holds Cancel.
        GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
        infoPanel.setLayout(infoPanelLayout);
        infoPanelLayout.setHorizontalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(fontNameInputField, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                    .addComponent(fontNameLabel, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fontNameScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, infoPanelLayout.createSequentialGroup()
                        .addGap(9, 9, 9)
                        .addComponent(styleNameLabel, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE))
                    .addGroup(infoPanelLayout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(styleInputField, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
                            .addComponent(styleScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(sizeLabel, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                    .addComponent(sizeInputField)
                    .addComponent(sizeScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(okButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 8, Short.MAX_VALUE))
        );
        infoPanelLayout.setVerticalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fontNameLabel)
                    .addComponent(styleNameLabel)
                    .addComponent(sizeLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fontNameInputField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(styleInputField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sizeInputField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(okButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 9, Short.MAX_VALUE)
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(fontNameScrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                    .addComponent(styleScrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sizeScrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cancelButton))
            )
        );

        sampleLabel.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        sampleLabel.setText("Sample");

        sampleTextArea.setColumns(20);
        sampleTextArea.setRows(5);
        sampleScrollPane.setViewportView(sampleTextArea);

        // The sample panel holds only the heading and the scrollable text area, leaving an
        // 84-pixel gap to its right.
        GroupLayout samplePanelLayout = new GroupLayout(samplePanel);
        samplePanel.setLayout(samplePanelLayout);
        samplePanelLayout.setHorizontalGroup(
            samplePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(samplePanelLayout.createSequentialGroup()
                .addGroup(samplePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sampleLabel, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sampleScrollPane))
                .addGap(84, 84, 84))
        );
        samplePanelLayout.setVerticalGroup(
            samplePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(samplePanelLayout.createSequentialGroup()
                .addComponent(sampleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sampleScrollPane)
                .addGap(16, 16, 16))
        );

        // The info panel sits at its preferred height above the sample panel, which takes any
        // extra height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(samplePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(samplePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack fixes the dialog size here; init later reads these bounds for centering and uses
        // them as the minimum size.
        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        // May store null when the size field does not parse, so callers of showDialog get null in
        // that case as well as on Cancel.
        retFont = createFontFromFields();
        dispose();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        retFont = null;
        dispose();
    }

    /**
     * Acts only on the final event of a selection change and never during init, then copies the
     * chosen family into its field and refreshes the sample.
     */
    private void fontNameListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting() && !initializing) {
            fontNameInputField.setText(fontNameList.getSelectedValue());
            changeSampleText();
        }
    }

    private void styleListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting() && !initializing) {
            styleInputField.setText(styleList.getSelectedValue());
            changeSampleText();
        }
    }

    private void sizeListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting() && !initializing) {
            // The list holds Integer values, so the selection is turned back into text for the
            // size field.
            sizeInputField.setText(sizeList.getSelectedValue().toString());
            changeSampleText();
        }
    }

    /**
     * The widget fields are created in initComponents, which must run before init or any handler
     * uses them.
     */
    private JButton cancelButton;
    private JTextField fontNameInputField;
    private JLabel fontNameLabel;
    private JList<String> fontNameList;
    private JScrollPane fontNameScrollPane;
    private JPanel infoPanel;
    private JSeparator jSeparator1;
    private JButton okButton;
    private JLabel sampleLabel;
    private JPanel samplePanel;
    private JScrollPane sampleScrollPane;
    private JTextArea sampleTextArea;
    private JTextField sizeInputField;
    private JLabel sizeLabel;
    private JList<Integer> sizeList;
    private JScrollPane sizeScrollPane;
    private JTextField styleInputField;
    private JList<String> styleList;
    private JLabel styleNameLabel;
    private JScrollPane styleScrollPane;
}
