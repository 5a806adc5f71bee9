package com.renrevia.workbench.dialog;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * A table header showing a tool tip for each column: the string at the column's model index.
 */
public class ToolTipTableHeader extends JTableHeader {

	private static final long serialVersionUID = 8100L;

	private List mToolTips;

	public ToolTipTableHeader(TableColumnModel pModel) {
		super(pModel);
		// registers the header with the tool tip manager
		setToolTipText("");
	}

	/**
	 * The tool tips, one per column of the model, in model order.
	 */
	public void setToolTipStrings(List pToolTips) {
		mToolTips = pToolTips;
	}

	public String getToolTipText(MouseEvent pEvent) {
		// Columns can be reordered in the view, so the view index is mapped to the model index
		// before looking up the tip.
		int viewColumn = columnModel.getColumnIndexAtX(pEvent.getX());
		if (viewColumn < 0 || mToolTips == null)
			return null;
		int column = columnModel.getColumn(viewColumn).getModelIndex();
		if (column < 0 || column >= mToolTips.size() || mToolTips.get(column) == null)
			return null;
		String tip = mToolTips.get(column).toString();
		// An empty tip returns null, so no tool tip is shown.
		return tip.length() == 0 ? null : tip;
	}
}
