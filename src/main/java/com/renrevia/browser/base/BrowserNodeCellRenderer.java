/*
 * Draws each tree row by letting the default renderer set up the label, then overriding its icon,
 * text, enabled state and font from the node. Non-leaf rows first get the shared folder icons,
 * which a BrowserTreeNode's own icons replace when non-null. Font and enabled state are set on
 * every call for a BrowserTreeNode, so one row's bold or greyed look does not carry over to the
 * next row drawn with the same returned component.
 */
package com.renrevia.browser.base;

import com.renrevia.browser.BrowserIcons;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Manages rendering for tree cells.
 */

public class BrowserNodeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 8100L;

    /**
     * Overrides rendering in <code>DefaultTreeCellRenderer</code>.
     */

    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean sel,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {

        // Must run first: it sets the default text, icon and selection colours that the lines
        // below override.
        super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);

        // Ensure that folders have folder icons.

        if (!leaf) {
            setIcon(expanded ? BrowserIcons.FOLDER_OPEN_ICON :
                BrowserIcons.FOLDER_ICON);
        }

        if (value instanceof BrowserTreeNode) {

            BrowserTreeNode node = (BrowserTreeNode) value;

            if (node.getText() != null) {
                setText(node.getText());
            }

            if (expanded) {

                // getOpenIcon returns the closed icon when no open icon is set, so an expanded
                // node keeps its own icon instead of the folder one.
                if (node.getOpenIcon() != null) {
                    setIcon(node.getOpenIcon());
                }

            } else {

                if (node.getIcon() != null) {
                    setIcon(node.getIcon());
                }
            }

            // Goes by the actual child count, not the leaf flag: a childless node whose
            // hasDetailPanel returns false is drawn disabled, while any node with children is
            // enabled.
            if (node.getChildCount() == 0) {

                setEnabled(node.hasDetailPanel());
            } else {

                setEnabled(true);
            }

            // Deriving from the current font keeps its family and size and changes only the style.
            Font font = getFont();
            Font newFont = null;

            if (node.isHighlighted()) {

                newFont = font.deriveFont(Font.BOLD);

            } else {

                newFont = font.deriveFont(Font.PLAIN);
            }

            setFont(newFont);
        }

        return this;
    }
}
