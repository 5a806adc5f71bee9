/*
 * Checks that a JTable already sorted on its first column shows the rows of a collection list
 * replaced afterwards. JTable takes its row count from the row sorter, so the model has to report
 * the change for the count to go from one to two.
 */
package com.renrevia.browser.models.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.util.sql.DBInterface;

import java.util.Arrays;

import javax.swing.JTable;

import org.junit.Test;

public class CollectionSummaryTableModelTest
{
    @Test
    public void aSortedTableShowsTheCollectionsSetLater() throws Exception {
        ExampleInstallation.use();
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        CollectionSummaryTableModel model = new CollectionSummaryTableModel(Arrays.asList("samples"));
        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        table.getRowSorter().toggleSortOrder(0);

        model.setCollections(Arrays.asList("samples", "faq"));
        assertEquals(2, table.getRowCount());
    }
}
