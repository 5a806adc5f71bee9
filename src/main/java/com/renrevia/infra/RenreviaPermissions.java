/*
 * Names the permission keys as string constants, which are implicitly public, static and final,
 * and gathers a subset of them in PERMISSIONS.
 */
package com.renrevia.infra;

public interface RenreviaPermissions {
	static final String DICTIONARY = "DICTIONARY_PERMISSION";
	static final String USERS = "USERS_PERMISSION";
	static final String TESTING = "TESTING_PERMISSION";
	static final String QUALITY_MONITOR = "QUALITY_MONITOR_PERMISSION";
	static final String TOP_LAYERS = "TOP_LAYERS_PERMISSION";
	static final String DOMAIN_GROUPS = "DOMAIN_GROUPS_PERMISSION";
	static final String DOMAINS = "DOMAINS_PERMISSION";
	static final String NAVIGATION_SETUP = "NAVIGATION_SETUP_PERMISSION";
	static final String ADMIN_TOOL = "ADMIN_TOOL_PERMISSION";
	static final String SWITCH_ROLES = "SWITCH_ROLES_PERMISSION";
	static final String ADMIN_TOOL_VIEW_ONLY = "ADMIN_TOOL_VIEW_ONLY_PERMISSION";
	/**
	 * Holds ten keys in an order that differs from the declarations above; SWITCH_ROLES is not
	 * among them, so loops over this array never see it.
	 */
	static final String[] PERMISSIONS = { DICTIONARY, USERS, TESTING,
			TOP_LAYERS, DOMAIN_GROUPS, DOMAINS, QUALITY_MONITOR,
			NAVIGATION_SETUP, ADMIN_TOOL, ADMIN_TOOL_VIEW_ONLY };
}
