package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import monitor.Logger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.Clickable;
import monitor.architecture.generic.ui.instruction.Hoverable;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.globals.Globals;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;

import org.jdesktop.layout.GroupLayout;

/**
 * This class represents the disassembly code view.
 * 
 * CodeView renders the lines of the disassembly, shading the current and the
 * highlighted instruction, and shows tooltips and handles clicks for the
 * hoverable spans of each line. Double-clicking an instruction line sets the
 * program counter to that instruction's address.
 *
 * CodeView does not do any formatting of the lines itself. That is the job
 * of the LineRenderer objects supplied by the InstructionDisplayManager.
 *
 * CodeView does not produce the lines either; the line list is filled by
 * its owner. Only the lines that are currently visible are drawn.
 */
public class CodeView extends JPanel implements SessionListener,
                                                ComponentListener,
                                                MouseMotionListener,
                                                MouseListener {

   /**
    * This Cursor object specifies the hand to be used as the mouse cursor
    * on "hot" hoverable items.
    */
   public static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);

   /**
    * Determines the gap between columns.
    */
   public static final int ADDRESS_COL_GAP = 3;

   /**
    * Determines the gap between columns.
    */
   public static final int INSTRUCTION_WORD_COL_GAP = 3;

   /**
    * This Color object specifies the background color for the current instruction highlight.
    */
   public static final Color CURRENT_INSTRUCTION_HIGHLIGHT_COLOR = new Color(255, 255, 172);

   /**
    * This Color object specifies the background color for the highlighted instruction.
    */
   public static final Color INSTRUCTION_HIGHLIGHT_COLOR = new Color(255, 225, 255);

   /**
    * This Color object specifies the color of the column divider line.
    */
   public static final Color INSTRUCTION_ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);

   /**
    * This Color object specifies the color of the column divider line.
    */
   public static final Color INSTRUCTION_WORD_COL_LINE_COLOR = new Color(225, 225, 225);

   /**
    * This Color object specifies the color to be used for the instruction address.
    */
   public static final Color ADDRESS_COLOR = new Color(0, 0, 128);

   /**
    * This Color object specifies the color to be used for the instruction word.
    */
   public static final Color WORD_COLOR = new Color(160, 160, 160);

   /**
    * This NodeLinkedList contains the line information of the displayed lines.
    */
   protected NodeLinkedList<LineInformation> lineList;

   /**
    * This Node object points to the top-most line node in the line information list.
    */
   protected NodeLinkedList.Node<LineInformation> topLineNode;

   /**
    * This int contains the number of lines to show.
    */
   protected int linesToShow;

   /**
    * This int contains the number of COMPLETE lines that will fit in the view.
    * 
    * It may be as few as 0.
    */
   protected int completeLinesToShow;

   /**
    * This int contains the address column width in pixels.
    */
   protected int addressColWidth;

   /**
    * This int contains the instruction word column width in pixels.
    */
   protected int instrWordColWidth;

   /**
    * This int contains the character width in pixels.
    */
   protected final int charWidth;

   /**
    * This int contains the character height in pixels.
    */
   protected final int charHeight;

   /**
    * This int contains the character ascent in pixels.
    */
   protected final int charAscent;

   /**
    * This boolean is true if instruction words should be shown.
    */
   protected boolean showInstructionWords;
   
   /**
    * This int contains the horizontal pixel offset.
    */
   protected int horzOffset;

   /**
    * This Map contains a list of hoverables keyed by the line number.
    */
   protected Map<Integer, List<Hoverable>> lineHoverables;

   /**
    * This DisassemblyView object controls the code view.
    */
   protected final DisassemblyView disassemblyView;

   /**
    * This static inner class defines a line of information.
    */
   protected static class LineInformation {

      /**
       * This int value indicates the type of line.
       */
      public final int type;

      /**
       * This Object object contains the line data.
       */
      public final Object obj;

      /**
       * This constructor creates a LineInformation object.
       * 
       * @param type      the int value indicating the type of line.
       * @param obj       the Object object containing the line data.
       */
      public LineInformation(int type, Object obj) {
         // A type of 2 marks an instruction line; paint and mouseClicked then cast obj to
         // Instruction, so obj must be an Instruction for that type.
         this.type = type;
         this.obj = obj;
      }

   }

   /**
    * This inner class implements the graphics context used by
    * the LineRenderer objects of each line.
    *
    * The GraphicsContext class implements support functions that:
    * - draw text
    * - change text style
    * - add hoverable areas
    * - support the use of whitespace to move horizontally
    * - assume each character has the same width
    */
   protected class GraphicsContext extends LineRendererContext {

      /**
       * This Font object contains the plain font to use as the base font.
       */
      protected final Font plainFont;

      /**
       * This Graphics object contains the graphics context in which to draw.
       */
      protected final Graphics g;

      /**
       * This int contains the current character horizontal position.
       */
      protected int charPos;

      /**
       * This int contains the line number.
       */
      protected int lineNum;

      /**
       * This constructor creates a new GraphicsContext object.
       *
       * @param g   the Graphics object containing the graphics context
       *            to be used for this instruction display.
       */
      public GraphicsContext(Graphics g) {
         this.g = g;
         // g must already carry the panel font, because plainFont is derived from whatever font g
         // holds now. paint sets that font on the parent Graphics before creating this copy.
         this.plainFont = g.getFont().deriveFont(Font.PLAIN);
      }

      /**
       * This method begins a new line.
       */
      public void beginLine() {
         // Each paint builds a new context, so every line starts at column 0 with the plain base
         // font, undoing any style left over from the previous line.
         charPos = 0;
         g.setFont(plainFont);
         // Hoverables are registered again on every paint. Clearing this line's list keeps
         // repeated repaints from piling up duplicates, and the list object is kept so
         // addHoverable reuses it.
         List<Hoverable> hoverables = lineHoverables.get(lineNum);
         if (hoverables != null) {
            hoverables.clear();
         }
      }

      /**
       * This method ends the current line.
       */
      public void endLine() {
         // Line numbers count from 0 at the top line node, matching y / charHeight in the mouse
         // handlers.
         lineNum++;
      }

      /**
       * This method is not supported as it does not make sense for this implementation.
       */
      public void reset() {
         // Line state is tied to lineNum and the hoverable map, so a plain reset cannot be
         // honoured here.
         throw new UnsupportedOperationException("Use beginLine/endLine instead.");
      }

      /**
       * This method returns the InstructionDisplay object using this graphics context.
       * 
       * @return the InstructionsDisplay object for this graphics context.
       */
      public InstructionDisplay getInstructionDisplay() {
         return disassemblyView;
      }

      /**
       * This method sets the current color to color.
       * 
       * @param color  the foreground Color object to be set into the graphics context.
       */
      public void setColor(Color color) {
         g.setColor(color);
      }

      /**
       * This method sets the current font style to style.
       * 
       * @param style  the int specifying the style.
       */
      public void setFontStyle(int style) {
         // Styles always derive from the plain base font, so they do not stack; setting BOLD after
         // ITALIC gives bold only.
         g.setFont(plainFont.deriveFont(style));
      }

      /**
       * This method returns the current character position.
       * 
       * @return the character position for the next rendering event.
       */
      public int getPosition() {
         return charPos;
      }

      /**
       * This method renders text.
       * 
       * @param text   the text to be rendered, using the current style and color settings.
       */
      public void renderText(String text) {
         // gInstr is moved down one line for each rendered line, so the baseline is always
         // charAscent within the current line. With charWidth 7, position 4 draws at x = 28.
         g.drawString(text, charPos * charWidth, charAscent);
         // Every character is assumed to take one charWidth, which holds only for the monospaced
         // panel font.
         charPos += text.length();
      }

      /**
       * This method skips charsToSkip characters.
       * 
       * @param charsToSkip  the number of characters that should be skipped.
       */
      public void skipCharacters(int charsToSkip) {
         // This moves the position without drawing, and the skipped width still counts toward the
         // line width measured in paint.
         charPos += charsToSkip;
      }

      /**
       * This method adds the hoverable to the current instruction line.
       * 
       * @param leftPos        the left character position of this hoverable.
       * @param rightPos       the right character position of this hoverable.
       * @param hoverable      the Hoverable object to be added.
       */
      public void addHoverable(int leftPos, int rightPos, Hoverable hoverable) {
         // Bounds are in pixels from the start of the instruction area, the same coordinates that
         // mouseMoved and mouseClicked compute. With charWidth 7, positions 2 to 5 give 14 to 35.
         hoverable.setBounds(leftPos * charWidth, rightPos * charWidth);
         List<Hoverable> hoverables = lineHoverables.get(lineNum);
         // The list for a line is created on first use and then kept across repaints.
         if (hoverables == null) {
            hoverables = new ArrayList<Hoverable>();
            lineHoverables.put(lineNum, hoverables);
         }
         hoverables.add(hoverable);
      }
		
      /**
       * This method returns true if this context supports hoverables.
       * 
       * @return always true.
       */
      public boolean hasHoverableSupport() {
         return true;
      }

   }

   //
   // CodeView
   //

   /**
    * This method creates a new instructions panel.
    */
   public CodeView(DisassemblyView disassemblyView) {
      this.disassemblyView = disassemblyView;

      // Configure this JPanel.
      initComponents();

      // Create the instruction LineList object.
      lineList = new NodeLinkedList<LineInformation>();

      // Create the lineHoverables Map object.
      lineHoverables = new HashMap<Integer, List<Hoverable>>();

      // Setup the instruction word visibility state.
      showInstructionWords = true;

      // Setup the horizontal offset.
      horzOffset = 0;

      // Determine a few font characteristics.
      FontMetrics fm = getFontMetrics(getFont());
      // initComponents must run before this, since it installs the monospaced font these metrics
      // come from. The metrics are final and do not follow later font changes.
      charWidth = fm.charWidth(' ');
      charHeight = fm.getHeight();
      // The maximum ascent serves as the baseline offset within a line, so the tallest glyphs stay
      // below the top of their line.
      charAscent = fm.getMaxAscent();

      // Setup a default address column width which should typically work.
      addressColWidth = 11 * charWidth;
      // Both widths hold 11 characters until onSessionStart sizes them for the project's
      // architecture.
      instrWordColWidth = 11 * charWidth;

      // Install this JPanel as the component listener.
      addComponentListener(this);

      // Install this JPanel as the mouse listener and motion listener.
      addMouseListener(this);
      // The panel handles its own resize and mouse events. Resizing is the only place linesToShow
      // is recomputed.
      addMouseMotionListener(this);

      // Become a session listener for debugging session state changes.
      Globals.gDebuggingSessionManager.addSessionListener(this);
   }

   /**
    * This method is invoked just before the debugging session is about to start.
    */
   public void onSessionPreStart() {
   }

   /**
    * This method is invoked when the debugging session is started.
    */
   public void onSessionStart() {
      // Size the address column for the architecture's address width plus prefix and gap.
      int numAddressColChars = Globals.gProject.arch.getMemoryAddressSize() * 2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + 3;
      // The count is two hex digits per address byte, plus the hex prefix, plus a 3-character gap.
      // With 4-byte addresses, a 2-character prefix and charWidth 7, that is (8 + 2 + 3) * 7 = 91
      // pixels.
      addressColWidth = numAddressColChars * charWidth;

      // Size the instruction word column for the architecture's instruction width plus gap.
      int numInstrWordColChars = Globals.gProject.arch.getInstructionSize() * 2 + 3;
      // This is two hex digits per instruction byte plus a 3-character gap; 4-byte instructions
      // give 11 characters, the same as the default.
      instrWordColWidth = numInstrWordColChars * charWidth;
   }

   /**
    * This method is invoked just before the debugging session is about to end.
    */
   public void onSessionPreEnd() {
   }

   /**
    * This method is invoked when the debugging session has ended.
    */
   public void onSessionEnd() {
   }

   /**
    * This method is invoked when the debugging session contents have been cleared.
    */
   public void onSessionClear() {
      // topLineNode is dropped together with the list. paint stops at a null node, so it then
      // draws no lines.
      lineHoverables.clear();
      topLineNode = null;
      lineList.clear();
   }

   /**
    * This method returns the number of lines to show.
    * 
    * @return the number of lines to show.
    */
   public int getLinesToShow() {
      return linesToShow;
   }

   /**
    * This method returns the number of COMPLETE lines that will fit in the view.
    * 
    * It may be as few as 0.
    * 
    * @return the number of complete lines to show.
    */
   public int getCompleteLinesToShow() {
      return completeLinesToShow;
   }

   /**
    * This method returns the line list object.
    * 
    * @return the line list object.
    */
   public NodeLinkedList<LineInformation> getLineList() {
      return lineList;
   }

   /**
    * This method returns the node object pointing to the top-most line list node.
    * 
    * @return the node object pointing to the top-most line list node.
    */
   public NodeLinkedList.Node<LineInformation> getTopLineNode() {
      return topLineNode;
   }

   /**
    * This method sets the node object pointing to the top-most line list node to topLineNode.
    * 
    * @param topLineNode the Node<LineInformation> object representing the main line node for this display.
    */
   public void setTopLineNode(NodeLinkedList.Node<LineInformation> topLineNode) {
      // The node should come from lineList, and null leaves the view empty. Hoverables from the
      // last paint stay keyed by line number until the next paint.
      this.topLineNode = topLineNode;
   }

   /**
    * This method is invoked when the component has been made invisible.
    * 
    * @param e the ComponentEvent object describing the event.
    */
   public void componentHidden(ComponentEvent e) {
   }

   /**
    * This method is invoked when the component's position changes.
    * 
    * @param e the ComponentEvent object describing the event.
    */
   public void componentMoved(ComponentEvent e) {
   }

   /**
    * This method is invoked when the component's size changes.
    * 
    * @param e the ComponentEvent object describing the event.
    */
   public void componentResized(ComponentEvent e) {
      // Calculate how many lines to show:
      calculateLinesToShow();
   }

   /**
    * This method is invoked when the component has been made visible.
    * 
    * @param e the ComponentEvent object describing the event.
    */
   public void componentShown(ComponentEvent e) {
   }

   /**
    * This method processes a drag event.
    * 
    * @param e the MouseEvent describing the event.
    */
   public void mouseDragged(MouseEvent e) {
   }

   /**
    * This method processes a move event.
    *
    * Mouse moves are used to determine if the cursor is positioned over a
    * hoverable object in the instruction area (right of the address or
    * instruction word column). If so, its tooltip is shown and, if it is
    * clickable, the hand cursor is set. Otherwise the cursor and tooltip
    * are reset.
    * 
    * @param e the MouseEvent describing the event.
    */
   public void mouseMoved(MouseEvent e) {
      // Retrieve the X and Y mouse cursor position.
      int x = e.getX();
      int y = e.getY();

      // Determine the left clipping amount, which is the client X coordinate where instructions begin.
      boolean found = false;
      // Hoverables exist only to the right of the address column and, when shown, the word column.
      // Anything left of that clears the cursor and tooltip below.
      int leftClip = addressColWidth + (showInstructionWords ? instrWordColWidth : 0);
      if (x >= leftClip) {
         // paint shifts the instruction area by leftClip and then horzOffset, so subtracting both
         // puts x in the coordinates passed to addHoverable.
         x = (x - horzOffset) - leftClip;

         // Calculate the line at Y and check for hoverables.
         int lineNum = y / charHeight;
         List<Hoverable> hoverables = lineHoverables.get(lineNum);
         if (hoverables != null) {
            Iterator<Hoverable> iter = hoverables.iterator();
            // The first hoverable whose span contains x wins, and later overlapping ones are
            // ignored.
            while (iter.hasNext() && !found) {
               Hoverable hoverable = iter.next();
               switch (hoverable.testInSpan(x)) {
               case IN:
                  // Set the tooltip text.
                  setToolTipText(hoverable.getToolTipText());

                  // Determine if the hoverable is clickable.
                  if (hoverable instanceof Clickable) {
                     // Change the cursor to the hand cursor.
                     setCursor(HAND_CURSOR);
                  }
                  else {
                     // Restore the default cursor.
                     setCursor(null);
                  }

                  // Set the found flag.
                  found = true;
                  // This break leaves only the switch; the found flag is what ends the loop.
                  break;
               }
            }
         }
      }

      // Check if no hoverable has been found.
      if (!found) {
         // Restore the default cursor.
         setCursor(null);

         // Clear the tooltip.
         setToolTipText(null);
      }
   }

   /**
    * This method processes a mouse click event.
    * 
    * Double-clicking an instruction line sets the program counter to that
    * instruction's address.
    * 
    * Clicking a clickable hoverable in the instruction area triggers it.
    * 
    * @param e the MouseEvent describing the event.
    */
   public void mouseClicked(MouseEvent e) {
      // Check for a double click.
      if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
         // Retrieve the Y client coordinate.
         int y = e.getY();

         // Determine if we have a debugger object, it is in session and no debug actions are in progress.
         boolean check = Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().isInSession() && !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress();
         // Double-clicks are ignored unless a debugger exists, is in session and has no debug
         // action in progress.
         if (check) {
            // Determine the line number to retrieve the instruction from.
            int lineNum = y / charHeight;

            // Advance the top-most line node to the specified line.
            NodeLinkedList.Node<LineInformation> curNode = topLineNode;
            // Walk down lineNum nodes from the top line. If the list is shorter than that, curNode
            // ends as null and nothing happens.
            for (int j = 0; curNode != null && j < lineNum; j++) {
               curNode = curNode.getNext();
            }

            // Check if the current node points to an instruction display line.
            LineInformation lineInfo = curNode != null ? curNode.value : null;
            // Only instruction lines (type 2) carry an address.
            if (lineInfo != null && lineInfo.type == 2) {
               // Set the current program counter to this instruction's address.
               Instruction instr = (Instruction) lineInfo.obj;
               try {
                  // A failed write is only logged; the view is still refreshed and repainted
                  // below.
                  Globals.gDebuggingSessionManager.getDebugger().writeRegisterValue(Globals.gDebuggingSessionManager.getDebugger().registers.getProgramCounterID(), instr.getAddress());
               }
               catch (Exception e2) {
                  Logger.error("Could not change program counter value: " + e2);
               }

               // Refresh the current instruction address.
               disassemblyView.refreshCurrentInstructionAddress();

               // Force a repaint.
               repaint();
            }
         }
      }

      // Check whether a clickable hoverable in the instruction area has been clicked.

      // Retrieve the X and Y mouse cursor position.
      int x = e.getX();
      // This part runs for every click with any button, and for each click of a double-click.
      int y = e.getY();

      // Determine the left clipping amount, which is the client X coordinate where instructions begin.
      boolean found = false;
      int leftClip = addressColWidth + (showInstructionWords ? instrWordColWidth : 0);
      if (x >= leftClip) {
         x = (x - horzOffset) - leftClip;

         // Calculate the line at Y and check for hoverables.
         int lineNum = y / charHeight;
         List<Hoverable> hoverables = lineHoverables.get(lineNum);
         if (hoverables != null) {
            Iterator<Hoverable> iter = hoverables.iterator();
            while (iter.hasNext() && !found) {
               Hoverable hoverable = iter.next();
               if (hoverable instanceof Clickable && hoverable.testInSpan(x) == Hoverable.SpanTestResult.IN) {
                  // Indicate that the hoverable has been clicked.
                  ((Clickable) hoverable).clicked();

                  // Restore the default cursor.
                  setCursor(null);
                  // Only the first clickable span that contains x is triggered.
                  return;
               }
            }
         }
      }
   }

   /**
    * This method processes a mouse entered event.
    * 
    * @param e the MouseEvent describing the event.
    */
   public void mouseEntered(MouseEvent e) {
   }

   /**
    * This method processes a mouse exited event.
    * 
    * @param e the MouseEvent describing the event.
    */
   public void mouseExited(MouseEvent e) {
   }

   /**
    * This method processes a mouse pressed event.
    * 
    * @param e the MouseEvent describing the event.
    */
   public void mousePressed(MouseEvent e) {
   }

   /**
    * This method processes a mouse released event.
    * 
    * @param e the MouseEvent describing the event.
    */
   public void mouseReleased(MouseEvent e) {
   }

   /**
    * This method displays the panel.
    * 
    * @param g the Graphics object containing the graphics context to be used for this component.
    */
   public void paint(Graphics g) {
      // Set the default font.
      g.setFont(getFont());

      // Retrieve the client size.
      Dimension size = getSize();

      // Clear the background to the panel background color.
      g.setColor(getBackground());
      // The whole panel is redrawn each time. The gInstr copy made below inherits the panel font,
      // which GraphicsContext takes as its plain base font, and it is clipped to the right of
      // leftClip so scrolled text never covers the address or word columns.
      g.fillRect(0, 0, size.width, size.height);

      // Set the color to the foreground color.
      g.setColor(getForeground());

      // Create a graphics object for the disassembly code.
      Graphics gInstr = g.create();

      // Create a new graphics context.
      GraphicsContext lineRendererContext = new GraphicsContext(gInstr);

      // Push the rendering parameters into the graphics context.
      lineRendererContext.setParameterValue("tab size", Globals.gUIManager.getUserInterface().getTabSize());

      // Determine the column width clipping amount, then set the clipping initially covering only the instruction code area.
      int leftClip = addressColWidth + (showInstructionWords ? instrWordColWidth : 0);

      // Set the clipping region for printing instructions.
      gInstr.setClip(leftClip, 0, Math.max(0, size.width - leftClip), size.height);

      // Push the left clipping region for instruction display.
      gInstr.translate(leftClip, 0);

      // Push the horizontal offset.
      gInstr.translate(horzOffset, 0);

      // Default the maximum line width to 0.
      int maxWidth = 0;

      // Retrieve the top-most line node for this list.
      NodeLinkedList.Node<LineInformation> curNode = topLineNode;

      // Retrieve the instruction display manager object from the user interface.
      InstructionDisplayManager instrDispManager = Globals.gUIManager.getUserInterface().getInstructionDisplayManager();

      // Determine that the project and architecture objects exist.
      if (Globals.gProject != null && Globals.gProject.arch != null) {
         // Display each line that will fit in the displayed area.
         for (int line = 0; curNode != null && line < linesToShow; line++) {
            // Prepare for another line.
            lineRendererContext.beginLine();

            // Retrieve the node data.
            LineInformation lineInfo = curNode.value;

            // Retrieve the line renderer.
            LineRenderer lineRenderer = instrDispManager.getLineRenderer(lineInfo.type);

            // Address, word and shading are drawn on g, which is never shifted, so they stay fixed
            // while horzOffset scrolls only the instruction text. The shading is drawn before the
            // renderer, so the text lands on top of it.
            if (lineInfo.type == 2) {
               // Draw the current instruction shading, if necessary.
               Instruction instr = (Instruction) lineInfo.obj;
               // The current instruction takes precedence; one that is both current and
               // highlighted gets only the current color.
               if (instr.getAddress().equals(disassemblyView.getCurrentInstructionAddress())) {
                  g.setColor(CURRENT_INSTRUCTION_HIGHLIGHT_COLOR);
                  // Shading spans the full width, including the address columns. Line 3 with
                  // charHeight 15 starts at y = 45.
                  g.fillRect(0, (line * charHeight), size.width, charHeight);
               }
               else if (instr.getAddress().equals(disassemblyView.getHighlightedInstructionAddress())) {
                  g.setColor(INSTRUCTION_HIGHLIGHT_COLOR);
                  g.fillRect(0, (line * charHeight), size.width, charHeight);
               }

               // Set the color to the instruction address color.
               g.setColor(ADDRESS_COLOR);

               // Draw the address column text.
               g.drawString(Globals.gProject.arch.convertMemoryAddressValueToString(instr.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true), 0, (line * charHeight) + charAscent);

               // The word column starts at addressColWidth, and a missing word is shown as "?".
               if (showInstructionWords) {
                  // Set the color to the instruction word color.
                  g.setColor(WORD_COLOR);

                  // Draw the instruction word column text, if one is present.
                  g.drawString(instr == null || instr.getWord() == null ? "?" : Globals.gProject.arch.convertInstructionValueToString(instr.getWord(), NumberFormat.UNSIGNED_HEXADECIMAL, true, false), addressColWidth, (line * charHeight) + charAscent);
               }
            }

            // Render the line.
            lineRenderer.render(lineRendererContext, lineInfo.obj);

            // Track the width of the widest line.
            int lineWidth = lineRendererContext.getPosition() * charWidth;
            // Widths are in pixels from the start of the instruction area and ignore horzOffset.
            // The widest visible line sets the width reported at the end of paint.
            if (lineWidth > maxWidth) {
               maxWidth = lineWidth;
            }

            // Push the line down for rendering.
            gInstr.translate(0, charHeight);

            // Advance to the next line.
            curNode = curNode.getNext();

            // Finish the line.
            lineRendererContext.endLine();
         }
      }

      // Compute and display the address column divider line.
      int colX = addressColWidth - (3 * charWidth / 2);

      // Set the color to light blue-gray.
      g.setColor(INSTRUCTION_ADDRESS_COL_LINE_COLOR);

      // Draw the line.
      g.drawLine(colX, 0, colX, size.height);

      // Each divider sits 1.5 characters left of its column's end, in the middle of the
      // 3-character gap. With charWidth 7 the offset is 21 / 2 = 10 pixels by integer division.
      if (showInstructionWords) {
         // Compute and display the instruction word column divider line.
         colX = addressColWidth + instrWordColWidth - (3 * charWidth / 2);

         // Set the color to light gray.
         g.setColor(INSTRUCTION_WORD_COL_LINE_COLOR);

         // Draw the line.
         g.drawLine(colX, 0, colX, size.height);
      }

      // Set the maximum width to be used for display by the disassembly view.
      disassemblyView.setMaxCodeViewWidth(addressColWidth + (showInstructionWords ? instrWordColWidth : 0) + maxWidth);
   }

   /**
    * This method returns true if the instruction words are shown.
    * 
    * @return true if the instruction words are shown.
    */
   public boolean areInstructionWordsShown() {
      return showInstructionWords;
   }

   /**
    * This method sets the visibility of the instruction words column to showInstructionWords.
    * 
    * @param showInstructionWords  true if instruction words should be shown.
    */
   public void setShowInstructionWords(boolean showInstructionWords) {
      // No repaint is requested here. The column changes on the next paint, while mouse handling
      // uses the new left edge at once.
      this.showInstructionWords = showInstructionWords;
   }

   /**
    * This method sets the horizontal offset to horzOffset.
    * 
    * @param horzOffset the horizontal offset in pixels.
    */
   public void setHorizontalOffset(int horzOffset) {
      // Only the instruction text moves; the address and word columns are drawn without this
      // offset. The change shows on the next paint.
      this.horzOffset = horzOffset;
   }

   /**
    * This method calculates the number of lines to be shown.
    */
   private void calculateLinesToShow() {
      // linesToShow counts a partly visible last line, and completeLinesToShow does not. Height
      // 100 with charHeight 15 gives 7 and 6, and height 0 gives 0 for both. Until the first
      // resize both stay 0, so paint draws no lines.
      linesToShow = (int) Math.ceil((float) getSize().height / charHeight);
      completeLinesToShow = getSize().height / charHeight;
   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   private void initComponents() {
      setBackground(new Color(255, 255, 255));
      // The character-grid layout and the metrics read in the constructor depend on this
      // monospaced font.
      setFont(new Font("Monospaced", 0, 12));
      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // The preferred size is 545 by 421, and the panel can shrink to 0 or grow without limit.
      layout.setHorizontalGroup(
          layout.createParallelGroup(GroupLayout.LEADING)
             .add(0, 545, Short.MAX_VALUE)
      );
      layout.setVerticalGroup(
          layout.createParallelGroup(GroupLayout.LEADING)
             .add(0, 421, Short.MAX_VALUE)
      );
   }

}
