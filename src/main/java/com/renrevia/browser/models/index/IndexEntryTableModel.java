package com.renrevia.browser.models.index;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.match.Range;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.IntList;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class IndexEntryTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 8100L;
    static
    {
        new String("$Id: IndexEntryTableModel.java 42649 2012-06-18 16:26:55Z builder@example.com $");
    }

    List data = null;
    MatchLite entry = null;

    public IndexEntryTableModel()
    {
        setEntry(null);
    }

    public IndexEntryTableModel(MatchLite entry)
    {
        setEntry(entry);
    }

    /**
     * One row: a unique document ID and the raw offsets recorded for it.
     */
    static class DocEntry
    {
        int docID;
        int[] data;

        DocEntry(int docID, int[] data)
        {
            this.docID = docID;
            this.data = data;
        }
    }

    public void setEntry(MatchLite entry)
    {
        try
        {
            if (entry == null)
            {
                data = null;
                this.entry = null;
            }
            else
            {
                this.entry = entry;

                TIntObjectHashMap docMap = entry.decompile();
                data = new ArrayList(docMap.size());

                // Map keys come back in no guaranteed order, so sorting makes the rows ascend by
                // unique ID; keys {9, 2, 5} become rows 2, 5, 9.
                int[] docs = docMap.keys();
                Arrays.sort(docs);

                for (int i = 0; i < docs.length; i++)
                {
                    int                 doc    = docs[i];
                    TIntArrayList       // this is the offsets
                                list   = (TIntArrayList)docMap.get(doc);

                    int[]  values = null;
                    // A key mapped to null gets an empty array, so its row shows a range count of
                    // 0.
                    values = (null == list) ? new int[0] : list.toNativeArray();

                    data.add(new DocEntry(doc, values));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        fireTableDataChanged();
    }

    public MatchLite getEntry()
    {
        return entry;
    }

    public int getRowCount()
    {
        if (data == null)
            return 0;
        else
            return data.size();
    }

    public int getColumnCount()
    {
        return 4;
    }

    public Object getValueAt(int row, int column)
    {
        // Without an entry, data is null and getRowCount reports 0 rows.
        DocEntry entry = (DocEntry)(data.get(row));
        int uniqueID = entry.docID;
        switch (column)
        {
            case 0:
                return new Integer(uniqueID);
            case 1:
                // Columns 1 and 2 split the unique ID with ContentStoreHelper into its document
                // and collection parts.
                return new Integer(ContentStoreHelper.getUniqueIdDocument(uniqueID));
            case 2:
                return new Integer(ContentStoreHelper.getUniqueIdCollection(uniqueID));
            case 3:
                // Offsets are counted two per range with integer division: 6 offsets give 3, and
                // an odd 5 gives 2.
                return new Integer(entry.data.length/2);
            default:
                return null;
        }
    }

    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return "UniqueID";
            case 1:
                return "DocID";
            case 2:
                return "CollectionID";
            case 3:
                return "RangeCount";
            default:
                return "Unknown";
        }
    }

    public Class getColumnClass(int columnIndex)
    {
        return Integer.class;
    }

    /**
     * Joins the values with ", ", so 3, 7 and 9 give "3, 7, 9". A null list gives an empty string.
     */
    private String toString(IntList list)
    {
        if (list == null) return "";
        StringBuffer    sb = new StringBuffer();

        for (int i = 0; i < list.size(); i++)
        {
            sb.append(java.lang.Integer.toString(list.get(i)));
            if (i < list.size() - 1) sb.append(", ");
        }
        return sb.toString();
    }

    private String toString(TIntArrayList list)
    {
        if (list == null) return "";
        StringBuffer    sb = new StringBuffer();

        for (int i = 0; i < list.size(); i++)
        {
            sb.append(java.lang.Integer.toString(list.get(i)));
            if (i < list.size() - 1) sb.append(", ");
        }
        return sb.toString();
    }

    private String toString(Set set)
    {
        if (set == null) return "";
        StringBuffer    sb = new StringBuffer();
        Iterator        i = set.iterator();
        int             n = 0;
        while (i.hasNext())
        {
            // Each element must be a Range, and no separator follows the last one.
            Range   range = (Range)i.next();
            sb.append(range.toString());
            if (n < set.size() - 1) sb.append(", ");
            n++;
        }
        return sb.toString();
    }
}
