/*
 * Backs a tree-table view of an expression. The tree structure comes from IMLTreeUtil, as in the
 * plain tree model. Five columns show each node itself, its simple class name, its variable and
 * its min and max sizes. setQuery can replace the query, but nothing is announced to a view, since
 * listeners are not kept.
 */
package com.renrevia.browser.models.index;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.swingx.sun.TreeTableModel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class IMLQueryTreeTableModel implements TreeTableModel
{
    private IMLExpression query;

    public IMLQueryTreeTableModel(IMLExpression q)
    {
        setQuery(q);
    }

    public IMLQueryTreeTableModel()
    {
        query = null;
    }
    /**
     * Shared instance with no query, so getRoot returns null and a tree given it has no nodes to
     * show.
     */
    public static final IMLQueryTreeTableModel EMPTY_MODEL = new IMLQueryTreeTableModel();

    public IMLExpression getQuery()
    {
        return query;
    }

    public void setQuery(IMLExpression query)
    {
        this.query = query;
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
        if (query == null) return null;
        return query;
    }

    public boolean isLeaf(Object node)
    {
        return IMLTreeUtil.isLeaf(node);
    }

    public void addTreeModelListener(TreeModelListener l)
    {

    }

    public void removeTreeModelListener(TreeModelListener l)
    {

    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {

    }

    public int getColumnCount()
    {
        return 5;
    }

    public String getColumnName(int column)
    {
        switch (column)
        {
            case 0:
                return "Node";
            case 1:
                return "Class";
            case 2:
                return "Variable";
            case 3:
                return "MinSize";
            case 4:
                return "MaxSize";
            default:
                return "Unknown";
        }
    }

    /**
     * Only column 0 reports TreeTableModel.class. isCellEditable keys on that, so column 0 is the
     * single editable column.
     */
    public Class getColumnClass(int column)
    {
        switch (column)
        {
            case 0:
                return TreeTableModel.class;
            default:
                return Object.class;
        }
    }

    public Object getValueAt(Object node, int column)
    {
        switch (column)
        {
            case 0:
                return node;
            case 1:
                // Strips the package: for "a.b.Foo" lastDot is 3 and the result is "Foo", while a
                // name with no dot gives -1 and the whole name.
                String classname = node.getClass().getName();
                int lastDot = classname.lastIndexOf(".");
                return classname.substring(lastDot + 1);
            case 2:
                // Columns 2 to 4 cast the node to IMLExpression, so every node asked about here
                // must be one.
                return ((IMLExpression)node).getVariable();
            case 3:
                return new Integer(((IMLExpression)node).getMinSize(Integer.MAX_VALUE));
            case 4:
                return new Integer(((IMLExpression)node).getMaxSize(Integer.MAX_VALUE));
            default:
                return node;
        }
    }

    public boolean isCellEditable(Object node, int column)
    {
        return getColumnClass(column) == TreeTableModel.class;
    }

    /**
     * Edits are discarded and the node is never changed.
     */
    public void setValueAt(Object aValue, Object node, int column)
    {
    }

}
