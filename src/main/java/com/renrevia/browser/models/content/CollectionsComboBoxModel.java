/*
 * Fills a combo box with the names of the configured collections. update() gets the ContentStore
 * from the execution context and passes it to update(ContentStore), which clears the selection and
 * all items, then adds each name from CollectionUtils in list order. Both methods return this, so
 * calls can chain, and both print any exception to stderr, which leaves the list empty or partly
 * filled.
 */
package com.renrevia.browser.models.content;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionUtils;
import com.renrevia.infra.Execution;

import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class CollectionsComboBoxModel extends DefaultComboBoxModel {

	private static final long serialVersionUID = 8100L;

    
	public CollectionsComboBoxModel(){
		super();
	}
	
	public CollectionsComboBoxModel(ContentStore store){
		this();
		update(store);
	}
	
	public CollectionsComboBoxModel update(){
		try{
			ContentStore content = Execution.context().content();
			update(content);
		}catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return this;
	}
	
	public CollectionsComboBoxModel update(ContentStore content){
		try{	
			// Clearing the selection first keeps it from pointing at an item that is about to be
			// removed.
			setSelectedItem(null);
			removeAllElements();
			List collectionNames = CollectionUtils.getConfiguredCollections();
			for (Iterator i = collectionNames.iterator(); i.hasNext(); ) {
				String name = (String)i.next();
				addElement(name);
			}
		}catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return this;
	}

	
}
