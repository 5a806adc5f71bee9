/*
 * Turns a raw configuration map into an EJBConfiguration. It requires a naming context under the
 * initialNamingContext key and falls back to a default bean name when none is given.
 */
package com.renrevia.infra.trnsp.ejb;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

import javax.naming.InitialContext;

public class EJBConfigurationController implements Controller,
		ILogConstants, IConfigConstants
{

	static {
		new String(
				"$Id: EJBConfigurationController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	private static final String DEFAULT_BEAN_NAME = "com.renrevia.StatelessSessionBean";

	@Override
	public Object get(Object value) throws ConfigControllerException {
		EJBConfiguration rc = null;
		Map values = (Map) value;
		// Any failure is rethrown wrapped in a BAD_EJB_CONFIGURATION controller exception, whether
		// the map is missing, the context is missing, or a key holds a value of the wrong type.
		try {
			if ( values == null )
				throw new IncompleteConfigurationException("NO_CONFIGURATION");
			InitialContext initialNamingContext = (InitialContext) values
					.get(INITIAL_NAMING_CONTEXT);
			String beanName = (String) values.get(BEAN_NAME);
			if ( initialNamingContext == null )
				throw new IncompleteConfigurationException(
						"NO_INITIAL_NAMING_CONTEXT");
			// The name is trimmed while it is tested. A null or all-blank value such as "  "
			// becomes the default, while " x " is stored as "x".
			if ( (beanName == null)
					|| ((beanName = beanName.trim()).length() == 0) )
				beanName = DEFAULT_BEAN_NAME;
			rc = new EJBConfiguration(initialNamingContext, beanName);
		} catch ( Exception ex ) {
			throw new ConfigControllerException("BAD_EJB_CONFIGURATION", ex);
		}
		return rc;
	}
}
