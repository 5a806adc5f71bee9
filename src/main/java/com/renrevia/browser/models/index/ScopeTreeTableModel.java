/*
 * Tree-table model over a DocumentStructure in which each node is an Integer scope index and the
 * root is scope 0. Each method repositions one shared finder with reset before reading a scope, so
 * the finder's position after any call is whatever scope was read last. Children are found by
 * scanning forward from parent+1 and stopping at the first scope that starts after the parent's
 * end. With no structure set, counts are 0, getChild returns null, isLeaf returns false and
 * getValueAt returns null. The model keeps no listeners and fires no events.
 */
package com.renrevia.browser.models.index;

import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.swingx.sun.TreeTableModel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class ScopeTreeTableModel implements TreeTableModel {
	/**
	 * Shared instance with no structure, for views that have nothing to show.
	 */
	public static final ScopeTreeTableModel EMPTY_MODEL = new ScopeTreeTableModel();
	
	DocumentStructure ds = null;
	DocumentStructureFinder finder = null;
	
	public ScopeTreeTableModel() {
		setDocumentStructure(null);
	}
	
	public ScopeTreeTableModel(DocumentStructure ds) {
		setDocumentStructure(ds);
	}
	
	public void setDocumentStructure(DocumentStructure ds) {
		this.ds = ds;
		if (ds != null) {
			// The finder comes from the new structure, so every later lookup reads this structure.
			finder = ds.finder();
		} else {
			finder = null;
		}
	}
	
	public DocumentStructure getDocumentStructure() {
		return ds;
	}

	/**
	 * Returns the index-th scope whose parentId is the parent. Example: if scopes 1 and 3 have
	 * parent 0 and scope 2 has parent 1, then getChild(0, 1) skips scope 2 and returns 3. The
	 * early exit is only correct when scopes are stored in start order, with descendants following
	 * their parent.
	 */
	public Object getChild(Object parent, int index) {
		int idx = ((Integer)parent).intValue();
		if (finder != null) {
			finder.reset(idx);
			int end = finder.end();
			int count = 0;
			for (int i = idx+1; i < ds.totalCount(); i++) {
				finder.reset(i);
				// The test is strict, so a scope that starts exactly at the parent's end is still
				// checked.
				if (finder.start() > end) { // no more children
					return null;
				} 
				if (finder.parentId() == idx) {
					if (count == index)
						return new Integer(i);
					count++;
				}
			}
			return null;
		} else 
			return null;
	}

	/**
	 * Uses the same scan as getChild, so its count matches the indexes getChild accepts. In the
	 * example above it returns 2 for scope 0.
	 */
	public int getChildCount(Object parent) {
		int idx = ((Integer)parent).intValue();
		int count = 0;
		if (finder != null) {
			finder.reset(idx);
			int end = finder.end();
			for (int i = idx+1; i < ds.totalCount(); i++) {
				finder.reset(i);
				if (finder.start() > end) // no more children
					return count;
				if (finder.parentId() == idx)// is a child
					count++;
			}
			return count;
		} else 
			return count;	
	}

	/**
	 * Returns the position that getChild would use, or -1 if the child is not found under this
	 * parent. In the example, getIndexOfChild(0, 3) returns 1.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		int idx = ((Integer)parent).intValue();
		int childIdx = ((Integer)child).intValue();
		int count = 0;
		if (finder != null) {
			finder.reset(idx);
			int end = finder.end();
			for (int i = idx+1; i < ds.totalCount(); i++) {
				finder.reset(i);
				if (finder.start() > end) // no more children
					return -1;
				if (finder.parentId() == idx) {
					if (i == childIdx)
						return count;
					count++;
				}
			}
			return -1;
		} else 
			return -1;
	}

	public Object getRoot() {
		return new Integer(0);
	}

	/**
	 * Only sentence scopes are leaves, so the tree does not offer to expand below a sentence.
	 */
	public boolean isLeaf(Object node) {
		int idx = ((Integer)node).intValue();
		if (finder != null) {
			finder.reset(idx);
			return finder.isSentence();
		}
		return false;
	}

	public void addTreeModelListener(TreeModelListener l) {
		
	}

	public void removeTreeModelListener(TreeModelListener l) {
		
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		
	}

	public int getColumnCount() {
		return 5;
	}
	
	public ScopeType getScopeType(Object node) {
		int idx = ((Integer)node).intValue();
		if (finder != null) {
			finder.reset(idx);
			return finder.getScopeType();
		}
		return null;
	}

	public String getColumnName(int column) {
		switch (column) {
		case 0: 
			return "Scope Id";
		case 1:
			return "Type";
		case 2: 
			return "Begin";
		case 3:
			return "End";
		case 4:
			return "Is/Has Title?";
		default:
			return "Unknown";
		}	
	
	}
	
	public Class getColumnClass(int column) {
		switch (column) {
		case 0:
			return TreeTableModel.class;
		case 1:
			return String.class;
		case 2:
			return Integer.class;
		case 3:
			return Integer.class;
		case 4:
			return Boolean.class;
		default:
			return Object.class;
		}	
	}


	/**
	 * Column 0 is the tree column and shows the type name, the same as column 1. Column -1 returns
	 * the raw index.
	 */
	public Object getValueAt(Object node, int column) {
		int idx = ((Integer)node).intValue();
		if (finder != null) {
			finder.reset(idx);
			switch (column) {
				case -1:
					return new Integer(idx);
				case 0:
					return finder.getScopeType().getName();
				case 1:
					return finder.getScopeType().getName();
				case 2:
					return new Integer(finder.start());
				case 3:
					return new Integer(finder.end());
				// A sentence reports whether it is a title. Any other scope reports whether it has
				// a section title.
				case 4: 
					if (finder.isSentence()) {
						return finder.isTitle();
					} else {
						return finder.hasSectionTitle();
					}
				default:
					return "";
			}
		} else {
			return null;
		}
		
		
	}

	/**
	 * Only the tree column reports itself editable. setValueAt ignores every value, so no cell can
	 * change.
	 */
	public boolean isCellEditable(Object node, int column) {
		return getColumnClass(column) == TreeTableModel.class;
	}

	public void setValueAt(Object aValue, Object node, int column) {
		
	}

}
