/*
 * An HTMLEditorKit whose view factory builds the standard HTML views but puts a CacheImageView
 * wherever an ImageView would be created.
 */
package com.renrevia.workbench.wizard;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * An HTML editor kit using cached image views.
 */
public class CacheHTMLEditorKit extends HTMLEditorKit
{
  /**
   * One factory instance is shared by every kit.
   */
  private static ViewFactory sViewFactory = new CacheImageViewFactory();

  public ViewFactory getViewFactory()
  {
    return sViewFactory;
  }

  public static class CacheImageViewFactory extends HTMLFactory
  {
    public View create(Element pElem)
    {
      View elemView = super.create(pElem);

      // replace ImageViews with the cached version
      if(elemView instanceof ImageView)
        elemView = new CacheImageView(pElem);

      return elemView;
    }
  }
}
