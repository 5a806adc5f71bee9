/*
 * Contract for a view that shows tree nodes as panels, picks a current node by index, and reads,
 * replaces or clears its node list.
 */
package com.renrevia.browser.base;

import javax.swing.JPanel;

public interface BrowserDetail {
    public JPanel display(BrowserTreeNode node);
    public void remove(BrowserTreeNode node);
    public BrowserTreeNode getCurrentNode();
    public void setCurrentNode(int index);
    public JPanel getCurrentPanel();
    public BrowserTreeNode[] getNodes();
    public void setNodes(BrowserTreeNode[] nodes);
    public void clear();
}
