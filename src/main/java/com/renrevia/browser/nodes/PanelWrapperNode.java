/*
 * Tree node that carries a ready-made Swing panel and returns that same instance every time its
 * detail panel is requested.
 */
package com.renrevia.browser.nodes;

import com.renrevia.browser.base.BrowserTreeNode;

import javax.swing.JPanel;

public class PanelWrapperNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;
    private JPanel panel;

    public PanelWrapperNode(JPanel panel)
    {
        super();

        this.panel = panel;
    }

    public boolean hasDetailPanel()
    {
        return true;
    }

    public JPanel createDetailPanel()
    {
        return panel;
    }
}
