/*
 * Maps a source element onto the output element that IQXMLElements registers under the HTMLNode's
 * name, picks at most one attribute to carry over, and processes the children inside it. When no
 * output element is registered, the node itself disappears but its children are still processed.
 */
package com.renrevia.prep.html.directives;

import com.renrevia.prep.html.Directive;
import com.renrevia.prep.html.HTMLNode;
import com.renrevia.prep.html.HTMLRule;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.IQXMLElements;
import com.renrevia.prep.html.RuleProcessor;

import java.io.IOException;

import org.w3c.dom.Node;

public class KeepDirective extends Directive
{
  static{
    new String("$Id: KeepDirective.java 42649 2012-06-18 16:26:55Z dev.beta@mail.example $");
  }
  
  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    HTMLNode htmlNode = rule.getHtmlNode();
    String htmlAttrName = htmlNode.getOperableAttrName();
    String iqxmlAttrName = rule.getIqxmlAttrName();
    String attrValue = null;
    IQXMLElements.Element element = IQXMLElements.getElement(htmlNode.getName());
    if (element != null)
    {
      // The attribute is chosen in this order: the element's required attribute, then the rule's
      // attribute if the element accepts it, then the HTMLNode's operable attribute if accepted,
      // else none. For example, if the rule's attribute "x" is rejected and the operable attribute
      // "y" is accepted, the output uses "y".
      if (element.hasRequiredAttribute())
        iqxmlAttrName = element.getRequiredAttribute();
      else if (!element.validateAttribute(iqxmlAttrName))
      {
        if (element.validateAttribute(htmlAttrName))
          iqxmlAttrName = htmlAttrName;
        else
          iqxmlAttrName = null;
      }

      // When no source attribute is named, the value is read from the source attribute that has
      // the chosen output name.
      if (null == htmlAttrName && iqxmlAttrName != null)
        htmlAttrName = iqxmlAttrName;

      if (iqxmlAttrName != null)
      {
        // If the source attribute is missing, the element is still started, with a null value.
        Node valueNode = node.getAttributes().getNamedItem(htmlAttrName);
        if (valueNode != null)
          attrValue = valueNode.getNodeValue();              
        builder.startElement(element.getCode(), iqxmlAttrName, attrValue);
        processor.process(node.getFirstChild(), builder);
      }
      else
      {
        builder.startElement(element.getCode());
        // With no output attribute, a named source attribute's value becomes the element's text
        // and the children are skipped; otherwise the children are processed through
        // processDoctitle while the builder reports isDoctitle.
        if (htmlAttrName != null)
        {
          Node valueNode = node.getAttributes().getNamedItem(htmlAttrName);
          if (valueNode != null)
            builder.characters(valueNode.getNodeValue());
        }
        else if (builder.isDoctitle())
          processor.processDoctitle(node.getFirstChild(), builder);
        else
          processor.process(node.getFirstChild(), builder);
      }
      builder.endElement(element.getCode());
    }
    else
    {
      processor.process(node.getFirstChild(), builder);
    }
  }
}
