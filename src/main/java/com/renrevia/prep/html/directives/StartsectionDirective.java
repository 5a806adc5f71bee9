/*
 * Starts a section at a configured level by closing any open element with that level's code and
 * opening a new one. The new element is not ended here, so content processed later falls inside it
 * until the next start at that level, or a SectionDirective set to the matching level, closes it.
 * Headings that sit inside an A element are wrapped in element code 4 instead and start no
 * section. The title flag decides whether the node's own children are wrapped in element code 10.
 */
package com.renrevia.prep.html.directives;

import com.renrevia.prep.html.Directive;
import com.renrevia.prep.html.HTMLRule;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.RuleProcessor;

import java.io.IOException;

import org.w3c.dom.Node;

public class StartsectionDirective extends Directive
{
  static{
    new String("$Id: StartsectionDirective.java 42649 2012-06-18 16:26:55Z dev.beta@mail.example $");
  }
  
  private short elementCode = 21;
  
  private boolean producingTitle = false;
  
  public void setSectionLevel(int sectionLevel)
  {
    switch(sectionLevel)
    {
      case 1: elementCode = 15;
              break;
      case 2: elementCode = 16;
              break;
      case 3: elementCode = 17;
              break;
      case 4: elementCode = 18;
              break;
      case 5: elementCode = 19;
              break;
      case 6: elementCode = 20;
              break;
    }
  }

  public void enableStartsectionTitle(boolean producingTitle)
  {
    this.producingTitle = producingTitle;
  }
  
  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    Node currentNode = node;
    //headings inside anchor elements do not start a section
    if (node.getNodeName().startsWith("H"))
    { 
      currentNode = currentNode.getParentNode();
      while (currentNode != null)
      {
        if (currentNode.getNodeName().equals("A"))
        {
          builder.startElement((short) 4);
          processor.process(node.getFirstChild(), builder);
          builder.endElement((short) 4);
          return;
        }
        else
          currentNode = currentNode.getParentNode();
      }
    }     
    // Ending before starting closes the previous section of this level, which makes consecutive
    // starts siblings rather than nested elements.
    builder.endElement(elementCode);
    builder.startElement(elementCode);
    if(producingTitle)
    {     
      builder.startElement((short) 10);
      processor.process(node.getFirstChild(), builder);
      builder.endElement((short) 10);
    }
    else
    {
      processor.process(node.getFirstChild(), builder); 
    }
  }
}
