package com.renrevia.browser.base;

/**
 * Predicate used to find nodes in <code>BrowserTreeNode</code> objects.
 *
 * @see BrowserTreeNode#find
 */

public interface BrowserTreeNodeFinder {

    /**
     * @return <code>true</code> if <code>node</code> satisfies the
     * conditions necessary to be a match.
     */

    public boolean match(BrowserTreeNode node);
}
