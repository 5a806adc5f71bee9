package com.renrevia.prep.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class applies <code>Directives</code> to convert an HTML document 
 * to IQXML. Users can use methods of <code>RuleProcessor</code> to configure 
 * the HTML parsing/conversion process. Also contains several methods to 
 * process the HTML tree.
 */
public class RuleProcessor 
{ 
  static 
  {
    new String ("$Id: RuleProcessor.java 42649 2012-06-18 16:26:55Z dev.beta@corp.example $");
  } 

  private HTMLNode   doctitle   = null;
  private Node       doctitleNode = null;
  private Map    hiddenTags   = null,
              rules     = null;
  private RulesBuilder rulesBuilder = null;
  private RulesMatcher  rulesMatcher = null;

  public RuleProcessor()
  {
    hiddenTags = new HashMap();
    rules      = new HashMap();
    rulesBuilder = new RulesBuilder();
    rulesMatcher = new RulesMatcher();
  }

  /**
   * Sets the HTML node pattern that identifies the document title.
   * 
   * @param doctitle <code>HTMLNode</code> describing the title element.
   */
  public void setDoctitle(HTMLNode doctitle)
  {
    if (doctitle != null && doctitle.getName() != null)
      this.doctitle = doctitle;
  }

  /**
   * Registers a tag whose elements, including their content, are skipped
   * during processing.
   * 
   * @param tagName <code>String</code> Name of the tag to be hidden.
   */
  public void addHiddenTag(String tagName)
  {
    // Keys are upper-cased and lookups upper-case too, so matching ignores case; a null tagName
    // throws.
    hiddenTags.put(tagName.toUpperCase(), Boolean.TRUE);
  }
 
  /**
   * Adds a rule / <code>Directive</code> to the tree.
   * 
   * @param htmlNode <code>HTMLNode</code>.
   * @param directive <code>Directive</code> applied to matching nodes.
   */
  public void addRule(HTMLNode htmlNode, Directive directive)
  {
    addRule(htmlNode, directive, null);
  } 

  
  /**
   * Adds a rule / directive to the tree. Defines the parsing processing of 
   * HTML document.
   * 
   * @param htmlNode <code>HTMLNode</code>.
   * @param directive {@link com.renrevia.prep.html.Directive}
   * @param iqxmlAttrName <code>String</code> might be null
   */
  public void addRule(HTMLNode htmlNode, Directive directive, String iqxmlAttrName)
  {
    rulesBuilder.addRule(htmlNode, directive, iqxmlAttrName);
  }
 
  /**
   * Processes an element node with its matching directive, or its children
   * if no directive matches.
   * 
   * @param node <code>Node</code>.
   * @param builder <code>IQXMLBuilder</code>. 
   * 
   * @exception IOException on I/O error.
   */
  private void processElement(Node node, IQXMLBuilder builder) throws IOException
  {
    String nodeName = null;
    // A hidden element is skipped together with its whole subtree.
    if ((nodeName = node.getNodeName()) != null && ! isHiddenElement(nodeName))
    {
      //First check for the directive matching the node
      HTMLRule rule = rulesMatcher.match(node);
      Directive directive = null;
      if (rule != null && (directive = rule.getDirective()) != null)
      {        
        //Found a directive let it process this node
        directive.process(node, rule, this, builder);
      }
      else
      {
        //start and end element P as this is unknown node
        //process the node as inline text / PCDATA.
        process(node.getFirstChild(), builder);
        builder.endElement(IQXMLElements.P);
      }
    }
  }
 
  /**
   * Checks the specified element should be hidden from the
   * DOM tree.
   * 
   * @param nodeName <code> String</code>
   * @return boolean hidden node or not.
   */
  private boolean isHiddenElement(String nodeName)
  {
    if (nodeName != null  && hiddenTags.get(nodeName.toUpperCase()) != null)
      return true;
    return false;
  }
  
  /**
   * Searches the tree for the doctitle node; when found, it is detached from
   * the tree and its content is kept for processDoctitle.
   * 
   * @param node <code>Node</code>.
   * @param builder <code>IQXMLBuilder</code> for building the IQXML
   * document.
   * 
   * @return boolean true once the search can stop.
   */
  public boolean preprocess(Node node, IQXMLBuilder builder)
  {
    Node parentNode = null;
    while (node != null)
    {
      if (Node.ELEMENT_NODE == node.getNodeType())
      {
        // Only the first matching node is taken. The node is removed and only its first child is
        // kept; processDoctitle walks that child's siblings too.
        if (null == doctitleNode && isDoctitleNode(node))
        {
          //If Doctitle is found remove it from Node tree along with its attributes
          //Its content is processed later through processDoctitle
          doctitleNode = node.getFirstChild();
          if ((parentNode = node.getParentNode()) != null)
          {
            parentNode.removeChild(node);
          }
        }
        // Stops as soon as a title is found, or at once when no doctitle pattern is set, so
        // without one only the first element is visited. Otherwise the search goes depth first.
        if (doctitleNode != null || null == doctitle || preprocess(node.getFirstChild(), builder))
          return true;
      }
      node = node.getNextSibling();
    }
    return false;
  }
  
  /**
   * Processes the content of the detached doctitle node if one was found,
   * otherwise the given node.
   * 
   * @param node <code>Node</code>.
   * @param builder <code>IQXMLBuilder</code>for building the IQXML
   * @exception IOException on I/O error.
   */
  public void processDoctitle(Node node, IQXMLBuilder builder) throws IOException
  {
    if (doctitleNode != null)
      process(doctitleNode, builder);
    else
      process(node, builder);
  }
 
  /**
   *  Process all nodes of the DOM HTML document tree in depth of first traversal.
   *   
   * @param node <code>Node</code>.
   * @param builder <code>IQXMLBuilder</code>.
   * @exception IOException on I/O error
   */
  public void process(Node node, IQXMLBuilder builder) throws IOException
  { 
    short nodeType = 0;
    while (node != null)
    {
      nodeType = node.getNodeType();
      if (Node.ELEMENT_NODE == nodeType)
      {
        processElement(node, builder);
      }
      else if (Node.TEXT_NODE == nodeType)
      {
        builder.characters(node.getNodeValue());
      }
      else if (Node.ENTITY_REFERENCE_NODE == nodeType)
      {
        builder.entity(node.getNodeName());
      }
      node = node.getNextSibling();
    }
  }

  /**
   * Resetting the document node to build / process again.
   *
   */
  public void reset()
  {
    doctitleNode = null;
  }
  
  /**
   * Checks whether the node matches the configured doctitle name and attributes.
   * 
   * @param node <code>Node</code>.
   * 
   * @return boolean true /false.
   */
  private boolean isDoctitleNode(Node node)
  {
    String nodeName = node.getNodeName();  
    // Needs every configured attribute to match exactly, with case kept. Extra attributes on the
    // node are allowed.
    if (doctitle != null && doctitle.getName().equalsIgnoreCase(nodeName))
    {
      Iterator it = doctitle.getAttrNameIterator();
      Node  valueNode = null;
      NamedNodeMap attributes = node.getAttributes();
      if (it != null)
      {
        while(it.hasNext())
        {
          String attrName = (String)it.next();
          String attrValue = doctitle.getAttributeValue(attrName);
          // Uses the attributes of an element node, so they are assumed to be non-null.
          if (null == ((valueNode = attributes.getNamedItem(attrName)))
              || ! attrValue.equals(valueNode.getNodeValue()))
          { 
            return false;
          }
        }
      }
       return true;
    }
    return false;
  }
 
  /**
   * Building rules for processing elements e.g section, heading etc.
   * 
   */
  private class RulesBuilder 
  {
    /**
     * Add rules for un/matched elements.
     * 
     * @param htmlNode <code>HTMLNode</code> to be processed.
     * @param directive <code>Directive</code> for an element.
     * @param iqxmlAttrName <code>String</code> 
     */
    void addRule(HTMLNode htmlNode, Directive directive, String iqxmlAttrName)
    {
      HTMLRule rule = getRule(htmlNode);
      if (rule != null)
      {
        rule.setDirective(directive);
        rule.setIqxmlAttrName(iqxmlAttrName);
      }
    }
  
    /**
     * Get HTMLRule from Rule element.
     * @param htmlNode
     * @return HTMLRule  
     */
    private HTMLRule getRule(HTMLNode htmlNode)
    {
      HTMLRule rule = null;
      String tagName = null;
      if (htmlNode != null && (tagName = htmlNode.getName()) != null)
      {
        // Rules are held in one tree per upper-cased tag; each path through the tree is a sequence
        // of attribute name and value pairs.
        RuleNode rootNode = (RuleNode)rules.get(tagName.toUpperCase());
        if (null == rootNode)
        {
          rootNode = new RuleNode();
          rules.put(tagName.toUpperCase(), rootNode);
        }
        rule = getRule (rootNode, htmlNode);
      }
      return rule;
    }
  
    /**
     * Get HTMLRule from Rule node.
     * @param rootNode
     * @param htmlNode
     * @return HTMLRule  
     */
    private HTMLRule getRule (RuleNode rootNode, HTMLNode htmlNode)
    {
      HTMLRule rule = null;
      if (rootNode != null && htmlNode != null)
      {
        Set attrNames = new HashSet();
        // Follows the existing path as far as it goes, gathering the attribute names already used,
        // so that they are not added twice below.
        RuleNode node = match(rootNode, htmlNode, attrNames);
        Iterator it = htmlNode.getAttrNameIterator();
        if (it != null)
        {
          String attrName = null;
          String attrValue = null;
          //Start adding the remaining elements to the ruleNode
          while(node != null && it.hasNext())
          {
            attrName = (String)it.next();
            if (attrNames.contains(attrName))
              continue;
            attrValue =  htmlNode.getAttributeValue(attrName);
            // Each further attribute gets a fresh node under the one before it. If that name and
            // value already exist at this level, the older subtree is replaced.
            node = node.addChild(attrName, attrValue, new RuleNode());
          }
        }
        // An operable attribute matches on presence alone, whatever its value; the existing node
        // is reused so that rules already set under it are kept.
        String attrName = htmlNode.getOperableAttrName();
        RuleNode operableNode = null; 
        if (node != null && attrName != null)
        {
          operableNode = node.getChild(attrName);
          if (operableNode != null)
          {
            node = operableNode;
          }
          else
          {
            node = node.addChild(attrName, new RuleNode());
          }
        }
        if (node != null)
        {
          // Keeps any rule already at this path, so adding the same pattern again updates the
          // existing rule's directive.
          if (null == (rule = node.getRule()))
            node.setRule((rule = new HTMLRule(htmlNode)));
        }
      }
      return rule;
    }
  
    /**
     * Matching of html node to the xml node
     * @param node
     * @param htmlNode
     * @param attrNames
     * @return the deepest matching RuleNode
     */
    private RuleNode match(RuleNode node, HTMLNode htmlNode, Set attrNames)
    {
      String attrName = null;
      String attrValue = null;
      RuleNode retNode = node;
      if (node != null && htmlNode != null)
      {
        List list = node.getAttrNames();
        RuleNode tmpNode = null;
  
        for (int i=0; i<list.size(); ++i)
        {
          attrName = (String)list.get(i);
          attrValue = htmlNode.getAttributeValue(attrName);
          if (attrValue != null)
          {
            if (attrNames != null)
              attrNames.add(attrName);
            tmpNode = node.getChild(attrName, attrValue);
            if (tmpNode != null)
            {
              retNode =  match(tmpNode, htmlNode, attrNames);
              // Only the first attribute of the node that the pattern carries is followed.
              break;
            }
            else
            {
              // Creates the branch for an unseen value; getRule then adds the remaining attributes
              // under it.
              retNode = new RuleNode();
              node.addChild(attrName, attrValue, retNode);
              break;
            }
          }
        }
      }
      return retNode;
    }
  }
  
  /**
   * Class RulesMatcher matches HTML node name and attribute to the
   * generated xml nodes.
   * 
   */
  private class RulesMatcher 
  {
    /**
     * Get HTMLRule for Node from rules.
     * @param node
     * @return HTMLRule
     */
    HTMLRule match(Node node)
    {
      HTMLRule rule = null;
      String nodeName = null;
      if (node != null && (nodeName = node.getNodeName()) != null)
      {
        rule = match(node.getAttributes(), (RuleNode)rules.get(nodeName.toUpperCase()));
      }
      return rule;
    }
  
    /**
     * Get HTMLRule from rules.
     * @param attributes
     * @param ruleNode
     * @return HTMLRule
     */
    private HTMLRule match(NamedNodeMap attributes, RuleNode ruleNode)
    {
      String attrName = null;
      String attrValue = null;
      HTMLRule retRule = null;
      Node  valueNode = null;
  
      if (ruleNode != null)
      {
        List  attrNames = ruleNode.getAttrNames();
        // Tries each attribute in insertion order and keeps the first subtree that returns a rule.
        for (int i=0; i<attrNames.size() && null == retRule; ++i)
        {
          attrName =(String)attrNames.get(i);
          valueNode = attributes.getNamedItem(attrName);
          if (valueNode != null)
          {
            attrValue = valueNode.getNodeValue();
            if (attrValue != null)
            {
              // Node values are lower-cased before lookup, so rule values only match when they
              // were stored in lower case.
              attrValue = attrValue.toLowerCase();
              retRule = match(attributes, ruleNode.getChild(attrName, attrValue));
            }
          }
        }
        attrNames = ruleNode.getOperableAttrNames();
        for (int i=0; i<attrNames.size() && null == retRule; ++i)
        {
          attrName = (String)attrNames.get(i);
          if (attributes.getNamedItem(attrName) != null)
          {
            // The child exists because operable names are added only with a node.
            retRule = ruleNode.getChild(attrName).getRule();
          }
        }
        if (null == retRule)
        {
          // Falls back to the rule of this node when no more specific path matches. That rule may
          // be null.
          retRule = ruleNode.getRule();
        }
      }
  
      return retRule;
    }
  }
  
  /**
   * Rules defining the processing of node within the XML document.
   * 
   */
  private class RuleNode
  {
    private Map  pathes     = null;
    private List  attrNames   = null;
    private Map  operableAttrPath = null;
    private List  operableAttrNames= null;
    private HTMLRule rule     = null;
  
    /**
     * Gets attributeNames referenced by this RuleNode. 
     * @return a list of attribute names or the empty list
     */
    public List getAttrNames()
    {
      if (attrNames != null)
        return Collections.unmodifiableList(attrNames);
      return Collections.EMPTY_LIST;
    }
  
    /**
     * Gets attributeNames without condition.
     * @return a list of attribute names or the empty list
     */
    public List getOperableAttrNames()
    {
      if (operableAttrNames != null)
        return Collections.unmodifiableList(operableAttrNames);
      return Collections.EMPTY_LIST;
    }
  
    /**
     * Gets the RuleNode reference by this RuleNode using the specified attribute
     * name and attribute value.
     * @param attrName the attribute name that references the RuleNode
     * @param attrValue the attribute value that references the RuleNode
     * @return the RuleNode or null if the RuleNode could not be found
     */
    public RuleNode getChild(String attrName, String attrValue)
    {
      RuleNode child = null;
      if (pathes != null && attrName != null && attrValue != null)
      {
        Map children = (Map)pathes.get(attrName);
        if (children != null)
        {
          child = (RuleNode)children.get(attrValue);
        }
      }
      return child;
    }
  
    /**
     * Gets the RuleNode using the specified operableAttrName.
     * @param operableAttrName
     * @return node or null if the specified RuleNode is not found
     */
    public RuleNode getChild(String operableAttrName)
    {
      RuleNode child = null;
      if (operableAttrPath != null && operableAttrName != null)
      {
        child = (RuleNode)operableAttrPath.get(operableAttrName);
      }
      return child;
    }
  
    /**
     * Adds a RuleNode as a child of this RuleNode's operableAttrPath using the
     * operableAttrName, replacing any RuleNode already stored under that name.
     * @param operableAttrName the name of the attribute that will reference the specified ruleNode
     * @param node the ruleNode
     * @return the added ruleNode or null if the ruleNode to add was null or the
     *     operableAttrName was null
     */
    public RuleNode addChild(String operableAttrName, RuleNode node)
    {
      if (operableAttrName != null && node != null)
      {
        if (null == operableAttrPath)
        {
          operableAttrPath = new HashMap();
          operableAttrNames = new ArrayList();
        }
        operableAttrPath.put(operableAttrName, node);
        // Adding the same name twice lists it twice here, while the map keeps only the latest
        // node.
        operableAttrNames.add(operableAttrName);
        return node;
      }
      return null;
    }
  
    /**
     * Adds a RuleNode as a child of this RuleNode using the attribute name and
     * attribute value, replacing any RuleNode already stored under that name
     * and value.
     * 
     * @param attrName the name of the attribute that will reference the specified ruleNode
     * @param attrValue the value of the attribute that will reference the specified ruleNode
     * @param node the RuleNode
     * 
     * @return the added RuleNode or null if the RuleNode to add was null or the
     *     attributeName or the attributeValue was null
     */
    public RuleNode addChild(String attrName, String attrValue, RuleNode node)
    {
      if (attrName != null && attrValue != null && node != null)
      {
        if (null == pathes)
        {
          pathes = new HashMap();
          attrNames = new ArrayList();
        }
        Map children = (Map)pathes.get(attrName);
        if (null == children)
        {
          children = new HashMap();
          pathes.put(attrName, children);
          attrNames.add(attrName);
        }
        children.put(attrValue, node);
        return node;
      }
      return null;
    }  
  
    /**
     * Sets the specified HTMLRule as the rule for the RuleNode.
     * @param rule
     */
    public void setRule(HTMLRule rule)
    {
      this.rule = rule;
    }
  
    /**
     * Gets the HTMLRule referenced by the RuleNode
     * @return rule
     */
    public HTMLRule getRule()
    {
      return rule;
    }
  
  }
}
