/*
 * Combo box that lists an "All collections" entry first, then each configured collection, then
 * each configured attribute from CollectionUtils. It starts with the first entry selected.
 */
package com.renrevia.workbench.language.rule;

import com.renrevia.content.CollectionUtils;
import com.renrevia.workbench.Kit;

import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;

public class IndexCollectionComboBox extends JComboBox {

    static final String ALL_COLLECTIONS = "All collections";

    public IndexCollectionComboBox() {
        addItem(ALL_COLLECTIONS);
        // If either lookup throws, the error is reported and the items added so far stay. The
        // default entry is still selected afterwards.
        try {
            List collections = CollectionUtils.getConfiguredCollections();
            Iterator collectionIterator = collections.iterator();
            while (collectionIterator.hasNext()) {
                addItem(collectionIterator.next());
            }
            List attrs = CollectionUtils.getConfiguredAttributes();
            Iterator attributeIterator = attrs.iterator();
            while (attributeIterator.hasNext()) {
                addItem(attributeIterator.next());
            }
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
        setSelectedItem(ALL_COLLECTIONS);
    }
}
