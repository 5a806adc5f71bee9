/*
 * Adds a "Sentence Explorer" entry to the browser tree whose detail panel is a new
 * SentenceExplorerPanel, built on each createDetailPanel call.
 */
package com.renrevia.browser.nlp;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;

import javax.swing.JPanel;

public class SentenceExplorerNode extends BrowserTreeNode {

	private static final long serialVersionUID = 8100L;

	public SentenceExplorerNode() {
		super (null, false, BrowserIcons.EVAL_ICON, BrowserIcons.EVAL_ICON, "Sentence Explorer");
	}

	public boolean hasDetailPanel() {
		return true;
	}

	public JPanel createDetailPanel() {
		return new SentenceExplorerPanel();
	}
}
