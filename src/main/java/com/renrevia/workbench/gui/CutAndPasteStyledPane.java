/*
 * Builds a styled text pane with a text-field border that records itself in
 * Kit.FOCUSED_TEXTCOMPONENT on focus and shows the CutAndPasteListener popup. The pWrap flag
 * decides whether the pane follows its viewport's width, which means wrapping lines, or grows
 * wider and scrolls sideways.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.JTextPane;

//Create a JTextPane that handles its own cut AND paste operations

public class CutAndPasteStyledPane
  extends JTextPane {
	  
	boolean mWrap = true;

	public CutAndPasteStyledPane(boolean pWrap) { 
	  mWrap = pWrap;
	  CutAndPasteStyledPane.this.setBorder(new JTextField().getBorder());
	  addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				Kit.FOCUSED_TEXTCOMPONENT = CutAndPasteStyledPane.this;
			}
	  });
	  addMouseListener(new CutAndPasteListener(this));
    }

    /**
     * Returning true keeps the pane at the viewport's width, so lines wrap. Returning false lets
     * long lines widen the pane instead.
     */
    public boolean getScrollableTracksViewportWidth() {
        return mWrap;
    }
	
    /**
     * Never follows the viewport's height, so in a scroll pane the text keeps its preferred height
     * and scrolls vertically.
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
	
}
