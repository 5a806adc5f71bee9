/*
 * Wraps a four-row DefaultTableModel of names and counts in a TableSorter and checks the sorted
 * view through getValueAt, along with the mapping between view rows and model rows. Sorting is by
 * column number and direction. Text is expected in order regardless of case, with null before any
 * name. Model changes reach the view: an immutable sorter keeps its order, a mutable one sorts
 * again, and added rows appear.
 */
package com.renrevia.swingx.sun;

import static org.junit.Assert.assertEquals;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableSorterTest {

	private static DefaultTableModel model() {
		// Rows in model order: pear 3, Apple 10, fig 2, null 7. The null name and the capital A
		// are there to test the text ordering.
		return new DefaultTableModel(new Object[][] { { "pear", Integer.valueOf(3) }, { "Apple", Integer.valueOf(10) },
				{ "fig", Integer.valueOf(2) }, { null, Integer.valueOf(7) } }, new Object[] { "name", "count" });
	}

	@Test
	public void sortsNumbersAscendingAndDescending() {
		TableSorter sorter = new TableSorter(model());
		sorter.sortByColumn(1, true);
		assertEquals(Integer.valueOf(2), sorter.getValueAt(0, 1));
		assertEquals(Integer.valueOf(10), sorter.getValueAt(3, 1));
		sorter.sortByColumn(1, false);
		assertEquals(Integer.valueOf(10), sorter.getValueAt(0, 1));
		// getModelIndex maps a view row to its model row, and getTableRow does the reverse. Sorted
		// descending, Apple (model row 1, count 10) sits at view row 0.
		assertEquals(1, sorter.getModelIndex(0));
		assertEquals(0, sorter.getTableRow(1));
		assertEquals(1, sorter.getLastSortedColumn());
		assertEquals(false, sorter.getAscending());
	}

	@Test
	public void sortsTextIgnoringCaseWithNullsFirst() {
		TableSorter sorter = new TableSorter(model());
		sorter.sortByColumn(0, true);
		assertEquals(null, sorter.getValueAt(0, 0));
		assertEquals("Apple", sorter.getValueAt(1, 0));
		assertEquals("fig", sorter.getValueAt(2, 0));
		assertEquals("pear", sorter.getValueAt(3, 0));
	}

	@Test
	public void immutableSorterKeepsOrderOnCellChangeMutableResorts() {
		DefaultTableModel model = model();
		TableSorter sorter = new TableSorter(model);
		sorter.setImmutable(true);
		sorter.sortByColumn(1, true);
		model.setValueAt(Integer.valueOf(1), 1, 1); // Apple: 10 -> 1, shown last
		assertEquals("Apple", sorter.getValueAt(3, 0));
		sorter.setImmutable(false);
		model.setValueAt(Integer.valueOf(0), 1, 1); // a change now sorts again: Apple first
		assertEquals("Apple", sorter.getValueAt(0, 0));
	}

	@Test
	public void addedRowsAreIndexedAndDefaultColumnOnlyWhenUnsorted() {
		DefaultTableModel model = model();
		TableSorter sorter = new TableSorter(model, true);
		// No column is sorted yet, so the default column takes effect at once: count 2 first.
		sorter.setDefaultSortColumn(1);
		assertEquals(Integer.valueOf(2), sorter.getValueAt(0, 1));
		model.addRow(new Object[] { "kiwi", Integer.valueOf(1) });
		assertEquals(5, sorter.getRowCount());
		// The added kiwi, with count 1, must land at view row 0, so the insert is sorted into
		// place by the default column.
		assertEquals("kiwi", sorter.getValueAt(0, 0));
		sorter.sortByColumn(0, true);
		// Column 0 has now been sorted explicitly, so the later default column does not replace
		// it.
		sorter.setDefaultSortColumn(1);
		assertEquals(0, sorter.getLastSortedColumn());
		sorter.sortByColumn(-1, true); // no column: order unchanged
		assertEquals(0, sorter.getLastSortedColumn());
	}
}
