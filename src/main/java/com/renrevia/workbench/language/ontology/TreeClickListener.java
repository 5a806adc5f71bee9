/*
 * Mouse listener for a ConceptTree that opens a ConceptFrame for the selected node's concept. A
 * double click on a selected leaf opens it directly. A popup trigger on press or release shows a
 * one-item menu whose action does the same. Both paths read the tree's current selection, not the
 * point under the pointer, and report exceptions through Kit.handleProgramException.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;

public class TreeClickListener extends MouseAdapter {

    ConceptTree mTree;
    JInternalFrame mParent;

    public TreeClickListener(ConceptTree pTree) {
        mTree = pTree;
        mParent = mTree.parent;
    }

    /**
     * pEvent is not used here. The concept comes from the NodeInfo stored as the selected node's
     * user object, and nothing happens when no node is selected.
     */
    private void showConcept(MouseEvent pEvent) throws Exception {
        ConceptNode selected_node = getSelectedNode();
        if (selected_node != null) {
            ConceptData concept = ((NodeInfo) selected_node.getUserObject()).getConcept();
            ConceptFrame.createFrame(concept);
        }
    }

    public void mouseClicked(MouseEvent pEvent) {
        if (pEvent.getClickCount() == 2 && getSelectedNode() != null) {
            // Double-clicking a branch node opens no frame here unless the event is also a popup
            // trigger.
            if (getSelectedNode().isLeaf() || pEvent.isPopupTrigger()) {
                try {
                    showConcept(pEvent);
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        }
    }

    /**
     * Popup triggers arrive on press on some platforms and on release on others, so both events
     * are checked.
     */
    public void mousePressed(MouseEvent pEvent) {
        doPopupMenu(pEvent);
    }

    public void mouseReleased(MouseEvent pEvent) {
        doPopupMenu(pEvent);
    }

    public void doPopupMenu(final MouseEvent pEvent) {
        if (pEvent.isPopupTrigger() && getSelectedNode() != null) {
            // A popup trigger on a second click shows no menu.
            if (pEvent.getClickCount() == 2) {
                return;
            }

            JPopupMenu popup = new JPopupMenu();

            Action displayAction = new AbstractAction(Resources.get("CONCEPT_MENU_DISPLAY"), GUIKit.icon("FIND_SMALL")) {

                public void actionPerformed(ActionEvent actionEvent) {
                    try {
                        showConcept(pEvent);
                    } catch (Exception ex) {
                        Kit.handleProgramException(ex);
                    }
                }
            };
            popup.add(displayAction);

            // The menu appears 10 pixels right of and below the pointer, in the clicked
            // component's coordinates.
            popup.show(pEvent.getComponent(), pEvent.getX() + 10, pEvent.getY() + 10);
        }
    }

    public ConceptNode getSelectedNode() {
        // Returns null when nothing is selected. Otherwise the last path element is cast to
        // ConceptNode, so the tree's nodes must be ConceptNodes.
        if (mTree.getSelectionPath() == null) {
            return null;
        }

        return (ConceptNode) mTree.getSelectionPath().getLastPathComponent();
    }
}
