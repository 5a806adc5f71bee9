/*
 * Holds one node of a named configuration graph whose children are keyed by name, kept in
 * insertion order, and may be shared by several parents. Each change gives the node and all its
 * ancestors a fresh id from the root, so equal ids mean an unchanged subtree. Ids drive delta
 * output, the three-way merge of an old and a new graph into a target, and the instruction lists
 * that build configuration values. Key lookups walk child names from this node. After
 * deserialization, init must run before use, because the graph links are transient.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigRequiredElementsMissingException;
import com.renrevia.config.Entry;
import com.renrevia.config.Key;
import com.renrevia.config.Type;
import com.renrevia.util.xml.XMLUtil;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Equality is by id alone, so two nodes are equal exactly when they hold the same version id.
 */
class DAG implements Serializable {
    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: DAG.java 42649 2012-06-18 16:26:55Z developer@builder.example $");
    }

    private Type _type;
    /**
     * Maps a child name to its node; a name may map to null when addChild is given no node.
     */
    private transient Map _children;
    /**
     * Every node that holds this one as a child, so one node can sit under several parents;
     * makeKey follows only the first.
     */
    private transient List _parents;
    private transient RootNode _root;
    private String _id;
    private String _value;
    private transient boolean _reset;
    /**
     * Child names in first-insertion order; replacing a child keeps its slot, and delta output,
     * cloning and id writing follow this order.
     */
    private transient List _childOrder;

    // Aggregate id passed on to Construct instructions; carried over on merge.
    private String _aggregateId;

    /**
     * Leaves the root unset, so a node made this way needs init before root() can be used.
     */
    protected DAG()
        throws ConfigDAGException {
        
        _children = new HashMap(1);
        _parents = new ArrayList(0);
        _childOrder = new ArrayList(0);
    }

    DAG(RootNode root, Type type)
        throws ConfigDAGException {

        this();
        
        _root = root;
        _type = type;
        root(root());

        // A new node starts with a fresh id, so it never equals an existing node.
        _id = root().nextId();
    }

    /**
     * Deep-copies the subtree in child order, building each copy through template so a subclass
     * keeps its own kind. Shared children are copied once per parent, and every copy gets a new
     * id.
     */
    DAG clone(RootNode root)
        throws ConfigDAGException {

        DAG rc = template(root);

        rc.value(value());
        rc._aggregateId = _aggregateId;
        
        Map m = children();
        Iterator it = childOrder().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            DAG child = (DAG) m.get(name);
            DAG copy = child.clone(root);
            rc.addChild(name, copy);
        }

        return rc;
    }


    public boolean equals(Object o) {
        try {
            if (!(o instanceof DAG)) return false;
            return id().equals(((DAG) o).id());
        }
        catch (ConfigDAGException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    DAG template(RootNode root)
        throws ConfigDAGException {
        
        return new DAG(root, type());
    }

    RootNode root()
        throws ConfigDAGException {

        return _root;
    }

    protected void root(RootNode root)
        throws ConfigDAGException {

        _root = root;
    }

    /**
     * Moves the subtree to another root, but only when the root differs, which also ends the
     * recursion. Parents under another root, references, and parents whose root cannot be resolved
     * are unlinked, so links across roots do not survive.
     */
    protected void resetRoot(RootNode root)
        throws ConfigDAGException {

        if (!_root.equals(root)) {
            _root = root;

            // Retry the pass whenever the collection changes underneath it
            boolean done = false;
            // A ConcurrentModificationException restarts the whole pass; entries already removed
            // stay removed, so the retry only finishes the rest.
            while (!done) {
                try {
                    for (Iterator it = parents().iterator();
                         it.hasNext(); ) {
                        DAG parent = (DAG) it.next();

                        try {
                            if (!parent.root().equals(root)) {
                                it.remove();
                            }
                            else if (parent instanceof DAGReference) {
                                it.remove();
                            }    
                        }
                        catch (ConfigKeyReferenceException ckre) {
                            it.remove();
                        }
                    }
                    
                    done = true;
                }
                catch(ConcurrentModificationException ex) {
                }
            }

            done = false;
            while (!done) {
                try {
                    for (Iterator it = children().values().iterator();
                         it.hasNext(); ) {
                        DAG child = (DAG) it.next();
                        child.resetRoot(root);
                    }
                    
                    done = true;        
                }
                catch (ConcurrentModificationException ex) {}
            }
        }
    }

    public Type type() 
        throws ConfigDAGException {

        return _type;
    }

    protected void type(Type t)
        throws ConfigDAGException {

        _type = t;
    }

    protected Map children() 
        throws ConfigDAGException {

        return _children;
    }

    protected List childOrder() 
        throws ConfigDAGException {

        return _childOrder;
    }


    protected List parents()
        throws ConfigDAGException {

        return _parents;
    }

    protected String id()
        throws ConfigDAGException { 

        return _id;
    }

    protected void id(String newid)
        throws ConfigDAGException {

        _id = newid;
    }

    protected String value()
        throws ConfigDAGException {

        return _value;
    }

    protected void value(String newValue)
        throws ConfigDAGException {

        _value = newValue;
    }

    protected boolean reset()
        throws ConfigDAGException {

        return _reset;
    }

    protected void reset(boolean newReset)
        throws ConfigDAGException {

        _reset = newReset;
    }

    void aggregateId(String aggregateId)
        throws ConfigDAGException {

        _aggregateId = aggregateId;
    }

    protected String aggregateId()
        throws ConfigDAGException {

        return _aggregateId;
    }

    /**
     * Consumes path from the front: the first entry is the node to find among this node's
     * children, and its name becomes the head of the key. Recursion continues into that child. An
     * empty key ends the chain when the entry is this node itself or is not a child.
     */
    Key makeChildKey(List path)
        throws ConfigDAGException {

        DAG search = (DAG) path.remove(0);

        if (search != this) {
            Set choices = children().entrySet();

            for (Iterator it = choices.iterator();
                 it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() == search) {
                    String name = (String) e.getKey();
                    return new Key(new Key(name),
                                   search.makeChildKey(path));
                }
            }
        }

        return new Key("");
    }

    /**
     * Builds the path top-down by following the first parent up to a node with no parents, then
     * asks that top node to turn the path into a key.
     */
    Key makeKey()
        throws ConfigDAGException {

        ArrayList path = new ArrayList(0);
        DAG walk = this;

        path.add(0, this);
        while(walk.parents().size() != 0) {
            path.add(0, walk);
            walk = (DAG) walk.parents().get(0);
        } 

        return walk.makeChildKey(path);
    }

    /**
     * Writes the subtree as indented XML, two spaces per depth level, so depth 2 gives four
     * spaces. Children are compared with the same-named child of from, and ids maps nodes already
     * written to their id attribute.
     */
    void writeDelta(PrintWriter pw, String name, Map attrs, 
                    int depth, DAG root, DAG from, Map ids)
        throws ConfigDAGException, IOException {

        boolean reference = false;

        // Nothing to write when unchanged from the previous version

        if ((from != null) && equals(from)) return;

        // Already written elsewhere: write a reference to that
        // definition instead of repeating it

        if (ids.containsKey(this) && !attrs.containsKey("id")) {
            attrs.put("ref", ids.get(this));
            reference = true;
        }

        for (int i=0; i<depth; i++) {
            pw.print("  ");
        }
        
        pw.print("<");
        pw.print(name);
        for (Iterator it = attrs.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            pw.print(" ");
            pw.print(e.getKey());
            pw.print("=\"");
            pw.print(XMLUtil.escapeXML(e.getValue().toString(), 128));
            pw.print("\"");
        }
        
        if (reference) {
            pw.println("/>");
        }
        else if (children().size() != 0) {
            pw.println(">");

            Map c = children();
            for (Iterator it = childOrder().iterator(); 
                 it.hasNext(); ) {
                String cname = (String) it.next();
                DAG child = (DAG) c.get(cname);

                // A child absent from the previous version gets a null from, so its whole subtree
                // is written.
                DAG fchild = ((from != null) ? from.child(cname) : null);

                child.writeDelta(pw, cname, new HashMap(1), 
                                 depth+1, root, fchild, ids);
            }

            for (int i=0; i<depth; i++) {
                pw.print("  ");
            }
            pw.print("</");
            pw.print(name);
            pw.println(">");
        }
        else if(value()!=null) {
         pw.print(">");
         pw.print(XMLUtil.escapeXML(value()));
         pw.print("</");
         pw.print(name);
         pw.println(">");
        }
        else {
            pw.println("/>");
        }

    }

    /**
     * Renews this node's id and then each ancestor's, so every enclosing subtree reads as changed.
     * The class-wide lock keeps concurrent renewals in all graphs from interleaving.
     */
    protected void invalidate()
        throws ConfigDAGException {
        
        synchronized (DAG.class) {
            id(root().nextId());

            Iterator it = parents().iterator();
            while (it.hasNext()) {
                DAG parent = (DAG) it.next();
                    
                parent.invalidate();
            }
        }
        
    }

    void merge(DAG into, DAG with, boolean override) throws ConfigException {
        merge(into, with, new HashMap(1),override);
    }

    void merge(DAG into, DAG with, Map seen) throws ConfigException {
        merge(into, with, seen, false);
    }

    /**
     * Merges this node, the old version, with another node into the target into. seen maps each
     * new-version node to its merged node, so a node shared under several parents is merged into
     * one node and the sharing is kept.
     */
    void merge(DAG into, DAG with, Map seen, boolean override)
        throws ConfigException {
        
        boolean isDirty = false;

        Set thisNames = children().keySet();
        Set withNames = with.children().keySet();

        // A reset flag on either side discards the old children, so every new-side child counts as
        // new-only and is moved over whole.
        if (reset()) {
            thisNames = Collections.EMPTY_SET;
            isDirty = true;
        }
        if (with.reset()) {
            thisNames = Collections.EMPTY_SET;
            isDirty = true;
        }

        Set   thisOnly = new HashSet(thisNames);
        Set   withOnly = new HashSet(withNames);
        Set   both     = new HashSet(thisNames);

        thisOnly.removeAll(withNames);
        withOnly.removeAll(thisNames);
        both.retainAll(withNames);

        for (Iterator it = childOrder().iterator(); 
             it.hasNext(); ) {
            String name = (String) it.next();
            
            // A child only in the old version moves into the target unless it is itself flagged
            // for reset, in which case it is dropped.
            if (thisOnly.contains(name)) {
                DAG child = child(name);
                if (!child.reset()) {
                    child.resetRoot(into.root());
                    into.addChild(name, child);
                }
            }
            else if (both.contains(name)) {
                DAG thisChild = child(name);
                DAG withChild = with.child(name);

                if ((thisChild != null) && (withChild != null)) {
                    RootNode wChildRoot = null;

                    if (withChild instanceof DAGReference) {
                        wChildRoot = ((DAGReference) withChild).dagRoot();
                    }
                    else {
                        wChildRoot = with.root();
                    }

                    // Recurses only when both children are plain nodes and the new child lives in
                    // the new version's own root; any reference on either side makes the new child
                    // replace the old one whole.
                    if (wChildRoot.equals(with.root()) && 
                        !(thisChild instanceof DAGReference) && 
                        !(withChild instanceof DAGReference)) {
                        DAG intoChild;
                        // Reuse the merged node when this child was already seen
                        if( !seen.containsKey(withChild) ) {
                            intoChild = withChild.template(into.root());
                            seen.put(withChild,intoChild);
                        }
                        else {
                            intoChild = (DAG)seen.get(withChild);
                        }
                        into.addChild(name, intoChild);
                            
                        // Passes this node's reset flag, which is not yet cleared at this point.
                        thisChild.merge(intoChild, withChild, seen, reset());
                        withChild.reset(false);
                    }
                    else {
                        withChild.reset(false);
                        withChild.resetRoot(into.root());
                        into.addChild(name, withChild);

                        isDirty = true;
                            
                    }
                }
                else if (withChild != null) {
                    withChild.reset(false);
                    withChild.resetRoot(into.root());
                    into.addChild(name, withChild);
                    isDirty = true;
                }
            }
        }

        // A second pass over the new version's order appends children that did not exist before;
        // these land after the kept children in the target's order.
        for (Iterator it = with.childOrder().iterator();
             it.hasNext(); ) {
            String name = (String) it.next();

            if (withOnly.contains(name)) {
                DAG child = with.child(name);
                child.reset(false);
                seen.put(child, child);

                child.resetRoot(into.root());
                into.addChild(name, child);

                isDirty = true;
            }
        }

        reset(false);
        // The new version's value always wins, even when it is null.
        into.value(with.value());
        
        if (!(with instanceof DAGReference))
            into.aggregateId(with.aggregateId());

        // A structural change renews ids from the target upward; pure recursive merges leave that
        // to the deeper calls.
        if (isDirty) {
            into.invalidate();
        }
    }

    /**
     * Unlinks this node from the named child's parent list and drops the mapping, but leaves the
     * name in childOrder so addChild can reuse its position. Returns true only when a non-null
     * child was mapped.
     */
    boolean removeChild(String name)
        throws ConfigDAGException {
        boolean rc = false;

        DAG reference = (DAG) children().get(name);
        if (reference != null) {
            if (reference instanceof DAGReference) {
                ((DAGReference) reference).dagParents().remove(this);
            }
            else {
                reference.parents().remove(this);
            }
        }

        if(children().remove(name) != null) {
            rc = true;
        }
        return rc;
     }

    /**
     * Finds the first child equal by id, removes both its mapping and its order entry, then renews
     * ids upward. Does nothing when no child matches.
     */
    void removeChild(DAG child) throws ConfigDAGException {

        for (Iterator it = children().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            
            DAG tmp = (DAG) e.getValue();
            if (tmp != null)
            if (tmp.equals(child)) {
                it.remove();
                
                for (Iterator it2 = childOrder().iterator(); it2.hasNext();) {
                    String childName = (String) it2.next();
                    if (childName.equals(e.getKey()) ) {
                        it2.remove();
                        break;
                    }
                }

                invalidate();
                return;
            }
        }
    }

    void addChild(String name, DAG reference)
        throws ConfigDAGException {
        
        // Keep the merged child order constant
        if (!removeChild(name)) {
            childOrder().add(name);
        }

        children().put(name, reference);
        if (reference != null) {
            if (reference instanceof DAGReference) {
                ((DAGReference) reference).dagParents().add(this);
            }
            else {
                // Registers this node as a parent, so one node added under two names gets this
                // node twice in its parent list.
                reference.parents().add(this);
            }
        }
    }

    public boolean hasChild() throws ConfigDAGException {
    	return ( children().size()> 0 );
    }
    
    /**
     * A reference key takes precedence and builds a DAGReference; otherwise the given node is
     * attached as is, or a fresh node of the given type is made.
     */
    DAG createChild(String name, Type type, DAG reference, Key referenceKey)
        throws ConfigDAGException {
        
        DAG rc = reference;
    
        if (referenceKey != null) {
            rc = new DAGReference(root(), referenceKey);
        }
        else if (reference != null) {
            rc = reference;
        }
        else {
            rc = new DAG(root(), type);
        }

        addChild(name, rc);

        return rc;
    }

    DAG child(String name)
        throws ConfigDAGException {

        return (DAG) children().get(name);
    }
    
    /**
     * Returns the existing map child or creates one. A child of another kind under that name is an
     * error, not replaced.
     */
    DAG ensureMap(String name)
    	throws ConfigDAGException {

        DAG map = (DAG) children().get(name);
        if (map== null) {
        	map= new MapNode(root());
        	addChild(name, map);
    	}
        else if (!(map instanceof MapNode)) {
        	throw new ConfigDAGException("DAG_MAP_NONMAP_COLLISION", name);
    	}
    	return map;
    }

    DAG ensureList(String name)
	throws ConfigDAGException {

        DAG list = (DAG) children().get(name);
        if (list == null) {
    	    list = new ListNode(root());
    	    addChild(name, list);
	}
        else if (!(list instanceof ListNode)) {
    	    throw new ConfigDAGException("DAG_LIST_NONLIST_COLLISION", name);
	}
	return list;
    }

    /**
     * Any value change renews ids up the ancestor chain, so later delta writes include this node.
     */
    void set(String value)
        throws ConfigDAGException {

        value(value);
        invalidate();
    }

    /**
     * Appends instructions depth-first. A leaf pushes its value; an inner node pushes each child
     * name, then that child's instructions, then a Mapify with the child count. Children follow
     * hash-map order, not childOrder. A Construct with this node's id and aggregate id follows
     * whenever the type names a controller.
     */
    void instructions(List list) throws ConfigException {
        String controller;

        if (type().leaf()) {
            list.add(new Push(value()));
        }
        else {
            HashSet requiredEntries = new HashSet(1);
            for (Iterator itm= type().children().iterator();
                 itm.hasNext();) {
                Entry e = (Entry) itm.next();
                if(e.required())
                    requiredEntries.add(e.name());
            }

            for (Iterator it = children().entrySet().iterator(); 
                 it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                Object o = e.getKey();
                
                list.add(new Push(o));
                
                DAG d = (DAG) e.getValue();
                
                try {
                    d.instructions(list);
                }
                catch (ConfigRequiredElementsMissingException ex) {
                    // Each enclosing level adds its child name as the error passes outward, so a
                    // missing entry under a/b gets b first and then a.
                    ex.addKeyElement(o.toString());
                    throw ex;
                }
                
                requiredEntries.remove(o);
            }

            // Any required entry of the type with no matching child name fails the whole subtree.
            if(requiredEntries.size()!=0)
                throw new ConfigRequiredElementsMissingException(requiredEntries);
            
            list.add(new Mapify(children().size()));
        }
        
        controller = type().controller();
        if (controller != null) {
            list.add(new Construct(controller, id(), aggregateId()));
        }
    }

    DAG lookup(Key key)
        throws ConfigException {
        
        return lookup(key,
                      key.pathIterator(),
                      key.argsIterator());
    }

    /**
     * Resolves one child name per path component. A null component takes the next key argument in
     * order: path [servers, null, port] with argument web walks servers/web/port. Returns null as
     * soon as a name is missing.
     */
    private DAG lookup(Key key, Iterator path, Iterator args)
        throws ConfigException {

        DAG walk = this;

        while (path.hasNext()) {
            String component = (String) path.next();

            // A null path component is filled from the key arguments
            if(component == null) {
                if(args.hasNext()) {
                    component = (String) args.next();
                }
                else {
                    // A null component with no arguments left cannot be resolved, which is an
                    // error rather than a miss.
                    throw new ConfigDAGException("DAG_UNDERSPECIFIED_KEY",key );
                }
            }

            walk = walk.child(component);

            if (walk == null) {
                return null;
            }
        }

        return walk;
    }

    List instructions(Key key)
        throws ConfigException {

        List retval = new ArrayList(0);

        DAG node = lookup(key, 
                          key.pathIterator(), 
                          key.argsIterator());

        // A missing node produces a single Push of null instead of an error.
        if (node == null) {
            retval.add(new Push(null));
        }
        else {
            try {
                node.instructions(retval);
            }
            catch (ConfigRequiredElementsMissingException ex) {
                ex.setKey(key);
                throw ex;
            }
        }

        return retval;
    }

    /**
     * A key that resolves to nothing leaves the graph unchanged without reporting it.
     */
    void set(Key key, String value)
        throws ConfigException {

        DAG node = lookup(key, 
                          key.pathIterator(), 
                          key.argsIterator());

        if (node != null) {
            node.set(value);
        }
    }

    /**
     * Visits the children of non-leaf nodes, each level adding four spaces to the indent.
     */
    void print(String indent)
        throws ConfigException { 

        if ((type() != null) && !type().leaf()) {
            for (Iterator it = children().entrySet().iterator(); 
                 it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                DAG d = (DAG) e.getValue();
                
                d.print(indent + "    ");
            }
        }
    }

    String getValue() throws ConfigException {
        if (type().leaf()) {
            return value();
        }

        throw new ConfigDAGException("DAG_NOT_A_LEAF");
    }

    /**
     * Leaves and references go to the validateLeaf hook, which does nothing here; other nodes
     * recurse into their children.
     */
    void validate()
        throws ConfigDAGException {

        if (((type() != null) && type().leaf()) ||
            (this instanceof DAGReference)) {
            validateLeaf();
        }
        else {
            for (Iterator it = children().entrySet().iterator();
                 it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                ((DAG) e.getValue()).validate();
            }
        }
    }

    protected void validateLeaf() throws ConfigDAGException {
    }

    /**
     * Writes one triple of parent id, child name and child id for each link, in child order. For a
     * reference child the referenced node's id is written and nothing below it. Returns the number
     * of triples in the subtree.
     */
    protected int writeChildIds(ObjectOutput out) 
        throws IOException, ConfigDAGException {

        int rc = 0;

        if (!(this instanceof DAGReference)) {
            Map c = children();
            for (Iterator it = childOrder().iterator(); 
                 it.hasNext(); ) {
                String name = (String) it.next();
                DAG dag = (DAG) c.get(name);

                out.writeUTF(id());
                out.writeUTF(name);

                if (dag instanceof DAGReference) {
                    out.writeUTF(((DAGReference) dag).dagId());
                } 
                else {
                    out.writeUTF(dag.id());
                }
                
                rc++;
                rc += dag.writeChildIds(out);
            }
        }

        return rc;
    }

    /**
     * Collects descendants in pre-order by map iteration order; a shared node appears once per
     * path that reaches it.
     */
    protected void buildChildList(List l)
        throws ConfigDAGException {
        
        for (Iterator it = children().values().iterator();
             it.hasNext(); ) {
            DAG d = (DAG) it.next();
            l.add(d);
            d.buildChildList(l);
        }
    }

    private void writeObject(ObjectOutputStream out) 
        throws IOException {

        // Only type, id, value and aggregate id are written; children, parents, root, order and
        // reset are transient and come back empty or unset.
        out.defaultWriteObject();
        
        if (this instanceof DAGReference) {
        }
    }    

    /**
     * Restores the transient links after deserialization. It runs only while the root is unset, so
     * a second call with another root changes nothing.
     */
    protected void init(RootNode rn) {
        if (_root == null) {
            _root = rn;

            if (_parents == null) {
                _parents = new ArrayList(0);
            }
            if (_children == null) {
                _children = new HashMap(1);
            }
            if (_childOrder == null) {
                _childOrder = new ArrayList(0);
            }
        }
    }

}
