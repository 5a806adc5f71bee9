package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.syntax.EKEditorKit;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Editor kit that pairs the facet restriction highlighter with the "text/facet-restrict" content
 * type.
 */
public class FacetRestrictionEditorKit extends EKEditorKit
{
  public FacetRestrictionEditorKit()
  {
    super(new FacetRestrictionSyntaxHighlighter(), "text/facet-restrict");
  }

  /**
   * Returns a fresh kit rather than a field copy, so each pane gets its own highlighter.
   */
  public Object clone()
  {
    return new FacetRestrictionEditorKit();
  }

  /**
   * Stand-alone demo: registers the kit, then shows a sample restriction in a window.
   */
  public static void main(String args[])
    throws Exception
  {
    // Initialization code - you'll need to do something like this in your program to register the editor kit
    JEditorPane.registerEditorKitForContentType("text/facet-restrict", "com.renrevia.workbench.language.highlight.FacetRestrictionEditorKit", FacetRestrictionEditorKit.class.getClassLoader());


    // Put a multi-line editor in a scrolling frame and set some properties of the editor pane
    JEditorPane editor = new JEditorPane();
    editor.setBackground(Color.white);
    editor.setFont(Kit.BOLD_FONT_18);
    // This type must match the string registered above, or the pane falls back to a plain kit.
    editor.setContentType("text/facet-restrict");
    editor.setEditable( true);

    editor.setText("\"{A->ALIAS(LIST=\"Scifi_facets\")}.<>*.{A->STRING(ESCAPE=\".\")}\"=A");
    JScrollPane scroller = new JScrollPane();
    JViewport vp = scroller.getViewport();
    vp.add(editor);
    vp.setScrollMode( JViewport.BLIT_SCROLL_MODE);

    JFrame f = new JFrame( "IMLEditorKit");
    f.getContentPane().setLayout( new BorderLayout());
    // The editor is added directly, so the scroller and its blit mode above are never shown.
    f.getContentPane().add("Center", editor);
    f.pack();
    f.setSize( 550, 100);
    f.setVisible( true);
  }
}
