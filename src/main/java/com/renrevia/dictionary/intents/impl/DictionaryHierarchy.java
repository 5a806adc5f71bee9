/*
 * Keeps a tree of intent names, where each node stores only a name and an optional integer score,
 * and looks up the actual Intent through the execution context when asked. The tree is saved as
 * nested maps: toMap flattens a node and its subtree, and the Map constructor rebuilds it, wiring
 * parents through addChild. saveLocalObjects stores the root map under HIERARCHY, and
 * createLocalObjects rebuilds the root from it and clears the cached maximum score. A node's
 * normalized score is its raw score divided by the highest raw leaf score in the tree, and that
 * maximum is computed lazily once into _maxScore. Node copy and hierarchy copy both go through a
 * map round trip, so copies get fresh node objects.
 */
package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.DictionaryDataObject;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.IntentUtil;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for a hierarchy.
 */
public class DictionaryHierarchy
    extends DictionaryDataObject
    implements Hierarchy
{
    private static final String __ident = "$Revision: 1.2.2.3 $";

    /**
     * Used both as the key of the stored root map and as an argument to the superclass
     * constructor.
     */
    private static final String HIERARCHY = "HIERARCHY";
    private static final String INTENT = "INTENT";
    private static final String CHILDREN = "CHILDREN";
    private static final String SCORE = "SCORE";

    DictionaryHierarchyNode _root;
    int _depth;
    /**
     * -1 means not yet computed; getMaxScore fills it on first use, and createLocalObjects resets
     * it.
     */
    double _maxScore = -1;

    public class DictionaryHierarchyNode
        implements Hierarchy.Node
    {
        private String _intentName;
        private Hierarchy.Node _parent;
        private List _children;
        /**
         * -1 means unscored: toMap omits it and getRawScore interpolates from the parent.
         */
        private int _score = -1;

        DictionaryHierarchyNode()
        {
        }

        DictionaryHierarchyNode(Map map)
        {
            // create an instance of the dictionary hierarchy node from a map
            // i.e. given on unpacking from disk
            _intentName = (String)map.get(INTENT);
            // toMap always writes a CHILDREN list, but an empty or missing one leaves _children
            // null here, so a reloaded leaf reports null children.
            List children = (List)map.get(CHILDREN);
            if (children != null && children.size() > 0)
            {
                _children = new ArrayList();
                for (int i = 0; i < children.size(); ++i)
                {
                    Map m = (Map)children.get(i);
                    // Recurses for each child map, and addChild sets the child's parent to this
                    // node.
                    addChild(new DictionaryHierarchyNode(m));
                }
            }
            if (map.containsKey(SCORE))
                _score = ((Integer)map.get(SCORE)).intValue();
        }

        Map toMap()
        {
            // map the hierarchy node into a map for convenient dumping on
            // disk
            Map map = new HashMap();
            List children = new ArrayList();
            map.put(INTENT, _intentName);
            map.put(CHILDREN, children);
            if (_score != -1)
                map.put(SCORE, new Integer(_score));
            if (_children != null)
            {
                for (int i = 0; i < _children.size(); ++i)
                    children.add(((DictionaryHierarchyNode)_children.get(i)).toMap());
            }
            return map;
        }

        void setParent(Hierarchy.Node node)
        {
            _parent = node;
        }

        public String getIntentName()
        {
            return _intentName;
        }

        public void setIntentName(String newName)
        {
            _intentName = newName;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrevia.dictionary.intents.Hierarchy.Node#getIntent()
         */
        public Intent getIntent()
            throws IntentException
        {
            try
            {
                // The name is resolved on every call, and a DictionaryException is rethrown
                // wrapped in an IntentException.
                return Execution.context().intents().getIntentByName(_intentName);
            }
            catch (DictionaryException e)
            {
                throw new IntentException(e);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrevia.dictionary.intents.Hierarchy.Node#getIntents(boolean)
         */
        public List getIntents(boolean restrict)
            throws IntentException
        {
            // Return one or all intents
            try
            {
                // With restrict set, the result has at most the single intent named here;
                // otherwise it holds every RULE/INTENT object the data service returns under this
                // name.
                if (restrict)
                {
                    // Return the intent the node references
                    Object o =  Execution

                        .context()
                        .intents()
                        .getIntentByName(_intentName);
                    // An unresolved name gives an empty list, not null.
                    if (o == null)
                        return new ArrayList();
                    else
                        return Collections.singletonList(o);
                }
                else
                {
                    // Return all intents stored under this node's name
                    Iterator i = Execution
                        .context()
                        .domainDataService()
                        .getAll("RULE/INTENT", _intentName);
                    ArrayList a = new ArrayList();
                    while (i.hasNext())
                        a.add(i.next());
                    return a;
                }
            }
            catch (DictionaryException e)
            {
                throw new IntentException(e);
            }
            catch (UserDataException e)
            {
                throw new IntentException(e);
            }
        }
        public void setIntent(Intent intent)
        {
            _intentName = intent.getName();
        }

        public Hierarchy.Node getParent()
        {
            return _parent;
        }

        public List getChildren()
        {
            return _children;
        }

        public int indexOfChild(Hierarchy.Node child)
        {
            int indexOfChild = -1;
            if (_children != null && child != null)
            {
                // Nodes do not override equals here, so indexOf matches by identity.
                indexOfChild = _children.indexOf(child);
            }
            return indexOfChild;
        }

        public void addChild(Hierarchy.Node child)
        {
            if (_children == null)
                _children = new ArrayList();
            _children.add(child);
            ((DictionaryHierarchyNode)child).setParent(this);
        }

        public void addChild(int index, Hierarchy.Node child)
        {
            if (_children == null)
                _children = new ArrayList();
            _children.add(index, child);
            ((DictionaryHierarchyNode)child).setParent(this);
        }

        public void removeChild(Hierarchy.Node child)
        {
            if (_children != null)
            {
                _children.remove(child);
                ((DictionaryHierarchyNode)child).setParent(null);
            }
        }

        public Hierarchy.Node newChild()
        {
            Hierarchy.Node node = new DictionaryHierarchyNode();
            addChild(node);
            return node;
        }

        /* (non-Javadoc)
         * @see com.renrevia.dictionary.intents.Hierarchy.Node#setScore(int)
         */
        public void setScore(int i)
        {
            _score = i;    
        }
        /* (non-Javadoc)
         * @see com.renrevia.dictionary.intents.Hierarchy.Node#getScore()
         */
        public int getScore()
        {
            return _score;
        }

        // Raw score of this node divided by the highest leaf score in the hierarchy
        double getNormalizedScore()
        {
            double raw = getRawScore();
            double max = getMaxScore();
            // Example: with a node's raw score at 8.01 and the top leaf at 10, the result is
            // 0.801; a lone unscored root gives 0/0, which is NaN.
            return raw/max;
        }

        /**
         * Return the effective score of the given node.  This score always returns a value,
         * using interpolation if necessary.  An unscored node gets its parent's effective
         * score plus 0.01; an unscored root scores 0.
         * @return The score of the given node, interpolated, if necessary.
         */
        private double getRawScore()
        {
            // Example: unscored root gives 0, its unscored child 0.01, and that child's unscored
            // child 0.02; a scored node uses its own value no matter what its parent holds.
            if (_score == -1)
            {
                if (_parent == null)
                    return 0.0f;
                else
                    return 0.01 + ((DictionaryHierarchyNode)getParent()).getRawScore();
            }
            else
                return _score;
        }

        int depth()
        {
            // The root has depth 1, and each level below adds one.
            if (_parent == null)
                return 1;
            else
                return ((DictionaryHierarchyNode)_parent).depth() + 1;
        }

        public Hierarchy.Node copy()
        {
            // Return a copy of this node and its subtree, without a parent
            return new DictionaryHierarchyNode(this.toMap());
        }
    }

    public DictionaryHierarchy()
        throws IntentException
    {
        super(null, HIERARCHY, null);
        _root = new DictionaryHierarchyNode();
        // New hierarchies are placed in the default customer intent domain.
        setDomain(IntentUtil.getDefaultCustomerIntentDomain());
    }

    public Hierarchy.Node getRoot()
    {
        return _root;
    }

    public void setRoot(Hierarchy.Node root)
    {
        // The argument must be a DictionaryHierarchyNode.
        _root = (DictionaryHierarchyNode)root;
    }

    public Hierarchy.Node find(Intent intent)
    {
        return find(intent.getName());
    }

    public Hierarchy.Node find(String intentName)
    {
        return find(intentName, _root);

    }

    /**
     * Depth-first pre-order search in which the first match wins, so with duplicate names the one
     * nearest the top-left is returned; a node with a null name never matches.
     */
    private Hierarchy.Node find(String intentName, DictionaryHierarchyNode node)
    {
        String nodeName = node.getIntentName();
        if (nodeName != null && nodeName.equals(intentName))
            return node;

        List children = node.getChildren();
        if (children != null)
        {
            for (int i = 0; i < children.size(); ++i)
            {
                Hierarchy.Node n = find(intentName, (DictionaryHierarchyNode)children.get(i));
                if (n != null)
                    return n;
            }
        }

        // If not found, indicate failure
        return null;
    }

    public void renameIntent(String oldName, String newName)
    {
        Hierarchy.Node intentNode = find(oldName);
        // Only the first node found is renamed; a missing name does nothing.
        if (intentNode != null)
            intentNode.setIntentName(newName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.dictionary.DictionaryDataObject#copy()
     */
    @Override
    public UserDataObject copy()
        throws UserDataException
    {
        DictionaryHierarchy h = new DictionaryHierarchy();

        // The map round trip gives the copy its own nodes, while the cached depth and maximum are
        // carried over as they are.
        h._root = new DictionaryHierarchyNode(_root.toMap());
        h._depth = _depth;
        h._maxScore = _maxScore;

        copy(h);

        return h;
    }

    private double getMaxScore()
    {
        // Computed once per load or copy; later changes to node scores do not refresh it until
        // createLocalObjects resets it.
        if (_maxScore == -1)
            _maxScore = getMaxScore(_root);
        return _maxScore;
    }

    /**
     * Leaves (null child list) return their raw score, and inner nodes return the largest leaf
     * value below them while ignoring their own score. Example: a root with leaves scored 4 and 9
     * gives 9; a node with an empty but non-null child list contributes 0.
     */
    private double getMaxScore(DictionaryHierarchyNode node)
    {
        List children = node.getChildren();
        double max = 0;
        if (children != null)
        {
            for (int i = 0; i < children.size(); ++i)
                max = Math.max(max, getMaxScore((DictionaryHierarchyNode)children.get(i)));
        }
        else
            return node.getRawScore();
        return max;
    }

    /**
     * @param data  A data source for accessing local objects that have relationships to this
     * object, perhaps across store boundaries.
     */
    protected void saveLocalObjects(UserDataStore data)
    {
        super.saveLocalObjects(data);

        if (_root != null)
            setValue(HIERARCHY, _root.toMap());
    }

    protected void createLocalObjects(UserDataStore data)
        throws UserDataException
    {
        super.createLocalObjects(data);

        _depth = 0;
        // Cleared because the tree below is replaced and any cached maximum would be stale.
        _maxScore = -1;

        // The Map constructor reads from this value, so a stored HIERARCHY map must be present.
        _root = new DictionaryHierarchyNode((Map)getValue(HIERARCHY));
    }
}
