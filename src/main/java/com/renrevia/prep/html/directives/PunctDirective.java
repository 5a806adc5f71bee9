/*
 * Emits an empty marker element and then processes the children after it, so the children follow
 * the marker as siblings instead of being nested inside it.
 */
package com.renrevia.prep.html.directives;

import com.renrevia.prep.html.Directive;
import com.renrevia.prep.html.HTMLRule;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.RuleProcessor;

import java.io.IOException;

import org.w3c.dom.Node;

public class PunctDirective extends Directive
{
  static{
    new String("$Id: PunctDirective.java 42649 2012-06-18 16:26:55Z dev.beta@mail.example $");
  }
  
  private final short elementCode = 6;

  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    builder.startElement(elementCode);
    builder.endElement(elementCode);
    processor.process(node.getFirstChild(), builder); 
  }
}
