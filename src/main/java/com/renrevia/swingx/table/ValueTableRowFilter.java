/*
 * Keeps or drops a row by comparing one column's cell with a fixed value using equals. The accept
 * flag chooses whether matching rows are kept or dropped.
 */
package com.renrevia.swingx.table;

import com.renrevia.util.IQEnum;

import java.io.Serializable;

import javax.swing.table.TableModel;

public class ValueTableRowFilter implements TableRowFilter, Serializable {
	private static final long serialVersionUID = 8100L;
	private int column;
	private String columnName;
	private Object value;
	private boolean accept;

	public ValueTableRowFilter(int column, String columnName, Object value, boolean accept) {
		this.column = column;
		this.columnName = columnName;
		this.value = value;
		this.accept = accept;
	}

	public boolean accept(int row, TableModel model) {
		Object rowValue = model.getValueAt(row, column);
		boolean eq = rowValue.equals(value);
		// With accept false the result is inverted, so equal cells are rejected and all others
		// kept.
		return accept ? eq : !eq;
	}

	public String toString() {
		String v;
		if (value instanceof IQEnum)
			v = ((IQEnum)value).getName();
		else
			v = value.toString();
		// columnName appears only in this text, never in matching.
		return "(equal (column \"" + columnName + "\") " + v + ")";
	}
}
