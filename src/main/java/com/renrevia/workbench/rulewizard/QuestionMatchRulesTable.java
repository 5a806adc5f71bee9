/*
 * Shows a rule's nodes as a five-column table and sends edits to a single row back to the owning
 * RuleMatchPanel. setData must receive a row vector and a list of ImlNode objects in the same
 * order: the vector fills a new DefaultTableModel, and the list drives isCellEditable by node
 * type. After a single-row update, tableChanged reads that row's Type, Value, Count and Variable
 * cells and passes them with the row index to the panel's updateRow.
 */
package com.renrevia.workbench.rulewizard;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table representation for the list of ImlNode rows
 * 
 *
 */
public class QuestionMatchRulesTable extends JTable
{
  //Note: Column indexes. Must match the columns in the table.
  static final int GROUPING_COLUMN = 0;
  /**
   * These indexes must follow the order of the names in sColumnNameVector below.
   */
  static final int TYPE_COLUMN     = 1;
  static final int VALUE_COLUMN    = 2;
  static final int COUNT_COLUMN    = 3;
  static final int VARIABLE_COLUMN = 4;

  /**
   * Shared by every instance and passed to each new model that setData builds.
   */
  static final Vector sColumnNameVector = new Vector();
  static
  {
    sColumnNameVector.add("Grouping");
    sColumnNameVector.add("Type");
    sColumnNameVector.add("Value");
    sColumnNameVector.add("Count");
    sColumnNameVector.add("Variable");
  }

  private RuleMatchPanel mRuleMatchPanel;
  private JComboBox mAndOrComboBox;
  private JComboBox mMatchRuleComboBox;
  private JComboBox mValueTypeComboBox;
  private DefaultCellEditor mValueTypeEditor;
  /**
   * Row i of the model shows the ImlNode at index i here; null until setData is called.
   */
  private ArrayList mRowObjects;
  
  //---------------------------------------------------------------------------------
  public QuestionMatchRulesTable(RuleMatchPanel pRuleMatchPanel)
  {
    mRuleMatchPanel = pRuleMatchPanel;
    setGridColor(Color.lightGray);
    // The entries are the same strings as ImlNode's type names, so a chosen entry maps to a code
    // through getTypeCodeForName.
    mValueTypeComboBox = new JComboBox();
    mValueTypeComboBox.addItem("Concept");
    mValueTypeComboBox.addItem("Cluster");
    mValueTypeComboBox.addItem("Literal");
    mValueTypeComboBox.addItem("Stem");
    mValueTypeComboBox.addItem("Variable");
    mValueTypeComboBox.addItem("Word");
    mValueTypeEditor = new DefaultCellEditor(mValueTypeComboBox);
  }


  //---------------------------------------------------------------------------------
  public Dimension getPreferredScrollableViewportSize()
  {
    // Asks the enclosing scroll pane for room for the whole table instead of the default fixed
    // viewport size.
    return super.getPreferredSize();
  }

  //---------------------------------------------------------------------------------
  public boolean isCellEditable(int pRow, int pColumn)
  {
    boolean isCellEditable = true;
    
    // non-editable for start, end and group nodes (count and variable of a
    // group node are editable on its closing row)
    ImlNode imlNode = null;
    int nodeType = -1;
    
    // A row outside the list, or any row before setData, leaves imlNode null, and such a row stays
    // editable except for the Grouping column.
    if (mRowObjects != null && pRow >= 0 && pRow < mRowObjects.size())
    {
      imlNode = (ImlNode)mRowObjects.get(pRow); 
      nodeType = imlNode.getType();
    }

    switch (pColumn)
    {
    case GROUPING_COLUMN:
      isCellEditable = false;			
      break;
    
    case COUNT_COLUMN:
    case VARIABLE_COLUMN:
    	
      // A group node has an opening and a closing row, and only the row whose Grouping text
      // contains ')' may edit Count and Variable, e.g. "(" gives false and ")" gives true; a null
      // or non-String Grouping cell leaves the cell editable.
      if (imlNode != null && imlNode.isGroupNode() )
      {
        Object groupObject = getValueAt(pRow, 0);
        if (groupObject != null && groupObject instanceof String)
        {
          String groupValue = (String)groupObject;
          isCellEditable = !(groupValue.indexOf(')') < 0);
        }
      } else if (imlNode != null && (nodeType == ImlNode.TYPE_START || nodeType == ImlNode.TYPE_END || imlNode.isGroupNode()))
      {
        isCellEditable = false;
      }
      break;
      
    default:
      // Type and Value are read-only on start, end and group rows.
      if (imlNode != null && (nodeType == ImlNode.TYPE_START || nodeType == ImlNode.TYPE_END || imlNode.isGroupNode()))
      {
    	  isCellEditable = false;
      }
      break;
    }
    return(isCellEditable);
  }

  //-----------------------------------------------------------------------------------------------
  // Sets the data (and the mRowObjects list as well)
  //-----------------------------------------------------------------------------------------------
  public void setData(Vector pRowVector, ArrayList pRowObjects)
  {
    mRowObjects = pRowObjects;

		// Installing a new model rebuilds the table columns, so the Type column's editor and
		// renderer have to be attached again on every call.
		DefaultTableModel tableModel = new DefaultTableModel(pRowVector, sColumnNameVector); 
	  setModel(tableModel);
	  
	  TableColumnModel columnModel = getColumnModel();
    // Set the cell editors and render
    columnModel.getColumn(TYPE_COLUMN).setCellEditor(mValueTypeEditor);
    columnModel.getColumn(TYPE_COLUMN).setCellRenderer(new DefaultTableCellRenderer());
  }
  
  //---------------------------------------------------------------------------------
  private void setColumnSizes()
  {
    TableColumnModel columnModel = getColumnModel();
    
    TableColumn column = null;
    int columnCount  = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++)
    {
      column = columnModel.getColumn(i);
      
      // Only the Value column can widen; every other column is fixed at 100 pixels.
      if( i == VALUE_COLUMN )
      {
        column.setPreferredWidth(200);
      }
      else 
      {
        column.setMinWidth(100);
        column.setMaxWidth(100);
      }
        
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
   */
  public void tableChanged(TableModelEvent pEvent)
  {
    // The base class updates the view first; the write-back to the panel follows.
    super.tableChanged(pEvent);
    
    // Only UPDATE events are forwarded, so inserts and deletes are not, and a table without a
    // panel does no write-back.
    if (mRuleMatchPanel != null && pEvent.getType() == TableModelEvent.UPDATE)
    {
      int firstRow = pEvent.getFirstRow();
      int lastRow = pEvent.getLastRow();
      
      // A single cell edit reports equal first and last rows; multi-row updates and the
      // whole-table event, whose first row is -1, are not forwarded.
      if (firstRow >= 0 && firstRow == lastRow)  // Update a single row
      {
        DefaultTableModel tableModel = (DefaultTableModel)getModel();
        Vector dataVector = tableModel.getDataVector();
        Vector rowVector = (Vector)dataVector.get(firstRow);
        // The cells are cast to String, so these columns must hold String values; the Grouping
        // cell is not passed on.
        String valueType = (String)rowVector.get(TYPE_COLUMN);
        String matchValue = (String)rowVector.get(VALUE_COLUMN);
        String count = (String)rowVector.get(COUNT_COLUMN);
        String variable = (String)rowVector.get(VARIABLE_COLUMN);
        
        mRuleMatchPanel.updateRow(firstRow, valueType, matchValue, count, variable);
      }
    }
  }
  


}
