/*
 * Edits a Setting whose value is a list, and writes every change back to that Setting. The
 * constructor loads the current value into the editor, or the default when there is no value. It
 * adds a concept-name validator when the setting's name ends with " Concepts", and registers the
 * panel as its own list listener. isValueValid tests a candidate entry against the Setting's
 * validator and then puts the old value back. listChanged commits the whole list and asks the
 * config panel to save only when the Setting accepts it.
 */
package com.renrevia.workbench.gui;

import com.renrevia.util.Setting;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.ontology.ConceptNameValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

public class ConfigListEditorPanel extends ListEditorPanel implements
		IListEditorListener {

	private Setting mOption;
	private IConfigPanel mConfigPanel;
	
	public ConfigListEditorPanel(IConfigPanel pConfigPanel, Setting pOption) {
		super();
		mConfigPanel = pConfigPanel;
		mOption = pOption;

		Object o = pOption.getValue();
		if (o == null) {
			o = pOption.getDefault();
		}
		List values = null;
		// A value that is neither a List nor another Collection leaves values null.
		if (o instanceof List)
			values = new ArrayList((List) o);
		else if (o instanceof Collection)
			values = new ArrayList((Collection) o);
		
		String name = pOption.getName();
		if (name.endsWith(" Concepts"))
			setValueValidator(ConceptNameValidator.getInstance());
			
		setName(name);
		setValues(values);
		setChoices(pOption.getListValues());
		setOrderDependent(pOption.getOrderDependent());
		setEmptyEntryOK(pOption.getEmptyEntryOK());
		initialize(4);
		addListEditorListener(this);
	}

	protected boolean isValueValid(String pValue) {
		boolean valid = super.isValueValid(pValue);
		if(valid && mOption != null && mConfigPanel != null){
			Object oldValue = mOption.getValue();
			List newList = getValues();
			List listValue;
			if(newList != null){
				listValue = new ArrayList(newList);
			}else{
				listValue = new ArrayList();
			}
			listValue.add(pValue);
			// setValue is used here only as a validity probe. The candidate list is the current
			// entries plus the new one: with entries [a, b] and input "c", the list [a, b, c] is
			// tried.
			if(!mOption.setValue(listValue)){
				valid = false;
				Object error = mOption.getValidatorError();
				if(error instanceof Throwable){
					JOptionPane.showMessageDialog(GUIKit.getWindow(this), "The value entered is not valid:\n	"+((Throwable)error).getMessage()+"!", Resources.get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);
				}else{
					JOptionPane.showMessageDialog(GUIKit.getWindow(this), "The value entered is not valid:\n	"+error+"!", Resources.get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);
				}
			}
			// The old value is restored whether or not the probe passed, so a checked entry never
			// stays in the Setting. The real commit happens in listChanged.
			mOption.setValue(oldValue);
		}
		return valid;
	}
	public void listChanged(Object pSource, List pValueList) {
		if(mOption != null && mConfigPanel != null){
			if(mOption.setValue(pValueList)){
				mConfigPanel.saveConfig();
			}else{
				Object error = mOption.getValidatorError();
				if(error instanceof Throwable){
					JOptionPane.showMessageDialog(GUIKit.getWindow(this), "The value entered is not valid:\n	"+((Throwable)error).getMessage()+"!", Resources.get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);
				}else{
					JOptionPane.showMessageDialog(GUIKit.getWindow(this), "The value entered is not valid:\n	"+error+"!", Resources.get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}
}
