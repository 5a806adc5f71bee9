/*
 * Builds a fresh "System" tree on each call whose root holds a single system-properties node;
 * getRoot just delegates to the static getTop.
 */
package com.renrevia.browser;

import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.base.TreeFactory;
import com.renrevia.browser.nodes.system.SystemPropertiesNode;

public class SystemTreeFactory implements TreeFactory{
	public BrowserTreeNode getRoot() {
		return getTop();
	}

	public static BrowserTreeNode getTop() {
		BrowserTreeNode top = new BrowserTreeNode("System",true);
		top.add(new SystemPropertiesNode()); //System Properties
		return top;
	}	
}
