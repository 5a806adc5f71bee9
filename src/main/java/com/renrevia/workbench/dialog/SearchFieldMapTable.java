/*
 * A Swing table that edits the list of field map entries, each pairing a field name with a
 * variable name, held by a Field. setField builds a model with one row per FieldMapEntry and a
 * trailing blank row for typing a new mapping, then installs column widths, editors and renderers.
 * Cell edits come back through tableChanged, which writes them into the Field's map list by row
 * index, refreshes the step inspector, restores both selections and marks the selected wizard
 * dirty. The combo boxes used as editors are built on first use and cached. Row numbers match list
 * indices only while every list item is a FieldMapEntry, because createModel skips any other item.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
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
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * table used to display search field map entries
 */
public class SearchFieldMapTable
    extends JTable
    implements IMixedCellEditorDelegate
{
    /**
     * These indices are positions both in the column model and in each row vector. createModel
     * fills rows in this order, and setColumnSizes and tableChanged match on them.
     */
    static final int FIELD_NAME_COLUMN = 0;
    static final int VARIABLE_NAME_COLUMN = 1;
    static final int ACTIONS_COLUMN = 2;

    /**
     * Every existing row holds this text in its actions cell. tableChanged treats an actions value
     * equal to this label as a request to delete that row's entry.
     */
    static final String DELETE_LABEL = Resources.get( "SEARCH_FIELD_MAP_TABLE_DELETE_LABEL" );

    /**
     * Holds the three localized headers and is shared by all instances. Its size also sets the
     * capacity of each row vector, and the same strings serve as header tooltips.
     */
    static final Vector sColumnNameVector = new Vector();
    static
    {
        sColumnNameVector.add( Resources.get( "SEARCH_FIELD_MAP_TABLE_FIELD_NAME_COLUMN" ) );
        sColumnNameVector.add( Resources.get( "SEARCH_FIELD_MAP_TABLE_VARIABLE_NAME_COLUMN" ) );
        sColumnNameVector.add( Resources.get( "SEARCH_FIELD_MAP_TABLE_ACTIONS_COLUMN" ) );
    }


    /**
     * Stays null until setField is called. While it is null the model has no rows at all, not even
     * the blank one, and tableChanged changes nothing.
     */
    private Field mField;
    // cb used for autosuggest for field names
    private JComboBox mFieldNamesComboBox;
    // cb used for autosuggest for variables
    private JComboBox mVariableNamesComboBox;
    /**
     * One editor serves both name columns and is reused across setField calls. It asks this table,
     * through getComponentForCell, which component to show for each cell.
     */
    private MixedCellEditor mCellEditor;

    /**
     * class constructor
     */
    public SearchFieldMapTable ()
    {
        super();

        setGridColor( Color.lightGray );
        ToolTipTableHeader header = new ToolTipTableHeader( getColumnModel() );
        header.setToolTipStrings( sColumnNameVector );
        setTableHeader( header );
    }

    /**
     * Query table's scrollable viewport size.
     *
     * @return Dimension object containing width and height
     */
    public Dimension getPreferredScrollableViewportSize ()
    {
        // Returning the full preferred size lets an enclosing scroll pane size itself to show
        // every row and column instead of using the JTable default viewport.
        return super.getPreferredSize();
    }

    /**
     * test for editable cell
     *
     * @param   pRow  int
     * @param   pCol  int
     * @return boolean
     */
    public boolean isCellEditable ( int pRow, int pCol )
    {
        // Only the actions cell of the last, blank row is read-only, since there is no entry there
        // to delete. Delete cells on the other rows must stay editable so the button editor can
        // fire.
        if( pCol == ACTIONS_COLUMN && pRow == getRowCount() - 1 )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * dummy method
     *
     * @param   pObj  Object
     */
    public void addElement ( Object pObj )
    {

    }

    /**
     * dummy method
     */
    public void removeElement ()
    {

    }

    /**
     * Set the field used by this table
     *
     * @param   pField  Field
     */
    public void setField ( Field pField )
    {
        // setModel rebuilds the columns from the new model, dropping any widths and editors set
        // before. That is why setColumnSizes has to run after it.
        this.mField = pField;
        setModel( createModel() );
        setColumnSizes();
    }

    /**
     * reset this table, i.e. reset its fill-in list
     */
    public void reset ()
    {
        // Only the field-name box is dropped, so the next edit rebuilds it for the step the
        // inspector then shows. The variable-name box stays cached.
        mFieldNamesComboBox = null;
    }

    /**
     * create the model for this table
     *
     * @return TableModel
     */
    public TableModel createModel ()
    {
        // Example: a field holding two FieldMapEntry items yields three rows, two rows of names
        // plus DELETE_LABEL and then a blank row. A field with a null or empty list still gets the
        // blank row.
        Vector dataVector = new Vector( 20 );
        if( mField != null )
        {
            List fieldMapList = mField.getFieldMapList();
            if( fieldMapList != null && fieldMapList.size() > 0 )
            {
                Iterator i = fieldMapList.iterator();
                while( i.hasNext() )
                {
                    Object mapEntry = i.next();
                    if( mapEntry instanceof FieldMapEntry )
                    {
                        FieldMapEntry fieldMapEntry = (FieldMapEntry)mapEntry;
                        Vector rowVector = new Vector( sColumnNameVector.size() );
                        rowVector.add( fieldMapEntry.getFieldName() );
                        rowVector.add( fieldMapEntry.getVariableName() );
                        rowVector.add( DELETE_LABEL );
                        dataVector.add( rowVector );
                    }
                }
            }
            // add an extra (empty) row in which the user can enter a variable name
            Vector rowVector = new Vector( sColumnNameVector.size() );
            rowVector.add( "" );
            rowVector.add( "" );
            rowVector.add( "" );
            dataVector.add( rowVector );
        }
        // The model copies nothing itself; the row vectors built here become its data.
        return new FieldOptionsTableModel( dataVector, sColumnNameVector );
    }

    /**
     * set the column width
     */
    private void setColumnSizes ()
    {
        // The header line count comes from the longest header text. One renderer of that height is
        // shared by all three headers, so their heights stay equal.
        int headerRows =
            MultilineHeaderCellRenderer.getLineCountForHeaders( sColumnNameVector );
        MultilineHeaderCellRenderer headerCellRenderer =
            new MultilineHeaderCellRenderer( headerRows );
        TableColumnModel columnModel = getColumnModel();
        TableColumn column = null;
        int columnCount = columnModel.getColumnCount();
        // The editor is created only once so repeated setField calls reuse it.
        if(mCellEditor == null) {
            mCellEditor = new MixedCellEditor( this );
        }
        for( int i = 0; i < columnCount; i++ )
        {
            column = columnModel.getColumn( i );
            if( i == FIELD_NAME_COLUMN )
            {
                // The name columns start at 150 pixels and stay resizable.
                column.setPreferredWidth( 150 );
                // set up an appropriate editor
                column.setCellEditor( mCellEditor );
            }
            else if( i == VARIABLE_NAME_COLUMN )
            {
                column.setPreferredWidth( 150 );
                // set up an appropriate editor
                column.setCellEditor( mCellEditor );
            }
            else if( i == ACTIONS_COLUMN )
            {
                // fixed width column -- don't let the user resize
                column.setMinWidth( 50 );
                // Equal minimum and maximum widths fix the actions column at 50 pixels.
                column.setMaxWidth( 50 );

				// action column has a button editor / renderer
				column.setCellEditor(new ButtonCellEditor());
				// The button editor lets a click on the delete label change the cell value, which
				// reaches tableChanged as an actions-column edit.
				column.setCellRenderer(new ButtonCellRenderer());
            }
            column.setHeaderRenderer( headerCellRenderer );
        }
    }

    /**
     * returns the tool tip for the cell under the mouse
     *
     * @param   pMouseEvent  MouseEvent
     * @return String
     */
    public String getToolTipText ( MouseEvent pMouseEvent )
    {
        Point mouseLocation = pMouseEvent.getPoint();
        int column = columnAtPoint( mouseLocation );
        int row = rowAtPoint( mouseLocation );
        Object cellValue = getValueAt( row, column );
        String stringValue = null;

        // Only String cells get a tip, and the blank row's empty strings qualify. Rows above the
        // last one get the first set of tooltip texts. The blank row gets the second set for the
        // two name columns and none for the actions column.
        if( cellValue != null && cellValue instanceof String )
        {
            if( row < getRowCount() - 1 )
            {
                // Existing (non-empty) row
                stringValue = (String)cellValue;
                // A column other than the three known ones keeps the cell text as its tip.
                if( column == ACTIONS_COLUMN )
                {
                    stringValue =
                        Resources.get( "SEARCH_FIELD_MAP_TABLE_ACTIONS_COLUMN_TOOLTIP1" );
                }
                else if( column == FIELD_NAME_COLUMN )
                {
                    stringValue =
                        Resources.get( "SEARCH_FIELD_MAP_TABLE_FIELD_NAME_COLUMN_TOOLTIP1" );
                }
                else if( column == VARIABLE_NAME_COLUMN )
                {
                    stringValue =
                        Resources.get( "SEARCH_FIELD_MAP_TABLE_VARIABLE_NAME_COLUMN_TOOLTIP1" );
                }
            }
            else
            {
                // new (empty) row
                if( column == FIELD_NAME_COLUMN )
                {
                    stringValue =
                        Resources.get( "SEARCH_FIELD_MAP_TABLE_FIELD_NAME_COLUMN_TOOLTIP2" );
                }
                else if( column == VARIABLE_NAME_COLUMN )
                {
                    stringValue =
                        Resources.get( "SEARCH_FIELD_MAP_TABLE_VARIABLE_NAME_COLUMN_TOOLTIP2" );
                }
            }
        }
        // stringValue can still be null here, and it is passed on unchanged.
        return GUIKit.getHtmlToolTip( stringValue );
    }

    /**
     * respond to a change in this table's model -- typically caused by a change to a cell editor
     *
     * @param   pEvent  TableModelEvent
     */
    public void tableChanged ( TableModelEvent pEvent )
    {
        // The superclass runs first so the view reflects the change before the map list is
        // updated.
        super.tableChanged( pEvent );

        int row = pEvent.getFirstRow();
        int column = pEvent.getColumn();

        // Whole-table and structure events carry -1 as the row or the column. Such events,
        // including those fired by setModel, are skipped, so only single-cell edits reach the map
        // list.
        if( row >= 0 && column >= 0 )
        {
            if ( mField != null )
            {
                List fieldMapList = mField.getFieldMapList();
                boolean newMapEntry = false;
                // The check that the row is below the list size keeps clicks on the blank row from
                // removing anything. Only the list entry is removed here, while the table row
                // remains.
                if( column == ACTIONS_COLUMN )
                {
                    String actionName = (String)getValueAt( row, column );
                    if( actionName != null && actionName.equals( DELETE_LABEL ) )
                    {
                        // the only action possible so far in this table
                        if ( fieldMapList != null && row < fieldMapList.size() )
                        {
                            // remove the entry that is being deleted
                            fieldMapList.remove( row );
                        }
                    }
                }
                else if( row == getRowCount() - 1 )
                {
                    newMapEntry = true;
                    // new map entry
                    String fieldName = (String)getValueAt( row, FIELD_NAME_COLUMN );
                    String variableName = (String)getValueAt( row, VARIABLE_NAME_COLUMN );
                        if( fieldName != null )
                        {
                            fieldName = fieldName.trim();
                            variableName =
                                variableName != null ? variableName.trim()
                                    : null;
                            // Example: typing "  Amount " in the field column of the blank row
                            // adds FieldMapEntry("Amount", "") because the blank row's variable
                            // cell holds an empty string. A field name that is blank after
                            // trimming adds nothing.
                            if( fieldName.length() > 0 )
                            {
                                // only add a map entry if the field name is not empty
                                FieldMapEntry fieldMapEntry =
                                    new FieldMapEntry( fieldName, variableName );
                                if( fieldMapList == null )
                                {
                                    // A field without a list gets a new one that already holds the
                                    // entry, and the list is stored back on the field.
                                    fieldMapList = new ArrayList();
                                    fieldMapList.add( fieldMapEntry );
                                    mField.setFieldMapList( fieldMapList );
                                }
                                else
                                {
                                    fieldMapList.add( fieldMapEntry );
                                }
                            }
                        }
                }
                else
                {
                    if ( fieldMapList != null )
                    {
                        // An existing row maps to the list entry at the same index. The raw cell
                        // text is stored without trimming, unlike the new-entry path above.
                        FieldMapEntry fieldMapEntry =
                            (FieldMapEntry)fieldMapList.get( row );
                        Object cellValue = getValueAt( row, column );
                        if( column == FIELD_NAME_COLUMN )
                        {
                            fieldMapEntry.setFieldName( (String)cellValue );
                        }
                        else if( column == VARIABLE_NAME_COLUMN )
                        {
                            fieldMapEntry.setVariableName( (String)cellValue );
                        }
                    }
                }
                // select the field corresponding to this table
                StepFieldsTable fieldsTable = StepFieldsTable.getInstance();
                // The selected field row is read before the inspector refresh and set again
                // afterwards, so the field being edited stays selected.
                int selectedFieldRow = fieldsTable.getSelectedRow();
                StepInspector.getInstance().refresh();
                fieldsTable.setRowSelectionInterval( selectedFieldRow, selectedFieldRow );
                // Select the row in this table which was being edited
                int selectedMapRow = row;
                // The row just edited, or the blank row after an addition, is selected again in
                // this table.
                this.setRowSelectionInterval( selectedMapRow, selectedMapRow );
                ProcessWizardEditor editor = ProcessWizardEditor.getInstance();
                if ( editor != null )
                {
                    ProcessWizard wizard = editor.getSelectedWizard();
                    if ( wizard != null )
                    {
                        // Any handled edit marks the open wizard as changed.
                        wizard.setDirty( true );
                    }
                }
            }
        }
    }

    /**
     * returns a cb filled with names of known symbols,
     * e.g. name of fields or variables
     *
     * @return JComboBox
     */
    private JComboBox getFieldNamesComboBox ()
    {
        if( mFieldNamesComboBox == null )
        {
            // The box is built from the step the inspector shows when it is first needed, and it
            // stays cached until reset is called.
            Step selectedStep = StepInspector.getInstance().getStep();
            mFieldNamesComboBox = ConditionsTable.getComboBoxOfFieldNamesForStep( selectedStep );
        }
        return mFieldNamesComboBox;
    }

    private JComboBox getVariablesComboBox ()
    {
        if( mVariableNamesComboBox == null )
        {
            // The box is stored before the lookup. If the lookup fails, the error goes to
            // Kit.handleProgramException and the box stays cached with whatever items it has,
            // possibly none.
            mVariableNamesComboBox = new JComboBox();

            try
            {
                ArrayList variableNamesList = new ArrayList();

                ArrayList criteriaList = BForm.getCriteria( true );
                if( criteriaList != null && criteriaList.size() > 0 )
                {
                    Iterator i = criteriaList.iterator();
                    while( i.hasNext() )
                    {
                        Criterion criterion = (Criterion)i.next();
                        variableNamesList.add( criterion.getName() );
                    }
                }

                // finally, add everything into the combo box in sorted order
                if( variableNamesList.size() > 0 )
                {
                    // Names are the criterion names from BForm.getCriteria(true), sorted without
                    // regard to case before they are added.
                    StringKit.sortIgnoringCase( variableNamesList );
                    Iterator i = variableNamesList.iterator();
                    while( i.hasNext() )
                    {
                        mVariableNamesComboBox.addItem( i.next() );
                    }
                }
            }
            catch( Exception ex )
            {
                Kit.handleProgramException( ex );
            }
        }
        return mVariableNamesComboBox;
    }

    /**
     * This is the delegate callback used by MixedCellEditor. The row is ignored, and any column
     * other than the two name columns gets null.
     */
    public Component getComponentForCell( int row, int column ) {
        Component editorComponent = null;
        if (column == FIELD_NAME_COLUMN) {
            editorComponent = getFieldNamesComboBox();
        }
        else if (column == VARIABLE_NAME_COLUMN) {
            editorComponent = getVariablesComboBox();
        }
        return editorComponent;
    }

    class FieldOptionsTableModel
        extends DefaultTableModel
    {
        public FieldOptionsTableModel ( Vector pDataVector, Vector pColumnVector )
        {
            super( pDataVector, pColumnVector );
        }

        public Class getColumnClass ( int pColumn )
        {
            // Every column reports String, matching the text values that createModel stores.
            return String.class;
        }
    }
}
