/*
 * Decides whether one row of the given model is kept.
 */
package com.renrevia.swingx.table;

import javax.swing.table.TableModel;

public interface TableRowFilter {
	boolean accept(int row, TableModel model);
}
