/*
 * Wraps a node's processed children in an output element with code 9 when the source node has the
 * chosen attribute, and otherwise passes the children through unwrapped.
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

public class LinkDirective extends Directive
{
  static{
    new String("$Id: LinkDirective.java 42649 2012-06-18 16:26:55Z dev.beta@mail.example $");
  }
  
  private final short elementCode = 9;
  private final String iqAttrName = "href";

  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    HTMLNode htmlNode = rule.getHtmlNode();
    NamedNodeMap attributes = node.getAttributes();
    String attrName = htmlNode.getOperableAttrName();
    Node attrNode = null;
    
    // When the HTMLNode names no source attribute, the "href" attribute is read.
    attrName = attrName != null ? attrName : iqAttrName;
    attrNode = attributes.getNamedItem(attrName);

    if(attrNode != null)
    {
      // The output attribute is always written as "href", whatever source attribute supplied the
      // value, because the rule's output attribute name is never consulted here.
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
