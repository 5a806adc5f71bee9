package com.renrevia.workbench.language;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.wintertree.ssce.StreamTextLexicon;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/** This class is the GUI for the editing of the replacement list of the Spell Check Lexicon. */
public class SpellingCorrectionsTable extends JTable implements IHighlightRowsTable, MouseListener {
  /** The constants defining the table columns. */
  private static final int MISSPELLING_COLUMN = 0;
  /**
   * Column indices are chained so that each column follows the previous one; the row vectors built
   * in createModel, addNewRow and tableChanged add their values in this same order, so reordering
   * these constants requires reordering every row literal.
   */
  private static final int CORRECTION_COLUMN = MISSPELLING_COLUMN + 1;
  private static final int KEEP_CASE_COLUMN = CORRECTION_COLUMN + 1;
  private static final int ACTIONS_COLUMN = KEEP_CASE_COLUMN + 1;
  /**
   * COLUMN_COUNT is four and is used only as the initial capacity of the row and column-name
   * vectors.
   */
  private static final int COLUMN_COUNT = ACTIONS_COLUMN + 1;
  protected static final String DELETE_LABEL = Resources.get("BUTTON_DELETE");

  /** The lexicon stored in this table. */
  private StreamTextLexicon mLexicon;
  /** <code>SpellCheckListFrame</code> that contains this table. */
  private SpellCheckListFrame mParentFrame;
  /** Flag to indicate whether this list is editable. */
  private boolean mIsEditable;
  /**
   * Only the indices of those rows which are in this set will be highlighted.  If this is <code>null</code>, no rows will be highlighted.
   */
  private TIntHashSet mHighlightIndices;

  /** Table model that holds the list sorted alphabetically on the misspelling. */
  private LexiconTableModel mTableModel;
  /** <code>TableSorter</code> used to filter the information. */
  private TableSorter mSorter;
  /** Vector to hold the column names that are displayed on the top of the table. */
  private Vector mColumnNameVector;

  /**
   * The table starts out editable, so a createModel call made before setIsEditable(false) still
   * adds a blank entry row and the Actions column.
   */
  public SpellingCorrectionsTable(SpellCheckListFrame pSpellCheckListFrame) {
    mParentFrame = pSpellCheckListFrame;
    mIsEditable = true;

    // set up the table properties
    setGridColor(Color.lightGray);

    // The table listens to its own mouse events in order to select the row under a right click and
    // to show the delete popup menu.
    addMouseListener(this);

    // disable column movement (dragging) by the user
    getTableHeader().setReorderingAllowed(false);
  } // end of method SpellingCorrectionsTable(SpellCheckListFrame)

  /** This method returns the preferred scrollable viewport size of the jtable. */
  public Dimension getPreferredScrollableViewportSize() {
    // The viewport is given the full preferred size of the table, so the enclosing scroll pane
    // sizes itself to fit every row rather than using the JTable default height.
    return super.getPreferredSize();
  } // end of method getPreferredScrollableViewportSize()

  /** Set whether the list associated with this table is editable. */
  public void setIsEditable(boolean pIsEditable) {
    // The flag is read by isCellEditable on every call, but createModel reads it only when it
    // builds a model, so a change takes effect for the blank row and Actions column only at the
    // next setLexicon.
    mIsEditable = pIsEditable;
  } // end of method setIsEditable(boolean)

  /** This method controls whether a JTable's cell is editable or not. */
  public boolean isCellEditable(int pRow, int pCol) {
    // user can edit the unsorted/filtered cell only if the list content is editable
    return mIsEditable;
  } // end of method isCellEditable(int, int)

  /**
   * Sets up this spelling corrections table based on the given StreamTextLexicon.
   */
  public void setLexicon(StreamTextLexicon pLexicon) {
    // set up pLexicon, the model, and the column sizings
    mLexicon = pLexicon;
    // setLexicon replaces both the table model and the sorter and resets mColumnNameVector, so any
    // edit that has not been read back through getLexicon is lost.
    setModel(createModel());
    // Column sizing must follow setModel because JTable rebuilds its columns from the new model
    // and drops the earlier widths and renderers.
    setColumnSizes();
  } // end of method setLexicon(StreamTextLexicon)

  /**
   * The table data is returned as a StreamTextLexicon object.
   */
  public StreamTextLexicon getLexicon() throws Exception {
    // With no model, meaning setLexicon was never called, the current mLexicon is returned as it
    // stands, which may be null.
    if (mTableModel != null) {
      // create a new lexicon to set spelling corrections in it
      StreamTextLexicon lexicon = new StreamTextLexicon(mParentFrame.getSSCELanguage());
      Vector dataVector = mTableModel.getDataVector();

      // Rows are read from the unsorted model vector rather than the sorter view, so the view
      // order does not affect the lexicon that gets built.
      if (dataVector != null) {
        // get a normalizer -- all strings will be normalized with it
        Language language = ((SpellCheckListNamePanel)mParentFrame.getNamePanel()).getLanguage();
        // The normalizer may be null; in that case words are stored trimmed but not normalized.
        Normalizer normalizer = Execution.context().languageanalysis().getNormalizer(language);

        Enumeration rows = dataVector.elements();

        while (rows.hasMoreElements()) {
          Vector rowVector = (Vector) rows.nextElement();

          // careful when saving: in the process of clicking out and saving, the row
          //  might be added but not finished being edited, so certain object indexes
          //  in the vector might not exist yet.
          if (rowVector.size() >= 3) {
            String word = ((String)rowVector.get(MISSPELLING_COLUMN)).trim();
            String otherWord = ((String)rowVector.get(CORRECTION_COLUMN)).trim();
            // Casting to Boolean and unboxing throws if a row has a null in the Keep Case column.
            boolean keepCase = (Boolean)rowVector.get(KEEP_CASE_COLUMN);
            // lexicon action codes: 'A' keeps the case pattern of the misspelling, 'a' does not
            int action = keepCase ? 65 : 97;

            // A row is kept only when both the trimmed misspelling and the trimmed correction are
            // non-empty; blank rows and half-filled rows are dropped without notice.
            if (word.length() > 0 && otherWord.length() > 0) {
              if (normalizer != null) {
                String normalizedWord = normalizer.normalize(word);
                String normalizedOtherWord = normalizer.normalize(otherWord);

                // if either misspelling or correction can be normalized, use the normalized form
                if (normalizedWord != null) {
                  // A null result from the normalizer leaves the trimmed original text in place
                  // for that word.
                  word = normalizedWord;
                }
                if (normalizedOtherWord != null) {
                  otherWord = normalizedOtherWord;
                }
              }
              // If two rows normalize to the same misspelling, the outcome depends on how
              // StreamTextLexicon.addWord handles a duplicate key.
              lexicon.addWord(word, action, otherWord);
            }
          }
        }
      }

      // The table is rebuilt from the new lexicon, which sorts the rows, drops incomplete ones and
      // adds a blank row if the list is editable and ends up empty.
      setLexicon(lexicon);
    }

    // After a rebuild this is the lexicon that was just built and set through setLexicon.
    return mLexicon;
  } // end of method getLexicon()

  /** Creates and returns a model to store the data in and display them in the table. */
  public TableModel createModel() {
    // create a vector to hold the alphabetized list of the lexicon data
    Vector dataVector = new Vector();

    if (mLexicon != null) {
      // add word names to a sorted set to get them alphabetically sorted
      Set wordSet = new TreeSet();
      // Collecting the words in a TreeSet sorts the misspellings in natural String order and
      // removes duplicates before the rows are built.
      Enumeration words = mLexicon.words();
      while (words.hasMoreElements()) {
        wordSet.add(words.nextElement());
      }

      StringBuffer otherWordBuf = new StringBuffer();
      Iterator i = wordSet.iterator();

      while (i.hasNext()) {
        String word = (String)i.next();
        // The StringBuffer is filled by findWord with the correction and cleared after every word,
        // so one word's correction cannot carry into the next.
        int action = mLexicon.findWord(word, true, otherWordBuf);
        String otherWord = otherWordBuf.toString();
        otherWordBuf.setLength(0);

        // A zero action means findWord found no entry, and such words produce no row.
        if (action != 0) {
          Vector rowVector = new Vector(COLUMN_COUNT);

          // create a new vector for the table and copy the information from the lexicon to it
          rowVector.add(word);
          rowVector.add(otherWord);

          // action codes 'A' and 'C' keep the case pattern of the misspelling
          if (action == 65 || action == 67) {

            // Any other nonzero action code, including 'a', makes the Keep Case box unchecked.
            rowVector.add(Boolean.TRUE);
          }
          else {
            rowVector.add(Boolean.FALSE);
          }

          // Read-only lists have no Actions column, but the label is still stored as a fourth
          // value that is not shown.
          rowVector.add(DELETE_LABEL);
          dataVector.add(rowVector);
        }
      }
    }

    // An editable list that would otherwise be empty gets a single blank row so there is a cell to
    // start typing in.
    if (mIsEditable && dataVector.size() == 0) {
      // add a blank row if the associated list is editable
      Vector rowVector = new Vector(COLUMN_COUNT);
      rowVector.add("");
      rowVector.add("");
      rowVector.add(Boolean.FALSE);
      rowVector.add(DELETE_LABEL);
      dataVector.add(rowVector);
    }

    // create a vector to hold the column names
    mColumnNameVector = new Vector(COLUMN_COUNT);
    mColumnNameVector.add(Resources.get("SPELLTABLE_MISSPELLING_COLUMN_NAME"));
    mColumnNameVector.add(Resources.get("SPELLTABLE_CORRECTION_COLUMN_NAME"));
    mColumnNameVector.add(Resources.get("SPELLTABLE_KEEP_CASE_COLUMN_NAME"));

    // Without this column name the model has three columns, so setColumnSizes never sets up the
    // button editor for the Actions column.
    if (mIsEditable) {
      // display the 'Actions' column header name only for editable lists
      mColumnNameVector.add(Resources.get("LIST_ACTIONS_COLUMN_NAME"));
    }

    mTableModel = new LexiconTableModel(dataVector, mColumnNameVector);
    // The JTable shows the sorter, so view row indices have to be mapped with
    // mSorter.getModelIndex before they are used against mTableModel.
    mSorter = new TableSorter(mTableModel);

    // set up the sorter to not reorder the table, only perform filtering
    mSorter.setImmutable(true);

    // add the mouse adapter to the header so we get feedback on the showing/hiding of filtered data
    mSorter.addMouseListenerToHeaderInTable(this);

    return mSorter;
  } // end of method createModel()

  /** Returns the table model used by the jtable. */
  protected DefaultTableModel getTableModel() {
    // This returns the underlying unsorted model, so its row indices are model indices and not
    // view indices.
    return mTableModel;
  } // end of method getTableModel()

  /** This method adds a new blank row to the spelling corrections table. */
  public void addNewRow() {
    // the flag to cancel the editing of a cell (mCancelEdit == true) needs to be set here to handle the event
    //   that a table cell is being edited (and the new editor for the added cell might grab the focus from the old editor,
    //   after we issue the invokeLater() in tableChanged()
    if (mPendingCellEdit) {
      // A tableChanged runnable still waiting in the event queue would otherwise start an edit on
      // its own cell and take focus from the new row's editor.
      mCancelEdit = true;
    }

    // add a blank row to the table model and set it as the selected row
    mTableModel.addRow(new Object[]{"", "", Boolean.FALSE, DELETE_LABEL});

    // getNewRowIndex finds the blank row by looking only at the last and first view rows, so the
    // row added here has to appear at one of those ends.
    int newRowIndex = getNewRowIndex();
    getSelectionModel().setSelectionInterval(newRowIndex, newRowIndex);
    scrollRectToVisible(getCellRect(newRowIndex, MISSPELLING_COLUMN, true));

    // request the focus for this table in order for the cell focus to be cleared (if necessary)
    this.grabFocus();

    // The editCellAt override records the text editor in Kit.FOCUSED_TEXTCOMPONENT.
    editCellAt(newRowIndex, MISSPELLING_COLUMN);
  } // end of method addNewRow()

  /** Gets the row number of a blank, unsaved row, if it exists; otherwise returns -1. */
  public int getNewRowIndex() {
    int newRowIndex = -1;

    // check the last row
    int lastRow = getRowCount() - 1;
    // lastRow >= 0 already excludes -1, so an empty table returns -1 without reading any cells.
    if (lastRow >= 0 && lastRow != -1) {
      // go backwards - we are more likely to add a row at the end than at the beginning
      String misspelling = (String)mSorter.getValueAt(lastRow, MISSPELLING_COLUMN);
      String correction = (String)mSorter.getValueAt(lastRow, CORRECTION_COLUMN);

      // These casts and equals calls assume the cells are non-null Strings; a null cell would
      // throw.
      if (misspelling.equals("") && correction.equals("")) {
        // found it
        newRowIndex = lastRow;
      }
      else {
        // check the first row
        misspelling = (String)mSorter.getValueAt(0, MISSPELLING_COLUMN);
        correction = (String)mSorter.getValueAt(0, CORRECTION_COLUMN);

        if (misspelling.equals("") && correction.equals("")) {
          // found it
          newRowIndex = 0;
        }
      }
    }

    return newRowIndex;
  } // end of method getNewRowIndex()

  /** Removes a blank, unsaved row, if it exists, without prompting the user. */
  protected void removeNewRow() {
    // if there is an editable field for this row, save any data in it
    GUIKit.saveChangeInEditedCell(this);

    // remove the blank row, if it exists
    int newRowIndex = getNewRowIndex();
    if (newRowIndex >= 0) {
      // The index comes from the view, so it is mapped to the model row before removal.
      mTableModel.removeRow(mSorter.getModelIndex(newRowIndex));
    }
  } // end of method removeNewRow()

  /** Imports data into the table.  Typically called when the list is initially loaded. */
  public void importData(Vector pDataVector) {
    // The supplied rows must follow the column order, and the Keep Case value must be a Boolean
    // for the renderer and getLexicon.
    mTableModel.setDataVector(pDataVector, mColumnNameVector);
    // setDataVector rebuilds the JTable columns through a structure change, so the sizes and
    // renderers have to be applied again.
    setColumnSizes();
  } // end of method importData(Vector)

  /** Sets the column widths required for the table. */
  private void setColumnSizes() {
    // create the column header rendered
    int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(mColumnNameVector);
    MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);

    // create the cell renderer and cell editor for the button actions in the table
    ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
    ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();

    TableColumnModel columnModel = getColumnModel();
    TableColumn column = null;

    int columnCount = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      column = columnModel.getColumn(i);
      // Every column gets a minimum width of 40; the Keep Case and Actions branches below raise
      // it.
      column.setMinWidth(40);

      if (i == MISSPELLING_COLUMN) {
        // display the misspelling table column in bold
        column.setPreferredWidth(130);
        column.setCellRenderer(new MisspellingCellRenderer());
      }
      else
      if (i == CORRECTION_COLUMN) {
        column.setPreferredWidth(130);
        column.setCellRenderer(new CorrectionCellRenderer());
      }
      else
      if (i == KEEP_CASE_COLUMN) {
        // Setting the same minimum and maximum width fixes the Keep Case column at 110 pixels, so
        // resizing only affects the two text columns.
        column.setMinWidth(110);
        column.setMaxWidth(110);
        column.setCellRenderer(new KeepCaseCellRenderer());
      }
      else
      if (i == ACTIONS_COLUMN) {
        column.setMinWidth(60);
        column.setMaxWidth(60);
        // The Actions column gets the button editor, which puts the delete label into the model
        // and so triggers the ACTIONS_COLUMN branch of tableChanged.
        column.setCellEditor(buttonCellEditor);
        column.setCellRenderer(buttonCellRenderer);
      }

      column.setHeaderRenderer(headerCellRenderer);
    }
  } // end of method setColumnSizes()

  /** Generate tool tip text for the spelling corrections table. */
  public String getToolTipText(MouseEvent pMouseEvent) {
    String toolTip = null;
    Point mouseLocation = pMouseEvent.getPoint();

    // The last row is taken to be the entry row, so the tool tip texts here depend on the blank
    // row being at the end.
    int rowCount = this.getRowCount();
    int lastRow = rowCount - 1;

    // find the position of the mouse event
    int column = columnAtPoint(mouseLocation);
    int row = rowAtPoint(mouseLocation);

    // gather together the data for the relevant cell
    Object cellValue = this.getValueAt(row, column);
    String stringValue = null;

    if (column == MISSPELLING_COLUMN) {
      if (row == lastRow) {
        stringValue = "Enter the misspelling for a new list entry here";
      }
      else if (cellValue != null) {
        stringValue = cellValue.toString();
      }
    }
    else if (column == CORRECTION_COLUMN) {
      stringValue = "Enter the spelling correction here";
    }
    else if (column == KEEP_CASE_COLUMN) {
      stringValue = "Check to use the case pattern of the misspelled word for the correction";
    }
    else if (cellValue != null && row < lastRow) {
      // check if user hovers over a 'delete' button (in column 3)
      if (cellValue instanceof String) {
        stringValue = (String)cellValue;

        if (stringValue.trim().length() > 0) {
            if (column == ACTIONS_COLUMN && stringValue.equals(DELETE_LABEL)) {
              stringValue = "Click to remove this list entry";
            }
        }
      }
      else {
        stringValue = cellValue.toString();
      }
    }

    // When no text was chosen a null string is passed in; what that produces is up to
    // GUIKit.getHtmlToolTip.
    toolTip = GUIKit.getHtmlToolTip(stringValue);
    return toolTip;
  } // end of method getToolTipText(MouseEvent)

  // flag to indicate whether there is a pending new cell edit (i.e. in the event queue)
  private boolean mPendingCellEdit = false;
  // flag to cancel pending editing of the added cell in the corresponding Runnable of tableChanged()
  private boolean mCancelEdit = false;
  // flag to indicate whether editCellAt() is in the middle of executing
  private boolean mInEditCellAt = false;

  /**
   * Overriden to set the text editor component as the focused component when it is instantiated.
   */
  public boolean editCellAt(int pRow, int pColumn) {
    // must set this the be true when this method is called in order for tableChanged() to perform
    //   specialized processing when the row is added AND selected, and the editor would thus not need to be set twice
    mInEditCellAt = true;

    // call editCellAt() of superclass (JTable)
    boolean result = super.editCellAt(pRow, pColumn);

    // remember the text editor component as the focused component
    TableCellEditor cellEditor = getCellEditor();
    // Only DefaultCellEditor text editors are recorded; the checkbox and button editors leave
    // Kit.FOCUSED_TEXTCOMPONENT unchanged.
    if (cellEditor != null && cellEditor instanceof DefaultCellEditor) {
      Component editorComponent = ((DefaultCellEditor)cellEditor).getComponent();
      if (editorComponent instanceof JTextComponent) {
        Kit.FOCUSED_TEXTCOMPONENT = (JTextComponent)editorComponent;
      }
    }

    // If super.editCellAt throws, this line is skipped and the flag stays true, which disables all
    // later handling in tableChanged.
    mInEditCellAt = false;
    return result;
  } // end of method editCellAt(int, int)

  /**
   * Overriden to set the text editor component as the focused component when it is instantiated.
   */
  public boolean editCellAt(int pRow, int pColumn, EventObject pEventObject) {
    // must set this the be true when this method is called in order for tableChanged() to perform
    //   specialized processing when the row is added AND selected, and the editor would thus not need to be set twice
    mInEditCellAt = true;

    // call editCellAt() of superclass (JTable)
    boolean result = super.editCellAt(pRow, pColumn, pEventObject);

    // remember the text editor component as the focused component
    TableCellEditor cellEditor = getCellEditor();
    if (cellEditor != null && cellEditor instanceof DefaultCellEditor) {
      Component editorComponent = ((DefaultCellEditor)cellEditor).getComponent();
      if (editorComponent instanceof JTextComponent) {
        Kit.FOCUSED_TEXTCOMPONENT = (JTextComponent)editorComponent;
      }
    }

    mInEditCellAt = false;
    return result;
  } // end of method editCellAt(int, int, EventObject)

  // flag to indicate whether the tableChanged() method is in the middle of executing
  private boolean mInTableChanged = false;

  /** Moves the cell editing to the next cell and handles row deletion after a change in the table. */
  public void tableChanged(TableModelEvent pEvent) {
    // do the default action (jtable code) first
    super.tableChanged(pEvent);

    // The guard stops re-entry, because addRow and removeRow calls inside this method fire nested
    // tableChanged events.
    if (!mInTableChanged && !mInEditCellAt) {
      mInTableChanged = true;

      // get the information about the changed cells
      int row = pEvent.getFirstRow();
      int column = pEvent.getColumn();

      // Structure changes and whole-table events give -1 for the row or column and get no
      // follow-up handling.
      if (row >= 0 && column >= 0) {
        String misspelling = (String)getValueAt(row, MISSPELLING_COLUMN);
        String correction = (String)getValueAt(row, CORRECTION_COLUMN);
        // The casts to String assume the text cells always hold Strings.
        boolean misspellingEmpty = misspelling == null || misspelling.trim().length() == 0;
        boolean correctionEmpty = correction == null || correction.trim().length() == 0;
        int nextRow = -1;
        int nextCol = -1;

        if (column == MISSPELLING_COLUMN && !misspellingEmpty) {
          // set the focus on the following cell only if there is a misspelled word in this row
          nextRow = mSorter.getTableRow(row);
          nextCol = CORRECTION_COLUMN;
        }
        else
        // only take action on a modification to the Correction column if Correction isn't empty
        if (column == CORRECTION_COLUMN && !correctionEmpty) {
          // maintain the focus on the spelling correction cell only if there is correction in this row
          nextRow = mSorter.getTableRow(row);
          nextCol = MISSPELLING_COLUMN;

          // only add a row if Misspelling isn't empty
          if (!misspellingEmpty) {
            // add a row if needed
            int lastRow = getRowCount() - 1;
            // Finishing a correction on the last row appends a new blank entry row, which starts
            // with Keep Case checked, unlike the rows added in createModel and addNewRow.
            if (nextRow == lastRow) {
              mTableModel.addRow(new Object[]{"", "", Boolean.TRUE, DELETE_LABEL});
            }

            // set the focus to the following row...
            nextRow++;
            // ...and set the selection to this row
            getSelectionModel().setSelectionInterval(nextRow, nextRow);
            // The loop continues on the next row's Misspelling cell, so entries can be typed one
            // after another.
            scrollRectToVisible(getCellRect(nextRow, nextCol, true));
          }
        }
        else
        // only take action on a modification to the Keep Case column if Correction isn't empty
        if (column == KEEP_CASE_COLUMN && !correctionEmpty) {
          // maintain the focus on the same cell only if there is a correction provided
          nextRow = mSorter.getTableRow(row);
          nextCol = CORRECTION_COLUMN;
        }
        else
        if (column == ACTIONS_COLUMN) {
          // check if the 'delete' cell was clicked
          String actionName = (String)getValueAt(row, column);
          if (actionName != null && actionName.equals(DELETE_LABEL)) {
            // The sorter passes model events on unchanged, so row is a model row already and is
            // removed as it is.
            int modelIndex = mSorter.getModelIndex(row);
            if (modelIndex != -1) {
              mTableModel.removeRow(row);
            }
          }
        }

        // The edit is deferred until the current event has finished, because an editor opened now
        // would be taken down by the editing cycle still in progress.
        if (nextRow >= 0) {
          // focus could be lost to another cell before the edit takes place, so the edit is deferred
          final int cellRow = nextRow;
          final int cellCol = nextCol;

          // the Runnable is required to execute once a new cell is added to this table
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // after the above call to edit a cell, the focus was stolen by the JTextField used to edit
              //  text in a JTable, so see that the focus is taken away from the cell
              requestFocus();

              // edit the appropriate cell only if a previous edit was not requested
              if (!mCancelEdit) {
                editCellAt(cellRow, cellCol);
              }

              // need to make sure the following flags are always reset
              mPendingCellEdit = false;
              mCancelEdit = false;
            }
          });

          // since the Runnable has been added, set the following flag to true to indicate the pending
          //   event for a new cell edit; this will be used if addNewRow() is called before the Runnable starts
          mPendingCellEdit = true;
        }
        else {
          // update the table in all other circumstances by setting row selection
          //   this is needed for cell deletion
          int rowCount = getRowCount();
          if (rowCount > 0) {
            // After a deletion the row index can point past the end, so it is clamped to the new
            // last row.
            if (row >= rowCount) {
              row = rowCount - 1;
            }
            setRowSelectionInterval(row, row);
          }
          else {
            clearSelection();
          }
        }
      }

      // This flag is cleared on the normal path only; an exception above leaves it set and stops
      // all later follow-up handling.
      mInTableChanged = false;
    }
  } // end of method tableChanged(TableModelEvent)

  /** Show a popup menu on right click in the table. */
  public void reactToRightClick(MouseEvent pMouseEvent) {
    JPopupMenu popup = new JPopupMenu();
    Action deleteAction = new AbstractAction(Resources.get("ALIASLIST_REMOVE_SELECTED_ROWS"),
                                              GUIKit.icon("DELETE_SMALL")) {
      public void actionPerformed(ActionEvent event) {
       try {
         // Deletion errors are reported through Kit.handleProgramException and not shown as user
         // messages.
         deleteItems();
       }
       catch (Exception e) {
         // programming error--report
         Kit.handleProgramException(e);
       }
      } // end of method actionPerformed(ActionEvent)
    };
    popup.add(deleteAction);
    // The popup is shown 10 pixels down and to the right of the click.
    popup.show(pMouseEvent.getComponent(), pMouseEvent.getX() + 10, pMouseEvent.getY() + 10);
  } // end of method reactToRightClick(MouseEvent)

  /**
   * Deletes the selected items in this table from the model.
   */
  protected void deleteItems() throws Exception {
    int[] selectedRows = getSelectedRows();
    // Rows are deleted from the highest index down so that each removal does not shift the rows
    // still to be deleted; for selection {2,5}, row 5 is removed before row 2.
    Arrays.sort(selectedRows);

    // Deleting a row fires tableChanged, which may change the selection, but the index array was
    // copied before the loop starts.
    for (int i = selectedRows.length - 1; i >= 0; --i) {
      deleteItem(selectedRows[i]);
    }
  } // end of method deleteItems()

  /**
   * Deletes a single item at the given row index from the model.
   */
  protected void deleteItem(int pRowIndex) throws Exception {
    // get the model row of the row displayed in the jtable and delete it
    int modelIndex = mSorter.getModelIndex(pRowIndex);

    if (modelIndex != -1) {
      // The view row is mapped to the model row that the sorter shows there.
      mTableModel.removeRow(modelIndex);
    }
  } // end of method deleteItem(int)

  /**
   * Performs a new row selection in the table.
   * @param pRow the row to select
   */
  private void refreshAfterUpdatingRow(int pRow) {
    // keep the row within the number of rows in the table
    int rowCount = getRowCount();
    if (rowCount > 0) {
      if (pRow >= rowCount) {
        pRow = rowCount - 1;
      }
      // This does the same clamping as the else branch of tableChanged but is not called from any
      // of the shown code.
      setRowSelectionInterval(pRow, pRow);
    }
    else {
      clearSelection();
    }
  } // end of method refreshAfterUpdatingRow(int)

  /**
   * Used to highlight a set of row indices.
   */
  public void setHighlightRows(TIntHashSet pRowIndices) {
    mHighlightIndices = pRowIndices;
  } // end of method setHighlightRows(TIntHashSet)

  /**
   * Returns true if the row should be highlighted in this table
   * (i.e. <code>this.setHighlightRows()</code> should contain this row index).
   */
  public boolean shouldHighlightRow(int pRow) {
    // The indices are model indices; the renderers convert view rows with mSorter.getModelIndex
    // before calling this.
    return mHighlightIndices != null && mHighlightIndices.contains(pRow);
  }

  // The following methods are used by the mouse listeners (MouseListener) for this table

  public void mouseClicked(MouseEvent pMouseEvent) {}

  /**
   * This event is executed after the mousePressed Event. If the point clicked is a popup trigger and it's not
   * a double click, then the popup menu is shown.
   */
  public void mouseReleased(MouseEvent pMouseEvent) {
    // get point, row, and column
    Point point = pMouseEvent.getPoint();
    int row = rowAtPoint(point);
    int column = columnAtPoint(point);
    int[] rows = getSelectedRows();

    // the 'actions' column must remain active and not provide any action on right-click
    if (column == ACTIONS_COLUMN) {
      // Releases over the Actions column are ignored so that the delete button can handle its own
      // click.
      return;
    }

    // a right click has occurred and for the time being, simply a single deletion is possible
    if (pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount() != 2 && rows != null) {
      reactToRightClick(pMouseEvent);
    }
  } // end of method mouseReleased(MouseEvent)

  /**
   * This method is executed before the mouseRelease. It selects the clicked row if it is not already selected;
   * if the point clicked is a popup trigger and it's not a double click, the popup menu is shown.
   */
  public void mousePressed(MouseEvent pMouseEvent) {
    // a right click could occur when another cell is being edited, thus signalling the need to cancel the edit
    if (mPendingCellEdit) {
      // Any press cancels a pending deferred edit, so a click elsewhere is not overridden by the
      // queued editCellAt.
      mCancelEdit = true;
    }

    // get point, row, and column
    Point point = pMouseEvent.getPoint();
    int row = rowAtPoint(point);
    int column = columnAtPoint(point);
    boolean selectRow = true;
    int[] rows = getSelectedRows();

    // check if popup is triggered off an item already selected
    if (rows != null) {
      // The row under the pointer is selected only if it is not already selected, so a right click
      // keeps an existing multi-row selection for the delete action.
      for (int i = 0; i < rows.length; ++i) {
        if (rows[i] == row) {
          selectRow = false;
          break;
        }
      }

      if (selectRow) {
        // This is called even when the row is -1 because the press was below the last row.
        changeSelection(row, column, false, false);
      }
    }

    // a right click has occurred and for the time being, simply a single deletion is possible;
    // the 'actions' column must remain active and not provide any action on right-click
    if (column != ACTIONS_COLUMN && pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount() != 2 && rows != null) {
      reactToRightClick(pMouseEvent);
    }
  } // end of method mousePressed(MouseEvent)

  public void mouseEntered(MouseEvent pMouseEvent) {}
  public void mouseExited(MouseEvent pMouseEvent) {}

  // The following classes are required for the table definition

  class LexiconTableModel extends DefaultTableModel {
    public LexiconTableModel(Vector pDataVector, Vector pColumnVector) {
      super(pDataVector, pColumnVector);
    }

    public Class getColumnClass(int pColumn) {
      // The Boolean class for Keep Case makes JTable use its checkbox editor, and the other
      // columns use text editors.
      return (pColumn == KEEP_CASE_COLUMN) ? Boolean.class : String.class;
    }
  } // end of class LexiconTableModel

  class MisspellingCellRenderer extends JLabel implements TableCellRenderer	{
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {
      // get the misspelling for this row
      String correction = (pValue != null) ? pValue.toString() : "";

      // A new label is created on every call, so the JLabel that this class itself extends is
      // never used for rendering.
      JLabel label = new JLabel();
      label.setOpaque(true);
      label.setText(" " + correction);
      label.setFont(Kit.BOLD_FONT_12);

      // check if this row is selected
      if (pSelected) {
        label.setBackground(pTable.getSelectionBackground());
        label.setForeground(pTable.getSelectionForeground());
      }
      else {
        // check if row is highlighted
        if (((IHighlightRowsTable)pTable).shouldHighlightRow(mSorter.getModelIndex(pRow))) {
          label.setBackground(Color.yellow); 
        }
        else {
          label.setBackground(pTable.getBackground());
        }

        // set the foreground color
        Color fgColor = pTable.getForeground();
        label.setForeground(fgColor);
      }

      return label;
    } // end of method getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
  } // end of class MisspellingCellRenderer

  class CorrectionCellRenderer extends JLabel implements TableCellRenderer	{
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {
      // get the correction for this row
      String correction = (String)pValue;

      JLabel label = new JLabel();
      label.setOpaque(true);
      label.setText(" " + correction);

      // check if this row is selected
      if (pSelected) {
        label.setBackground(pTable.getSelectionBackground());
        label.setForeground(pTable.getSelectionForeground());
      }
      else {
        // check if row is highlighted
        if (((IHighlightRowsTable)pTable).shouldHighlightRow(mSorter.getModelIndex(pRow))) {
          label.setBackground(Color.yellow); 
        }
        else {
          label.setBackground(pTable.getBackground());
        }
      }

      return label;
    } // end of method getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
  } // end of class CorrectionCellRenderer

  class KeepCaseCellRenderer extends JCheckBox implements TableCellRenderer	{
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {
      // create the checkbox for this row
      JCheckBox keepCase = new JCheckBox();

      // set the state of the checkbox
      keepCase.setSelected(((Boolean)pValue).booleanValue());
      keepCase.setHorizontalAlignment(SwingConstants.CENTER);

      // check if this row is selected
      if (pSelected) {
        keepCase.setForeground(pTable.getSelectionForeground());
        keepCase.setBackground(pTable.getSelectionBackground());
      }
      else {
        // check if row is highlighted
        if (((IHighlightRowsTable)pTable).shouldHighlightRow(mSorter.getModelIndex(pRow))) {
          keepCase.setBackground(Color.yellow);
        }
        else {
          keepCase.setBackground(pTable.getBackground());
        }
      }

      return keepCase;
    } // end of method getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
  } // end of class KeepCaseCellRenderer

} // end of class SpellingCorrectionsTable
