/*
 * Builds a FormField from a configuration Map, taking the form's "action-url" string and its
 * "fields" list.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

public class FormFieldController implements Controller, ILogConstants, IConfigConstants {
	static {
		String RCSID = "$Id: FormFieldController.java 42649 2012-06-18 16:26:55Z dev2@corp.example $";
	}
	
	public Object get(Object value) throws ConfigControllerException {
		FormField field = null;
		try {
			// A null value fails with IncompleteConfigurationException, which the catch below
			// wraps in a ConfigControllerException like any other error.
			if (value == null) 
				throw new IncompleteConfigurationException("NULL_VALUE");
			Map values = (Map)value;
			String actionUrl = (String)values.get("action-url");
			// Neither entry is checked, so a missing one passes null into FormField, and the list
			// is stored as given.
			List fields = (List)values.get("fields");
			field = new FormField(actionUrl, fields);
		}
		catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}
		return field;
	}
}
