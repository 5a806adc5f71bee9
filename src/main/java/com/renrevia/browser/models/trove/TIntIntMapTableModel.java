/*
 * Shows a Trove int-to-int hash map as a two-column Swing table, with both the key and the value
 * boxed as Integer. setMap takes the key array once, and rows follow its order. Values are looked
 * up in the map each time a cell is read.
 */
package com.renrevia.browser.models.trove;

import gnu.trove.TIntIntHashMap;

import javax.swing.table.AbstractTableModel;

public class TIntIntMapTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8100L;
	TIntIntHashMap	map		= null;
	int[]			keys	= null;

	public TIntIntMapTableModel() {
		setMap (null);
	}

	public TIntIntMapTableModel(TIntIntHashMap map) {
		setMap (map);
	}

	public TIntIntHashMap getMap() {
		return map;
	}

	/**
	 * Rows come from the key array taken here rather than from the map itself, so call this again
	 * after the map changes. A null map gives zero rows.
	 */
	public void setMap(TIntIntHashMap map) {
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

	public Object getValueAt(int row, int column) {
		int key=keys[row];
		switch (column) {
			case 0:
				return new Integer(key);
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
				return Integer.class;
			case 1:
				return Integer.class;
			default:
				return Object.class;
		}
	}
}
