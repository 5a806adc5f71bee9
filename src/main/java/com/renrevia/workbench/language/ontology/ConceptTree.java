package com.renrevia.workbench.language.ontology;

import javax.swing.JInternalFrame;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of concepts (a ConceptTreeModel) inside a concept tree frame; a double click on a
 * leaf, or the popup menu, opens the concept (TreeClickListener).
 */
public class ConceptTree extends JTree
{
    /** the frame the tree is shown in */
    JInternalFrame parent;

    public ConceptTree(JInternalFrame pParent, ConceptTreeModel pModel)
    {
        super(pModel);
        parent = pParent;
        // Single selection, so resetModels has only one path to restore.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setRootVisible(true);
    }

    public JInternalFrame getParentFrame()
    {
        return parent;
    }

    /**
     * Builds the tree's model again from the same root and leaf setting, so concepts changed
     * since are shown as they are now; the selected path is kept when it still exists.
     */
    public void resetModels() throws Exception
    {
        TreeModel model = getModel();
        // Only a ConceptTreeModel can be rebuilt; any other model is left as it is.
        if (!(model instanceof ConceptTreeModel))
            return;
        ConceptTreeModel old = (ConceptTreeModel) model;
        TreePath selected = getSelectionPath();
        // The upward path is kept if the old model had one; otherwise the old root becomes a
        // one-node path.
        ConceptTreeModel fresh = (old.getUpwardPath() != null)
                ? new ConceptTreeModel(old.getUpwardPath(), old.getShowLeaves())
                : new ConceptTreeModel(new TreePath(old.getRoot()), old.getShowLeaves());
        setModel(fresh);
        if (selected != null)
        {
            Object last = selected.getLastPathComponent();
            if (last instanceof ConceptNode)
            {
                // The old nodes belong to the old model, so the concept is found again by its node
                // text; the selection is dropped when it is no longer there.
                TreePath path = fresh.getPathForConcept(last.toString());
                if (path != null)
                    setSelectionPath(path);
            }
        }
    }
}
