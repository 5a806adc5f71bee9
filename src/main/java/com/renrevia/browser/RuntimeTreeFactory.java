/*
 * Supplies a browser tree whose root, labelled Runtime, holds a single TestDriveNode; each getRoot
 * call builds a new one.
 */
package com.renrevia.browser;

import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.base.TreeFactory;
import com.renrevia.browser.nodes.TestDriveNode;

public class RuntimeTreeFactory implements TreeFactory {

	@Override
	public BrowserTreeNode getRoot() {
		BrowserTreeNode top = new BrowserTreeNode("Runtime", true);
		top.add(new TestDriveNode());
		return top;
	}
}
