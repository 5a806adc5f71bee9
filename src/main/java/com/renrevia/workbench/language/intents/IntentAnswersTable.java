/*
 * Shows an intent's answers as a read-only four-column table, with one row for each answer and
 * parameter pair. setIntent stores the intent, createModel lays out the rows from each answer's
 * copy, and setColumnSizes then installs the header renderer, widths and cell renderer on the
 * fresh columns. The cell renderer re-checks rows as they are painted: it draws in red any
 * response concepts that are not of the row's root-concept type, and any parameter that has no
 * name in the table's language. Double-clicking an answer cell or a root-concept cell opens a
 * FoundItem frame for that object.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.impl.DictionaryIntent;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.language.search.FoundItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class IntentAnswersTable extends JTable implements MouseListener
{
  /**
   * Model column indexes. The constructor turns off header reordering, so these also equal view
   * indexes, and the mouse and renderer code relies on that.
   */
  static final int ANSWER_COLUMN = 0;
  static final int PARAMETER_COLUMN = 1;
  static final int ROOT_CONCEPT_COLUMN = 2;
  static final int ANSWER_CONCEPTS_COLUMN = 3;
  static final int COLUMN_COUNT = 4;
  /**
   * Fallback language for parameter names that have no entry in mLanguage.
   */
  private static final Language sDefaultLanguage = Kit.DEFAULT_LANG;
  // MUST BE the same sequence as the _COLUMN static constants!
  private static final Vector sColumnNameVector = new Vector();

  // Sets the names of the columns in the table.
  static
  {
    sColumnNameVector.add(0, "Response Name");
    sColumnNameVector.add(1, "Parameter Name");
    sColumnNameVector.add(2, "Root Concept");
    sColumnNameVector.add(3, "Response Concept");
  }

  /**
   * The intent being shown; when it is null, createModel builds a table with headers and no rows.
   */
  private Intent mIntent;
  /**
   * The answer list read from the intent by the last createModel call.
   */
  private List mAnswersList;
  private IntentFrame mIntentFrame;
  /**
   * The language the cell renderer uses to look up parameter names.
   */
  private com.renrevia.util.i18n.Language mLanguage;


  /** Creates a new instance of IntentAnswersTable */
  public IntentAnswersTable(IntentFrame pIntentFrame, com.renrevia.util.i18n.Language pLanguage)
  {
    mIntentFrame = pIntentFrame;
    mLanguage = pLanguage;
    setGridColor(Color.lightGray);
    // The table listens to its own clicks; see mouseClicked.
    addMouseListener(this);
    // Keeps the view column order equal to the model order, so a column index from columnAtPoint
    // can be compared directly with the _COLUMN constants.
    getTableHeader().setReorderingAllowed(false);
  }


  public Dimension getPreferredScrollableViewportSize()
  {
    // Sizes the scroll viewport to the whole table instead of JTable's fixed default, so a
    // surrounding scroll pane opens showing as much of the table as it can.
    return super.getPreferredSize();
  }


  // All cells are read-only.
  public boolean isCellEditable(int pRow, int pCol)
  {
    return false;
  }


  public void setIntent(Intent pIntent)
  {
    mIntent = pIntent;
    // The order matters: setModel rebuilds the TableColumn objects from the new model and drops
    // their renderers and widths, so setColumnSizes must run after it.
    setModel(createModel());
    setColumnSizes();
  }



  /**
   * Builds the rows for mIntent. An answer with parameters P1 and P2 gives two rows: [answer, P1,
   * P1 root concept, P1 values] and ["", P2, P2 root concept, P2 values]. An answer with no
   * parameters gives one row, with three empty strings after the answer.
   */
  public TableModel createModel()
  {
    Vector dataVector = new Vector(20);

    // Every Answer gets one row per parameter (or a single row if there are no parameters)
    if (mIntent != null)
    {
      List parametersList;
      Intent.Parameter parameter;
      GenericAnswer realAnswer = null;
      mAnswersList = null;
      parametersList = null;
      try
      {
        // Reset the Intent's answers before reading them.
        if (mIntent instanceof DictionaryIntent)
        {
          ((DictionaryIntent) mIntent).resetAnswers();
        }
        mAnswersList = mIntent.getAnswers();
        parametersList = mIntent.getParameters();
        if ((mAnswersList != null) && (mAnswersList.size() > 0))
        {
          GenericAnswer answer;
          Map parameterValues;
          List conceptList;
          int row = 0;
          boolean firstLine;
          int rowCount = mAnswersList.size();

          for (Iterator ai = mAnswersList.iterator(); ai.hasNext();)
          {
            answer = ((GenericAnswer) ai.next());
            // Rows hold the result of answer.copy() rather than the listed answer, and that
            // object's parameter values fill the response-concept column.
            realAnswer = (GenericAnswer) answer.copy();
            parameterValues = realAnswer.getParameterValues();
            firstLine = true;
            {
              Vector rowVector = new Vector(COLUMN_COUNT);
              rowVector.add(realAnswer);
              if (parametersList != null && parametersList.size() > 0)
              {
                for (Iterator pi = parametersList.iterator(); pi.hasNext();)
                {
                  parameter = (Intent.Parameter)(pi.next());

                  // Get the comma delimited names of the parameter values
                  String conceptNames = "";
                  if (parameterValues != null)
                  {
                    // Values are looked up by parameter ID. A null map or a missing entry leaves
                    // the cell as the empty string.
                    conceptList = (List)parameterValues.get(parameter.getID());
                    if (conceptList != null)
                    {
                      StringBuffer valueBuffer = new StringBuffer();
                      boolean first = true;
                      for (Iterator i = conceptList.iterator(); i.hasNext();)
                      {
                        if (!first)
                        {
                          // The separator is a comma and two spaces, so ["Paris", "Rome"] becomes
                          // "Paris,  Rome". The renderer later splits on the comma and trims the
                          // spaces.
                          valueBuffer.append(",  ");
                        }
                        else
                        {
                          first = false;
                        }
                        // Each value must be a String; otherwise the cast throws, and the catch
                        // below reports it.
                        valueBuffer.append((String)i.next());
                      }
                      conceptNames = valueBuffer.toString();
                    }
                  }
                  rowVector.add(parameter);                // Parameter obj
                  rowVector.add(parameter.getRootConcept()); // parameter's root concept
                  rowVector.add(conceptNames);             // String
                  // Only an answer's first row carries the answer; each following row starts with
                  // an empty answer cell. The vector started after the last parameter is never
                  // added.
                  dataVector.add(rowVector);
                  rowVector = new Vector(COLUMN_COUNT);
                  rowVector.add("");                          // Answer name
                  firstLine = false;
                }
              }
              else            // if there are no parameters...
              {
                // Fills the three remaining columns so the row has COLUMN_COUNT cells.
                rowVector.add("");
                rowVector.add("");
                rowVector.add("");
                dataVector.add(rowVector);
              }
            }
            row++;
          }
        }
      }
      catch (Exception ex)
      {
        // Rows added before the failure stay in dataVector, so the table shows a partial list
        // rather than none.
        Kit.handleProgramException(ex);
      }
    }
    return new IntentAnswersTableModel(dataVector, sColumnNameVector);
  }





  private void setColumnSizes()
  {
    // The header line count comes from the column names, and one header renderer instance is
    // shared by all columns.
    int lineCount = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNameVector);
    MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(lineCount);
    TableCellRenderer defaultRenderer = new AnswersTableCellRenderer();
    TableCellRenderer renderer = defaultRenderer;
    TableColumnModel tmodel = getColumnModel();
    TableColumn column = null;
    int columnCount = tmodel.getColumnCount();

    for (int i = 0; i < columnCount; i++)
    {
      column = tmodel.getColumn(i);
      column.setCellRenderer(renderer);
      // Every column has a minimum width of 50. The preferred widths below give 100 to the answer
      // and parameter columns and 150 to the two concept columns.
      column.setMinWidth(50);
      if (i == ANSWER_COLUMN)
      {
        column.setPreferredWidth(100);
      }
      else if (i == PARAMETER_COLUMN)
      {
        column.setPreferredWidth(100);
      }
      else if (i == ROOT_CONCEPT_COLUMN)
      {
        column.setPreferredWidth(150);
      }
      else if (i == ANSWER_CONCEPTS_COLUMN)
      {
        column.setPreferredWidth(150);
      }
      column.setHeaderRenderer(headerCellRenderer);

    }
  }





  /**
   * The tooltip is the hovered cell's text, taken as the String itself or from toString(), passed
   * through GUIKit.getHtmlToolTip. An empty cell passes null.
   */
  public String getToolTipText(MouseEvent pMouseEvent)
  {
    String answer = null;
    Object cellValue;
    Point location;
    int column;
    int row, rowCount;

    location = pMouseEvent.getPoint();
    column = columnAtPoint(location);
    row = rowAtPoint(location);
    rowCount = getRowCount() - 1;
    cellValue = getValueAt(row, column);
    if (cellValue != null)
    {
      if (cellValue instanceof String)
      {
        answer = (String) cellValue;
      }
      else
      {
        answer = cellValue.toString();
      }
    }

    return GUIKit.getHtmlToolTip(answer);
  }


  public void mouseClicked(MouseEvent pMouseEvent)
  {
    try
    {
      Point location;

      // Only double clicks act here; JTable itself handles single clicks for selection.
      if (pMouseEvent.getClickCount() == 2)
      {
        // get the cell where they double clicked.
        location = pMouseEvent.getPoint();
        int column = columnAtPoint(location);
        int row = rowAtPoint(location);
        if (column == ANSWER_COLUMN)
        {
          Object answerValue = getValueAt(row, ANSWER_COLUMN);
          // Only the first row of an answer holds an Answer. The blank cells on its following rows
          // are Strings, so they are ignored.
          if (answerValue != null && answerValue instanceof Answer)
          {
            FoundItem foundItem = new FoundItem(answerValue);
            foundItem.createFrame();
          }
        }
        else if (column == ROOT_CONCEPT_COLUMN)
        {
          Object conceptValue = getValueAt(row, ROOT_CONCEPT_COLUMN);
          // Opens a frame only when the cell holds a String naming a concept that OntologyKit can
          // find by name; otherwise nothing happens.
          if (conceptValue != null && conceptValue instanceof String)
          {
            String conceptName = (String) conceptValue;
            ConceptData concept = OntologyKit.getConceptByName(conceptName);
            if (concept != null)
            {
              FoundItem foundItem = new FoundItem(concept);
              foundItem.createFrame();
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure while opening a frame is reported here instead of escaping into the event
      // thread.
      Kit.handleProgramException(ex);
    }
  }


  public void mouseReleased(MouseEvent pMouseEvent)
  {
  }


  public void mousePressed(MouseEvent pMouseEvent)
  {
  }


  public void mouseEntered(MouseEvent pMouseEvent)
  {
  }


  public void mouseExited(MouseEvent pMouseEvent)
  {
  }



  class IntentAnswersTableModel extends DefaultTableModel
  {
    public IntentAnswersTableModel(Vector pDataVector, Vector pColumnVector)
    {
      super(pDataVector, pColumnVector);
    }

    /**
     * Every column reports String.class whatever its cell object is, and display is left to the
     * renderer set in setColumnSizes.
     */
    public Class getColumnClass(int pColumn)
    {
      Class answer;

      switch (pColumn)
      {
        case ANSWER_COLUMN:
          answer = String.class;
          break;
        case PARAMETER_COLUMN:
          answer = String.class;
          break;
        case ROOT_CONCEPT_COLUMN:
          answer = String.class;
          break;
        case ANSWER_CONCEPTS_COLUMN:
          answer = String.class;
          break;
        default:
          answer = String.class;
          break;
      }
      return answer;
    }
  }


  // This is a class to wrap an Answer so that it displays its name only.
  class AnswerItem
  {
    Answer mAnswer;


    protected AnswerItem(Answer pAnswer)
    {
      mAnswer = pAnswer;
    }

    public String getUuid()
    {
      return mAnswer.getUuid();
    }
    public Answer getAnswer()
    {
      return mAnswer;
    }

    public String toString()
    {
      return mAnswer.getName();
    }

    public boolean equals(Object pObject)
    {
      boolean answer = false;
      if (pObject instanceof AnswerItem)
      {
        // Two items are equal when their answers have the same UUID, whatever their names.
        answer = (this.getUuid().equals(((AnswerItem) pObject).getUuid()));
      }
      return answer;
    }
  }




  class AnswersTableCellRenderer extends DefaultTableCellRenderer
  {
    /**
     * Background for unselected cells. Because isCellEditable always returns false, every
     * unselected cell gets this gray.
     */
    private Color mReadOnlyColor = new Color(220, 220, 220);


    public Component getTableCellRendererComponent(
      JTable pTable,
      Object pValue,
      boolean pIsSelected,
      boolean pHasFocus,
      int pRow,
      int pColumn)
    {
      Component answer;
      boolean cellIsEditable;

      // The super call returns this renderer itself and resets its colors, so the background and
      // foreground must be set after it.
      answer = super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
      setHorizontalAlignment(pValue instanceof Integer ? SwingConstants.RIGHT : SwingConstants.LEFT);

      if (!pIsSelected)
      {
        // Resolves to the enclosing table's isCellEditable, since the renderer has no such method
        // of its own.
        cellIsEditable = isCellEditable(pRow, pColumn);
        setBackground(cellIsEditable ? Color.white : mReadOnlyColor);
      }

      boolean validValue = true;
      // Check that every response concept is of the type of the row's root concept
      if (pColumn == ANSWER_CONCEPTS_COLUMN)
      {
        if (pValue != null && pValue instanceof String)
        {
          // Reads the root concept from the enclosing table at the same row, so the check runs
          // against the current model each time the cell is painted.
          String rootConceptName = (String) getValueAt(pRow, ROOT_CONCEPT_COLUMN);
          String answerConcepts = ((String) pValue).trim();
          if (answerConcepts.length() > 0)
          {
            // Space is not a delimiter, so each token from ",  "-joined text is trimmed.
            StringTokenizer tokenizer = new StringTokenizer(answerConcepts, ",\t\n\r\f");
            String conceptName;
            while (tokenizer.hasMoreTokens())
            {
              conceptName = tokenizer.nextToken().trim();
              // A single concept that is not of the root's type marks the whole cell red; for
              // example, "Paris,  Rome" turns red if either name fails.
              if (!OntologyKit.isConceptTypeOfRoot(conceptName, rootConceptName))
              {
                validValue = false;
                break;
              }
            }
          }
        }
      }
      else if (pColumn == PARAMETER_COLUMN) 
      {
        if (pValue != null && pValue instanceof Intent.Parameter)
        {
          Intent.Parameter parameter = (Intent.Parameter) pValue;
          // The parameter's name replaces the cell's default toString text. If there is no name in
          // mLanguage but "City" in the default language, the cell shows "* City" in red; with no
          // name in either, it shows "* <no name>".
          String cellText = parameter.getName(mLanguage);
          if (cellText == null)
          {
            cellText = parameter.getName(sDefaultLanguage);
            if (cellText == null)
            {
              cellText = "* <no name>";
            }
            else
            {
              cellText = "* " + cellText;
            }
            validValue = false;
          }
          if (answer instanceof JLabel)
          {
            ((JLabel) answer).setText(cellText);
          }
        }
      }


      // Red marks a failed check whether or not the row is selected. Otherwise the table's normal
      // or selection foreground applies, and it is reset on each call because the renderer is
      // shared.
      setForeground(validValue ?
        (pIsSelected ? pTable.getSelectionForeground() : pTable.getForeground())
        :
        Color.red);

      return answer;
    }
  }


}
