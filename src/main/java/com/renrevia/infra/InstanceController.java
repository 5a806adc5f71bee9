/*
 * Checks an instance configuration tree before it is accepted: the root must be a map whose
 * "applications" entry is a non-empty list whose first element is a non-empty map, and validate
 * returns the value unchanged on success. get passes values through untouched.
 */
package com.renrevia.infra;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigValidationException;
import com.renrevia.config.ValidatingController;

import java.util.List;
import java.util.Map;

public class InstanceController implements ValidatingController {

	static {
		new String(
				"$Id: InstanceController.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
	}

	public InstanceController() {
		// default constructor
	}

	public Object get(Object value) throws ConfigControllerException {
		return (value);
	}

	public Object validate(Object value) throws ConfigValidationException {
		try {
			// A root that is not a Map, or is null, fails here with a cast or null error, which
			// the catch below turns into a validation error.
			Map values = (Map) value; // root element
			List l = (List) values.get("applications");
			if ((l == null) || (l.size() == 0)) {
				throw (new ConfigValidationException("NO_DEPLOYED_APPLICATION"));
			}

			Map m = (Map) l.get(0);
			if ((m == null) || (m.size() == 0)) {
				throw (new ConfigValidationException("NO_APPLICATION"));
			}
		} catch (Throwable t) {
			// Every failure in the try is rewrapped here, including the two specific validation
			// errors above, so callers see BAD_INSTANCE_CONFIG carrying the rejected value, with
			// the real reason kept as the cause.
			throw (new ConfigValidationException("BAD_INSTANCE_CONFIG", value,
					t));
		}

		return (value);
	}

}
