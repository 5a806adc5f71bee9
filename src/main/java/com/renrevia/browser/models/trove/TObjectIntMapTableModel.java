/*
 * Shows a Trove object-to-int hash map as a two-column Swing table. setMap takes the key array
 * once, and rows follow its order. Each value is looked up by its key object when its cell is
 * read.
 */
package com.renrevia.browser.models.trove;

import gnu.trove.TObjectIntHashMap;

import javax.swing.table.AbstractTableModel;

public class TObjectIntMapTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8100L;
	TObjectIntHashMap	map		= null;
	Object[]			keys	= null;

	public TObjectIntMapTableModel() {
		setMap(null);
	}

	public TObjectIntMapTableModel(TObjectIntHashMap map) {
		setMap(map);
	}

	public TObjectIntHashMap getMap() {
		return map;
	}

	public void setMap(TObjectIntHashMap map) {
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
	 * The key object is shown unchanged in column 0 and also used to look up its int, which is
	 * boxed as an Integer for column 1.
	 */
	public Object getValueAt(int row, int column) {
		Object key = keys[row];
		switch (column) {
			case 0:
				return key;
			case 1:
				return new Integer(map.get(key));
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
				return Object.class;
			case 1:
				return Integer.class;
			default:
				return Object.class;
		}
	}
}
