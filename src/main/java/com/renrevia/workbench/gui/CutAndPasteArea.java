/*
 * Builds a word-wrapping text area with a text-field border. When it gains focus it records itself
 * in Kit.FOCUSED_TEXTCOMPONENT, and it offers a cut/copy/paste popup through CutAndPasteListener.
 * Each constructor calls init, so all three set up this behaviour the same way.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;
import javax.swing.JTextField;

//Create a JTextArea that handles its own cut AND paste operations

public class CutAndPasteArea
  extends JTextArea {
	  
	public CutAndPasteArea(int rows, int columns) { 
      super(rows, columns);
      init();
    } 
   
	public CutAndPasteArea() { 
      init();
    } 
		
    public CutAndPasteArea(String text) {
      super(text);
      init();
    } 
	
    private void init() {
		setLineWrap(true);
		setWrapStyleWord(true);
		CutAndPasteArea.this.setBorder(new JTextField().getBorder());
		addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					Kit.FOCUSED_TEXTCOMPONENT = CutAndPasteArea.this;
				}
		});
		addMouseListener(new CutAndPasteListener(this));
	}
}
