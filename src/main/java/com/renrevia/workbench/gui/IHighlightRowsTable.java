package com.renrevia.workbench.gui;

import gnu.trove.TIntHashSet;

/**
 * A table with the ability to highlight rows
 */
public interface IHighlightRowsTable {
	/**
	 * Rows to highlight are given as a set of row indexes.
	 */
	public void setHighlightRows(TIntHashSet pRowSet);
	public boolean shouldHighlightRow(int pRowIndex);
}
