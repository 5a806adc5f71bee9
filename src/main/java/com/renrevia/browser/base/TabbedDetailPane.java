/*
 * Detail view that keeps open nodes in a tabbed pane whose tabs scroll when they overflow. The
 * nodes list and the tabs share indices: display appends to both and remove deletes the same index
 * from both, so nodes.get(i) is the node of tab i. Selection lives in the tabbed pane, and
 * getCurrentNode maps its index back through the list.
 */
package com.renrevia.browser.base;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Detail view showing each open node in a tab of its own; opening a node that is open already
 * selects its tab.
 */
public class TabbedDetailPane extends DetailPanel {

    private static final long serialVersionUID = 8100L;

    private JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

    /** open nodes in tab order */
    private List nodes = new ArrayList();

    public TabbedDetailPane() {
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
    }

    public JPanel display(BrowserTreeNode node) {
        // The lookup uses the list's equals-based indexOf, so an equal node reuses the existing
        // tab.
        int index = nodes.indexOf(node);
        if (index < 0) {
            JPanel panel = node.getDetailPanel(this);
            nodes.add(node);
            // The tab title is the node's text and its tooltip the node's toString.
            tabs.addTab(node.getText(), node.getIcon(), panel, node.toString());
            index = nodes.size() - 1;
        }
        tabs.setSelectedIndex(index);
        // Returns the tab's component, which for a fresh tab is the panel just built.
        return (JPanel) tabs.getComponentAt(index);
    }

    public void remove(BrowserTreeNode node) {
        int index = nodes.indexOf(node);
        if (index >= 0) {
            nodes.remove(index);
            tabs.removeTabAt(index);
        }
        super.remove(node);
    }

    public void clear() {
        super.clear();
        nodes.clear();
        tabs.removeAll();
    }

    public BrowserTreeNode getCurrentNode() {
        int index = tabs.getSelectedIndex();
        // With no tabs the selected index is -1, giving null.
        return index < 0 ? null : (BrowserTreeNode) nodes.get(index);
    }

    public void setCurrentNode(int index) {
        tabs.setSelectedIndex(index);
    }

    public JPanel getCurrentPanel() {
        return (JPanel) tabs.getSelectedComponent();
    }

    public BrowserTreeNode[] getNodes() {
        return (BrowserTreeNode[]) nodes.toArray(new BrowserTreeNode[nodes.size()]);
    }

    /**
     * Clears first, then opens the nodes in order; the last one ends up selected because display
     * selects each tab it opens.
     */
    public void setNodes(BrowserTreeNode[] newNodes) {
        clear();
        for (int i = 0; i < newNodes.length; i++)
            display(newNodes[i]);
    }
}
