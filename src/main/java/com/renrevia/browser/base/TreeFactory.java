package com.renrevia.browser.base;

/**
 * Supplies one top-level branch of the Service Browser's tree. Implementations are listed in
 * META-INF/services/com.renrevia.browser.base.TreeFactory and found by BrowserUtils.findTreeFactories.
 */
public interface TreeFactory {

	/**
	 * Builds the root node of the branch.
	 */
	public BrowserTreeNode getRoot();
}
