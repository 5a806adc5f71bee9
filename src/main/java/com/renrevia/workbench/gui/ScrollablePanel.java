/*
 * Gives a JPanel for a scroll pane that stretches to the viewport width but keeps its own
 * preferred height, so it scrolls only vertically. A unit scroll moves one text line and a block
 * scroll one visible page.
 */
package com.renrevia.workbench.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ScrollablePanel extends JPanel implements Scrollable
{
    /**
     * Supplies the font whose line height sets the unit increment.
     */
    JEditorPane mSamplePane = new JEditorPane();
    
    public boolean getScrollableTracksViewportWidth()
        { return true; }
    
    public boolean getScrollableTracksViewportHeight()
        { return false; }
    
    public Dimension getPreferredScrollableViewportSize()
        { return super.getPreferredSize(); }
    
    /**
     * A block scroll moves by one visible page in the given orientation.
     */
    public int getScrollableBlockIncrement(Rectangle pVisibleRect,int pOrientation,int pDirection)
    {
        return pOrientation == SwingConstants.VERTICAL ? pVisibleRect.height : pVisibleRect.width;
    }
    
    public int getScrollableUnitIncrement(Rectangle pVisibleRect,int pOrientation,int pDirection)
    {
        FontMetrics fm = mSamplePane.getFontMetrics(mSamplePane.getFont());
        // Horizontal and vertical unit scrolls both use this one line height, whatever the
        // direction.
        return fm.getHeight();
    }
}
