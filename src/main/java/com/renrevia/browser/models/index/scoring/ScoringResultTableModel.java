/*
 * Runs a ScoringQuery and shows each ScoringResult in a Swing table, with document and collection
 * IDs, scope type name, start and end offsets, score, raw score and unique ID. setQuery drains the
 * query into a list at once, so the table afterwards reads only that snapshot and the query's
 * cursor is used up. Two private helpers format a StringList as a comma-separated line and an
 * IntMap as offset and score pairs.
 */
package com.renrevia.browser.models.index.scoring;

import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.SearchComponentQuery;
import com.renrevia.util.IntIterator;
import com.renrevia.util.IntMap;
import com.renrevia.util.StringList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ScoringResultTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 8100L;
    ScoringQuery query = null;
    List data = null;

    public ScoringResultTableModel()
    {
        // Passing null never touches a query, so the IndexException that setQuery declares cannot
        // arise here.
        try
        {
            this.setQuery(null);
        }
        catch (IndexException ignore)
        {
        }
    }

    public ScoringResultTableModel(ScoringQuery query) throws IndexException
    {
        this.setQuery(query);
    }

    public ScoringQuery getQuery()
    {
        return query;
    }

    /**
     * Each call replaces data with a fresh list, and a null query clears it. If getNext throws,
     * query stays set and data keeps the results read so far.
     */
    public void setQuery(ScoringQuery query) throws IndexException
    {
        this.query = query;
        if (query != null)
        {
            this.data = new ArrayList();
            ScoringResult result = null;
            // Pulls results until getNext returns null. For a SearchComponentQuery the loop also
            // stops once the list reaches its maximum result count: with a maximum of 50, the 50th
            // add ends the loop with no 51st getNext call. Other queries are read until exhausted.
            for (;;)
            {
                if ((result = query.getNext()) == null) break;
                data.add(result);
                if (query instanceof SearchComponentQuery)
                {
                    if (data.size() >= ((SearchComponentQuery)query).getMaximumResultCount())
                        break;
                }
            }
        }
        else
            this.data = null;
    }

    public int getRowCount()
    {
        if (data == null) return 0;
        return data.size();
    }

    public int getColumnCount()
    {
        return 8;
    }

    public Object getValueAt(int row, int column)
    {
        // Throws if data is null or row is out of range; column -1 returns the ScoringResult
        // object.
        ScoringResult result = (ScoringResult) data.get(row);
        switch (column)
        {
            case -1:
                return result;

            case 0:
                return new Integer(result.getDocumentID());

            case 1:
                return new Integer(result.getCollectionID());

            case 2:
                // The scope type is shown by its name so the column class can be String.
                return result.getScopeType().getName();

            case 3:
                return new Integer(result.start());

            case 4:
                return new Integer(result.end());

            case 5:
                return new Double(result.getScore());

            case 6:
                return new Integer(result.getRawScore());


            case 7:
                return new Integer(result.getUniqueID());

            default:
                return null;
        }
    }

    public Class getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0: return Integer.class;
            case 1: return Integer.class;
            case 2: return String.class;
            case 3: return Integer.class;
            case 4: return Integer.class;
            case 5: return Double.class;
            case 6:
            case 7:
                return Integer.class;
            default: return Object.class;
        }
    }

    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0: return "Doc ID";
            case 1: return "Coll. ID";
            case 2: return "Scope Type";
            case 3: return "Start";
            case 4: return "End";
            case 5: return "Score";
            case 6: return "Raw Score";
            case 7: return "Unique ID";

            default: return "Unknown";
        }
    }

    /**
     * Joins entries with a comma and space and no trailing separator, so a, b, c gives "a, b, c";
     * null gives the empty string.
     */
    private String toString(StringList list)
    {
        if (list == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            sb.append(list.get(i));
            if (i < list.size() - 1) sb.append(", ");
        }
        return sb.toString();
    }

    private String toString(IntMap map)
    {
        if (map == null) return "";
        StringBuffer sb = new StringBuffer();
        // Each entry becomes "(offset, score) " in the key set's iteration order, so keys 3 and 9
        // mapped to 7 and 2 give "(3, 7) (9, 2) " with a trailing space.
        IntIterator keys = map.keySet().iterator();
        while (keys.hasNext())
        {
            int offset = keys.next();
            int score = map.get(offset);
            sb.append("(").append(Integer.toString(offset)).append(", ");
            sb.append(Integer.toString(score)).append(") ");
        }
        return sb.toString();
    }
}
