/*
 * Tree node for a service object, stored as the node's user object and shown with the display name
 * and either the service icon or a given icon. Children are allowed unless the caller turns them
 * off.
 */
package com.renrevia.browser.nodes;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;

import javax.swing.ImageIcon;

public class ServiceTreeNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;

    public ServiceTreeNode(String displayName, Object service)
    {
        super(service, true, BrowserIcons.SERVICE_ICON, BrowserIcons.SERVICE_ICON, displayName);
    }

    public ServiceTreeNode(String displayName, Object service, boolean allowChildren)
    {
        super(service, allowChildren, BrowserIcons.SERVICE_ICON, BrowserIcons.SERVICE_ICON, displayName);
    }

    public ServiceTreeNode(String displayName, Object service, ImageIcon icon, boolean allowChildren)
    {
        super(service, allowChildren, icon, icon, displayName);
    }

    public int getChildCount()
    {
        // When children are disallowed the node reports none, even if some were added; otherwise
        // subclasses can change the count through doGetChildCount.
        return (getAllowsChildren()) ? doGetChildCount() : 0;
    }

    public int doGetChildCount()
    {
        return super.getChildCount();
    }
}
