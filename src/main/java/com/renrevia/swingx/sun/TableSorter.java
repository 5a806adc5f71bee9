package com.renrevia.swingx.sun;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sorts the rows of another table model by one column, without changing that model: the sorter
 * keeps an array of model row indexes in view order. A click on a column header sorts by that
 * column (shift-click sorts descending; a second click on the same column turns the order).
 * <p>
 * An immutable sorter keeps its order when the inner model reports a change (the model is read
 * only, only cell values are refreshed); a mutable one rebuilds its index and sorts again.
 */
public class TableSorter extends TableMap {

	/** model row of each view row */
	protected int[] indexes = new int[0];

	protected int lastSortedColumn = -1;

	protected boolean ascending = true;

	protected boolean immutable;

	/** column sorted by when no column has been chosen */
	protected int defaultSortColumn = -1;

	public TableSorter() {
	}

	public TableSorter(TableModel model) {
		setModel(model);
	}

	/**
	 * @param immutable see {@link #setImmutable(boolean)}
	 */
	public TableSorter(TableModel model, boolean immutable) {
		this.immutable = immutable;
		setModel(model);
	}

	public void setModel(TableModel model) {
		super.setModel(model);
		reallocateIndexes();
	}

	/**
	 * The number of rows the index covers; subclasses may sort over more rows than the model
	 * shows.
	 */
	protected int rowCount() {
		return (model == null) ? 0 : model.getRowCount();
	}

	public void setImmutable(boolean immutable) {
		this.immutable = immutable;
	}

	public boolean isImmutable() {
		return immutable;
	}

	/**
	 * Sorts by the given column ascending, unless a column is sorted already.
	 */
	public void setDefaultSortColumn(int column) {
		defaultSortColumn = column;
		if (lastSortedColumn < 0 && column >= 0)
			sortByColumn(column, true);
	}

	public int getLastSortedColumn() {
		return lastSortedColumn;
	}

	public boolean getAscending() {
		return ascending;
	}

	/**
	 * The model row shown at the given view row.
	 */
	public int getModelIndex(int viewRow) {
		checkModel();
		return indexes[viewRow];
	}

	/**
	 * The view row showing the given model row, or -1.
	 */
	public int getTableRow(int modelIndex) {
		checkModel();
		for (int i = 0; i < indexes.length; i++) {
			if (indexes[i] == modelIndex)
				return i;
		}
		return -1;
	}

	public int compareRowsByColumn(int row1, int row2, int column) {
		Object o1 = model.getValueAt(row1, column);
		Object o2 = model.getValueAt(row2, column);

		// nulls sort first
		if (o1 == null && o2 == null)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;

		if (o1 instanceof Number && o2 instanceof Number) {
			double d1 = ((Number) o1).doubleValue();
			double d2 = ((Number) o2).doubleValue();
			return (d1 < d2) ? -1 : ((d1 > d2) ? 1 : 0);
		}
		if (o1 instanceof Date && o2 instanceof Date)
			return ((Date) o1).compareTo((Date) o2);
		if (o1 instanceof Boolean && o2 instanceof Boolean) {
			boolean b1 = ((Boolean) o1).booleanValue();
			boolean b2 = ((Boolean) o2).booleanValue();
			return (b1 == b2) ? 0 : (b1 ? 1 : -1);
		}
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
			try {
				return ((Comparable) o1).compareTo(o2);
			} catch (ClassCastException e) {
				// compared as text below
			}
		}
		return o1.toString().compareToIgnoreCase(o2.toString());
	}

	public int compare(int row1, int row2) {
		int result = compareRowsByColumn(row1, row2, lastSortedColumn);
		if (result == 0)
			result = (row1 < row2) ? -1 : ((row1 > row2) ? 1 : 0);
		return ascending ? result : -result;
	}

	public void reallocateIndexes() {
		int rowCount = rowCount();
		indexes = new int[rowCount];
		for (int row = 0; row < rowCount; row++)
			indexes[row] = row;
	}

	public void tableChanged(TableModelEvent e) {
		if (!immutable || indexes.length != rowCount()) {
			reallocateIndexes();
			if (lastSortedColumn >= 0 && lastSortedColumn < getColumnCount())
				sort();
		}
		super.tableChanged(e);
	}

	public void checkModel() {
		if (indexes.length != rowCount()) {
			reallocateIndexes();
			if (lastSortedColumn >= 0 && lastSortedColumn < getColumnCount())
				sort();
		}
	}

	protected void sort() {
		checkModelSize();
		// a stable merge sort over the index array
		int[] from = indexes.clone();
		mergeSort(from, indexes, 0, indexes.length);
	}

	private void checkModelSize() {
		if (indexes.length != rowCount())
			reallocateIndexes();
	}

	private void mergeSort(int[] from, int[] to, int low, int high) {
		if (high - low < 2)
			return;
		int middle = (low + high) / 2;
		mergeSort(to, from, low, middle);
		mergeSort(to, from, middle, high);

		int p = low;
		int q = middle;
		for (int i = low; i < high; i++) {
			if (q >= high || (p < middle && compare(from[p], from[q]) <= 0))
				to[i] = from[p++];
			else
				to[i] = from[q++];
		}
	}

	public int getRowCount() {
		// indexes is null while DefaultTableModel's constructor runs
		return indexes == null ? 0 : Math.min(super.getRowCount(), indexes.length);
	}

	public Object getValueAt(int row, int column) {
		checkModel();
		return model.getValueAt(indexes[row], column);
	}

	public void setValueAt(Object value, int row, int column) {
		checkModel();
		model.setValueAt(value, indexes[row], column);
	}

	public boolean isCellEditable(int row, int column) {
		checkModel();
		return model.isCellEditable(indexes[row], column);
	}

	public void sortByColumn(int column) {
		sortByColumn(column, true);
	}

	/**
	 * Sorts by the column in the given order; a negative column leaves the order as it is.
	 */
	public void sortByColumn(int column, boolean ascending) {
		if (column < 0 || column >= getColumnCount())
			return;
		this.ascending = ascending;
		this.lastSortedColumn = column;
		sort();
		super.tableChanged(new TableModelEvent(this));
	}

	/**
	 * Sorts the table when a column header is clicked: shift-click sorts descending, a click on
	 * the column sorted last turns its order round.
	 */
	public void addMouseListenerToHeaderInTable(JTable table) {
		final TableSorter sorter = this;
		final JTable tableView = table;
		tableView.setColumnSelectionAllowed(false);
		MouseAdapter listMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (tableView.getModel() != sorter)
					return;
				TableColumnModel columnModel = tableView.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				if (viewColumn < 0)
					return;
				int column = tableView.convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 1 && column != -1) {
					boolean shift = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
					boolean order;
					if (shift)
						order = false;
					else if (column == lastSortedColumn)
						order = !ascending;
					else
						order = true;
					sorter.sortByColumn(column, order);
					tableView.getTableHeader().repaint();
				}
			}
		};
		JTableHeader th = tableView.getTableHeader();
		if (th != null)
			th.addMouseListener(listMouseListener);
	}
}
