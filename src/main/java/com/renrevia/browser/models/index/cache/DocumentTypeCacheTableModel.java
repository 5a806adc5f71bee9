/*
 * Lists the documents of one collection with the type, language, encoding and date read from each
 * document's CollectionDataStoreFinder. The document ids are loaded once, in the constructor. A
 * failure there is ignored and leaves zero rows. Each cell call builds the unique id from the
 * collection and document ids, then looks the finder up again through the execution context.
 */
package com.renrevia.browser.models.index.cache;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.util.i18n.Language;

import java.sql.Timestamp;

import javax.swing.table.AbstractTableModel;

public class DocumentTypeCacheTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 8100L;
	
	int [] docs = null;
	int collectionId;
	
	public DocumentTypeCacheTableModel(int in_collectionId) {
		collectionId = in_collectionId;
		try {
			docs = Execution.context().getUDS().getDocumentIds(collectionId);
		} catch (Exception ex) { // ignored
		}
	}
	
	public int getRowCount() {
		if (docs == null)
			return 0;
		return docs.length;
	}

	public int getColumnCount() {
		return 5;
	}


	public Object getValueAt(int row, int column) {
		int docid = docs[row];
		CollectionDataStoreFinder cdsf = null;
		int uniqueId = ContentStoreHelper.encodeUniqueId(collectionId, docid);
		// A failed lookup prints the unique id to standard error and leaves cdsf null.
		try {
			cdsf = Execution.context().getUDS().getCDSFinder(uniqueId);
		} catch (Exception ex) {
			System.err.println("Missing document " + uniqueId);
		}
		
		
		// Column 0 shows the plain document id, not the encoded unique id.
		switch (column) {
			case 0: return new Integer(docid);
	    	case 1: return cdsf.getDocType().getName();
	    	case 2: {
	    		Language l = cdsf.getDocLanguage();
	    		// A document with no language shows an empty cell rather than a name. The same
	    		// holds for a missing encoding.
	    		if (l == null)
	    			return null;
	    		return l.getName();
	    	}
	    	case 3: { 
	    		CharacterEncoding ce = cdsf.getDocCharacterEncoding();
	    		if (ce == null)
	    			return null;
	    		return ce.getName();
	    	}
	    	// The date is shown under the Timestamp class that getColumnClass declares for column
	    	// 4.
	    	case 4: return cdsf.getDocDate();
	    	default: return null;
	    }
	}

	public String getColumnName(int columnIndex) {
		 switch (columnIndex) {
	    	case 0: return "UniqueID";
	    	case 1: return "DocType";
	    	case 2: return "Language";
	    	case 3: return "Encoding";
	    	case 4: return "LastModified";
	    	default: return "Unknown";
	    }
	}

	public Class getColumnClass(int columnIndex) {
		 switch (columnIndex) {
	    	case 0: return Integer.class;
	    	case 1: return String.class;
	    	case 2: return String.class;
	    	case 3: return String.class;
	    	case 4: return Timestamp.class;
	    	default: return Object.class;
	    }
	}
}
