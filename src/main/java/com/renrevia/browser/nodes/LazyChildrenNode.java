/*
 * Base for tree nodes whose children are built on demand. Subclasses declare how many children
 * they will have through doGetChildCount, and the tree sees that count before any child exists.
 * The first getChildAt call finds fewer real children than declared and triggers generateChildren
 * to add them.
 */
package com.renrevia.browser.nodes;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;

import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class LazyChildrenNode extends BrowserTreeNode
{
    public LazyChildrenNode(Object userObject)
    {
        super(userObject, true);

        setIcon(BrowserIcons.FOLDER_ICON);
        setOpenIcon(BrowserIcons.FOLDER_OPEN_ICON);
    }

    public LazyChildrenNode(Object userObject, ImageIcon icon, ImageIcon openIcon, String text)
    {
        super(userObject, true);

        setIcon(icon);
        setOpenIcon(openIcon);
        setText(text);
    }

    /**
     * Must equal the number of children generateChildren adds, since getChildAt compares the two
     * to decide whether to generate.
     */
    public abstract int doGetChildCount();

    public int getChildCount()
    {
        return doGetChildCount();
    }

    public TreeNode getChildAt(int childIndex)
    {
        // The inherited count is the children actually held, while getChildCount here is the
        // declared count.
        if (super.getChildCount() < getChildCount())
        {
            generateChildren();
        }

        return super.getChildAt(childIndex);
    }

    public void add(MutableTreeNode newChild)
    {
        // Uses the inherited count rather than the declared one, so the insert index matches the
        // real children; re-adding an existing child moves it to the end.
        if (newChild != null && newChild.getParent() == this)
        {
            insert(newChild, super.getChildCount() - 1);
        }
        else
        {
            insert(newChild, super.getChildCount());
        }
    }
}
