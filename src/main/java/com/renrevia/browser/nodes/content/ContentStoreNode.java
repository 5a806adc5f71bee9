/*
 * Top-level Content node for a content store, filled once in its constructor. It holds a
 * collection summary node, a document types node and a Collections folder. That folder holds one
 * lazily filled node per configured collection, sorted by name.
 */
package com.renrevia.browser.nodes.content;

import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.nodes.ExceptionTreeNode;
import com.renrevia.browser.nodes.ServiceTreeNode;
import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionUtils;

import java.util.Collections;
import java.util.List;

public class ContentStoreNode extends ServiceTreeNode
{
    private static final long serialVersionUID = 8100;
    ContentStore content = null;

    public ContentStoreNode(ContentStore content)
    {
        super("Content", content, true);

        this.content = content;

        generateChildren();
    }

    public void generateChildren()
    {
        add(new CollectionSummaryNode());

        add(new DocumentTypesNode());

        BrowserTreeNode collections = new BrowserTreeNode("Collections", true);
        try
        {
            List collectionNames = CollectionUtils.getConfiguredCollections();

            // Sorts the returned list in place; the cast below expects each entry to be a String.
            Collections.sort(collectionNames);

            for (int i = 0; i < collectionNames.size(); i++)
            {
                System.err.println("Adding CollectionNode for collection: " + collectionNames.get(i));
                collections.add(new CollectionNode((String) collectionNames.get(i), content));
            }
        }
        catch (Exception e)
        {
            // If listing, sorting or building any collection node fails, the whole folder,
            // including nodes already added to it, is replaced by a single error node named
            // Collections.
            collections = new ExceptionTreeNode("Collections", e);
        }

        add(collections);
    }
}
