/*
 * Shows one row per collection of an index factory, with load state, disk size, last-modified
 * stamp and whether the index is incremental. The row list is a snapshot of names read when the
 * factory is given. Each cell then asks the factory afresh, so values track the factory, but the
 * set of rows changes only through setIndexFactory, which also notifies listeners.
 */
package com.renrevia.browser.models.index;

import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexFactory;
import com.renrevia.util.perf.MemoryUtil;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class IndexFactoryTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 8100L;
    IndexFactory factory = null;
    List collections = null;

    /**
     * Reads the row names with getAllCollectionNames; an IndexException from that escapes the
     * constructor.
     */
    public IndexFactoryTableModel(IndexFactory factory) throws IndexException
    {
        this.factory = factory;
        this.collections = factory.getAllCollectionNames();
    }

    /**
     * Starts with no factory and zero rows until setIndexFactory is called.
     */
    public IndexFactoryTableModel()
    {
        this.factory = null;
        this.collections = null;
    }

    public IndexFactory getIndexFactory()
    {
        return factory;
    }

    public void setIndexFactory(IndexFactory factory) throws IndexException
    {
        this.factory = factory;
        // A null factory clears the rows.
        if (factory != null)
            collections = factory.listAllIndexes();
        else
            collections = null;
        // Fired only once both fields are updated, so listeners re-read the new row count.
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        if (collections == null)
            return 0;
        else
            return collections.size();
    }

    public int getColumnCount()
    {
        return 7;
    }

    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return "Collection";
            case 1:
                return "Loaded?";
            case 2:
                return "Size on Disk";
            case 3:
                return "Last Modified";
            case 4:
                return "Incremental?";
            case 5:
                return "Application";
            case 6:
                return "Checksum";
            default:
                return "Unknown";
        }
    }

    public Class getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return String.class;
            case 1:
                return Boolean.class;
            case 2:
                return Long.class;
            case 3:
                return Integer.class;
            case 4:
                return Boolean.class;
            case 5:
                return String.class;
            case 6:
                return Long.class;
            default:
                return Object.class;
        }
    }

    public Object getValueAt(int row, int column)
    {
        // Each row element is cast to String, so the factory's lists must hold collection names.
        String collectionName = (String)collections.get(row);

        try
        {
            switch (column)
            {
                case 0:
                    return collectionName;
                case 1:
                    return factory.isLoaded(collectionName);
                case 2:
                    return new Long(factory.getTotalDataSize(collectionName));
                case 3:
                    return new Integer(factory.getLastModified(collectionName));
                case 4:
                    // Incremental is the negation of isFullIndex, so a full index shows false.
                    return !factory.isFullIndex(collectionName);
                // Columns 5 and 6 are constants, "Default" and 0, and are not read from the
                // factory.
                case 5:
                    return "Default";
                case 6:
                    return new Long(0);
                default:
                    return "";
            }
        }
        catch (IndexException e)
        {
            // A lookup failure is printed, and its text becomes the cell value in place of the
            // typed value.
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * Renders column 2, the size column, through MemoryUtil.formatSize, while other columns keep
     * the default text. The value in that column must be a Long.
     */
    public static class CellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 8100L;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == 2)
                setText(MemoryUtil.formatSize((Long)value));
            return this;
        }
    }
}
