/*
 * A small canvas for one day inside a CalendarDialog. It draws its day number, and it switches its
 * background to red on activate() and back on deactivate(). A mouse click hands the cell's day to
 * the dialog's setDateAndExit. A day of 0 marks a blank cell that draws no number.
 */
package com.renrevia.workbench.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

class DayCell extends Canvas implements Serializable
{
  private CalendarDialog		mParentFrame;
  private int								mDay;
  private int								mCellPad;
  private Color							mActiveColor = Color.red;
  private Color							mPassiveColor;


/*********************************************************************************************************************
**
**  CONSTRUCTOR
**
*********************************************************************************************************************/

  public DayCell(int pNewDay, Dimension pSize, CalendarDialog pFrame)
  {
    mParentFrame = pFrame;
    mDay = pNewDay;
    addMouseListener(new Mouser());
    setSize(pSize);
    // The font is taken from the owning dialog, so the dialog has to be non-null and set up before
    // the cells are made.
    setFont(mParentFrame.getFont());
    mCellPad = 3;

  } // DayCell()



/*********************************************************************************************************************
**
**  PUBLIC METHODS
**
*********************************************************************************************************************/

  public void paint(Graphics pGraphics)
  {
    // A day of 0 is how blank cells are marked, so nothing is drawn for them.
    if (mDay != 0)
    {
      FontMetrics fm = getFontMetrics(getFont());
      // The y value is the text baseline. With a 12-pixel font height the number is drawn at (3,
      // 15), so it sits inside the 3-pixel pad.
      pGraphics.drawString(Integer.toString(mDay),
                          mCellPad, mCellPad + fm.getHeight());
    } // if

  } // paint()



  public void activate()
  {
    // The current background is saved so that deactivate() can put it back.
    mPassiveColor = getBackground();
    setBackground(mActiveColor);
    repaint();

  } // activate()



  public void deactivate()
  {
    setBackground(mPassiveColor);
    repaint();

  } // deactivate()



  int getDay() { return mDay; }

/*********************************************************************************************************************
**
**  Only Mouser
**
*********************************************************************************************************************/

  class Mouser extends MouseAdapter
  {
    public void mouseClicked(MouseEvent pEvent)
    {
      // Every cell reports its day on a click, a blank cell included.
      mParentFrame.setDateAndExit(getDay());

    } // mouseClicked()

  } // Mouser

} // class DayCell
