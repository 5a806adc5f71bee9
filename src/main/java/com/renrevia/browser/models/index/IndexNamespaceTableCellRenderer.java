package com.renrevia.browser.models.index;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the byte sizes of an index namespace's entries right aligned, with digit grouping and
 * a unit when large (e.g. "12,288 (12.0 KB)").
 */
public class IndexNamespaceTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 8100L;

	public IndexNamespaceTableCellRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * The text shown for a size in bytes.
	 */
	public static String format(long bytes) {
		String text = NumberFormat.getIntegerInstance().format(bytes);
		// Binary units, with MB checked first: 12288 gives "12,288 (12.0 KB)" and 3145728 gives
		// "3,145,728 (3.0 MB)". Below 1024 only the grouped number is shown. Grouping and the
		// decimal mark follow the default locale.
		if (bytes >= 1024L * 1024L)
			return text + " (" + String.format("%.1f MB", bytes / (1024.0 * 1024.0)) + ")";
		if (bytes >= 1024L)
			return text + " (" + String.format("%.1f KB", bytes / 1024.0) + ")";
		return text;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Values that are not numbers are passed through unchanged.
		Object shown = (value instanceof Number) ? format(((Number) value).longValue()) : value;
		return super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
	}
}
