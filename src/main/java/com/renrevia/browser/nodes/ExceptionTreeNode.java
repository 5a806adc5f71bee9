/*
 * Tree leaf that shows a caught throwable with the error icon and, when selected, a detail panel
 * built from that throwable. It never allows children, and other nodes add it in place of a child
 * whose construction failed.
 */
package com.renrevia.browser.nodes;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.BrowserUtils;
import com.renrevia.browser.base.BrowserTreeNode;

import javax.swing.JPanel;

public class ExceptionTreeNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;
    Throwable e = null;

    public ExceptionTreeNode(String displayName, Throwable e)
    {
        super(displayName, false, BrowserIcons.SERVICE_ERROR_ICON, BrowserIcons.SERVICE_ERROR_ICON, displayName);

        this.e = e;
    }

    public ExceptionTreeNode(Throwable e)
    {
        // The throwable's string serves as both user object and display text, so a null throwable
        // fails here with a NullPointerException.
        super(e.toString(), false, BrowserIcons.SERVICE_ERROR_ICON, BrowserIcons.SERVICE_ERROR_ICON, e.toString());

        this.e = e;
    }

    public Throwable getError()
    {
        return e;
    }

    public boolean hasDetailPanel()
    {
        return true;
    }

    public JPanel createDetailPanel()
    {
        return BrowserUtils.createPanel(e);
    }

    public String toString()
    {
        return getText() + ": " + e.toString();
    }
}
