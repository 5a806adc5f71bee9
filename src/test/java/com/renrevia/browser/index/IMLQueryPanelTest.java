package com.renrevia.browser.index;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ArchExecution;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.retrieve.structured.ProductsTableTest;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.userdata.IsolatedInstance;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The IML query panel evaluates a query with an execution context but no request (as on the
 * Browser's event thread): the scored results of the products index are shown. The instance's
 * data folder (index, revisions), repository and content store are the test's own: the shared
 * example data would keep the products index, whose collection id clashes with the next test's
 * after that test recreates the content store.
 */
public class IMLQueryPanelTest {

    /**
     * Depth-first search of c's descendants in component order; the first of type k is returned,
     * null if none is.
     */
    static <T> T find(Container c, Class<T> k) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x))
                return k.cast(x);
            if (x instanceof Container && find((Container) x, k) != null)
                return find((Container) x, k);
        }
        return null;
    }

    /**
     * Removes the isolated instance's data once all tests of the class have run.
     */
    @AfterClass
    public static void remove() {
        IsolatedInstance.remove();
    }

    @Test
    public void evaluatesOutsideARequest() throws Exception {
        IsolatedInstance.boot();
        // Each step reads what the one before produced: the table, the processed collection, the
        // built index, then the maintained index.
        ProductsTableTest.createTable();
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-r", "products" });
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "products" });
        // One status for the indexer and the maintenance task, so the check below covers both.
        TaskStatus status = new TaskStatus();
        new IndexerTask().run(status, new String[] { "-f", "true", "-c", "products" });
        // -d redeploys the application, so that the index service reads the new index
        new IndexMaintenanceTask().run(status, new String[] { "-c", "products", "-f", "true", "-cm", "-gm", "-d" });
        assertFalse(status.isFailed());
        // as on the Browser's event thread: an execution context but no request
        ArchExecution.context().setRequestContext(null);
        IMLQueryPanel panel = new IMLQueryPanel();
        // The first text component takes the query and the first combo box picks the collection.
        find(panel, JTextComponent.class).setText("(jacket)");
        find(panel, JComboBox.class).setSelectedItem("products");
        panel.evaluate(); // a failure shows a dialog, which fails headless
        DirectQueryPanel results = find(panel, DirectQueryPanel.class);
        // At least one scored row shows that the evaluation worked without a request.
        assertTrue(results.getScoredResultTable().getRowCount() > 0);
    }
}
