/*
 * Shows Document objects as table rows, with a cell renderer and two row filters. setDocuments
 * stores a List as given or copies any other collection, and notifies no listeners. getValueAt
 * with column -1 returns the Document itself, and both filters read rows that way through
 * TableRowFilter.accept. The two size columns call ContentUtils with the document's unique ID on
 * every read and show -1 on failure. CellRenderer turns enum cells into their names and sizes into
 * formatted text, adding a type icon in column 2.
 */
package com.renrevia.browser.models.content;

import com.renrevia.browser.DocumentIcons;
import com.renrevia.browser.content.ContentUtils;
import com.renrevia.common.ContentStore;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.swingx.table.TableRowFilter;
import com.renrevia.util.IQEnum;
import com.renrevia.util.perf.MemoryUtil;

import java.awt.Component;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class DocumentsTableModel extends AbstractTableModel {
    
	private static final long serialVersionUID = 8100L;
    List documents = null;
    ContentStore content = null;
    public static final int ACCEPT_FILTER = 0;
    public static final int REJECT_FILTER = 1;
    
    public DocumentsTableModel() {
        super();
        setDocuments(null);
    }
    
    public DocumentsTableModel(Collection documents) {
        super();
        setDocuments(documents);
    }
    
    /**
     * Only replaces the backing list; any listener refresh is left to the caller.
     */
    public void setDocuments(Collection documents) {
		if (documents == null) {
			this.documents = null;
		} else if (documents instanceof List) {
			this.documents = (List) documents;
		} else {
			this.documents = new ArrayList(documents.size());
			this.documents.addAll(documents);
		}
    }
    
    
	public int getRowCount() {
		return documents == null ? 0 : documents.size();
	}

	public int getColumnCount() {
		return 10;
	}
	
	/**
	 * Columns 2, 4, 5 and 6 are Object because they hold enum values, which CellRenderer casts to
	 * IQEnum.
	 */
	public Class getColumnClass(int column) {
		switch (column) {
		case 0:
		case 1:
			return Integer.class;
		case 2:
			return Object.class;
		case 3:
			return String.class;
		case 4:
		case 5:
		case 6:
			return Object.class;
		case 7:
		case 8:
			return Integer.class;
		case 9:
			return Long.class;
		}
		return Object.class;
	}

	public Object getValueAt(int row, int column) {
		Document doc = (Document) documents.get(row);
		switch (column) {
		case -1:
			return doc;
		case 0:
			return new Integer(doc.getDocId());
		case 1:
			try {
				// getUniqueId can throw; -1 marks a row with no usable unique ID.
				return new Integer(doc.getUniqueId());
			} catch (Exception e) {
				return new Integer( -1);
			}
		case 2:
			return doc.getDocType();
		case 3:
			return doc.getFetchURL();
		case 4:
			return doc.getLanguage();
		case 5:
			return doc.getEncoding();
		case 6:
			return doc.getCSType();
		case 7:
			try {
				// The size is looked up again on each render; on failure the trace is printed and
				// -1 is shown.
				return new Integer( ContentUtils.getDocumentSize(doc.getUniqueId(),DataComponent.RAW));
			} catch (Exception e) {
				e.printStackTrace(System.err);
				return new Integer( -1);
			}
		case 8:
			try {
				return new Integer( ContentUtils.getDocumentSize(doc.getUniqueId(), DataComponent.IQXML));
			} catch (Exception e) {
				e.printStackTrace(System.err);
				return new Integer( -1);
			}
		case 9:
			return new Long(doc.getChecksum());
		}
		return null;
	}
	
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "DocID";
		case 1:
			return "UniqueID";
		case 2:
			return "Type";
		case 3:
			return "URL";
		case 4:
			return "Language";
		case 5:
			return "Encoding";
		case 6:
			return "Source Type";
		case 7:
			return "Size (RAW)";
		case 8:
			return "Size (IQXML)";
		case 9:
			return "Checksum";
		}
		return "Unknown";
	}
    
    public static class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 8100L;

		public CellRenderer(){
            super();
        }

		// This method is called each time a cell in a column
        // using this renderer needs to be rendered
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                       boolean isSelected, boolean hasFocus, 
                                                       int row, int column) {
        	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        	// The renderer is one shared component reused for every cell, so the icon set for
        	// column 2 would otherwise carry over into other cells.
        	setIcon(null);
        	
        	switch (column) {
        	case 2:
        		setText( ((IQEnum)value).getName() );
        		// The same value is cast to both IQEnum and DocumentType, so getDocType must
        		// return a DocumentType that is also an IQEnum.
        		setIcon( DocumentIcons.getIcon( (DocumentType) value) );
        		break;
        	case 4:
        	case 5:
        	case 6:
        		setText( ((IQEnum)value).getName() );
        		break;
        	case 7:
        	case 8:
        		// A -1 from a failed lookup is passed to formatSize like any other size.
        		setText( MemoryUtil.formatSize(((Integer)value).intValue()) );
        		setHorizontalAlignment(RIGHT);
        		break;
        	}
            return this;
        }
        
    }

    
    /**
     * Keeps rows whose document size, for the chosen DataComponent, meets the threshold under the
     * operator code; for example SizeFilter(RAW, 1024, GREATER_THAN) keeps a document of 2048
     * bytes, since 2048 > 1024.
     */
    public static class SizeFilter implements TableRowFilter, Serializable{
    	
    	private static final long serialVersionUID = 8100L;
    	
    	public static final int GREATER_THAN = 0;
    	public static final int GREATER_EQ = 1;
    	public static final int LESS_THAN = 2;
    	public static final int LESS_EQ = 3;
    	public static final int EQUAL = 4;
    	public static final int NOT_EQUAL = 5;
    	
    	private int size;
    	private int operator;
    	private DataComponent data;
    	
    	public SizeFilter(DataComponent data, int size, int operator){
        	super();
        	this.size = size;
        	this.operator = operator;
    		this.data = data;	
        }
        
        public boolean accept(int row, TableModel model){
            // Relies on column -1 returning a Document, as DocumentsTableModel does.
            Document doc = (Document)model.getValueAt(row,-1);
            try{
            	int docSize = ContentUtils.getDocumentSize(doc.getUniqueId(),data);
            	switch (operator) { 
            	case GREATER_THAN:
            		return (docSize > size);
            	case GREATER_EQ:
            		return (docSize >= size);
            	case LESS_THAN:
            		return (docSize < size);
            	case LESS_EQ:
            		return (docSize <= size);
            	case EQUAL:
            		return (docSize == size);
            	case NOT_EQUAL:
            		return (docSize != size);
            	default:
            		// An unknown operator code filters nothing out.
            		return true;
            	}
            }catch (Exception e) {
            	// A failed size lookup keeps the row, so errors never hide documents.
            	return true;
			}
       }
        
        /**
         * Builds text such as "(>= name size)" from the component name and the formatted size; an
         * unknown operator adds no symbol after the opening parenthesis.
         */
        public String toString(){
        	StringBuffer sb = new StringBuffer();
        	sb.append("(");
        	switch (operator) { 
        	case GREATER_THAN:
        		sb.append("> ");
        		break;
        	case GREATER_EQ:
        		sb.append(">= ");
        		break;
        	case LESS_THAN:
        		sb.append("< ");
        		break;
        	case LESS_EQ:
        		sb.append("<= ");
        		break;
        	case EQUAL:
        		sb.append("eq ");
        		break;
        	case NOT_EQUAL:
        		sb.append("neq ");
        		break;
        	}
        	sb.append(data.getName()).append(" ").append( MemoryUtil.formatSize(size) ).append(")");
        	return sb.toString();
        }
        
    }
    
    /**
     * Keeps only rows whose document type reports itself as binary, read through column -1.
     */
    public static class BinaryFilter implements TableRowFilter,Serializable{
    	
    	private static final long serialVersionUID = 8100L;
    	
    	public boolean accept(int row, TableModel model){
            Document doc = (Document)model.getValueAt(row,-1);
            return doc.getDocType().isBinary();
        }
        
        public String toString(){
        	return "(is-binary)";
        }
        
    }
    

}
