/*
 * Provides a combo-box cell editor whose editor component is the one DefaultCellEditor prepares,
 * returned unchanged.
 */
package com.renrevia.workbench.rulewizard;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * 
 * Combo box based cell editor for the match rule table.
 *
 */
public class MatchRuleCellEditor extends DefaultCellEditor {

	/**
	 * Package-private, so only classes in this package can create the editor.
	 */
	MatchRuleCellEditor(JComboBox pComboBox) {
		super(pComboBox);
	}

	public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn) {
		Component editorComponent = super.getTableCellEditorComponent(pTable, pValue, pIsSelected, pRow, pColumn);
		if (editorComponent instanceof JComboBox) {
			JComboBox comboBox = (JComboBox)editorComponent;
		}
		return editorComponent;
	}
}
