/*
 * Wraps one row filter and inverts its verdict, accepting exactly the rows it rejects; the wrapped
 * filter can be replaced later.
 */
package com.renrevia.swingx.table;

import java.io.Serializable;

import javax.swing.table.TableModel;

public class NegationTableRowFilter implements TableRowFilter, Serializable {
	private static final long serialVersionUID = 8100L;
	
	private TableRowFilter filter;
	
	public NegationTableRowFilter(TableRowFilter filter) {
		this.filter = filter;
	}
	
	public TableRowFilter getFilter() {
		return filter;
	}

	public void setFilter(TableRowFilter filter) {
		this.filter = filter;
	}

	public boolean accept(int row, TableModel model) {
		return !filter.accept(row, model);
	}

	public String toString() {
		return "(not " + filter + ")";
	}
}
