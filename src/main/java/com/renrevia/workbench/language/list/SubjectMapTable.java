package com.renrevia.workbench.language.list;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.DomainListComboBox;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * <p>
 * Description: The table for editing a subject map
 * </p>
 */
public class SubjectMapTable extends JTable implements IHighlightRowsTable, IMixedCellEditorDelegate, MouseListener {

  private static final int LANGUAGE_COLUMN = 0, DOMAIN_LIST_COLUMN = 1;
  private static final int ACTIONS_COLUMN = 2;

  private static final int COLUMN_COUNT = 3;

  protected static final String DELETE_LABEL = Resources.get("BUTTON_DELETE");

  // ////////////////////////////////////////////////////////////////////////////
  // Instance Variables
  // ////////////////////////////////////////////////////////////////////////////

  private SubjectMap mSubjectMap;
  private SubjectMapFrame mParentFrame;
  private boolean mIsEditable;
  private TIntHashSet mHighlightIndices;
  private SubjectMapTableModel mTableModel;
  private Vector mColumnNameVector;
  private LanguageComboBox mLanguageComboBox = new LanguageComboBox(true);

  // ////////////////////////////////////////////////////////////////////////////
  // Constructors
  // ////////////////////////////////////////////////////////////////////////////

  public SubjectMapTable(SubjectMapFrame pSubjectMapFrame) {
    mParentFrame = pSubjectMapFrame;
    mIsEditable = true;
    setGridColor(Color.lightGray);
    addMouseListener(this);
    getTableHeader().setReorderingAllowed(false);
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return super.getPreferredSize();
  }

  public void setIsEditable(boolean pIsEditable) {
    mIsEditable = pIsEditable;
  }

  @Override
  public boolean isCellEditable(int pRow, int pColumn) {
    boolean isEditable = false;
    if (mIsEditable) {
      if (pColumn == ACTIONS_COLUMN) {
        isEditable = true;
      } else {
        String langValue = (String) getValueAt(pRow, LANGUAGE_COLUMN);
        Object dlValue = getValueAt(pRow, DOMAIN_LIST_COLUMN);
        if (pColumn == LANGUAGE_COLUMN) {
          // The language is fixed once a domain list is chosen, because the domain list choices
          // depend on that language.
          if (dlValue == null || dlValue instanceof String) {
            // the language can only be chosen while no domain list is assigned
            isEditable = true;
          }
        } else if (pColumn == DOMAIN_LIST_COLUMN) {
          // A blank language is still a String, so this passes for it. getComponentForCell then
          // supplies no editor for that cell.
          isEditable = langValue != null && langValue instanceof String;
        }
      }
    }
    return isEditable;
  }

  public void setSubjectMap(SubjectMap pSubjectMap) {
    mSubjectMap = pSubjectMap;
    setModel(createModel());
    setColumnSizes();
  }

  public SubjectMap getSubjectMap() {
    return mSubjectMap;
  }

  public TableModel createModel() {
    Vector dataVector = new Vector();

    if (mSubjectMap != null) {
      Map langToDomainListMap = mSubjectMap.getMap();
      if (langToDomainListMap != null) {
        try {
          Map dlMap = new HashMap();
          DomainDataService dds = Execution.context().domainDataService();
          Set keySet = langToDomainListMap.keySet();
          Iterator ki = keySet.iterator();
          while (ki.hasNext()) {
            String langCode = (String) ki.next();
            String dlUuid = (String) langToDomainListMap.get(langCode);
            // A lookup that throws is reported through Kit.handleProgramException, which leaves
            // the table with only the rows built before the failure, or with just the placeholder
            // row.
            DomainList domainList = (DomainList) dds.get("DOMAIN_LIST", dlUuid);
            String langName = null;
            // The key "default" is shown as " Default". The leading space sorts it ahead of
            // ordinary language labels, and getMap and getComponentForCell match that exact
            // string.
            if (langCode.equals("default")) {
              langName = " Default";
            } else {
              Language language = LanguageComboBox.getLanguageByCode(langCode);
              if (language != null) {
                langName = language.getLabel();
              } else {
                // Entries whose language code no longer resolves are dropped from the table, so
                // the next getMap will not contain them.
                System.err.println("WARNING: Subject Map '" + mSubjectMap.getName() + "' has an entry for language '" + langCode + "', but the language has been removed from the configuration!");
              }
            }
            if (langName != null) {
              // Rows are keyed by display label, so two codes that share a label collapse into one
              // row and only the last one read is kept.
              dlMap.put(langName, domainList);
            }
          }
          if (dlMap.size() > 0) {
            List langNameList = new ArrayList(dlMap.keySet());
            Collections.sort(langNameList);
            Iterator li = langNameList.iterator();
            while (li.hasNext()) {
              String langName = (String) li.next();
              DomainList domainList = (DomainList) dlMap.get(langName);
              Vector rowVector = new Vector();
              rowVector.add(langName);
              rowVector.add(domainList);
              rowVector.add(DELETE_LABEL);
              dataVector.add(rowVector);
            }
          }
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    }
    // An editable table always gets at least one blank row to type into. A read-only table with no
    // entries stays empty.
    if (mIsEditable && dataVector.size() == 0) {
      // default empty row for the columns for new data
      Vector rowVector = new Vector(COLUMN_COUNT);
      rowVector.add("");
      rowVector.add("");
      rowVector.add(DELETE_LABEL);
      dataVector.add(rowVector);
    }
    mColumnNameVector = new Vector(COLUMN_COUNT);
    mColumnNameVector.add(Resources.get("SMT_LANGUAGE_COLUMN_NAME"));
    mColumnNameVector.add(Resources.get("SMT_DOMAIN_LIST_COLUMN_NAME"));
    // The actions column is only named when the table is editable, but each row still holds
    // DELETE_LABEL as a third value.
    if (mIsEditable) {
      mColumnNameVector.add(Resources.get("LIST_ACTIONS_COLUMN_NAME"));
    }
    mTableModel = new SubjectMapTableModel(dataVector, mColumnNameVector);
    return mTableModel;
  }

  protected DefaultTableModel getTableModel() {
    return mTableModel;
  }

  public void addNewRow() {
    // A deferred edit queued by tableChanged would otherwise take the cell away from the new row's
    // editor.
    if (mPendingCellEdit) {
      mCancelEdit = true;
    }

    mTableModel.addRow(new Object[] { "", "", DELETE_LABEL });
    int newRowIndex = getNewRowIndex();
    // select the added row and scroll to it
    getSelectionModel().setSelectionInterval(newRowIndex, newRowIndex);
    scrollRectToVisible(getCellRect(newRowIndex, 0, true));
    grabFocus();
    // begin editing the added row at the first cell
    editCellAt(newRowIndex, LANGUAGE_COLUMN);
  }

  /**
   * Return the empty row appropriate for adding a new subject map entry.
   */
  public int getNewRowIndex() {
    int newRowIndex = -1;
    int lastRow = getRowCount() - 1;
    // The second test is redundant with the first; an empty table returns -1.
    if (lastRow >= 0 && lastRow != -1) {
      String key = (String) mTableModel.getValueAt(lastRow, LANGUAGE_COLUMN);
      Object dlValue = mTableModel.getValueAt(lastRow, DOMAIN_LIST_COLUMN);
      // A row counts as empty only when its language is "" and its domain list cell is still a
      // String. The language cell is cast and dereferenced without a null check, so a null there
      // throws.
      if (key.equals("") && dlValue instanceof String) {
        // perhaps the last row is the empty row
        newRowIndex = lastRow;
      } else {
        // When the last row is filled, row 0 is checked instead, because createModel places its
        // single placeholder row at index 0.
        key = (String) mTableModel.getValueAt(0, LANGUAGE_COLUMN);
        dlValue = mTableModel.getValueAt(0, DOMAIN_LIST_COLUMN);
        if (key.equals("") && dlValue instanceof String) {
          // perhaps the first row is the empty row
          newRowIndex = 0;
        } else {
          // no empty row exists
        }
      }
    }
    return newRowIndex;
  }

  protected void removeNewRow() {
    // commit any pending cell edit so the stored language/domain-list values
    // are current
    GUIKit.saveChangeInEditedCell(this);
    int newRowIndex = getNewRowIndex();
    if (newRowIndex >= 0) {
      mTableModel.removeRow(newRowIndex);
    }
  }

  public Map getMap() {
    // The TreeMap keeps language codes sorted. Rows with a blank language, an unassigned domain
    // list, or a label that no longer resolves to a language are left out.
    Map languageToDomainListMap = new TreeMap();
    if (mTableModel == null) {
      // nothing to do
    } else {
      Vector dataVector = mTableModel.getDataVector();
      // This counts rows, not columns, and is never read.
      int colCount = dataVector.size();
      Iterator i = dataVector.iterator();
      while (i.hasNext()) {
        Vector rowVector = (Vector) i.next();
        // only rows with a language and an assigned domain list are mapped
        String langName = (String) rowVector.get(LANGUAGE_COLUMN);
        Object dlValue = rowVector.get(DOMAIN_LIST_COLUMN);
        if (langName != null && langName.length() > 0 && dlValue != null && dlValue instanceof DomainList) {
          String langCode;
          if (langName.equals(" Default")) {
            langCode = "default";
          } else {
            Language language = LanguageComboBox.getLanguage(langName);
            langCode = language != null ? language.getName() : null;
          }
          if (langCode != null) {
            DomainList domainList = (DomainList) dlValue;
            languageToDomainListMap.put(langCode, domainList.getUuid());
          }
        }
      }
    }
    return languageToDomainListMap;
  }

  private void setColumnSizes() {
    // Every header gets the same line count, so headers of different lengths line up at one
    // height.
    int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(mColumnNameVector);
    MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);
    ButtonCellEditor buttonCellEditor = new ButtonCellEditor();

    ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();
    MixedCellEditor mixedCellEditor = new MixedCellEditor(this);
    TableColumnModel columnModel = getColumnModel();
    TableColumn column = null;
    int columnCount = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      column = columnModel.getColumn(i);
      column.setMinWidth(40);
      if (i == LANGUAGE_COLUMN) {
        column.setPreferredWidth(50);
        column.setCellRenderer(new KeyCellRenderer());
        // Both data columns share one MixedCellEditor, which asks getComponentForCell for a combo
        // box that fits each cell.
        column.setCellEditor(mixedCellEditor);
      } else if (i == DOMAIN_LIST_COLUMN) {
        column.setPreferredWidth(150);
        column.setCellRenderer(new ValueCellRenderer());
        column.setCellEditor(mixedCellEditor);
      } else if (i == ACTIONS_COLUMN) {
        column.setMinWidth(45);
        // Pinning the minimum and maximum to 45 keeps the delete button column from resizing.
        column.setMaxWidth(45);
        column.setCellEditor(buttonCellEditor);
        column.setCellRenderer(buttonCellRenderer);
      }
      column.setHeaderRenderer(headerCellRenderer);
    }
  }

  /**
   * Assign the tool tip for the cell under the mouse cursor.
   */
  public String getToolTipText(MouseEvent pMouseEvent) {
    String toolTip = null;
    Point mouseLocation = pMouseEvent.getPoint();
    int rowCount = getRowCount();
    int lastRow = rowCount - 1;
    int column = columnAtPoint(mouseLocation);
    int row = rowAtPoint(mouseLocation);
    // If the pointer is outside any cell, row or column is -1 and there is no tooltip.
    if (row < 0 || column < 0) {
      return null;
    }
    Object cellValue = getValueAt(row, column);
    String stringValue = null;
    if (column == LANGUAGE_COLUMN) {
      // The last row is taken to be the new-entry row, even when it is already filled.
      if (row == lastRow) {
        stringValue = "Select a language for a new map entry here";
      } else if (cellValue != null) {
        stringValue = cellValue.toString();
      }
    } else if (cellValue == null) {
      // no tip here
    } else {
      if (row < lastRow) { // skip the last row
        if (cellValue instanceof String) {
          stringValue = (String) cellValue;
          if (stringValue.trim().length() > 0) {
            // assign an appropriate tip if one is applicable for this case
            if (column == ACTIONS_COLUMN) {
              if (stringValue.equals(DELETE_LABEL)) {
                stringValue = "Click to remove this map entry";
              }
            }
          } else {
            if (column == LANGUAGE_COLUMN) {
              stringValue = "Select a language for a new map entry here";
            }
          }
        } else {
          stringValue = cellValue.toString();
        }
      }
    }
    return GUIKit.getHtmlToolTip(stringValue);
  }

  private boolean mPendingCellEdit = false, mCancelEdit = false;

  private boolean mInEditCellAt = false;

  /**
   * This marks the span of the base editCellAt so that tableChanged ignores model events fired
   * while an editor starts, which would otherwise trigger another advance.
   */
  public boolean editCellAt(int pRow, int pColumn) {
    mInEditCellAt = true;
    boolean result = super.editCellAt(pRow, pColumn);
    mInEditCellAt = false;
    return result;
  }

  /**
   * Guards against re-entrant processing of table change events.
   */
  private boolean mInTableChanged = false;

  public void tableChanged(TableModelEvent pEvent) {
    super.tableChanged(pEvent);
    // Events raised while editCellAt runs, or while this method itself edits the model, are
    // skipped; without the guard, adding a row below would re-enter here and chain further moves.
    if (mInTableChanged || mInEditCellAt) {
      // already handling a change, or the change comes from starting an edit
    } else {
      // using the continuous edit approach, when we set a key or value
      // we want to advance to the next cell and begin editing. The
      // mInTableChanged flag guards against being called back here while
      // doing so
      mInTableChanged = true;
      int row = pEvent.getFirstRow();
      // this is either the row added, the row deleted, or the edited row
      int column = pEvent.getColumn();
      // Row-wide events such as a structure change or a whole-table update carry column -1
      // (TableModelEvent.ALL_COLUMNS), and a header change carries row -1, so only a single-cell
      // update gets the auto-advance.
      if (row < 0 || column < 0) {
        // not a single-cell change; nothing to do
      } else {
        int nextRow = -1;
        int nextCol = -1;
        String key = (String) getValueAt(row, LANGUAGE_COLUMN);
        Object value = getValueAt(row, DOMAIN_LIST_COLUMN);
        boolean keyEmpty = key == null || key.length() == 0;
        // a String in the domain list column means no domain list is assigned
        boolean valueEmpty = value == null || value instanceof String;
        if (column == LANGUAGE_COLUMN && !keyEmpty) {
          // edit the value cell for the same row
          nextRow = row;
          nextCol = DOMAIN_LIST_COLUMN;
        } else if (column == DOMAIN_LIST_COLUMN && !valueEmpty) {
          // the value cell has been set as last cell in current row, so move
          // ahead to the key cell in the next row
          nextRow = row;
          nextCol = LANGUAGE_COLUMN;
          // The cursor moves to the next row only once both cells of this row are filled; a domain
          // list set before a language keeps the cursor on this row's language cell.
          if (!keyEmpty) {
            int lastRow = getRowCount() - 1;
            if (nextRow == lastRow) {
              // they are editing on the last row...add an empty row
              mTableModel.addRow(new Object[] { "", "", DELETE_LABEL });
            }
            nextRow++;
            // select the row so they can move on
            getSelectionModel().setSelectionInterval(nextRow, nextRow);
            scrollRectToVisible(getCellRect(nextRow, nextCol, true));
          }
        } else if (column == ACTIONS_COLUMN) {
          String actionName = (String) getValueAt(row, column);
          if (actionName != null && actionName.equals(DELETE_LABEL)) {
            mTableModel.removeRow(row);
          }
        }
        if (nextRow >= 0) {
          final int cellRow = nextRow;
          final int cellCol = nextCol;
          // The next edit is deferred until the current event and editor teardown are finished.
          // mPendingCellEdit lets a mouse press or addNewRow set mCancelEdit in the meantime, so
          // the deferred edit does not take focus away from the user's new target.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              SubjectMapTable.this.requestFocus();
              if (mCancelEdit) {
                // the user clicked elsewhere in the meantime
              } else {
                editCellAt(cellRow, cellCol);
              }
              // Both flags are cleared even when the edit was cancelled, so one cancel only ever
              // suppresses one deferred edit.
              mPendingCellEdit = false;
              mCancelEdit = false;
            }
          });
          mPendingCellEdit = true;
        } else {
          // we did not move on, so lets simply reselect the row just
          // deleted or modified
          int rowCount = getRowCount();
          if (rowCount > 0) {
            // After a delete the event row can be past the end; clamping to the new last row keeps
            // setRowSelectionInterval in range, for example row 3 of a now 3-row table becomes row
            // 2.
            if (row >= rowCount) {
              row = rowCount - 1;
            }
            setRowSelectionInterval(row, row);
          } else {
            clearSelection();
          }
        }
      }
      mInTableChanged = false;
    }
  }

  public void reactToRightClick(MouseEvent pMouseEvent) {
    // create a pop-up menu with just the option of removing the selected rows
    JPopupMenu popup = new JPopupMenu();
    Action deleteAction = new AbstractAction(Resources.get("ALIASLIST_REMOVE_SELECTED_ROWS"), GUIKit.icon("DELETE_SMALL")) {
      public void actionPerformed(ActionEvent event) {
        try {
          deleteItems();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    };
    popup.add(deleteAction);
    popup.show(pMouseEvent.getComponent(), pMouseEvent.getX() + 10, pMouseEvent.getY() + 10);
  }

  protected void deleteItems() throws Exception {
    int[] selectedRows = getSelectedRows();
    // order to guarantee removing from last one backwards
    Arrays.sort(selectedRows);
    for (int i = selectedRows.length - 1; i >= 0; i--) {
      deleteItem(selectedRows[i]);
    }
  }

  protected void deleteItem(int pRowIndex) throws Exception {
    if (pRowIndex != -1) {
      mTableModel.removeRow(pRowIndex);
    }
  }

  private void refreshAfterUpdatingRow(int pRow) {
    // lets simply reselect the row just deleted or modified
    int rowCount = getRowCount();
    if (rowCount > 0) {
      if (pRow >= rowCount) {
        pRow = rowCount - 1;
      }
      setRowSelectionInterval(pRow, pRow);
    } else {
      clearSelection();
    }
  }

  private List getAssignedLanguages() {
    List assignedLangList = new ArrayList();
    int rowCount = getRowCount();
    for (int i = 0; i < rowCount; i++) {
      Object langValue = getValueAt(i, LANGUAGE_COLUMN);
      if (langValue != null) {
        assignedLangList.add(langValue);
      }
    }
    return assignedLangList;
  }

  /**
   * return a LanguageComboBox set up with the languages already assigned in the map
   */
  private JComboBox getLanguageComboBox() {
    List assignedLangList = getAssignedLanguages();
    // Languages already used in the table are passed in, including the blank value of the empty
    // row. How LanguageComboBox uses them is not shown here.
    LanguageComboBox.setLanguages(mLanguageComboBox, true, assignedLangList);
    return mLanguageComboBox;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Implements IHighlightRowsTable
  // ////////////////////////////////////////////////////////////////////////////

  public void setHighlightRows(TIntHashSet pRowIndices) {
    mHighlightIndices = pRowIndices;
  }

  /**
   * True if the row at the specified row index should be highlighted.
   * 
   * @param pRow
   *          The row index.
   */
  public boolean shouldHighlightRow(int pRow) {
    return mHighlightIndices != null && mHighlightIndices.contains(pRow);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Implements IMixedCellEditorDelegate
  // ////////////////////////////////////////////////////////////////////////////

  public Component getComponentForCell(int pRow, int pColumn) {
    Component editorComponent = null;
    if (pColumn == LANGUAGE_COLUMN) {
      editorComponent = getLanguageComboBox();
    } else if (pColumn == DOMAIN_LIST_COLUMN) {
      // get the language name from the first column for the cell clicked upon
      String langName = (String) getValueAt(pRow, LANGUAGE_COLUMN);
      if (langName != null && langName.length() > 0) {
        // The default entry gets a null language for its domain list choices.
        Language language = langName.equals(" Default") ? null : LanguageComboBox.getLanguage(langName);
        editorComponent = new DomainListComboBox(language, false);
      }
    }
    return editorComponent;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Implements MouseListener
  // ////////////////////////////////////////////////////////////////////////////

  public void mouseClicked(MouseEvent pMouseEvent) {
  }

  public void mouseReleased(MouseEvent pMouseEvent) {
    Point point = pMouseEvent.getPoint();
    int row = rowAtPoint(point);
    int column = columnAtPoint(point);
    // bring up the remove menu if user right clicks on anything
    // but the actions column
    if (column != ACTIONS_COLUMN) {
      // Popup triggers can fire on press or release depending on the platform, so both handlers
      // check. getSelectedRows never returns null, so that check always passes.
      if (pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount() != 2) {
        // right-mouse button was clicked
        if (getSelectedRows() != null) {
          reactToRightClick(pMouseEvent);
        }
      }
    }
  }

  public void mousePressed(MouseEvent pMouseEvent) {
    // A press means the user is choosing another cell, so any edit that tableChanged has queued is
    // cancelled.
    if (mPendingCellEdit) {
      mCancelEdit = true;
    }
    Point point = pMouseEvent.getPoint();
    int row = rowAtPoint(point);
    int column = columnAtPoint(point);
    int[] selectedRows = getSelectedRows();
    if (selectedRows != null) {
      boolean selectRow = true;
      for (int i = 0; i < selectedRows.length; i++) {
        if (selectedRows[i] == row) {
          selectRow = false;
          break;
        }
      }
      // Right-clicking inside the current multi-row selection keeps it, so "remove selected rows"
      // works on all of it. Clicking outside it selects just the clicked cell.
      if (selectRow) {
        changeSelection(row, column, false, false);
      }
    }
    // bring up the remove menu if user right clicks on anything
    // but the actions column
    if (column != ACTIONS_COLUMN) {
      if (pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount() != 2) {
        // right-mouse button was clicked
        if (getSelectedRows() != null) {
          reactToRightClick(pMouseEvent);
        }
      }
    }
  }

  public void mouseEntered(MouseEvent pMouseEvent) {
  }

  public void mouseExited(MouseEvent pMouseEvent) {
  }

  // ////////////////////////////////////////////////////////////////////////////
  // InnerClass
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * The table model for the SubjectMapTable class.
   */
  class SubjectMapTableModel extends DefaultTableModel {

    public SubjectMapTableModel(Vector pDataVector, Vector pColumnVector) {
      super(pDataVector, pColumnVector);
    }

    public Class getColumnClass(int pColumn) {
      // Every column reports String, even though the domain list column holds DomainList objects
      // once an entry is assigned; the custom renderers deal with the real types.
      return String.class;
    }
  }

  /**
   * The renderer for the key cell of any entry (language name).
   */
  class KeyCellRenderer extends JLabel implements TableCellRenderer {

    /**
     * @param pTable
     *          the table.
     * @param pValue
     *          the value of the table cell to be rendered.
     * @param pSelected
     *          True if the cell has been selected.
     * @param pHasFocus
     * @param pRow
     *          The row index of the cell.
     * @param pColumn
     *          The column index of the cell.
     * @return A component that will display the cell.
     */
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow,
        int pColumn) {
      String value = pValue != null ? pValue.toString() : "";
      JLabel label = new JLabel();
      label.setOpaque(true);
      label.setText(" " + value);
      label.setFont(Kit.BOLD_FONT_12);
      if (pSelected) {
        label.setBackground(pTable.getSelectionBackground());
        label.setForeground(pTable.getSelectionForeground());
      } else {
        // Casting to IHighlightRowsTable assumes this renderer is only set on tables that
        // implement it, as this one does.
        if (((IHighlightRowsTable) pTable).shouldHighlightRow(pRow)) {
          label.setBackground(Color.yellow);
        } else {
          label.setBackground(pTable.getBackground());
        }
        Color fgColor = pTable.getForeground();
        label.setForeground(fgColor);
      }
      return label;
    }
  }

  /**
   * The renderer for the value cell of any entry (the domain list corresponding to the language on the left).
   */
  class ValueCellRenderer extends JLabel implements TableCellRenderer {

    /**
     * @param pTable
     *          the table.
     * @param pValue
     *          the value of the table cell to be rendered.
     * @param pSelected
     *          True if the cell has been selected.
     * @param pHasFocus
     * @param pRow
     *          The row index of the cell.
     * @param pColumn
     *          The column index of the cell.
     * @return A component that will display the cell.
     */
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow,
        int pColumn) {
      String value = "";
      // Any non-DomainList value, including the "" placeholder, shows as a blank name.
      if (pValue instanceof DomainList) {
        value = ((DomainList) pValue).getName();
      }
      JLabel label = new JLabel();
      label.setOpaque(true);
      label.setText(" " + value);
      if (pSelected) {
        label.setBackground(pTable.getSelectionBackground());
        label.setForeground(pTable.getSelectionForeground());
      } else if (((IHighlightRowsTable) pTable).shouldHighlightRow(pRow)) {
        label.setBackground(Color.yellow);
      } else {
        label.setBackground(pTable.getBackground());
      }

      return label;
    }
  }
}
