/*
 * Turns a configuration value, expected to be a Map with "username", "password" and optional
 * "realm" entries, into a BasicAuthSupport. It returns null when the value is null or the
 * credentials are incomplete.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class BasicAuthSupportController implements Controller, ILogConstants, IConfigConstants {
	
	static {
		String RCSID = "$Id: BasicAuthSupportController.java 42649 2012-06-18 16:26:55Z dev2@corp.example $";
	}
	
	public Object get(Object value) throws ConfigControllerException {
		BasicAuthSupport basicAuth = null;
		try {
			if (value != null) {
				Map values = (Map)value;
				String userName = (String)values.get("username");
				String password = (String)values.get("password");
				String realm   = (String)values.get("realm");
				// A missing realm is allowed and passes through as null, while a missing user name
				// or password makes get return null instead of failing.
				if (userName != null && password != null) { //both are needed to create the object
					basicAuth = new BasicAuthSupport(userName, password, realm);
				}
			}
		}
		catch (Exception ex) {
			// A non-Map value or a non-String entry raises ClassCastException, which is wrapped
			// here together with the raw value.
			throw new ConfigControllerException(value, ex);
		}
		return basicAuth;
	}
}
