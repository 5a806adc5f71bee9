package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.config.Type;
import com.renrevia.util.xml.XMLUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A DAGReference object is a node in a DAG that refers to another node in
 * the DAG. When accessed it performs a lookup on the Key reference. In general
 * is all methods are forwarded to the reference Key except for parents,
 * aggregateId and id.
 */
class DAGReference extends DAG
    implements Serializable
{
    private static final long serialVersionUID = 8100L;

    static
    {
        new String("$Id: DAGReference.java 42649 2012-06-18 16:26:55Z dev.builder@mail.example $");
    }


    /**
     * The reference DAG node.
     */
    private transient DAG reference;

    /**
     * The reference key
     */
    private Key referenceKey;


    /**
     * Constructor
     */
    DAGReference(RootNode root, DAG reference)
        throws ConfigDAGException
    {
        // set up the root field
        super.root(root);
        this.referenceKey = reference.makeKey();
        super.id(root.nextId());
    }


    /**
     * Constructor
     */
    DAGReference(RootNode root, Key referenceKey)
        throws ConfigDAGException
    {
        // set up the root field
        super.root(root);
        this.referenceKey = referenceKey;
        super.id(root.nextId());
    }


    /**
     * Look up the reference DAG element.
     */
    private
    DAG
    resolve()
        throws ConfigDAGException
    {
        boolean dirty = false;
        // check the reference
        if (reference != null)
        {
            List p = null;
            RootNode r = null;
            if (reference instanceof DAGReference)
            {
                p = ((DAGReference)reference).dagParents();
                r = ((DAGReference)reference).dagRoot();
            }
            else
            {
                p = reference.parents();
                r = reference.root();
            }
            // The reference's parent list is shared with other threads resolving or invalidating
            // it, so membership is checked under its own lock.
            synchronized (p)
            {
                // A cached target is stale when this node has been dropped from its parents (for
                // example by invalidate or resetRoot) or when it now lives under a different root
                // than this node, as after a merge or clone.
                if (!p.contains(this) || !dagRoot().equals(r))
                {
                    dirty = true;
                }
            }
        }

        if (reference == null || dirty)
        {
            // A null or blank key is reported as EMPTY_REFERENCE, so the null check below can
            // never be reached.
            if (referenceKey == null ||
                referenceKey.toString().trim().length() == 0)
            {
                throw new ConfigKeyReferenceException(
                    "EMPTY_REFERENCE", new Object[]{makeKey()});
            }

            if (referenceKey == null)
            {
                throw new ConfigNullKeyReferenceException(makeKey());
            }

            DAG target = null;
            try
            {
                // Any failure during lookup, including an underspecified key, is rewrapped with
                // both this node's key and the target key.
                target = lookup(referenceKey);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new ConfigKeyReferenceException(
                    makeKey(), referenceKey, ex);
            }

            // if the target is a reference itself, resolve that first
            if (target != null && target instanceof DAGReference)
            {
                // Chains of references collapse here, so the cached reference is never itself a
                // DAGReference after a fresh resolve; a cycle of references would recurse without
                // end.
                target = ((DAGReference)target).resolve();
            }

            // A missing path component makes lookup return null, which becomes a
            // ConfigKeyReferenceException instead of a null target.
            if (target == null)
            {
                throw new ConfigKeyReferenceException(makeKey(), referenceKey);
            }

            reference = target;

            // setup reference parents
            List p = null;
            // dagParents is used for reference targets because their parents() would resolve and
            // hand back the final target's parent list.
            if (reference instanceof DAGReference)
            {
                p = ((DAGReference)reference).dagParents();
            }
            else
            {
                p = reference.parents();
            }
            synchronized (p)
            {
                // Registering this node as a parent of the target is what the staleness check
                // above relies on; the contains test keeps it from being added twice.
                if (!p.contains(this))
                {
                    p.add(this);
                }
            }
        }

        return reference;
    }


    /**
     * Recursive helper function
     */
    @Override
    Key
    makeChildKey(List path)
        throws ConfigDAGException
    {
        // The path holds nodes from the top down; each call consumes its head, so the list is
        // mutated and shrinks by one per level.
        DAG search = (DAG)path.remove(0);
        if (search != this)
        {
            // Children are taken from the resolved target, since children() forwards; the child
            // whose value is the next path node gives the name segment.
            Set choices = super.children().entrySet();
            Iterator it = choices.iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry)it.next();
                if (e.getValue() == search)
                {
                    String name = (String)e.getKey();
                    return new Key(new Key(name), search.makeChildKey(path));
                }
            }
        }

        // When the path head is this node itself, or no child matches, an empty key ends the
        // chain.
        return new Key("");
    }


    /**
     * Returns the absolute key of this reference node, walking its own
     * parents so the reference does not have to be resolved.
     */
    @Override
    Key
    makeKey()
        throws ConfigDAGException
    {
        // Builds the node path from the topmost ancestor down to this node, following only the
        // first parent at each level and never resolving references.
        ArrayList path = new ArrayList();
        DAG walk = this;
        // This node is inserted once here and again on the first loop pass, so the path holds it
        // twice when it has a parent; makeChildKey consumes both entries.
        path.add(0, this);
        List dagParents = ((DAGReference)walk).dagParents();
        while (dagParents.size() != 0)
        {
            path.add(0, walk);
            walk = (DAG)dagParents.get(0);

            if (walk instanceof DAGReference)
            {
                dagParents = ((DAGReference)walk).dagParents();
            }
            else
            {
                dagParents = walk.parents();
            }
        }

        // With no parents at all, the path is just this node and walk is this node, giving an
        // empty key.
        return walk.makeChildKey(path);
    }


    /**
     * Gives access to the parents of this DAGReference object, without
     * resolving the reference. If we just use parents() we end up with an
     * infinite loop as parents() calls resolve.
     */
    protected
    List
    dagParents()
        throws ConfigDAGException
    {
        return super.parents();
    }


    /**
     * Gives access to the root of this DAGReference object, without
     * resolving the reference.
     */
    protected
    RootNode
    dagRoot()
        throws ConfigDAGException
    {
        return super.root();
    }


    /**
     * Gives access to the ID of the DAGReference object.
     */
    protected
    String
    dagId()
        throws ConfigDAGException
    {
        return super.id();
    }


    /**
     * Look up the given path from the root.
     */
    @Override
    DAG
    lookup(Key key)
        throws ConfigDAGException
    {
        Iterator pathIt = key.pathIterator();
        Iterator argsIt = key.argsIterator();
        return lookup(key, pathIt, argsIt);
    }


    /**
     * Walks the path from the root, filling unnamed components from the
     * key arguments.
     */
    private
    DAG
    lookup(Key key, Iterator path, Iterator args)
        throws ConfigDAGException
    {
        // Starts from this reference's own root, not the target's, because root() would resolve
        // and recurse.
        DAG walk = super.root();
        while (path.hasNext())
        {
            String component = (String)path.next();
            // A null path component marks an indexed segment whose name comes from the next key
            // argument; if none remain, the key is underspecified.
            if (component == null)
            {
                if (args.hasNext())
                {
                    component = (String)args.next();
                }
                else
                {
                    throw new ConfigDAGException(
                        "DAG_UNDERSPECIFIED_KEY", key);
                }
            }
            walk = walk.child(component);
            if (walk == null)
            {
                return null;
            }
        }

        return walk;
    }


    /**
     * Clone this config data structure.
     *
     * @param root the root node for the new DAG.
     */
    @Override
    DAG
    clone(RootNode root)
        throws ConfigDAGException
    {
        // A reference is cloned by re-creating it from its key; the cached target is not carried
        // over and is re-resolved against the new root.
        return template(root);
    }


    /**
     * The template function returns a copy of this DAGReference object that
     * refers to the same key.
     *
     * @param root the RootNode that is the parent.
     */
    @Override
    DAG
    template(RootNode root)
        throws ConfigDAGException
    {
        DAG rc = null;
        rc = new DAGReference(root, this.referenceKey);
        return rc;
    }


    /**
     * get the root node of this DAG
     */
    @Override
    RootNode
    root()
        throws ConfigDAGException
    {
        return resolve().root();
    }


    /**
     * reset the root node of this DAG on merging the result.
     */
    @Override
    protected
    void
    resetRoot(RootNode root)
        throws ConfigDAGException
    {
        // reset this element's root
        //
        super.root(root);

        // we don't want any parents from other roots,
        // or any reference parents
        //
        Iterator it = dagParents().iterator();
        // Dropping parents from other roots or other references lets the next resolve see this
        // node as stale and re-link it.
        while (it.hasNext())
        {
            DAG parent = (DAG)it.next();
            // parent.root() resolves when parent is itself a reference, so this can throw if that
            // reference cannot be resolved.
            if (!parent.root().equals(root))
            {
                it.remove();
                continue;
            }

            if (parent instanceof DAGReference)
            {
                it.remove();
            }
        }
    }


    /**
     * Gets the DAG type.
     */
    @Override
    public
    Type
    type()
        throws ConfigDAGException
    {
        return resolve().type();
    }


    /**
     * Gets the DAG child map.
     */
    @Override
    protected
    Map
    children()
        throws ConfigDAGException
    {
        return resolve().children();
    }


    /**
     * Gets the DAG parents.
     */
    @Override
    protected
    List
    parents()
        throws ConfigDAGException
    {
        return resolve().parents();
    }


    /**
     * Gets the ID of this DAG element.
     */
    @Override
    protected
    String
    id()
        throws ConfigDAGException
    {
        return resolve().id();
    }


    /**
     * Gets the DAG value.
     */
    @Override
    protected
    String
    value()
        throws ConfigDAGException
    {
        return resolve().value();
    }


    /**
     * Sets the DAG value.
     *
     * @param newValue the new DAG value.
     */
    @Override
    protected
    void
    value(String newValue)
        throws ConfigDAGException
    {
        // Null or empty values are silently accepted so that generic code clearing values does not
        // fail on references; any real value is rejected.
        if (newValue!=null && newValue.length()>0)
            throw new RuntimeException("A DAGReference has not value and we don't allow modifications to the reference DAG through the DAGReference for " + makeKey() + " value = " + newValue);
    }


    /**
     * Gets the DAG reset value.
     */
    @Override
    protected
    boolean
    reset()
        throws ConfigDAGException
    {
        return super.reset();
    }


    /**
     * Sets the DAG reset value.
     *
     * @param newReset the new DAG reset value.
     */
    @Override
    protected
    void
    reset(boolean newReset)
        throws ConfigDAGException
    {
        super.reset(newReset);
    }


    /**
     * Sets the element aggregate ID.
     *
     * @param aggregateId the aggregate ID.
     */
    @Override
    void
    aggregateId(String aggregateId)
        throws ConfigDAGException
    {
        // the aggregate id doesn't change, because we've now forwarded ...
    }


    /**
     * Gets the element aggregate Id
     */
    @Override
    protected
    String
    aggregateId()
        throws ConfigDAGException
    {
        return resolve().aggregateId();
    }


    /**
     * Writes this reference to the PrintWriter as an empty element carrying
     * a keyref attribute, unless it equals {@code from}.
     *
     * @param pw the PrintWriter to write the delta to.
     * @param name the name of this DAG element.
     * @param attrs the attributes of the entity.
     * @param depth how deep in the DAG we are.
     * @param root the root DAG.
     * @param from what we're writing the delta from.
     * @param ids the Map of element IDs.
     */
    @Override
    void
    writeDelta(PrintWriter pw, String name, Map attrs, int depth,
               DAG root, DAG from, Map ids)
        throws ConfigDAGException, IOException
    {
        // equals compares ids, so an unchanged reference in the delta base is skipped entirely.
        if (from != null && equals(from))
        {
            // no need to serialize
            return;
        }

        // write tabs
        for (int i=0; i<depth; i++)
        {
            pw.print("  ");
        }

        // write <name attributes...
        //
        pw.print("<");
        pw.print(name);
        Map.Entry e = null;
        Iterator it = attrs.entrySet().iterator();
        while (it.hasNext())
        {
            e = (Map.Entry)it.next();
            pw.print(" ");
            pw.print(e.getKey());
            pw.print("=\"");
            pw.print(XMLUtil.escapeXML(e.getValue().toString()));
            pw.print("\"");
        }
        // The key is written as text rather than the resolved target, so the output does not
        // depend on the target existing.
        pw.print(" keyref=\"");
        pw.print(
            XMLUtil.escapeXML(referenceKey.toString()));
        pw.println("\" />");
    }


    /**
     * Causes all parent references to this DAG to be invalidated.
     */
    @Override
    protected
    void
    invalidate()
        throws ConfigDAGException
    {
        // Locks on the class so concurrent invalidations across the whole DAG cannot interleave.
        synchronized (DAG.class)
        {
            // A fresh id makes equals treat this as a different reference, so deltas include it
            // again.
            id(dagRoot().nextId());
            // The reference field is read directly and its parents() is used; for a non-reference
            // target this is the list resolve registered into.
            if (reference != null)
            {
                List p = reference.parents();
                synchronized (p)
                {
                    if (p.contains(this))
                    {
                        p.remove(this);
                    }
                }
            }
            reference = null;
            Iterator it = dagParents().iterator();
            while (it.hasNext())
            {
                DAG parent = (DAG)it.next();
                // Invalidation spreads upward so every ancestor also gets a new id.
                parent.invalidate();
            }
        }
    }


    /**
     * Validates leaf nodes.
     */
    @Override
    protected
    void
    validateLeaf()
        throws ConfigDAGException
    {
        // this will throw a ConfigKeyReferenceException if not resolvable
        resolve();
    }

    /**
     * Check if this references the same element as another.
     *
     * @param o the other reference.
     */
    @Override
    public
    boolean
    equals(Object o)
    {
        try
        {
            if (!(o instanceof DAGReference))
            {
                return false;
            }

            // Equality is identity by id alone, so two references with the same key but different
            // ids are unequal.
            return dagId().equals(((DAGReference)o).dagId());
        }
        catch (ConfigDAGException ex)
        {
            // should never happen
            ex.printStackTrace();
            // An id lookup failure counts as not equal rather than being thrown, because equals
            // cannot throw checked exceptions.
            return false;
        }
    }


    /**
     * References are not merged.
     */
    @Override
    void
    merge(DAG into, DAG with, Map seen, boolean override)
        throws ConfigException
    {
        // do nothing - we have to be replaced
    }


    /**
     * Return the key that this refers to.
     */
    Key
    referenceKey()
        throws ConfigDAGException
    {
        Key rc = null;
        // Returns the target's current absolute key after resolving chains, which can differ from
        // the stored referenceKey.
        DAG ref = resolve();
        if (ref != null)
        {
            rc = ref.makeKey();
        }
        return rc;
    }


    /**
     * Writes no child ids for a reference.
     */
    protected
    void
    writeChildIds(ObjectOutputStream out)
        throws IOException
    {
    }


    @Override
    protected
    void
    buildChildList(List l)
    {
    }


    /**
     * Writes the default serialized fields.
     */
    private
    void
    writeObject(ObjectOutputStream out)
        throws IOException, ConfigDAGException
    {
        out.defaultWriteObject();
    }
}
