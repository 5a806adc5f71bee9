/*
 * Shows matched test runs as a read-only Swing table. Its column types and tooltips come from
 * asking the owning MatchedRunsTablePanel which kind of column an index is, because columns repeat
 * in groups of three per run. setSorter must run before tooltips are shown, since they map view
 * rows to model rows through mSorter. Once a selection settles, the table calls the panel's
 * resetActions so the panel's buttons follow the selection.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class MatchedRunsTable extends JTable {
  MatchedRunsTablePanel  mMatchedRunsTablePanel;
  TableSorter         mSorter;

  // ================================================================================
  // PUBLIC METHODS

  public MatchedRunsTable(MatchedRunsTablePanel pMatchedRunsTablePanel) {
    mMatchedRunsTablePanel = pMatchedRunsTablePanel;
    setGridColor(Color.lightGray);
  }

  /**
   * Makes the sorter the table model and registers header clicks on this table, so clicking a
   * column header sorts by that column; the panel calls this with a new sorter on each reload.
   */
  public void setSorter(TableSorter pSorter) {
    mSorter = pSorter;
    setModel(mSorter);
    mSorter.addMouseListenerToHeaderInTable(this);
  }

  @Override
  public boolean isCellEditable(int pRow, int pColumn) {
    // Every cell is read-only, so a double click never opens an editor over the computed run data.
    return false;
  }

  public Object getSelectedValue() {
    ArrayList selected_items = new ArrayList();
    int[] row_indexes = getSelectedRows();
    for (int i = 0; i < row_indexes.length; i++) {
      int row_index = row_indexes[i];
      mSorter.getModelIndex(row_index);
    }
    return selected_items;
  }

  // ================================================================================
  // OVERRIDDEN METHODS

  @Override
  public Class getColumnClass(int pColumn) {
    Class class_;
    // Column kinds follow the panel's layout of two fixed columns, then three per run. For
    // example, columns 3 and 6 are passed columns and give Boolean, column 5 is a response time
    // and gives Integer, and column 7 is a grades column and gives int[].
    if (pColumn == MatchedRunsTablePanel.NO_CONTENT_COLUMN || mMatchedRunsTablePanel.isPassedColumn(pColumn)) {
      class_ = Boolean.class;
    } else if (mMatchedRunsTablePanel.isResponseTimeColumn(pColumn)) {
      class_ = Integer.class;
    } else if (mMatchedRunsTablePanel.isGradesColumn(pColumn)) {
      int[] intArray = new int[1];
      class_ = intArray.getClass();
    } else {
      class_ = String.class;
    }
    return class_;
  }

  @Override
  public String getToolTipText(MouseEvent pMouseEvent) {
    Point mouseLocation = pMouseEvent.getPoint();
    int column = columnAtPoint(mouseLocation);
    int row = rowAtPoint(mouseLocation);
    // The value is read at the view row, while getModelIndex maps that row back through the
    // sorter; a negative model index leaves the tooltip empty.
    Object cellValue = getValueAt(row, column);
    String stringValue = "";
    if (cellValue != null) {
      int model_index = mSorter.getModelIndex(row);
      if (model_index >= 0) {
        // Text is chosen first by value type and then by column kind; a Boolean outside the passed
        // and no-content columns gives an empty tooltip.
        if (cellValue instanceof String) {
          stringValue = (String) cellValue;
        } else if (cellValue instanceof Boolean) {
          boolean trueValue = ((Boolean) cellValue).booleanValue();
          if (mMatchedRunsTablePanel.isPassedColumn(column)) {
            String passString =
                "<FONT Color=red>" + (trueValue ? "PASSED" : "DID NOT PASS") + "</FONT>";
            stringValue =
                "&nbsp;" + "The response to the question " + passString + " the \"pass criteria\" above"
                    + "&nbsp;";
          } else if (column == MatchedRunsTablePanel.NO_CONTENT_COLUMN) {
            String noContentString =
                trueValue ? "<FONT COLOR=red>No Content</FONT>" : "content";
            stringValue = "&nbsp;" + "There is " + noContentString + " for the question" + "&nbsp;";
          }
        } else if (cellValue instanceof Integer) {
          if (mMatchedRunsTablePanel.isResponseTimeColumn(column)) {
            stringValue =
                "&nbsp;" + "It took <FONT COLOR=red>" + cellValue
                    + "</FONT> milliseconds to answer the question" + "&nbsp";
          }
        } else if (mMatchedRunsTablePanel.isGradesColumn(column)) {
          stringValue =
              "&nbsp;"
                  + "Grades for the returned answers, first to last<br><br>"
                  + "&nbsp;&nbsp;&nbsp;&nbsp;Green=Good<br>"
                  + "&nbsp;&nbsp;&nbsp;&nbsp;Yellow=OK<br>"
                  + "&nbsp;&nbsp;&nbsp;&nbsp;Red=Bad<br>"
                  + "&nbsp;&nbsp;&nbsp;&nbsp;Cyan=Ungraded<br>"
                  + "&nbsp;&nbsp;&nbsp;&nbsp;White=No answer";
        }
      }
    }
    // The HTML fragment built above, with its &nbsp; and FONT tags, is handed to
    // GUIKit.getHtmlToolTip.
    return GUIKit.getHtmlToolTip(stringValue);
  }

  private String getCountsToolTip(QuestionInfo pQuestionInfo, String pGrade, int pTopIndex,
      int pTotalIndex, String pColor) {
    String toolTip = null;
    if (pQuestionInfo != null) {
      TopPanel topPanel = TopPanel.getInstance();
      String purpose = topPanel.getSelectedPurpose();
      int maxTop = topPanel.getPassTopCount();
      int[] counts = pQuestionInfo.getScoreCounts(purpose);
      int topCount = counts[pTopIndex];
      int totalCount = counts[pTotalIndex];
      String wereWas;
      if (topCount == 0) {
        wereWas = "were <FONT COLOR=red>no</FONT>";
      } else if (topCount == 1) {
        wereWas = "was <FONT COLOR=red>" + topCount + "</FONT>";
      } else {
        wereWas = "were <FONT COLOR=red>" + topCount + "</FONT>";
      }
      toolTip =
          "&nbsp;" + "There " + wereWas + "&nbsp;" + "<I>" + pGrade + "</I>"
              + " answers in the first <FONT COLOR=red>" + maxTop + "</FONT>" + " answers" + "&nbsp;<br>"
              + "&nbsp;out of a total of <FONT COLOR=red>" + totalCount + "</FONT>" + "&nbsp;" + "<I>"
              + pGrade + "</I>" + " answers" + "&nbsp;";
    }
    return toolTip;
  }

  @Override
  public void valueChanged(ListSelectionEvent pEvent) {
    super.valueChanged(pEvent);
    // Adjusting events arrive repeatedly during a drag selection; only the final event refreshes
    // the panel's Compare button. The null test covers events that arrive before the owning panel
    // is set.
    if (!pEvent.getValueIsAdjusting()) {
      if (mMatchedRunsTablePanel != null)
        mMatchedRunsTablePanel.resetActions();
    }
  }

} // Class
