package com.renrevia.util.sql;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 * A controller that implements the creation of a 
 * <code>GeneratedIdInvocation</code> object from the configuration tree.
 */
public class GeneratedIdInvocationController implements Controller, IConfigConstants, ILogConstants {

	static 	{
		new String("$Id: GeneratedIdInvocationController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); //$NON-NLS-1$
	}

	/**
	 * The implementation of the Controller.get method. 
	 *
	 * @param value The configuration values of the handler 
	 */
	public Object get(Object value) throws ConfigControllerException {

		GeneratedIdInvocation actionInvocer = null;
		try 
		{
			// A null value is reported the same way as every other failure, wrapped in a
			// ConfigControllerException.
			if (value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}
			Map values = (Map) value;

			String sClassName  = (String) values.get(CLASS);
			String sMethodName = (String) values.get(METHOD);

			if (sClassName == null || sClassName.length() == 0) {
				throw new IncompleteConfigurationException("NO_CLASS_NAME");
			}

			if (sMethodName == null || sMethodName.length() == 0) {
				throw new IncompleteConfigurationException("NO_METHOD_NAME");
			}

			// The constructor throws if the static method with the handler signature cannot be
			// resolved.
			actionInvocer = new GeneratedIdInvocation(sClassName, sMethodName);
			return actionInvocer;
		} 
		catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}
	}
}
