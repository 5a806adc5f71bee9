/*
 * Drops a matched node together with its whole subtree, because processInternal emits nothing and
 * never passes the children to the RuleProcessor, so no text under the node reaches the builder.
 */
package com.renrevia.prep.html.directives;

import com.renrevia.prep.html.Directive;
import com.renrevia.prep.html.HTMLRule;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.RuleProcessor;

import java.io.IOException;

import org.w3c.dom.Node;

public class HideDirective extends Directive
{
  static{
    new String("$Id: HideDirective.java 42649 2012-06-18 16:26:55Z dev.beta@mail.example $");
  }
  
  protected void processInternal(Node node, HTMLRule rule, RuleProcessor processor, IQXMLBuilder builder) throws IOException
  {
    //This is the hide directive. It does nothing.
  }
}
