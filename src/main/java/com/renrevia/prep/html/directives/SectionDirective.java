/*
 * Closes the open element at the configured stop level, then opens a section element around the
 * node's processed children and closes it again. The stop level is chosen with setSectionLevel
 * before processing.
 */
package com.renrevia.prep.html.directives;

import com.renrevia.prep.html.Directive;
import com.renrevia.prep.html.HTMLRule;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.RuleProcessor;

import java.io.IOException;

import org.w3c.dom.Node;

public class SectionDirective extends Directive
{
  static{
    new String("$Id: SectionDirective.java 42649 2012-06-18 16:26:55Z dev.beta@mail.example $");
  }

  private final short elementCode = 1;
  private short stopElement = 21;

  public void setSectionLevel(int sectionLevel)
  {
    // Levels 1 to 6 map to codes 15 to 20, the same codes StartsectionDirective opens for those
    // levels, so this closes a section started at that level. Any other level leaves the current
    // value, which starts at 21.
    switch(sectionLevel)
    {
      case 1: stopElement = 15;
              break;
      case 2: stopElement = 16;
              break;
      case 3: stopElement = 17;
              break;
      case 4: stopElement = 18;
              break;
      case 5: stopElement = 19;
              break;
      case 6: stopElement = 20;
              break;
    }
  }
  
  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    builder.endElement(stopElement);
    builder.startElement(elementCode);
    processor.process(node.getFirstChild(), builder);
    builder.endElement(elementCode);
  }
}
