package com.renrevia.prep.html;

/**
 * A rule of the HTML conversion: the element pattern it matches, the directive applied to the
 * matching elements, and the IQXML attribute the directive writes (may be null).
 */
public class HTMLRule
{
  /**
   * The pattern is fixed at construction; the directive and IQXML attribute stay null until set.
   */
  private HTMLNode htmlNode = null;
  private Directive directive = null;
  private String iqxmlAttrName = null;

  public HTMLRule(HTMLNode htmlNode)
  {
    this.htmlNode = htmlNode;
  }

  public HTMLNode getHtmlNode()
  {
    return htmlNode;
  }

  public Directive getDirective()
  {
    return directive;
  }

  public void setDirective(Directive directive)
  {
    this.directive = directive;
  }

  public String getIqxmlAttrName()
  {
    return iqxmlAttrName;
  }

  public void setIqxmlAttrName(String iqxmlAttrName)
  {
    this.iqxmlAttrName = iqxmlAttrName;
  }

  public String toString()
  {
    return htmlNode + " -> " + directive;
  }
}
