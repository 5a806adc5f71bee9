/*
 * Lists the name and domain of each rule matching one question, read through a DBKit prepared
 * statement. setQuestion builds a fresh TableSorter on each call, carries over the previous sort
 * and installs it through setSorter. Settled selection changes tell the QuestionRulesPanel
 * singleton to refresh its buttons.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.Kit;

import java.awt.Color;
import java.awt.Dimension;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Lists the rules that match the current question.
 */
public class QuestionRulesTable extends JTable
{

  /**
   * Column positions used by setColumnSizes.
   */
  static final int NAME_COLUMN = 0;
  static final int DOMAIN_COLUMN = 1;

  /**
   * Header names shared by every model createModel builds; each row vector must follow the same
   * order.
   */
  static final Vector sColumnNameVector = new Vector();

  static {
    sColumnNameVector.add("Name");
    sColumnNameVector.add("Domain");
  }

  //instance fields
  private QuestionInfo mQuestionInfo;
  private TableSorter mSorter;


  public QuestionRulesTable() {
    setGridColor(Color.lightGray);
  }

  /**
   * Column auto-creation stays on here, so each new sorter rebuilds the columns from its model.
   */
  public void setSorter(TableSorter pSorter) {
    mSorter = pSorter;
    setModel(mSorter);
    mSorter.addMouseListenerToHeaderInTable(this);
  }


  public Dimension getPreferredScrollableViewportSize() {
    return super.getPreferredSize();
  }

  public boolean isCellEditable(int pRow, int pCol) {
    return false;
  }

  public void addElement(Object pObj) {
  }

  public void removeElement() {
  }

  public void setQuestion(QuestionInfo pQuestionInfo) {
    mQuestionInfo = pQuestionInfo;
    TableSorter newSorter = createModel();
    Object tableModel = getModel();
    // On the first call the model is JTable's default rather than a TableSorter, so no previous
    // sort is carried over.
    if (tableModel instanceof TableSorter) {
      TableSorter oldSorter = (TableSorter) tableModel;
      newSorter.sortByColumn(oldSorter.getLastSortedColumn(), oldSorter.getAscending());
    }
    setSorter(newSorter);
  }

  /**
   * Returns an immutable sorter over a fresh model, filling Name and Domain from result columns 2
   * and 3; with no question, no statement or an SQLException it still returns a model with the
   * headers.
   */
  public TableSorter createModel() {
    //constructor params
    Vector dataVector = new Vector(20);

    if (mQuestionInfo != null) {
      try {
        //create a statement
        PreparedStatement ps = DBKit.getGetQuestionRulesPS();
        if (ps != null) {
          //set the question id
          ps.setInt(1, mQuestionInfo.getID());
          //get the results
          ResultSet rs = ps.executeQuery();
          //use a data vector to collect the rows
          int i = 0;
          while (rs.next()) {
            Vector rowVector = new Vector(2);
            rowVector.add(rs.getString(2));
            rowVector.add(rs.getString(3));
            dataVector.add(rowVector);
            i++;
          }
          //You need to close result sets individually 
          if (rs != null) {
            rs.close();
          }
        }
      } catch (SQLException ex) {
        // The error goes to Kit, and any rows read before it are still shown.
        Kit.handleProgramException(ex);
      }
    }

    //create the default table model with the data and column names
    DefaultTableModel model = new DefaultTableModel(dataVector, sColumnNameVector);
    TableSorter sorter = new TableSorter(model);
    sorter.setImmutable(true);
    return sorter;
  }

  private void setColumnSizes() {

    TableColumnModel columnModel = getColumnModel();
    TableColumn column = null;
    int columnCount = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      column = columnModel.getColumn(i);
      if (i == NAME_COLUMN) {
        // The name column gets the spare width; every other column is held at exactly 100 pixels.
        column.setPreferredWidth(300);
      } else {
        column.setMinWidth(100);
        column.setMaxWidth(100);
      }
    }
  }

  public void tableChanged(TableModelEvent pEvent) {
    super.tableChanged(pEvent);
  }


  public void valueChanged(ListSelectionEvent pEvent) {
    super.valueChanged(pEvent);
    // Refreshes the buttons only once the selection settles, and only if a rules panel exists.
    if (!pEvent.getValueIsAdjusting()) {
      QuestionRulesPanel questionRulesPanel = QuestionRulesPanel.getInstance();
      if (questionRulesPanel != null) {
        questionRulesPanel.resetActions();
      }
    }
  }
}
