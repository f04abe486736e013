package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.PlainDocument;

import monitor.Util;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

/**
 * Displays the interactive contents of memory.
 */
public class ContentView extends JPanel {

    /**
     * Lock to synchronize access to render variables.
     */
    protected Lock renderLock;

    /**
     * The MemoryView this is a part of.
     */
    protected final MemoryView memoryView;

    /**
     * The last dimensions rendered for.
     */
    protected Dimension renderDimensions;

    /**
     * The address at the top of this view.
     */
    protected BigInteger topAddress;

    /**
     * The required render width for the content to fit perfectly.
     */
    protected int renderWidth;

    /**
     * The memory element size, in bytes.
     */
    protected int memElemSize;

    /**
     * The width of a memory element, in characters
     */
    protected int numCharsPerMemElem;

    /**
     * The width of a group of memory elements in a word, in characters.
     */
    protected int numCharsPerWordCol;

    /**
     * The width of characters displayed for a word, in characters.
     */
    protected int numCharsPerCharCol;

    /**
     * The automatically calculated number of words per line.
     */
    protected int numWordsPerLine;

    /**
     * The number of words per line whose characters are displayed.
     */
    protected int numVisibleCharWordsPerLine;

    /**
     * The number of words to display per line, as set by the user, or {@code AUTO_NUM_WORDS_PER_LINE}
     * to automatically determine the number of words to display per line.
     */
    protected int userNumWordsPerLine;

    /**
     * The format to use to display values.
     */
    protected NumberFormat numberFormat;

    /**
     * Whether or not characters equivalent to the memory values should be shown.
     */
    protected boolean showEquivChars;

    /**
     * The number of lines to display.
     */
    protected int numLinesToShow;

    /**
     * The number of complete lines to display.
     */
    protected int numCompleteLinesToShow;

    /**
     * The horizontal offset of the content.
     */
    protected int horzOffset;

    /**
     * Whether or not the direction is left-to-right.
     */
    protected boolean leftToRight;

    /**
     * Provides the memory content to display.
     */
    protected Memory.ContentIterator contentIter;

    /**
     * Provides differences from cached values.
     */
    protected Memory.DiffIterator diffIter;

    /**
     * The currently editing address, or {@code null} if not editing.
     */
    protected BigInteger editingAddress;

    /**
     * Whether or not the current edit is of a value.
     */
    protected boolean editingValue;

    /**
     * Text field used to edit values.
     */
    protected EditingTextField editingTextField;

    /**
     * Handler to send editing notifications to.
     */
    protected EditingNotification editNotify;

    /**
     * The width of a character, in pixels.
     */
    protected final int charWidth;

    /**
     * The height of a line, in pixels.
     */
    protected final int charHeight;

    /**
     * The ascent of the character display, in pixels.
     */
    protected final int charAscent;

    /**
     * Instance of the most recently queried memory address information from the getClickedMemoryAddr function,
     * to reduce need to query and create new objects.
     */
    static MemoryAddrInfo mostRecentlyQueriedMemoryAddr;
    
    /**
     * A class with information regarding the most recently queried memory address from the ContentView.getClickedAddress function.
     */
    public class MemoryAddrInfo {

        /**
         * The address the info refers to.
         */
        BigInteger addr;

        /**
         * True if the memory address is mapped to a non-memory device, false otherise.
         */
        Boolean isNonMemoryDevice;

        /**
         * True if the memory address is a mapped to anything interactable, false otherwise.
         */
        Boolean isValid;

        /**
         * Default constructor for MemoryAddrInfo.
         */
        MemoryAddrInfo() { // Default to invalid address info
            addr = BigInteger.valueOf(0);
            isNonMemoryDevice = false;
            isValid = false;
        }

        /**
         * Constructor for MemoryAddrInfo; only the non-memory device flag is set.
         */
        MemoryAddrInfo(BigInteger addr, Boolean isNonMem, Boolean isValid) {
            isNonMemoryDevice = isNonMem;
        }
    }

    /**
     * Creates a new ContentView
     * 
     * @param memoryView  the {@code MemoryView} the created {@code ContentView} is a part of
     * @param editNotify  the {@code EditingNotification} to send notifications to
     */
    public ContentView(MemoryView memoryView, EditingNotification editNotify) {
        // Must run first so getFont below returns the monospaced font used for the metrics.
        initComponents();

        this.memoryView = memoryView;
        this.editNotify = editNotify;
        this.renderLock = new ReentrantLock();
        numWordsPerLine = 0;
        userNumWordsPerLine = AUTO_NUM_WORDS_PER_LINE;
        numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
        showEquivChars = false;
        leftToRight = true;
        FontMetrics fm = getFontMetrics(getFont());
        // All layout assumes every character is this wide, which holds for the monospaced font.
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();
        charAscent = fm.getMaxAscent();

        editingTextField = new EditingTextField();
        editingTextField.setHorizontalAlignment(NumericalTextField.RIGHT);
        editingTextField.setBorder(new LineBorder(Color.BLACK));
        editingTextField.setFont(getFont());
        editingTextField.setVisible(false);
        add(editingTextField);

        setFocusable(true);
        setRequestFocusEnabled(true);

        // The shared instance is static and is replaced whenever a ContentView is created.
        mostRecentlyQueriedMemoryAddr = new MemoryAddrInfo();
    }

    /**
     * Gets the render width, which is the required width for all the contents to fit perfectly.
     * 
     * @return  the render width, which is the required width for all the contents to fit
     */
    public int getRenderWidth() {
        return renderWidth;
    }

    /**
     * Gets the lock used to synchronize access to render variables.
     * 
     * @return  the lock used to synchronize access to render variables
     */
    public Lock getRenderLock() {
        return renderLock;
    }

    /**
     * Gets the memory element size, in bytes.
     * 
     * @return  the memory element size, in bytes
     */
    public int getMemoryElementSize() {
        return memElemSize;
    }

    /**
     * Gets the address at the top of this view.
     * 
     * @return  the address at the top of this view
     */
    public BigInteger getTopAddress() {
        return topAddress;
    }

    /**
     * Gets the number of words per line.
     * 
     * @return  the number of words per line
     */
    public int getNumWordsPerLine() {
        // A user setting other than AUTO_NUM_WORDS_PER_LINE overrides the computed count.
        return (userNumWordsPerLine == AUTO_NUM_WORDS_PER_LINE) ? numWordsPerLine : userNumWordsPerLine;
    }

    /**
     * Gets the number of lines to display.
     * 
     * @return  the number of lines to display
     */
    public int getNumLinesToShow() {
        return numLinesToShow;
    }

    /**
     * Gets the number of complete lines to display.
     * 
     * @return  the number of complete lines to display
     */
    public int getNumCompleteLinesToShow() {
        return numCompleteLinesToShow;
    }

    /**
     * Gets the number format being used by this view.
     * 
     * @return  the number format being used by this view
     */
    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    /**
     * Gets whether or not characters equivalent to the memory values are shown.
     * 
     * @return  whether or not characters equivalent to the memory values are shown
     */
    public boolean isShowEquivChars() {
        return showEquivChars;
    }

    /**
     * Gets whether or not the contents are being rendered left-to-right.
     * 
     * @return  whether or not the contents are being rendered left-to-right
     */
    public boolean isLeftToRight() {
        return leftToRight;
    }

    /**
     * Gets the content iterator being used.
     * 
     * @return  the content iterator being used
     */
    public Memory.ContentIterator getContentIterator() {
        return contentIter;
    }

    /**
     * Gets the diff iterator being used.
     * 
     * @return  the diff iterator being used
     */
    public Memory.DiffIterator getDiffIterator() {
        return diffIter;
    }

    /**
     * Gets the horizontal offset of the content.
     * 
     * @return  the horizontal offset of the content
     */
    public int getHorzOffset() {
        return horzOffset;
    }

    /**
     * Sets the rendering parameters.
     * 
     * @param contentIter    the content iterator to use
     * @param diffIter       the difference iterator to use
     * @param memElemSize    the memory element size, in bytes
     * @param numWordsPerLine  the number of words to display per line, or {@code AUTO_NUM_WORDS_PER_LINE} to automatically determine the number of words to display per line
     * @param numberFormat   the number format to use
     * @param showEquivChars  whether or not to display characters equivalent to the memory values
     * @param leftToRight    whether or not to render from left-to-right
     * @param horzOffset     the horizontal offset of the content
     * @param topAddress     the address at the top of this view
     */
    public void setRenderParameters(Memory.ContentIterator contentIter, Memory.DiffIterator diffIter, int memElemSize, int numWordsPerLine, NumberFormat numberFormat, boolean showEquivChars, boolean leftToRight, int horzOffset, BigInteger topAddress) {
        // All layout reads the architecture, so nothing changes without a project and
        // architecture.
        if (Globals.gProject == null || Globals.gProject.arch == null) {
            return;
        }
        // Every render field changes under this lock, so paint never sees a half-updated set.
        renderLock.lock();
        try {

            // Get changes in desired offset
            int horzOffsetDelta = horzOffset - this.horzOffset;
            // On the first call there is no previous top address, so the delta is zero.
            BigInteger topAddressDelta = ((this.topAddress != null) ? topAddress.subtract(this.topAddress) : BigInteger.ZERO);

            // Update framework
            numLinesToShow = Math.max(0, (int)Math.ceil((float)getSize().height/charHeight) - 1);
            numCompleteLinesToShow = Math.max(0, (int)Math.floor((float)getSize().height/charHeight) - 1);
            this.contentIter = contentIter;
            this.diffIter = diffIter;
            this.memElemSize = memElemSize;
            this.userNumWordsPerLine = numWordsPerLine;
            this.numberFormat = numberFormat;
            this.showEquivChars = showEquivChars;
            this.leftToRight = leftToRight;
            this.horzOffset = horzOffset;
            this.topAddress = topAddress;
            // paint draws only while the panel size equals this value. A resize blanks the view
            // until the next call here.
            renderDimensions = getSize();
            // Reads memElemSize, numberFormat and showEquivChars, so it must follow their
            // assignment.
            calculateRenderingParameters();

            // Update editing
            if (editingTextField.isVisible() && editingValue) {
                Point curLoc = editingTextField.getLocation();
                curLoc.x += horzOffsetDelta;
                BigInteger addressSpanPerLine = BigInteger.valueOf(getNumWordsPerLine()*Globals.gProject.arch.getMemoryWordSize());
                // Integer division by the line span moves the field by whole lines only. A top
                // address 32 bytes lower with 16 bytes per line moves it up two rows.
                int lineDelta = topAddressDelta.divide(addressSpanPerLine).intValue();
                curLoc.y += (-lineDelta*charHeight);
                editingTextField.setLocation(curLoc);
            }

        } finally {
            renderLock.unlock();
        }
    }

    /**
     * Modifies view parameters, mainly topAddress and horzOffset, to ensure that a given address is visible.
     * 
     * @param address  the address to ensure is visible
     */
    public void ensureAddressIsVisible(BigInteger address) {
        // Update topAddress to ensure address is visible
        int wordSize = Globals.gProject.arch.getMemoryWordSize();
        BigInteger addressSpan = BigInteger.valueOf(getNumWordsPerLine()*wordSize);
        // Two hexadecimal digits per address byte, plus the number-format prefix and the gap after
        // the address column.
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        // Scrolls up to the start of the line holding the address. Line starts are multiples of
        // the line span from zero.
        if (address.compareTo(topAddress) < 0) {
            this.topAddress = address.subtract(address.remainder(addressSpan));
        }else if (address.compareTo(topAddress.add(addressSpan.multiply(BigInteger.valueOf(numCompleteLinesToShow)))) >= 0) {
            this.topAddress = address.subtract(address.remainder(addressSpan));
            this.topAddress = this.topAddress.subtract(addressSpan.multiply(BigInteger.valueOf(numCompleteLinesToShow-1)));
        }

        // Update horzOffset to ensure address is visible
        Rectangle valueRegionClipRect = getValueRegionClipRect();
        int valueRegionClipRectRight = valueRegionClipRect.x + valueRegionClipRect.width;
        int addressOffset = address.remainder(addressSpan).intValue();
        int wordOffset = addressOffset/wordSize;
        int wordAddressOffset = (addressOffset % wordSize);
        int elemOffset = wordAddressOffset / memElemSize;
        int left, right;
        if (leftToRight) {
            left = (numAddressChars + wordOffset*(numCharsPerWordCol + WORD_COL_GAP) + elemOffset*(numCharsPerMemElem + ELEM_COL_GAP))*charWidth;
            // With characters shown, the whole word column must be visible; otherwise only the
            // element.
            right = left + (showEquivChars ? numCharsPerWordCol : numCharsPerMemElem)*charWidth;
        }else {
            // Right to left, positions are mirrored from the wider of the panel and the content.
            right = (Math.max(renderDimensions.width, renderWidth) - (numAddressChars + wordOffset*(numCharsPerWordCol + WORD_COL_GAP) + elemOffset*(numCharsPerMemElem + ELEM_COL_GAP))*charWidth);
            left = right - (showEquivChars ? numCharsPerWordCol : numCharsPerMemElem)*charWidth;
        }
        left += horzOffset;
        right += horzOffset;
        int diff = 0;
        // An element overhanging both edges of the value region leaves the offset unchanged.
        // Otherwise the offset shifts just enough to bring the overhanging edge inside.
        if (left >= valueRegionClipRect.x || right <= valueRegionClipRectRight) {
            if (left < valueRegionClipRect.x) {
                diff = valueRegionClipRect.x - left;
            }else if (right > valueRegionClipRectRight) {
                diff = valueRegionClipRectRight - right;
            }
        }
        this.horzOffset += diff;
    }

    /**
     * Begins editing.
     * 
     * @param x  the x coordinate to begin editing at
     * @param y  the y coordinate to begin editing at
     * 
     * @return  whether or not editing began
     */
    public boolean beginEdit(int x, int y) {
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        if ((y/charHeight) < 1) { // y coordinate is in the header
            return false;
        }
        if (leftToRight && x < numAddressChars*charWidth) { // x coordinate is in the address column
            return false;
        }
        if (!leftToRight && x > renderDimensions.width - numAddressChars*charWidth) { // x coordinate is in the address column
            return false;
        }

        // Determine what region of the content we are editing
        Rectangle valueRegionClipRect = getValueRegionClipRect();
        boolean inValueRegion = x >= valueRegionClipRect.x && x < valueRegionClipRect.x + valueRegionClipRect.width;
        if (inValueRegion) { // Editing in the value region
            return beginEditValueRegion(x, y, valueRegionClipRect);
        }else if (showEquivChars) { // Editing in the character display region
            Rectangle charDisplayClipRect = getCharDisplayClipRect(valueRegionClipRect);
            return beginEditCharDisplayRegion(x, y, valueRegionClipRect, charDisplayClipRect);
        }else {
            return false;
        }
    }

    /**
     * Begins editing a value in the value region.
     * 
     * @param x                  the x coordinate to begin editing at
     * @param y                  the y coordinate to begin editing at
     * @param valueRegionClipRect  the clipping rectangle of the value region
     * 
     * @return  whether or not editing began
     */
    protected boolean beginEditValueRegion(int x, int y, Rectangle valueRegionClipRect) {
        int wordSize = Globals.gProject.arch.getMemoryWordSize();
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        // Converts to content coordinates: the header row is dropped and the horizontal scroll is
        // undone.
        int valueY = y-charHeight;
        int lineNumber = valueY/charHeight;
        int valueX = x - horzOffset;
        
        if (!leftToRight) {
            // Right to left, x is measured from the right end of the full content width.
            valueX = Math.max(renderDimensions.width, renderWidth) - valueX;
        }
        valueX -= numAddressChars*charWidth;

        int wordColWidth = (numCharsPerWordCol + WORD_COL_GAP)*charWidth;
        // With 7-pixel characters, an 11-character word and gap 3 make 98-pixel columns, so x 200
        // is word 2 at pixel 4.
        int wordOffsetOnLine = valueX/wordColWidth;
        int wordColPixelOffset = valueX % wordColWidth;
        if (wordOffsetOnLine >= getNumWordsPerLine()) { // x coordinate is after the words on this line
            return false;
        }
        // The last WORD_COL_GAP characters of each column are the gap between words.
        if (wordColPixelOffset >= wordColWidth-(WORD_COL_GAP*charWidth)) { // x coordinate is between words
            return false;
        }
        int elemColWidth = (numCharsPerMemElem + ELEM_COL_GAP)*charWidth;
        int elemOffsetInWord = wordColPixelOffset/elemColWidth;
        int elemColPixelOffset = wordColPixelOffset % elemColWidth;
        if (elemColPixelOffset >= elemColWidth-(ELEM_COL_GAP*charWidth)) { // x coordinate is between elements
            return false;
        }

        BigInteger addressSpanPerLine = BigInteger.valueOf(getNumWordsPerLine()*wordSize);
        BigInteger address = topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber)));
        address = address.add(BigInteger.valueOf(wordOffsetOnLine*wordSize + elemOffsetInWord*memElemSize));
        if (address.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0) { // out of bounds
            return false;
        }else if (Globals.gProject.system.cpu.isMappedToAddressableNonMemoryComponents(address.longValue()) &&
                  !Globals.gProject.system.cpu.isMappedToAddressableNonMemoryComponents(address.longValue() + memElemSize - 1)) { // spanning the I/O mask, cant currenty handle	
            JOptionPane.showMessageDialog(this, "The value to be edited spans beyond the editable range.\nPlease switch to the correct memory element size by right \nclicking on the memory window and selecting \"View as\"\nto choose the memory element size that corresponds to\ndevice to be edited.",
                                          "Cannot edit value", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // Set up the text field for editing
        editingAddress = address;
        editingValue = true;
        int left, right;
        int horzDiff = 0; // The amount to move the rectangle horizontally, within the value region
        if (leftToRight) {
            left = wordOffsetOnLine*wordColWidth + elemOffsetInWord*elemColWidth + numAddressChars*charWidth + horzOffset;
            right = left + numCharsPerMemElem*charWidth;
        }else {
            right = Math.max(renderDimensions.width, renderWidth) - wordOffsetOnLine*wordColWidth - elemOffsetInWord*elemColWidth - numAddressChars*charWidth + horzOffset;
            left = right - numCharsPerMemElem*charWidth;
        }
        // Clamping happens only when the region can hold the whole field; otherwise pushing one
        // edge in would push the other out.
        if (valueRegionClipRect.width >= numCharsPerMemElem*charWidth) { // If the clipping region can enclose the text field, keep it within the bounds of the value region
            if (left < valueRegionClipRect.x) {
                horzDiff = valueRegionClipRect.x-left;
            }else if (right > valueRegionClipRect.x+valueRegionClipRect.width) {
                horzDiff = -(right-(valueRegionClipRect.x+valueRegionClipRect.width));
            }
        }
        // Changing horzOffset here scrolls the content so the field lies inside the value region.
        this.horzOffset += horzDiff;
        left += horzDiff;
        right += horzDiff;
        int top = (lineNumber+1)*charHeight;
        int bottom = top + charHeight;
        // If the field would fall below the region and the region shows at least two rows, the
        // view scrolls one line down and the field moves up a row.
        if ((valueRegionClipRect.height-charHeight) >= charHeight && bottom > valueRegionClipRect.y+valueRegionClipRect.height) { // If the clipping region can enclose the text field, keep it within the bounds of the value region if more than one row
            topAddress = topAddress.add(addressSpanPerLine);
            top -= charHeight;
            bottom -= charHeight;
        }
        // One pixel of margin on each side leaves room for the LineBorder around the text.
        editingTextField.setBounds(left-1, top-1, right-left + 3, bottom-top + 2);
        editingTextField.setNumberFormat(numberFormat.getRadix(), numberFormat.isSigned());
        contentIter.reset();
        // Element index relative to the iterator's start: line*(elements per line) +
        // word*(elements per word) + element. With 4 words of 4 elements, line 2, word 1, element
        // 3 gives 32 + 4 + 3 = 39.
        contentIter.advance(lineNumber*(getNumWordsPerLine()*(wordSize/memElemSize)) + wordOffsetOnLine*(wordSize/memElemSize) + elemOffsetInWord);
        BigInteger value = contentIter.nextValue();
        // Negative values carry no data. Editing continues only for Memory.UNMAPPED_VALUE at an
        // address mapped to a non-memory component; every other negative value refuses the edit.
        if (value.signum() < 0 && (!value.equals(Memory.UNMAPPED_VALUE) || 
                                  !Globals.gProject.system.cpu.isMappedToAddressableNonMemoryComponents(editingAddress.longValue()))) { // No data available for this address, but it's not mapped to an editable I/O device
            return false;
        }
        String valueStr = Util.convertToString(value, memElemSize, numberFormat, numberFormat.getRadix() != 10, false);
        editingTextField.setText(valueStr);
        editingTextField.setVisible(true);
        // The text is selected after focusing, so typing replaces the old value.
        editingTextField.requestFocusInWindow();
        editingTextField.selectAll();
        return true;
    }

    /**
     * Begins editing a character in the character display region.
     * 
     * @param x                     the x coordinate to begin editing at
     * @param y                     the y coordinate to begin editing at
     * @param valueRegionClipRect     the clipping rectangle of the value region
     * @param charDisplayClipRect     the clipping rectangle of the character display region
     * 
     * @return  whether or not editing began
     */
    protected boolean beginEditCharDisplayRegion(int x, int y, Rectangle valueRegionClipRect, Rectangle charDisplayClipRect) {
        int wordSize = Globals.gProject.arch.getMemoryWordSize();
        // Coordinates relative to the character display, with the header row removed.
        int relX = x - charDisplayClipRect.x;
        int relY = y - charDisplayClipRect.y - charHeight;
        int lineNumber = relY/charHeight;
        int dispY = relY;
        int dispX;
        if (leftToRight) {
            dispX = relX;
        }else {
            // Right to left, x is measured from the display's right edge.
            dispX = charDisplayClipRect.width - relX;
        }
        // Skips the gap separating the value region from the character display.
        dispX -= CHAR_DISP_COL_GAP*charWidth;
        // The character display starts at the first value word not scrolled off, so its word index
        // is offset by this amount.
        int firstWordIndex = calculateCharacterDisplayFirstWordIndex(valueRegionClipRect.width);

        int wordColWidth = (numCharsPerCharCol+CHAR_DISP_COL_GAP)*charWidth;
        int wordOffsetOnLine = dispX/wordColWidth;
        int wordColPixelOffset = dispX % wordColWidth;
        if (wordOffsetOnLine >= numVisibleCharWordsPerLine || wordOffsetOnLine + firstWordIndex >= getNumWordsPerLine()) { // x coordinate is after the words on this line
            return false;
        }
        if (wordColPixelOffset >= wordColWidth-(CHAR_DISP_COL_GAP*charWidth)) { // x coordinate is between words
            return false;
        }
        // In the character display an element is one character per byte plus a gap.
        int elemColWidth = (memElemSize + ELEM_COL_GAP)*charWidth;
        int elemOffsetInWord = wordColPixelOffset/elemColWidth;
        int elemColPixelOffset = wordColPixelOffset % elemColWidth;
        if (elemColPixelOffset >= elemColWidth-(ELEM_COL_GAP*charWidth)) { // x coordinate is between elements
            return false;
        }

        BigInteger addressSpanPerLine = BigInteger.valueOf(getNumWordsPerLine()*wordSize);
        BigInteger address = topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber)));
        address = address.add(BigInteger.valueOf((wordOffsetOnLine+firstWordIndex)*wordSize + elemOffsetInWord*memElemSize));
        if (address.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0) { // out of bounds
            return false;
        }

        // Set up the text field for editing
        editingAddress = address;
        editingValue = false;
        int left, right;
        if (leftToRight) {
            left = charDisplayClipRect.x + CHAR_DISP_COL_GAP*charWidth +
                        (wordOffsetOnLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP) + elemOffsetInWord*(memElemSize + ELEM_COL_GAP))*charWidth;
            right = left + memElemSize*charWidth;
        }else {
            right = charDisplayClipRect.x + charDisplayClipRect.width - CHAR_DISP_COL_GAP*charWidth -
                        (wordOffsetOnLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP) + elemOffsetInWord*(memElemSize + ELEM_COL_GAP))*charWidth;
            left = right - memElemSize*charWidth;
        }
        int top = (lineNumber+1)*charHeight;
        int bottom = top + charHeight;
        if ((charDisplayClipRect.height-charHeight) >= charHeight && bottom > charDisplayClipRect.y+charDisplayClipRect.height) { // If the clipping region can enclose the text field, keep it within the bounds of the clip rect if more than one row
            topAddress = topAddress.add(addressSpanPerLine);
            top -= charHeight;
            bottom -= charHeight;
        }
        editingTextField.setBounds(left-1, top-1, right-left + 3, bottom-top + 2);
        // Replaces the document so any character can be typed, not just digits.
        editingTextField.setCharacterMode();
        contentIter.reset();
        contentIter.advance(lineNumber*(getNumWordsPerLine()*(wordSize/memElemSize)) + (wordOffsetOnLine+firstWordIndex)*(wordSize/memElemSize) + elemOffsetInWord);
        BigInteger value = contentIter.nextValue();
        // Negative values carry no data; such addresses are not editable as characters.
        if (value.signum() < 0) { // No data available for this address
            return false;
        }
        String valueStr = convertToCharacters(value, memElemSize);
        editingTextField.setText(valueStr);
        editingTextField.setVisible(true);
        editingTextField.requestFocusInWindow();
        editingTextField.selectAll();
        return true;
    }

    /**
     * Stops an ongoing edit.
     */
    protected void stopEditing() {
        // Clearing the address keeps a later focus loss from committing again.
        editingAddress = null;
        editingTextField.setVisible(false);
    }

    /**
     * @param x  the x coordinate to query for
     * @param y  the y coordinate to query for
     * 
     * @return a MemoryAddrInfo instance containing the memory address information at x, y.
     *       A clicked address is only considered "valid" if the address is mapped to an IO device
     *       or memory.
     */
    public MemoryAddrInfo getClickedMemoryAddrInfo(int x, int y) {

        // Compute memory address
        mostRecentlyQueriedMemoryAddr.addr = BigInteger.valueOf(0);
        mostRecentlyQueriedMemoryAddr.isValid = false;
        mostRecentlyQueriedMemoryAddr.isNonMemoryDevice = false;

        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;

        if ((y/charHeight) < 1) { // y coordinate is in the header
            return mostRecentlyQueriedMemoryAddr;
        }

        if (leftToRight &&  x < numAddressChars*charWidth) { // x coordinate is in the address column
            return mostRecentlyQueriedMemoryAddr;
        }

        if (!leftToRight && x > renderDimensions.width - numAddressChars*charWidth) { // x coordinate is in the address column
            return mostRecentlyQueriedMemoryAddr;
        }

        // Determine what region of the content we are considering
        Rectangle valueRegionClipRect = getValueRegionClipRect();
        boolean inValueRegion = x >= valueRegionClipRect.x && x < valueRegionClipRect.x + valueRegionClipRect.width;

        // Only the value region resolves an address; clicks in the character display return the
        // cleared info.
        if (inValueRegion) { // Clicked in the value region
            MemoryAddrInfo info = getClickedMemoryAddrInfoHelper(x, y, valueRegionClipRect);
            return info;
        }

        return mostRecentlyQueriedMemoryAddr;
    }

    /**
     * Returns a struct containing information about a clicked memory address, or an invalid memory address if the address is invalid or unmapped
     * 
     * @param x                    the x coordinate to query for
     * @param y                    the y coordinate to query for
     * @param valueRegionClipRect  the clipping rectangle of the value region
     * 
     * @return a struct about a clicked address, or a null address if the address is invalid or unmapped
     */
    protected MemoryAddrInfo getClickedMemoryAddrInfoHelper(int x, int y, Rectangle valueRegionClipRect) {

        int wordSize = Globals.gProject.arch.getMemoryWordSize();
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        int valueY = y-charHeight;
        int lineNumber = valueY/charHeight;
        int valueX = x - this.horzOffset;
        if (!leftToRight) {
            valueX = Math.max(renderDimensions.width, renderWidth) - valueX;
        }

        valueX -= numAddressChars*charWidth;

        int wordColWidth = (numCharsPerWordCol + WORD_COL_GAP)*charWidth;
        int wordOffsetOnLine = valueX/wordColWidth;
        int wordColPixelOffset = valueX % wordColWidth;
        if (wordOffsetOnLine >= getNumWordsPerLine()) { // x coordinate is after the words on this line
            return mostRecentlyQueriedMemoryAddr;
        }
        if (wordColPixelOffset >= wordColWidth-(WORD_COL_GAP*charWidth)) { // x coordinate is between words
            return mostRecentlyQueriedMemoryAddr;
        }
        int elemColWidth = (numCharsPerMemElem + ELEM_COL_GAP)*charWidth;
        int elemOffsetInWord = wordColPixelOffset/elemColWidth;
        int elemColPixelOffset = wordColPixelOffset % elemColWidth;
        if (elemColPixelOffset >= elemColWidth-(ELEM_COL_GAP*charWidth)) { // x coordinate is between elements
            return mostRecentlyQueriedMemoryAddr;
        }

        BigInteger addressSpanPerLine = BigInteger.valueOf(getNumWordsPerLine()*wordSize);
        BigInteger address = topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber)));
        address = address.add(BigInteger.valueOf(wordOffsetOnLine*wordSize + elemOffsetInWord*memElemSize));
        // The address is recorded even when it turns out out of bounds; isValid stays false then.
        mostRecentlyQueriedMemoryAddr.addr = address;

        if (address.compareTo(Globals.gProject.arch.getMaxMemoryAddress()) > 0) { // out of bounds
            return mostRecentlyQueriedMemoryAddr;
        }
        // Valid when mapped to either a memory or a non-memory component.
        if (Globals.gProject.system.cpu.isMappedToAddressableNonMemoryComponents(address.longValue()) || Globals.gProject.system.cpu.isMappedToAddressableMemoryComponents(address.longValue())) { // Address is valid
            mostRecentlyQueriedMemoryAddr.isValid = true;
        }
        if (!Globals.gProject.system.cpu.isMappedToAddressableNonMemoryComponents(address.longValue())) {
            mostRecentlyQueriedMemoryAddr.isNonMemoryDevice = false;
        } else {
            mostRecentlyQueriedMemoryAddr.isNonMemoryDevice = true;
        }
        return mostRecentlyQueriedMemoryAddr;
    }

    // JPanel method implementations

	@Override
    public void paint(Graphics g) {
        g.setFont(getFont());
        Dimension size = getSize();
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(getForeground());

        // Only render if the dimensions match; otherwise the content may paint quickly and then be skewed because the current iterator being displayed doesn't match.
        if (contentIter != null && diffIter != null && size.equals(renderDimensions)) {
            // tryLock instead of lock keeps painting from blocking while another thread holds the
            // render lock. A notice is drawn instead.
            if (renderLock.tryLock()) {
                try {

                    // Paint the address bar
                    paintAddressBar(g);

                    // Paint the values and header
                    Graphics gValues = g.create();
                    Rectangle valueRegionClipRect = getValueRegionClipRect();
                    gValues.setClip(valueRegionClipRect);
                    gValues.translate(horzOffset, 0);
                    paintHeader(gValues);
                    paintValues(gValues);
                    gValues.dispose();

                    // Paint the character display
                    if (showEquivChars) {
                        int valueRegionWidth = valueRegionClipRect.width;
                        // The character display is not translated; it scrolls through
                        // calculateCharacterDisplayFirstWordIndex instead.
                        Graphics gChars = g.create();
                        Rectangle charDisplayClipRect = getCharDisplayClipRect(valueRegionClipRect);
                        gChars.setClip(charDisplayClipRect);
                        paintCharacterDisplay(gChars, valueRegionClipRect.width);
                        gChars.dispose();
                    }

                    // Repaint text field
                    if (editingTextField.isVisible()) {
                        editingTextField.repaint();
                    }

                } finally {
                    renderLock.unlock();
                }

            }else { // Computing in another thread, display a notice
                // Centred by character count, which holds because the font is monospaced.
                g.drawString(UPDATING_CONTENT, (size.width-UPDATING_CONTENT.length()*charWidth)/2, (size.height-charHeight)/2 + charAscent);
            }
        }
    }

    /**
     * Gets the clipping rectangle to use when painting and editing values.
     * 
     * @return  the clipping rectangle to use when painting and editing values
     */
    protected Rectangle getValueRegionClipRect() {
        // Left to right, the value region starts after the address column. It ends at the smaller
        // of the room left beside the character display and the end of the last word. Right to
        // left mirrors this.
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        Dimension size = getSize();
        int leftClip, rightClip;
        if (leftToRight) {
            leftClip = numAddressChars*charWidth;
            if (showEquivChars) {
                rightClip = Math.min(size.width - (numVisibleCharWordsPerLine*(numCharsPerCharCol+WORD_COL_GAP) - CHAR_DISP_COL_GAP + CHAR_DISP_COL_GAP)*charWidth,
                                     leftClip + (getNumWordsPerLine()*(numCharsPerWordCol+WORD_COL_GAP) - WORD_COL_GAP)*charWidth);
            }else {
                rightClip = size.width;
            }
        }else {
            rightClip = size.width - numAddressChars*charWidth;
            if (showEquivChars) {
                leftClip = Math.max((numVisibleCharWordsPerLine*(numCharsPerCharCol+WORD_COL_GAP) - CHAR_DISP_COL_GAP + CHAR_DISP_COL_GAP)*charWidth,
                                    rightClip - (getNumWordsPerLine()*(numCharsPerWordCol+WORD_COL_GAP) - WORD_COL_GAP)*charWidth);
            }else {
                leftClip = 0;
            }
        }
        // The rectangle starts at y 0, so it includes the header row.
        return new Rectangle(leftClip, 0, rightClip - leftClip, renderDimensions.height);
    }

    /**
     * Gets the clipping rectangle to use when painting and editing the character display.
     * 
     * @param valueRegionClipRect  the clipping rectangle currently being used to paint the value region
     * 
     * @return  the clipping rectangle to use when painting and editing the character display
     */
    protected Rectangle getCharDisplayClipRect(Rectangle valueRegionClipRect) {
        // The character display sits beside the value region, on the side away from the addresses.
        if (leftToRight) {
            int left = valueRegionClipRect.x + valueRegionClipRect.width;
            int right = renderDimensions.width;
            return new Rectangle(left, 0, right, renderDimensions.height);
        }else {
            int right = valueRegionClipRect.x;
            int left = 0;
            return new Rectangle(left, 0, right, renderDimensions.height);
        }
    }

    /**
     * Paints the address bar.
     * 
     * @param g  {@link Graphics} to paint with
     */
    protected void paintAddressBar(Graphics g) {
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        Dimension size = getSize();

        // Draw the addresses
        g.setColor(ADDRESS_COLOR);
        BigInteger curAddress = topAddress;
        BigInteger maxAddress = Globals.gProject.arch.getMaxMemoryAddress();
        BigInteger addressIncrement = BigInteger.valueOf(getNumWordsPerLine()*Globals.gProject.arch.getMemoryWordSize());
        int leftX;
        if (leftToRight) {
            leftX = 0;
        }else {
            // Right to left, addresses start after the gap, at the panel's right edge.
            leftX = size.width - (numAddressChars-ADDRESS_COL_GAP)*charWidth;
        }
        int topY = charHeight;
        // No addresses are drawn past the architecture's maximum address.
        for (int i = 0; i < numLinesToShow && curAddress.compareTo(maxAddress) <= 0; i++) {
            // drawString takes a baseline, so charAscent is added to the row's top; the first row
            // sits below the header.
            g.drawString(Globals.gProject.arch.convertMemoryAddressValueToString(curAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true), leftX, topY + charAscent);
            topY += charHeight;
            curAddress = curAddress.add(addressIncrement);
        }

        // Draw the divider
        g.setColor(ADDRESS_COL_LINE_COLOR);
        int colLineX;
        if (leftToRight) {
            // The divider sits in the middle of the address gap: (2n-gap)/2 characters, i.e. 1.5
            // characters before the values begin.
            colLineX = (2*numAddressChars-ADDRESS_COL_GAP)*charWidth/2;
        }else {
            colLineX = size.width - (2*numAddressChars-ADDRESS_COL_GAP)*charWidth/2;
        }
        g.drawLine(colLineX, 0, colLineX, getSize().height);

        // Draw the divider in the header
        g.setColor(HEADER_COLOR);
        int headerLineLeftX;
        if (leftToRight) {
            headerLineLeftX = 0;
        }else {
            headerLineLeftX = size.width - numAddressChars*charWidth;
        }
        g.drawLine(headerLineLeftX, charHeight-1, headerLineLeftX + (numAddressChars+WORD_COL_GAP)*charWidth, charHeight-1);
    }

    /**
     * Paints the header.
     * 
     * @param g  {@link Graphics} to paint with
     */
    protected void paintHeader(Graphics g) {
        int wordSize = Globals.gProject.arch.getMemoryWordSize();

        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        g.setColor(HEADER_COLOR);

        // Draw the offsets for each word column
        int currentNumWordsPerLine = getNumWordsPerLine();
        int offset = 0;
        int refX, refDeltaX; // refX is the refence X coordinate about which addresses may be left-aligned or right-aligned
        if (leftToRight) {
            refX = numAddressChars*charWidth;
            refDeltaX = (numCharsPerWordCol + WORD_COL_GAP)*charWidth;
        }else {
            refX = Math.max(getSize().width, renderWidth) - numAddressChars*charWidth;
            refDeltaX = -(numCharsPerWordCol + WORD_COL_GAP)*charWidth;
        }
        int dividingLineX1 = refX;
        for (int i = 0; i < currentNumWordsPerLine; i++) {
            // Labels show each word's byte offset within the line; 4-byte words give +0x0, +0x4,
            // +0x8 and so on.
            String offsetStr = "+0x" + Util.intToHex(offset, 0);
            int leftX;
            if (leftToRight) {
                leftX = refX;
            }else {
                // Right to left, labels end at the column's reference edge.
                leftX = refX-offsetStr.length()*charWidth;
            }
            g.drawString(offsetStr, leftX, charAscent);
            offset += wordSize;
            refX += refDeltaX;
        }
        // Backs off the trailing gap the loop added, so the line ends at the last word's edge.
        int dividingLineX2 = refX + (refDeltaX > 0 ? -1 : +1)*WORD_COL_GAP*charWidth;
        g.drawLine(dividingLineX1, charHeight-1, dividingLineX2, charHeight-1);
    }

    /**
     * Paints the values.
     * 
     * @param g  {@link Graphics} to paint with
     */
    protected void paintValues(Graphics g) {
        int wordSize = Globals.gProject.arch.getMemoryWordSize();
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        // The clip is read after translation by horzOffset, so it is in content coordinates.
        Rectangle clip = g.getClipBounds();

        int currentNumWordsPerLine = getNumWordsPerLine();
        int numElemsPerWord = wordSize / memElemSize;

        contentIter.reset();
        diffIter.reset();

        int refStartX, refWordDeltaX, elemDeltaX, firstWordOnLine, lastWordOnLine; // refStartX is the refence X coordinate about which elements may be left-aligned or right-aligned
        if (leftToRight) {
            refStartX = numAddressChars*charWidth;
            refWordDeltaX = (numCharsPerWordCol + WORD_COL_GAP)*charWidth;
            elemDeltaX = (numCharsPerMemElem + ELEM_COL_GAP)*charWidth;

            // Only consider words that may be seen within the clip
            firstWordOnLine = (int)Math.ceil(((double)(clip.x-refStartX-numCharsPerWordCol*charWidth)/((numCharsPerWordCol + WORD_COL_GAP)*charWidth)));
            // Last word whose left edge is before the clip's right edge, capped at the last word
            // of the line.
            lastWordOnLine = Math.min(getNumWordsPerLine()-1, (clip.x+clip.width-refStartX)/((numCharsPerWordCol + WORD_COL_GAP)*charWidth));
        }else {
            refStartX = Math.max(getSize().width, renderWidth) - numAddressChars*charWidth;
            refWordDeltaX = -(numCharsPerWordCol + WORD_COL_GAP)*charWidth;
            elemDeltaX = -(numCharsPerMemElem + ELEM_COL_GAP)*charWidth; // -1 sign in x variables
            // Mirror of the left-to-right bounds. The divisor is negated because word columns
            // advance leftwards.
            firstWordOnLine = (int)Math.ceil(((double)(clip.x+clip.width-refStartX+numCharsPerWordCol*charWidth)/-((numCharsPerWordCol + WORD_COL_GAP)*charWidth)));
            lastWordOnLine = Math.min(getNumWordsPerLine()-1, (clip.x-refStartX)/-((numCharsPerWordCol + WORD_COL_GAP)*charWidth));
        }
        // Starts both iterators at the first drawn word, so each nextValue matches the column
        // being painted.
        contentIter.advance(firstWordOnLine*numElemsPerWord);
        diffIter.advance(firstWordOnLine*numElemsPerWord);
        int topY = charHeight;

        // Highlight addresses intentionally modified by the debugger
        BigInteger[] highlightedAddresses = memoryView.getHighlightedAddresses(memElemSize);

        if (highlightedAddresses != null) {
            for (BigInteger highlightedAddress : highlightedAddresses) {
                // Addresses above the top are skipped; the line check below skips those past the
                // last shown line.
                if (highlightedAddress != null && highlightedAddress.compareTo(topAddress) >= 0) {
                    BigInteger addressSpan = BigInteger.valueOf(currentNumWordsPerLine*wordSize);
                    int lineNum = highlightedAddress.subtract(topAddress).divide(addressSpan).intValue();
                    if (lineNum < numLinesToShow) {
                        g.setColor(VALUE_HIGHLIGHT_COLOR);
                        int addressOffset = highlightedAddress.remainder(addressSpan).intValue();
                        int wordOffset = addressOffset/wordSize;
                        if (wordOffset >= firstWordOnLine && wordOffset <= lastWordOnLine) {
                            int wordAddressOffset = addressOffset % wordSize;
                            int elemOffset = wordAddressOffset/memElemSize;
                            int x1, x2;
                            x1 = refStartX + wordOffset*refWordDeltaX + elemOffset*elemDeltaX;
                            // The highlight excludes the element's trailing gap. The sign flips
                            // for right-to-left; fillRect uses the minimum x and the absolute
                            // width.
                            x2 = x1 + elemDeltaX + ((elemDeltaX < 0) ? +1 : -1)*ELEM_COL_GAP*charWidth;
                            g.fillRect(Math.min(x1, x2), topY + lineNum*charHeight, Math.abs(x2-x1), charHeight);
                        }
                    }
                }
            }
        }

        // Stops early when the content iterator runs out before the visible lines do.
        for (int line = 0; line < numLinesToShow && contentIter.hasNext(); line++) {
            int refWordX = refStartX + firstWordOnLine*refWordDeltaX;
            for (int word = firstWordOnLine; word <= lastWordOnLine; word++) {
                int refElemX = refWordX;
                for (int elem = 0; elem < numElemsPerWord; elem++) {

                    // Get the value
                    BigInteger value = contentIter.nextValue();
                    String valueStr = (value.signum() >= 0) ? 
                            Util.convertToString(value, memElemSize, numberFormat, numberFormat.getRadix() != 10, false) :
                            "?";

                    // Draw the value
                    int leftX;
                    if (leftToRight) {
                        // Left to right, values are right-aligned within the element width; right
                        // to left, refElemX is already the right edge.
                        leftX = refElemX + (numCharsPerMemElem-valueStr.length())*charWidth;
                    }else {
                        leftX = refElemX-valueStr.length()*charWidth;
                    }
                    int type = contentIter.typeOfNextMemoryLocation();
                    // nextDiff runs for every element regardless of type, keeping the diff
                    // iterator in step with the content iterator.
                    boolean nextDiff = diffIter.nextDiff();
                    if (type == 1) { // I/O mask is set for the address, there may be other components mapped to the same address, but valueStr will default to the / I/O device.
                        g.setColor((nextDiff) ? DIFF_NON_MEMORY_DEVICE_VALUE_COLOR : NON_MEMORY_DEVICE_VALUE_COLOR);
                    }else if (type == 2) { // I/O mask is unset for the address, only addressable memory components can be mapped to the address
                        g.setColor((nextDiff) ? DIFF_MEMORY_DEVICE_VALUE_COLOR : MEMORY_DEVICE_VALUE_COLOR);
                    }else if (type == 3) { // No information available, but some component is mapped to the address
                        g.setColor(OTHER_DEVICE_VALUE_COLOR);
                    }else { // No information available (either no components are mapped to the address or there was an error querying the info)
                        g.setColor(OTHER_DEVICE_VALUE_COLOR);
                    }
                    g.drawString(valueStr, leftX, topY + charAscent);

                    // Move on the the next element
                    refElemX += elemDeltaX;
                }
                refWordX += refWordDeltaX;
            }
            // After a line the iterators sit just past lastWordOnLine. Skipping the unrendered
            // words brings them to firstWordOnLine on the next line. With 8 words and words 2..5
            // drawn, 4 are skipped: words 6 and 7 of this line and 0 and 1 of the next.
            int wordsNotRendered = currentNumWordsPerLine - (lastWordOnLine - firstWordOnLine + 1);
            int elemsNotRendered = wordsNotRendered*numElemsPerWord;
            contentIter.advance(elemsNotRendered);
            diffIter.advance(elemsNotRendered);
            topY += charHeight;
        }
    }

    /**
     * Calculates the index of the first word in the value region that will be display character equivalents.
     * 
     * @param valueRegionWidth  the width of the value region
     * 
     * @return  the index of the first word in the value region that will be display character equivalents
     */
    protected int calculateCharacterDisplayFirstWordIndex(int valueRegionWidth) {
        int valueHorzOffset = -this.horzOffset;
        int wordColWidth = (numCharsPerWordCol + WORD_COL_GAP)*charWidth;
        int wordIndex;
        if (leftToRight) {
            // Rounds up, so a word partly scrolled off the left is not counted. With 150 pixels
            // scrolled and 98-pixel columns, this gives ceil(150/98) = 2.
            wordIndex = (valueHorzOffset + wordColWidth-1)/wordColWidth;
        }else {
            // Right to left, the index is counted from the far end of the full value width, minus
            // the visible right edge.
            int entireValueRegionWidth = getNumWordsPerLine()*wordColWidth - WORD_COL_GAP*charWidth;
            wordIndex = (entireValueRegionWidth - (valueHorzOffset + valueRegionWidth) + wordColWidth-1)/wordColWidth;
        }
        return wordIndex;
    }

    /**
     * Paints the character display.
     * 
     * @param g                 {@link Graphics} to paint with
     * @param valueRegionWidth  the width of the value region
     */
    protected void paintCharacterDisplay(Graphics g, int valueRegionWidth) {
        int wordSize = Globals.gProject.arch.getMemoryWordSize();
        Rectangle clip = g.getClipBounds();

        int firstWordIndex = calculateCharacterDisplayFirstWordIndex(valueRegionWidth);

        Graphics gContent = g.create();

        contentIter.reset();
        diffIter.reset();

        int currentNumWordsPerLine = getNumWordsPerLine();
        int numElemsPerWord = wordSize / memElemSize;
        int firstWordOnLine = firstWordIndex;
        // Shows at most numVisibleCharWordsPerLine words starting at firstWordIndex.
        int lastWordOnLine = Math.min(currentNumWordsPerLine-1, firstWordOnLine + numVisibleCharWordsPerLine-1);
        int refStartX, refWordDeltaX, elemDeltaX;
        if (leftToRight) {
            refStartX = clip.x + CHAR_DISP_COL_GAP*charWidth;
            refWordDeltaX = (numCharsPerCharCol + CHAR_DISP_COL_GAP)*charWidth;
            elemDeltaX = (memElemSize + ELEM_COL_GAP)*charWidth;
            // The content clip excludes the leading gap so characters never overlap the divider.
            gContent.setClip(refStartX, clip.y, (clip.x+clip.width)-refStartX, clip.height);
        }else {
            refStartX = clip.x + clip.width - CHAR_DISP_COL_GAP*charWidth;
            refWordDeltaX = -(numCharsPerCharCol + CHAR_DISP_COL_GAP)*charWidth;
            elemDeltaX = -(memElemSize + ELEM_COL_GAP)*charWidth;
            gContent.setClip(clip.x, clip.y, refStartX-clip.x, clip.height);
        }
        int topY = charHeight;

        // Highlight address intentionally modified by the debugger
        BigInteger highlightedAddress = memoryView.getHighlightedAddress(memElemSize);
        if (highlightedAddress != null && highlightedAddress.compareTo(topAddress) >= 0) {
            BigInteger addressSpan = BigInteger.valueOf(currentNumWordsPerLine*wordSize);
            int lineNum = highlightedAddress.subtract(topAddress).divide(addressSpan).intValue();
            if (lineNum < numLinesToShow) {
                g.setColor(VALUE_HIGHLIGHT_COLOR);
                int addressOffset = highlightedAddress.remainder(addressSpan).intValue();
                int wordOffset = addressOffset/wordSize;
                if (wordOffset >= firstWordIndex && wordOffset <= lastWordOnLine) {
                    int relWordOffset = wordOffset-firstWordIndex;
                    int wordAddressOffset = addressOffset % wordSize;
                    int elemOffset = wordAddressOffset/memElemSize;
                    int x1, x2;
                    x1 = refStartX + relWordOffset*refWordDeltaX + elemOffset*elemDeltaX;
                    x2 = x1 + elemDeltaX + ((elemDeltaX < 0) ? +1 : -1)*ELEM_COL_GAP*charWidth;
                    g.fillRect(Math.min(x1, x2), topY + lineNum*charHeight, Math.abs(x2-x1), charHeight);
                }
            }
        }

        contentIter.advance(firstWordOnLine*numElemsPerWord);
        diffIter.advance(firstWordOnLine*numElemsPerWord);
        for (int line = 0; line < numLinesToShow && contentIter.hasNext(); line++) {
            int refWordX = refStartX;
            for (int word = firstWordOnLine; word <= lastWordOnLine; word++) {
                int refElemX = refWordX;
                for (int elem = 0; elem < numElemsPerWord; elem++) {

                    String charStr = convertToCharacters(contentIter.nextValue(), memElemSize);
                    int leftX;
                    if (leftToRight) {
                        leftX = refElemX;
                    }else {
                        leftX = refElemX - charStr.length()*charWidth;
                    }
                    // Characters use the memory colours for all locations, distinguishing only
                    // changed from unchanged.
                    gContent.setColor((diffIter.nextDiff()) ? DIFF_MEMORY_DEVICE_VALUE_COLOR : MEMORY_DEVICE_VALUE_COLOR);
                    gContent.drawString(charStr, leftX, topY + charAscent);
                    refElemX += elemDeltaX;
                }
                refWordX += refWordDeltaX;
            }
            int wordsNotRendered = currentNumWordsPerLine - (lastWordOnLine - firstWordOnLine + 1);
            int elemsNotRendered = wordsNotRendered*numElemsPerWord;
            contentIter.advance(elemsNotRendered);
            diffIter.advance(elemsNotRendered);
            topY += charHeight;
        }

        gContent.dispose();

        // Draw the dividing line which separates the column line
        g.setColor(HEADER_COLOR);
        g.drawLine(clip.x, charHeight-1, clip.x + clip.width, charHeight-1);

        // Draw the divider for the current word view
        String headerText = "+0x" + Util.intToHex(firstWordIndex*wordSize, 0);
        if (leftToRight) {
            g.drawString(headerText, clip.x + CHAR_DISP_COL_GAP*charWidth, charAscent);
        }else {
            g.drawString(headerText, clip.x + clip.width - (CHAR_DISP_COL_GAP+headerText.length())*charWidth, charAscent);
        }

        // Draw the divider
        int colLineX;
        if (leftToRight) {
            colLineX = clip.x + CHAR_DISP_COL_GAP*charWidth/2;
        }else {
            colLineX = clip.x + clip.width - CHAR_DISP_COL_GAP*charWidth/2;
        }
        g.setColor(CHAR_DISP_LINE_COLOR);
        g.drawLine(colLineX, 0, colLineX, getSize().height);
    }

    /**
     * Calculates the number of words per line to show.
     * 
     * @return  the number of words per line to show
     */
    protected int calculateNumWordsPerLineToShow() {
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        Dimension size = getSize();
        int sizeForContent = size.width - numAddressChars*charWidth;

        int numWords;
        if (!showEquivChars) { // The numbers of words per line to show is a function just of the width available.
            // Adding one gap accounts for the last word having no trailing gap. 80 characters with
            // 11-character words gives (80+3)/14 = 5.
            numWords = ((sizeForContent/charWidth + WORD_COL_GAP)/(numCharsPerWordCol + WORD_COL_GAP));
        }else { // The numbers of words per line to show is a function of the width available, as well as the character column widths.
            // Each word costs its value column, its character column and two gaps. 200 characters
            // with 11- and 7-character columns and gap 3 gives 203/24 = 8.
            numWords = (sizeForContent/charWidth + CHAR_DISP_COL_GAP*2 - CHAR_DISP_COL_GAP)/(numCharsPerWordCol + numCharsPerCharCol + (2*CHAR_DISP_COL_GAP));
        }
        // The automatic count is at least one, even when the panel is narrower than one word, so
        // per-line address spans are never zero.
        return Math.max(1, numWords);
    }

    /**
     * Calculate the number of words per line to show character equivalents, dependent upon the number
     * of words per line being displayed and the amount of horizontal space available.
     * 
     * @return  the number of words per line to display character equivalents
     */
    protected int calculateNumCharWordsPerLineToShow() {
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        Dimension size = getSize();
        int sizeForContent = size.width - numAddressChars*charWidth;
        // Reserves room for the character columns of all automatically counted words, then counts
        // how many value word columns fit in the rest.
        int sizeForCharDisplay = (this.numWordsPerLine*(this.numCharsPerCharCol+CHAR_DISP_COL_GAP) - CHAR_DISP_COL_GAP + CHAR_DISP_COL_GAP)*charWidth;
        int sizeForValues = sizeForContent - sizeForCharDisplay;
        int numVisibleWords = (sizeForValues/charWidth + WORD_COL_GAP)/(numCharsPerWordCol + WORD_COL_GAP);
        return Math.min(getNumWordsPerLine(), numVisibleWords);
    }

    /**
     * Calculates the rendering parameters, based upon the current settings and the dimensions of the ContentView.
     */
    protected void calculateRenderingParameters() {
        int wordSize = Globals.gProject.arch.getMemoryWordSize();
        int numAddressChars = Globals.gProject.arch.getMemoryAddressSize()*2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
        // Digits needed for the largest unsigned element value in the current radix. For 1-byte
        // elements that is 255: 2 digits in hexadecimal, 3 in decimal. For 2-byte elements in
        // hexadecimal, 65535 needs 4 digits.
        numCharsPerMemElem = (int)Math.ceil(Math.log(BigInteger.ONE.shiftLeft(memElemSize*8).subtract(BigInteger.ONE).doubleValue()) / Math.log(numberFormat.getRadix()));
        if (numberFormat.isSigned()) {
            // One extra column is reserved for the minus sign of signed formats.
            numCharsPerMemElem++;
        }
        // Width of one word column in characters: its elements separated by single gaps, with no
        // trailing gap. A 4-byte word of 1-byte elements in hexadecimal gives 4*(2+1)-1 = 11.
        numCharsPerWordCol = (wordSize/memElemSize*(numCharsPerMemElem + ELEM_COL_GAP) - ELEM_COL_GAP);
        // One character per byte plus the gaps between elements. A 4-byte word of 1-byte elements
        // gives 3*1 + 4 = 7.
        numCharsPerCharCol = (wordSize/memElemSize-1)*ELEM_COL_GAP + wordSize;
        // Must run after the column widths above are set, and before
        // calculateNumCharWordsPerLineToShow, which reads this.numWordsPerLine.
        numWordsPerLine = calculateNumWordsPerLineToShow();
        numVisibleCharWordsPerLine = calculateNumCharWordsPerLineToShow();

        int actualNumWordsPerLine = getNumWordsPerLine();
        int memWordSize = Globals.gProject.arch.getMemoryWordSize();
        int charsPerWord = memWordSize/memElemSize*numCharsPerMemElem;
        // When ELEM_COL_GAP is 1 this equals numCharsPerWordCol. For the 4-byte hexadecimal
        // example it is (4-1) + 8 = 11.
        int numCharsPerWordColLocal = memWordSize/memElemSize-ELEM_COL_GAP + charsPerWord;

        if (!showEquivChars) {
            renderWidth = (numAddressChars +
                        actualNumWordsPerLine*(numCharsPerWordColLocal + WORD_COL_GAP) - WORD_COL_GAP)*charWidth;
        }else {
            renderWidth = (numAddressChars +
                        actualNumWordsPerLine*(numCharsPerWordColLocal + WORD_COL_GAP) +
                        numVisibleCharWordsPerLine*(numCharsPerCharCol + CHAR_DISP_COL_GAP) - 2*CHAR_DISP_COL_GAP + CHAR_DISP_COL_GAP)*charWidth;
        }
    }

    /**
     * Converts a value into a string, with each byte representing a character.
     * 
     * @param value     the value to convert into characters
     * @param numBytes  the number of bytes being considered
     * 
     * @return  a string, with each byte representing a character
     */
    public static String convertToCharacters(BigInteger value, int numBytes) {
        byte[] valueBytes = value.toByteArray();
        // BigInteger.toByteArray is big-endian two's complement. Missing leading bytes are filled
        // with 0xFF for negative values and 0x00 otherwise.
        byte signByte = (byte)(((valueBytes.length > 0) && ((valueBytes[0] & 0x80) != 0)) ? 0xFF : 0x00);
        StringBuffer str = new StringBuffer(numBytes);
        for (int b = 0; b < numBytes; b++) {
            // Right-aligns the array within numBytes. For 0x41 with 2 bytes, [0x41] becomes 0x00,
            // 0x41. For 0xFF with 1 byte, toByteArray gives [0x00, 0xFF], and the leading sign
            // byte is dropped.
            int valueBytesIndex = ((int)b)-(numBytes-valueBytes.length);
            byte byteValue = (valueBytesIndex >= 0) ? valueBytes[valueBytesIndex] : signByte;
            // Masking to 8 bits avoids sign extension, so byte 0xFF becomes char 0x00FF.
            str.append((char)(byteValue & 0xFF));
        }
        return str.toString();
    }

    /**
     * Creates a {@code BigInteger} with each byte of valueStr equal to a character of valueStr.
     * 
     * @param valueStr  the {@code String} to convert into a {@code BigInteger}
     * 
     * @return  a {@code BigInteger} with each byte of valueStr equal to a character of valueStr
     */
    public static BigInteger convertFromCharacters(String valueStr) {
        // The leading zero byte keeps the result non-negative even when the first character's byte
        // has its top bit set. "AB" becomes [0, 0x41, 0x42] = 0x4142, and an empty string gives
        // zero.
        byte[] valueBytes = new byte[valueStr.length() + 1]; // One extra byte so no negative values are produced
        valueBytes[0] = 0;
        for (int i = 0; i < valueStr.length(); i++) {
            // The cast keeps only the low 8 bits of each character.
            valueBytes[i+1] = (byte)valueStr.charAt(i);
        }
        return new BigInteger(valueBytes);
    }

    /**
     * Text field used for editing.
     */
    protected class EditingTextField extends NumericalTextField implements FocusListener, KeyListener {

        /**
         * Whether or not the next focus lost event should be ignored.
         */
        protected boolean discardNextFocusLost;

        /**
         * Creates a new EditingTextField.
         */
        public EditingTextField() {
            super(0, false);
            addFocusListener(this);
            addKeyListener(this);
        }

        /**
         * Makes this EditingTextField accept all characters.
         */
        public void setCharacterMode() {
            setDocument(new PlainDocument());
        }

        // TextField methods overrides and implementations

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Enter and Escape set this flag because finishing the edit can hide the field and
            // cause a focus loss that would otherwise commit again.
            if (discardNextFocusLost) {
                discardNextFocusLost = false;
                return;
            }
            if (editingAddress != null) {
                commitEdit(true);
            }
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // The event is consumed so the key does not reach other listeners.
            switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                discardNextFocusLost = true;
                commitEdit(false);
                e.consume();
                break;
            case KeyEvent.VK_ESCAPE:
                discardNextFocusLost = true;
                cancelEdit();
                e.consume();
                break;
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        /**
         * Commits the current edit.
         * 
         * @param lostFocus  whether or not the commit is triggered by focus being lost
         */
        protected void commitEdit(boolean lostFocus) {
            // A rejected commit still ends the edit if focus was lost. Otherwise the field keeps
            // its text and refocuses once the current event is done.
            if (editNotify.editingComplete(editingAddress, getText(), editingValue)) {
                stopEditing();
            }else if (lostFocus) {
                stopEditing();
            }else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        requestFocusInWindow();
                        selectAll();
                    }
                });
            }
        }

        /**
         * Cancels the current edit.
         */
        protected void cancelEdit() {
            // A refused cancel leaves the field open and refocuses it after the current event.
            if (editNotify.editingCancelled(editingAddress, editingValue)) {
                stopEditing();
            }else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        requestFocusInWindow();
                        selectAll();
                    }
                });
            }
        }
    }

    private void initComponents() {

        // Without a layout manager, the text field is placed only through setBounds.
        setLayout(null);

        setBackground(new Color(255, 255, 255));
        // Column arithmetic throughout relies on a fixed-width font.
        setFont(new Font("Monospaced", 0, 12)); // NOI18N
    }

    // Constants

    /**
     * Color to use for the addresses.
     */
    public static final Color ADDRESS_COLOR = new Color(0,0,128);

    /**
     * Color to use for the line separating the address column from the value column.
     */
    public static final Color ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);

    /**
     * Color to use for the line separating the value column from the character column.
     */
    public static final Color CHAR_DISP_LINE_COLOR = Color.BLACK;

    /**
     * Color to use for the header.
     */
    public static final Color HEADER_COLOR = new Color(160, 160, 160);

    /**
     * Color to use for highlighted values.
     */
    public static final Color VALUE_HIGHLIGHT_COLOR = new Color(255, 225, 255);

    /**
     * Color to use for values from devices other than memory and I/O.
     */
    public static final Color OTHER_DEVICE_VALUE_COLOR = new Color(150, 150, 150);

    /**
     * Color to use for changed values from I/O devices.
     */
    public static final Color DIFF_NON_MEMORY_DEVICE_VALUE_COLOR = new Color(255,0,0);

    /**
     * Color to use for values from I/O devices.
     */
    public static final Color NON_MEMORY_DEVICE_VALUE_COLOR = new Color(0,0,255);

    /**
     * Color to use for changed values from memory devices.
     */
    public static final Color DIFF_MEMORY_DEVICE_VALUE_COLOR = Color.RED;

    /**
     * Color to use for values from memory devices.
     */
    public static final Color MEMORY_DEVICE_VALUE_COLOR = Color.BLACK;

    /**
     * The number of columns to leave between the address column and a value.
     */
    public static final int ADDRESS_COL_GAP = 3;

    /**
     * The number of columns to leave between values and the character display.
     */
    public static final int CHAR_DISP_COL_GAP = 3;

    /**
     * The number of columns to leave between adjacent words.
     */
    public static final int WORD_COL_GAP = 3;

    /**
     * The number of columns to leave between adjacent elements in words.
     */
    public static final int ELEM_COL_GAP = 1;

    /**
     * The string displayed when content is being updated.
     */
    protected static final String UPDATING_CONTENT = "Updating...";

    /**
     * Constant used to indicate that the number of words per line should be calculated automatically.
     */
    protected static final int AUTO_NUM_WORDS_PER_LINE = -1;
}
