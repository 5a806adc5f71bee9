package com.renrevia.prep.html;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * What the HTML conversion does with an element that a rule matches: keep it as an IQXML element,
 * hide it, start a section, make a link or anchor, and so on. Subclasses implement
 * processInternal; they call back the RuleProcessor for the element's children.
 */
public abstract class Directive
{
  /**
   * Applies the directive to an element node.
   *
   * @param node the element
   * @param rule the rule that matched the element
   * @param processor the processor (for the children)
   * @param builder the IQXML output
   * @exception IOException on I/O error
   */
  public void process(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    // Nothing is written for a null node or rule, so processInternal may assume both are set.
    if (node == null || rule == null)
      return;
    processInternal(node, rule, processor, builder);
  }

  protected abstract void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder)
    throws IOException;

  public String toString()
  {
    String n = getClass().getName();
    // The class name without its package, e.g. "KeepDirective".
    return n.substring(n.lastIndexOf('.') + 1);
  }
}
