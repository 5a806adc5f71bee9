/*
 * Presents a filtered view of the wrapped table model. When a row filter is set, the indices of
 * accepted rows are collected once into rowIndexes. Row count, reads and writes then translate
 * view rows to model rows through that list. With no filter, every call passes straight to the
 * superclass.
 */
package com.renrevia.swingx.table;

import com.renrevia.swingx.sun.TableMap;

import gnu.trove.TIntArrayList;

import javax.swing.table.TableModel;

/**
 * TableMap that exposes only the rows accepted by a conditional row filter
 */
public class TableFilter extends TableMap {
	private static final long serialVersionUID = 8100L;
	
	TableRowFilter rowFilter;

	/**
	 * Maps view row i to model row rowIndexes.get(i), in ascending model order; null means no
	 * filtering.
	 */
	TIntArrayList rowIndexes;
	
    public TableFilter() {
		setRowFilter(null);
    }

    public TableFilter(TableModel model) {
		super(model);
		setRowFilter(null);
    }
	
	public TableFilter(TableModel model, TableRowFilter rowFilter) {
		super(model);
		setRowFilter(rowFilter);
	}
	
	public TableRowFilter getRowFilter() {
		return rowFilter;
	}
	
	/**
	 * Row count
	 */
	public int getRowCount() {
		return rowIndexes == null ? super.getRowCount() : rowIndexes.size();
	}
	
	 /**
     * Returns the value for the cell at <I>column</I> and <I>row</I>.
     */
    public Object getValueAt(int row, int col) {
		int realRow;

		if (rowIndexes == null)
			return super.getValueAt(row, col);
		
		realRow = rowIndexes.get(row);

		return super.getValueAt(realRow, col);
	}
	
	/**
	 * Set value
	 */
	public void setValueAt(Object val, int row, int col) {
		if (rowIndexes == null)
			super.setValueAt(val, row, col);
		else {
			int realRow = rowIndexes.get(row);
			super.setValueAt(val, realRow, col);
		}
	}
	
	public void setRowFilter(TableRowFilter rowFilter) {
		int rowCount, i;

		this.rowFilter = rowFilter;
		
		if (rowFilter == null)
			rowIndexes = null;
		else {
			// This method is the only place rowIndexes is rebuilt, so the list is a snapshot of
			// the model at this call.
			rowCount = super.getRowCount();

			rowIndexes = new TIntArrayList(rowCount);
			
			System.out.println("  rowCount: " + rowCount);
	
			for (i=0; i<rowCount; i++) {
				// With five model rows of which only 1 and 3 pass, rowIndexes becomes [1, 3], so
				// view row 1 reads model row 3.
				if (rowFilter.accept(i, model)) {
					rowIndexes.add(i);
				}
			}
		}
	}
}
