/*
 * Draws scope tree nodes with the default tree look, then swaps the icon for one that matches the
 * node's scope type. The type comes from the tree's model, which must be a ScopeTreeTableModel or
 * the cast fails. A null type keeps the default icon, and so does any type outside the five that
 * are checked.
 */
package com.renrevia.browser.models.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.retrieve.index.ScopeType;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders scopes with icons suitable to their hierachy. 
 */

public class ScopeTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 8100L;

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{
		// The super call sets the text, colours and default icon, so the setIcon calls below must
		// come after it to override the icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		ScopeTreeTableModel model = (ScopeTreeTableModel)tree.getModel();

		ScopeType type = model.getScopeType(value);
		if (type != null) {
			if (type.equals(ScopeType.DOCUMENT))
				setIcon(BrowserIcons.SCOPE_DOCUMENT_ICON);
			else if (type.equals(ScopeType.SECTION))
				setIcon(BrowserIcons.SCOPE_SECTION_ICON);
			else if (type.equals(ScopeType.SENTENCE))
				setIcon(BrowserIcons.SCOPE_SENTENCE_ICON);
			else if (type.equals(ScopeType.PHRASE))
				setIcon(BrowserIcons.SCOPE_PHRASE_ICON);
			else if (type.equals(ScopeType.RAW))
				setIcon(BrowserIcons.SCOPE_RAW_ICON);		
		}
		return this;
	}

}
