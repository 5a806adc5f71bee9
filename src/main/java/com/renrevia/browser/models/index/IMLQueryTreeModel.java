/*
 * Exposes an expression tree to a Swing tree view: the query given to the constructor is the root,
 * and every child, count, index and leaf question goes to IMLTreeUtil, so the tree's shape comes
 * from the expressions themselves.
 */
package com.renrevia.browser.models.index;

import com.renrevia.match.expression.IMLExpression;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class IMLQueryTreeModel implements TreeModel
{
    private IMLExpression query;

    public IMLQueryTreeModel(IMLExpression q)
    {
        query = q;
    }

    public IMLExpression getQuery()
    {
        return query;
    }

    public Object getChild(Object parent, int index)
    {
        return IMLTreeUtil.getChild(parent, index);
    }

    public int getChildCount(Object parent)
    {
        return IMLTreeUtil.getChildCount(parent);
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        return IMLTreeUtil.getIndexOfChild(parent, child);
    }

    public Object getRoot()
    {
        return query;
    }

    public boolean isLeaf(Object node)
    {
        return IMLTreeUtil.isLeaf(node);
    }

    /**
     * Listeners are not kept, so no change event ever reaches a view of this model.
     */
    public void addTreeModelListener(TreeModelListener l)
    {

    }

    public void removeTreeModelListener(TreeModelListener l)
    {

    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {

    }
}
