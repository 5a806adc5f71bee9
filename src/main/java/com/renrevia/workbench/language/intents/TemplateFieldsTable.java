package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.util.TestResult;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.HtmlTextDialog;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.gui.MultiButtonCellEditor;
import com.renrevia.workbench.gui.MultiButtonCellRenderer;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * 
 * TemplateFieldsTable is a JTable component with special rendering and editing 
 * functionality for viewing and editing Field objects inside a Template object, 
 * including adding new fields, deleting fields, and modifying the values of the 
 * Field attributes.
 * 
 * The class includes a number of static final offsets to identify the columns of the 
 * table, and a few other static final identifiers for some context-specific values.
 * 
 * The class also includes a static method to check whether a string value is valid 
 * for a specified field Type, and a method for getting/creating a JComboBox 
 * component that provides the proper field type selections.
 *
 */
public class TemplateFieldsTable extends JTable implements IHighlightRowsTable, IMixedCellEditorDelegate
{
    // Column offsets
    static      final int       ID_COLUMN               = 0;
    static      final int       NAME_COLUMN             = ID_COLUMN + 1;
    static      final int       TYPE_COLUMN             = NAME_COLUMN + 1;
    static      final int       DEFAULT_COLUMN          = TYPE_COLUMN + 1;
    static      final int       REQUIRED_COLUMN         = DEFAULT_COLUMN + 1;
    static      final int       ACTIONS_COLUMN          = REQUIRED_COLUMN + 1;
    static      final int       UP_COLUMN               = ACTIONS_COLUMN + 1;
    static      final int       DOWN_COLUMN             = UP_COLUMN + 1;
    static      final int       COLUMN_COUNT            = DOWN_COLUMN + 1;

    
    // Action labels
    static      final String    DELETE_LABEL            = "Delete";
    static      final String    EDIT_LABEL              = "Edit";
    static      final String    UP_LABEL                = "ICON_UP_ARROW";
    static      final String    DOWN_LABEL              = "ICON_DOWN_ARROW";
    

    // The default language from Kit
    private static final Language sDefaultLanguage  = Kit.DEFAULT_LANG;
    
    
    // The column names for the table view
    static      final Vector    sColumnNameVector       = new Vector();
    
    
    // The column names for the table view when editable
    static      final Vector    sEditableColumnNameVector;

    
    /**
     * The order of both name lists must match the column offsets above. The first five names are
     * also used to size the header, so "Actions", "Up" and "Dn" do not add header lines.
     */
    static
    {
        // Build the column name vector(s)
        String []   names       = new String[] { "ID", "Display Name", "Type", "Default Value", "Required" };
        
        for(int i = 0; i < names.length; i++)
        {
            sColumnNameVector.add(names[i]);
        }
        
        String []   editNames   = new String[] { "ID", "Display Name", "Type", "Default Value", "Required", "Actions", "Up", "Dn" };
                
        sEditableColumnNameVector = new Vector();
        
        for(int i = 0; i < editNames.length; i++)
        {
            sEditableColumnNameVector.add(editNames[i]);
        }
    }
    

    private Template                    mTemplate;
    /**
     * This holds the template's field list. Row i of the model is mFieldsList element i.
     */
    private List                        mFieldsList;
    
    private TemplateFrame               mTemplateFrame;
    private JComboBox                   mFieldTypesComboBox;
    /**
     * The table starts out editable. The flag takes effect only on the next setTemplate, because
     * it decides the column set and the blank row when the model is built.
     */
    private boolean                     mIsEditable;
    
    /**
     * These are row indices to highlight. They are checked by both cell renderers.
     */
    private TIntHashSet                 mHighlightIndices;
    
    /**
     * Checks whether the specified string value is valid for the specified field Type.
     * @param pParent the GUI component that will own any error message dialog
     * @param pType the Type of the field that will contain the specified value
     * @param pValue the value to be checked against the specified field Type
     * @return <code>true</code> if the specified value is valid for the specified 
     * field Type; <code>false</code> otherwise.
     */
    public static boolean isValueValid(Component pParent, Type pType, String pValue)
    {
        boolean     result      = false;
        
        if(pValue != null)
        {
            TestResult  test        = Type.isValid(pType, pValue);
            int         testResult  = test.getResult();
            
            // 3 = valid, 0 = error, 1 = warning; anything else is informational
            if(testResult == TestResult.SUCCESS)
            {
                result = true;
            }
            else
            {
                String  errorMsg    = Resources.get(test.getMessage(), new String[] { pType.toString() });
                String  errorTitle  = Resources.get("INVALID_VALUE_TITLE");
                int     msgSeverity;
                
                if(testResult == TestResult.ERROR)
                {
                    msgSeverity = JOptionPane.ERROR_MESSAGE;
                }
                else if(testResult == TestResult.WARNING)
                {
                    msgSeverity = JOptionPane.WARNING_MESSAGE;
                    result      = true;
                }
                else
                {
                    msgSeverity = JOptionPane.INFORMATION_MESSAGE;
                    result      = true;
                }
                
                // VIL_WARNING results are not shown in a dialog
                if(pParent != null && !test.getMessage().equals("VIL_WARNING"))
                {
                    JOptionPane.showMessageDialog(pParent, errorMsg, errorTitle, msgSeverity);
                }
            }
        }
        
        return result;
    }

    /**
     * Constructor for the TemplateFieldsTable class.
     * 
     * @param pTemplateFrame the window containing this table
     */
    public TemplateFieldsTable(TemplateFrame pTemplateFrame)
    {
        mTemplateFrame = pTemplateFrame;
        mIsEditable = true;
        setGridColor(Color.lightGray);
        // Column order must stay fixed, because every handler here identifies columns by the
        // constant offsets.
        getTableHeader().setReorderingAllowed(false);
    }
    
    /**
     * Overridden to return the preferred size of the JTable in a scrolling viewport.
     * 
     * @return the <code>Dimension</code> representing the JTable's preferred size
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() 
    {
        // This reports the full table size, so a surrounding scroll pane sizes its viewport to
        // show every row.
        return super.getPreferredSize();
    }
    
    /**
     * Sets whether the table allows editing.
     * 
     * @param pIsEditable <code>true</code> to allow editing
     */
    public void setIsEditable(boolean pIsEditable)
    {
        mIsEditable = pIsEditable;
    }

    /**
     * Checks whether the specified cell can be edited.
     * 
     * @param pRow the row index of the cell
     * @param pCol the column index of the cell
     * 
     * @return the Boolean result of the test
     */
    @Override
    public boolean isCellEditable(int pRow, int pCol)
    {
        int     lastRow     = getRowCount() - 1;
        
        // An ID can be typed only in the last row, the blank row for new fields. Existing IDs stay
        // fixed. Every other column is locked in that blank row. Up is locked on the first row.
        // Down works only on rows before the last real field. For example, with 3 fields there are
        // 4 rows and lastRow is 3, so Down is editable on rows 0 and 1 and Up on rows 1 and 2.
        // When the table is not editable, every cell is locked.
        if(mIsEditable &&
           (pCol != ID_COLUMN || pRow >= lastRow) &&
           (pCol == ID_COLUMN || pRow != lastRow) &&
           (pCol != ACTIONS_COLUMN || pRow != lastRow) &&
           (pCol != UP_COLUMN || pRow != 0) &&
           (pCol != DOWN_COLUMN || pRow < lastRow - 1))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Sets the template whose fields are shown and rebuilds the table model.
     * 
     * @param pTemplate the template to show
     */
    public void setTemplate(Template pTemplate)
    {
        mTemplate = pTemplate;
        setModel(createModel());
        setColumnSizes();
    }

    /**
     * Builds the table model from the fields of the current template.
     * 
     * @return the new table model
     */
    public TableModel createModel()
    {
        Vector      rowDataVector = new Vector(20);
        
        // With no template set, the model has column names but no rows.
        if(mTemplate != null)
        {
            Language    language = mTemplateFrame.getLanguage();
            
            mFieldsList = mTemplate.getFields();
            
            if(mFieldsList != null && mFieldsList.size() > 0)
            {
                int     row         = 0;
                int     fieldCount  = mFieldsList.size();
                
                for(Iterator i = mFieldsList.iterator(); i.hasNext(); row++)
                {
                    Vector  rowVector;
                    Field   field         = (Field)i.next();
                    Type    fieldType     = field.getType();
                    String  fieldName     = field.getName(language);
                    
                    // A field with no name in the frame's language falls back to the default
                    // language. The result is prefixed with "*", and the cell renderer shows any
                    // value starting with "*" in red.
                    if(fieldName == null)
                    {
                        fieldName = field.getName(sDefaultLanguage);
                        if(fieldName == null)
                            fieldName = "* <no name>";
                        else 
                            fieldName = "* " + fieldName;
                    }
                    
                    // The row length follows the column set: 8 values when editable, 5 otherwise.
                    rowVector = new Vector(mIsEditable ? COLUMN_COUNT : REQUIRED_COLUMN+1);
                    
                    rowVector.add(field.getID());
                    rowVector.add(fieldName);
                    rowVector.add(fieldType);
                    rowVector.add(field.getDefault());
                    rowVector.add(new Boolean(field.isRequired()));
                    if(mIsEditable)
                    {
                        // Only HTML and STRING fields get the extra Edit button. The
                        // comma-separated label feeds the multi-button cell.
                        if(fieldType == Type.HTML || fieldType == Type.STRING)
                            rowVector.add(EDIT_LABEL + ',' + DELETE_LABEL);
                        else
                            rowVector.add(DELETE_LABEL);
                        // The first row has no Up arrow and the last field has no Down arrow. This
                        // matches the rules in isCellEditable.
                        rowVector.add(row > 0 ? UP_LABEL : "");
                        rowVector.add(row < (fieldCount - 1) ? DOWN_LABEL : "");
                    }
                    rowDataVector.add(rowVector);
                }
            }
            
            // The blank row is added even when the template has no fields, so a first field can
            // still be created.
            if(mIsEditable)
            {
                // Add an empty final row to create new fields
                Vector  rowVector = new Vector(COLUMN_COUNT);

                rowVector.add("");
                rowVector.add("");
                rowVector.add("");
                rowVector.add("");
                rowVector.add(Boolean.FALSE);
                rowVector.add("");
                rowVector.add("");
                rowVector.add("");
                rowDataVector.add(rowVector);
            }
        }
        
        // Create the TemplateFieldsTableModel
        Vector          columnNameVector  = mIsEditable ? sEditableColumnNameVector : sColumnNameVector;
        
        return new TemplateFieldsTableModel(rowDataVector, columnNameVector);
    }

	private void setColumnSizes() 
    {
		// Create header and cell renderers
		int numHeaderRows = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNameVector);
		TableCellRenderer headerCellRenderer = 
			new MultilineHeaderCellRenderer(numHeaderRows);
		TableCellRenderer defaultCellRenderer = new FieldsTableCellRenderer();
		ButtonCellEditor cellEditor = new ButtonCellEditor();
		ButtonCellRenderer cellRenderer = new ButtonCellRenderer();
		MultiButtonCellEditor multiCellEditor = new MultiButtonCellEditor();
		MultiButtonCellRenderer multiCellRenderer = new MultiButtonCellRenderer();
		
		TableColumnModel columnModel = getColumnModel();
		TableColumn column = null;
		int columnCount = columnModel.getColumnCount();
		// Renderers and editors are set per column index. A non-editable model has only the first
		// five columns, so the later branches are simply not reached.
		for (int i = 0; i < columnCount; i++) 
        {
			column = columnModel.getColumn(i);
			if (i == ID_COLUMN) 
            {
				column.setMinWidth(80);
				column.setMaxWidth(80);
				column.setCellRenderer(defaultCellRenderer);
			} 
            else if (i == NAME_COLUMN) 
            {
				column.setPreferredWidth(100);
				column.setCellRenderer(defaultCellRenderer);
			} 
            else if (i == TYPE_COLUMN) 
            {
				column.setMinWidth(60);
				column.setMaxWidth(60);
				
                // The Type column is edited through getComponentForCell, which supplies the shared
                // type combo box.
                column.setCellEditor(new MixedCellEditor(this));
                
				column.setCellRenderer(defaultCellRenderer);
			} 
            else if (i == DEFAULT_COLUMN) 
            {
				column.setPreferredWidth(250);
				column.setCellRenderer(defaultCellRenderer);
			} 
            else if (i == REQUIRED_COLUMN) 
            {
				column.setMinWidth(48);
				column.setMaxWidth(48);
				column.setCellRenderer(new BooleanRenderer());
			} 
            else if (i == ACTIONS_COLUMN) 
            {
				column.setMinWidth(55);
				column.setMaxWidth(55);
				column.setCellEditor(multiCellEditor);
				column.setCellRenderer(multiCellRenderer);
			} 
            else if (i == UP_COLUMN) 
            {
				column.setMinWidth(20);
				column.setMaxWidth(20);
				// Up and Down share one editor and one renderer instance.
				column.setCellEditor(cellEditor);
				column.setCellRenderer(cellRenderer);
			} 
            else if (i == DOWN_COLUMN) 
            {
				column.setMinWidth(20);
				column.setMaxWidth(20);
				column.setCellEditor(cellEditor);
				column.setCellRenderer(cellRenderer);
			}
			column.setHeaderRenderer(headerCellRenderer);
		}
	}
	
	@Override
	public String getToolTipText(MouseEvent pMouseEvent) 
    {
        Point   mouseLocation   = pMouseEvent.getPoint();
        int     column          = columnAtPoint(mouseLocation);
        int     row             = rowAtPoint(mouseLocation);
        // Outside any cell row or column is -1, and there is no tooltip.
        if (row < 0 || column < 0)
        {
            return null;
        }
        Object  cellValue       = getValueAt(row, column);
        String  stringValue     = null;

        // The ID explanation is shown for every row except the blank trailing row.
        if(column == ID_COLUMN)                
        {
            if(row < (getRowCount() - 1))
                stringValue = "The unique identifier for the field.  It cannot be changed once set.";
        }
        else if(cellValue != null && row != ACTIONS_COLUMN)
        {
            if(cellValue instanceof String)
            {
                // Text cells use their own value as the tooltip unless a column-specific message
                // replaces it below.
                stringValue = (String)cellValue;

                if(stringValue.trim().length() > 0)
                {
                    if(column == TYPE_COLUMN)
                    {
                        Type    type    = (Type)cellValue;

                        if(type.equals(Type.BOOLEAN))
                            stringValue = "Value is boolean value to display";
                        else if(type.equals(Type.DECIMAL))
                            stringValue = "Value is an decimal number to display";
                        else if(type.equals(Type.INTEGER))
                            stringValue = "Value is an integer to display";
                        else if(type.equals(Type.HTML))
                            stringValue = "Value is an HTML string of content to display";
                        else if(type.equals(Type.STRING))
                            stringValue = "Value is a non-HTML string of content to display";
                        else if(type.equals(Type.URL))
                            stringValue = "Value is a URL of the content to display";
                    }
                    else if(column == ACTIONS_COLUMN)
                    {
                        if(stringValue.equals(DELETE_LABEL))
                            stringValue = "Click to delete this field";
                        else if(stringValue.equals(EDIT_LABEL))
                            stringValue = "Click to edit this field";
                        else if(stringValue.length() > 0)
                            stringValue = "Click " + EDIT_LABEL + " to edit this field; click " + DELETE_LABEL + " to delete this field";
                    }
                    else if(column == UP_COLUMN)
                    {
                        stringValue = "Click to move field up";
                    }
                    else if(column == DOWN_COLUMN)
                    {
                        stringValue = "Click to move field down";
                    }
                }
                else if(column == TYPE_COLUMN)
                {
                    stringValue = "Click here to select a field type to create a new field for this template";
                }
            }
        }

        // The tooltip text is passed to GUIKit as HTML. A null text value is passed along as it
        // is.
        return GUIKit.getHtmlToolTip(stringValue);
	}
	
    /**
     * Check whether the specified field ID is already used by one of the fields 
     * in this table's Template object.
     * 
     * @param pFieldID the input field ID value to validate
     * 
     * @return the Boolean result of the test
     */
    private boolean isFieldIdUsed(String pFieldID)
    {
        boolean     result  = false;
        
        if(mFieldsList != null)
        {
            Field   field   = null;
            
            for(Iterator i = mFieldsList.iterator(); i.hasNext();)
            {
                field = (Field)i.next();
                
                // The caller must pass a non-null ID. A missing field list means no ID is in use.
                if((pFieldID.equals(field.getID())))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Check whether the specified display name is already used by one of the fields in 
     * this table's Template object.
     * 
     * @param pField the Field for which the specified name is being assigned. That 
     * field must be excluded from the duplicate check.
     * @param pFieldName the input field display name to validate
     * @return the Boolean result of the test
     */
    private boolean isFieldNameUsed(Field pField, String pFieldName)
    {
        boolean     result  = false;
        
        if(mFieldsList != null)
        {
            Field   field   = null;
            
            for(Iterator i = mFieldsList.iterator(); i.hasNext();)
            {
                field = (Field)i.next();
                
                // The field being renamed is skipped, so keeping its own name is not reported as a
                // duplicate. A warning dialog is shown as a side effect of finding a match.
                if(field != pField && (pFieldName.equals(field.getName(mTemplateFrame.getLanguage()))))
                {
                    String  errorTitle  = "Invalid Field Name";
                    String  message     = "The name entered is already used by another field in this template.";
                    
                    JOptionPane.showMessageDialog(mTemplateFrame, message, errorTitle, JOptionPane.WARNING_MESSAGE);
                    
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Overridden to process JTable change events (i.e., changes to field values 
     * represented by the individual cells in this JTable).
     * 
     * @param pEvent a <code>TableModelEvent</code> representing the change
     */
    @Override
    public void tableChanged(TableModelEvent pEvent) 
	{
		super.tableChanged(pEvent);
        
		int     column      = pEvent.getColumn();
		int     row         = pEvent.getFirstRow();
		
		// setTemplate below replaces the model, and the structure events that causes carry column
		// -1 (all columns). This check keeps those events, and the re-entry they cause, from being
		// handled as cell edits.
		if(row >= 0 && column >= 0)
		{
			boolean         tableChanged    = false;
            boolean         reeditCell      = false;

			if(column == ACTIONS_COLUMN) 
            {
                String      actionName  = (String)getValueAt(row, column);
				
                if(actionName != null)
                {
    				if(actionName.equals(DELETE_LABEL))
                    {
                        // The deleted field is removed only from the list here. The template gets
                        // the change when the rebuild step below runs.
                        if(mFieldsList != null && row >= 0 && row < mFieldsList.size())
                        {
                            mFieldsList.remove(row);
                            tableChanged = true;
                        }
    				}
                    else if(actionName.equals(EDIT_LABEL))
                    {
                        // Edit the HTML value in a modal dialog box
                        if(mFieldsList != null && row >= 0 && row < mFieldsList.size())
                        {
                            String      name    = (String)getValueAt(row, NAME_COLUMN);
                            String      value   = (String)getValueAt(row, DEFAULT_COLUMN);
                            Type        type    = (Type)getValueAt(row, TYPE_COLUMN);
                            
                            if(type == Type.HTML || type == Type.STRING)
                            {
                                // The dialog is modal, so its text is read only after the user
                                // closes it. Its top-right corner is placed at the bottom-left of
                                // the Actions cell, so it opens left of and below the button.
                                Frame           parentFrame = (Frame)GUIKit.getWindow(this);
                                HtmlTextDialog  htmlEditor  = new HtmlTextDialog(parentFrame, name);
                                
                                htmlEditor.setText(value);
                                
                                Rectangle       cellRect    = getCellRect(row, column, true);
                                // The x position subtracts the dialog width, so the dialog ends at
                                // the cell's left edge.
                                Point           location    = new Point((int)(cellRect.x - htmlEditor.getSize().getWidth()), cellRect.y + cellRect.height);
                                
                                SwingUtilities.convertPointToScreen(location, this);
                                
                                htmlEditor.setLocation(location);
                                htmlEditor.setVisible(true);
                                
                                Field       field       = (Field)mFieldsList.get(row);
                                
                                // If the value is rejected, the cell is reopened for editing
                                // instead of rebuilding the table.
                                tableChanged = updateFieldDefault(field, type, htmlEditor.getText());
                                reeditCell = !tableChanged;
                            }
                        }
                    }
                }
			} 
			else if(column == UP_COLUMN) 
            {
				// This swaps the field with the one above it. The row index then follows the moved
				// field, so the selection stays on it after the rebuild.
				if(mFieldsList != null && row > 0 && row < mFieldsList.size())
                {
					int     newRow      = row - 1;
                    Object  firstField  = mFieldsList.get(newRow);
                    Object  secondField = mFieldsList.get(row);
                    
                    mFieldsList.set(newRow, secondField);
                    mFieldsList.set(row, firstField);
                    
                    row = newRow;
                    
					tableChanged = true;
				}
			} 
			else if(column == DOWN_COLUMN) 
            {
				// This swaps the field with the one below it. It is not allowed on the last field,
				// because there is nothing below it but the blank row.
				if(mFieldsList != null && row >= 0 && row < mFieldsList.size() - 1)
                {
					int     newRow      = row + 1;
                    Object  firstField  = mFieldsList.get(row);
                    Object  secondField = mFieldsList.get(newRow);
                    
                    mFieldsList.set(row, secondField);
                    mFieldsList.set(newRow, firstField);
                    
                    row = newRow;
                    
					tableChanged = true;
				}
			} 
			else if(row == mFieldsList.size())
            {
                String      id          = (String)getValueAt(row, ID_COLUMN);
                String      name        = (String)getValueAt(row, NAME_COLUMN);
                Boolean     isRequired  = (Boolean)getValueAt(row, REQUIRED_COLUMN);
                
                if(id != null && isFieldIdUsed(id))
                {
                    String      errorTitle  = "Invalid Field ID";
                    String      message     = "The field ID entered is already used by another field in this template.";
                    
                    JOptionPane.showMessageDialog(mTemplateFrame, message, errorTitle, JOptionPane.WARNING_MESSAGE);
                }
                else if(id != null && id.length() > 0)
                {
                    try
                    {
                        // The new field always starts as URL type, whatever is shown in the blank
                        // row. Its display name falls back to the ID when no name was typed.
                        Field               newField    = mTemplate.newField(id, Type.URL, isRequired.booleanValue());
                        
                        newField.setName(name != null && name.length() > 0 ? name : id, mTemplateFrame.getLanguage());
                        
                        if(mFieldsList == null)
                            mFieldsList = new ArrayList();
                        mFieldsList.add(newField);
                        tableChanged = true;
                    }
                    catch(Exception ex)
                    {
                        Kit.handleProgramException(ex);
                    }
                }
			} 
            else
            {
                if(mFieldsList != null && row >= 0 && row < mFieldsList.size())
                {
                    Field   field   = (Field)mFieldsList.get(row);

                    Object  valueObj = getValueAt(row, column);

                    if(column == TYPE_COLUMN)
                    {
                        Type        newType     = (Type)valueObj;
                        
                        // A type change is stored without checking the existing default against
                        // the new type.
                        field.setType(newType);
                        tableChanged = true;
                    }
                    else
                    {
                        if(column == NAME_COLUMN)
                        {
                            if(valueObj instanceof String)
                            {
                                String      newName     = (String)valueObj;

                                // A name must pass the character check and must not be used by any
                                // other field in the frame's current language. Both checks show
                                // their own warning dialog on failure.
                                if(isNameValid("name", newName) && !isFieldNameUsed(field, newName))
                                {
                                    field.setName(newName, mTemplateFrame.getLanguage());
                                    tableChanged = true;
                                }
                            }
                        }
                        else if(column == DEFAULT_COLUMN)
                        {
                            if(valueObj instanceof String)
                            {
                                Type        type        = (Type)getValueAt(row, TYPE_COLUMN);
                                String      newDefault  = (String)valueObj;

                                // The default is trimmed before it is checked. A blank default is
                                // stored as "" only when the field is not required; otherwise the
                                // edit is ignored.
                                newDefault = newDefault.trim();

                                if(newDefault.length() > 0)
                                {
                                    if(isValueValid(this, type, newDefault))
                                    {
                                        field.setDefault(newDefault);
                                        tableChanged = true;
                                    }
                                }
                                else if(!field.isRequired())
                                {
                                    field.setDefault("");
                                    tableChanged = true;
                                    reeditCell = !tableChanged;
                                }
                            }
                        }
                        else if(column == REQUIRED_COLUMN)
                        {
                            if(valueObj instanceof Boolean)
                            {
                                Boolean setting = (Boolean)valueObj;

                                // The Required flag is stored directly, and an existing blank
                                // default is left as it is.
                                field.setRequired(setting.booleanValue());
                                tableChanged = true;
                            }
                        }
                    }
                }
            }
								
			// The field list is written back to the template, and the whole model is rebuilt from
			// it. The selection is then clamped to the new size. For example, deleting row 2 of 3
			// fields leaves 2 fields, so row 1 is selected.
			if(tableChanged)
            {
                mTemplate.setFields(mFieldsList);

				setTemplate(mTemplate);

                int     rowCount    = mFieldsList.size();
                
                if(rowCount > 0)
                {
                    if(row >= rowCount)
                        row  = rowCount - 1;
                    setRowSelectionInterval(row, row);
                }
                else
                    clearSelection();
			}
            else if(reeditCell)
            {
                final int   cellRow = row;
                final int   cellCol = column;
                
                // Editing restarts on a later event-queue pass, so the edit that fired this event
                // finishes first.
                SwingUtilities.invokeLater(new Runnable() 
                {
                    public void run()
                    {
                        requestFocus();
                        editCellAt(cellRow, cellCol);
                    }
                });
            }
		}
	}
	
    
    /**
     * Validates the specified value and stores it as the default of the field.
     * 
     * @param pField the field to update
     * @param pType the Type of the field
     * @param pValue the new default value
     * 
     * @return the Boolean result of the test
     */
    private boolean updateFieldDefault(Field pField, Type pType, String pValue)
    {
        boolean     updateSucceeded         = false;
        
        if(pField != null && pType != null)
        {
            try
            {
                // A null or blank value clears the default, but only for fields that are not
                // required. A required field keeps its old default and the update reports failure.
                if(pValue == null || pValue.trim().length() <= 0)
                {
                    if(!pField.isRequired())
                    {
                        pField.setDefault("");
                        updateSucceeded = true;
                    }
                }
                else
                {
                    pValue = pValue.trim();

                    if(isValueValid(this, pType, pValue))
                    {
                        pField.setDefault(pValue);
                        updateSucceeded = true;
                    }
                }
            }
            catch(Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        return updateSucceeded;
    }
    
    /**
     * Checks that the name is not empty and contains only letters, digits, 
     * underscores and spaces.
     * 
     * @param pNameType the kind of name, used in the error message
     * @param pNewName the name to check
     * 
     * @return the Boolean result of the test
     */
    private boolean isNameValid(String pNameType, String pNewName)
    {
        boolean     nameIsValid     = false;
        
        if(pNewName != null)
        {
            int     nameSize        = pNewName.length();
            
            // An empty name is rejected without a dialog.
            if(nameSize > 0)
            {
                for(int i = 0; i < nameSize; i++)
                {
                    char    c   = pNewName.charAt(i);
                    // Letters and digits follow Character.isLetterOrDigit, so non-Latin letters
                    // are accepted. For example, "Due Date_2" passes and "a-b" is rejected. The
                    // warning is shown at the first bad character.
                    if(!Character.isLetterOrDigit(c) && c != ' ' && c != '_')
                    {
                        String  errorTitle  = "Invalid Field " + pNameType;
                        String  message     = "Invalid character entered:\n\tField " + pNameType + 
                                              "s can only contain letters, digits, underscores, and spaces!";
                        JOptionPane.showMessageDialog(mTemplateFrame, message, errorTitle, JOptionPane.WARNING_MESSAGE);
                        
                        return nameIsValid;
                    }
                }
                nameIsValid = true;
            }
        }
        return nameIsValid;
    }
	
    /**
     * Gets, or if necessary, creates the JComboBox component that provides  
     * the list of field type selections.
     * 
     * @return the table's field types JComboBox component
     */
    private JComboBox getFieldTypesComboBox()
    {
        // The combo box is created once, on first use, and reused for every Type cell edit.
        if(mFieldTypesComboBox == null)
        {
            mFieldTypesComboBox = new JComboBox();
            mFieldTypesComboBox.addItem(Type.HTML);
            mFieldTypesComboBox.addItem(Type.URL);
            mFieldTypesComboBox.addItem(Type.STRING);
            mFieldTypesComboBox.addItem(Type.BOOLEAN);
            mFieldTypesComboBox.addItem(Type.DECIMAL);
            mFieldTypesComboBox.addItem(Type.INTEGER);
        }
        return mFieldTypesComboBox;
    }

    public void setHighlightRows(TIntHashSet pRowIndices) 
    {
        mHighlightIndices = pRowIndices;
    }
    
    public boolean shouldHighlightRow(int pRow) 
    {
        // No highlight set means no row is highlighted.
        return mHighlightIndices != null && mHighlightIndices.contains(pRow);
    }
    
    /**
     * Returns the table cell component to be used to edit the specified table cell.  In the 
     * case of the Type column, this is the combo box used to select the field type.
     * 
     * @param row the row of the table we are asking about
     * @param column the column of the table we are asking about
     * 
     * @return the rendered component
     */
    public Component getComponentForCell(int row, int column) 
    {
        Component   editorComponent     = null;
        
        // Other columns get no component from this delegate.
        if(column == TYPE_COLUMN)
        {
            editorComponent = getFieldTypesComboBox();
        }
        return editorComponent;
    }

    /**
     * FieldsTableCellRenderer is the custom table cell renderer used for rendering  
     * cells in this TemplateFieldsTable class.  It sets the background color based on 
     * row highlighting and whether the cell is editable, and shows values starting 
     * with "*" in red.
     */
    class FieldsTableCellRenderer extends DefaultTableCellRenderer
    {
        private     Color       mReadOnlyColor;
        
        /**
         * Constructor for the FieldsTableCellRenderer class.
         */
        public FieldsTableCellRenderer()
        {
            super();
            // Locked cells use the same light gray in both renderers.
            mReadOnlyColor = new Color(220, 220, 220);
        }
        
        /**
         * Returns the default table cell renderer with the foreground and background 
         * colors set for highlighted, read-only and invalid cells.
         *
         * @param pTable the table we are asking the renderer for
         * @param pValue the value we are asking the renderer to set
         * @param pIsSelected a Boolean indicating whether the table cell is currently selected
         * @param pHasFocus a Boolean indicating whether the table cell currently has the focus
         * @param pRow the row index of the cell being rendered
         * @param pColumn the column index of the cell being rendered
         * 
         * @return <code>Component</code> for rendering the table cell
         */
        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) 
        {
            Component   renderer    = super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
            
            // Integer values are right-aligned and everything else is left-aligned.
            setHorizontalAlignment(pValue instanceof Integer ? RIGHT : LEFT);
            
            // Selection colors take precedence. Otherwise highlighted rows are yellow, editable
            // cells white and locked cells light gray.
            if(!pIsSelected)
            {
                if(shouldHighlightRow(pRow))
                {
                    setBackground(Color.yellow);
                }
                else
                {
                    boolean     cellIsEditable  = isCellEditable(pRow, pColumn);

                    setBackground(cellIsEditable ? Color.white : mReadOnlyColor);
                }
            }
            
            boolean     validValue  = true;
            
            if(pValue != null)
            {
                String  cellValue   = pValue.toString();
                
                if(cellValue.startsWith("*"))
                    validValue = false;
            }
                
            // Values starting with "*" are drawn in red, even when selected.
            setForeground(validValue ? (pIsSelected ? pTable.getSelectionForeground() : pTable.getForeground()) : Color.red);
                
            return renderer;
        }
    }
    
    /**
     * BooleanRenderer is a inner class that encapsulates the TableCellRenderer  
     * for rendering how to show boolean values in a table cell located in the 
     * Required column of this TemplateFieldsTable.
     */
    class BooleanRenderer extends JCheckBox implements TableCellRenderer 
    {
        /**
         * The two icons are loaded once per renderer and picked by selection state.
         */
        private ImageIcon       mBlackCheckIcon;
        private ImageIcon       mWhiteCheckIcon;
        private Color           mReadOnlyColor;
        
        /**
         * Constructor for the BooleanRenderer inner class.
         */
        public BooleanRenderer() 
        {
            super();

            mBlackCheckIcon = GUIKit.icon("BLACK_CHECK");
            mWhiteCheckIcon = GUIKit.icon("WHITE_CHECK");
            mReadOnlyColor  = new Color(220, 220, 220);
            
            // The check box is centered to match the read-only label.
            setHorizontalAlignment(JLabel.CENTER);
        }

        /**
         * Returns the component for rendering a cell value in the table.
         *
         * @param pTable <code>JTable</code> which we are asking the renderer for
         * @param pValue a Boolean value to be set
         * @param pIsSelected a Boolean indicating whether the table cell is currently selected
         * @param pHasFocus a Boolean indicating whether the table cell currently has the focus
         * @param pRow the row index for the object being requested
         * @param pColumn the column index for the object being requested
         * 
         * @return <code>Component</code> for rendering the table
         */
        public Component getTableCellRendererComponent(JTable pTable, Object pValue,
                                                       boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
        {
            boolean     isEditable  = pTable.isCellEditable(pRow, pColumn);
            Component   comp;
            ImageIcon   checkIcon;
            
            // An editable cell shows this check box itself. A locked cell shows a centered, opaque
            // label whose icon stands in for the check mark.
            if(isEditable)
                comp = BooleanRenderer.this;
            else
            {
                JLabel  label   = new JLabel();
                
                label.setHorizontalAlignment(JLabel.CENTER);
                label.setOpaque(true);
                comp = label;
            }
            
            if(pIsSelected) 
            {
                comp.setForeground(pTable.getSelectionForeground());
                comp.setBackground(pTable.getSelectionBackground());
                // The white check icon is used on the selection background and the black one
                // elsewhere.
                checkIcon   = mWhiteCheckIcon;
            }
            else
            {
                comp.setForeground(pTable.getForeground());
                
                if(shouldHighlightRow(pRow))
                {
                    comp.setBackground(Color.yellow);
                }
                else
                {
                    comp.setBackground(isEditable ? Color.white : mReadOnlyColor);
                }
                checkIcon   = mBlackCheckIcon;
            }
            
            // A null value renders as unchecked.
            boolean     isChecked   = (pValue == null) ? false : ((Boolean)pValue).booleanValue();
            
            if(isEditable)
                setSelected(isChecked);
            else
            {
                ((JLabel)comp).setIcon(isChecked ? checkIcon : null);
            }

            return comp;
        }
    }
    
    /**
     * This is the model behind the table. It adds only per-column types to the default model.
     */
    class TemplateFieldsTableModel extends DefaultTableModel 
    {
        public TemplateFieldsTableModel(Vector pDataVector, Vector pColumnVector) 
        {
            super(pDataVector, pColumnVector);
        }

        @Override
        public Class getColumnClass(int pColumn) 
        {
            // Declaring the Required column as Boolean makes the table edit it as a check box.
            // Every other column is treated as text.
            return (pColumn == REQUIRED_COLUMN ? Boolean.class : String.class);
        }
    }

}
