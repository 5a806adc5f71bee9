/*
 * Implements BrowserDetail, but only removing views works: clear and remove drop the panel that
 * each node caches under this DetailPanel as its key. Every other method throws
 * UnsupportedOperationException. Because clear gets its nodes from getNodes, it succeeds only when
 * a subclass overrides getNodes.
 */
package com.renrevia.browser.base;

import javax.swing.JPanel;

public class DetailPanel extends JPanel implements BrowserDetail {

    private static final long serialVersionUID = 8100L;

    /* ================================================================
     * BrowserDetail Methods
     * ================================================================ */

    /**
     * Clears all registered views.
     */

    public void clear() {

        BrowserTreeNode[] nodes = getNodes();

        for (int i = 0; i < nodes.length; i++) {

            // This panel is the key, matching the key passed to getDetailPanel(Object), so only
            // this view's panel for the node is discarded.
            nodes[i].clearDetailPanel(this);
        }
    }

    /**
     * Removes a view.
     */

    public void remove(BrowserTreeNode node) {

        node.clearDetailPanel(this);
    }

    /**
     * Not implemented.
     */

    public JPanel display(BrowserTreeNode node) {

        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */

    public BrowserTreeNode getCurrentNode() {

        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */

    public void setCurrentNode(int index) {

        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */

    public JPanel getCurrentPanel() {

        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */

    public BrowserTreeNode[] getNodes() {

        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */

    public void setNodes(BrowserTreeNode[] nodes) {

        throw new UnsupportedOperationException();
    }
}
