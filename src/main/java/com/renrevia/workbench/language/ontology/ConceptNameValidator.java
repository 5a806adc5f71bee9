package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.IValueValidator;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Validator used to retrive concept names to be used
 * within the context of a component.
 */
public class ConceptNameValidator 
implements IValueValidator {
	// Instance
	private static ConceptNameValidator sConceptNameValidator = null;
	
	/**
	 * Singleton for this class. Retrive singleton of this class
	 * @return this class instance
	 */
	public static ConceptNameValidator getInstance() {
		// Lazy creation is not synchronized, so two threads calling this at the same moment may
		// each create an instance.
		if (sConceptNameValidator == null) {
			sConceptNameValidator = new ConceptNameValidator();
		}
		
		return sConceptNameValidator;
	}
	
	/**
	 * Checks that the given name belongs to an existing concept;
	 * warns the user if it does not.
	 * @param pParent parent component for the warning dialog
	 * @param pConceptName the concept name
	 * @return true if a concept with this name exists, false otherwise
	 */
	@Override
	public synchronized boolean isValueValid(Component pParent, String pConceptName) {
		boolean isValid = false;
			
		if (pConceptName != null) {
			// Leading and trailing spaces are stripped before lookup, so " A " finds concept "A".
			pConceptName = pConceptName.trim(); 
			
			if (pConceptName.length() > 0) {				
				try {
					// A lookup exception is reported through Kit and the name is treated as
					// invalid.
					ConceptData concept = OntologyKit.getConceptByName(pConceptName);
					
					if (concept == null) {
						JOptionPane.showMessageDialog(pParent, 
							Resources.get("NOT_A_CONCEPT_NAME_MSG", new String[] { pConceptName}), 
							Resources.get("CONCEPT_NOT_FOUND_TITLE"),
							JOptionPane.WARNING_MESSAGE);
						
						
					} else {
						isValid = true;
					}
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		}
		
		return isValid;
	}	
}
