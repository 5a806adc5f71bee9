/*
 * Analytics configuration-controller exception, built from a message code or by wrapping another
 * exception under a fixed code.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigControllerException;

public class AnalyticsConfigControllerException extends ConfigControllerException {

	private static final long serialVersionUID = 8100L;

	public AnalyticsConfigControllerException(String string) {
		super(string);
	}

	public AnalyticsConfigControllerException(Exception e) {
		super("ANALYTICS_CONFIG_EXCEPTION", e);
	}

}
