package com.renrevia.swingx.sun;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * A table model that passes every call on to another model. Subclasses (sorters, filters)
 * override the calls whose rows they remap; changes of the inner model are passed on to the
 * listeners of this one. It is a DefaultTableModel so that code handling DefaultTableModels
 * (e.g. comparing tables) also takes sorted tables; its own data vector stays empty.
 */
public class TableMap extends DefaultTableModel implements TableModelListener {

	protected TableModel model;

	public TableMap() {
	}

	public TableMap(TableModel model) {
		setModel(model);
	}

	public TableModel getModel() {
		return model;
	}

	public void setModel(TableModel model) {
		if (this.model != null)
			this.model.removeTableModelListener(this);
		this.model = model;
		if (model != null)
			model.addTableModelListener(this);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(row, column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, row, column);
	}

	public int getRowCount() {
		return (model == null) ? 0 : model.getRowCount();
	}

	public int getColumnCount() {
		return (model == null) ? 0 : model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(row, column);
	}

	public void tableChanged(TableModelEvent e) {
		fireTableChanged(e);
	}
}
