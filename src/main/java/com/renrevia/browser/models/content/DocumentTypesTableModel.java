/*
 * Read-only table model over the DocumentType instances that IQEnum returns when the model is
 * built. Each row reads its values from one type on demand, and getColumnClass tells the table
 * which columns hold ids, flags and text. The nested CellRenderer draws flag values as Yes or No.
 */
package com.renrevia.browser.models.content;

import com.renrevia.content.DocumentType;
import com.renrevia.util.IQEnum;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The document types registered in this process, one row each: id, name, whether binary,
 * their facet settings and the types they stand for.
 */
public class DocumentTypesTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8100L;

	/**
	 * The column order here matches the cases of getColumnClass and getValueAt; changing one means
	 * changing all three.
	 */
	private static final String[] COLUMNS = { "Id", "Name", "Binary", "Facet Enabled", "Create Facet",
			"Facet Description", "Associated Types" };

	private final List types;

	public DocumentTypesTableModel() {
		types = IQEnum.getInstances(DocumentType.class);
	}

	public int getRowCount() {
		return types.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	/**
	 * Column 0 is numeric, columns 2 to 4 are flags, and the others are text.
	 */
	public Class getColumnClass(int column) {
		switch (column) {
		case 0:
			return Integer.class;
		case 2:
		case 3:
		case 4:
			return Boolean.class;
		default:
			return String.class;
		}
	}

	/**
	 * Any column past 6 yields null.
	 */
	public Object getValueAt(int row, int column) {
		DocumentType type = (DocumentType) types.get(row);
		switch (column) {
		case 0:
			return Integer.valueOf(type.getId());
		case 1:
			return type.getName();
		case 2:
			return Boolean.valueOf(type.isBinary());
		case 3:
			return Boolean.valueOf(type.isFacetEnabled());
		case 4:
			return Boolean.valueOf(type.isCreateFacet());
		case 5:
			return type.getFacetDescription();
		case 6: {
			StringBuffer sb = new StringBuffer();
			// The associated types are joined with a comma and a space, so two types give A, B; a
			// null list gives an empty string.
			List associated = type.getDocumentTypesAssociated();
			if (associated != null) {
				for (Iterator i = associated.iterator(); i.hasNext();) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(i.next());
				}
			}
			return sb.toString();
		}
		default:
			return null;
		}
	}

	/**
	 * Shows the flags as Yes or No, centred.
	 */
	public static class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 8100L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Booleans become Yes or No before the superclass sets the text; other values pass
			// through unchanged.
			Object shown = (value instanceof Boolean) ? (((Boolean) value).booleanValue() ? "Yes" : "No") : value;
			super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
			// Alignment follows the original value, so flags and numbers are centred and text is
			// left aligned.
			setHorizontalAlignment(value instanceof Boolean || value instanceof Number ? SwingConstants.CENTER
					: SwingConstants.LEFT);
			return this;
		}
	}
}
