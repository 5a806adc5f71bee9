package com.renrevia.prep.html;

import java.util.HashMap;
import java.util.Map;

/**
 * The constants and methods of <code>IQXMLElements</code> are defining 
 * <code>Element</code> and its IQXML elements. 
 * 
 * 
 */
public class IQXMLElements 
{
  static 
  {
    new String ("$Id: IQXMLElements.java 42649 2012-06-18 16:26:55Z dev.beta@corp.example $");
  }
  
  /** Elements codes. */ 
  public static final short DOCUMENT = 0;
  /**
   * Codes double as array indexes into elements, so they must stay dense and start at 0.
   */
  public static final short SECTION = 1;
  public static final short SUBSECTION = 2;
  public static final short EMBED = 3;
  public static final short P = 4;
  public static final short DATA = 5;
  public static final short S = 6;
  public static final short META = 7;
  public static final short A = 8;
  public static final short LINK = 9;
  public static final short TITLE = 10;
  public static final short SUPER = 11;
  public static final short FACET = 12;
  public static final short GRANT = 13;
  public static final short DENY = 14;
  //Section depth elements
  public static final short SECTION1 = 15;
  public static final short SECTION2 = 16;
  public static final short SECTION3 = 17;
  public static final short SECTION4 = 18;
  public static final short SECTION5 = 19;
  public static final short SECTION6 = 20;
  /**
   * UNKNOWN equals the table size, so getElement returns null for it.
   */
  public static final short UNKNOWN = 21;
  private static Element[] elements;  
  private static Map namedElements;

  static
  {
    // The size must exceed the highest real code, currently 20.
    elements = new Element[21];
    namedElements = new HashMap();
    
    // Child list for document; a section or subsection is allowed anywhere a SECTION is listed,
    // and a numbered section anywhere SECTION1 is listed.
    short[] children = {META, TITLE, EMBED, SECTION, SECTION1, P, A, LINK, DATA, FACET, GRANT, DENY};
    addElement(new Element(DOCUMENT, "document", children, false));
    children = new short[]{TITLE, EMBED, SECTION, P, A, LINK, DATA, FACET, GRANT, DENY};
    addElement(new Element(SECTION, "section", children, false));
    addElement(new Element(SUBSECTION, "subsection", children, false));
    // Numbered sections have a null name. They are written as section or subsection through
    // getDisplayElement and are never found by name.
    children = new short[]{TITLE, EMBED, SECTION, SECTION1, P, A, LINK, DATA, FACET, GRANT, DENY};
    addElement(new Element(SECTION1, null, children, false));
    addElement(new Element(SECTION2, null, children, false));
    addElement(new Element(SECTION3, null, children, false));
    addElement(new Element(SECTION4, null, children, false));
    addElement(new Element(SECTION5, null, children, false));
    addElement(new Element(SECTION6, null, children, false));
    children = new short[]{SECTION, SECTION1, P, S, LINK};
    // Embed accepts text and its own child list, and always writes an "id" attribute.
    addElement(new Element(EMBED, "embed", children, true, "id", true));
    children = new short[]{S, EMBED, META, A, LINK, DATA, FACET, GRANT, DENY};
    addElement(new Element(P, "p", children, true));
    // This constructor sets any, so these elements accept every child and text.
    addElement(new Element(DATA, "data", true));
    // S takes an optional "aux" attribute that is written only when passed by name.
    addElement(new Element(S, "s", new short[]{A, LINK, DATA}, true, "aux", false));
    addElement(new Element(META, "meta", true));
    addElement(new Element(A, "a", true, "name", true));
    addElement(new Element(LINK, "link", new short[]{LINK, A, S, P}, true, "href", true));
    addElement(new Element(TITLE, "title", true));
    // SUPER has no child list and is not "any", so it holds only text.
    addElement(new Element(SUPER, "super", null, true));
    addElement(new Element(FACET, "facet", true));
    addElement(new Element(GRANT, "grant", true));
    addElement(new Element(DENY, "deny", true));
  }
  
  private static void addElement(Element element)
  {
    // Codes outside the table are ignored silently; for names, the last element added under a name
    // wins, and null names share one map key.
    if (element.getCode() > -1 && element.getCode() < elements.length)
    {
      elements[element.getCode()] = element;
      namedElements.put(element.getName(), element);
    }
  }
  
  /**
   * Gets the IQXMLElements.Element using its code.
   * 
   * @param code short value for the element
   * @return IQXMLElements.Element a element or null if the code is out of range
   */
  public static Element getElement(short code)
  {
    if (code > -1 && code < elements.length)
      return elements[code];
    return null;
  }

  /**
   * Gets the IQXMLElements.Element using its name.
   * 
   * @param element String value for the element
   * @return IQXMLElements.Element a element or null if not found
   */
  public static Element getElement(String element)
  {
    return (Element)namedElements.get(element);
  }
  
  /**
   * Gets the code of the IQXMLElements.Element using its name.
   * 
   * @param element String value for the element
   * @return short corresponding constant code, or UNKNOWN if not found
   */
  public static short getCode(String element)
  {
    Element ret = (Element)namedElements.get(element);
    return (ret != null ? ret.getCode() : UNKNOWN);
  }

  private static boolean isSection(short elementCode)
  {
    // Treats SECTION and SUBSECTION as the same kind of child.
    return (SECTION == elementCode || SUBSECTION == elementCode);
  }
  private static boolean isStartsection(short elementCode)
  {
    return (elementCode >= IQXMLElements.SECTION1 && elementCode <= IQXMLElements.SECTION6);
  }
  
  /**
   * Each IQXML Element is represented by this class.
   * 
   * 
   */
  public static class Element
  { 
    private short code     = UNKNOWN;
    private String name     = null;
    private boolean any    = false;
    private short[] children = null;
    private String attribute =null;
    private boolean attributeRequired = false;
    private boolean pcdata = false;

    Element(short code, String name, short[] children, boolean pcdata)
    {
      this.code = code;
      this.name = name;
      this.children = children;
      this.pcdata = pcdata;
    }
    Element(short code, String name, boolean any)
    {
      this.code = code;
      this.name = name;
      this.any   = any;
    }
    Element(short code, String name, short[] children, boolean pcdata, String attribute, boolean attributeRequired)
    {
      this.code = code;
      this.name = name;
      this.children = children;
      this.attribute = attribute;
      this.attributeRequired = attributeRequired;
      this.pcdata = pcdata;
    }

    Element(short code, String name, boolean any, String attribute, boolean attributeRequired)
    {
      this.code = code;
      this.name = name;
      this.any   = any;
      this.attribute = attribute;
      this.attributeRequired = attributeRequired;
    }

    /**
     * To get Element code.
     * 
     * @return short code value of the element due to its nature
     */
    public short getCode()
    {
      return code;
    }
    
    /**
     * Getting of Element Name used for parsing.
     * @return String name of the element.
     */
    public String getName()
    {
      return name;
    }
    
    public String getRequiredAttribute()
    {
      // Returns null when the attribute is optional, so callers add it only when it is required.
      return (attributeRequired ?  attribute : null);
    }
    
    /**
     * Validation of the required attribute of this element.
     * 
     * @return boolean true / false based upon logics.
     */
    public boolean hasRequiredAttribute()
    {
      return attributeRequired;
    }
    
    /**
     * Attribute validation of this element checks the name of the attribute. 
     * 
     * @param attrName is name of attribute which will match with the attribute
     * name of the parsing string.
     * 
     * @return boolean true if supplied attribute name and attributeal name of 
     * the element are same
     */
    public boolean validateAttribute(String attrName)
    {
      return (attrName != null && attrName.equals(attribute));
    }
    
    /**
     * Checks weather the receiving element can have the passed element as a child.
     * 
     * @param childCode short integer for the element to be added as the child element.
     * 
     * @return boolean true/false based upon the logic.
     */
    public boolean contains(short childCode)
    {
      // An "any" element accepts every child, including sections.
      if (any)
        return true;
      
      if (children != null)
      {
        //Special handling for section depth elements
        if (IQXMLElements.isSection(childCode))
        {
          childCode = SECTION;
        }
        else if (isStartsection(childCode))
        {
          childCode = SECTION1;
        }
        for (int i=0; i<children.length; ++i)
        {
          if (children[i] == childCode)
            return true;
        }
      }
      return false;
    }
    
    /**
     * Containing text i.e. PCDATA or is any
     * 
     * @return boolean true/false based on logics.
     */
    public boolean containsText()
    {
      return (pcdata || any);
    }

    /**
     * Validating the section containing the element.
     *  
     * @return boolean true/false based on logics.
     */
    public boolean isSection()
    {
      return (IQXMLElements.isSection(code) || isStartsection(code));
    }
   
    /**
     * To verify the elements in order e.g section1 > section2.
     * 
     * @param elementCode short representing elements.
     * 
     * @return boolean true if previous element is lower as specified element else false.
     */
    public boolean lowerThan(short elementCode)
    {
      // True only for numbered sections, when this one is deeper. For example SECTION3 is lower
      // than SECTION1, so ending SECTION1 closes SECTION3 first.
      return (isStartsection(code) && isStartsection(elementCode) && code > elementCode);
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(super.toString()).append("(").append(code).append(")");      
      return sb.toString();
    }
    
  }
}
