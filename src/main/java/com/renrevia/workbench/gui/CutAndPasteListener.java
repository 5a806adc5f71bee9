/*
 * Attaches a right-click cut/copy/paste menu to one text component. The constructor builds two
 * popups from three actions that share the component. One popup has cut, copy and paste; the other
 * has only copy. The shared copy action appears in both. maybeShowPopup picks the popup each time
 * it opens, based on whether the component is editable at that moment. Each action first calls
 * Kit.assureUser, and any exception from an action goes to Kit.handleProgramException.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class CutAndPasteListener
  extends MouseAdapter {

    JTextComponent comp;
	JPopupMenu popup = new JPopupMenu();
	/**
	 * Used for read-only components, where cut and paste would have no effect.
	 */
	JPopupMenu copyonly_popup = new JPopupMenu();
	
	public CutAndPasteListener(JTextComponent pComp) {
		comp = pComp;

	    ClassLoader loader = getClass().getClassLoader();
	    
	    ImageIcon cut_icon = new ImageIcon(loader.getResource("toolbarButtonGraphics/general/Cut16.gif"));
	    AbstractAction cut_action = new AbstractAction("Cut",cut_icon) {
	      public void actionPerformed(ActionEvent e) {
	      	try {
	        Kit.assureUser();
			// Cut and paste check isEditable again when they run, because editability can change
			// after the menu was built.
			if(comp.isEditable())
				comp.cut();
	      } 
	      catch (Exception ex) {
	        Kit.handleProgramException(ex);
	      } 
	    }};

	    ImageIcon copy_icon = new ImageIcon(loader.getResource("toolbarButtonGraphics/general/Copy16.gif"));
	    AbstractAction copy_action = new AbstractAction("Copy",copy_icon) {
	      public void actionPerformed(ActionEvent e) {
	      	try {
	        Kit.assureUser();
			comp.copy();
	      } 
	      catch (Exception ex) {
	        Kit.handleProgramException(ex);
	      } 
	    }};

	    ImageIcon paste_icon = new ImageIcon(loader.getResource("toolbarButtonGraphics/general/Paste16.gif"));
	    AbstractAction paste_action = new AbstractAction("Paste",paste_icon) {
	      public void actionPerformed(ActionEvent e) {
	      	try {
	        Kit.assureUser();
			if(comp.isEditable())
				comp.paste();
	      } 
	      catch (Exception ex) {
	        Kit.handleProgramException(ex);
	      } 
	    }};

		JMenuItem cut_item = popup.add(cut_action);
		JMenuItem copy_item = popup.add(copy_action);
		JMenuItem paste_item = popup.add(paste_action);
		JMenuItem copy_item2 = copyonly_popup.add(copy_action);
		
		cut_item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		copy_item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		paste_item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		copy_item2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		
	}
	
  public void mousePressed(MouseEvent e) {
    maybeShowPopup(e);
  } 
  
  public void mouseReleased(MouseEvent e) {
    maybeShowPopup(e);
  } 
  
  /**
   * The popup trigger is checked on both press and release because platforms differ on which of
   * the two mouse events reports it.
   */
  private void maybeShowPopup(MouseEvent e) {
	if (e.isPopupTrigger()) {
		if(comp.isEditable()) popup.show(e.getComponent(), e.getX(), e.getY());
			else copyonly_popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
