/*
 * Builds and carries the XML-style response tree. Static helpers wrap one value or one attribute
 * into an element. createMessage turns a map of section names to result lists into a responses
 * root holding one purpose element per section, each with the answer elements its results
 * generate. writeDirectExternal and readDirectExternal move a tree through object streams in their
 * own binary layout, so the two must change together: the name, the attribute count and pairs, the
 * child count, then each child behind a one-byte tag.
 */
package com.renrevia.response;

import com.renrevia.request.RequestContext;
import com.renrevia.util.io.IOUtils;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.XMLUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Element extends Node
{
  static
  {
    String id = "$Id: Element.java 42649 2012-06-18 16:26:55Z developer@vcs.example $";
  }

/**
   * Serialization ID
   */
  private static final long serialVersionUID = 8100L;
  
  public Element(String name, Map attributes, List children) {
    super(name, attributes, children);
  }
  
  public Element(String name) {
    super(name);
  }
  
  
  public Element(String name, Map attributes) {
    super(name, attributes);
  }
  
  public Element(String name, List children) {
    super(name, children);
  }
    
  /**
   * Create a new element whose characteristics are equal to those of the 
   * specified node.
   * <p>
   * WARNING: No copy is performed.  The following fields are actually directly
   * referenced from the passed-in node:
   * <ul>
     <li>attributes
     <li>children
   * </ul>
   * As a result, changes to the wrapped element will be reflected in the 
   * original node, and vice versa.
   */
  public static Element wrapNode(Node template) {
   return new Element(template.getName(), template.getAttributes(), template.getChildren());
  }

  public static List getSingleList(Object element) {
    List children = new ArrayList(1);
    children.add(element);
    return children;
  }
  
  public static Map getSingleMap(Object key, Object value) {
    Map attributes = new HashMap(1);
    attributes.put(key, value);
    return attributes;
  }
  
  /**
   * Passes null attributes, so the element carries only the one child value.
   */
  public static Element getSingleElement(String tagName, Object value) {
    return new Element(tagName, null, getSingleList(value));
  }
  
  public static Element getSingleElement(String tagName, String attributeName, Object attributeValue, Object value) {
    return new Element(tagName, getSingleMap(attributeName, attributeValue), getSingleList(value));
  }

  /**
   * A null section map yields a responses element with no children, since createSectionElements
   * returns null and nothing is added.
   */
  public static Element createMessage( RequestContext requestContext, Map sections ) {
    List children = createSectionElements(requestContext, sections);

    List allChildren = new ArrayList();
    if(children!=null){
    	allChildren.addAll(children);
    }

    Element message = new Element("responses", getSingleMap("type", "response"), allChildren );

    return message;
  }

  private static List createSectionElements( RequestContext rc, Map sectionMap ) {

    if (sectionMap==null) return null;

    // Shared across all sections, so a glossary term is emitted once per message, in the first
    // section that reaches it; keys are lowercased, so "Cat" and "cat" count as the same term.
    Map glossaryTermsDefined = new HashMap();

    List sections = new ArrayList();

    for (Iterator it = sectionMap.keySet().iterator(); it.hasNext(); ) {
      String sectionName = (String) it.next();

      List sectionResults = (List) sectionMap.get(sectionName);

      double score = 0.;
      List answerElements = new ArrayList();
      if ((sectionResults!=null) && (sectionResults.size() > 0)) {
        // The section score is taken from the first result alone; an empty or null list leaves 0.0
        // and still yields a purpose element with no answers.
        Result firstResult = (Result) sectionResults.get(0);
        score = firstResult.getScore();

        for (int i=0; i < sectionResults.size(); i++) {
          Result result = (Result) sectionResults.get(i);

          // Don't duplicate definitions
          if (result instanceof GlossaryResult) {
            String term = ((GlossaryResult) result).getTerm().toLowerCase(); // lowercase terms for matching
            if (glossaryTermsDefined.get(term)!=null) {
              continue;
            }
            glossaryTermsDefined.put(term, term);
          }

          Element resultElement = null;
          try
          {
            // A failure here drops only this result: ThreadDeath is rethrown, and any other
            // Throwable is logged and leaves resultElement null, so nothing is added.
            resultElement = result.generateGIML(rc);
          }
          // reraise thread death exception
          catch(ThreadDeath e)
          {
            throw e;              
          }
          // log any problems, but do not let an exception propagate up the stack
          catch(Throwable t)
          {
            ResponseLogEvents.recordResponseGimlGenerationFailed(result.getId(), result.getResultType(), result.getSectionName(), t);
          }
          
          if (resultElement != null) 
          {
            String rule = result.getRule();
            if (rule != null) 
            {
              // The rule is stamped onto the generated element only when present, so answers
              // without one carry no rule attribute.
              resultElement.putAttribute("rule", rule);
            }
            
            answerElements.add(resultElement);
          }
        }
      }
      Map attrMap = new HashMap(5, 1);
      attrMap.put("score", Double.toString(score));
  
      //escape the xml
      attrMap.put("name", XMLUtil.escapeXML(sectionName));
      
      // Purpose attributes are merged last, so a score or name key among them replaces the values
      // set above.
      HashMap purposeAttributes = rc.getPurposeAttributes( sectionName );
      
      if (purposeAttributes != null)
        attrMap.putAll(purposeAttributes);
      
      Element sectionElement = new Element("purpose", attrMap, answerElements);
      sections.add(sectionElement);
    }
    return sections;
  }
  
  //this object writes directly to the given object output stream without first
  // creating a byte array.
  public void writeDirectExternal(ObjectOutput out)
    throws IOException
  {
   // Each Error, RuntimeException and IOException is printed and then rethrown unchanged, so
   // callers still see the failure.
   try {
    IOUtils.writeStringAsChars(out, getName());

    // Attribute keys and values are cast to String, so every attribute must hold strings to be
    // written.
    Map m = getAttributes();
    int tmp = m.size();
    out.writeInt(tmp);
    for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      IOUtils.writeStringAsChars(out, (String)e.getKey());
      IOUtils.writeStringAsChars(out, (String)e.getValue());
    }

    List l = getChildren();
    tmp = l.size();
    out.writeInt(tmp);
    for (int i = 0; i < tmp; i++) {
      Object o = l.get(i);
      
      // Tag 0 precedes a nested element written recursively and tag 1 a text string; any other
      // child gets tag 2 with no payload, so its content is not carried.
      if (o instanceof Element) {
        Element e = (Element)o;
        out.writeByte(0);
        e.writeDirectExternal(out);
      }
      else if (o instanceof String) {
        out.writeByte(1);
        IOUtils.writeStringAsChars(out, (String)o);
      }
      else {
        out.writeByte(2);
      }
    }
  } catch (java.lang.Error ex) {
    ex.printStackTrace();
    throw ex;
  } catch (java.lang.RuntimeException ex) {
    ex.printStackTrace();
    throw ex;
  }
 catch (java.io.IOException ex) { ex.printStackTrace(); throw ex;}

  }


  /**
   * Mirrors writeDirectExternal field for field; each nested call must consume exactly its own
   * element, because parent and child read from the same stream position.
   */
  public static Element readDirectExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
  String n = IOUtils.readStringFromChars(in);
  Element rc = new Element(n);
  
  int tmp = in.readInt();
  for (int i = 0; i < tmp; i++) {
    rc.putAttribute(IOUtils.readStringFromChars(in), IOUtils.readStringFromChars(in));
  }

  tmp = in.readInt();
  for (int i = 0; i < tmp; i++) {
    // Tag 2, or any unknown tag, reads nothing more and adds nothing: children [element, "hi", 5]
    // are written as tags 0, 1, 2 and come back as only the element and the text.
    byte t = in.readByte();
    if (t == 0) { // Element
      Element e = readDirectExternal(in);
      rc.addChild(e);
    }
    else if (t == 1) { // String
      String s = IOUtils.readStringFromChars(in);
      // A text child is restored through setText rather than addChild.
      rc.setText(s);
    }
  }
  return rc;  
}

}
