package com.renrevia.analytics.messages;

/**
 * The codes analytics events carry.
 */
public final class Actions {

	/**
	 * Only holds the enums; no instances.
	 */
	private Actions() {
	}

	/** the product an event comes from */
	public static enum Products {
		/**
		 * Logged by constant name, since toString is not overridden.
		 */
		SEARCH, CCA, WORKBENCH
	}

	/** what happened to a locale */
	public static enum LocaleAction {
		ADD, REMOVE
	}
}
