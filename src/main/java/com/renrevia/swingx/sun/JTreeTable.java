package com.renrevia.swingx.sun;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A table whose first column (the one of class TreeTableModel) is a tree: the tree draws that
 * column, one table row per visible tree row, and tree and table share one row selection.
 */
public class JTreeTable extends JTable {

	/** the tree that draws the tree column */
	protected TreeTableCellRenderer tree;

	protected boolean doubleClickEnabled = true;

	public JTreeTable() {
		super();
	}

	public JTreeTable(TreeTableModel treeTableModel) {
		super();
		setModel(treeTableModel);
	}

	/**
	 * Shows the given tree model: builds the tree for the tree column and an adapter that lets
	 * the table read the rows of the tree.
	 */
	public void setModel(TreeTableModel treeTableModel) {
		tree = new TreeTableCellRenderer(treeTableModel);
		tree.setToggleClickCount(doubleClickEnabled ? 2 : 0);

		super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

		// one selection for tree and table
		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));

		if (tree.getRowHeight() < 1)
			setRowHeight(18);
		else
			setRowHeight(tree.getRowHeight());
	}

	public JTree getTree() {
		return tree;
	}

	/**
	 * Whether a double click on a node of the tree column expands or collapses it.
	 */
	public void setDoubleClickEnabled(boolean enabled) {
		doubleClickEnabled = enabled;
		if (tree != null)
			tree.setToggleClickCount(enabled ? 2 : 0);
	}

	public boolean isDoubleClickEnabled() {
		return doubleClickEnabled;
	}

	/**
	 * Expands every node of the tree.
	 */
	public void expandAll() {
		if (tree == null)
			return;
		// the row count grows as rows are expanded
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
	}

	public void setTreeCellRenderer(TreeCellRenderer renderer) {
		if (tree != null)
			tree.setCellRenderer(renderer);
	}

	public void updateUI() {
		super.updateUI();
		if (tree != null)
			tree.updateUI();
		LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
	}

	/**
	 * The editor of the tree column is never really editing; keeps it from grabbing focus on
	 * a lead row change.
	 */
	public int getEditingRow() {
		return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
	}

	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (tree != null && tree.getRowHeight() != rowHeight)
			tree.setRowHeight(getRowHeight());
	}

	/**
	 * The tree that draws one row of the tree column at a time.
	 */
	public class TreeTableCellRenderer extends JTree implements TableCellRenderer {

		protected int visibleRow;

		public TreeTableCellRenderer(TreeModel model) {
			super(model);
		}

		public void updateUI() {
			super.updateUI();
			TreeCellRenderer tcr = getCellRenderer();
			if (tcr instanceof DefaultTreeCellRenderer) {
				DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
				dtcr.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
				dtcr.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
			}
		}

		public void setRowHeight(int rowHeight) {
			if (rowHeight > 0) {
				super.setRowHeight(rowHeight);
				if (JTreeTable.this.getRowHeight() != rowHeight)
					JTreeTable.this.setRowHeight(getRowHeight());
			}
		}

		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		public void paint(Graphics g) {
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			if (isSelected)
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getBackground());
			visibleRow = row;
			return this;
		}
	}

	/**
	 * Passes the mouse events of the tree column on to the tree, so nodes expand and collapse
	 * and are selected; it never starts editing.
	 */
	public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c) {
			return tree;
		}

		public Object getCellEditorValue() {
			return null;
		}

		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				for (int counter = getColumnCount() - 1; counter >= 0; counter--) {
					if (getColumnClass(counter) == TreeTableModel.class) {
						MouseEvent me = (MouseEvent) e;
						MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx()
								| (me.getModifiers() & InputEvent.BUTTON1_MASK), me.getX()
								- getCellRect(0, counter, true).x, me.getY(), me.getClickCount(), me.isPopupTrigger());
						tree.dispatchEvent(newME);
						break;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Keeps the tree's selection and the table's list selection the same.
	 */
	class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {

		protected boolean updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper() {
			super();
			getListSelectionModel().addListSelectionListener(createListSelectionListener());
		}

		ListSelectionModel getListSelectionModel() {
			return listSelectionModel;
		}

		public void resetRowSelection() {
			if (!updatingListSelectionModel) {
				updatingListSelectionModel = true;
				try {
					super.resetRowSelection();
				} finally {
					updatingListSelectionModel = false;
				}
			}
		}

		protected ListSelectionListener createListSelectionListener() {
			return new ListSelectionHandler();
		}

		protected void updateSelectedPathsFromSelectedRows() {
			if (!updatingListSelectionModel) {
				updatingListSelectionModel = true;
				try {
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();

					clearSelection();
					if (min != -1 && max != -1) {
						for (int counter = min; counter <= max; counter++) {
							if (listSelectionModel.isSelectedIndex(counter)) {
								TreePath selPath = tree.getPathForRow(counter);
								if (selPath != null)
									addSelectionPath(selPath);
							}
						}
					}
				} finally {
					updatingListSelectionModel = false;
				}
			}
		}

		class ListSelectionHandler implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent e) {
				updateSelectedPathsFromSelectedRows();
			}
		}
	}
}
