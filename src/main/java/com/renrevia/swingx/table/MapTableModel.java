package com.renrevia.swingx.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Shows a map as a read-only table of two columns, Key and Value, one row per entry in the
 * map's iteration order. The entries are copied when the model is made.
 */
public class MapTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8100L;

	private static final String[] COLUMNS = { "Key", "Value" };

	private final List keys = new ArrayList();

	private final List values = new ArrayList();

	/**
	 * A null map gives a table with no rows. Keys and values go into two lists at the same index,
	 * so row i shows keys[i] beside values[i].
	 */
	public MapTableModel(Map data) {
		if (data != null) {
			for (Iterator i = data.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				keys.add(entry.getKey());
				values.add(entry.getValue());
			}
		}
	}

	public int getRowCount() {
		return keys.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	public Object getValueAt(int row, int column) {
		// Every column other than 0 is read as the Value column.
		return column == 0 ? keys.get(row) : values.get(row);
	}
}
