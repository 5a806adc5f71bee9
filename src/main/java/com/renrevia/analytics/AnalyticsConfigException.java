/*
 * Analytics configuration error carrying a message code with optional arguments or a cause.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigException;

public class AnalyticsConfigException extends ConfigException {

	private static final long serialVersionUID = 8100L;

	public AnalyticsConfigException(String string) {
		super(string);
	}
	
	public AnalyticsConfigException(String string, Object[] args) {
		super(string, args);
	}

	
	/**
	 * The exception and parameter-only constructors all use the fixed ANALYTICS_CONFIG_EXCEPTION
	 * code.
	 */
	public AnalyticsConfigException(Exception e) {
		super("ANALYTICS_CONFIG_EXCEPTION", e);
	}

	public AnalyticsConfigException(Object parms[]) {
		super("ANALYTICS_CONFIG_EXCEPTION", parms);
	}

	public AnalyticsConfigException(Object parms[], Exception e) {
		super("ANALYTICS_CONFIG_EXCEPTION", parms, e);
	}

}
