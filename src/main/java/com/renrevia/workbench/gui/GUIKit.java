package com.renrevia.workbench.gui;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

public class GUIKit {
	public static final Color lightyellow = new Color(249,244,217);
	public static final Color lightgreen = new Color(214,243,215);
	public static final Color lightblue = new Color(197,226,237);
	public static final Color lightorange = new Color(242,219,187);
	public static final Color lightgray = new Color(220, 220, 220);
	public static final Color bluegray = new Color(220, 230, 240);
	public static final Color lightaqua = new Color(180, 255, 255);
	
	public static final Color HIGHLIGHT_COLOR = Color.yellow;
	public static final Border HIGHLIGHT_BORDER = BorderFactory.createLineBorder(HIGHLIGHT_COLOR, 2);
	
	/**
	 * Measured in characters, not pixels.
	 */
	private static final int MAX_TOOLTIP_WIDTH = 100;
	
	public static ImageIcon icon(String pName) {
		// The resource key is "ICON_" plus the name, e.g. icon("save") reads key "ICON_save". The
		// path is loaded through the system class loader.
		return new ImageIcon(ClassLoader.getSystemResource(Resources.get("ICON"+"_"+pName)));
	} // icon()

	public static ImageIcon image(String pName) {
		return new ImageIcon(ClassLoader.getSystemResource(Resources.get("IMAGE"+"_"+pName)));
	} // image()
	

	//this will copy any editable text in the specified jtable
	//back to the underling table model
	public static void saveChangeInEditedCell(JTable pTable) {

		if (pTable.isEditing()) {
			int row = pTable.getEditingRow();
			int column = pTable.getEditingColumn();
						
			// Only a text editor's contents are copied. The pending value of any other editor is
			// dropped by the cancel below.
			if (row >= 0 && column >= 0 && pTable.getEditorComponent() instanceof JTextComponent) {
				String text = ((JTextComponent)pTable.getEditorComponent()).getText();
				pTable.setValueAt(text,row,column);
			} //if editor is a text component
			
			
			TableCellEditor cellEditor = pTable.getCellEditor();
			if (cellEditor != null) {
				// Cancel, not stop, because the value was already written; stopping would commit
				// the editor's own value again.
				cellEditor.cancelCellEditing();
			}
		} //if table is editing
	} //saveChangeInEditedCell
	
	
	public static void addTabbing(JTextComponent pComponent) {

		final JTextComponent comp = pComponent;
		
		
		KeyListener tabber = new KeyListener() {
		
			public void keyPressed(KeyEvent e) {
				int keycode = e.getKeyCode();
				
				// Modifiers are not checked, so Shift+Tab also moves focus forward.
				if (keycode== KeyEvent.VK_TAB) {
					comp.transferFocus();
				}
			}
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {}			
		};
		
		comp.addKeyListener(tabber);
			
	} //addTabbing

  
  
  //scoots up the container chain looking for the parent window
  //of the passed in component.
  public static Window getWindow(Component pComp) {
  	
  	Component child = pComp;
  	Container parent = null;
  	
  	// The search starts at the parent, so a Window passed in is never returned itself. The result
  	// is null when no ancestor is a Window.
  	do {
  		parent = child.getParent();
  		child = parent;
   	} while (parent != null && !(parent instanceof Window));
  	
  	return (parent != null && parent instanceof Window) ? (Window)parent : null;
  
  } //getWindow
  
  
  public static String getToolTipForText(String text) {
  	String toolTipText = "";
  	
  	if (text != null) {
  		int textLength = text.length();

  		//create buffer for text, and allot some extra space for additional <br> html tags
  		StringBuffer buf = new StringBuffer(textLength + 20);
  		int startIndex = 0;
  		int endIndex = startIndex + MAX_TOOLTIP_WIDTH;
  		int remainderLength = textLength;
  		
  		//as long as the remaining text is longer than the maximum tooltip width, add a chunk to the buffer
  		while (remainderLength > MAX_TOOLTIP_WIDTH) {
  		
  			//search for previous non alpha-numeric character in text, and
  			//use it as the point to split the string
  			while (endIndex > startIndex && Character.isLetterOrDigit(text.charAt(endIndex))) {
  				// endIndex starts below textLength because more than MAX_TOOLTIP_WIDTH chars
  				// remain. A split at a space puts the space at the start of the next chunk.
  				endIndex--;
  			} //while
  			
  			//if we haven't found a point to split text
  			//make end index point to the default point
  			if (endIndex == startIndex) {
  				// Without a break character the text is cut hard: 250 letters give chunks of 100,
  				// 100 and 50.
  				endIndex = startIndex + MAX_TOOLTIP_WIDTH;
  			} //if
  			
  			
  			//append this chunk of text into the buffer
  			buf.append(text.substring(startIndex, endIndex));
  			// Swing renders <br> as a break only when the text is used as HTML, e.g. through
  			// getHtmlToolTip.
  			buf.append("<br>");
  			
  			//move start and end indexes for text
  			startIndex = endIndex;
  			endIndex = startIndex + MAX_TOOLTIP_WIDTH;
  			
  			remainderLength = textLength - startIndex;
  		} //while
  		
  		//finally, add the remainder of the text
  		buf.append(text.substring(startIndex, textLength));
  		
  		
  		// A null text gives "", unlike getHtmlToolTip, which returns null.
  		toolTipText = buf.toString();
  	} //if text != null
  	
  	return toolTipText;
  	
  } //getToolTipForText
  
  
  
  private static HashMap sEncodingMap = null;
  
  
  public static HashMap getEncodingMap() {
	  // Cached after the first successful load. An exception or a missing entry leaves null, so
	  // the config is read again on the next call.
	  if (sEncodingMap == null) {
		  try {
			  Config config = Execution.context().config();
			  Object encodingsObj = config.get(new Key("content.encoding"));
			  if (encodingsObj != null && encodingsObj instanceof HashMap) {
				  sEncodingMap = (HashMap)encodingsObj;
			  } //if
		  } catch (Exception ex) {
			  Kit.handleProgramException(ex);
		  } //try..catch
	  } //if
	  	  
	  return sEncodingMap;
	  
  } //getEncodingMap
  
  public static JList getEncodingList() {
	  JList encodingList = null;
	  
	  HashMap encodingMap = getEncodingMap();
	  if (encodingMap != null) {
		  Set keySet = encodingMap.keySet();
		  TreeSet sortedKeySet = new TreeSet();
		  Iterator i = keySet.iterator();
		  while (i.hasNext()) {
			  String key = (String)i.next();
			  // The "auto" entry is never offered. Keys are cast to String.
			  if (!key.equals("auto")) {
				  sortedKeySet.add(key);
			  } //if
		  } //while
		  
		  
		  
		  // TreeSet gives case-sensitive sorted order.
		  encodingList = new JList(new Vector(sortedKeySet));
		  // UTF-8 is preselected only when it is an exact key; otherwise the list starts with
		  // nothing selected.
		  encodingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		  
		  //select default of utf-8
		  encodingList.setSelectedValue("UTF-8", false);
	  } //if
	  
	  // Null when no encoding map is configured.
	  return encodingList;
	  
  } //getEncodingList
  
  
  
  //returns pTipText formated for HTML 
  
  public static String getHtmlToolTip(String pTipText) {
  	String toolTip = null;
  	
  	if (pTipText != null) {
  		pTipText = pTipText.trim();
  		if (pTipText.length() > 0) {
  			// Text already holding a head or title tag is returned as is. Only all-lower and
  			// all-upper tag spellings are detected.
  			if (pTipText.indexOf("<head>") >= 0
  			|| pTipText.indexOf("<HEAD>") >= 0
  			|| pTipText.indexOf("<title>") >= 0
  			|| pTipText.indexOf("<TITLE>") >= 0) {
  				toolTip = pTipText;
  			} else {
  				// Anything else is wrapped as an H4 on an aqua background. Null or blank input
  				// returns null.
  				toolTip = "<HTML><BODY BGCOLOR=\"aqua\"><H4 STYLE=\"margin:0px;padding:2px 5px 2px 5px\">"
  				+ pTipText 
  				+ "</H4></BODY></HTML>";
  			} //if..else
  		} //if
  	} //if
  	
  	return toolTip;
  } //getHtmlToolTip
  
  
  
} //com.renrevia.workbench.gui.GUIKit
