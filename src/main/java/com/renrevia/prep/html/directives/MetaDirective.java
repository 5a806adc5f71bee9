/*
 * Writes a node's name and content attributes as the text of one output element, in the form
 * [[[name]][[content]]]. The node's children are never processed.
 */
package com.renrevia.prep.html.directives;

import com.renrevia.prep.html.Directive;
import com.renrevia.prep.html.HTMLRule;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.RuleProcessor;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MetaDirective extends Directive
{
  static{
    new String("$Id: MetaDirective.java 42649 2012-06-18 16:26:55Z dev.beta@mail.example $");
  }
  
  private final short elementCode = 7;

  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    NamedNodeMap attributes = node.getAttributes();
    Node attrNode;
    builder.startElement(elementCode);
    // The bracket markers are written even when an attribute is missing, so a node with only a
    // content attribute "c" yields [[[]][[c]]].
    builder.characters("[[[");
    if((attrNode = attributes.getNamedItem("name")) != null)
    {
      builder.characters(attrNode.getNodeValue());
    }
    builder.characters("]][[");
    if((attrNode = attributes.getNamedItem("content")) != null)
    {
      builder.characters(attrNode.getNodeValue());
    }
    builder.characters("]]]");
    builder.endElement(elementCode);
  }
}
