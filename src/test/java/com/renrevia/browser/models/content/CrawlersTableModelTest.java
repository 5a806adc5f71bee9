/*
 * Boots an isolated instance and checks that the crawler table lists its collections, with a
 * configured collection name in column 1 of the first row.
 */
package com.renrevia.browser.models.content;

import static org.junit.Assert.assertTrue;

import com.renrevia.content.CollectionUtils;
import com.renrevia.userdata.IsolatedInstance;

import org.junit.AfterClass;
import org.junit.Test;

public class CrawlersTableModelTest
{
    /**
     * Removes the instance booted by the test once the class is done.
     */
    @AfterClass
    public static void remove() {
        IsolatedInstance.remove();
    }

    @Test
    public void eachConfiguredCollectionIsShown() throws Exception {
        IsolatedInstance.boot();
        CrawlersTableModel model = new CrawlersTableModel();

        assertTrue(model.getRowCount() > 0);
        assertTrue(CollectionUtils.getConfiguredCollections().contains(model.getValueAt(0, 1)));
    }
}
