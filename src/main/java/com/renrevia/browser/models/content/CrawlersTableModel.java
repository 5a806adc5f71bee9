/*
 * Lists one crawler configuration per row, taken from the configured collections map. refresh
 * loads the ContentStore and the config values; if either step fails, both fields become null and
 * the table shows zero rows. refresh fires no table event. Column -1 hands callers the
 * CrawlerConfig itself. Column 3 asks the store for live state on each read and shows the
 * exception as the cell value when that fails.
 */
package com.renrevia.browser.models.content;

import com.renrevia.browser.content.ContentUtils;
import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.infra.Execution;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CrawlersTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 8100L;
    List crawlers = null;
    ContentStore content = null;
    
    public CrawlersTableModel() {
        super();
        refresh();
    }
    
    public void refresh(){
        try{
        	content = Execution.context().content();
        	// Rows follow the iteration order of the map's values.
        	crawlers = new ArrayList(CollectionUtils.getConfiguredCollectionsMap().values());
        }catch (Exception e) {
        	crawlers = null;
        	content = null;
        }
    }

    
	public int getRowCount() {
		if( crawlers == null ) return 0;
		return crawlers.size();
	}

	public int getColumnCount() {
		return 4;
	}
	
	public Class getColumnClass(int column) {
		switch (column) {
		// -1 lies outside the four visible columns; callers use it to get the row's CrawlerConfig.
		case -1:
			return CrawlerConfig.class;
		case 0:
		case 1:
			return String.class;
		case 2:
			return Boolean.class;
		case 3:
			return Object.class;
		}
		return Object.class;
	}

	public Object getValueAt(int row, int column) {
		CrawlerConfig config = (CrawlerConfig) crawlers.get(row);
		switch (column) {
		case -1:
			return config;
		case 0:
			return ContentUtils.getCrawlerTypeString(config);
		case 1:
			return config.getCollectionName();
		case 2:
			// hasUnstructuredAttribute's result is autoboxed to match the Boolean column class.
			return ((config.hasUnstructuredAttribute()) ? true : false);
		case 3:
			try{	
				// Nothing is cached, so every repaint of this cell queries the store again.
				return content.getCrawlerState(config);
			}catch (ContentStoreException e) {
				// The exception itself becomes the cell value; column 3 is typed Object, so it is
				// shown instead of breaking the paint.
				return e;
			}
		}
		return null;
	}
	
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Type";
		case 1:
			return "Collection";
		case 2:
			return "Unstructured";
		case 3:
			return "State";
		}
		return "Unknown";
	}

    
}
