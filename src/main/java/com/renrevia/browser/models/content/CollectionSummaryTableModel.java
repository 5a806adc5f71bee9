/*
 * Shows one row of size statistics for each collection. setCollections turns the given names into
 * a List, asks the shared ContentSize to gather stats for them, then tells listeners to reload.
 * getValueAt looks up each row's stats by collection name and maps columns 0 to 9 to the name, the
 * ID, two document counts, three byte sizes and three ratios. The ContentSize constructor skips
 * the collection pass and uses the names that object already reports. The nested CellRenderer
 * formats the size and ratio columns.
 */
package com.renrevia.browser.models.content;

import com.renrevia.browser.content.ContentSize;
import com.renrevia.util.perf.MemoryUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class CollectionSummaryTableModel extends AbstractTableModel {
    
	private static final long serialVersionUID = 8100L;
    
    /**
     * Row order for the table, as collection names; null means zero rows.
     */
    List collections = null;
    /**
     * Source of per-collection stats; the default and Collection constructors keep this fresh
     * instance.
     */
    ContentSize data = new ContentSize();
    
    public CollectionSummaryTableModel() {
        super();
        // Goes through setCollections, so collectData runs once, with a null list, even for an
        // empty model.
        setCollections(null);
    }
    
    public CollectionSummaryTableModel(ContentSize data){
    	super();
    	this.data = data;
    	// No collectData or change event here: the rows and stats are whatever the given object
    	// already holds.
    	collections = data.getCollectionNames();
    }
    
    public CollectionSummaryTableModel(Collection collections) {
        super();
        setCollections(collections);
    }
    
    public void setCollections(Collection collections) {
    	if( collections == null ){
    		this.collections = null;
    	}else if( collections instanceof List ){
    		// A List is kept without copying, so later changes to the caller's list change the
    		// rows; other collections are copied.
    		this.collections = (List) collections;
    	}else{
    		this.collections = new ArrayList(collections.size());
    		this.collections.addAll(collections);
    	}
    	// Output and CSV targets are reset before each collection pass, ahead of collectData.
    	data.setOut(null);
    	data.setCSV(null);
    	data.collectData(this.collections);
    	// Fires after the stats exist, so a repaint never reads rows whose stats are not gathered
    	// yet.
    	fireTableDataChanged();
    }

   
	public int getRowCount() {
		return collections == null ? 0 : collections.size();
	}

	public int getColumnCount() {
		// Must match the cases in getColumnName, getColumnClass and getValueAt.
		return 10;
	}
	
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Collection";
		case 1:
			return "CollectionID";
		case 2:
			return "DocCount";
		case 3:
			return "Prep DocCount";
		case 4:
			return "Raw Size";
		case 5:
			return "IQXML Size";
		case 6:
			return "Index Size";
		case 7:
			return "Prep/Raw";
		case 8:
			return "Index/Raw";
		case 9:
			return "Index/Prep";
		}
		return "Unknown";
	}
	
	/**
	 * These classes must agree with the wrappers getValueAt returns, since CellRenderer casts the
	 * values to Long and Double.
	 */
	public Class getColumnClass(int column) {
		switch (column) {
		case 0:
			return String.class;
		case 1:
			return Integer.class;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return Long.class;
		case 7:
		case 8:
		case 9:
			return Double.class;
		}
		return Object.class;
	}

	public Object getValueAt(int row, int column) {
        // Stats are fetched by name on every cell read, not cached per row.
        String collectionName = (String) collections.get(row);
        ContentSize.CollectionStats stats = data.getCollectionStats(collectionName);
		switch (column) {
		case 0:
			return collectionName;
		case 1:
			return new Integer(stats.collectionID);
		case 2:
			return new Long(stats.docCount);
		case 3:
			return new Long(stats.prepDocCount);
		case 4:
			return new Long(stats.rawSize);
		case 5:
			return new Long(stats.iqxmlSize);
		case 6:
			return new Long(stats.indexSize);
		case 7:
			return new Double(stats.iqxml2raw);
		case 8:
			return new Double(stats.index2raw);
		case 9:
			return new Double(stats.index2iqxml);
		}
		// Any column outside 0 to 9 yields null.
		return null;
	}
	

    public static class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 8100L;

		public CellRenderer(){
            super();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                       boolean isSelected, boolean hasFocus, 
                                                       int row, int column) {
        	// The superclass sets colours, border and default text first; only size and ratio
        	// columns are then reformatted, and columns 0 to 3 keep that default text.
        	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        	
        	switch (column) {
        	case 4:
        	case 5:
        	case 6:
        		// The cast holds because getValueAt returns Long for columns 4 to 6.
        		setText( MemoryUtil.formatSize(((Long)value)) );
        		setHorizontalAlignment(RIGHT);
        		break;
        	case 7:
        	case 8:
        	case 9:
        		setText( MemoryUtil.format( ((Double)value).doubleValue() ) );
        		setHorizontalAlignment(RIGHT);
        		break;
        	}
            return this;
        }
    }

}
