/*
 * Registers an automatic classifier under the ID "INFO_MANAGER"; everything else is inherited from
 * AutomaticClassifier.
 */
package com.renrevia.navigate.classify;

/**
 * Classification based on InfoManager.
 * 
 */

public class InfoManagerClassifier extends AutomaticClassifier {
	private static final long serialVersionUID = 8100L;
	static {
		String revision = "$Id: InfoManagerClassifier.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
	}

	protected String getID() {
		return "INFO_MANAGER";
	}
}
