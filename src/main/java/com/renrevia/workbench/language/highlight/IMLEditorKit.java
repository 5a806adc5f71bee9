/*
 * Binds an IML highlighter to the "text/iml" content type.
 */
package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.syntax.EKEditorKit;

public class IMLEditorKit extends EKEditorKit
{
  public IMLEditorKit()
  {
    super(new IMLSyntaxHighlighter(), "text/iml");
  }

  /**
   * Clone builds a new kit with its own new highlighter.
   */
  public Object clone()
  {
    return new IMLEditorKit();
  }


}
