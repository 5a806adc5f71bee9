/*
 * Presents a thread group hierarchy as a tree table: groups are branch nodes, threads are leaves,
 * and the columns show name, priority and daemon flag. setThreadGroup and update walk the tree
 * once and store each group's direct children in groupMap, so the navigation methods read only
 * that snapshot until update is called again. For a group, the priority column shows its maximum
 * priority.
 */
package com.renrevia.browser.models.system;

import com.renrevia.swingx.sun.TreeTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;

public class ThreadGroupTreeTableModel implements TreeTableModel
{
    ThreadGroup root;
    /**
     * Maps each ThreadGroup reached from the root to a List of its direct subgroups followed by
     * its direct threads.
     */
    Map groupMap;

    public ThreadGroupTreeTableModel()
    {
        this.setThreadGroup(null);
    }

    public ThreadGroupTreeTableModel(ThreadGroup group)
    {
        this.setThreadGroup(group);
    }

    public ThreadGroup getThreadGroup()
    {
        return this.root;
    }

    public void setThreadGroup(ThreadGroup group)
    {
        this.root = group;
        this.update();
    }

    public void update()
    {
        // A new map replaces the old one, so groups gone since the last walk disappear; with no
        // root the map stays empty.
        this.groupMap = new HashMap();
        if (this.root != null)
            this.cache(this.root);
    }

    /**
     * Depth first: a group's children are stored before its subgroups are walked.
     */
    private void cache(ThreadGroup group)
    {
        List children = this.getChildren(group);
        this.groupMap.put(group, children);
        for (int i = 0; i < children.size(); i ++)
            if (children.get(i) instanceof ThreadGroup)
                this.cache((ThreadGroup) children.get(i));
    }

    private List getChildren(ThreadGroup group)
    {
        Thread [] threads = new Thread [group.activeCount()];
        ThreadGroup [] groups = new ThreadGroup [group.activeGroupCount()];
        // false limits both enumerations to direct members; nesting comes from the recursion in
        // cache.
        int groupCount = group.enumerate(groups, false);
        int threadCount = group.enumerate(threads, false);
        List children = new ArrayList(groupCount + threadCount);
        // Subgroups go first, then threads, and the indices used by getChild and getIndexOfChild
        // follow this order.
        CollectionUtils.addAll(children, groups);
        CollectionUtils.addAll(children, threads);
        // the arrays are sized from estimated counts, so drop the unused null slots
        while (children.remove(null));
        return children;
    }

    public Object getChild(Object parent, int index)
    {
        // A non-group parent or an index past the cached list yields this string placeholder
        // rather than null.
        Object child = "<unknown>";
        if (parent instanceof ThreadGroup)
        {
            List children = (List) this.groupMap.get(parent);
            if (index < children.size())
                if (children.get(index) != null)
                    child = children.get(index);
        }

        return child;
    }

    public int getChildCount(Object parent)
    {
        int count = 0;
        if (parent instanceof ThreadGroup)
        {
            List children = (List) this.groupMap.get(parent);
            // A group absent from the map, such as one created after the last update, counts as
            // having no children.
            if (children == null)
                count = 0;
            else
                count = children.size();
        }

        return count;
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        int index = 0;
        if (parent instanceof ThreadGroup)
        {
            List children = (List) this.groupMap.get(parent);
            // indexOf gives -1 for a child missing from the snapshot, while a non-group parent
            // gives 0.
            index = children.indexOf(child);
        }

        return index;
    }

    public Object getRoot()
    {
        return this.root;
    }

    public boolean isLeaf(Object node)
    {
        // Only threads are leaves, so an empty thread group still shows as a branch, one with no
        // children.
        return node instanceof Thread;
    }

    /**
     * Listeners are not kept, so views are not told when update rebuilds the map.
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

    public int getColumnCount()
    {
        return 3;
    }

    public String getColumnName(int column)
    {
        switch (column)
        {
            case 0: return "Threads & Thread Groups";
            case 1: return "Priority";
            case 2: return "Is Daemon?";
            default: return "Unknown";
        }
    }

    public Class getColumnClass(int column)
    {
        switch (column)
        {
            case 0: return TreeTableModel.class;
            case 1: return Integer.class;
            case 2: return Boolean.class;
            default: return Object.class;
        }
    }

    public Object getValueAt(Object node, int column)
    {
        if (node instanceof ThreadGroup)
            return this.getValueAt((ThreadGroup) node, column);

        if (node instanceof Thread)
            return this.getValueAt((Thread) node, column);

        return null;
    }

    private Object getValueAt(ThreadGroup group, int column)
    {
        switch (column)
        {
            case 0: return group.getName();
            case 1: return new Integer(group.getMaxPriority());
            // Autoboxed to Boolean, matching the class reported for column 2.
            case 2: return group.isDaemon();
            default: return null;
        }
    }

    private Object getValueAt(Thread thread, int column)
    {
        switch (column)
        {
            case 0: return thread.getName();
            case 1: return new Integer(thread.getPriority());
            case 2: return thread.isDaemon();
            default: return null;
        }
    }

    public boolean isCellEditable(Object node, int column)
    {
        // Only the hierarchy column counts as editable; setValueAt stores nothing, so no cell
        // value changes through the table.
        return this.getColumnClass(column) == TreeTableModel.class;
    }

    public void setValueAt(Object aValue, Object node, int column)
    {
    }
}
