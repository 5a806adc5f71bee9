package com.renrevia.browser.models.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLExpression;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the nodes of an IML query tree: an operator node (a compound expression) as its
 * operator, e.g. NEAR for IMLNear, a leaf as its IML text; a node bound to a variable shows
 * "=variable" after it.
 */
public class IMLQueryTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 8100L;

	/**
	 * The text shown for a node of the query tree.
	 */
	public static String label(Object node) {
		// Nodes that are not IML expressions, including null, show their String.valueOf text.
		if (!(node instanceof IMLExpression))
			return String.valueOf(node);
		IMLExpression expression = (IMLExpression) node;
		String text;
		if (expression instanceof IMLCompoundExpression) {
			String name = expression.getClass().getName();
			// The simple class name loses a leading "IML" and is upper-cased, e.g. IMLNear gives
			// NEAR. A class whose name does not start with IML keeps its whole simple name,
			// upper-cased.
			name = name.substring(name.lastIndexOf('.') + 1);
			text = (name.startsWith("IML") ? name.substring(3) : name).toUpperCase();
		} else {
			text = expression.toString();
		}
		Object variable = expression.getVariable();
		// An empty variable name is not shown.
		if (variable != null && variable.toString().length() > 0)
			text += " =" + variable;
		return text;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, label(value), sel, expanded, leaf, row, hasFocus);
		// Compound nodes get a folder icon that follows their expanded state; every other node
		// gets the evaluation icon.
		if (value instanceof IMLCompoundExpression)
			setIcon(expanded ? BrowserIcons.FOLDER_OPEN_ICON : BrowserIcons.FOLDER_ICON);
		else
			setIcon(BrowserIcons.EVAL_ICON);
		return this;
	}
}
