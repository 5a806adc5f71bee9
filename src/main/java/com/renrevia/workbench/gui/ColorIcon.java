package com.renrevia.workbench.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 *
 *
 * This class provides a square colored icon to be used by widget that need
 * to show a color.
 * 
 */
public final class ColorIcon
    implements Icon
{
    /** default color for an icon */
    public final static Color DEFAULT_COLOR = new Color( 245,222,179 );

    /** default size for an icon */
    public final static int ICON_SIZE = 11;

    /** icon background color */
    private Color mColor;

    /**
     * Uses the default color when none is given.
     */
    public ColorIcon()
    {
        mColor = DEFAULT_COLOR;
    }

    /**
     * A null color here is stored as is. Only setColor replaces null with the default color.
     */
    public ColorIcon( Color pColor )
    {
        mColor = pColor;
    }

    public void setColor( Color pColor )
    {
        mColor = (pColor == null? DEFAULT_COLOR: pColor);
    }

    /**
     * override paintIcon method.
     */
    public void paintIcon( Component pComponent, Graphics pGraphics, int pX, int pY )
    {
          // The caller's Graphics color is restored afterwards, so painting the icon leaves it
          // unchanged.
          Color oldColor = pGraphics.getColor();
          pGraphics.setColor( mColor );
          // Leaves a one-pixel margin, so a 9px square is drawn inside the 11px icon bounds.
          pGraphics.fillRect( pX+1, pY+1, ICON_SIZE-2, ICON_SIZE-2 );
          pGraphics.setColor( oldColor );
    }

    public int getIconWidth()
    {
        return ICON_SIZE;
    }

    public int getIconHeight()
    {
        return ICON_SIZE;
    }
}
