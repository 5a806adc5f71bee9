package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.dictionary.intents.impl.IMContent;
import com.renrevia.dictionary.intents.impl.StaticContent;
import com.renrevia.imws.IMWSException;
import com.renrevia.infra.RenreviaException;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.HtmlTextDialog;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.language.DictionaryManager;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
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
 * A table subclass that is specialized for displaying an answer's content
 * fields with names, types, and values.
 */
public class AnswerFieldsTable extends JTable implements IHighlightRowsTable
{
    /**
     * Data member that may help with deserialization.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Static table reference.
     */
    static AnswerFieldsTable sAnswerFieldsTable = null;

    /**
     * Values for indexing into a field vector containing the strings for the
     * elements
     */
    static final int ID_COLUMN = 0;
    static final int NAME_COLUMN = 1;
    static final int TYPE_COLUMN = 2;
    static final int IM_REF_COLUMN = 3;
    static final int CONTENT_COLUMN = 4;
    static final int REQUIRED_COLUMN = 5;
    static final int ACTIONS_COLUMN = 6;
    static final int COLUMN_COUNT = ACTIONS_COLUMN + 1;

    /**
     * Text used for button cells that allow editing.
     */
    static final String EDIT_LABEL = "Edit";

    /**
     * Text used for button cells that allow viewing.
     */
    static final String VIEW_LABEL = "View";

    /**
     * The default language to use for names.
     */
    static final Language sDefaultLanguage = Kit.DEFAULT_LANG;

    /**
     * The vector holding the column names.
     */
    static final Vector sColumnNameVector = new Vector();
    static
    {
        sColumnNameVector.add("ID");
        sColumnNameVector.add("Display Name");
        sColumnNameVector.add("Type");
        sColumnNameVector.add("IM Reference");
        sColumnNameVector.add("Content Value");
        sColumnNameVector.add("Required");
    }

    /**
     * The vector holding the column names for editable tables. It has an extra
     * column for the Actions column.
     */
    static final Vector sEditableColumnNameVector;
    static
    {
        sEditableColumnNameVector = new Vector();
        sEditableColumnNameVector.add("ID");
        sEditableColumnNameVector.add("Display Name");
        sEditableColumnNameVector.add("Type");
        sEditableColumnNameVector.add("IM Reference");
        sEditableColumnNameVector.add("Content Value");
        sEditableColumnNameVector.add("Required");
        sEditableColumnNameVector.add("Actions");
    }

    /**
     * The answer for which we display fields
     */
    private Answer mAnswer;

    /**
     * The language for which we are displaying fields.
     */
    private Language mLanguage;

    /**
     * The language name for named content.
     */
    private String mLanguageName;

    /**
     * The template that the answer refers to.
     */
    private Template mTemplate;

    /**
     * The fields list for the answer's template.
     */
    private List mFieldsList;

    /**
     * The frame that this answer table runs in.
     */
    private AnswerFrame mAnswerFrame;

    /**
     * True if editable; false otherwise.
     */
    private boolean mIsEditable;

    /**
     * The set of row indices to highlight in the table.
     */
    private TIntHashSet mHighlightIndices;

    /**
     * Constructor.
     * 
     * @param pAnswerFrame The answer frame in which this answer fields table
     *            runs.
     * @param pLanguageName The language code in which to display the fields.
     */
    public AnswerFieldsTable(AnswerFrame pAnswerFrame, String pLanguageName)
    {
        mAnswerFrame = pAnswerFrame;

        mLanguageName = pLanguageName;
        // The check compares references, not contents, so only the interned "other" literal maps
        // to a null language; a null language makes createModel fall back to the domain list's
        // language.
        mLanguage = (pLanguageName != "other" ? LanguageComboBox
            .getLanguageByCode(pLanguageName) : null);
        mIsEditable = true;
        setGridColor(Color.lightGray);
        getTableHeader().setReorderingAllowed(false);
    }

    /* (non-Javadoc)
     * @see javax.swing.JTable#getPreferredScrollableViewportSize()
     */
    public Dimension getPreferredScrollableViewportSize()
    {
        return super.getPreferredSize();
    }

    /**
     * Sets whether this answer fields table is editable.
     * 
     * @param pIsEditable True if editable; false otherwise.
     */
    public void setIsEditable(boolean pIsEditable)
    {
        mIsEditable = pIsEditable;
    }

    /**
     * Returns whether the given row and column is editable. Override of
     * superclass method.
     * 
     * @param pRow the row whose value to be queried.
     * @param pCol the column whose value to be queried.
     * @return True if cell is editable; false otherwise.
     * 
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int pRow, int pCol)
    {
        if (mIsEditable)
        {
            // Other columns, including Required, fall through to false even in editable mode.
            if (pCol == CONTENT_COLUMN)
            {
                // Content column is editable only if there isn't an IM
                // reference
                Object imRefObj = getValueAt(pRow, IM_REF_COLUMN);
                // An empty IM reference string counts as no reference, matching how createModel
                // stores "" when content has none.
                if ((imRefObj == null)
                    || (imRefObj instanceof String && ((String)imRefObj).length() == 0))
                {
                    return true;
                }
            }
            else if (pCol == IM_REF_COLUMN)
            {
                return true;
            }
            else if (pCol == ACTIONS_COLUMN)
            {
                // For now, the actions column contains a button, so return true
                // if there is a label in it.
                Object action = getValueAt(pRow, ACTIONS_COLUMN);
                // Non-HTML and non-STRING rows hold an empty label, so their actions cell is never
                // editable.
                return action != null && ((String)action).length() > 0;
            }
        }
        return false;
    }

    /**
     * Sets the answer whose content fields are to displayed. Will register the
     * model of the table after creating it.
     * 
     * @param pAnswer The answer.
     */
    public void setAnswer(Answer pAnswer)
    {
        mAnswer = pAnswer;

        // Try to pull the template from the answer, but since we might
        // be told to monitor a nonexistent one, guard against errors.
        try
        {
            // A failure leaves mTemplate at its previous value, or null, and createModel then
            // builds an empty table.
            mTemplate = pAnswer.getTemplate();
        }
        catch (Exception ex)
        {
        }

        // Post a new model for the table (will be set on EDT)
        final Runnable rnbl = new Runnable()
            {
                public void run()
                {
                    // Column sizes must be set after the model, because setModel recreates the
                    // columns and drops their renderers and widths.
                    setModel(createModel());
                    setColumnSizes();
                }
            };

        SwingUtilities.invokeLater(rnbl);
    }

    /**
     * Returns the answer being displayed by this table.
     * 
     * @return the answer being displayed by this table.
     */
    public Answer getAnswer()
    {
        return mAnswer;
    }

    /**
     * Returns the map of field IDs to content elements for the answer template
     * of this table.
     * 
     * @return a map of field IDs to content elements.
     */
    public Map getContentMap()
    {
        // The hash map to store in the return map content elements
        Map contentMap = new HashMap();

        if (mFieldsList != null)
        {
            // Go through each field
            int fieldCount = mFieldsList.size();
            // Rows are read back from the table by index, so this assumes the model has the same
            // row order and count as mFieldsList.
            for (int row = 0; row < fieldCount; row++)
            {
                // Get the field ID, IM reference, and value
                String fieldID = (String)getValueAt(row, ID_COLUMN);
                String imReference = (String)getValueAt(row, IM_REF_COLUMN);
                String value = (String)getValueAt(row, CONTENT_COLUMN);
                Type type = (Type)getValueAt(row, TYPE_COLUMN);

                ContentElement content;

                // If IM reference string is available, use it
                if ((imReference != null && imReference.length() > 0))
                {
                    // Create a corresponding IM content
                    content = new IMContent(null, null, type, imReference);

                    // If the value is non-empty and either the "don't validate
                    // URL" preference value is true or the value is legal for
                    // the field type...
                    if ((value != null && value.length() > 0)
                        && (((type.equals(Type.URL) && mAnswerFrame
                            .getDontValidateURLsPreference())) || TemplateFieldsTable
                            .isValueValid(this, type, value)))
                    {
                        try
                        {
                            content.setValue(value);
                        }
                        catch (Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }
                    }
                }
                else
                {
                    // Static content may or may not have been specified by
                    // user; add it only if the value is valid for the field
                    // type
                    content = null;
                    if ((value != null && value.length() > 0)
                        && (((type.equals(Type.URL) && mAnswerFrame
                            .getDontValidateURLsPreference())) || TemplateFieldsTable
                            .isValueValid(this, type, value)))
                    {
                        try
                        {
                            content = new StaticContent(null, null, type);
                            content.setValue(value);
                        }
                        catch (Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }
                    }
                }

                // Add the content if it could be completely created
                if (content != null)
                {
                    contentMap.put(fieldID, content);
                }
            }
        }

        return contentMap;
    }

    /**
     * Creates a new model based on instance data.
     * 
     * @return the newly created model.
     */
    public TableModel createModel()
    {
        // Create the data vector for the table's rows
        Vector dataVector = new Vector(20);

        if (mTemplate != null)
        {
            // mFieldsList is refreshed here, so it only matches the table after the queued model
            // rebuild has run.
            mFieldsList = mTemplate.getFields();

            // Fields must be defined
            if (mFieldsList != null && mFieldsList.size() > 0)
            {
                // We allow only one exception to be shown to the user
                boolean firstException = true;
                int row = 0;

                // Get the content elements
                Map contentMap = mAnswer.getContentElements();
                // Content is grouped per language name, with each group mapping field IDs to
                // content elements.
                Map langContentMap = (contentMap != null) ? (Map)contentMap
                    .get(mLanguageName)
                    : null;
                Language language = (mLanguage != null) ? mLanguage
                    : DictionaryManager.getInstance().getDomainList()
                        .getLanguage();

                // For each field
                for (Iterator i = mFieldsList.iterator(); i.hasNext();)
                {
                    // Get the field and its various parts
                    Field field = (Field)i.next();
                    String fieldID = field.getID();
                    Type type = field.getType();

                    // Use the content value for the content string if content
                    // element was found; otherwise, use the default value
                    ContentElement content = (langContentMap != null) ? (ContentElement)langContentMap
                        .get(fieldID) : null;
                    String imReference = (content != null) ? content
                        .getIMReference() : null;

                    // Use a placeholder name if the field has none
                    String fieldName = field.getName(sDefaultLanguage);
                    // Both operands test the same value; a field with a null name shows the
                    // placeholder, whose leading "*" makes the renderer paint it red.
                    if ((fieldName == null) && (fieldName == null))
                    {
                        fieldName = "* <no name>";
                    }

                    // Make vector to add to data vector
                    Vector rowVector = new Vector(mIsEditable ? COLUMN_COUNT
                        : 4);
                    rowVector.add(fieldID);
                    rowVector.add(fieldName);
                    rowVector.add(type);
                    // An empty string, not null, marks a row without an IM reference.
                    rowVector.add((imReference != null) ? imReference : "");
                    if (content != null
                    // If an IM content is specified, try to get its
                    // value to add as the content value
                        )
                    {
                        if (content instanceof StaticContent)
                        {
                            try
                            {
                                rowVector.add(content.getValue());
                            }
                            catch (Exception ex)
                            {
                                Kit.handleProgramException(ex);
                                rowVector.add(field.getDefault());
                            }

                        }
                        else
                        {
                            try
                            {
                                // Non-static content is resolved in the chosen language, which may
                                // require loading the referenced IM document.
                                rowVector.add(content.getValue(language));
                            }
                            catch (RenreviaException ex)
                            {
                                // Even if the content cannot be made (likely
                                // because the IM document referenced cannot be
                                // retrieved), we want to create the row
                                // anyway, showing an error instead of the
                                // value.

                                // Show a dialog for the first such reference
                                // not found.
                                if (firstException && ex instanceof IMWSException)
                                {
                                    handleGetIMContentException(
                                        (IMWSException)ex,
                                        content.getIMReference());
                                    firstException = false;
                                }

                                // The error text takes the cell's place so the row still appears
                                // with its other columns.
                                rowVector.add("ERROR: Referenced IM document not found for "
                                    + mLanguageName + "!");
                            }
                        }
                    }
                    else
                    // No content specified; use the default value as the
                    // content value
                    {
                        rowVector.add(field.getDefault());
                    }
                    // Stored as Boolean so that the model reports Boolean.class for this column
                    // and the check renderer reads it.
                    rowVector.add(new Boolean(field.isRequired()));

                    // For editable mode, add a cell for the button
                    if (mIsEditable)
                    {
                        // The button has "Edit" for string fields without an
                        // IM reference, and "View" for reference fields.
                        if (type == Type.HTML || type == Type.STRING)
                        {
                            // Because the reference cell holds "" rather than null, this check
                            // sees a null reference only when content is absent.
                            rowVector.add((imReference == null) ? EDIT_LABEL
                                : VIEW_LABEL);
                        }
                        else
                        {
                            rowVector.add("");
                        }
                    }

                    dataVector.add(rowVector);

                    row++;
                }
            }
        }

        // Create the column name vector for the table as a whole
        Vector columnNameVector = mIsEditable ? sEditableColumnNameVector
            : sColumnNameVector;

        // Create the model and return it
        return new TemplateFieldsTableModel(dataVector, columnNameVector);
    }

    /**
     * Handles a case of get IM document exception. Shows a message dialog for
     * the exception.
     * 
     * @param pEx the exception caught.
     * @param pImReference the IM reference value.
     */
    private void handleGetIMContentException(IMWSException pEx,
        String pImReference)
    {
        JOptionPane.showMessageDialog(mAnswerFrame, Resources.get(
            "ANS_IM_CONTENT_LOAD_FAILED_MSG", new String[]
                {pImReference, pEx.getErrorMessage()}),
            Resources.get("ANS_CONTENT_LOAD_FAILED_TITLE"),
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Sets the preferred column widths as well as other features that can't
     * really be set directly in the table model, such as renderers and
     * editors.
     */
    private void setColumnSizes()
    {
        // Get the number of lines that will be rendered; we'll use it to set
        // the height of the header, which might naturally be too small.
        int headerRows = MultilineHeaderCellRenderer
            .getLineCountForHeaders(sColumnNameVector);
        MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(
            headerRows);

        // Create a default renderer to use for left-alignment.
        TableCellRenderer defaultCellRenderer = new FieldsTableCellRenderer();

        // Create an editor ready for the buttons
        ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
        ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();

        // Get the column model
        TableColumnModel columnModel = getColumnModel();

        // Set the widths of the columns, renderers, and editors.
        TableColumn column = null;
        int columnCount = columnModel.getColumnCount();
        for (int i = 0; i < columnCount; i++)
        {
            // Get the column
            column = columnModel.getColumn(i);

            // Set default properties.
            column.setCellRenderer(defaultCellRenderer);
            // Baseline minimum that the branches below override for fixed-width columns.
            column.setMinWidth(50);

            if (i == ID_COLUMN)
            {
                column.setMinWidth(48);
                column.setMaxWidth(48);
            }
            else if (i == NAME_COLUMN)
            {
                column.setMinWidth(88);
                column.setMaxWidth(88);
            }
            else if (i == TYPE_COLUMN)
            {
                column.setMinWidth(48);
                column.setMaxWidth(48);
            }
            else if (i == IM_REF_COLUMN)
            {
                column.setPreferredWidth(100);
            }
            else if (i == CONTENT_COLUMN)
            {
                column.setPreferredWidth(250);
            }
            else if (i == REQUIRED_COLUMN)
            {
                column.setMinWidth(48);
                column.setMaxWidth(48);
                column.setCellRenderer(new BooleanRenderer());
            }
            else if (i == ACTIONS_COLUMN)
            {
                // Narrow actions column a bit more than the Required column
                // because it has a button, not a checkbox
                column.setMinWidth(45);
                column.setMaxWidth(45);
                // The same editor and renderer instances are shared, since only one cell edits at
                // a time.
                column.setCellEditor(buttonCellEditor);
                column.setCellRenderer(buttonCellRenderer);
            }

            // Always use the header renderer
            column.setHeaderRenderer(headerCellRenderer);
        }
    }

    /**
     * Override of superclass method. Returns a tooltip describing the cell
     * under the mouse.
     * 
     * @see javax.swing.JTable#getToolTipText(java.awt.event.MouseEvent)
     */
    public String getToolTipText(MouseEvent pMouseEvent)
    {
        // Get the current mouse location, the column on which we are hovering,
        // and the value at that row and column
        String toolTip = null;
        Point mouseLocation = pMouseEvent.getPoint();
        int column = columnAtPoint(mouseLocation);
        int row = rowAtPoint(mouseLocation);
        // A mouse outside any cell yields -1 from the lookups above and gets no tooltip.
        if (row < 0 || column < 0)
        {
            return null;
        }
        Object cellValue = getValueAt(row, column);

        // Create the tooltip based on the value in the cell
        String stringValue = null;
        if (column == ID_COLUMN)
        {
            // Either get the ID or substitute standard text
            stringValue = (cellValue != null) ? (String)cellValue : null;
            if (stringValue == null || (stringValue.length() == 0))
            {
                stringValue = "The unique identifier for the field.";
            }
        }
        else if ((cellValue != null) && (row != ACTIONS_COLUMN))
        {
            if (cellValue instanceof String)
            {
                stringValue = (String)cellValue;
                if (stringValue.trim().length() > 0)
                {
                    if (column == TYPE_COLUMN)
                    {
                        // Reached only when the value is a String, so this cast conflicts with the
                        // instanceof check above.
                        Type type = (Type)cellValue;
                        if (type.equals(Type.BOOLEAN))
                        {
                            stringValue = "Enter a boolean value to display";
                        }
                        else if (type.equals(Type.DECIMAL))
                        {
                            stringValue = "Enter an decimal number to display";
                        }
                        else if (type.equals(Type.INTEGER))
                        {
                            stringValue = "Enter an integer to display";
                        }
                        else if (type.equals(Type.HTML))
                        {
                            stringValue = "Enter an HTML string of content to display";
                        }
                        else if (type.equals(Type.STRING))
                        {
                            stringValue = "Enter a non-HTML string of content to display";
                        }
                        else if (type.equals(Type.URL))
                        {
                            stringValue = "Enter a URL of the content to display";
                        }
                    }
                    else if (column == IM_REF_COLUMN)
                    {
                        stringValue = "Enter a reference to IM content in the format <Document ID>:<Path>";
                    }
                    else if (column == ACTIONS_COLUMN)
                    {
                        // For actions, supply "Click to edit" or "Click to
                        // view" depending on the text in the button.
                        if (stringValue.equals(EDIT_LABEL))
                        {
                            stringValue = "Click to edit this field";
                        }
                        else if (stringValue.equals(VIEW_LABEL))
                        {
                            stringValue = "Click to view this field value";
                        }
                    }
                }
            }
            else if (cellValue instanceof Type)
            {
                // Type cells are normally handled here, showing the type's own text.
                stringValue = ((Type)cellValue).toString();
            }
        }

        // Get the HTML-version of this tooltip
        return GUIKit.getHtmlToolTip(stringValue);
    }

    /**
     * True while tableChanged() is running, to prevent recursion.
     */
    private boolean mInTableChanged = false;

    /* (non-Javadoc)
     * @see javax.swing.JTable#tableChanged(javax.swing.event.TableModelEvent)
     */
    public void tableChanged(TableModelEvent pEvent)
    {
        // NOTE: This implementation defends against the problem of stack
        // overflows that are caused by table model table changed events being
        // fired within an override of its tableChanged() method.

        // Only change if not already in the tableChanged() method
        if (!mInTableChanged)
        {
            // Flag indicating that we are changing rows in the table
            mInTableChanged = true;

            // Fire event and get the column and row
            super.tableChanged(pEvent);
            int column = pEvent.getColumn();
            int row = pEvent.getFirstRow();

            // If row and column both valid...
            if ((row >= 0) && (column >= 0))
            {
                boolean tableChanged = false;

                // If action column, find if the button needs to activate other
                // components
                if (column == ACTIONS_COLUMN)
                {
                    // Perform action on Edit button
                    String actionName = (String)getValueAt(row, column);
                    if (actionName != null)
                    {
                        if ((actionName.equals(EDIT_LABEL) || actionName
                            .equals(VIEW_LABEL))
                            && mFieldsList != null
                            && row >= 0
                            && row < mFieldsList.size())
                        {

                            // Get the values of the row
                            String fieldID = (String)getValueAt(row, ID_COLUMN);
                            String name = (String)getValueAt(row, NAME_COLUMN);
                            String value = (String)getValueAt(row,
                                CONTENT_COLUMN);
                            Type type = (Type)getValueAt(row, TYPE_COLUMN);

                            // Format the title for the answer name
                            String dialogTitle = mAnswerFrame.getName() + ":"
                                + name;

                            // If the type is text-compatible...
                            if (type == Type.HTML || type == Type.STRING)
                            {
                                // Create the dialog
                                Frame parentFrame = (Frame)GUIKit
                                    .getWindow(this);
                                final HtmlTextDialog htmlEditor = new HtmlTextDialog(
                                    parentFrame, dialogTitle);
                                htmlEditor.setText(value);

                                // For edit, set the field value; for view, only
                                // view
                                if (actionName.equals(EDIT_LABEL))
                                {
                                    // Set the dialog visible & wait
                                    htmlEditor.setVisible(true);
                                    tableChanged = updateFieldValue(fieldID,
                                        type, htmlEditor.getText(), null);
                                }
                                else
                                {
                                    htmlEditor.setEditable(false);
                                    htmlEditor.setVisible(true);
                                }
                            }
                        }
                    }
                }

                // If content or IM reference changed, validate and update
                else if (((column == CONTENT_COLUMN) || (column == IM_REF_COLUMN))
                    && (mFieldsList != null && row >= 0 && row < mFieldsList
                        .size()))
                {
                    // Get the IM reference value and the content value, and set
                    // both to null initially
                    String imRef = null;
                    String value = null;

                    // Get the IM reference and content cells
                    Object imRefObj = getValueAt(row, IM_REF_COLUMN);
                    Object valueObj = getValueAt(row, CONTENT_COLUMN);

                    // If the values are strings, trim them
                    if (imRefObj instanceof String)
                    {
                        // Trim IM reference
                        imRef = ((String)imRefObj).trim();
                    }
                    if (valueObj instanceof String)
                    {
                        // Trim value
                        value = ((String)valueObj).trim();
                    }

                    // Make sure at least one is non-null for new value to be
                    // defined (though it might be null and the other one might
                    // be valid)
                    if (imRef != null || value != null)
                    {
                        // Get the current field type for both cases
                        String fieldID = (String)getValueAt(row, 0);
                        Type type = (Type)getValueAt(row, TYPE_COLUMN);

                        tableChanged = updateFieldValue(fieldID, type, value,
                            imRef);
                    }
                }

                if (tableChanged)
                {
                    // Reload the table and adjust the size of the window
                    setAnswer(mAnswer);

                    // Select the same row as previously selected if possible;
                    // if not, select the last row, or clear the selection it
                    // there are no rows
                    int rowCount = mFieldsList.size();
                    if (rowCount > 0)
                    {
                        if (row >= rowCount)
                        {
                            // After a reload the field count may be smaller than the edited row
                            // index, so the selection is clamped to the last row; with five fields
                            // and row 7 the selection becomes row 4.
                            row = rowCount - 1;
                        }
                        setRowSelectionInterval(row, row);
                    }
                    else
                    {
                        clearSelection();
                    }
                    mAnswerFrame.pack();
                }
            }
            // Cleared only on normal exit; an exception thrown above leaves the flag set and every
            // later change event is ignored.
            mInTableChanged = false;
        }
    }

    /**
     * Updates the field value again based on a new value.
     * 
     * @param pFieldID the ID of the field to update.
     * @param pType the new type of the value set.
     * @param pValue the value.
     * @param pImRef an IM document reference if one should be used.
     * 
     * @return true if the field could be updated, false otherwise.
     */
    private boolean updateFieldValue(String pFieldID, Type pType,
        String pValue, String pImRef)
    {
        // False when the type is null or content creation or storing throws; the exception is
        // reported through Kit.
        boolean updateSucceeded = false;

        // Update the field value
        if (pType != null)
        {
            try
            {
                // Create the content element
                ContentElement content = null;
                // A non-empty IM reference takes precedence and the typed content value is then
                // not stored.
                if (pImRef != null && pImRef.length() > 0)
                {
                    // Create the IM reference content to be used
                    content = new IMContent(null, null, pType, pImRef);
                }
                else
                {
                    // Create the static content to be used
                    content = new StaticContent(null, null, pType);

                    // Validate the value before setting it as content
                    if (pValue != null
                        && pValue.length() > 0
                        && (((pType.equals(Type.URL) && mAnswerFrame
                            .getDontValidateURLsPreference())) || TemplateFieldsTable
                            .isValueValid(this, pType, pValue)))
                    {
                        content.setValue(pValue);
                    }
                }

                // If the content can be set, set it
                if (content != null)
                {
                    mAnswer.setContentElement(pFieldID, content, mLanguageName);
                    updateSucceeded = true;
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        return updateSucceeded;
    }

    /**
     * Gets the field with a particular ID.
     * 
     * @param pFieldID the field ID.
     * 
     * @return the field with the ID, null if one can't be found.
     */
    private Field getField(String pFieldID)
    {
        Field field = null;

        if (pFieldID != null && mFieldsList != null)
        {
            Field listField = null;
            for (Iterator i = mFieldsList.iterator(); i.hasNext();)
            {
                listField = (Field)i.next();
                // Assumes every field in the list has a non-null ID.
                if (listField.getID().equals(pFieldID))
                {
                    field = listField;
                    break;
                }
            }
        }

        return field;
    }

    /**
     * Sets the set of rows to highlight whenever they are displayed.
     * 
     * @param pRowIndices the row indices.
     */
    public void setHighlightRows(TIntHashSet pRowIndices)
    {
        // Save the set of row indices
        mHighlightIndices = pRowIndices;
    }

    /**
     * Returns whether a given row should be highlighted.
     * 
     * @param pRow the row to check.
     * 
     * @return whether the row should be highlighted.
     */
    public boolean shouldHighlightRow(int pRow)
    {
        // If the row is in the set, return that it should be highlighted
        return (mHighlightIndices != null) && mHighlightIndices.contains(pRow);
    }

    /**
     * A table model that reports Boolean values for the required column and
     * strings for the others.
     */
    class TemplateFieldsTableModel extends DefaultTableModel
    {
        /**
         * Data member that may help with deserialization.
         */
        private static final long serialVersionUID = 8100L;

        /**
         * Constructor.
         */
        public TemplateFieldsTableModel(Vector pDataVector, Vector pColumnVector)
        {
            super(pDataVector, pColumnVector);
        }

        /**
         * Overridden to return Boolean.class for field required.
         * 
         * @see DefaultTableModel#getColumnClass(int)
         */
        public Class getColumnClass(int pColumn)
        {
            // Every other column reports String even though the type column holds Type objects, so
            // the table picks the String renderer for them.
            return pColumn == REQUIRED_COLUMN ? Boolean.class : String.class;
        }
    }

    /**
     * A checkbox-look-alike renderer used for the field required column.
     */
    class BooleanRenderer extends JCheckBox implements TableCellRenderer
    {
        /**
         * Data member that may help with deserialization.
         */
        private static final long serialVersionUID = 8100L;

        /**
         * The check icons for checked values in it.
         */
        private ImageIcon mBlackCheckIcon = GUIKit.icon("BLACK_CHECK");
        private ImageIcon mWhiteCheckIcon = GUIKit.icon("WHITE_CHECK");

        /**
         * The color used for non-editable values in the column.
         */
        private Color mReadOnlyColor = new Color(220, 220, 220);

        /**
         * Constructor.
         */
        public BooleanRenderer()
        {
            // Center the component
            setHorizontalAlignment(JLabel.CENTER);
        }

        /**
         * Set the icon if appropriate for the value.
         */
        public Component getTableCellRendererComponent(JTable pTable,
            Object pValue, boolean pIsSelected, boolean pHasFocus,
            int pRow, int pColumn)
        {
            // Determine whether the cell is editable (and thus will have a
            // checkbox or not)
            boolean isEditable = pTable.isCellEditable(pRow, pColumn);

            // Either use this checkbox or make a label depending on whether the
            // cell is editable
            Component comp = null;
            if (isEditable)
            {
                comp = this;
            }
            else
            {
                // A fresh label each call keeps icon state from leaking between cells; the check
                // box itself is reused.
                JLabel label = new JLabel();
                label.setHorizontalAlignment(JLabel.CENTER);
                label.setOpaque(true);
                comp = label;
            }

            // Set the status of the icon based on the selection status
            ImageIcon checkIcon;
            if (pIsSelected)
            {
                comp.setForeground(pTable.getSelectionForeground());
                comp.setBackground(pTable.getSelectionBackground());
                // White checks on selected rows stay visible against the selection background.
                checkIcon = mWhiteCheckIcon;
            }
            else
            {
                comp.setForeground(pTable.getForeground());

                // If this is a row that should be highlighted, do so; if not,
                // use white for editable, a light gray for non-editable
                if (AnswerFieldsTable.this.shouldHighlightRow(pRow))
                {
                    comp.setBackground(Color.yellow);
                }
                else
                {
                    comp.setBackground(isEditable ? Color.white : mReadOnlyColor);
                }

                // For non-selected rows, we show a black checkmark
                checkIcon = mBlackCheckIcon;
            }

            // See if the value is true
            boolean isChecked = pValue != null && pValue instanceof Boolean
                && ((Boolean)pValue).booleanValue();

            // For editable comp, set the state set on the checkbox; for
            // non-editable, set the icon
            if (isEditable)
            {
                setSelected(isChecked);
            }
            else
            {
                JLabel label = (JLabel)comp;
                label.setIcon(isChecked ? checkIcon : null);
            }

            return comp;
        }
    }

    /**
     * Distinct cell renderer used for answer field table cells. It makes the
     * text on the cells turn red for values starting with "*".
     */
    class FieldsTableCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Data member that may help with deserialization.
         */
        private static final long serialVersionUID = 8100L;

        /**
         * The color used for read-only cells.
         */
        private Color mReadOnlyColor = new Color(220, 220, 220);

        /**
         * Constructor.
         */
        public FieldsTableCellRenderer()
        {
        }

        /**
         * Render as usual, but paint the text red if the value starts with
         * "*".
         * 
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable pTable,
            Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow,
            int pColumn)
        {
            // Get the component using the superclass method
            Component renderer = super.getTableCellRendererComponent(pTable,
                pValue, pIsSelected, pHasFocus, pRow, pColumn);

            // Right align integer values
            setHorizontalAlignment((pValue instanceof Integer) ? RIGHT : LEFT);

            // Set the background by editability, but use highlighted color if
            // the row should be highlighted
            if (!pIsSelected)
            {
                if (AnswerFieldsTable.this.shouldHighlightRow(pRow))
                {
                    // Highlight overrides the editability shading, but selection overrides both.
                    setBackground(Color.yellow);
                }
                else
                {
                    boolean cellIsEditable = AnswerFieldsTable.this
                        .isCellEditable(pRow, pColumn);
                    setBackground(cellIsEditable ? Color.white : mReadOnlyColor);
                }
            }

            // If the value starts with "*", use red; if not, use the normal
            // foreground
            boolean validValue = true;
            if (pValue != null)
            {
                String cellValue = pValue.toString();
                // Any value whose text begins with "*", such as the placeholder name, is drawn
                // red.
                if (cellValue.startsWith("*"))
                {
                    validValue = false;
                }
            }
            setForeground(!validValue ? Color.red
                : (pIsSelected ? pTable.getSelectionForeground() : pTable
                    .getForeground()));
            return renderer;
        }
    }
}
