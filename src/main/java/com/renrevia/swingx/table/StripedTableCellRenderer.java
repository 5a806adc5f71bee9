package com.renrevia.swingx.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sets background and foreground colors of cells depending on their row and selection state
 * <p>
 * It may be used to implement look of table with odd row shading
 * </p>
 */
public class StripedTableCellRenderer implements TableCellRenderer {
	/**
	 * Wrapped renderer; when null it is looked up from the table's defaults on each use.
	 */
	TableCellRenderer renderer;
	Color bgColorEven;
	Color fgColorEven;
	Color bgColorOdd;
	Color fgColorOdd;
	
	public StripedTableCellRenderer(TableCellRenderer renderer, Color bgColorEven, Color fgColorEven, Color bgColorOdd, Color fgColorOdd) {
		this.renderer = renderer;
		this.bgColorEven = bgColorEven;
		this.fgColorEven = fgColorEven;
		this.bgColorOdd = bgColorOdd;
		this.fgColorOdd = fgColorOdd;
	}	
	
	/**
	 * Colors are set only on cells that are neither selected nor focused, so the wrapped
	 * renderer's selection and focus look is kept.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		TableCellRenderer cellRenderer = renderer;
		if (cellRenderer == null) {
			// Looked up per call, so a shared instance follows each column's class default.
			cellRenderer = table.getDefaultRenderer(table.getColumnClass(column));
		}
		
		Component cell = cellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if (!isSelected && !hasFocus) {
			// Rows are striped by view index parity: row 0 even, row 1 odd, and so on. A null
			// color falls back to the table's own color.
			if ((row & 1) == 0) {
				cell.setBackground(bgColorEven != null ? bgColorEven : table.getBackground());
				cell.setForeground(fgColorEven != null ? fgColorEven : table.getForeground());
			}
			else {
				cell.setBackground(bgColorOdd != null ? bgColorOdd : table.getBackground());
				cell.setForeground(fgColorOdd != null ? fgColorOdd : table.getForeground());
			}
		}

		return cell;
	}
	
	public static void setColumnRenderer(JTable table, int columnIndex, Color bgColorEven, Color fgColorEven, Color bgColorOdd, Color fgColorOdd) {
		TableColumn tc =  table.getColumnModel().getColumn(columnIndex);

		tc.setCellRenderer(new StripedTableCellRenderer(tc.getCellRenderer(), bgColorEven, fgColorEven, bgColorOdd, fgColorOdd));
	}

	
	/**
	 * Columns with their own renderer are wrapped one by one; all columns without one share a
	 * single lazily created instance.
	 */
	public static void setTableRenderer(JTable table, Color bgColorEven, Color fgColorEven, Color bgColorOdd, Color fgColorOdd) {
		StripedTableCellRenderer tableRenderer = null;
		int columns = table.getColumnCount();

		for (int i=0; i<columns; i++) {
			TableColumn tc = table.getColumnModel().getColumn(i);
			TableCellRenderer cellRenderer = tc.getCellRenderer();

			if (cellRenderer != null) {
				tc.setCellRenderer(new StripedTableCellRenderer(cellRenderer, bgColorEven, fgColorEven, bgColorOdd, fgColorOdd));
			}
			else {
				if (tableRenderer == null) {
					tableRenderer = new StripedTableCellRenderer(null, bgColorEven, fgColorEven, bgColorOdd, fgColorOdd);
				}
				
				tc.setCellRenderer(tableRenderer);
			}
		}			
	}
}
