/*
 * Edits a list of VariableSetting name/value pairs as a three-column Swing table. createModel
 * turns the list into rows and may add one blank row for a new entry. tableChanged writes each
 * cell edit back into the same list, then rebuilds the model through setVariableSettings.
 * Candidate names come from the criteria returned by BForm.getCriteria and are cached once in a
 * static list, and the name column's editor offers only names not yet used. The last constructed
 * table is kept in a static field for getInstance, and accepted edits mark the TestProfilePanel
 * instance dirty.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.language.rule.conditions.Criterion;
import com.renrevia.workbench.language.rule.conditions.bus.BForm;
import com.renrevia.workbench.util.StringKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class VariableSettingsTable extends JTable implements IMixedCellEditorDelegate
{
/**
 * Set by the constructor to the newest table, so getInstance returns null until one has been
 * built.
 */
static VariableSettingsTable sVariableSettingsTable = null;

static final int VARIABLE_NAME_COLUMN = 0;
static final int VARIABLE_VALUE_COLUMN = 1;
static final int ACTIONS_COLUMN = 2;

static final String DELETE_LABEL = "Delete";

static final Vector sColumnNameVector = new Vector ();
static {
      sColumnNameVector.add ("Variable Name");
      sColumnNameVector.add ("Variable Value");
      sColumnNameVector.add ("Actions");
}

/**
 * Filled on the first successful load in getVariableNamesList; it stays null if loading throws, so
 * a later call tries again.
 */
static ArrayList sVariableNamesList = null;

public static VariableSettingsTable getInstance ()
{
   return sVariableSettingsTable;
}

/**
 * Builds the list once from each criterion's name, sorts it ignoring case, and returns the cached
 * list on every later call. If the load throws, the exception goes to Kit.handleProgramException
 * and null is returned.
 */
public static List getVariableNamesList ()
{
   if (sVariableNamesList == null) {
      try {
         ArrayList variableNamesList = new ArrayList ();
         ArrayList criteriaList = BForm.getCriteria (true);
         if (criteriaList != null && criteriaList.size () > 0) {
            Iterator i = criteriaList.iterator ();
            while (i.hasNext ()) {
               Criterion criterion = (Criterion)i.next ();
               variableNamesList.add (criterion.getName ());
            }
         }

         if (variableNamesList.size () > 0)
         {
            StringKit.sortIgnoringCase (variableNamesList);
         }

         sVariableNamesList = variableNamesList;
      }
      catch (Exception ex) {
         Kit.handleProgramException (ex);
      }
   }

   return sVariableNamesList;
}

private List mVariableSettings;
private MixedCellEditor mCellEditor;

public VariableSettingsTable ()
{
   this.setGridColor (Color.lightGray);
   sVariableSettingsTable = this;   
   setVariableSettings (null);
}

public Dimension getPreferredScrollableViewportSize() {
   return super.getPreferredSize(); 
}

/**
 * The name cell is editable only on the last row, which is the entry row when a blank one exists,
 * so existing names are not retyped in place. The Actions cell is locked for any row at or past
 * the count of variable names; with 3 names, row 3 and beyond have no active button.
 */
public boolean isCellEditable (int pRow, int pCol)
{
   int lastRow = getRowCount() - 1;

   if ( (pCol == ACTIONS_COLUMN && pRow >= getVariableNamesList ().size ()) ||
        (pCol == VARIABLE_NAME_COLUMN && pRow != lastRow)
      )
      return (false);

   return (true);
}

public void addElement (Object pObj) {
}

public void removeElement () {
}

/**
 * Replaces the backing list and rebuilds the model and column setup; tableChanged calls this after
 * each accepted edit so the rows always follow the list.
 */
public void setVariableSettings (List pVariableSettings) {
   mVariableSettings = pVariableSettings;
   this.setModel (createModel ());
   setColumnSizes ();
}

public List getVariableSettings () {
   return (mVariableSettings);
}

/**
 * Each setting becomes a row of name, value and the Delete label. A blank row is added only while
 * there are more names than rows: 4 names and 3 settings give 3 rows plus a blank one, while 3 and
 * 3 give none.
 */
public TableModel createModel ()
{
   Vector dataVector = new Vector (20);

   if (mVariableSettings != null && mVariableSettings.size () > 0) {
      Iterator i = mVariableSettings.iterator ();
      while (i.hasNext ()) {
         VariableSetting variableSetting = (VariableSetting)i.next ();

         Vector rowVector = new Vector (3);
         rowVector.add (variableSetting.getName ());
         rowVector.add (variableSetting.getValue ());
         rowVector.add (DELETE_LABEL);
         dataVector.add (rowVector);
      }
   }

   //Only add an empty row for a new setting if there are more variable names than settings
   getVariableNamesList ();
   // The call above fills the static cache, which is why the field can be read directly here.
   if (sVariableNamesList != null && sVariableNamesList.size () > dataVector.size ())
   {
      Vector rowVector = new Vector (3);
      rowVector.add ("");
      rowVector.add ("");
      rowVector.add ("");

      dataVector.add (rowVector);
   }

   TableModel model = new VariableSettingsTableModel (dataVector, sColumnNameVector);

   return (model);
}

private void setColumnSizes ()
{
   TableColumnModel columnModel = this.getColumnModel ();

   TableColumn column = null;
   int columnCount = columnModel.getColumnCount ();

   // Created once and kept across model rebuilds; this table is passed as its
   // IMixedCellEditorDelegate, and getComponentForCell below is that delegate method.
   if (mCellEditor == null) mCellEditor = new MixedCellEditor (this);

   for (int i=0; i < columnCount; i++) {
      column = columnModel.getColumn (i);
      if (i == VARIABLE_NAME_COLUMN) {
         column.setPreferredWidth (50);
         column.setCellEditor (mCellEditor);
      }
      else if (i == VARIABLE_VALUE_COLUMN) {
         column.setPreferredWidth (150);
      }
      else if (i == ACTIONS_COLUMN) {
         // Equal minimum and maximum fix the Actions column at 50 pixels.
         column.setMinWidth (50);
         column.setMaxWidth (50);
         column.setCellEditor (new ButtonCellEditor ());
         column.setCellRenderer (new ButtonCellRenderer ());
      }
   }
}

public String getToolTipText (MouseEvent pMouseEvent)
{
   Point mouseLocation = pMouseEvent.getPoint();

   int column = this.columnAtPoint (mouseLocation);
   int row = this.rowAtPoint (mouseLocation);

   Object cellValue = this.getValueAt (row, column);
   String stringValue = null;

   if (cellValue != null && cellValue instanceof String) {
      // Rows before the last get descriptive tips. The last row, treated as the entry row, gets
      // prompts for name and value and no tip for Actions. The blank row's cells hold "" strings,
      // so they pass the instanceof test.
      if (row < this.getRowCount () - 1) {

         stringValue = (String)cellValue;

         if (column == ACTIONS_COLUMN) stringValue = "Click to delete this field option";
         else if (column == VARIABLE_NAME_COLUMN) stringValue = "Name of variable";
         else if (column == VARIABLE_VALUE_COLUMN) stringValue = "value variable will be set to for testing";
      }
      else {
         if (column == VARIABLE_NAME_COLUMN) {
            stringValue = "Select variable to assign value to";
         }
         else if (column == VARIABLE_VALUE_COLUMN) {
            stringValue = "Enter value variable is to be set to";
         }
      }
   }

   return (GUIKit.getHtmlToolTip (stringValue));
}

/**
 * Mirrors a single-cell edit into mVariableSettings, and skips events whose row or column is
 * negative. A Delete cell on an existing row removes that setting, an edit on a row past the
 * list's end may add a setting, and an edit on an existing row updates its name or value.
 */
public void tableChanged (TableModelEvent pEvent)
{
   super.tableChanged (pEvent);

   int row = pEvent.getFirstRow ();
   int column = pEvent.getColumn ();

   if (row >= 0 && column >= 0)
   {
      boolean change = false;

      if (column == ACTIONS_COLUMN) {
         String actionName = (String)this.getValueAt (row, column);
         // The blank row's Actions cell holds "", so it never matches DELETE_LABEL and never
         // deletes.
         if (actionName != null && actionName.equals (DELETE_LABEL) &&
             mVariableSettings != null && row < mVariableSettings.size ())
         {
            mVariableSettings.remove (row);
            change = true;
         }
      }
      else if (mVariableSettings == null || row >= mVariableSettings.size ()) {
         // New setting is only added once both name and value are filled in

         String variableName = (String)this.getValueAt (row, 0);
         String variableValue = (String)this.getValueAt (row, 1);

         // If only one of the two cells is filled, nothing is added and the typed text stays in
         // the model until the other is filled.
         if (variableName != null && variableValue != null)
         {
            variableName = variableName.trim ();
            variableValue = variableValue.trim ();

            // Trimmed text is stored, so " x " becomes "x" and input of only spaces counts as
            // empty.
            if (variableName.length () > 0 && variableValue.length () > 0) {
               VariableSetting variableSetting = new VariableSetting (variableName, variableValue);

               if (mVariableSettings == null) {
                  mVariableSettings = new ArrayList ();
                  mVariableSettings.add (variableSetting);
               }
               else {
                  mVariableSettings.add (variableSetting);
               }
               change = true;
            }
         }
      }
      else if (mVariableSettings != null) {
         // Edits to an existing row are stored as typed, untrimmed and without an emptiness check,
         // unlike new rows.
         VariableSetting variableSetting = (VariableSetting)mVariableSettings.get (row);

         Object cellValue = this.getValueAt (row, column);

         if (column == VARIABLE_NAME_COLUMN) {
            variableSetting.setName ((String)cellValue);
         }
         else if (column == VARIABLE_VALUE_COLUMN) {
            variableSetting.setValue ((String)cellValue);
         }

         change = true;
      }

      // An accepted change flags the profile panel dirty, refreshes its actions, and rebuilds the
      // model, which adds or drops the blank row to match the new count.
      if (change) {
         TestProfilePanel testProfilePanel = TestProfilePanel.getInstance ();
         if (testProfilePanel != null) {
            testProfilePanel.setIsDirty (true);
            testProfilePanel.resetActions ();
         }

         setVariableSettings (mVariableSettings);
      }
   }
}

public void valueChanged(ListSelectionEvent pEvent)
{
   super.valueChanged (pEvent);

   if (pEvent.getValueIsAdjusting())
         return;

}

/**
 * Builds a fresh combo box holding the cached names minus those already used by a setting, with
 * each used name removed once. The cast means the cached list must be an ArrayList.
 */
private JComboBox getVariablesComboBox ()
{
   JComboBox variableNamesComboBox = new JComboBox ();

   List variableNamesList = getVariableNamesList ();
   if (variableNamesList != null) {
      // Cloning keeps the shared static cache unchanged while used names are removed.
      List unusedVariables = (List)((ArrayList)variableNamesList).clone ();
      if (mVariableSettings != null) {
         Iterator i = mVariableSettings.iterator ();

         while (i.hasNext ()) {
            VariableSetting variableSetting = (VariableSetting)i.next ();
            unusedVariables.remove (variableSetting.getName ());
         }
      }

      Iterator i = unusedVariables.iterator ();
      while (i.hasNext ()) {
         variableNamesComboBox.addItem (i.next ());
      }
   }

   return (variableNamesComboBox);
}

/**
 * Only the name column gets an editor component, a new filtered combo box on each call; other
 * columns get null.
 */
public Component getComponentForCell (int row, int column)
{
   Component editorComponent = null;

   if (column == VARIABLE_NAME_COLUMN) {
      editorComponent = getVariablesComboBox ();
   }

   return (editorComponent);
}

 /**
  * Used for every rebuild, and reports String as the class of every column.
  */
 class VariableSettingsTableModel extends DefaultTableModel
 {
    public VariableSettingsTableModel (Vector pDataVector, Vector pColumnVector)
    {
         super (pDataVector, pColumnVector);
    }

    // All columns hold strings.
    public Class getColumnClass (int pColumn) {
      return (String.class);
    }
 }

}
