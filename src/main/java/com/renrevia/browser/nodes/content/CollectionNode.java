/*
 * Lazily filled tree node for one named collection in a content store. It always declares two
 * children, so the first time the tree asks for a child, the inherited getChildAt calls
 * generateChildren. That call adds an accepted-documents node and a deleted-documents node. If
 * building either node throws, an error node takes its place, keeping the real child count at two.
 */
package com.renrevia.browser.nodes.content;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.nodes.ExceptionTreeNode;
import com.renrevia.browser.nodes.LazyChildrenNode;
import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.ContentStoreException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class CollectionNode extends LazyChildrenNode
{
    private static final long serialVersionUID = 8100;
    private String collectionName;
    private ContentStore content;

    public CollectionNode(String collectionName, ContentStore content)
    {
        super(collectionName, BrowserIcons.DISK_ICON, BrowserIcons.DISK_ICON, collectionName);

        this.collectionName = collectionName;
        this.content = content;
    }

    /**
     * Looks the collection up in the store by name on every call; a store failure is printed to
     * standard error and null is returned, so callers must handle null.
     */
    public CollectionInfo getCollectionInfo()
    {
        try
        {
            return content.getCollection(collectionName);
        }
        catch (ContentStoreException e)
        {
            e.printStackTrace(System.err);

            return null;
        }
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    /**
     * Matches the two nodes generateChildren adds, because getChildAt generates whenever fewer
     * real children exist than this count.
     */
    public int doGetChildCount()
    {
        return 2;
    }

    public void generateChildren()
    {
        System.err.println("Generating CollectionNode Children");

        try
        {
            add(new DocumentsNode(collectionName, content));
        }
        catch (Exception e)
        {
            add(new ExceptionTreeNode("Error getting documents", e));
        }

        try
        {
            // The true flag makes this node list deleted documents instead of accepted ones.
            add(new DocumentsNode(collectionName, content, true));
        }
        catch (Exception e)
        {
            add(new ExceptionTreeNode("Error getting documents", e));
        }
    }

    /**
     * Extends the inherited popup menu with a separator and two export entries, both added
     * disabled.
     */
    public JPopupMenu createPopupMenu()
    {
        JPopupMenu menu = super.createPopupMenu();

        menu.add(new JSeparator());

        JMenuItem mi = null;

        mi = new JMenuItem("Export to Directory...");
        mi.setFont(MENU_FONT);
        mi.setEnabled(false);
        menu.add(mi);

        mi = new JMenuItem("Export to Zip File...");
        mi.setFont(MENU_FONT);
        mi.setEnabled(false);
        menu.add(mi);

        return menu;
    }
}
