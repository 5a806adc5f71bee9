/*
 * Presents the configured index factories as a three-level tree: a fixed string root, then the
 * factories from the index.factory configuration map, then under each factory the indexes it
 * lists. update takes a snapshot of the factories, while each factory's index list is fetched
 * again on every child, count or index query. No listeners are kept, so no change is announced.
 */
package com.renrevia.browser.models.index;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class IndexFactoryTreeModel implements TreeModel
{
    private static final Key factoryKey = new Key("index.factory");
    private static final String root = "Index Factories";
    private List factories;

    /**
     * A configuration failure is only printed, which leaves factories null.
     */
    public IndexFactoryTreeModel()
    {
        try
        {
            update();
        }
        catch (ConfigException e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Copies the map's values into a new list, replacing the previous snapshot without notifying
     * anyone.
     */
    public void update() throws ConfigException
    {
        Map m = (Map)Execution.context().config().get(factoryKey);
        factories = new ArrayList(m.values());
    }

    public Object getChild(Object parent, int index)
    {
        // The root is recognised by string equality with its label. Any other parent that is not
        // an IndexFactory has no children and yields null.
        if (parent.equals(root))
        {
            return factories.get(index);
        }
        else
        {
            if (parent instanceof IndexFactory)
            {
                IndexFactory fact = (IndexFactory)parent;
                try
                {
                    // The list is fetched again on each call, so the index order must stay the
                    // same between calls for children and their indexes to line up.
                    List indexes = fact.listAllIndexes();
                    return indexes.get(index);
                }
                catch (IndexException e)
                {
                    e.printStackTrace(System.err);
                }
            }
        }
        return null;
    }

    public int getChildCount(Object parent)
    {
        if (parent.equals(root))
        {
            return factories.size();
        }
        else
        {
            if (parent instanceof IndexFactory)
            {
                IndexFactory fact = (IndexFactory)parent;
                try
                {
                    List indexes = fact.listAllIndexes();
                    return indexes.size();
                }
                catch (IndexException e)
                {
                    e.printStackTrace(System.err);
                }
            }
        }
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent.equals(root))
        {
            return factories.indexOf(child);
        }
        else
        {
            if (parent instanceof IndexFactory)
            {
                try
                {
                    IndexFactory fact = (IndexFactory)parent;
                    List indexes = fact.listAllIndexes();
                    return indexes.indexOf(child);
                }
                catch (IndexException e)
                {
                    e.printStackTrace(System.err);
                }
            }
        }
        // An unknown parent or a failed listing falls through to 0.
        return 0;
    }

    @Override
    public Object getRoot()
    {
        return root;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        // Only Index objects are leaves, so the root and the factories are never leaves, even when
        // a factory lists no indexes.
        return (node instanceof Index);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l)
    {

    }

    @Override
    public void removeTreeModelListener(TreeModelListener l)
    {

    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {

    }
}
