package com.renrevia.workbench.language.ontology;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.util.StringKit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing tree model over the concept hierarchy. The root is either a synthetic node with a null
 * user object whose children are the configured root concepts, or an existing node taken from an
 * upward path. Children of concept nodes are computed on demand from getHasTypes rather than
 * stored in the node.
 */
public class ConceptTreeModel implements TreeModel
{
    private ConceptNode mRoot;
    private TreePath mUpwardPath;
    private boolean mShowLeaves = true;
    // cache of the sorted child ConceptNodes, keyed by parent ConceptData
    private Map mChildNodesMap = new HashMap();

    /**
     * Constructor for a subtree built on an "upward" path within an existing
     * ConceptTree.  The last component of the path becomes the root of this
     * model; no roots are read from the workbench.concept-tree-roots config
     * settings.
     * @param pUpwardPath        TreePath whose last component is used as the
     *                           root ConceptNode of the new model.
     * @param pShowLeaves        boolean to indicate if leaf concepts should be
     *                           shown in the tree.
     */
    public ConceptTreeModel(TreePath pUpwardPath, boolean pShowLeaves)
    {
        mUpwardPath = pUpwardPath;
        mRoot = (ConceptNode) mUpwardPath.getLastPathComponent();
        mShowLeaves = pShowLeaves;
    }


    /**
     * Primary constructor.
     * @param pConceptName      String naming a ConceptData which is added as
     *                          an extra root of the ConceptTree, unless it is
     *                          already one of the workbench.concept-tree-roots
     *                          entries.
     * @param pShowLeaves       boolean, when true, means to include all possible
     *                          entries/children from a given parent.
     * @param pIgnoreNoRoots    boolean, when true, means not to display a "missing
     *                          root configuration" message when no roots are found.
     */
    public ConceptTreeModel(String pConceptName, boolean pShowLeaves,
                            boolean pIgnoreNoRoots)
      throws OntologyException
    {
        mShowLeaves = pShowLeaves;
        // The null user object marks the synthetic root; getChild, getChildCount and
        // getIndexOfChild all test for it and fall back to the node's own stored children.
        mRoot = new ConceptNode(null);


        List rootConceptMaps  = null;
        List rootConceptNames = null;
        try
        {
            // Each config entry is expected to be a Map with a "concept-name" key; entries without
            // that key are skipped. A ClassCastException from a malformed entry is not caught
            // here.
            rootConceptMaps = (List) Execution.context().config().get(new Key("workbench.concept-tree-roots"));
            if (rootConceptMaps != null)
            {
                // create a list of the actual root concept names
                rootConceptNames = new ArrayList();
                for (int i = 0; i < rootConceptMaps.size(); i++)
                {
                    final Map rootConcept = (Map) rootConceptMaps.get(i);
                    final String conceptName = (String) rootConcept.get("concept-name");
                    if (conceptName != null)
                        rootConceptNames.add(conceptName);
                }
            }
        }
        catch (ConfigException ex)
        {
            // A config failure leaves rootConceptNames null, so only pConceptName, if given,
            // becomes a root.
            Kit.handleProgramException(ex);
        }
        // add the requested concept name as a root as well, if not already there
        if (pConceptName != null)
        {
            if (rootConceptNames == null)
                rootConceptNames = new ArrayList();
            // contains() uses String equality, so a name differing only in case is added as a
            // second root.
            if (!rootConceptNames.contains(pConceptName))
                rootConceptNames.add(pConceptName);
        }


        if ((rootConceptNames != null) && (rootConceptNames.size() != 0))
        {
            // Each root is looked up on its own, so one failing or unknown name drops only that
            // root. Unknown names, where the lookup returns null, are skipped silently.
            for (int i = 0; i < rootConceptNames.size(); i++)
                try
                {
                    final String rootName = (String) rootConceptNames.get(i);
                    final ConceptData concept = OntologyKit.getConceptByName(rootName);
                    if (concept != null)
                        mRoot.add(new ConceptNode(new NodeInfo(concept)));
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
        }
        else
        if (!pIgnoreNoRoots)
        {
            // The warning shows only when there are no names at all, not when every named concept
            // failed to resolve.
            JOptionPane.showMessageDialog(null,
                                          Resources.get("MISSING_CONCEPTTREE_ROOTS"),
                                          Resources.get("CONFIGURATION_PROBLEM"),
                                          JOptionPane.WARNING_MESSAGE);
        }
    }


    /**
     * From TreeModel interface.
     * Listeners are not kept by this model.
     */
    public void addTreeModelListener(TreeModelListener l)
    { }


    /**
     * From TreeModel interface.
     */
    public Object getChild(Object pParent, int pIndex)
    {
        final ConceptNode parentNode = (ConceptNode) pParent;
        if (parentNode.getUserObject() == null)
            return parentNode.getChildAt(pIndex);

        ConceptNode childConcept = null;
        try
        {
            // The index is into the same sorted list getIndexOfChild searches, so the two stay
            // consistent. An index past the end yields null rather than an exception.
            final ConceptData parentConcept = ((NodeInfo) parentNode.getUserObject()).getConcept();
            if (parentConcept != null)
            {
                final List sortedChildNodes = getSortedChildren(parentConcept);
                if (pIndex < sortedChildNodes.size())
                    childConcept = (ConceptNode) sortedChildNodes.get(pIndex);
            }
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }

        return childConcept;
    }


    /**
     * From TreeModel interface.
     */
    public int getChildCount(Object pParent)
    {
        // This count is taken from getHasTypes directly and not from the cached list. It can
        // therefore differ from the cached size if the has-types change after caching.
        int childCount = 0;
        final ConceptNode parentNode = (ConceptNode) pParent;

        if (parentNode != null)
        {
            if (parentNode.getUserObject() == null)
                return parentNode.getChildCount();

            try
            {
                final ConceptData concept = ((NodeInfo) parentNode.getUserObject()).getConcept();
                if (concept != null)
                {
                    final Collection children = concept.getHasTypes();
                    if (children != null)
                    {
                        childCount = children.size();

                        // a child that cannot be resolved is not counted, as
                        // getSortedChildren leaves it out; if we don't show
                        // leaf nodes, we count only those that are not leaves
                        final Iterator i = children.iterator();
                        while (i.hasNext())
                        {
                            final ConceptData child = getNextConcept(i);
                            if ((child == null) ||
                                (!mShowLeaves && isLeafConcept(child)))
                                childCount--;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        return childCount;
    }


    /**
     * From TreeModel interface.
     */
    public int getIndexOfChild(Object pParent, Object pChildNode)
    {
        final ConceptNode parentNode = (ConceptNode) pParent;
        if (parentNode.getUserObject() == null)
            return parentNode.getIndex((ConceptNode) pChildNode);

        int childIndex = 0;
        try
        {
            final ConceptData parentConcept = ((NodeInfo) parentNode.getUserObject()).getConcept();
            final List sortedChildNodes = getSortedChildren(parentConcept);
            // indexOf relies on ConceptNode.equals; -1 is returned when the node is not in the
            // cached list.
            childIndex = sortedChildNodes.indexOf(pChildNode);
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }

        return childIndex;
    }


    /**
     * From TreeModel interface.
     */
    public Object getRoot()
    {
        return mRoot;
    }


    /**
     * From TreeModel interface.
     */
    public boolean isLeaf(Object pNode)
    {
        // With leaves hidden every node reports as non-leaf, so the tree shows an expand handle
        // even on nodes whose visible child count is zero.
        return (mShowLeaves) ? getChildCount(pNode) == 0 : false;
    }


    /**
     * From TreeModel interface.
     */
    public void removeTreeModelListener(TreeModelListener l)
    { }


    /**
     * From TreeModel interface.
     * Not implemented.
     */
    public void valueForPathChanged(TreePath pPath, Object pNewValue)
    { }


    public boolean getShowLeaves()
    {
        return mShowLeaves;
    }


    public TreePath getUpwardPath()
    {
        return mUpwardPath;
    }


    public TreePath addRootConcept(String pConceptName)
    {
        // An existing root of the same name is reused, so repeated calls do not add duplicates. A
        // null is returned when the name cannot be resolved.
        TreePath treePath = getPathForConcept(pConceptName);
        if (treePath == null)
        {
            try
            {
                final ConceptData concept = OntologyKit.getConceptByName(pConceptName);
                if (concept != null)
                {
                    final ConceptNode node = new ConceptNode(new NodeInfo(concept));
                    // No listeners are kept, so a tree already showing this model is not told
                    // about the new root.
                    mRoot.add(node);
                    treePath = new TreePath(node.getPath());
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        return treePath;
    }


    private List getSortedChildren(ConceptData pConcept)
    {
        // The cache is keyed by ConceptData, so hits depend on its equals/hashCode and on
        // getConceptByName returning equal objects.
        List sortedChildNodes = (List) mChildNodesMap.get(pConcept);
        if (sortedChildNodes == null)
        {
            sortedChildNodes = new ArrayList();
            try
            {
                final Collection children = pConcept.getHasTypes();
                for (Iterator i = children.iterator(); i.hasNext();)
                {
                    final ConceptData child = getNextConcept(i);
                    if (child != null)
                    {
                        if (mShowLeaves  ||
                           !isLeafConcept(child))
                        {
                            sortedChildNodes.add(new ConceptNode(new NodeInfo(child)));
                        }
                    }
                }
                // The list is cached only when built without error. After a failure a partial list
                // is returned uncached and rebuilt on the next call.
                StringKit.sortIgnoringCase(sortedChildNodes);
                mChildNodesMap.put(pConcept, sortedChildNodes);
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        return sortedChildNodes;
    }


    private ConceptData getNextConcept(Iterator pIter)
    {
        ConceptData concept = null;

        // Has-type entries may be ConceptData objects or concept names. Names are resolved by
        // lookup, and any other type yields null.
        final Object conceptObj = pIter.next();
        if (conceptObj instanceof ConceptData)
            concept = (ConceptData) conceptObj;
        else
        if (conceptObj instanceof String)
            try
            {
                concept = OntologyKit.getConceptByName((String) conceptObj);
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }

        return concept;
    }


    private boolean isLeafConcept(ConceptData pConcept)
    {
        boolean isLeaf = true;
        // A null concept counts as a leaf.
        if (pConcept != null)
        {
            try
            {
                final Collection childsChildren = pConcept.getHasTypes();
                if ((childsChildren != null) &&
                    (childsChildren.size() > 0))
                    isLeaf = false;
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
 
        return isLeaf;
    }


    public TreePath getPathForConcept(String pConceptName)
    {
        TreePath treePath = null;
        if ((mRoot != null) &&
            (pConceptName != null))
        {
            final Enumeration childNodes = mRoot.children();
            if (childNodes != null)
            {
                while (childNodes.hasMoreElements())
                {
                    final ConceptNode node = (ConceptNode) childNodes.nextElement();
                    // Only the top-level roots are searched, not deeper nodes. A root whose
                    // concept or name is null would throw here.
                    if (node.getConcept().getName().equals(pConceptName))
                    {
                        treePath = new TreePath(node.getPath());
                        break;
                    }
                }
            }
        }

        return treePath;
    }

}
