/*
 * Edits a Setting whose value is a map from concept names to lists of values, using two
 * side-by-side lists. Selecting a concept on the left shows its values on the right. The add
 * fields and delete buttons change the shared map in place and then call loadLists to refresh both
 * lists. After each change they call saveConfig on the config panel. verifyActions enables the
 * delete buttons and the value field only when the needed selections exist, and it runs after
 * every selection change and every refresh.
 */
package com.renrevia.workbench.gui;

import com.renrevia.util.Setting;
import com.renrevia.workbench.Resources;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConfigMapEditorPanel extends JPanel {

	private Setting mOption;
	/**
	 * This is the same map object that the Setting holds, so in-place edits change the Setting's
	 * value without a call to setValue.
	 */
	private java.util.Map mConfigMap;
	private JList mConceptsList, mValuesList;
	private JTextField mConceptField, mValueField;
	private JButton mDeleteConceptButton, mDeleteValuesButton;
	private IConfigPanel mConfigPanel;
	
  public ConfigMapEditorPanel(IConfigPanel pConfigPanel, Setting pOption) {
   super();
   mConfigPanel = pConfigPanel;
   mOption = pOption;
   // The Setting's map object is kept and mutated directly; a value that is not a Map fails this
   // cast. With no value yet, a copy of the default (and of its value lists) becomes the Setting's
   // value, so edits are saved and the default stays as it is.
   mConfigMap = (java.util.Map) pOption.getValue();
   if (mConfigMap == null) {
	   mConfigMap = new java.util.HashMap();
	   if (pOption.getDefault() instanceof java.util.Map) {
		   java.util.Map defaultMap = (java.util.Map) pOption.getDefault();
		   for (java.util.Iterator i = defaultMap.keySet().iterator(); i.hasNext();) {
			   Object key = i.next();
			   Object values = defaultMap.get(key);
			   mConfigMap.put(key, values instanceof List ? new ArrayList((List) values) : values);
		   }
	   }
	   pOption.setValue(mConfigMap);
   }

   setBorder(BorderFactory.createTitledBorder(BorderFactory
    .createEtchedBorder(), pOption.getName()));

   JLabel conceptsLabel = new JLabel(Resources.get("OBCP_CONCEPTS_LABEL"));
   JLabel valuesLabel = new JLabel(Resources.get("OBCP_VALUES_LABEL"));

   mConceptsList = new JList();
   mValuesList = new JList();
   mConceptsList.setVisibleRowCount(10);
   mConceptsList.setVisibleRowCount(10);
   mConceptsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
   mValuesList.setVisibleRowCount(10);
   JScrollPane conceptsScrollPane = new JScrollPane(mConceptsList);
   JScrollPane valuesScrollPane = new JScrollPane(mValuesList);

   JLabel addConceptLabel = new JLabel(Resources.get("OBCP_ADD_LABEL")+":");
   mConceptField = new JTextField();
   // The concept name is used untrimmed. A name that is already a key is ignored and stays in the
   // field, so no values are lost to a duplicate.
   mConceptField.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent pEvent) {
		String conceptName = mConceptField.getText();
		if(!mConfigMap.containsKey(conceptName)){
		   mConfigMap.put(conceptName, new ArrayList());
		   loadLists();
		   mConfigPanel.saveConfig();
		   mConceptField.setText("");
		   // Selects the new concept by value, because loadLists restores the previous index in
		   // the keySet's order, and that index may now point at another concept.
		   mConceptsList.setSelectedValue(conceptName, true);
		   verifyActions();
		}
	   }
	  });
   
   JLabel addValueLabel = new JLabel(Resources.get("OBCP_ADD_LABEL")+":");
   mValueField = new JTextField();
   // Works only while a concept is selected. The input is trimmed, blank input is ignored, and a
   // value already in the concept's list is not added twice.
   mValueField.addActionListener(new ActionListener() {
	   	public void actionPerformed(ActionEvent pEvent) {
		Object selected = mConceptsList.getSelectedValue();
		if (selected != null) {
		 String newValue = mValueField.getText();
		 newValue = newValue.trim();
		 if(newValue.length() > 0){
			 // If the concept has no list yet, one is created and put into the map. A value that
			 // is not a List would fail this cast.
			 List valueList = (List) mConfigMap.get(selected);
			 if(valueList == null){
				 valueList = new ArrayList();
				 mConfigMap.put(selected, valueList);
			 }
			 if(!valueList.contains(newValue))
			 	valueList.add(newValue);
			 loadLists();
			 mConfigPanel.saveConfig();
			 mValueField.setText("");
		 }
		}
	   }
	  });

   mDeleteConceptButton = new JButton(Resources.get("OBCP_DELETE_CONCEPT"));
   mDeleteConceptButton.addActionListener(new ActionListener() {
	   	public void actionPerformed(ActionEvent pEvent) {
		int index = mConceptsList.getSelectedIndex();
		if (index >= 0) {
		 Object selected = mConceptsList.getSelectedValue();
		 // Removes the concept together with its whole value list. Clearing the selection makes
		 // loadLists select index 0 again.
		 if (selected != null && mConfigMap.containsKey(selected)) {
		  mConfigMap.remove(selected);
		  mConceptsList.clearSelection();
		  loadLists();
		  mConfigPanel.saveConfig();
		 }
		}
	   }
	  });

   mDeleteValuesButton = new JButton(Resources.get("OBCP_DELETE_VALUE"));
   mDeleteValuesButton.addActionListener(new ActionListener() {
	   	public void actionPerformed(ActionEvent pEvent) {
		Object selectedConcept = mConceptsList.getSelectedValue();
	   	Object[] selectedValues = mValuesList.getSelectedValues();
		if (selectedConcept != null && selectedValues != null && mConfigMap.containsKey(selectedConcept)) {
		 List valueList = (List) mConfigMap.get(selectedConcept);
		 if(valueList != null){
			// Removes each selected value from the concept's list. Values that are not in the list
			// are skipped.
			int j = selectedValues.length;
		 	for (int i = 0; i < j; i++) {
				if(valueList.contains(selectedValues[i]))
					valueList.remove(selectedValues[i]);
			}
		  loadLists();
		  mConfigPanel.saveConfig();
		 }
		}
	   }
	  });

   // The grid has four columns. The labels, lists and delete buttons span two columns each, while
   // the add row gives one column to each label and each field, so every field sits beside its
   // label under its list.
   GridBagLayout gridbag = new GridBagLayout();
   GridBagConstraints c = new GridBagConstraints();
   setLayout(gridbag);
   
   	//Positioning the concepts label  
    c.gridy = 0;
    c.weighty = 0.0;
    c.insets = new Insets(2,10,0,10);
 		c.gridwidth = 2;
    c.gridx = 0;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTH;
    gridbag.setConstraints(conceptsLabel, c);
    add(conceptsLabel);
		
		//Positioning the values label
    c.gridx = 2;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTH;
    gridbag.setConstraints(valuesLabel, c);
    add(valuesLabel);
    
   	//Positioning the concepts list
    c.gridy++;
    c.gridx = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.WEST;
    gridbag.setConstraints(conceptsScrollPane, c);
    add(conceptsScrollPane);

	//Positioning the values list
    c.gridx = 2;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(valuesScrollPane, c);
    add(valuesScrollPane);
    
    c.gridwidth = 1;

   	//Positioning the "Add Concept" label
    c.gridy++;
    c.gridx = 0;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.insets = new Insets(2,10,0,2);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(addConceptLabel, c);
    add(addConceptLabel);

   	//Positioning the "Add Concept" text field
    c.gridx = 1;
    c.weightx = 1.0;
    c.insets = new Insets(2,0,0,10);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.SOUTH;
    gridbag.setConstraints(mConceptField, c);
    add(mConceptField);

   	//Positioning the "Add Values" label
    c.gridx = 2;
    c.weightx = 0.0;
    c.insets = new Insets(2,10,0,2);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(addValueLabel, c);
    add(addValueLabel);

   	//Positioning the "Add Values" text field
    c.gridx = 3;
    c.weightx = 1.0;
    c.insets = new Insets(2,0,0,10);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.SOUTH;
    gridbag.setConstraints(mValueField, c);
    add(mValueField);

    c.gridwidth = 2;
    
   	//Positioning the "Delete Concept" button
    c.gridy++;
    c.gridx = 0;
    c.weightx = 0.0;
    c.insets = new Insets(2,10,0,10);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.SOUTH;
    gridbag.setConstraints(mDeleteConceptButton, c);
    add(mDeleteConceptButton);

   	//Positioning the "Delete Value" button
    c.gridx = 2;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.SOUTH;
    gridbag.setConstraints(mDeleteValuesButton, c);
    add(mDeleteValuesButton);
   
   	// The values list is refreshed only when the concept maps to a List. For any other value, the
   	// right list keeps its earlier contents.
   	mConceptsList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			if (mConceptsList.getSelectedIndex() >= 0) {
				String conceptName = (String) mConceptsList.getSelectedValue();
				Object values = mConfigMap.get(conceptName);
				if (values instanceof List) {
					List valueList = (List) mConfigMap.get(conceptName);
					mValuesList.setListData(valueList.toArray());
				}
			}
			verifyActions();
		}
	});
   	mValuesList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			verifyActions();
		}
	});
   	// Fills both lists at the start and selects the first concept, if there is one.
   	loadLists();
  }

  /**
   * JPanel's constructor can call setBackground before these fields are assigned, and the null
   * check covers that call.
   */
  public void setBackground(Color pColor) {
	super.setBackground(pColor);
	if(mConceptsList != null){
		mConceptsList.setBackground(pColor);
		mValuesList.setBackground(pColor);
		mDeleteConceptButton.setBackground(pColor);
		mDeleteValuesButton.setBackground(pColor);
	}
  }
  
  /**
   * Reloads the concept names and keeps the previous selected position within bounds. Example:
   * with 3 concepts and index 2 selected, deleting one leaves size 2, so the index is clamped to
   * 1. With no selection (-1), index 0 is used. setListData clears the selection, so
   * setSelectedIndex always fires the selection listener, and that listener refills the values
   * list. An empty map clears the values list directly.
   */
  private void loadLists() {

  if(mConfigMap != null){
    int index = mConceptsList.getSelectedIndex();
    Set values = mConfigMap.keySet();
    mConceptsList.setListData(values.toArray());
    int size = values.size();
	if(size > 0){
	    if(index >= size)
	    	index = size - 1;
	    index = index < 0 ? 0 : index;
		mConceptsList.setSelectedIndex(index);
	}else{
		mValuesList.setListData(new String[0]);
	}
	verifyActions();
  }
 }
 
 /**
  * A concept must be selected before values can be added or the concept deleted. Deleting values
  * also needs at least one value selected.
  */
 protected void verifyActions() {
	boolean isConceptSelected = mConceptsList != null
			&& mConceptsList.getSelectedIndex() >= 0;
	boolean isValueSelected = mValuesList != null
			&& mValuesList.getSelectedIndex() >= 0;
	mDeleteConceptButton.setEnabled(isConceptSelected);
	mDeleteValuesButton.setEnabled(isConceptSelected && isValueSelected);
	mValueField.setEnabled(isConceptSelected);
 }
 
	public void setToolTipText(String pText) {
		super.setToolTipText(pText);
		if(mConceptsList != null)
			mConceptsList.setToolTipText(pText);
		if(mValuesList != null)
			mValuesList.setToolTipText(pText);
		
	}
}
