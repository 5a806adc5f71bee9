/*
 * Lists the live threads of a ThreadGroup and of all its subgroups in a flat Swing table, with
 * name, priority, daemon flag and owning group name on each row. The thread snapshot is taken when
 * the group is set and again on each update call; between calls the table shows that snapshot, not
 * the running state.
 */
package com.renrevia.browser.models.system;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ThreadGroupTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 8100L;

    ThreadGroup group;
    Thread [] threads;

    public ThreadGroupTableModel()
    {
        this.setThreadGroup(null);
    }

    public ThreadGroupTableModel(ThreadGroup group)
    {
        this.setThreadGroup(group);
    }

    public ThreadGroup getThreadGroup()
    {
        return this.group;
    }

    public void setThreadGroup(ThreadGroup group)
    {
        this.group = group;
        if (this.group == null)
            this.threads = null;
        else
            this.update();
        this.fireTableDataChanged();
    }

    public void update()
    {
        if (this.group == null) return;
        // activeCount is only an estimate, so the array may end in empty slots, and threads
        // started after the count may not fit and are left out.
        this.threads = new Thread [this.group.activeCount()];
        // true recurses into subgroups, so nested threads appear as rows too.
        this.group.enumerate(this.threads, true);

        // filter out the nulls
        List t = new ArrayList();
        for (int i = 0; i < this.threads.length; i ++)
            if (this.threads[i] != null)
                t.add(this.threads[i]);
        // Compacts to exactly the threads found so getRowCount matches the real rows.
        this.threads = (Thread []) t.toArray(new Thread [0]);
        this.fireTableDataChanged();
    }

    public int getColumnCount()
    {
        return 4;
    }

    public int getRowCount()
    {
        if (this.threads == null) return 0;
        return this.threads.length;
    }

    public String getColumnName(int column)
    {
        switch (column)
        {
            case 0: return "Name";
            case 1: return "Priority";
            case 2: return "Daemon";
            case 3: return "Group";
            default: return "Unknown";
        }
    }

    public Class getColumnClass(int column)
    {
        switch (column)
        {
            case 0: return String.class;
            case 1: return Integer.class;
            case 2: return Boolean.class;
            case 3: return String.class;
            default: return Object.class;
        }
    }

    public Object getValueAt(int row, int column)
    {
        // Column -1 returns the Thread itself.
        Thread thread = this.threads[row];
        switch (column)
        {
            case -1:
                return thread;

            case 0:
                return thread.getName();

            case 1:
                return new Integer(thread.getPriority());

            case 2:
                return thread.isDaemon();

            case 3:
                ThreadGroup group = thread.getThreadGroup();
                // A thread that has terminated since the snapshot has no group, so the cell is
                // left empty.
                if (group == null) return null;
                return group.getName();

            default:
                return null;
        }
    }
}
