package monitor.misc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A {@code JTextField} extension that allows to set a placeholder text
 * to be drawn when this component is empty.
 */
public class PlaceholderTextField extends JTextField {
    private String placeHolderText;
    
    public PlaceholderTextField() {
        // Constructors start with an empty placeholder, so paintComponent can call isEmpty on it
        // and draws nothing until one is set.
        setPlaceHolderTextPriv("");
    }

    public PlaceholderTextField(Document pDoc, String pText, int pColumns) {
        super(pDoc, pText, pColumns);
        setPlaceHolderTextPriv("");
    }

    public PlaceholderTextField(int pColumns) {
        super(pColumns);
        setPlaceHolderTextPriv("");
    }

    public PlaceholderTextField(String pText) {
        super(pText);
        setPlaceHolderTextPriv("");
    }

    public PlaceholderTextField(String pText, int pColumns) {
        super(pText, pColumns);
        setPlaceHolderTextPriv("");
    }

    private void setPlaceHolderTextPriv(String placeHolderText) {
        this.placeHolderText = placeHolderText;
    }
    
    /**
     * Sets the placeholder text for this text field.
     * This text shows only when the field is empty,
     * and disappears completely when the user starts typing.
     * A repaint call will be issued, so the new placeholder text can be viewed.
     * 
     * @param placeHolderText the placeholder text
     */
    public void setPlaceHolderText(String placeHolderText) {
        setPlaceHolderTextPriv(placeHolderText);
        
        repaint();
    }

    /**
     * Retrieves this text field's placeholder text.
     * 
     * @return the placeholder text for this text field as a String
     * @see #setPlaceHolderText(java.lang.String) 
     */
    public String getPlaceHolderText() {
        return placeHolderText;
    }
    
    @Override
    protected void paintComponent(Graphics pG) {
        // The field paints first so the placeholder is drawn on top of its background.
        super.paintComponent(pG);

        String text = getText();

        if (!placeHolderText.isEmpty() && 
             (text == null || text.isEmpty())) {

            Graphics2D g = (Graphics2D)pG;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(getDisabledTextColor());
            // Drawn in the disabled colour to look unlike real input. The baseline at top inset
            // plus max ascent puts the text's top at the inset.
            g.drawString(placeHolderText, getInsets().left, pG.getFontMetrics().getMaxAscent() + getInsets().top);
        }
    }
}
