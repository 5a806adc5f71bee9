package com.renrevia.swingx.table;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Small helpers for JTables.
 */
public final class TableUtils {

	/** a model with no rows and no columns, to clear a table */
	public static final TableModel EMPTY_TABLE_MODEL = new DefaultTableModel(0, 0);

	private TableUtils() {
	}

	/**
	 * Sets the preferred width of a column of the table's view; a column the table does not
	 * have is ignored.
	 */
	public static void setColumnWidth(JTable table, int column, int width) {
		if (column < 0 || column >= table.getColumnModel().getColumnCount())
			return;
		TableColumn tc = table.getColumnModel().getColumn(column);
		tc.setPreferredWidth(width);
		// Both the preferred width and the width the column has now are set.
		tc.setWidth(width);
	}

	/**
	 * Draws every column of the table with the renderer; a null renderer leaves the table's
	 * default renderers.
	 */
	public static void setCellRenderer(JTable table, TableCellRenderer renderer) {
		if (renderer == null)
			return;
		// The Object.class default covers columns whose class has no more specific default
		// renderer.
		table.setDefaultRenderer(Object.class, renderer);
		// Setting the renderer on each column also overrides the class defaults (numbers,
		// booleans) for the columns the table has now.
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
			table.getColumnModel().getColumn(i).setCellRenderer(renderer);
	}
}
