package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Color;

import javax.swing.JLabel;

public class WLabel
    extends JLabel
{
    /** make sure we all use the same label color */
    private Color mColor = Color.blue.darker().darker();
    /**
     * Create a new WLabel
     * @param pString The text for the label
     */
    public WLabel(String pString)
    {
        // this() sets the font and color before the text is applied.
        this();
        setText(pString);
    }
    /**
     * Create a new WLabel
     * @param pString The text for the label
     * @param pHorizonatlAlignment Sets the alignment of the label's
     * contents along the X axis.
     */
    public WLabel(String pString, int pHorizonatlAlignment)
    {
        // The font and colour set here override the look-and-feel defaults for every WLabel.
        super(pString, pHorizonatlAlignment);
        setFont(Kit.PLAIN_FONT_11);
        setForeground(mColor);
    }

    /**
     * Create a new WLabel
     */    
    public WLabel()
    {
        super();
        setFont(Kit.PLAIN_FONT_11);
        setForeground(mColor);
    }
}
