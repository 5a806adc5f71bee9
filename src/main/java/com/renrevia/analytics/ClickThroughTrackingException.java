/*
 * Click-through tracking error raised as a configuration exception with a message code and
 * optional argument values.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigException;

public class ClickThroughTrackingException extends ConfigException {

	private static final long serialVersionUID = 8100L;

	public ClickThroughTrackingException(String string) {
		super(string);
	}
	
	public ClickThroughTrackingException(String string, Object[] values) {
		super(string, values);
	}
	
}
