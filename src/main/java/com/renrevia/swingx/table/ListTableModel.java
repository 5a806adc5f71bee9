package com.renrevia.swingx.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Shows a list as a read-only table: one row per element. An element that is itself a List or
 * an array gives one column per item, any other element one column with its value.
 */
public class ListTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8100L;

	private final List rows = new ArrayList();

	private int columnCount = 1;

	public ListTableModel(List data) {
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				Object element = data.get(i);
				Object[] row;
				if (element instanceof List)
					row = ((List) element).toArray();
				else if (element instanceof Object[])
					row = (Object[]) element;
				else
					row = new Object[] { element };
				rows.add(row);
				columnCount = Math.max(columnCount, row.length);
			}
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnCount;
	}

	public String getColumnName(int column) {
		return columnCount == 1 ? "Value" : super.getColumnName(column);
	}

	public Object getValueAt(int row, int column) {
		Object[] values = (Object[]) rows.get(row);
		return column < values.length ? values[column] : null;
	}
}
