/*
 * Lists the expressions held in a QueryCache, along with details of their cached results. setCache
 * takes a sorted snapshot of the cache's IMLExpression keys. Rows index into that snapshot, while
 * result values are read from the cache on each cell call. The rows stay fixed until setCache is
 * called again. Column -1 returns the expression object itself.
 */
package com.renrevia.browser.models.index.cache;

import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.cache.QueryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class QueryCacheTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 8100L;
	
	QueryCache cache = null;
	List data = null;
	
	public QueryCacheTableModel() {
		setCache(null);
	}
	
	public QueryCacheTableModel(QueryCache cache) {
		setCache(cache);
	}
	
	/**
	 * A null cache empties the table.
	 */
	public void setCache(QueryCache cache) {
		this.cache = cache;
		if (cache == null)
			data = null;
		else {
			Collection keySet = cache.keySet();
			data = new ArrayList();
			Iterator i = keySet.iterator();
			while (i.hasNext()) {
				Object key = i.next();
				// Keys of any other type are skipped, so they never become rows.
				if (key instanceof IMLExpression)
					data.add(key);
			}
			// Sorting uses the keys' natural order. Collections.sort throws ClassCastException if
			// the kept keys are not mutually Comparable.
			Collections.sort(data);
		}
	}
	
	public int getRowCount() {
		if (data == null)
			return 0;
		return data.size();
	}

	public int getColumnCount() {
		return 7;
	}

	public Object getValueAt(int row, int column) {
		IMLExpression expression = (IMLExpression)data.get(row);
		switch (column) {
			case -1: {
				return expression;
			}
			case 0: {
				return expression.toString();
			}
			case 1: {
				int collectionID = expression.getCollectionID();
				return Execution.context().getUDS().getCollectionName(collectionID);				
			}
			case 2: {
				// The result is fetched from the cache on each call instead of being stored with
				// the row.
				MatchLite result = cache.get(expression);
				return new Integer(result.getDocumentCount());
			}
			case 3: {
				return new Integer(expression.getNodeCount());
			}
			case 4: {
				return new Integer(expression.hashCode());
			}
			case 5: {
				MatchLite result = cache.get(expression);
				String className = result.getClass().getName();
				// Strips the package from the class name: "a.b.Y" gives "Y". A name with no dot
				// makes lastIndexOf return -1, which keeps the whole name.
				return className.substring(className.lastIndexOf(".")+1, className.length());
			}
			case 6: {
				MatchLite result = cache.get(expression);
				return new Integer(result.getReferenceCount());
			}
			default: {
				return null;
			}
		}
	}

	public String getColumnName(int columnIndex) {
		 switch (columnIndex) {
	    	case 0: return "Expression";
	    	case 1: return "Collection";
	    	case 2: return "DocCount";
	    	case 3: return "NodeCount";
	    	case 4: return "Hash Code";
	    	case 5: return "Result Type";
	    	case 6: return "RefCount";
	    	default: return "Unknown";
	    }
	}

	public Class getColumnClass(int columnIndex) {
		 switch (columnIndex) {
	    	case 0: return String.class;
	    	case 1: return String.class;
	    	case 2: return Integer.class;
	    	case 3: return Integer.class;
	    	case 4: return Integer.class;
	    	case 5: return String.class;
	    	case 6: return Integer.class;
	    	default: return Object.class;
	    }
	}
}
