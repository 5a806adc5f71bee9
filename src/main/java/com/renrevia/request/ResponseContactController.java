/*
 * Builds a request handler from a configuration map. It reads the handler class, escalation URL,
 * no-answer flag and properties, fills in defaults, and then calls the class's constructor by
 * reflection. Every failure, including a null config, is rethrown as ConfigControllerException
 * carrying the config.
 */
package com.renrevia.request;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;

/**
 * The <code>ResponseContactController</code> is a <code>Controller</code> used
 * to instantiate and configure a <code>ResponseContactHandler</code>.
 * 
 */
public class ResponseContactController implements Controller, ILogConstants,
		IConfigConstants {
	static {
		new String(
				"$Id: ResponseContactController.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	/**
	 * Trivial instantiate and config the <code>ResponseContactHandler</code>
	 * 
	 * @see com.renrevia.config.Controller#get(Object)
	 */
	public Object get(Object config) throws ConfigControllerException {
		Handler rc = null;
		
		try {
			if (config == null) {
				// This exception is caught below and wrapped like any other failure.
				throw new IncompleteConfigurationException("NULL_VALUE");
			} else {
				// A config that is not a Map fails this cast, and the error is wrapped the same
				// way.
				Map m = (Map) config;
				Class c = null;
				String url = null;
				Boolean escalateNoAnswers = null;
				Properties props = null;
				Constructor cstr = null;

				c =(Class)  m.get("class");
				url = (String) m.get("escalationURL");
				escalateNoAnswers = (Boolean) m.get("escalateNoAnswers");
				props = (Properties) m.get("properties");

				// The URL has no default, so a missing or empty value rejects the whole
				// configuration.
				if ((url == null) || (url.length() == 0)) {
					throw new IncompleteConfigurationException("NO_ESCALATION_URL");
				}

				// When the flag is absent, no-answer escalation is on.
				if (escalateNoAnswers == null)
					escalateNoAnswers = Boolean.TRUE;
				if (c == null)
					c = Class.forName("com.renrevia.request.ResponseContactHandler");

				// The class needs a public (String, Boolean, Properties) constructor, and the
				// properties may be null.
				cstr = c.getConstructor(new Class[] { String.class, Boolean.class, Properties.class });
				rc = (Handler) cstr.newInstance(new Object[] { url, escalateNoAnswers, props });

				return rc;
			}
		} catch (Exception ex) {
			throw new ConfigControllerException(config, ex);
		}
	}

}
