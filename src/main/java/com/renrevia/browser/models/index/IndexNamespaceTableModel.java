/*
 * Tabulates the entries of an index namespace, one row per token: word, type name, document and
 * offset counts, data size and last-modified stamp. setIndexNamespace loads every entry up front
 * by asking the namespace for each of its tokens. Later cell reads use the stored IndexEntry
 * objects and do not go back to the namespace.
 */
package com.renrevia.browser.models.index;

import com.renrevia.retrieve.index.IndexEntry;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexNamespace;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class IndexNamespaceTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 8100L;
    IndexNamespace ns = null;
    List entries = null;

    public IndexNamespaceTableModel()
    {
        setIndexNamespace(null);
    }

    public IndexNamespaceTableModel(IndexNamespace ns)
    {
        setIndexNamespace(ns);
    }

    public IndexNamespace getIndexNamespace()
    {
        return ns;
    }

    public void setIndexNamespace(IndexNamespace ns)
    {
        this.ns = ns;

        if (ns == null)
        {
            entries = null;
        }
        else
        {
            // The list is sized from ns.size(), but the rows come from tokens(), in that array's
            // order.
            entries = new ArrayList(ns.size());
            int[] tokens = ns.tokens();
            for (int i=0; i<tokens.length; i++)
            {
                try
                {
                    // A token whose lookup throws is printed and skipped, so the row count can
                    // fall below the token count; 10 tokens with one failure give 9 rows.
                    entries.add(ns.get(tokens[i]));
                }
                catch (IndexException e)
                {
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    public int getRowCount()
    {
        if (entries == null)
            return 0;
        else
            return entries.size();
    }

    public int getColumnCount()
    {
        return 6;
    }

    public Class getColumnClass(int column)
    {
        switch (column)
        {
            // Column -1 is not among the counted columns. A direct caller can use it to get a
            // row's whole IndexEntry.
            case -1:
                return IndexEntry.class;
            case 0:
                return String.class;
            case 1:
                return String.class;
            case 2:
                return Integer.class;
            case 3:
                return Integer.class;
            case 4:
                return Long.class;
            case 5:
                return Integer.class;
            default:
                return Object.class;
        }
    }

    public Object getValueAt(int row, int column)
    {
        // The row indexes the loaded list, so it must be below getRowCount; without a namespace
        // there are no rows to read.
        IndexEntry entry = (IndexEntry)(entries.get(row));

        switch (column)
        {
            case -1:
                return entry;
            case 0:
                return entry.getWord();
            case 1:
                // Shows the name of the entry's type rather than the type object.
                return entry.getType().getName();
            case 2:
                return new Integer(entry.getDocumentCount());
            case 3:
                return new Integer(entry.getOffsetCount());
            case 4:
                return new Long(entry.getDataSize());
            case 5:
                return new Integer(entry.getLastModified());
            default:
                return null;
        }
    }

    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return "Token";
            case 1:
                return "Type";
            case 2:
                return "DocCount";
            case 3:
                return "OffsetCount";
            case 4:
                return "Data Size";
            case 5:
                return "Last Modified";
            default:
                return "Unknown";
        }
    }
}
