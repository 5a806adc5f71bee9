package com.renrevia.workbench.language;

import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.DNDTable;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Displays an exclusion list in a sortable table format.
 */
public class ExceptionListTable
        extends DNDTable
        implements IHighlightRowsTable, MouseListener {

    // ---------------------------------------------- Private Static Variables

    private static final int KEY_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;
    private static final int ACTIONS_COLUMN = 2;
    private static final int COLUMN_COUNT = 3;

    protected static final String DELETE_LABEL =
            Resources.get("BUTTON_DELETE");



    // ----------------------------------------------- Private Instance Variables

    private ExclusionList mExceptionList;
    private ExceptionListFrame mParentFrame;
    private boolean mIsEditable;
    private TIntHashSet mHighlightIndices;
    private ExceptionListTableModel mTableModel;
    private TableSorter mSorter;
    private Vector mColumnNameVector;



    /**
     * Add an exception to the passed exception map.
     * @param pStem      The exception key.
     * @param pTokens    The exception value.
     * @param pListMap   The map accumulating the exceptions.
     * @return The map containing the added exception.
     */
    public static Map addExceptionToMap(
            String pStem, String pTokens, Map pListMap) {

        // A null map, stem or token string leaves the map unchanged and returns it as passed,
        // which may be null.
        if (pListMap != null &&
            pStem != null && pTokens != null) {
            pStem = pStem.trim();
            pTokens = pTokens.trim();
            if (pStem.length() > 0 && pTokens.length() > 0) {
                // stemTokenCount is computed from the value when the stem has an inner space, but
                // it is not read afterwards in this method.
                int stemTokenCount = 1;
                if (pStem.indexOf(' ') > 0) {
                    String[] tokenArray = pTokens.split(" ");
                    stemTokenCount = tokenArray.length;
                }
                Object tokenObject;
                // A comma after the first character turns the value into a sorted set of
                // alternatives, e.g. "ran,runs" becomes the set {ran, runs}; a leading comma is
                // kept as plain text because indexOf must be above 0.
                if (pTokens.indexOf(',') > 0) {
                    Set tokenSet = new TreeSet();
                    String[] tokenArray = pTokens.split(",");
                    for (int j = 0; j < tokenArray.length; j++) {
                        tokenSet.add(tokenArray[j]);
                    }
                    tokenObject = tokenSet;
                }
                else {
                    tokenObject = pTokens;
                }
                // A repeated stem merges with the existing entry: a String and a new token become
                // one TreeSet, and an existing set grows in place, so duplicate tokens collapse.
                Object mapValue = pListMap.get(pStem);
                if (mapValue != null) {
                    Set tokenSet;
                    if (mapValue instanceof String) {
                        if (tokenObject instanceof Set) {
                            tokenSet = (Set)tokenObject;
                        }
                        else {
                            tokenSet = new TreeSet();
                            tokenSet.add(tokenObject);
                        }
                        tokenSet.add(mapValue);
                    }
                    else if (mapValue instanceof Set) {
                        tokenSet = (Set)mapValue;
                        if (tokenObject instanceof Set) {
                            tokenSet.addAll((Set)tokenObject);
                        }
                        else {
                            tokenSet.add(tokenObject);
                        }
                    }
                    else {
                        // A stored value that is neither String nor Set is left untouched in the
                        // map.
                        tokenSet = null;
                    }
                    if (tokenSet != null) {
                        pListMap.put(pStem, tokenSet);
                    }
                }
                else {
                    pListMap.put(pStem, tokenObject);
                }
            }
        }
        return pListMap;
    }



    /**
     * Given an exception-format Map, produce a Vector containing vectors
     * for each row.  Each row has three columns (the exception key, tokens,
     * and the 'DELETE_LABEL' text.  If the passed isEditable variable
     * is false, then the value in the 'DELETE_LABEL' is set to blank.
     *
     * @param pListMap      The list-format map.
     * @param pIsEditable   Flag indicating whether the data is editable.
     * @return A vector of row vectors.
     */
    static Vector getDataVectorFromMap(Map pListMap, boolean pIsEditable) {
        // Stems come out in the map's iteration order, so a TreeMap source gives rows sorted by
        // key.
        Vector dataVector = new Vector();
        if (pListMap != null) {
            Iterator li = pListMap.keySet().iterator();
            while (li.hasNext()) {
                String stem = (String)li.next();
                Object tokenObject = pListMap.get(stem);
                String tokens;
                // A set value is joined with commas and no spaces, e.g. {ran, runs} becomes
                // "ran,runs", the same form addExceptionToMap splits back into a set.
                if (tokenObject instanceof Set) {
                    Set tokenSet = (Set)tokenObject;
                    StringBuffer sb = new StringBuffer();
                    boolean firstToken = true;
                    Iterator ti = tokenSet.iterator();
                    while (ti.hasNext()) {
                        String token = (String)ti.next();
                        if (firstToken) {
                            firstToken = false;
                        }
                        else {
                            sb.append(',');
                        }
                        sb.append(token);
                    }
                    tokens = sb.toString();
                }
                else {
                    tokens = (String)tokenObject;
                }
                Vector rowVector = new Vector();
                rowVector.add(stem);
                rowVector.add(tokens);
                // A read-only table gets an empty third cell, so no delete label is shown.
                if (pIsEditable) {
                    rowVector.add(DELETE_LABEL);
                }
                else {
                    rowVector.add("");
                }
                dataVector.add(rowVector);
            }
        }
        return dataVector;
    }



    // -------------------------------------------------------------- Constructor

    /**
     * Constructor.
     * @param pExceptionListFrame The exception list frame in which this table
     * appears.
     */
    public ExceptionListTable(ExceptionListFrame pExceptionListFrame) {
        // The table starts editable; setIsEditable must be called before setExceptionList for a
        // change to affect the built model.
        super();
        mParentFrame = pExceptionListFrame;
        mIsEditable = true;
        setGridColor(Color.lightGray);
        addMouseListener(this);
        getTableHeader().setReorderingAllowed(false);
    }



    /**
     * The viewport asks for the full preferred size of the table, so a scroll pane shows every row
     * it has room for.
     */
    public Dimension getPreferredScrollableViewportSize() {
        return super.getPreferredSize();
    }



    /**
     * Update the flag indicating whether the table should be editable.
     * @param pIsEditable   If true the list is editable.
     */
    public void setIsEditable(boolean pIsEditable) {
        mIsEditable = pIsEditable;
    }



    /**
     * All cells are editable when the table is editable.
     */
    public boolean isCellEditable(int pRow, int pCol) {
        // Editability is the same for every cell, including the actions column, so the delete
        // button responds only while the table is editable.
        return (mIsEditable);
    }



    /**
     * Update the exception list and refresh the display.
     * @param pExceptionList
     */
    public void setExceptionList(ExclusionList pExceptionList) {
        // Rebuilding the model also rebuilds the sorter and column names, so column sizes and
        // renderers must be set again after it.
        mExceptionList = pExceptionList;
        setModel(createModel());
        setColumnSizes();
    }



    public ExclusionList getExceptionList() {
        return (mExceptionList);
    }



    /**
     * Create the entry table model that can be used by the table.  In the
     * table model column 0 is the key field.  Column 1 is the
     * value field.  Column 2 is the 'delete button' field.
     * @return The table model.
     */
    public TableModel createModel() {

        Vector dataVector = new Vector();
        if (mExceptionList != null) {
            Map listMap = new TreeMap();
            String listAsString = mExceptionList.getList();
            if (listAsString != null) {
                // The list text holds one entry per line as key TAB value; blank lines and lines
                // without exactly one tab are skipped.
                String[] lines = listAsString.split("\n");
                int lineCount = lines.length;
                for (int i = 0; i < lineCount; i ++) {
                    String line = lines[i];
                    if (line.trim().length() > 0) {
                        String[] data = line.split("\t");
                        if (data.length == 2) {
                            addExceptionToMap(data[0], data[1], listMap);
                        }
                    } // If line is not empty.
                } // for each line.
            } // If list is not null.

            dataVector = getDataVectorFromMap(listMap, mIsEditable);

        } // If we have an exclusion list object.

        // If editable, always have at least one row in the data vector.
        if (mIsEditable && dataVector.size() == 0) {
            Vector rowVector = new Vector(3);
              rowVector.add("");
              rowVector.add("");
              rowVector.add(DELETE_LABEL);
              dataVector.add(rowVector);
        }

        mColumnNameVector = new Vector(COLUMN_COUNT);
        mColumnNameVector.add(Resources.get("EXCEPLIST_KEY_COLUMN_NAME"));
        mColumnNameVector.add(Resources.get("EXCEPLIST_VALUE_COLUMN_NAME"));
        // The actions column name is only added when editable, so a read-only table has two
        // columns and setColumnSizes never reaches ACTIONS_COLUMN.
        if (mIsEditable) {
            mColumnNameVector.add(Resources.get("LIST_ACTIONS_COLUMN_NAME"));
        }

        mTableModel = new ExceptionListTableModel(dataVector, mColumnNameVector);

        // Wrap this table with table sorter functionality.
        mSorter = new TableSorter(mTableModel);
        // The sorter wraps the data model and is what the table displays; view rows must be mapped
        // through it to reach model rows.
        mSorter.setImmutable(true);
        mSorter.addMouseListenerToHeaderInTable(this);

        return mSorter;
    }



    /**
     * Return the table model which holds the actual data to be presented.
     */
    protected DefaultTableModel getTableModel() {
        return(mTableModel);
    }



    /**
     * Add a new, blank entry in the list after the last row.
     */
    public void addNewRow() {
        // Setting mCancelEdit stops a queued cell edit from tableChanged taking focus away from
        // the row added here.
        if (mPendingCellEdit) {
            mCancelEdit = true;
        }
        mTableModel.addRow(new Object[] {"", "", DELETE_LABEL});
        // The sorter may place the blank row first rather than last, so its view index is searched
        // for.
        int newRowIndex = getNewRowIndex(); // This is not necessarily
                                            // the last row.
        getSelectionModel().setSelectionInterval(newRowIndex, newRowIndex);
        scrollRectToVisible(getCellRect(newRowIndex, KEY_COLUMN, true));
        this.grabFocus();
        editCellAt(newRowIndex, KEY_COLUMN);
    }



    /**
     * Get the index of the new (blank) row in the table.
     */
    public int getNewRowIndex() {

        // Returns -1 when the table is empty or neither the last nor the first row has an empty
        // key and value.
        int newRowIndex = -1;

        // Check the last row of the table.
        int lastRow = getRowCount() - 1;
        // The blank row sorts to one end, so only the last and then the first row are checked; the
        // cells are assumed to be non-null strings.
        if (lastRow >= 0 && lastRow != -1) {
            String key = (String)mSorter.getValueAt(lastRow, KEY_COLUMN);
            String value = (String)mSorter.getValueAt(lastRow, VALUE_COLUMN);
            if (key.equals("") && value.equals("")) {
                newRowIndex = lastRow;
            }
            else {
                // Check the first row of the table.
                key = (String)mSorter.getValueAt(0, KEY_COLUMN);
                value = (String)mSorter.getValueAt(0, VALUE_COLUMN);
                if (key.equals("") && value.equals("")) {
                    newRowIndex = 0;
                }
            }
        }
        return newRowIndex;
    }




    /**
     * Remove a new row that has not been filled in with values yet.
     */
    protected void removeNewRow() {
        // A pending cell edit is committed first so a row the user has just typed into is not
        // taken for the blank row.
        GUIKit.saveChangeInEditedCell(this);
        int newRowIndex = getNewRowIndex();
        if (newRowIndex >= 0) {
            // getNewRowIndex gives a view index while removeRow takes a model index, so the view
            // index is mapped through the sorter.
            mTableModel.removeRow(mSorter.getModelIndex(newRowIndex));
        }
    }



    /**
     * Removes all rows and replaces them with data contained in a passed
     * vector of vectors.  Callers must ensure that the data is formatted
     * properly.
     * @param pDataVector   A vector of vectors, where the inner vectors
     * contain all values for their respective rows.
     */
    public void importData(Vector pDataVector) {
        // The column names from the last createModel are reused so the column layout stays the
        // same; the rows must match that column count.
        mTableModel.setDataVector(pDataVector, mColumnNameVector);
        setColumnSizes();
    }



    /**
     * Get the list of entries as a TreeMap object. Each key in the map is a
     * string containing the value in the key column.  Each value in
     * the map is either a string or a set of the tokens associated with the
     * list entry.
     */
    public Map getListMap() {

        Map listMap = new TreeMap();
        if (mTableModel != null) {
            Vector dataVector = mTableModel.getDataVector();
            int rowCount = dataVector.size();
            Iterator i = dataVector.iterator();
            while (i.hasNext()) {
                Vector rowVector = (Vector)i.next();
                // Every row must hold non-null strings in the key and value cells; blank rows are
                // dropped by addExceptionToMap.
                String stem = ((String)rowVector.get(KEY_COLUMN)).trim();
                String tokens = ((String)rowVector.get(VALUE_COLUMN)).trim();
                addExceptionToMap(stem, tokens, listMap);
            } // For each entry in table model.
        } // If we have a table model (the table is initialized).

        return (listMap);
    }



    /**
     * Set the display-properties of the table columns.
     */
    private void setColumnSizes() {

        // All headers share one renderer whose height fits the name with the most lines.
        int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(
                                                            mColumnNameVector);
        MultilineHeaderCellRenderer headerCellRenderer =
                                    new MultilineHeaderCellRenderer(headerRows);
        ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
        ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();

        TableColumnModel columnModel = getColumnModel();
        TableColumn column = null;
        int columnCount = columnModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            column = columnModel.getColumn(i);
            // The key and value columns keep a 40-pixel minimum, while the actions column is
            // pinned to 60 pixels to fit its button.
            column.setMinWidth(40);
            if (i == KEY_COLUMN) {
                column.setPreferredWidth(150);
                column.setCellRenderer(new KeyCellRenderer());
            }
            else if (i == VALUE_COLUMN) {
                column.setPreferredWidth(150);
                column.setCellRenderer(new ValueCellRenderer());
            }
            else if (i == ACTIONS_COLUMN) {
                column.setMinWidth(60);
                column.setMaxWidth(60);
                column.setCellEditor(buttonCellEditor);
                column.setCellRenderer(buttonCellRenderer);
            }
            column.setHeaderRenderer(headerCellRenderer);
        }
    }



    /**
     * Display appropriate tool tip text for the cell under the mouse cursor.
     *
     * @param pMouseEvent The mouse event.
     * @return The tool tip text.
     */
    public String getToolTipText(MouseEvent pMouseEvent) {

        String toolTip = null;
        Point mouseLocation = pMouseEvent.getPoint();
        int rowCount = getRowCount();
        int lastRow = rowCount - 1;
        int column = columnAtPoint(mouseLocation);
        int row = rowAtPoint(mouseLocation);
        // rowAtPoint and columnAtPoint return -1 outside the cells, where there is no tooltip.
        if (row < 0 || column < 0) {
            return null;
        }
        Object cellValue = getValueAt(row, column);

        String stringValue = null;
        if (column == KEY_COLUMN) {
            // The last row is treated as the blank entry row, whatever its content.
            if (row == lastRow) {
                stringValue = "Enter the key for a new list entry here";
            }
            else if (cellValue != null) {
                stringValue = cellValue.toString();
            }
        }
        else if (cellValue != null && row < lastRow) {
            if (cellValue instanceof String) {
                stringValue = (String)cellValue;
                if (stringValue.trim().length() > 0) {
                    if (column == ACTIONS_COLUMN &&
                        stringValue.equals(DELETE_LABEL)) {
                        stringValue = "Click to remove this list entry";
                    }
                }
                else {
                    if (column == VALUE_COLUMN) {
                        stringValue = "Enter the stem value for a new entry.";
                    }
                }
            }
            else {
                stringValue = cellValue.toString();
            }
        }
        return GUIKit.getHtmlToolTip(stringValue);
    }



    /**
     * These flags link addNewRow, mousePressed and the deferred edit in tableChanged: a pending
     * edit is cancelled once the user acts elsewhere.
     */
    private boolean mPendingCellEdit = false;
    private boolean mCancelEdit = false;
    private boolean mInEditCellAt = false;

    public boolean editCellAt(int pRow, int pColumn) {
        // mInEditCellAt makes tableChanged ignore model events raised while an editor is starting.
        mInEditCellAt = true;
        boolean result = super.editCellAt(pRow, pColumn);
        TableCellEditor cellEditor = getCellEditor();
        if (cellEditor != null && cellEditor instanceof DefaultCellEditor) {
            Component editorComponent =
                            ((DefaultCellEditor)cellEditor).getComponent();
            if (editorComponent instanceof JTextComponent) {
                // A text editor is recorded as the focused text component so code elsewhere in the
                // application can reach it.
                Kit.FOCUSED_TEXTCOMPONENT = (JTextComponent)editorComponent;
            }
        }
        mInEditCellAt = false;
        return (result);
    }



    public boolean editCellAt(int pRow, int pColumn, EventObject pEventObject) {
        mInEditCellAt = true;
        boolean result = super.editCellAt(pRow, pColumn, pEventObject);
        TableCellEditor cellEditor = getCellEditor();
        if (cellEditor != null && cellEditor instanceof DefaultCellEditor) {
            Component editorComponent =
                                ((DefaultCellEditor)cellEditor).getComponent();
            if (editorComponent instanceof JTextComponent) {
                Kit.FOCUSED_TEXTCOMPONENT = (JTextComponent)editorComponent;
            }
        }
        mInEditCellAt = false;
        return (result);
    }



    /**
     * Guards against reentry, since the rows added or removed below fire tableChanged again.
     */
    private boolean mInTableChanged = false;

    /**
     * Execute workflow required as a result of updating a cell in the table.
     */
    public void tableChanged(TableModelEvent pEvent) {
        super.tableChanged(pEvent);
        if (!mInTableChanged && !mInEditCellAt) {
            mInTableChanged = true;
            // Row-wide or structural events carry a negative column or row and are not handled
            // here.
            int row = pEvent.getFirstRow();
            int column = pEvent.getColumn();
            if (row >= 0 && column >= 0) {

                // Row values are read through the table view, while nextRow is converted with the
                // sorter for the added row and selection below.
                String key = (String)getValueAt(row, KEY_COLUMN);
                String value = (String)getValueAt(row, VALUE_COLUMN);
                boolean keyEmpty = key == null || key.trim().length() == 0;
                boolean valueEmpty = value == null || value.trim().length() == 0;
                int nextRow = -1;
                int nextCol = -1;

                // After a key is entered, editing moves to the value cell of the same row.
                if (column == KEY_COLUMN && !keyEmpty) {

                    // If the key is not empty, open the cell in the value
                    // column for editing.
                    nextRow = mSorter.getTableRow(row);
                    nextCol = VALUE_COLUMN;

                } // If key is changed to a non-empty value.
                else if (column == VALUE_COLUMN && !valueEmpty) {

                    // If the value is not empty, and the key is not empty,
                    // open the key column for editing in the
                    // next row.  If next row is the last row (for adding a
                    // new entry), then add the row also.
                    nextRow = mSorter.getTableRow(row);
                    nextCol = KEY_COLUMN;

                    // A complete entry moves editing to the next row; a new blank row is appended
                    // when the entry was in the last row, so one blank row stays available.
                    if (!keyEmpty) {

                        int lastRow = getRowCount() - 1;
                        if (nextRow == lastRow) {
                            mTableModel.addRow(
                                    new Object[] {"", "", DELETE_LABEL});
                        }
                        nextRow++;

                        // Set the selection and scroll so the row is visible.
                        getSelectionModel().setSelectionInterval(
                                                    nextRow, nextRow);
                        scrollRectToVisible(getCellRect(
                                                    nextRow, nextCol, true));

                    }
                } // If value is changed to a non-empty value.
                else if (column == ACTIONS_COLUMN) {
                    String actionName = (String)getValueAt(row, column);
                    if (actionName != null && actionName.equals(DELETE_LABEL)) {
                        // The model row is removed by the view index; the two match only while the
                        // view is unsorted.
                        int modelIndex = mSorter.getModelIndex(row);
                        if (modelIndex != -1) {
                            mTableModel.removeRow(row);
                        }
                    }
                }

                if (nextRow >= 0) {
                    final int cellRow = nextRow;
                    final int cellCol = nextCol;
                    // The next edit is deferred until the current edit has finished; a mouse press
                    // or addNewRow before then sets mCancelEdit and skips it.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ExceptionListTable.this.requestFocus();
                            if (!mCancelEdit) {
                                ExceptionListTable.this.editCellAt(
                                                        cellRow, cellCol);
                            }
                            mPendingCellEdit = false;
                            mCancelEdit = false;
                        }
                    });
                    mPendingCellEdit = true;
                }
                else {
                    int rowCount = getRowCount();
                    if (rowCount > 0) {
                        // After a delete the row index may be past the end, so the selection is
                        // clamped to the new last row.
                        if (row >= rowCount) {
                            row = rowCount - 1;
                        }
                        setRowSelectionInterval(row, row);
                    }
                    else {
                        clearSelection();
                    }
                }

            } // If row and column are valid.
            mInTableChanged = false;
        }
    }



    /**
     * React to a right mouse click.
     * @param pMouseEvent
     */
    public void reactToRightClick(MouseEvent pMouseEvent) {
        JPopupMenu popup = new JPopupMenu();

        Action deleteAction =
                new AbstractAction(
                        Resources.get("ALIASLIST_REMOVE_SELECTED_ROWS"),
                        GUIKit.icon("DELETE_SMALL")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    deleteItems();
                }
                catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        };
        popup.add(deleteAction);

        popup.show(
                pMouseEvent.getComponent(),
                pMouseEvent.getX() + 10, pMouseEvent.getY() + 10);
    }



    /**
     * Delete all selected items.
     */
    protected void deleteItems() throws Exception {

        int[] selectedRows = getSelectedRows();
        // Rows are deleted from the highest index down so earlier removals don't shift the rows
        // still to be removed.
        Arrays.sort(selectedRows);

        for (int i = selectedRows.length - 1; i >= 0; i--) {
            deleteItem(selectedRows[i]);
        }
    }



    /**
     * Delete an item corresponding to a particular row.
     * @param pRowIndex
     * @throws Exception
     */
    protected void deleteItem(int pRowIndex)
            throws Exception {

        // The view row is mapped to its model row because the sorter may reorder rows.
        int modelIndex = mSorter.getModelIndex(pRowIndex);
        if (modelIndex != -1) {
            mTableModel.removeRow(modelIndex);
        }
    }



    /** 
     *  Select the given row, clamped to the last row, or clear the
     *  selection if the table is empty.
     * @param pRow 
     *  
     */
    private void refreshAfterUpdatingRow(int pRow) {
        int rowCount = getRowCount();
        if (rowCount > 0) {
            if (pRow >= rowCount) {
                pRow = rowCount - 1;
            }
            setRowSelectionInterval(pRow, pRow);
        }
        else {
            clearSelection();
        }
    }



    public void dragEnter(DropTargetDragEvent pEvent) {
    }



    /**
     * Called while a drag operation is ongoing, while the mouse pointer
     * is over the operable part of the drop site for the {@code DropTarget}
     * registered with this listener.
     *
     */
    public void dragOver(DropTargetDragEvent pEvent) {

        // For now, don't allow dropping things at this time.
        LEKSKit.setCursorNoDrop();
    }



    /**
     * The drag operation has departed the {@code DropTarget}
     * without dropping.
     *
     */
    public void dragExit(DropTargetEvent pEvent) {

        // No drop allowed at this time.
        LEKSKit.setCursorNoDrop();
    }



    /**
     * The drag operation has terminated with a drop on
     * the operable part of the drop site for the {@code DropTarget}
     * registered with this listener.  Drops are ignored.
     */
    public void drop(DropTargetDropEvent pEvent) {

        // For now, don't allow dropping things at this time.
    }



    /**
     * Not used by this table.
     * @return Always null.
     */
    public Object getSelectedValue() {
        // For now, don't use this.
        return (null);
    }



    /**
     * Not used by this table.
     */
    public void removeElement() {
        // For now, don't use this.
    }



    /**
     * Not used by this table.
     * @param pObject The object to add.
     */
    public void addElement(Object pObject) {
        // For now, don't use this.
    }



    /**
     * Set the indices of the rows that should be highlighted.
     * @param pRowIndices the rows to be highlighted as yellow in table
     */
    public void setHighlightRows(TIntHashSet pRowIndices) {
        mHighlightIndices = pRowIndices;
    }



    /**
     * Used by the cell renderers to determine whether a row
     * should be highlighted.
     */
    public boolean shouldHighlightRow(int pRow) {
        // Indices are model rows; the renderers convert the view row through the sorter before
        // asking.
        return (mHighlightIndices != null &&
                mHighlightIndices.contains(pRow));
    }



    public void mouseClicked(MouseEvent pMouseEvent) {
        // For now, don't do any mouse clicks.
    }



    public void mouseReleased(MouseEvent pMouseEvent) {
        Point point = pMouseEvent.getPoint();
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);
        // Clicks in the actions column go to the button editor and never open the popup.
        if (column != ACTIONS_COLUMN) {
            // The popup trigger is checked on both press and release because platforms raise it on
            // different events.
            if (pMouseEvent.isPopupTrigger()) {
                if (pMouseEvent.getClickCount() != 2 &&
                    getSelectedRows() != null) {
                    reactToRightClick(pMouseEvent);
                }
            }
        }
    }



    public void mousePressed(MouseEvent pMouseEvent) {

        // Any mouse press cancels a cell edit still queued by tableChanged.
        if (mPendingCellEdit) {
            mCancelEdit = true;
        }
        Point point = pMouseEvent.getPoint();
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);
        // Select the row under the mouse if it is not already selected.
        int[] selectedRows = getSelectedRows();
        // Clicking inside an existing multi-row selection keeps it, so a right-click acts on all
        // selected rows.
        if (selectedRows != null) {
            boolean selectRow = true;
            for (int i = 0; i < selectedRows.length; i++) {
                if (selectedRows[i] == row) {
                    selectRow = false;
                    break;
                }
            }
            if (selectRow) {
                changeSelection(row, column, false, false);
            }
        }
        if (column != ACTIONS_COLUMN) {
            if (pMouseEvent.isPopupTrigger()) {
                if (pMouseEvent.getClickCount() != 2 &&
                    getSelectedRows() != null) {
                    reactToRightClick(pMouseEvent);
                }
            }
        }
    }



    public void mouseEntered(MouseEvent pMouseEvent) {
    }



    public void mouseExited(MouseEvent pMouseEvent) {
    }



    // ----------------------------------------------------- ExceptionListTableModel
    // ------------------------------------------ Exception List Table Model Class

    /**
     * Create a table model specific to the unique requirements of the
     * exception list.
     */
    class ExceptionListTableModel extends DefaultTableModel {
        /**
         * Every column is reported as String, so the table uses string editors and renderers for
         * all cells.
         */
        public ExceptionListTableModel(Vector pDataVector, Vector pColumnVector) {
            super(pDataVector, pColumnVector);
        }
        public Class getColumnClass(int pColumn) {
            return String.class;
        }
    }



    // --------------------------------------------------------- KeyCellRenderer
    // ---------------------------------------------- Key Cell Renderer Class

    /**
     * Class to render the key value.
     */
    class KeyCellRenderer extends JLabel implements TableCellRenderer {

        /**
         * Returns the component used for drawing the cell.  This method is
         * used to configure the renderer appropriately before drawing.
         */
        public Component getTableCellRendererComponent(JTable pTable, Object pValue,
                                boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {

            String value = (pValue != null) ? pValue.toString() : "";

            // A new label is made for each cell instead of reusing this renderer instance.
            JLabel label = new JLabel();
            label.setOpaque(true);
            // The leading space pads the text away from the cell border.
            label.setText(" " + value);
            label.setFont(Kit.BOLD_FONT_12);

            if (pSelected) {
                label.setBackground(pTable.getSelectionBackground());
                label.setForeground(pTable.getSelectionForeground());
            }
            else {

                 // The table must implement IHighlightRowsTable, and the sorter maps the view row
                 // to the model row held in the highlight set.
                 if ((((IHighlightRowsTable)pTable)).shouldHighlightRow(
                                        mSorter.getModelIndex(pRow))) {
                    label.setBackground(Color.yellow);
                 }
                 else {
                     label.setBackground(pTable.getBackground());
                 }

                 Color fgColor = pTable.getForeground();
                 label.setForeground(fgColor);

            }

            return label;
        }

    }



    // ------------------------------------------------------ ValueCellRenderer
    // ----------------------------------------------- Value Cell Renderer Class

    /**
     * Class to render the value.
     */
    class ValueCellRenderer extends JLabel implements TableCellRenderer {

        /**
         * Returns the component used for drawing the cell.  This method is
         * used to configure the renderer appropriately before drawing.
         */
        public Component getTableCellRendererComponent(JTable pTable, Object pValue,
                                boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {

            // A null value is shown as the text "null", unlike the key renderer which shows an
            // empty string.
            String value = (String)(pValue);

            JLabel label = new JLabel();
            label.setOpaque(true);
            label.setText(" " + value);

            if (pSelected) {
                label.setBackground(pTable.getSelectionBackground());
                label.setForeground(pTable.getSelectionForeground());
            }
            else if ((((IHighlightRowsTable)pTable)).shouldHighlightRow(
                    mSorter.getModelIndex(pRow))) {
                label.setBackground(Color.yellow);
            }
            else {
                label.setBackground(pTable.getBackground());
            }

            return label;
        }
    }
}
