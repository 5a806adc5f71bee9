package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Description : Node List item renderer
 */
public class NodeInfoListItemRenderer extends JLabel implements ListCellRenderer
{
    /**
     * Public default constructor
     */
    public NodeInfoListItemRenderer()
    {
        // Opacity is reset per cell, since unselected cells are drawn transparent.
        setOpaque(true);
    }

    /**
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(JList,
     *      Object, int, boolean, boolean)
     */
    public Component getListCellRendererComponent(
            JList pList, 
            Object pValue, 
            int pIndex, 
            boolean pSelected, 
            boolean pHasFocus)
    {
        // obtain the nodeinfo
        NodeInfoListItem nodeItem = (NodeInfoListItem) pValue;
        // getConcept may resolve and cache the concept, so rendering can change the node's stored
        // object.
        NodeInfo nodeInfo = nodeItem.getNodeInfo();
        
        // Display the item name
        ConceptData concept = nodeInfo.getConcept();
        setText(nodeItem.toString());
        
        // Assign the font/font color
        setFont(Kit.PLAIN_FONT_12); // normal font for both valid and invalid concepts
        
        if(pSelected)
        {
            setBackground(pList.getSelectionBackground());
            // Unresolved concepts keep yellow text even when selected, to stay marked as invalid.
            setForeground(concept != null ? pList.getSelectionForeground() : Color.yellow);
            setOpaque(true);
        }
        else
        {
            // With a null background and opaque off, the list's own background shows through
            // unselected cells.
            setBackground(null);
            setOpaque(false);
            
            // valid concepts are blue, invalid ones are yellow
            setForeground(concept != null ? Color.blue : Color.yellow); 
        }
        
        return this;
    }
}
