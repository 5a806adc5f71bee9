/*
 * Shows a Trove int-to-object hash map as a two-column Swing table. setMap takes the key array
 * once, and rows follow its order. The value column returns whatever object the map holds for the
 * row's key.
 */
package com.renrevia.browser.models.trove;

import gnu.trove.TIntObjectHashMap;

import javax.swing.table.AbstractTableModel;

public class TIntObjectMapTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8100L;
	TIntObjectHashMap	map		= null;
	int[]				keys	= null;

	public TIntObjectMapTableModel() {
		setMap(null);
	}

	public TIntObjectMapTableModel(TIntObjectHashMap map) {
		setMap(map);
	}

	public TIntObjectHashMap getMap() {
		return map;
	}

	public void setMap(TIntObjectHashMap map) {
		this.map = map;
		if (map == null)
			keys = null;
		else
			keys = map.keys();

	}

	public int getRowCount() {
		if (map == null) {
			return 0;
		}
		else {
			return keys.length;
		}
	}

	public int getColumnCount() {
		return 2;
	}

	/**
	 * A table asks only for rows below getRowCount, which is zero while no map is set, so with no
	 * map no cell is read.
	 */
	public Object getValueAt(int row, int column) {
		int key = keys[row];
		switch (column) {
			case 0:
				return new Integer(key);
			case 1:
				// The stored object is returned as it is, with no boxing, which is why the value
				// column's class is Object.
				return map.get(key);
			default:
				return null;
		}
	}

	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return "Key";
			case 1:
				return "Value";
			default:
				return "Unknown";
		}
	}

	public Class getColumnClass(int column) {
		switch (column) {
			case 0:
				return Integer.class;
			case 1:
				return Object.class;
			default:
				return Object.class;
		}
	}
}
