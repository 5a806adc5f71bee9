/*
 * Detail view that keeps at most one node and its panel, placed in the centre of a border layout.
 * display swaps the held node and panel for the new ones, and remove drops them when given the
 * held node. The list methods expose that single node as an array of zero or one.
 */
package com.renrevia.browser.base;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Detail view showing one node at a time: opening a node replaces the one shown.
 */
public class SingleDetailPanel extends DetailPanel {

    private static final long serialVersionUID = 8100L;

    private BrowserTreeNode node;

    private JPanel panel;

    public SingleDetailPanel() {
        setLayout(new BorderLayout());
    }

    public JPanel display(BrowserTreeNode newNode) {
        // Reopening the node already shown returns the existing panel without asking the node for
        // a new one.
        if (newNode == node)
            return panel;
        // The old node is released before getDetailPanel builds the new panel.
        if (node != null)
            remove(node);
        node = newNode;
        panel = newNode.getDetailPanel(this);
        add(panel, BorderLayout.CENTER);
        revalidate();
        repaint();
        return panel;
    }

    public void remove(BrowserTreeNode oldNode) {
        // Only the node on screen is taken off; the superclass call below runs for any non-null
        // node.
        if (oldNode != null && oldNode == node) {
            if (panel != null)
                remove(panel);
            node = null;
            panel = null;
            revalidate();
            repaint();
        }
        if (oldNode != null)
            super.remove(oldNode);
    }

    public BrowserTreeNode getCurrentNode() {
        return node;
    }

    public void setCurrentNode(int index) {
        // one node only: it is always the current one
    }

    public JPanel getCurrentPanel() {
        return panel;
    }

    public BrowserTreeNode[] getNodes() {
        return node == null ? new BrowserTreeNode[0] : new BrowserTreeNode[] { node };
    }

    public void setNodes(BrowserTreeNode[] nodes) {
        clear();
        // The held node is removed after clear. Of the given nodes only the last is displayed:
        // given three, the third.
        remove(node);
        if (nodes.length > 0)
            display(nodes[nodes.length - 1]);
    }
}
