package com.renrevia.swingx;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.swingx.table.TableUtils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A JTable that sorts by a column when its header is clicked, whenever its model is a
 * TableSorter (a second click on the same column turns the order round), and shows the full
 * text of a cell as its tool tip.
 */
public class JTableEx extends JTable {

	private static final long serialVersionUID = 8100L;

	public JTableEx() {
		super();
		installHeaderSorting();
	}

	public JTableEx(TableModel model) {
		super(model);
		installHeaderSorting();
	}

	private void installHeaderSorting() {
		JTableHeader header = getTableHeader();
		if (header == null)
			return;
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableModel model = getModel();
				if (!(model instanceof TableSorter) || e.getClickCount() != 1)
					return;
				int viewColumn = getColumnModel().getColumnIndexAtX(e.getX());
				if (viewColumn < 0)
					return;
				TableSorter sorter = (TableSorter) model;
				int column = convertColumnIndexToModel(viewColumn);
				boolean ascending = column == sorter.getLastSortedColumn() ? !sorter.getAscending() : true;
				sorter.sortByColumn(column, ascending);
				getTableHeader().repaint();
			}
		});
	}

	/**
	 * Sets the preferred width of a column of the view; a column the table does not have is
	 * ignored.
	 */
	public void setColumnWidth(int column, int width) {
		TableUtils.setColumnWidth(this, column, width);
	}

	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (c instanceof JComponent) {
			Object value = getValueAt(row, column);
			((JComponent) c).setToolTipText(value == null ? null : value.toString());
		}
		return c;
	}
}
