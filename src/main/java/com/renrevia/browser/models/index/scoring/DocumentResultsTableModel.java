/*
 * Adapts a collection of DocumentResult objects to a Swing table, one row per document, with
 * columns for its unique ID, collection name and score figures. A caller supplies the collection
 * through a constructor or setData, and the table then reads it through getRowCount and
 * getValueAt. Column -1 returns the whole result object for code that needs more than the visible
 * cells.
 */
package com.renrevia.browser.models.index.scoring;

import com.renrevia.retrieve.index.impl.scoring.DocumentResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DocumentResultsTableModel extends AbstractTableModel
{
    static private final long serialVersionUID = 8100L;

    /**
     * Rows in display order; null means no data, and getRowCount then reports zero.
     */
    List data;

    public DocumentResultsTableModel()
    {
        this.setData(null);
    }

    public DocumentResultsTableModel(Collection docs)
    {
        this.setData(docs);
    }

    /**
     * A List is kept as given, so its order and any later change to it show through. Any other
     * collection is copied and sorted, which requires its elements to be mutually Comparable. No
     * table event is fired here, so a caller changing data on a live table must fire one itself.
     */
    public void setData(Collection docs)
    {
        if (docs == null)
            this.data = null;
        else if (docs instanceof List)
            this.data = (List) docs;
        else
        {
            // Presized to the source count so addAll never has to grow the array.
            this.data = new ArrayList(docs.size());
            this.data.addAll(docs);
            // Sorts by natural order; elements that are not Comparable make this throw
            // ClassCastException.
            Collections.sort(this.data);
        }
    }

    public int getRowCount()
    {
        return this.data == null ? 0 : this.data.size();
    }

    public int getColumnCount()
    {
        // A table shows only columns 0 to 4, although getValueAt and getColumnName also answer for
        // 5 to 8 when called directly.
        return 5;
    }

    public Object getValueAt(int row, int column)
    {
        // Throws if data is null or row is out of range; a table only asks for rows below
        // getRowCount, which is zero when data is null.
        DocumentResult doc = (DocumentResult) this.data.get(row);
        switch (column)
        {
            // -1 is not a visible column; it hands back the row's whole DocumentResult.
            case -1:
                return doc;

            case 0:
                return new Integer(doc.getUniqueID());

            case 1:
                return doc.getCollectionName();

            case 2:
                return new Double(doc.getScore());

            case 3:
                return new Double(doc.getMinScore());

            case 4:
                return new Integer(doc.getSearchScore());

            case 5:
                return new Double(doc.getRelevance());

            case 6:
                return new Double(doc.getRanking());

            case 7:
                return new Double(doc.getRecency());

            case 8:
                return new Integer(doc.getImplicitMatches().score());

            default:
                return null;
        }
    }

    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return "DocID";
            case 1:
                return "Collection";
            case 2:
                return "Score";
            case 3:
                return "MinScore";
            case 4:
                return "Search";
            case 5:
                return "Relevance";
            case 6:
                return "Ranking";
            case 7:
                return "Recency";
            case 8:
                return "Implicit Match Score";
            default:
                return "Unknown";
        }
    }

    public Class getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return Integer.class;
            case 1:
                return String.class;
            case 2:
                return Integer.class;
            case 3:
                return Double.class;
            case 4:
                return Integer.class;
            case 8:
                return Integer.class;
            case 5:
            case 6:
            case 7:
                return Double.class;
        }

        // Unlisted columns, including negative ones, fall back to Object.
        return Object.class;
    }
}
