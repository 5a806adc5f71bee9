/*
 * Panel drawing a document structure's scopes as a tree table under a title label.
 * setDocumentStructure swaps in a new model built from the structure, or the empty model for null.
 * clear is that same call with null.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.models.index.ScopeTreeCellRenderer;
import com.renrevia.browser.models.index.ScopeTreeTableModel;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.swingx.SwingUtils;
import com.renrevia.swingx.sun.JTreeTable;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the scope tree (document, sections, sentences, phrases) of one document's structure.
 */
public class ScopeTreePanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	private final JTreeTable treeTable = new JTreeTable();

	/**
	 * A single space keeps the label's height when no document is shown.
	 */
	private final JLabel title = new JLabel(" ");

	public ScopeTreePanel() {
		super(new BorderLayout());
		treeTable.setModel(ScopeTreeTableModel.EMPTY_MODEL);
		treeTable.getTree().setCellRenderer(new ScopeTreeCellRenderer());
		add(title, BorderLayout.NORTH);
		add(SwingUtils.createScroller(treeTable), BorderLayout.CENTER);
	}

	/**
	 * Shows the structure of the document with the given unique id.
	 */
	public void setDocumentStructure(DocumentStructure structure, int uniqueId) {
		treeTable.setModel(structure == null ? ScopeTreeTableModel.EMPTY_MODEL : new ScopeTreeTableModel(structure));
		// The renderer is set again after each model change, as in the constructor.
		treeTable.getTree().setCellRenderer(new ScopeTreeCellRenderer());
		// With no structure the id is ignored and the title goes blank.
		title.setText(structure == null ? " " : "Document " + uniqueId);
		revalidate();
		repaint();
	}

	public void clear() {
		setDocumentStructure(null, -1);
	}
}
