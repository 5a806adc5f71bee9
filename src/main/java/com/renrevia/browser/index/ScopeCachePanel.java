/*
 * Panel pairing a table of one collection's document structures with a ScopeTreePanel. Selecting a
 * row maps the view row through the sorter to the model row, reads the structure and the unique id
 * from the model, and passes both to the tree. Clearing the selection clears the tree.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.models.index.ScopeCacheTableModel;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.SwingUtils;
import com.renrevia.swingx.sun.TableSorter;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the document structures of one collection: a row per document above, and the scope
 * tree of the document chosen below.
 */
public class ScopeCachePanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	private final JTableEx table = new JTableEx();

	private final ScopeTreePanel scopeTree = new ScopeTreePanel();

	public ScopeCachePanel(int collectionId) {
		super(new BorderLayout());
		final ScopeCacheTableModel model = new ScopeCacheTableModel(collectionId);
		final TableSorter sorter = new TableSorter(model);
		table.setModel(sorter);
		table.setDefaultRenderer(Object.class, new ScopeCacheTableModel.CellRenderer());
		// Single selection, so getSelectedRow names the only row chosen.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while a selection is still being dragged, so the tree
				// is built once.
				if (e.getValueIsAdjusting())
					return;
				int row = table.getSelectedRow();
				if (row < 0) {
					scopeTree.clear();
					return;
				}
				// Once the table is sorted, the view row differs from the model row; view row 0
				// may be model row 7.
				int modelRow = sorter.getModelIndex(row);
				// column -1 of the model is the document's whole structure
				DocumentStructure structure = (DocumentStructure) model.getValueAt(modelRow, -1);
				// Column 0 holds the document's unique id as an Integer.
				Integer uniqueId = (Integer) model.getValueAt(modelRow, 0);
				scopeTree.setDocumentStructure(structure, uniqueId.intValue());
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, SwingUtils.createScroller(table), scopeTree);
		// The table and the tree share extra height equally.
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);
	}
}
