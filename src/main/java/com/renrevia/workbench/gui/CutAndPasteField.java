/*
 * Builds a formatted text field with a plain text-field border. It records itself in
 * Kit.FOCUSED_TEXTCOMPONENT on focus, shows the CutAndPasteListener popup, and gets tab handling
 * from GUIKit.addTabbing.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

//Create a JTextField that handles its own cut AND paste operations

public class CutAndPasteField
  extends JFormattedTextField {

    /**
     * Chains to the no-arg constructor so that initialize runs before the column count is set.
     */
    public CutAndPasteField(int length) {
      this();
      setColumns(length);
    } 	
	 
	public CutAndPasteField(Format pFormat) { 
      super(pFormat);
      initialize();
    }
		
    public CutAndPasteField() {
      initialize();
    }
	
    private void initialize() {
		setBorder(new JTextField().getBorder());
		addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					Kit.FOCUSED_TEXTCOMPONENT = CutAndPasteField.this;
				}
		});
		addMouseListener(new CutAndPasteListener(this));
		GUIKit.addTabbing(this);
	}
}
