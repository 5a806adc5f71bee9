/*
 * Checks that a JTable sorted before the model gets its entry still shows the entry's rows, the
 * count being read through the row sorter.
 */
package com.renrevia.browser.models.index;

import static org.junit.Assert.assertEquals;

import com.renrevia.retrieve.index.MatchLite;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import javax.swing.JTable;

import org.junit.Test;

public class IndexEntryTableModelTest
{
    @Test
    public void aSortedTableShowsTheDocumentsOfAnEntrySetLater() throws Exception {
        TIntObjectHashMap docMap = new TIntObjectHashMap();
        docMap.put(7, new TIntArrayList(new int[] { 0, 4 }));
        // Two keys, 7 and 9, holding two and four values, so two rows are expected whatever the
        // list lengths.
        docMap.put(9, new TIntArrayList(new int[] { 2, 5, 8, 12 }));
        IndexEntryTableModel model = new IndexEntryTableModel();
        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        table.getRowSorter().toggleSortOrder(0);

        model.setEntry(MatchLite.compile(docMap));
        assertEquals(2, table.getRowCount());
    }
}
