/*
 * Parses an XML configuration document from a URL or a stream into a tree of DAG nodes under a
 * RootNode and hands that tree to data(). NodeBuilder drives the inner Processor: preprocessNode
 * runs as each element opens and checks the element against the schema Entry of its parent, and
 * processNode runs as it closes and stores its text. The two share a stack of (node, Entry) pairs
 * that keeps track of the current parent. An element with a name attribute goes into a map, one
 * with an index attribute goes into a list, and any other element becomes a plain child. Both save
 * overloads throw ConfigReadOnlyException.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigIOException;
import com.renrevia.config.ConfigParseException;
import com.renrevia.config.ConfigReadOnlyException;
import com.renrevia.config.Entry;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * URL configuration source.
 */
public class URLSource extends DAGSource
{
  private static final long  serialVersionUID = 8100L;
  static
  {
    new String("$Id: URLSource.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }

  /**
   * find() matches anywhere in the value, so a name such as "a[b" or "x]" is rejected and "ab"
   * passes.
   */
  private static Pattern ILLEGAL_NAME_ATTR  = Pattern.compile("[\\[\\]]");
  /**
   * matches() needs the whole value to be digits, so "12" passes and "-1", "1a" or " 3" fail.
   */
  private static Pattern LEGAL_INDEX_ATTR   = Pattern.compile("\\p{Digit}+");

  /**
   * External form of the source URL, or null when the source was built from a bare stream;
   * read-only and parse errors report it as their location.
   */
  private   String         urlString;
  /**
   * Transient, so it comes back null after deserialization.
   */
  protected transient RootNode parent;

  /**
   * Constructor.
   */
  protected URLSource()
    throws ConfigException
  {
  }
  

  /**
   * Constructor.
   */
  public URLSource(URL url)
    throws ConfigException
  {
    this(url, null);
  }

  /**
   * Constructor.
   */
  protected URLSource(URL url, RootNode parent)
    throws ConfigException
  {
    this.urlString  = url.toExternalForm();
    this.parent     = parent; 
    
    try
    {
      // Errors while opening or reading the URL arrive as IOException and become
      // ConfigIOException; malformed XML becomes ConfigParseException. Both are logged to stderr
      // first.
      InputStream is = url.openStream();
      // The URL is passed as the location, so the parse errors raised in preprocessNode name the
      // document.
      NodeBuilder nb = new NodeBuilder(new Processor(url));
      // The cast depends on the parse result being the RootNode that processNode returns once the
      // root element closes.
      RootNode rn = (RootNode)nb.process(is);

      data(rn);
    }
    catch ( java.io.IOException ioe )
    {
      System.err.println("URL connection failure: " + url.toExternalForm());  
      throw new com.renrevia.config.ConfigIOException(url, ioe);
    }
    catch ( NodeBuilderException nbe )
    {
      System.err.println("URL connection failure: " + url.toExternalForm());  
      throw new com.renrevia.config.ConfigParseException(url, nbe);
    }
  }

  /**
   * Constructor.
   */
  protected URLSource(InputStream is, RootNode parent)
    throws ConfigException
  {
    this.urlString = null;
    this.parent    = parent;

    try
    {

      // This Processor has no location, so its parse errors carry a null location.
      NodeBuilder nb = new NodeBuilder( new Processor());
      data((RootNode)nb.process(is));
    }
    catch ( java.io.IOException ioe )
    {
      throw new com.renrevia.config.ConfigIOException(urlString, ioe);
    }
    catch ( NodeBuilderException nbe )
    {
      throw new com.renrevia.config.ConfigParseException(urlString, nbe);
    }
  }

  /**
   * Save the configuration data.
   */
  @Override
  public void save(String synchId) throws ConfigException
  {
    // This source cannot be written; both save overloads throw, whatever synchId is passed.
    throw new com.renrevia.config.ConfigReadOnlyException(urlString);
  }

  /**
   * Save the configuration data as a new URL.
   */
  @Override
  public void save(Source source, String synchId) throws ConfigException
  {
    throw new com.renrevia.config.ConfigReadOnlyException(urlString);
  }

  /**
   * context is a stack of pairs, with the DAG node pushed first and its Entry second, so the top
   * two items are the current parent. Each element that opens pushes exactly one pair (two nulls
   * for a skipped element) and each close pops one pair, so the stack is empty again after the
   * root closes.
   */
  protected class Processor implements NodePreprocessor, NodeProcessor
  {
    private ArrayList context = new ArrayList();
    private Object location;
    private RootNode root;

    protected Processor()
    {
    }

    public Processor(Object location)
    {
      this.location = location;
    }

    @Override
    public void preprocessNode(String name, Map attrs) throws Exception
    {
      // An empty stack means this is the document element. It must be named root, and its schema
      // comes from the metadata for the empty key.
      if (context.size() == 0)
      {
        if ( ! name.equals("root"))
          throw new com.renrevia.config.ConfigParseException(location, "CONFIG_MISSING_ROOT");

        Entry entry = getMetadata(new Key(""));

        root = new RootNode(entry.type());
        context.add(root);
        context.add(entry);
      }
      else
      {
        // Peek at the parent pair without popping it; processNode pops this element's own pair
        // later.
        Entry entry = (Entry) context.get(context.size() - 1);
        DAG   node  = (DAG)   context.get(context.size() - 2);
        DAG   reference = null;
        Key   referenceKey = null;
        String ref = (String) attrs.get("ref");
        if ( ref != null )
        {
          throw new com.renrevia.config.ConfigParseException(location + "(ref=\"" + ref + "\")", "CONFIG_REFERENCES_NOT_ALLOWED");
        }
        else
        {
          // A keyref attribute becomes the referenceKey given to createChild; a ref attribute was
          // already rejected above.
          String keyref = (String) attrs.get("keyref");

          if (keyref != null)
            referenceKey = new Key(keyref);
        }

        DAG object;
        
        // Example: <server name="a"> under a parent whose type declares server as a map.
        // ensureMap("server") returns the container, createChild adds entry "a", and aggregateId
        // records "a".
        if (attrs.containsKey("name"))
        {
          String nameAttr = (String) attrs.get("name");

          if (nameAttr == null || nameAttr.length() == 0)
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_NULL_NAME_ATTR", name);

          if (ILLEGAL_NAME_ATTR.matcher(nameAttr).find())
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_ILLEGAL_CHAR_IN_NAME_ATTR", new Object[] {name, nameAttr});

          // Entry now switches from the parent's schema to this member's schema; null means the
          // parent type has no member with this element name.
          entry = entry.type().child(name);

          if (entry == null)
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_INVALID_MEMBER", name);

          // kind 1 is a map
          if (entry.kind() != Entry.MAP)
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_NONMAP_WITH_NAME", entry.name());

          DAG map = node.ensureMap(name);

          object = map.createChild(nameAttr, entry.type(),reference,referenceKey);
          object.aggregateId(nameAttr);
        }
        else if (attrs.containsKey("index"))
        {
          String indexAttr = (String) attrs.get("index");

          if (indexAttr == null || indexAttr.length() == 0)
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_NULL_INDEX_ATTR", name);

          // Example: <port index="3"> needs port to be declared a list and is stored as list child
          // "3"; a value such as "x" fails the pattern.
          if (! LEGAL_INDEX_ATTR.matcher(indexAttr).matches())
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_ILLEGAL_CHAR_IN_INDEX_ATTR", new Object[] {name, indexAttr});

          entry = entry.type().child(name);

          if (entry == null)
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_INVALID_MEMBER", new Object[] {name, indexAttr});

          // kind 2 is a list
          if (entry.kind() != Entry.LIST)
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_NONLIST_WITH_INDEX", entry.name());

          DAG list = node.ensureList(name);

          object = list.createChild(indexAttr, entry.type(),reference,referenceKey);
          object.aggregateId(indexAttr);
        }
        else
        {
          entry = entry.type().child(name);

          if (entry == null)
            throw new com.renrevia.config.ConfigParseException(location, "CONFIG_INVALID_MEMBER", name);

          // This branch runs only when the element has neither a name nor an index attribute. If
          // the member is nevertheless declared as a map or list (and is not a reference), a
          // created object with no children is dropped. If it has children, the lookup below finds
          // no id and the parse fails with CONFIG_AGGREGATE_TYPE_WITHOUT_ID.
          object = node.createChild(name, entry.type(),reference,referenceKey);

          if (entry.kind() != Entry.NODE && !(object instanceof DAGReference) )
          {
            if (!object.hasChild())
            {
              node.removeChild(object);
              // Pushing two nulls keeps the stack in step with the two pops in processNode, which
              // returns null for this element.
              context.add(null);
              context.add(null);
              return;
            }

            String nameOrIndex = null;
            if (entry.kind() == Entry.MAP)
              nameOrIndex = (String) attrs.get("name");
            else if (entry.kind() == Entry.LIST)
              nameOrIndex = (String) attrs.get("index");

            if (nameOrIndex == null || (nameOrIndex = nameOrIndex.trim()).length() == 0)
              throw new com.renrevia.config.ConfigParseException(location, "CONFIG_AGGREGATE_TYPE_WITHOUT_ID", name);
          }
        }

        String resetAttr = (String) attrs.get("reset");

        // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
        // calls reset(false).
        if (resetAttr != null)
          object.reset(Boolean.valueOf(resetAttr).booleanValue());

        context.add(object);
        context.add(entry);

        String id = (String) attrs.get("id");
        if ( id != null )
        {
            throw new com.renrevia.config.ConfigParseException(location + "(id=\"" + id + "\")", "CONFIG_OBJECT_DEFINITION_NOT_ALLOWED");
        }
      }
    }

    @Override
    public Object processNode(String name, Map attrs, List children) throws Exception
    {
      // Pops in the reverse of the push order: the Entry first, then its node.
      Entry entry = (Entry) context.remove(context.size() - 1);
      DAG   node  = (DAG)   context.remove(context.size() - 1);

      if (entry == null && node == null)
        return null;

      // The first child is taken as the element's text value, and only leaf types may hold one.
      if (children.size() != 0)
      {
        if (! entry.type().leaf())
          throw new com.renrevia.config.ConfigParseException(location, "CONFIG_DATA_AT_NONLEAF");

        String value = (String) children.get(0);

        // A map or list member that holds a non-null value must have received an aggregate id from
        // a name or index attribute, unless the node is a reference.
        if (entry.kind() != Entry.NODE && !(node instanceof DAGReference) && node.aggregateId() == null && value != null )
          throw new com.renrevia.config.ConfigParseException(location, "CONFIG_AGGREGATE_TYPE_WITHOUT_ID", name);

        node.set(value);
      }

      // An empty stack means the root element has just closed, so the finished tree is returned as
      // the parse result; inner elements return null.
      if (context.size() == 0)
        return root;

      return null;
    }
  }

  /**
   * Loads the URL given as the first argument, with no parent, and prints the loaded data as XML.
   */
  public static void main(String[] args)  throws Exception
  {
    URLSource tmp = new URLSource(new URL(args[0]), null);
    System.out.println(tmp.getXML());
  }

}
