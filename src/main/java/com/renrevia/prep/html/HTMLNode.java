package com.renrevia.prep.html;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pattern of an HTML element that a rule applies to: the tag name, attributes that must have
 * given values, and optionally one "operable" attribute that must only be present (its value is
 * what some directives use, e.g. the href of a link).
 */
public class HTMLNode
{
  private String name = null;
  /**
   * Created on the first addAttribute, so a pattern without attributes keeps it null; a
   * LinkedHashMap keeps the order the attributes were added in.
   */
  private Map attributes = null;
  private String operableAttrName = null;

  public HTMLNode(String name)
  {
    this.name = name;
  }

  public HTMLNode(String name, String operableAttrName)
  {
    this.name = name;
    this.operableAttrName = operableAttrName;
  }

  /** The tag name. */
  public String getName()
  {
    return name;
  }

  /**
   * Adds an attribute that the element must have with the given value. Element attribute values
   * are compared in lower case, so the value should be given in lower case.
   */
  public void addAttribute(String attrName, String attrValue)
  {
    // A null name or value is ignored; adding a name again replaces its value.
    if (attrName == null || attrValue == null)
      return;
    if (attributes == null)
      attributes = new LinkedHashMap();
    attributes.put(attrName, attrValue);
  }

  /**
   * @return the names of the attributes with values, in the order added, or null when there are
   * none
   */
  public Iterator getAttrNameIterator()
  {
    return attributes == null ? null : attributes.keySet().iterator();
  }

  /** @return the value the attribute must have, or null */
  public String getAttributeValue(String attrName)
  {
    return attributes == null || attrName == null ? null : (String) attributes.get(attrName);
  }

  /** @return the attribute that must only be present, or null */
  public String getOperableAttrName()
  {
    return operableAttrName;
  }

  public void setOperableAttrName(String operableAttrName)
  {
    this.operableAttrName = operableAttrName;
  }

  public String toString()
  {
    // A null name prints as "null"; e.g. name "a", attribute rel=nofollow and operable href give
    // "a{rel=nofollow}[href]".
    StringBuffer sb = new StringBuffer(String.valueOf(name));
    if (attributes != null)
      sb.append(attributes);
    if (operableAttrName != null)
      sb.append('[').append(operableAttrName).append(']');
    return sb.toString();
  }
}
