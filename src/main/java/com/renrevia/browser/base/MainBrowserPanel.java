package com.renrevia.browser.base;

import com.renrevia.browser.BrowserUtils;

import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * Used by the Browser to manage the main UI panel in the
 * BrowserFrame. The panel consists of a tree on the left
 * and a main panel on the right.
 */

public class MainBrowserPanel extends BrowserPanel {

    private static final long serialVersionUID = 8100L;

    /**
     * Creates a browser panel.
     */

    public MainBrowserPanel() {

    }

    /**
     * Initializes the panel.
     */

    public void initialize() {

        // The listeners and renderer must be installed before the root is set.
        super.initialize();

        // Make the root node and a tree panel.

        setRoot(makeRoot());

        // Set a reasonable sized divider line.

        setDividerLocation(300);

        // Show open folders.

        JTree tree = getTree();

        TreeModel model = tree.getModel();

        // Only the root's child count is used, which matches the visible top-level rows while none
        // of them is expanded.
        int count = model.getChildCount(model.getRoot());

        // Rows are expanded from last to first so that expanding a row does not shift the indexes
        // of rows still to be expanded.
        for (int i = count - 1; i >= 0; i--)
            tree.expandRow(i);
    }

    /*
     * Creates the root node.
     */

    static BrowserTreeNode makeRoot() {

        BrowserTreeNode root = new BrowserTreeNode("Root", true);
        List factories = BrowserUtils.findTreeFactories();

        for (int i = 0; i < factories.size(); i++) {

           // Each factory supplies one top-level subtree, added in the order the factories are
           // returned.
           root.add(((TreeFactory) factories.get(i)).getRoot());
        }

        return root;
    }
}
