/*
 * Turns a configuration value into a NormalizerInvocation, checking that the required fields are
 * present.
 */
package com.renrevia.nlp.openclass;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.nlp.INLPConfigConstants;
import com.renrevia.nlp.INLPLogConstants;

import java.util.Map;
import java.util.Properties;

public class NormalizerInvocationController implements Controller,
		INLPConfigConstants, INLPLogConstants {

	static {
		String _id = "$Id: NormalizerInvocationController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";
	}

	public NormalizerInvocationController() {
	}

	/**
	 * The value must be a Map with non-empty "class" and "method" entries; "properties" is
	 * optional and is passed on as null when absent. Every failure, including a wrong value type
	 * or an error from the NormalizerInvocation constructor, is rethrown as a
	 * ConfigControllerException that carries the original value.
	 */
	public Object get(Object value) throws ConfigControllerException {
		NormalizerInvocation actionInvocer = null;
		try {
			if (value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}
			Map values = (Map) value;
			String sClassName = (String) values.get("class");
			String sMethodName = (String) values.get("method");
			Properties props = (Properties) values.get("properties");

			if (sClassName == null || sClassName.length() == 0) {
				throw new IncompleteConfigurationException("NO_CLASS_NAME");
			}
			if (sMethodName == null || sMethodName.length() == 0) {
				throw new IncompleteConfigurationException("NO_METHOD_NAME");
			}

			actionInvocer = new NormalizerInvocation(sClassName, sMethodName, props);

		} catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}

		return actionInvocer;
	}
}
