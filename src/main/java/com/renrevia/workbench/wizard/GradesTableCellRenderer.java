/*
 * Draws an int[] of grades as a row of coloured cells, one per grade slot, with a black bar after
 * the slot numbered by TopPanel's pass-top count. The renderer returns itself for every cell and
 * keeps the value it was last given in mGrades, so paint draws whatever was set just before.
 */
package com.renrevia.workbench.wizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class GradesTableCellRenderer extends JPanel implements TableCellRenderer
{
  private int mGradeCount;
  private int[]  mGrades;

  static final int BAR_WIDTH = 2;

  public GradesTableCellRenderer(int pGradeCount)
  {
    mGradeCount = pGradeCount;
  }

  public Component getTableCellRendererComponent(
    JTable  pTable,
    Object  pValue,
    boolean pIsSelected,
    boolean pHasFocus,
    int     pRow,
    int     pColumn)
  {
    mGrades = (int[]) pValue;
    return this;
  }

  public void paint(Graphics pGraphics)
  {
    Dimension size = getSize();
    int cellHeight = size.height;
    // Width left after the bar is split evenly and the remainder goes one pixel at a time to the
    // first cells; at width 55 with 5 grades, avgWidth is 10 and extraWidth is 3.
    int avgWidth = (size.width - BAR_WIDTH) / mGradeCount;
    int extraWidth = size.width - BAR_WIDTH - avgWidth * mGradeCount;
    int x = 0;
    int y = 0;
    Color bgColor;
    int grade;
    int cellWidth;
    int passTop = TopPanel.getInstance().getPassTopCount();

    for (int i=0; i<mGradeCount; ++i)
    {
      if (mGrades != null)
      {
        // Slots beyond the array's length, or an unknown grade, are painted white.
        grade = i<mGrades.length ? mGrades[i] : -1;
        if (grade == GradeField.GOOD_ANSWER)
          bgColor = Color.green;
        else if (grade == GradeField.OK_ANSWER)
          bgColor = Color.yellow;
        else if (grade == GradeField.BAD_ANSWER)
          bgColor = Color.red;
        else if (grade == GradeField.NOT_GRADED)
          bgColor = Color.cyan;
        else
          bgColor = Color.white;
      }
      else
        bgColor = Color.white;
      pGraphics.setColor(bgColor);

      // Continuing 55 and 5 with no pass bar, cells get 11, 11, 11, 10, 10 pixels; the cell before
      // the bar takes avgWidth and uses none of the extra.
      cellWidth = (i==passTop-1 || (--extraWidth < 0)) ? avgWidth : avgWidth+1;
      pGraphics.fillRect(x, y, cellWidth, cellHeight);
      x += cellWidth;
      
      // The black bar adds BAR_WIDTH pixels after its cell; any other cell except the last gets a
      // 1-pixel grey line painted over its own last column.
      if (i==passTop-1)
      {
        pGraphics.setColor(Color.black);
        pGraphics.fillRect(x, y, BAR_WIDTH, cellHeight);
        x += BAR_WIDTH;
      }
      else if (i<mGradeCount-1)
      {
        pGraphics.setColor(Color.gray);
        pGraphics.fillRect(x-1, y, 1, cellHeight);                
      }
    }
  }
}
