/*
 * Extends the jEdit text area into a per-file source editor. It loads and saves files, picks a C
 * or one of two assembler token markers with a matching style table, and offers a context menu and
 * key bindings that forward to the enclosing tab pane or editor view. An UndoManager listens to
 * the document's edits and is detached while a file loads. Find and replace search the whole text
 * for the literal word, and a custom highlight paints the line where execution stopped.
 */
package monitor.ui.view.editorview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;
import javax.swing.undo.UndoManager;

import monitor.Logger;
import monitor.globals.Globals;
import monitor.misc.FontChooser;
import monitor.ui.view.variable.VariableView;
import monitor.ui.windows.VariableWindow;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.SyntaxDocument;
import org.syntax.jedit.SyntaxDocumentFilter;
import org.syntax.jedit.SyntaxStyle;
import org.syntax.jedit.TextAreaPainter;
import org.syntax.jedit.tokenmarker.CTokenMarker;
import org.syntax.jedit.tokenmarker.TokenMarker;

public class FileTextArea extends JEditTextArea {

    /*** The highlight for breakpoint hits. */
    public static final Color BREAKPOINT_HIT_HIGHLIGHT_COLOR = new Color(0xFF, 0xFF, 0xAC);
	
    /**
     * Records every undoable document edit once registered in the constructor; readInFile detaches
     * it while loading so the load itself can't be undone.
     */
    private final UndoManager undo_redo;
    /**
     * Gutter beside the text, set through SetLeftBar; stays null until then, so setFirstLine
     * checks it before use.
     */
    private EditorLeftBar leftBar;
    private static final Color ENABLED_COLOUR = Color.WHITE;
    private static final Color DISABLED_COLOUR = new Color(223, 223, 223);

    /**
     * Held as fields because their anonymous actions read them back, and each setUpPopupMenu call
     * replaces them with new items.
     */
    private JMenuItem addVariableAction;
    private JCheckBoxMenuItem toggleAutoIndent;
    private JCheckBoxMenuItem toggleBracketCompletion;
    /**
     * Created during field initialisation so the constructor can register it with the painter
     * before anything calls setLine, which needs the text area that registration supplies through
     * init.
     */
    private final BreakLineHighlight breakLine = new BreakLineHighlight();

    public FileTextArea() {
    	
        // The default constructor hands every text area jEdit's one shared document; each pane needs its own.
        setDocument(new SyntaxDocument());
        // jEdit's own current-line band is turned off, so the break-line band is the only
        // full-line fill.
        getPainter().setLineHighlightEnabled(false);
        getPainter().addCustomHighlight(breakLine);

        undo_redo = new UndoManager();
        // Attached after the new document is set, so it tracks this pane's document and not the
        // shared default.
        document.addUndoableEditListener(undo_redo);

        // Starts at 4, one of the four widths the popup offers.
        document.putProperty(PlainDocument.tabSizeAttribute, 4);
        document.setDocumentFilter(new SyntaxDocumentFilter());
        
        leftBar = null;

        // Each binding's action climbs from its event source to a FilePane and then to a
        // TextTabbedPane or EditorView, so the text area must sit directly inside a FilePane for
        // the casts to hold.
        inputHandler.addKeyBinding("C+S", new save());
        inputHandler.addKeyBinding("C+O", new open());
        inputHandler.addKeyBinding("C+N", new open_new());
        inputHandler.addKeyBinding("C+F", new find());
        inputHandler.addKeyBinding("C+H", new replace());
        
        // A null filename builds the menu without the assembler submenu; readInFile rebuilds it
        // once a filename is known.
        setUpPopupMenu(null);
        
    }

    @SuppressWarnings("serial")
	private void setUpPopupMenu(String filename) {
    	
        // Each call replaces the whole popup, so menu items from an earlier build are dropped, not
        // duplicated.
        popup = new JPopupMenu();

        // Cut
        JMenuItem cutAction = new JMenuItem(
            new AbstractAction("Cut") {

				@Override
				public void actionPerformed(ActionEvent e) {
					cut();
				}
            });
        // The accelerator is only shown in the menu; the key itself is handled by the text area's
        // own bindings.
        cutAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
        		InputEvent.CTRL_MASK));

        // Copy
        JMenuItem copyAction = new JMenuItem(
            new AbstractAction("Copy") {

				@Override
				public void actionPerformed(ActionEvent e) {
					copy();
				}
            });
        copyAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
        		InputEvent.CTRL_MASK));

        // Paste
        JMenuItem pasteAction = new JMenuItem(
            new AbstractAction("Paste") {

				@Override
				public void actionPerformed(ActionEvent e) {
					paste();
				}
            });
        pasteAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
        		InputEvent.CTRL_MASK));

        // Add as variable
        addVariableAction = new JMenuItem (
        	new AbstractAction("Add as Variable"){

    			@Override
    			public void actionPerformed(ActionEvent ae) {
    				addSelectedTextToVariableView();
    			}
        	});
        // Ctrl+Down here is a menu accelerator, so it works while the popup's owner window holds
        // focus.
        addVariableAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
        		InputEvent.CTRL_MASK));


        // Taken once per build and captured by the checkbox actions below; a filter swapped in
        // later won't be seen until the next build.
        final DocumentFilter dfilter = (DocumentFilter) getDocument().getDocumentFilter();
        
        toggleAutoIndent = new JCheckBoxMenuItem (
        	new AbstractAction("Auto Indent"){

    			@Override
    			public void actionPerformed(ActionEvent event) {
    	            // The check mark has already flipped when the action runs, so its new state is
    	            // copied straight into the filter's flag.
    	            boolean isChecked = toggleAutoIndent.getState();
    	            if ((dfilter != null) && dfilter instanceof SyntaxDocumentFilter) {
    	                ((SyntaxDocumentFilter) dfilter).autoTab = isChecked;
    	            }
    			}
        	});
        toggleAutoIndent.setToolTipText("Auto indent");
        

        toggleBracketCompletion = new JCheckBoxMenuItem (
            	new AbstractAction("Complete Brackets"){

        			@Override
        			public void actionPerformed(ActionEvent event) {
        	            // Same pattern as auto indent, setting the flag that setSelectedText reads
        	            // to move the caret back.
        	            boolean isChecked = toggleBracketCompletion.getState();
        	            if ((dfilter != null) && dfilter instanceof SyntaxDocumentFilter) {
        	                ((SyntaxDocumentFilter) dfilter).completeBrackets = isChecked;
        	            }
        			}
            	});
        toggleBracketCompletion.setToolTipText("Auto complete round, square and curly brackets.");

        // Font size...
        JMenuItem fontSizeItem = new JMenuItem(
        	new AbstractAction("Font...") {

			@Override
			public void actionPerformed(ActionEvent event) {

		        // The dialog opens on the main frame, seeded with the painter's current font.
		        FontChooser fontChooser = new FontChooser(
		            Globals.gUIManager.getMainWindow().getFrame(), painter.getFont());
		        
		        Font chosenFont = fontChooser.showDialog();
		        
		        // A null result means no font was chosen, and the font is left alone.
		        if (chosenFont != null) {
		        	painter.setFont (chosenFont);
		        	painter.repaint();
		        	// The gutter is repainted too because its rows follow the text's line height.
		        	leftBar.repaint();
		        }
			}
        	});
        fontSizeItem.setToolTipText("Adjust the font for this panel");
        

        // Tab width menu.
        JMenu tabWidthMenu = new JMenu("Tab width...");

        JMenuItem widthTwo = new JMenuItem (
            	new AbstractAction("2"){

        			@Override
        			public void actionPerformed(ActionEvent event) {
        				// The document property changes how tabs are measured, and the repaint
        				// redraws the text with the new stops.
        				document.putProperty(PlainDocument.tabSizeAttribute, 2);
        				painter.repaint();
        			}
            	});
        
        JMenuItem widthThree = new JMenuItem (
            	new AbstractAction("3"){

        			@Override
        			public void actionPerformed(ActionEvent event) {
        				document.putProperty(PlainDocument.tabSizeAttribute, 3);
        				painter.repaint();
        			}
            	});

        JMenuItem widthFour = new JMenuItem (
            	new AbstractAction("4"){

        			@Override
        			public void actionPerformed(ActionEvent event) {
        				document.putProperty(PlainDocument.tabSizeAttribute, 4);
        				painter.repaint();
        			}
            	});

        JMenuItem widthEight = new JMenuItem (
            	new AbstractAction("8"){

        			@Override
        			public void actionPerformed(ActionEvent event) {
        				document.putProperty(PlainDocument.tabSizeAttribute, 8);
        				painter.repaint();
        			}
            	});
        
        tabWidthMenu.add(widthTwo);
        tabWidthMenu.add(widthThree);
        tabWidthMenu.add(widthFour);
        tabWidthMenu.add(widthEight);
        
        // Add items as required.
        popup.add(cutAction);
        popup.add(copyAction);
        popup.add(pasteAction);
        popup.addSeparator();
        popup.add(addVariableAction);
        // The toggles only appear when the document uses a SyntaxDocumentFilter, and their checks
        // start from that filter's current flags.
        if ((dfilter != null) && dfilter instanceof SyntaxDocumentFilter) {

	        toggleAutoIndent.setState(((SyntaxDocumentFilter) dfilter).autoTab);
	        toggleBracketCompletion.setState(((SyntaxDocumentFilter) dfilter).completeBrackets);
	        popup.addSeparator();
	        popup.add(toggleAutoIndent);
	        popup.add(toggleBracketCompletion);
        }
        
        popup.add(fontSizeItem);
        popup.add(tabWidthMenu);   // Tab size
        
        // Add in the language specific assembler source options.
        if ((filename != null) && filename.endsWith(".s")) {
        	
        	// Only offered for ".s" files, so a user can override the marker
        	// checkTextSetTokenMarker guessed from the text.
        	JMenu chooseHighlighter = new JMenu ("Choose ASM Source Highlighting");

            JMenuItem armAsm = new JMenuItem (
                	new AbstractAction("Arm A9"){

            			@Override
            			public void actionPerformed(ActionEvent ae) {
            				// The marker is swapped without calling setHighlightingColours, so the
            				// painter keeps whatever style table it had.
            				setTokenMarker(new ArmAsmTokenMarker());
            				repaint();
            			}
                	});
            
            chooseHighlighter.add(armAsm);

            JMenuItem niosAsm = new JMenuItem (
                	new AbstractAction("Nios II"){

            			@Override
            			public void actionPerformed(ActionEvent ae) {
            				setTokenMarker(new Nios2AsmTokenMarker());
            				repaint();
            			}
                	});            

            chooseHighlighter.add(niosAsm);
            
        	popup.addSeparator();
        	popup.add(chooseHighlighter);
        }
    }


    public boolean readInFile(String filename) {
        boolean ret;

        /*Pause logging of text area edits for the time being*/
        document.removeUndoableEditListener(undo_redo);

        try {
            // Lines are joined with '\n' after each one, so CRLF endings become LF and the text
            // always ends in a newline: "a\r\nb" loads as "a\nb\n".
            BufferedReader br = new BufferedReader(new FileReader(filename));
            String text = "";
            String line;
            while ((line = br.readLine()) != null) {
                text += line;
                text += '\n';
            }
            br.close();
            // setText replaces the whole document, so it comes before the marker check, which
            // works on the new text.
            setText(text);
            checkTextSetTokenMarker(filename, text);
            // Rebuilt with the filename so ".s" files gain the assembler submenu.
            setUpPopupMenu(filename);
            this.setCaretPosition(0);
            ret = true;
        }
        catch (FileNotFoundException ex) {
            // Only a missing file shows a dialog; any other IOException just returns false.
            JOptionPane.showMessageDialog(this, "The file " + filename + " could not be read. It may have been deleted externally.",
            	"File Not Found", JOptionPane.ERROR_MESSAGE);
            ret = false;
        }
        catch (IOException ex) {
            ret = false;
        }

        /*Resume logging of text area edits*/
        document.addUndoableEditListener(undo_redo);

        // The listener was re-added after both the success and failure paths, so undo tracking
        // resumes whatever happened.
        return ret;
    }
    
    /** A completed opening bracket leaves the caret between the pair. */
    @Override
    public void setSelectedText(String selectedText) {
        super.setSelectedText(selectedText);
        DocumentFilter filter = getDocument().getDocumentFilter();
        // Fires only for one opening bracket while bracket completion is on; typed characters
        // arrive here as one-character selections.
        if (filter instanceof SyntaxDocumentFilter && ((SyntaxDocumentFilter) filter).completeBrackets
                && selectedText != null && selectedText.length() == 1 && "([{".contains(selectedText)) {
            // Steps the caret back one from where the insertion left it, e.g. from 11 to 10, which
            // lands between "(" and a closer that follows it.
            setCaretPosition(getCaretPosition() - 1);
        }
    }

    public void SetLeftBar(EditorLeftBar lb) {
    	leftBar = lb;
    }
    
    public boolean writeOutFile(String filename) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
            String text = getText();
            bw.write(text);

            // Choosing the marker again on save means saving under a new extension, such as ".c"
            // to ".s", re-highlights the text.
            checkTextSetTokenMarker(filename, text);

            bw.close();
        }
        catch (IOException ex) {
            // Failures are only logged, and the caller learns of them through the false return.
            Logger.error("Unable to save file:" + filename);
            return false;
        }
        return true;
    }

    public void setAndHighlightLine(final int lineNumber) {
        scrollTo(lineNumber, 0);
        breakLine.setLine(lineNumber - 1);        
    }
    
    public void clearHighlighting() {
    	// -1 matches no line index, since paintHighlight compares it with line indices counted
    	// from 0.
    	breakLine.setLine(-1);
    }

    public void ctrl_z() {
        UndoRedo(true);
    }

    public void ctrl_shift_z() {
        UndoRedo(false);
    }

    public void UndoRedo(boolean undo) {
        // Checking canUndo/canRedo first turns a request with nothing to undo or redo into a
        // no-op, not an exception.
        if (undo && undo_redo.canUndo()) {
            undo_redo.undo();
        } else if (!undo && undo_redo.canRedo()) {
            undo_redo.redo();
        }
    }

    @Override
    public void setFirstLine(int firstLine) {
    	// The gutter is told before the scroll takes effect, and only once it has been set.
    	if (leftBar != null)
    		leftBar.onCaretUpdated();
        super.setFirstLine(firstLine);
    }

    public static class save implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Works only when the event source's parent is a FilePane held directly in a
            // TextTabbedPane; otherwise the casts throw.
            FilePane fp = (FilePane)((Component)e.getSource()).getParent();
            TextTabbedPane tabs = (TextTabbedPane)fp.getParent();
            tabs.SaveCurrentFile();
        }
    }

    public static class open_new implements ActionListener  {
        public void actionPerformed(ActionEvent e) {
            FilePane fp = (FilePane)((Component)e.getSource()).getParent();
            TextTabbedPane tabs = (TextTabbedPane)fp.getParent();
            tabs.OpenNewFile();
        }
    }

    public static class open implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            FilePane fp = (FilePane)((Component)e.getSource()).getParent();
            TextTabbedPane tabs = (TextTabbedPane)fp.getParent();
            tabs.OpenFile();
        }
    }

    public static class find implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            FilePane fp = (FilePane)((Component)e.getSource()).getParent();
            // Find and replace expect the EditorView two levels above the FilePane and pass the
            // current selection, which may be null, as the starting search text.
            EditorView view = (EditorView)fp.getParent().getParent();
            view.showSearchBar(fp.getTextArea().getSelectedText(), false);
        }
    }
    
    public static class replace implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            FilePane fp = (FilePane)((Component)e.getSource()).getParent();
            EditorView view = (EditorView)fp.getParent().getParent();
            view.showSearchBar(fp.getTextArea().getSelectedText(), true);
        }
    }

    public void checkTextSetTokenMarker(String filename, String text) {
        // Only the extension decides here; for ".c" and ".h" control falls through to the style
        // update at the end.
        if (filename.endsWith(".c") || filename.endsWith(".h")) {
            setTokenMarker(new CTokenMarker());
        }
        else if (filename.endsWith(".s")) {
            /*pick the assembler whose keyword map alone recognises the first such word*/
            KeywordMap arm = ArmAsmTokenMarker.getKeywords();
            // Both keyword maps must load, or nothing about the marker or styles changes.
            KeywordMap nios = Nios2AsmTokenMarker.getKeywords();

            if (arm == null || nios == null) {
                return;
            }

            // Words are whitespace-separated, so a token like "x," keeps its comma and is looked
            // up with it.
            String[] words = text.split("\\s+");
            for (String word : words) {
                Segment seg = new Segment (word.toCharArray(), 0, word.length());
                byte armToken = arm.lookup(seg, 0, word.length());
                byte niosToken = nios.lookup(seg, 0, word.length());
                // A zero lookup means the word isn't in that map. The first word known to exactly
                // one map decides: known only to the Nios II map gives Nios II, and the reverse
                // gives ARM. Words known to both or neither are skipped.
                if (niosToken != 0 && armToken == 0) {
                    setTokenMarker(new Nios2AsmTokenMarker());
                    setHighlightingColours();
                    return;
                }
                if (niosToken == 0 && armToken != 0) {
                    setTokenMarker(new ArmAsmTokenMarker());
                    setHighlightingColours();
                    return;
                }
            }
            // No deciding word leaves the current marker in place and only refreshes its styles.
            setHighlightingColours();
            return;
        }

        // For other extensions the marker is unchanged and its style table is applied again.
        setHighlightingColours();
    }

    /* Styles are indexed by token id. */
    public static final SyntaxStyle[] C_STYLES = new SyntaxStyle[11];
    /**
     * Index 0 is never filled in any table, so a token id of 0 finds no style here.
     */
    public static final SyntaxStyle[] NIOS_II_STYLES = new SyntaxStyle[11];
    public static final SyntaxStyle[] ARM_STYLES = new SyntaxStyle[11];
    
    static	{
        // Ids 1 and 2 share one style, and ids 6 and 8 share a colour, differing only in the last
        // flag.
        C_STYLES[1] = new SyntaxStyle(new Color(0x969696), true, false);
        C_STYLES[2] = new SyntaxStyle(new Color(0x969696), true, false);
        C_STYLES[6] = new SyntaxStyle(new Color(0, 0, 230), false, true);
        C_STYLES[7] = new SyntaxStyle(new Color(0x9B00), false, false);
        C_STYLES[8] = new SyntaxStyle(new Color(0, 0, 230), false, false);
        C_STYLES[3] = new SyntaxStyle(new Color(0xCE7B00), false, false);
        C_STYLES[4] = new SyntaxStyle(Color.magenta, false, true);
        C_STYLES[5] = new SyntaxStyle(new Color(0x990033), false, true);
        C_STYLES[9] = new SyntaxStyle(Color.black, false, true);
        C_STYLES[10] = new SyntaxStyle(Color.red, false, true);
    }

    static {
        NIOS_II_STYLES[1] = new SyntaxStyle(new Color(0x969696), true, false);
        NIOS_II_STYLES[2] = new SyntaxStyle(new Color(0x969696), true, false);
        NIOS_II_STYLES[6] = new SyntaxStyle(new Color(0, 0x9B, 0), false, false);
        NIOS_II_STYLES[7] = new SyntaxStyle(Color.black, true, false);
        NIOS_II_STYLES[8] = new SyntaxStyle(Color.black, true, false);
        NIOS_II_STYLES[3] = new SyntaxStyle(new Color(0xCE7B00), false, false);
        NIOS_II_STYLES[4] = new SyntaxStyle(new Color(0, 0, 230), false, false);
        NIOS_II_STYLES[5] = new SyntaxStyle(Color.black, false, true);
        NIOS_II_STYLES[9] = new SyntaxStyle(Color.black, false, true);
        NIOS_II_STYLES[10] = new SyntaxStyle(Color.red, false, true);
    }

    static {
        // These entries are the same as the Nios II table's, index for index, so changing one
        // table doesn't affect the other.
        ARM_STYLES[1] = new SyntaxStyle(new Color(0x969696), true, false);
        ARM_STYLES[2] = new SyntaxStyle(new Color(0x969696), true, false);
        ARM_STYLES[6] = new SyntaxStyle(new Color(0, 0x9B, 0), false, false);
        ARM_STYLES[7] = new SyntaxStyle(Color.black, true, false);
        ARM_STYLES[8] = new SyntaxStyle(Color.black, true, false);
        ARM_STYLES[3] = new SyntaxStyle(new Color(0xCE7B00), false, false);
        ARM_STYLES[4] = new SyntaxStyle(new Color(0, 0, 230), false, false);
        ARM_STYLES[5] = new SyntaxStyle(Color.black, false, true);
        ARM_STYLES[9] = new SyntaxStyle(Color.black, false, true);
        ARM_STYLES[10] = new SyntaxStyle(Color.red, false, true);
    }

    private void setHighlightingColours() {
        // The style table follows the marker's class; any other marker, or none, leaves the
        // painter's styles unchanged.
        TokenMarker cMarker = getTokenMarker();
        if (cMarker != null) {
            if (cMarker instanceof CTokenMarker) {
                painter.setStyles(C_STYLES);
            }
            else if (cMarker instanceof Nios2AsmTokenMarker) {
                painter.setStyles(NIOS_II_STYLES);
            }
            else if (cMarker instanceof ArmAsmTokenMarker) {
                painter.setStyles(ARM_STYLES);
            }
        }
    }

    public void findAndSelectWord(String word, boolean next, boolean matchCase, boolean wrap, boolean showError) {
        /*wraps round if requested*/
        
        String searchArea = getText();

        // Runs over a snapshot of the whole text, so every search is a full scan from the start.
        Pattern pattern = Pattern.compile(createRegexStringForWord(word, matchCase));
        Matcher m = pattern.matcher(searchArea);

        int wrapStart = -1;
        int wrapEnd = -1;

        int start = -1;
        int end = -1;

        boolean foundWithWrap = false;
        boolean foundWithoutWrap = false;

        // A trace with the caret at 10 and matches at 3, 8 and 15. Forward, 3 and 8 are candidates
        // for wrapping and 15 wins. Backward, each earlier match overwrites start, so 8 wins. If
        // the caret were at 25 going forward, the wrap pick would be 3.
        while (m.find()) {
            // Strictly greater, so a match starting exactly at the caret is not taken as the next
            // hit.
            if (m.start() > this.getCaretPosition() && next) {
                start = m.start();
                end = m.end();
                foundWithoutWrap = true;
                break;
            }
            else if (m.end() < this.getCaretPosition() && !next) {
                start = m.start();
                end = m.end();
                foundWithoutWrap = true;
                continue;
            }
            else if (wrap) {
                // Forward keeps the first wrap candidate, the earliest in the text. Backward keeps
                // overwriting, ending on the last match in the text.
                if (!foundWithWrap || !next) {
                    wrapStart = m.start();
                    wrapEnd = m.end();
                    foundWithWrap = true;
                }
            }
        }

        // A hit in the wanted direction beats a wrapped one.
        if (foundWithoutWrap) {
            select(start, end);
        }
        else if (foundWithWrap) {
            select(wrapStart, wrapEnd);
        }

        // The dialog appears only when nothing matched at all and the caller asked for errors;
        // replace calls pass false after a successful replacement.
        if (!foundWithWrap && !foundWithoutWrap && showError) {
            /*display a message box*/
            JOptionPane.showMessageDialog(this, "No match found for '" + word + "'");
        }
    }

    public void findAndReplace(String from, String to, boolean all, boolean matchCase, boolean wrap) {
        if (all) {
            findAndReplaceAll(from, to, matchCase, wrap);
        }
        else {
            findAndReplaceSingleWord(from, to, matchCase, wrap);
        }
    }

    private void findAndReplaceSingleWord(String from, String to, boolean matchCase, boolean wrap) {
        String selectedText = getSelectedText();
        boolean replaced = false;
        
        if (selectedText != null) {
            // && binds tighter than ||, so this reads as an exact match when matchCase is set, or
            // a case-insensitive match when it isn't.
            if (matchCase && selectedText.equals(from) || !matchCase && selectedText.equalsIgnoreCase(from)) {
                // The selection is replaced first, then the search moves on silently, so the next
                // occurrence is selected without a "not found" dialog.
                setSelectedText(to);
                /*in the case that the replacement still causes 'from' to be in the text, move
                  selection to the next occurence*/
                findAndSelectWord(from, true, matchCase, wrap, false);
                replaced = true;
            }
        }
        
        /*not got a selection that can be replaced*/
        if (!replaced) {
            // Without a matching selection, this call only finds and selects, and the user must
            // ask again to replace.
            findAndSelectWord(from, true, matchCase, wrap, true);
        }
    }

    private void findAndReplaceAll(String from, String to, boolean matchCase, boolean wrap) {
        /*if the selection isn't the search text, then 'find' the next occurence*/
        String selectedText = getSelectedText();
        
        // The selection must equal the search text exactly, whatever matchCase says; otherwise
        // this call only selects the next occurrence.
        if (selectedText != null && selectedText.equals(from)) {
            /*then we can do the replacement*/
            String searchArea = getText();
            SyntaxDocument doc = getDocument();
            Pattern pattern = Pattern.compile(createRegexStringForWord(from, matchCase));
            Matcher matcher = pattern.matcher(searchArea);

            // Each replacement shifts later offsets by delta. Replacing "ab" with "xyz" gives
            // delta 1, so an original match at 5 is replaced at 6 after one earlier replacement.
            int delta = to.length() - from.length();
            int cummulativeDelta = 0;

            while (matcher.find()) {
                try {
                    // Each replacement is its own compound edit, so one undo step reverts one
                    // occurrence.
                    doc.beginCompoundEdit();
                    doc.replace(matcher.start() + cummulativeDelta, from.length(), to, null);
                    cummulativeDelta += delta;
                }
                catch (BadLocationException ble) {}
                finally {
                    doc.endCompoundEdit();
                }
            }
        }
        else {
            /*find the next occurence of the string*/
            findAndSelectWord(from, true, matchCase, wrap, false);
        }
    }

    private String createRegexStringForWord(String word, boolean caseSensitive) {
        String regex = "";

        // The inline (?i) flag makes the quoted word match case-insensitively.
        if (!caseSensitive) {
            regex += "(?i)";
        }

        // Pattern.quote makes the word literal, so "a.b" matches only "a.b"; an empty word yields
        // a pattern that matches at every position.
        regex += Pattern.quote(word);

        return regex;
    }

    public void setEnabled(boolean bool) {
    	super.setEnabled(bool);
    	// Disabling also makes the text read-only and greys the painter; the null check skips the
    	// colour when no painter exists yet.
    	setEditable(bool);
        if (painter != null) {
        	painter.setBackground (bool ? ENABLED_COLOUR : DISABLED_COLOUR);
        }
    }
    
	private void addSelectedTextToVariableView() {
		// Looks up the "variables" component and casts it, so that component must be a
		// VariableWindow.
		VariableView vv =
			((VariableWindow) Globals.gUIManager.getComponentFactory()
					.getComponent("variables")).getVariableView();
		// The selection is passed through as a variable name unchanged, and only when the view
		// accepts new variables and there is a selection.
		if (vv.canVariablesBeAdded()) {
			String selectedText = getSelectedText();
			if (selectedText != null) {
				vv.addVariableByName(selectedText);
			}
		}
	}
	

    /** Paints the line the program stopped on (-1 for none) in BREAKPOINT_HIT_HIGHLIGHT_COLOR. */
    private static class BreakLineHighlight implements TextAreaPainter.Highlight {
        /**
         * Set by init when the painter registers this highlight; setLine and paintHighlight both
         * depend on it.
         */
        private JEditTextArea textArea;
        /**
         * The highlight that was registered before this one, called after painting so earlier
         * highlights still draw.
         */
        private TextAreaPainter.Highlight next;
        /**
         * 0-based index of the stopped line; -1 paints nothing.
         */
        private int line = -1;

        void setLine(int line) {
            this.line = line;
            // Repaints the whole painter, since the previous stopped line must also lose its band.
            textArea.getPainter().repaint();
        }

        public void init(JEditTextArea textArea, TextAreaPainter.Highlight next) {
            this.textArea = textArea;
            this.next = next;
        }

        public void paintHighlight(java.awt.Graphics gfx, int line, int y) {
            if (line == this.line) {
                java.awt.FontMetrics fm = textArea.getPainter().getFontMetrics();
                gfx.setColor(BREAKPOINT_HIT_HIGHLIGHT_COLOR);
                // Fills the full painter width in a band one font height tall, starting leading
                // plus max descent below y.
                gfx.fillRect(0, y + fm.getLeading() + fm.getMaxDescent(), textArea.getPainter().getWidth(), fm.getHeight());
            }
            if (next != null)
                next.paintHighlight(gfx, line, y);
        }

        public String getToolTipText(java.awt.event.MouseEvent evt) {
            // Only passes tooltips through to the next highlight, since the band itself has no
            // tooltip.
            return next != null ? next.getToolTipText(evt) : null;
        }
    }
}
