/*
 * Turns a source element into one output element that carries a single attribute value read from
 * that element, and lets the RuleProcessor handle the element's children inside it. The rule's
 * HTMLNode chooses which source attribute to read, and the rule can rename the output attribute.
 * When the source attribute is missing, the children are still processed but nothing wraps them.
 */
package com.renrevia.prep.html.directives;

import com.renrevia.prep.html.Directive;
import com.renrevia.prep.html.HTMLNode;
import com.renrevia.prep.html.HTMLRule;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.RuleProcessor;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AnchorDirective extends Directive
{
  static{
    new String("$Id: AnchorDirective.java 62804 2014-07-21 17:13:35Z dev.alpha@mail.example $");
  }

  private final short elementCode = 8;
  private final String iqAttrName = "name";

  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    HTMLNode htmlNode = rule.getHtmlNode();
    NamedNodeMap attributes = node.getAttributes();
    String attrName = htmlNode.getOperableAttrName();
    String iqxmlAttrName = rule.getIqxmlAttrName();
    Node attrNode = null;

    // When the HTMLNode names no source attribute, the attribute called "name" is read.
    attrName = attrName != null ? attrName : iqAttrName;
    attrNode = attributes.getNamedItem(attrName);

    if(attrNode != null)
    {
      // The rule's output attribute name is used if it has one; otherwise the same "name" key used
      // for the lookup is written.
      if (iqxmlAttrName != null)
        builder.startElement(elementCode, iqxmlAttrName, attrNode.getNodeValue());
      else
        builder.startElement(elementCode, iqAttrName, attrNode.getNodeValue());
      processor.process(node.getFirstChild(), builder);
      builder.endElement(elementCode);
    }
    else
    {
      processor.process(node.getFirstChild(), builder);
    }
  }
}
