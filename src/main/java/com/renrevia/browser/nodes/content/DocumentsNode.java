/*
 * Leaf node listing the documents of one collection, either the accepted or the deleted ones,
 * chosen by a flag fixed at construction. Its detail panel fetches the documents from the content
 * store on each request and hands them to a CollectionPanel, and any failure becomes an error
 * panel instead. The collection's numeric id is resolved once in the constructor from the
 * execution context.
 */
package com.renrevia.browser.nodes.content;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.BrowserUtils;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.content.CollectionPanel;
import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.ContentStoreException;
import com.renrevia.infra.Execution;

import java.util.Collection;

import javax.swing.JPanel;

public class DocumentsNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;

    String collectionName;
    int collectionID;
    ContentStore content;
    boolean deletedDocs;

    public DocumentsNode(String collectionName, ContentStore content)
    {
        this(collectionName, content, false);
    }

    public DocumentsNode(String collectionName, ContentStore content, boolean deletedDocs)
    {
        // The label serves as both user object and display text: collection news with the flag set
        // reads "news Deleted Documents", otherwise "news Documents".
        super(collectionName + (deletedDocs ? " Deleted Documents" : " Documents"),
            false, BrowserIcons.INDEX_ICON, BrowserIcons.INDEX_ICON, collectionName + (deletedDocs ? " Deleted Documents" : " Documents"));

        this.content = content;
        this.collectionName = collectionName;
        this.deletedDocs = deletedDocs;
        // Resolved eagerly, so a failure here propagates out of the constructor; CollectionNode
        // catches that and adds an error node instead.
        this.collectionID = Execution.context().getUDS().getCollectionId(collectionName);
    }

    public boolean hasDetailPanel()
    {
        return true;
    }

    public JPanel createDetailPanel()
    {
        try
        {
            CollectionPanel panel = new CollectionPanel();

            Collection docs = null;

            // Documents are fetched on every request, so reselecting the node reads the store
            // again.
            if (deletedDocs)
            {
                docs = content.getDeletedDocuments(collectionName);
            }
            else
            {
                Collection all = content.getAcceptedDocuments(collectionName);
                docs = all;
            }

            panel.setDocuments(docs);

            return panel;
        }
        catch (Exception e)
        {
            return BrowserUtils.createPanel(e);
        }
    }

    /**
     * Same lookup as in CollectionNode: a store failure is printed to standard error and null is
     * returned.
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

    public int getCollectionID()
    {
        return collectionID;
    }
}
