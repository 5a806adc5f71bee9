/*
 * Node whose detail panel is a table of document types.
 */
package com.renrevia.browser.nodes.content;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.BrowserUtils;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.models.content.DocumentTypesTableModel;

import javax.swing.JPanel;

public class DocumentTypesNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;

    public DocumentTypesNode()
    {
        super("Document Types", true, BrowserIcons.ENUM_ICON, BrowserIcons.ENUM_ICON, "Document Types");
    }

    public boolean hasDetailPanel()
    {
        return true;
    }

    public JPanel createDetailPanel()
    {
        // A new table model and renderer are created on each request; nothing is cached between
        // selections.
        return BrowserUtils.createPanel(new DocumentTypesTableModel(), new DocumentTypesTableModel.CellRenderer());
    }
}
