package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.util.StringKit;

import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JEditorPane;

/**
 * Editor pane that can wrap lines, grows in height with its content, records itself as the focused
 * text component, and replaces MS double quotes on insertion.
 */
public class ExpandoPane extends JEditorPane
{
  boolean					mWrap = true;



/*********************************************************************************************************************
**
**  CONSTRUCTOR
**
*********************************************************************************************************************/

  public ExpandoPane(boolean pWrap)
  {
    mWrap = pWrap;

    // 3 px top and bottom, 5 px left and right.
    setMargin(new Insets(3, 5, 3, 5));

    addFocusListener(new FocusAdapter()
    {
      // Kit.FOCUSED_TEXTCOMPONENT is set here and not cleared on focus loss, so it holds the last
      // pane focused.
      public void focusGained(FocusEvent e)
      {
          // store reference to currently focused text object
          Kit.FOCUSED_TEXTCOMPONENT = ExpandoPane.this;
      } // focusGained()
    });

    addMouseListener(new CutAndPasteListener(this));

  } // ExpandoPane()



/*********************************************************************************************************************
**
** PUBLIC METHODS
**
*********************************************************************************************************************/

  /**
   * returns the flag in the constructor causing word-wrapping or not
   */
  public boolean getScrollableTracksViewportWidth()
  {
    // True makes the width follow the viewport so lines wrap; false lets lines run wide and scroll
    // horizontally.
    return mWrap;

  } // getScrollableTracksViewportWidth()



  /**
   * returns false, so the pane never tracks the viewport height
   */
  public boolean getScrollableTracksViewportHeight()
  {
    // Never tracking height lets the preferred height follow the content inside a scroll pane.
    return false;

  } // getScrollableTracksViewportHeight()



  /**
   * Replaces the selected portion of the text with the given text, after replacing MS double quotes with regular quotes
   */
  public void replaceSelection(String pText)
  {
    // Typed characters also pass through replaceSelection, so they are normalized as well.
    pText = StringKit.replaceMSDoubleQuotes(pText);

    super.replaceSelection(pText);
  } // replaceSelection()

} // class ExpandoPane
