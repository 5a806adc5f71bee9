/*
 * Lists the documents of one collection in the unstructured data store. The constructor fetches
 * the collection's document IDs once. Each cell then encodes a unique ID from the collection and
 * document and looks up the document's data-store finder to read its collection name, ranking,
 * document type and modification time. If the IDs cannot be read, this is logged and the table
 * shows no rows.
 */
package com.renrevia.browser.models.index;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class InfoCacheTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 8100L;
    /**
     * One formatter per model, shared by all its cells, which is why its use below is
     * synchronized. Times show as year/month/day with a 24-hour clock.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Set once by the constructor, and combined with each row's document ID to form its unique ID.
     */
    int collectionId = -1;
    int[] docs = null;

    /**
     * Only the IDs are read here; getValueAt fetches the per-document details when a cell is asked
     * for.
     */
    public InfoCacheTableModel(int collectionId)
    {
        this.collectionId = collectionId;
        try
        {
            docs = Execution.context().getUDS().getDocumentIds(collectionId);
        }
        catch (UnstructuredDataException ex)
        {
            Execution.context().log().event(0, "BROWSER_NO_DOCUMENTS", new Integer(collectionId), ex);
        }
    }

    public int getRowCount()
    {
        return ((null == docs) ? 0 : docs.length);
    }

    public int getColumnCount()
    {
        return 7;
    }

    public String getColumnName(int column)
    {
        switch (column)
        {
            case 0:
                return "UniqueID";
            case 1:
                return "DocID";
            case 2:
                return "CollectionID";
            case 3:
                return "Collection";
            case 4:
                return "Ranking";
            case 5:
                return "DocType";
            case 6:
                return "ModTime";
            default:
                return "Unknown";
        }
    }

    public Class getColumnClass(int column)
    {
        switch (column)
        {
            case 0:
                return Integer.class;
            case 1:
                return Integer.class;
            case 2:
                return Integer.class;
            case 3:
                return String.class;
            case 4:
                return Float.class;
            case 5:
                return Integer.class;
            case 6:
                return String.class;
            default:
                return Object.class;
        }
    }

    public Object getValueAt(int row, int column)
    {
        // The row indexes the ID array fetched at construction, so it must be below getRowCount.
        int                     doc = docs[row];
        int                     uniqueId = ContentStoreHelper.encodeUniqueId(collectionId, doc);
        CollectionDataStoreFinder  cdsf = null;

        try
        {
            // The finder is looked up again for every cell, including columns 0 to 2, which do not
            // use it. A failure is logged with the collection and document IDs.
            cdsf = Execution.context().getUDS().getCDSFinder(collectionId, doc);
        }
        catch (UnstructuredDataException ex)
        {
            // If the lookup fails, cdsf stays null and columns 3 to 6 show no value.
            Execution.context().log().event(0, "BROWSER_CDSF_NOT_FOUND", new Integer(collectionId), new Integer(doc), ex);
        }
        if (null == cdsf && column >= 3)
            return null;
        switch (column)
        {
            // Column -1 is not among the counted columns and gives no value.
            case -1:
                return null;
            case 0:
                return new Integer(uniqueId);
            case 1:
                return new Integer(doc);
            case 2:
                return new Integer(collectionId);
            case 3:
                return cdsf.getCollectionName();
            case 4:
                return new Float(cdsf.getRanking());
            case 5:
                return new Integer(cdsf.getDocTypeInfo());
            case 6:
                String  s;
                // SimpleDateFormat is not thread-safe
                synchronized (sdf)
                {
                    // The timestamp is taken as milliseconds since the epoch, which is what
                    // Date(long) expects.
                    s = sdf.format(new Date(cdsf.getDocTimestamp()));
                }
                return s;
            default:
                return null;
        }
    }

    /**
     * Leaves every cell with the default rendering, which shows the value's toString text.
     */
    public static class CellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 8100L;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The ModTime column holds a formatted date String, which is shown as is.
            return this;
        }
    }

}
