/*
 * Keeps the inherited highlighting but supplies a facet-restriction lexer, built fresh per call.
 */
package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.syntax.EKLexer;

import java.io.StringReader;

public class FacetRestrictionSyntaxHighlighter extends IMLSyntaxHighlighter
{
  public EKLexer newLexer()
  {
    // Each new lexer starts over a short fixed string.
    return new FacetRestrictionLexer(new StringReader("start"));
  }
}
