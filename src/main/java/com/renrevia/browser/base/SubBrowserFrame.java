package com.renrevia.browser.base;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window with a browser panel of its own, exploring the branch under one node of the main
 * browser's tree.
 */
public class SubBrowserFrame extends JFrame {

    private static final long serialVersionUID = 8100L;

    private BrowserPanel browserPanel = new BrowserPanel();

    public SubBrowserFrame() {
        // Closing this window frees only it; the main browser stays open.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().add(browserPanel, BorderLayout.CENTER);
        // The panel is initialized before its divider is placed, 250 pixels from its edge.
        browserPanel.initialize();
        browserPanel.setDividerLocation(250);
    }

    /**
     * Explores the branch under the node; the window title is the node's text.
     */
    public void setRoot(BrowserTreeNode node) {
        // The title is taken once here and does not follow later changes to the node's text.
        setTitle(node.getText());
        browserPanel.setRoot(node);
    }

    public BrowserPanel getBrowserPanel() {
        return browserPanel;
    }
}
