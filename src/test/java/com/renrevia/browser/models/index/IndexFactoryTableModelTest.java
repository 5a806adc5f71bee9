/*
 * Feeds IndexFactoryTableModel a proxy factory to check row counts. One name gives one row and
 * null clears the rows. A table sorted before the factory is set still shows both names.
 */
package com.renrevia.browser.models.index;

import static org.junit.Assert.assertEquals;

import com.renrevia.retrieve.index.IndexFactory;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.swing.JTable;

import org.junit.Test;

public class IndexFactoryTableModelTest
{
    @Test
    public void aNullFactoryLeavesNoRows() throws Exception {
        // The proxy returns the same list from every IndexFactory method, so the model sees it
        // whichever method it calls.
        IndexFactory factory = (IndexFactory)Proxy.newProxyInstance(IndexFactory.class.getClassLoader(),
            new Class[] { IndexFactory.class }, (proxy, method, args) -> Arrays.asList("samples"));
        IndexFactoryTableModel model = new IndexFactoryTableModel();
        model.setIndexFactory(factory);
        assertEquals(1, model.getRowCount());

        model.setIndexFactory(null);
        assertEquals(0, model.getRowCount());
    }

    @Test
    public void aSortedTableShowsTheCollectionsOfAFactorySetLater() throws Exception {
        IndexFactory factory = (IndexFactory)Proxy.newProxyInstance(IndexFactory.class.getClassLoader(),
            new Class[] { IndexFactory.class }, (proxy, method, args) -> Arrays.asList("samples", "faq"));
        IndexFactoryTableModel model = new IndexFactoryTableModel();
        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        // Sorting first means the row count is read through the sorter, which only follows the
        // model's change events.
        table.getRowSorter().toggleSortOrder(0);

        model.setIndexFactory(factory);
        assertEquals(2, table.getRowCount());
    }
}
