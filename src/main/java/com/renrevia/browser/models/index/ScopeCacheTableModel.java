/*
 * Lists every document of one collection with counts and sizes from its DocumentStructure. The
 * document ids are fetched once, in the constructor. If that fetch fails, the failure is logged
 * and the table has zero rows. Each cell call looks the structure up again through the execution
 * context. Column -1 is outside the visible columns and returns the structure itself to callers.
 * CellRenderer turns the Long byte count in column 6 into formatted text.
 */
package com.renrevia.browser.models.index;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.util.perf.MemoryUtil;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ScopeCacheTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 8100L;
	
	int collectionId = -1;
	int [] docs = null;
	
	public ScopeCacheTableModel(int collectionId) {
		this.collectionId = collectionId;
		try {
			docs = Execution.context().getUDS().getDocumentIds(collectionId);
		} catch (UnstructuredDataException ex) {
			Execution.context().log().event(0, "BROWSER_NO_DOCUMENTS", new Integer(collectionId), ex);
		}
	}
	
	public int getRowCount() {
		return (docs == null) ? 0 : docs.length;
	}

	public int getColumnCount() {
		return 8;
	}
	
	public String getColumnName(int column) {
	    switch (column) {
	    	case 0: return "UniqueID";
	    	case 1: return "DocID";
	    	case 2: return "CollectionID";
	    	case 3: return "Collection";
	    	case 4: return "Token Count";
	    	case 5: return "Node Count";
	    	case 6: return "Data Size";
	    	case 7: return "Type";
	    	default: return "Unknown";
	    }	
	}
	
	public Class getColumnClass(int column) {
		switch (column) {
	    	case 0: return Integer.class;
	    	case 1: return Integer.class;
	    	case 2: return Integer.class;
	    	case 3: return String.class;
	    	case 4: return Integer.class;
	    	case 5: return Integer.class;
	    	case 6: return Long.class;
	    	case 7: return Integer.class;
	    	default: return Object.class;
	    }	
	}

	public Object getValueAt(int row, int column) {
		int doc = docs[row];
		// The unique id is built from the collection and document ids through
		// ContentStoreHelper.encodeUniqueId and is shown in column 0.
		int uniqueId = ContentStoreHelper.encodeUniqueId(collectionId, doc);
		
		DocumentStructure ds = null;
		// The structure is fetched on every cell call, so drawing one row can mean up to eight
		// lookups. A failed lookup is logged and leaves ds null.
		try {
			ds  = Execution.context().getUDS().getDocumentStructure(collectionId, doc);
		} catch (UnstructuredDataException ex) {
			Execution.context().log().event(0, "BROWSER_DOCUMENT_STRUCTURE_NOT_FOUND", new Integer(collectionId), new Integer(doc), ex);
		}
		
		// Columns 0 to 3 do not need the structure, so only the structure-based columns 4 to 7 go
		// blank when it is missing. Column -1 can still return null.
		if (ds == null && column >= 4 && column <= 7)
			return null;
		switch (column) {
			case -1: return ds;
	    	case 0: return new Integer(uniqueId);
	    	case 1: return new Integer(doc);
	    	case 2: return new Integer(collectionId);
	    	case 3: return Execution.context().getUDS().getCollectionName(collectionId);
	    	case 4: {
	    		// The Token Count column shows the structure's end offset.
	    		return new Integer(ds.end());
	    	} 
	    	case 5: {
	    		return new Integer(ds.totalCount());
	    	}
	    	case 6: {
	    		return new Long(ds.getByteCount());
	    	}
	    	case 7: {
	    		return new Integer(ds.getType());
	    	}
	    	default: return null;
	    }
	}



	public static class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 8100L;

		public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) 
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Column 6 holds a Long, as getColumnClass declares. A null value, from a missing
			// structure, keeps the default rendering from the super call.
			if (column == 6 && value != null)
				setText(MemoryUtil.formatSize((Long)value));
			return this;
		}
	}

}
