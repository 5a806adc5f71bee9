package com.renrevia.config.sources;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigIOException;
import com.renrevia.config.ConfigKeyException;
import com.renrevia.config.ConfigParseException;
import com.renrevia.config.Entry;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.config.Type;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generic superclass for all DAG source types.
 *
 */
public
abstract
class DAGSource
    implements Source
{
    static
    {
        new String("$Id: DAGSource.java 42649 2012-06-18 16:26:55Z dev.builder@mail.example $");
    }


    /**
     * Only print our metadata URL once.
     */
    protected static boolean printedMetaDataURL = false;


    /**
     * Declared forward types.
     */
    protected Map forwardTypes = new HashMap();


    /**
     * Declared named types.
     */
    protected Map namedTypes = new HashMap();


    /**
     * The url string
     */
    protected String metaurlString;


    /** The metadata root node */
    protected Entry root;

    /**
     * The data root node ...
     */
    protected RootNode data;


    /** ID */
    protected String id;


    /**
     * Create a new, empty DAGSource object.
     */
    DAGSource()
        throws ConfigException
    {
        Class clazz = Config.class;
        // The metadata is loaded relative to the Config class, so it must be on the classpath next
        // to that class.
        URL metaurl = clazz.getResource("bootstrap/metadata.xml");

        try
        {
            if (metaurl == null)
            {
                throw new FileNotFoundException("bootstrap/metadata.xml");
            }

            // print the url to the metadata file to standard output ...
            // only print this once ....
            synchronized (DAGSource.class)
            {
                // The static flag is shared by every DAGSource and guarded by the class lock, so
                // the URL prints once per class loader.
                if (!printedMetaDataURL)
                {
                    System.out.println("config: metadata "+metaurl.toExternalForm());
                    printedMetaDataURL = true;
                }
            }

            // Parsing the metadata runs Processor, which fills forwardTypes and namedTypes as a
            // side effect; the stream is not closed here.
            InputStream is = metaurl.openStream();
            root = (Entry)new NodeBuilder(new Processor()).process(is);
        }
        catch (IOException ioe)
        {
            throw new ConfigIOException(metaurl, ioe);
        }
        catch (NodeBuilderException nbe)
        {
            throw new ConfigParseException(metaurl, nbe);
        }
        // set the url for the metadata
        metaurlString = metaurl.toExternalForm();
    }


    /**
     * Return a new empty RootNode based on the metadata for this source.
     */
    RootNode
    newDAGRoot()
        throws ConfigException
    {
        // The empty key yields the root metadata entry, whose type becomes the new root's type.
        Entry e = getMetadata(new Key(""));
        return new RootNode(e.type());
    }


    /**
     * Merge in data from the address. The default implementation retrieves the
     * data from URL and merges it into the current data. The ultimate origins
     * of the data is left up to the implementor.
     *
     * @param url the URL to the Config XML document.
     */
    @Override
    public
    void
    merge(URL url)
        throws ConfigException
    {
        RootNode rn = newDAGRoot();
        // Merging writes into a fresh root and then swaps it in, so readers holding the old data
        // keep a consistent snapshot.
        data.merge(rn, new URLSource(url, data).data, false);
        data = rn;
    }


    /**
     * Merges in data from the given file.
     *
     * @param f the file containing the data to merge in.
     * @param id the unique ID associated with this merge. Optional.
     */
    @Override
    public
    void
    merge(File f, String id)
        throws ConfigException
    {
        RootNode rn = newDAGRoot();
        data.merge(rn, new FileSource(f, id, data).data, false);
        data = rn;

        if (id != null)
        {
            this.id = id;
        }
    }


    /**
     * Merges in data from the given source, replacing anything that currently
     * exists at the key.
     *
     * @param mergeSource the config source to merge from.
     * @param key the Key where to place the merge contents. If this is a null
     *            or blank string, the merge data is added at the root node.
     *            If this is "root", the mergeSource'es data replaces the
     *            current data.
     * @param override override exiting values
     */
    @Override
    public
    void
    merge(Source mergeSource, Key key, boolean override)
        throws ConfigException
    {
        RootNode rn = newDAGRoot();

        boolean rootOverride = false;
        if (override)
        {
            // The literal key "root" means full replacement: the incoming root becomes the data
            // and no merge runs.
            if (key != null && key.toString().equals("root"))
            {
                rootOverride = true;
                rn = data;
            }
            else if (key != null && key.toString().length() > 0)
            {
                Iterator pathIt = key.pathIterator();
                Iterator argsIt = key.argsIterator();
                // These node names are only used for the exception message; the walk itself uses
                // the raw components.
                String lastNodeName = "root";
                DAG dag = data;
                DAG child = null;
                while (pathIt.hasNext())
                {
                    String childName = (String) pathIt.next();
                    String newNodeName = null;
                    if (childName == null)
                    {
                        if (argsIt.hasNext())
                        {
                            childName = (String)argsIt.next();
                            newNodeName = lastNodeName + "[" + childName + "]";
                        }
                        else
                        {
                            // newNodeName is still null here, so the exception carries no name.
                            throw new ConfigKeyException(newNodeName);
                        }
                    }
                    else
                    {
                        newNodeName = lastNodeName + "." + childName;
                    }

                    // Walks as far as the existing data allows; on the first missing segment,
                    // child becomes null and the loop stops.
                    child = dag.child(childName);
                    if (child != null)
                    {
                        lastNodeName = newNodeName;
                        dag = child;
                    }
                    else
                    {
                        break;
                    }
                }

                // Only a fully existing path gets its reset flag set; a partially missing path
                // leaves everything unchanged.
                if (child != null)
                {
                    child.reset(true);
                }
            }
            else
            {
                // With override and no key, the whole current tree is marked for reset before
                // merging.
                data.reset(true);
            }
        }

        if (rootOverride)
        {
            data = mergeSource.getRoot();
        }
        else
        {
            // When override is set, the reset flags set above tell merge which existing content to
            // replace.
            data.merge(rn, mergeSource.getRoot(), override);
            data = rn;
        }

        // The merged source's id wins only when it has one; otherwise the existing id is kept.
        String mergeId = mergeSource.getId();
        if (mergeId != null)
        {
            id = mergeId;
        }
    }


    /**
     * Gets the current root node for the data.
     */
    @Override
    public
    RootNode
    getRoot()
    {
        return data;
    }


    /**
     * Get's the type for the specified name.
     */
    public
    Type
    type(String name)
    {
        // Forward declarations win over named types of the same name, but once defined a forward
        // type passes through to its named type.
        Type rc = (Type) forwardTypes.get(name);

        if (rc == null) rc = (Type) namedTypes.get(name);

        return rc;
    }


    /**
     * Overriding implementation is expected to assign the proper DAGRoot
     * subclass to the data field.
     *
     * @param data the DAGRoot object.
     */
    protected
    void
    data(RootNode data)
    {
        this.data = data;
    }


    /**
     * Resolves or defines the type of a metadata node, without forwarding.
     */
    private
    Type
    type(String name, String nameAttr, String typeAttr, List children,
        String controller, String validator, String key)
        throws ConfigParseException
    {
        return type(name, nameAttr, typeAttr, children, controller, validator, key, false);
    }

    private
    Type
    type(String name, String nameAttr, String typeAttr, List children,
        String controller, String validator, String key, boolean forward)
        throws ConfigParseException
    {
        Type type = null;
        boolean typeNode = name.equals("type");

        // A node defines a new type when it is a type element, has children or has a controller;
        // anything else must name an already known type.
        if (typeNode ||
            children.size() != 0 || controller != null)
        {
            if (typeNode)
            {
                // In a type element the name attribute is the type name itself.
                typeAttr = nameAttr;
            }

            if (forward)
            {
                type = new ForwardTypeDefinition(nameAttr);
                // The forward type object is created before the duplicate check, but it is only
                // registered when no duplicate exists.
                if (forwardTypes.containsKey(nameAttr))
                {
                    throw new ConfigParseException(
                        metaurlString, "DUPLICATE_FORWARD_TYPE", nameAttr);
                }
                forwardTypes.put(nameAttr, type);
            }
            else
            {
                type =
                new Type(typeAttr, children, controller, validator, key);
                // if type was specified, this is a name decleration
                if (typeAttr != null)
                {
                    if (namedTypes.containsKey(typeAttr))
                    {
                        throw new ConfigParseException(
                            metaurlString, "DUPLICATE_TYPE", typeAttr);
                    }
                    namedTypes.put(typeAttr, type);
                    
                    //check if the type had already been forwarded to, set it's context 
                    if(forwardTypes.containsKey(typeAttr))
                    {
                    	ForwardTypeDefinition forwardType = (ForwardTypeDefinition)forwardTypes.get(typeAttr);
                    	forwardType.setReferenceType(type);
                    }
                }
            }
        }
        else
        {
            // attempt to resolve the type at this point - we're supposed
            // to be able to find it ...
            if (typeAttr == null)
            {
                throw new ConfigParseException(
                    metaurlString, "MISSING_TYPE");
            }

            // References to types are resolved in file order, so a type must be defined or
            // forwarded before it is used.
            type = type(typeAttr);
            if (type == null)
            {
                throw new ConfigParseException(
                    metaurlString, "UNDEFINED_TYPE", typeAttr);
            }
        }

        return type;
    }


    /**
     * Returns true if {@code val} is non-null and equal to "true."
     */
    private
    static
    boolean
    isTrue(String val)
    {
        return val != null && val.equals("true");
    }


    /**
     * Inner class that builds tree structure.
     */
    private
    class Processor
        implements NodeProcessor, NodePreprocessor
    {
        private ArrayList stack = new ArrayList();


        /**
         * Required to do expansion.
         */
        @Override
        public
        void
        preprocessNode(String name, Map attrs)
        {
            // The stack holds dotted metadata paths in step with the element nesting; the
            // outermost element gets the empty path.
            if (stack.size() == 0)
            {
                stack.add("");
            }
            else
            {
                String current = (String) stack.get(stack.size() - 1);
                StringBuffer sb = new StringBuffer(current);
                if (sb.length() != 0)
                    sb.append(".");

                if(name.equals("entry"))
                {
                    sb.append(attrs.get("name"));
                }
                else if(name.equals("map") || name.equals("list"))
                {
                    sb.append(attrs.get("name"));
                    sb.append("[]");
                }
                else
                {
                    sb.append("TYPE");
                }
                stack.add(sb.toString());
            }
        }


        /**
         * Recurisvely process an ELEMENT node.
         */
        @Override
        public
        Object
        processNode(String name, Map attrs, List children)
            throws Exception
        {
            // Each known attribute is removed from the map so anything left over is reported as
            // unsupported.
            String controller = (String)attrs.remove("controller");
            String nameAttr = (String)attrs.remove("name");
            String printNameAttr = (String)attrs.remove("printname");
            String defaultAttr = (String)attrs.remove("default");
            String useAsNameAttr = (String)attrs.remove("use-as-name");
            String uniqueAttr = (String)attrs.remove("unique");
            String advancedAttr = (String)attrs.remove("advanced");
            String typeAttr = (String)attrs.remove("type");
            String refAttr = (String)attrs.remove("refkey");
            String requiredAttr = (String)attrs.remove("required");
            String administrableAttr = (String)attrs.remove("administrable");
            String quickstartAttr = (String)attrs.remove("quickstart");
            String inlineEditAttr = (String)attrs.remove("inline-edit");
            String forwardAttr = (String)attrs.remove("forward");
            String adminRole = (String)attrs.remove("role");
            String validator = (String)attrs.remove("validator");

            // Pops the path pushed by preprocessNode for this same element, keeping the stack
            // balanced.
            String key = (String) stack.remove(stack.size() - 1);

            // check for unsupported attribute types
            if (attrs.size() != 0)
                throw new ConfigParseException(metaurlString, "UNSUPPORTED_ATTR",
                                               attrs.keySet().iterator().next());

            boolean unique = isTrue(uniqueAttr);
            boolean advanced = isTrue(advancedAttr);
            boolean required = isTrue(requiredAttr);
            boolean administrable = isTrue(administrableAttr);
            boolean quickstart = isTrue(quickstartAttr);
            boolean inlineEdit = isTrue(inlineEditAttr);
            boolean forward = isTrue(forwardAttr);

            // The type is resolved before the tag is checked, so type elements register their
            // definition and then return null, contributing no entry.
            Type type = type(name, nameAttr, typeAttr, children, controller,
                             validator, key, forward);

            // node kinds: 0 = entry, 1 = map, 2 = list
            int nodeType = -1;
            if (name.equals("root") ||
                name.equals("entry"))
            {
                nodeType = 0;
            }
            else if (name.equals("map"))
            {
                nodeType = 1;
            }
            else if (name.equals("list"))
            {
                nodeType = 2;
            }
            else if (name.equals("type"))
            {
                return null;
            }
            else
            {
                throw new ConfigParseException(metaurlString,
                                               "CONFIG_UNSUPPORTED_TAG", name);
            }

            return new Entry(nameAttr, printNameAttr, defaultAttr,
                             useAsNameAttr, unique, type, refAttr, 
                             nodeType, required, administrable, 
                             advanced, quickstart, inlineEdit, adminRole);
        }
    }


    /**
     * Gets the metadata for a particular key.
     *
     * @param key the Key to get metadata for.
     * @return the Entry object associated with key.
     * @throws ConfigException if an error occurs getting the metata.
     */
    @Override
    public
    Entry
    getMetadata(final Key key)
        throws ConfigException
    {
        return key.metadata(root);
    }


    /**
     * Gets the instruction for a particular key. Instructions may mean
     * something like "Ask the user for its banana preference." or
     * "Link foo found at package bar into the user name space." It up to
     * the system that consumes the meta data to provide meaningful default
     * values for these instructions if necessary.
     *
     * @param key the Key to get the instructions for.
     */
    @Override
    public
    List
    instructions(Key key)
        throws ConfigException
    {
        return data.instructions(key);
    }


    /**
     * Sets the value at the given key.
     *
     * @param key the Key of the variable.
     * @param value the new value.
     */
    @Override
    public
    void
    set(Key key, String value)
        throws ConfigException
    {
        data.set(key, value);
    }


    /**
     * Looks up the DAG node for the given key.
     *
     * @param key the key to look up.
     * @return the node, or null if it does not exist.
     */
    protected
    DAG
    lookup(Key key)
        throws ConfigException
    {
        // Returns the deepest existing node on the path when a later segment is missing, not null;
        // only a null key or a missing first segment gives null.
        DAG rc = null;
        if (key != null)
        {
            Iterator pathIt = key.pathIterator();
            Iterator argsIt = key.argsIterator();
            String lastNodeName = "root";
            DAG dag = data;
            while (pathIt.hasNext())
            {
                String childName = (String) pathIt.next();
                String newNodeName = null;
                if (childName == null)
                {
                    if (argsIt.hasNext())
                    {
                        childName = (String)argsIt.next();
                        newNodeName = lastNodeName + "[" + childName + "]";
                    }
                    else
                    {
                        throw new ConfigKeyException(newNodeName);
                    }
                }
                else
                {
                    newNodeName = lastNodeName + "." + childName;
                }

                rc = dag.child(childName);
                if (rc != null)
                {
                    lastNodeName = newNodeName;
                    dag = rc;
                }
                else
                {
                    break;
                }
            }
        }

        return rc;
    }

    /**
     * Removes a child and all it's children from the configuration.
     *
     * @param key the key of the child (and it's children) to remove.
     */
    @Override
    public
    void
    remove(final Key key)
        throws ConfigException
    {
        // Looks up metadata first so that keys unknown to the metadata fail even when no data
        // exists.
        getMetadata(key);

        DAG child = lookup(key);

        if (child != null)
        {
            List parents = null;
            if (child instanceof DAGReference)
            {
                // dagParents gives the reference's own parents; parents() would return its
                // target's parents.
                parents = ((DAGReference)child).dagParents();
            }
            else
            {
                parents = child.parents();
            }

            Iterator it = parents.iterator();
            while (it.hasNext())
            {
                DAG p = (DAG)it.next();
                // The child is detached from every parent, since a node in the DAG can be shared
                // by several.
                p.removeChild(child);
            }
        }
    }


    /**
     * Gets the value for the specified key.
     *
     * @param key the Key of the desired configration information.
     * @return the configuration information requested.
     * @throws ConfigException if an error occurs getting the value.
     */
    @Override
    public
    String
    getString(final Key key)
        throws ConfigException
    {
        String rc = null;
        if (key != null)
        {
            DAG child = lookup(key);
            if (child != null)
            {
                if (child instanceof DAGReference)
                {
                    // For a reference, the returned string is the target's resolved key rather
                    // than a value.
                    rc = ((DAGReference)child).referenceKey().toString();
                }
                else
                {
                    rc = child.getValue();
                }
            }
        }

        return rc;
    }


    /**
     * Checks whether a node exists for the specified key.
     *
     * @param key the Key of the desired configration information.
     * @return true if a node exists for the key.
     * @throws ConfigException if an error occurs looking up the key.
     */
    @Override
    public
    boolean
    exists(final Key key)
        throws ConfigException
    {
        boolean rc = false;
        if (key != null)
        {
            DAG child = lookup(key);
            if (child != null)
            {
                rc = true;
            }
        }

        return rc;
    }


    /**
     * Ensures that all references are resolvable.
     *
     * @throws ConfigException if a reference is not resolvable.
     */
    @Override
    public
    void
    validate()
        throws ConfigException
    {
        data.validateReferences();
    }


    /**
     * Gets the effective key, following a reference to the key it refers to.
     *
     * @param key the key to look up.
     * @return the key, the referenced key, or null if no node exists.
     */
    @Override
    public
    Key
    getKey(final Key key)
        throws ConfigException
    {
        Key rc = key;
        DAG child = lookup(key);
        if (child == null)
        {
            // A missing node is only reported as null when the key is valid in the metadata;
            // invalid keys throw.
            getMetadata(key);
            rc = null;
        }
        else if (child instanceof DAGReference)
        {
            DAGReference df = (DAGReference)child;
            rc = df.referenceKey();
        }
        return rc;
    }


    /**
     * Gets the keys for all of the children of a specified key.
     *
     * @param key the Key of the parent.
     * @return a List or Map of the children Key to the parent.
     */
    @Override
    public
    Object
    getChildrenKeys(final Key key)
        throws ConfigException
    {
        Object rc = null;
        Entry m = getMetadata(key);

        DAG d = lookup(key);
        if (d == null)
        {
            // the lookup failed, there is no key, return to be handled
            // by caller
            return null;
        }

        int kind = m.kind();
        // kind 2 is a list
        if (kind == Entry.LIST)
        {
            List result = new ArrayList();
            Map children = d.children();
            int max = -1;
            Iterator it = children.keySet().iterator();
            while (it.hasNext())
            {
                String childName = (String)it.next();
                // List children are named by integer index; a non-numeric name throws
                // NumberFormatException.
                int value = Integer.parseInt(childName);
                if (value > max)
                    max = value;
            }
            // Indices are walked from zero up to max, so the result is in index order, and
            // gaps show up as null entries.
            for (int i=0; i<=max; i++)
            {
                DAG child = (DAG)children.get(String.valueOf(i));
                Key k = null;
                if (child != null)
                {
                    if (child instanceof DAGReference)
                    {
                        DAGReference df = (DAGReference)child;
                        k = df.referenceKey();
                    }
                    else
                    {
                        k = child.makeKey();
                    }
                }
                result.add(k);
            }
            rc = result;
        }
        // kind 1 is a map
        else if (kind == Entry.MAP)
        {
            Map result = new HashMap();
            Map cm = d.children();
            Iterator it = cm.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry)it.next();
                DAG child = (DAG)e.getValue();
                Key k = null;
                if (child != null)
                {
                    if (child instanceof DAGReference)
                    {
                        DAGReference df = (DAGReference)child;
                        k = df.referenceKey();
                    }
                    else
                    {
                        k = child.makeKey();
                    }
                }
                result.put(e.getKey(), k);
            }
            rc = result;
        }
        else
        {
            throw new ConfigDAGException("NOT_MAP_OR_LIST", key);
        }

        return rc;
    }

    /**
     * Gets the XML representation for this DAGSource.
     */
    @Override
    public
    String
    getXML()
        throws ConfigException
    {
    	return getXML(this);
    }
    
    public static
    String
    getXML(DAGSource source)
        throws ConfigException
    {
        // Writes the whole current tree with no delta base, so the result is the full XML.
        RootNode data = source.data;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        try
        {
            data.writeDelta(pw, null);
        } catch(IOException e)
        {
            throw new ConfigIOException(e);
        }
        return sw.toString();
    }


    /**
     * Gets an unique ID for the current configuration. May be overriden
     * in children if needed.
     *
     * @return the ID specified when the configuration source was created, or
     *   when a delta was merged with this configuration source.
     */
    @Override
    public
    String
    getId()
    {
        return id;
    }

    /**
     * Gets wheter the key specifies a list structure as it's actual value, like:
     * data.brands = (value1 , value2)
     *
     * @return true if the key maps to a list, false otherwise
     */
    @Override
    public boolean isList(Key key) throws ConfigException{
        // The metadata lookup still runs when the node is missing, so an invalid key throws
        // instead of returning false.
        DAG d = lookup(key);
        Entry m = getMetadata(key);
        if (d == null)
        {
            // the lookup failed, there is no key, return to be handled
            // by caller
            return false;
        }
        int kind = m.kind();
        return kind == Entry.LIST;
    }

    /**
     * Gets wheter the key specifies a map structure as it's actual value, like:
     * data.brands = [value1 : value]
     *
     * @return true if the key maps to a map, false otherwise
     */
    @Override
    public boolean isMap(Key key) throws ConfigException {
        DAG d = lookup(key);
        Entry m = getMetadata(key);
        if (d == null)
        {
            // the lookup failed, there is no key, return to be handled
            // by caller
            return false;
        }
        int kind = m.kind();
        return kind == Entry.MAP;
    }


}
