/*
 * Shows the answers that one or more test runs gave to a question in a table, with one grade
 * column and one answer column per run, and saves the grades a user enters. The constructor builds
 * the table and the shared grade and HTML cell components. setResponse then reads each response's
 * GIML wrapper from the database, wraps each answer in it, turns the result into HTML through
 * gimlToHtml, and hands the per-run lists to createTable. tableChanged stores an edited grade and
 * copies it to each other run's row with the same answer hash. A lazily built base URL and image
 * dictionary are static and shared by every HTML renderer.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class GradingPanel extends JPanel implements TableModelListener {

  /**
   * Column 0 numbers the rows, and each run r owns grade column 1 + 2r and answer column 2 + 2r.
   * With two runs, the grade columns are 1 and 3 and the answer columns are 2 and 4.
   */
  private static final int ORDER_COLUMN  = 0;
  private static final int GRADE_COLUMN  = 1;
  private static final int ANSWER_COLUMN = 2;
  private static final int RUN_COLUMNS   = 2;

  private static final String FILE_PROTOCOL = "file://";
  /**
   * Cached result of getJavaBaseURL. It stays null, and is looked up again, while RunTest gives no
   * base URL.
   */
  private static String sJavaBaseURL = null;

  /**
   * Image cache keyed by URL, handed to each HTML renderer's document as its "imageCache"
   * property; getImageDictionary builds it once.
   */
  private static Hashtable sImageDictionary = null;

  /**
   * Response IDs by run index; createTable reads them again to label each run's columns.
   */
  private int[] mResponseIDs;

  private JTable mAnswerTable;
  private JScrollPane mScrollPane;

  private Object[][] mAnswerData;
  private AnswersTableModel mAnswerTableModel;
  /**
   * Answer lists by run index; element i of a list is shown in table row i. A run whose response
   * yielded no answers keeps null.
   */
  private ArrayList[] mAnswerLists;

  private HtmlCellRenderer mHtmlCellRenderer;
  private GradeCellRenderer mGradeCellRenderer;
  private GradeCellEditor mGradeCellEditor;
  /**
   * Width that fits both the grade renderer and the grade editor, plus two pixels; used as the
   * grade columns' minimum.
   */
  private int mGradeCellWidth;

  /**
   * Markers that gimlToHtml searches for in the transformed HTML; the script tags are tried in
   * lower case first, then in upper case.
   */
  static final String META_TAG = "<META ";
  static final String BASE_TAG = "<base ";
  static final String SCRIPT_TAG = "<script ";
  static final String END_SCRIPT_TAG = "</script>";
  static final String SCRIPT_TAG_UPPER = "<SCRIPT ";
  static final String END_SCRIPT_TAG_UPPER = "</SCRIPT>";

  /**
   * Style sheet names that gimlToHtml replaces in the generated HTML.
   */
  static final String STYLE_SHEET = "qna_style.css";
  static final String WIZARD_STYLE_SHEET = "qna_wizard_style.css";
  static final String LINK_CLASS = "qna-subject qna-subject-link ";

  public static String getJavaBaseURL() {
    if (sJavaBaseURL == null) {
      String baseURL = RunTest.getBaseURL();
      sJavaBaseURL = baseURL;
      if (baseURL != null && baseURL.startsWith(FILE_PROTOCOL)) {
        // reformat file://C:... as file:///C|...
        int driveIndex = FILE_PROTOCOL.length();
        if (baseURL.charAt(driveIndex + 1) == ':') {
          StringBuffer urlBuffer = new StringBuffer(baseURL.length() + 2);
          urlBuffer.append(baseURL.substring(0, driveIndex));
          urlBuffer.append('/');
          urlBuffer.append(baseURL.charAt(driveIndex));
          urlBuffer.append('|');
          urlBuffer.append(baseURL.substring(driveIndex + 2,
              baseURL.length()));
          sJavaBaseURL = urlBuffer.toString();
        }
      }
    }
    return sJavaBaseURL;
  }

  /**
   * Builds the shared cache once, resolving each listed image against getJavaBaseURL and storing
   * the loaded Image under its URL. An image whose URL cannot be built is reported through Kit and
   * left out, and the later images are still tried.
   */
  public static Dictionary getImageDictionary() {

    // Preload local images in the cache.

    if (sImageDictionary == null) {
      String[] imageURLs = {
        "images/icon_doc.gif",
        "images/icon_intent.gif",
        "images/icon_pdf.gif",
        "images/icon_ppt.gif",
        "images/icon_table.gif",
        "images/icon_text.gif",
        "images/icon_xls.gif",
        "images/shim.gif",
        "images/wizard_marker.gif",
      };

      sImageDictionary = new Hashtable();

      String baseDir = getJavaBaseURL();
      int imageCount = imageURLs.length;

      for (int i = 0; i < imageCount; i++) {
        try {
          URL imageURL = new URL(baseDir + imageURLs[i]);
          Image image = Toolkit.getDefaultToolkit().getImage(imageURL);

          if (image != null) {
            ImageIcon imageIcon = new ImageIcon();
            imageIcon.setImage(image);
            sImageDictionary.put(imageURL, image);
          } else {
            System.err.println(
                "GradingPanel.getImageDictionary()" +
                " image not found: " + imageURL);
          }
        } catch(Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    }

    return sImageDictionary;
  }

  /**
   * The grade renderer and editor are built before their widths are read. The HTML renderer must
   * exist before setResponse, which resets its row heights.
   */
  public GradingPanel(int[] pResponseIDs) {
    mAnswerTable = new JTable();
    mScrollPane = new JScrollPane(mAnswerTable);
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    setLayout(gridBag);

    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridx     = 0;
    constraints.gridy     = 0;
    constraints.weightx   = 1.0;
    constraints.weighty   = 1.0;
    constraints.fill      = GridBagConstraints.BOTH;
    gridBag.setConstraints(mScrollPane, constraints);
    add(mScrollPane);

    mGradeCellRenderer = new GradeCellRenderer();
    mGradeCellEditor   = new GradeCellEditor();
    Dimension rendererSize = mGradeCellRenderer.getPreferredSize();
    Dimension editorSize   = mGradeCellEditor.getPreferredSize();
    mGradeCellWidth = Math.max(rendererSize.width, editorSize.width) + 2;

    mHtmlCellRenderer = new HtmlCellRenderer();

    setResponse(pResponseIDs, "ANSWER");
  }

  /**
   * For each run, looks up its response's head and tail GIML. When the tail is non-empty, every
   * answer for the purpose is wrapped between them inside a purpose element, with answers numbered
   * from 1 for gimlToHtml. A run with no result row or an empty tail keeps a null list. The
   * purpose is upper-cased for the answer lookup, while the purpose element written into the GIML
   * always names ANSWER.
   */
  public void setResponse(int[] pResponseIDs, String pPurpose) {
    mResponseIDs = pResponseIDs;

    pPurpose = pPurpose.toUpperCase();
    mAnswerLists = new ArrayList[pResponseIDs.length];

    try {
      Timestamp lastTestTime = null;
      // One prepared statement serves every run; only its first parameter changes per response ID.
      PreparedStatement ps = DBKit.getGetResponseGimlPS();
      if (ps != null) {
        int runCount = pResponseIDs.length;

        // Row heights are gathered afresh for the new answers.
        mHtmlCellRenderer.resetRowHeights();

        for (int run = 0; run < runCount; run++) {
          int responseID = pResponseIDs[run];

          ps.setInt(1, responseID);
          ResultSet rs = ps.executeQuery();

          if (rs.next()) {
            String headGIML = WizardDB.unfixQuotes(rs.getString(1));
            String tailGIML = WizardDB.unfixQuotes(rs.getString(2));

            if (tailGIML != null && tailGIML.length() > 0) {
              if (tailGIML.startsWith("</responses>")) {
                // Drop the leading </responses>; it is re-added after
                // the purpose element below.
                tailGIML = tailGIML.substring(12);
              }

              int answerNo = 0;
              String purposeTag = "<purpose " +
                    "page_start=\"0\" " +
                    "page_size=\"10\" " +
                    "name=\"ANSWER\" " +
                    "score=\"1.0\" " +
                    "page_more=\"0\">\n\t\t\t";
              String endPurpose = "</purpose></responses>";

              ArrayList answerList =
                  DBKit.getAnswersForPurpose(responseID, pPurpose);

              Iterator answerIter = answerList.iterator();
              while (answerIter.hasNext()) {
                AnswerInfo answerInfo = (AnswerInfo)answerIter.next();
                String answerGIML = answerInfo.getGIML();
                // Each answer becomes a full document: the head, the purpose element, the answer,
                // the closing purpose and responses tags, then the remaining tail.
                String responseGIML = headGIML + purposeTag +
                     answerGIML + endPurpose + tailGIML;
                answerNo++;
                answerInfo.setHTML(gimlToHtml(answerNo, responseGIML));
              }

              mAnswerLists[run] = answerList;
            }
          } // if (rs.next())
        } // for (int run = 0; run < runCount; run++)
      } // if (ps != null)
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }

    // On an SQLException, or when no statement is available, the runs not read keep a null list
    // and show no answers.
    createTable(mAnswerLists);
  }

  /**
   * Sizes the table to the longest run's list, so shorter runs leave null cells below their last
   * answer, which show blank and cannot be edited. For example, runs with 3 and 5 answers give 5
   * rows and 5 columns, and rows 3 and 4 of columns 1 and 2 stay null. A grade cell holds the
   * AnswerInfo itself and an answer cell holds its HTML.
   */
  private TableModel createTable(ArrayList[] pAnswerLists) {

    int answerCount    = 0;
    int maxAnswerCount = 0;
    int runCount       = pAnswerLists.length;

    for (int i = 0; i < runCount; i++) {
      ArrayList answerList = pAnswerLists[i];
      if (answerList != null) {
        answerCount = pAnswerLists[i].size();
        if (answerCount > maxAnswerCount) {
          maxAnswerCount = answerCount;
        }
      }
    }

    int columnCount = 1 + (RUN_COLUMNS * runCount);

    String[] columnNames = new String[columnCount];
    Object[][] tableData = new Object[maxAnswerCount][columnCount];

    columnNames[0] = "#";

    for (int run = 0; run < runCount; run++) {
      int runShift = run * 2;

      ArrayList answerList = pAnswerLists[run];
      if (answerList != null) {
        answerCount = pAnswerLists[run].size();

        for (int i = 0; i < answerCount; i++) {
          AnswerInfo answerInfo = (AnswerInfo)pAnswerLists[run].get(i);
          tableData[i][1 + runShift] = answerInfo;
          tableData[i][2 + runShift] = answerInfo.getHTML();
        }
      }

      // Row numbers do not depend on the run and are written again on each pass.
      for (int i = 0; i < maxAnswerCount; i++) {
        tableData[i][ORDER_COLUMN] = new Integer(i + 1);
      }

      // Column titles use the run ID looked up from the database, not the run's index.
      int runID = DBKit.getRunIdForResponse(mResponseIDs[run]);
      columnNames[1 + runShift] = "Run " + runID + " Grade";
      columnNames[2 + runShift] = "Run " + runID + " Answer";
    }

    mAnswerTableModel = new AnswersTableModel(tableData, columnNames);

    // Scrolls back to the top-left so a newly loaded response starts at its first answer.
    Container parent = mAnswerTable.getParent();
    if (parent != null && parent instanceof JViewport) {
      ((JViewport)parent).setViewPosition(new Point(0, 0));
    }

    mAnswerTable.setIntercellSpacing(new Dimension(1, 1));
    // Default height for every row; HtmlCellRenderer raises the first ten rows to fit their
    // content.
    mAnswerTable.setRowHeight(140); // 7 lines of text

    // Setting a new model rebuilds the column model, so widths, renderers and the editor have to
    // be set after this call.
    mAnswerTable.setModel(mAnswerTableModel);

    TableColumnModel columnModel = mAnswerTable.getColumnModel();

    for (int col = 0; col < columnCount; col++) {
      TableColumn column = columnModel.getColumn(col);

      if (col == ORDER_COLUMN) {
        column.setMinWidth(20);
        column.setMaxWidth(20);
      } else if (isGradeColumn(col)) {
        column.setMinWidth(mGradeCellWidth);
        column.setMaxWidth(mGradeCellWidth + 10);
        column.setCellRenderer(mGradeCellRenderer);
        column.setCellEditor(mGradeCellEditor);
      } else if (isAnswerColumn(col)) {
        column.setMaxWidth(1200);
        column.setPreferredWidth(800);
        column.setCellRenderer(mHtmlCellRenderer);
      }
    } // for (int col = 0; col < columnCount; col++)

    // The listener is added to each new model, since every call builds one.
    mAnswerTableModel.addTableModelListener(this);

    return mAnswerTableModel;
  }

  /**
   * Runs HTMLOutput over the GIML, then copies the output into htmlBuffer in one forward pass,
   * with startIndex marking how much has been consumed. The pass drops the first META tag,
   * replaces the base tag with one pointing at getJavaBaseURL, swaps the two style sheet names and
   * cuts out script blocks. Each search starts at startIndex, so a marker lying before what an
   * earlier step consumed is copied unchanged. Any exception is reported, and an empty string is
   * returned.
   */
  private String gimlToHtml(int pAnswerNo, String pGIML) {
    String html = "";

    try {
      StringWriter answerWriter = new StringWriter();
      HTMLOutput.transform(pGIML, new PrintWriter(answerWriter), false, false);

      String htmlText = answerWriter.toString();
      StringBuffer htmlBuffer = new StringBuffer(htmlText.length());
      int startIndex = 0;
      int maxIndex = htmlText.length();

      // Eliminate META header
      int metaIndex = htmlText.indexOf(META_TAG);
      if (metaIndex < 0) {
        metaIndex = htmlText.indexOf(META_TAG.toLowerCase());
      }
      // The test is greater than zero, so a META tag at index 0 is kept. Otherwise the text before
      // the tag is copied, and the cursor moves past its closing bracket.
      if (metaIndex > 0) {
        int endIndex = htmlText.indexOf('>', metaIndex + META_TAG.length());
        if (endIndex > 0) {
          htmlBuffer.append(htmlText.substring(0, metaIndex));
          startIndex = endIndex + 1;
        }
      }

      int baseIndex = htmlText.indexOf(BASE_TAG, startIndex);
      // The original base tag is skipped up to the next '<', or to the end of the text if none
      // follows.
      if (baseIndex > 0) {
        // Insert <base href="javaBaseURL">
        String baseURL = getJavaBaseURL();
        if (baseURL!= null) {
          htmlBuffer.append(htmlText.substring(startIndex, baseIndex));
          htmlBuffer.append("<base href=\"");
          htmlBuffer.append(baseURL);
          htmlBuffer.append("\">");
          startIndex = htmlText.indexOf('<', baseIndex + BASE_TAG.length());
          if (startIndex < 0) {
            startIndex = maxIndex;
          }
        }
      }

      if (startIndex < maxIndex) {
        // Only the first occurrence of each name after the cursor is replaced. The cursor moves to
        // just past the name, so the rest of the tag is copied unchanged.
        int cssIndex = htmlText.indexOf(STYLE_SHEET, startIndex);
        if (cssIndex > 0) {
          int quoteIndex = cssIndex + STYLE_SHEET.length();
          htmlBuffer.append(htmlText.substring(startIndex, cssIndex));
          htmlBuffer.append("rt_style.css");
          startIndex = quoteIndex;
          if (startIndex < 0) {
            startIndex = maxIndex;
          }
        }
      }

      if (startIndex < maxIndex) {
        int cssIndex = htmlText.indexOf(WIZARD_STYLE_SHEET, startIndex);
        if (cssIndex > 0) {
          int quoteIndex = cssIndex + WIZARD_STYLE_SHEET.length();
          htmlBuffer.append(htmlText.substring(startIndex, cssIndex));
          htmlBuffer.append("rt_wizard_style.css");
          startIndex = quoteIndex;
          if (startIndex < 0) {
            startIndex = maxIndex;
          }
        }
      }

      // For example, "a<script x>y</script>b" copies "a", finds the closing tag at 12, moves the
      // cursor to 21 and copies "b", giving "ab".
      if (startIndex < maxIndex) {
        int scriptIndex = htmlText.indexOf(SCRIPT_TAG, startIndex);
        if (scriptIndex < 0) {
          scriptIndex = htmlText.indexOf(SCRIPT_TAG_UPPER, startIndex);
        }
        if (scriptIndex > 0 && scriptIndex > startIndex) {
          htmlBuffer.append(htmlText.substring(startIndex, scriptIndex));
          startIndex = scriptIndex;
        }

        while (scriptIndex > 0) {
          int endIndex =
              htmlText.indexOf(END_SCRIPT_TAG,
                  scriptIndex + SCRIPT_TAG.length());

          // The upper-case closing tag is tried only when no lower-case one follows.
          if (endIndex < 0) {
            endIndex = htmlText.indexOf(END_SCRIPT_TAG_UPPER, startIndex);
          }

          if (endIndex > 0) {
            startIndex = endIndex + END_SCRIPT_TAG.length();
            scriptIndex = htmlText.indexOf(SCRIPT_TAG, startIndex);
            if (scriptIndex < 0) {
              scriptIndex = htmlText.indexOf(SCRIPT_TAG_UPPER, startIndex);
            }
            // Copies the text between this script block and the next one.
            if (scriptIndex > 0) {
              htmlBuffer.append(htmlText.substring(startIndex, scriptIndex));
              startIndex = scriptIndex;
            }
          } else {
            // An opening tag with no closing tag logs the answer and its question, then stops. The
            // cursor still points at that tag, so the tag and everything after it are kept by the
            // final append.
            QuestionInfo questionInfo =
                GradingControlPanel.getInstance().getQuestion();
            String question =
                (questionInfo != null) ? questionInfo.getQuestion() : "Unknown";
            System.err.println(
                "\nWARNING: Unmatched <SCRIPT> tag in answer #" + pAnswerNo +
                ":\n\n" + htmlText + "\n\n" +
                "for question:\n\n" + question);
            break;
          }
        } // while (scriptIndex > 0)
      } // if (startIndex < maxIndex)

      if (startIndex < maxIndex) {
        htmlBuffer.append(htmlText.substring(startIndex));
      }

      html = htmlBuffer.toString();
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }

    return html;
  }

  /**
   * Returns the column's current width in pixels as laid out by the table.
   */
  protected int getColumnWidth(int pColumn) {
    int columnWidth = 0;
    TableColumnModel columnModel = mAnswerTable.getColumnModel();
    TableColumn column = columnModel.getColumn(pColumn);
    return column.getWidth();
  }

  /**
   * True for each odd column from 1 up, which are the grade columns. For example, 3 matches at i =
   * 3, while 4 is stepped past; zero and negative columns give false.
   */
  protected boolean isGradeColumn(int pColumn) {
    for (int i = 1; i <= pColumn; i += 2) {
      if (i == pColumn) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for each even column from 2 up, which are the answer columns; column 0, the row numbers,
   * gives false.
   */
  private boolean isAnswerColumn(int pColumn) {
    for (int i = 2; i <= pColumn; i += 2) {
      if (i == pColumn) {
        return true;
      }
    }
    return false;
  }

  /**
   * Set while tableChanged runs, so UPDATE events fired by its own setValueAt calls are ignored
   * rather than saved and copied again.
   */
  private boolean mInTableChanged = false;

  /**
   * Acts only on single-row updates in a grade column whose run has an answer at that row. The run
   * is column / 2, so column 3 is run 1. The edited cell holds the AnswerInfo from the grade
   * editor, which carries only the grade and note, so the question ID and hash are taken from the
   * run's answer list.
   */
  public void tableChanged(TableModelEvent pEvent) {
    if (pEvent.getType() == TableModelEvent.UPDATE && mInTableChanged == false) {
      mInTableChanged = true;

      int column = pEvent.getColumn();
      int firstRow = pEvent.getFirstRow();
      int lastRow = pEvent.getLastRow();

      // Rows are bounded by the edited run's list; a run with no list has no answers to grade.
      if (isGradeColumn(column) &&
          firstRow >= 0 &&
          firstRow == lastRow &&
          mAnswerLists[column/2] != null &&
          firstRow < mAnswerLists[column/2].size()) {

        int run = column/2;
        DefaultTableModel tableModel =
            (DefaultTableModel)mAnswerTable.getModel();
        Vector dataVector = tableModel.getDataVector();
        Vector rowVector = (Vector)dataVector.get(firstRow);
        AnswerInfo gradeInfo = (AnswerInfo)rowVector.get(column);
        AnswerInfo answerInfo = (AnswerInfo)mAnswerLists[run].get(firstRow);
        int questionID = answerInfo.getQuestionId();
        int answerID = answerInfo.getAnswerId();
        String answerHash = answerInfo.getHash();

        // The grade is stored by question and answer hash, then the top panel is told that the
        // question's grades changed.
        DBKit.setAnswerGrade(
            questionID, answerHash,
            gradeInfo.getGrade(), gradeInfo.getNote());
        TopPanel.getInstance().gradeChangedForQuestion(questionID);

        // The same answer may sit at a different row in other runs. In each other run, the first
        // row with an equal hash gets the same AnswerInfo.
        if (mAnswerLists.length > 1) {
          for (int run2 = 0; run2 < mAnswerLists.length; run2++) {
            // A run with no answer list has no row to copy the grade to.
            if (run2 != run && mAnswerLists[run2] != null) {
              int gradeColumn = 1 + (run2 * 2);
              int row = 0;
              Iterator i = mAnswerLists[run2].iterator();

              while (i.hasNext()) {
                answerInfo = (AnswerInfo)i.next();
                if (answerInfo.getHash().equals(answerHash)) {
                  tableModel.setValueAt(gradeInfo, row, gradeColumn);
                  break;
                } else {
                  row++;
                }
              }
            }
          }
        }
      }
      mInTableChanged = false;
    }
  }

  /**
   * Answer columns report String and all other columns report Integer. Grade columns use the
   * renderer and editor set on their columns, which JTable prefers over class defaults.
   */
  class AnswersTableModel extends DefaultTableModel {
    public AnswersTableModel(Object[][] pData, Object[] pColumnNames) {
      super(pData, pColumnNames);
    }

    public Class getColumnClass(int pColumn) {
      return isAnswerColumn(pColumn) ? String.class : Integer.class;
    }

    /**
     * Only grade cells that hold an answer can be edited, so the editor never receives a null
     * value.
     */
    public boolean isCellEditable(int pRow, int pColumn) {
      return isGradeColumn(pColumn) && getValueAt(pRow, pColumn) != null;
    }
  }

  /**
   * One shared GradeField renders every grade cell and is loaded with that cell's grade and note
   * each time; empty cells get a fresh blank label.
   */
  class GradeCellRenderer extends GradeField implements TableCellRenderer {

    public Component getTableCellRendererComponent(
        JTable pTable,
        Object pValue,
        boolean pSelected,
        boolean pHasFocus,
        int pRow,
        int pColumn) {

      if (pValue != null) {
        AnswerInfo answerInfo = (AnswerInfo)pValue;
        setValue(answerInfo.getGrade());
        setNote(answerInfo.getNote());
        return this;
      } else {
        return new JLabel("");
      }
    }

    /**
     * JTable prepares the renderer for the cell under the pointer before asking, so this shows
     * that cell's note as an HTML tooltip. A null or empty note is returned unchanged.
     */
    public String getToolTipText(MouseEvent pEvent) {
      String toolTipText = getNote();
      if (toolTipText != null && toolTipText.length() > 0) {
        toolTipText = GUIKit.getHtmlToolTip(toolTipText);
      }
      return toolTipText;
    }
  }

  /**
   * One shared GradeField edits every grade cell. getCellEditorValue returns a new AnswerInfo with
   * zeros for its first two values and nulls for the next two, holding only the entered grade and
   * note.
   */
  class GradeCellEditor extends GradeField implements TableCellEditor  {

    public Component getTableCellEditorComponent(
        JTable pTable,
        Object pValue,
        boolean pSelected,
        int pRow,
        int pColumn) {

      // Only a cell that holds an answer is editable, so the value is an AnswerInfo.
      AnswerInfo answerInfo = (AnswerInfo)pValue;
      setValue(answerInfo.getGrade());
      setNote(answerInfo.getNote());
      return this;
    }

    public void addCellEditorListener(CellEditorListener pListener) {
      super.addCellEditorListener(pListener);
    }

    public void removeCellEditorListener(CellEditorListener pListener) {
      super.removeCellEditorListener(pListener);
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean stopCellEditing() {
      return true;
    }

    public void cancelCellEditing() {
    }

    /**
     * Returning false keeps a click on a grade cell from changing the row selection.
     */
    public boolean shouldSelectCell(EventObject anEvent) {
      return false;
    }

    public Object getCellEditorValue() {
      return new AnswerInfo(0, 0, null, null, getValue(), getNote());
    }
  }

  /**
   * One JEditorPane renders every answer cell and also grows table rows to fit. For each of the
   * first MAX_ROWS rows it keeps the largest height computed so far, and it only ever raises a
   * row.
   */
  class HtmlCellRenderer extends JEditorPane implements TableCellRenderer {
    private int MAX_ROWS = 10;

    private int mColumnWidth;
    private int mRowCount = -1;
    /**
     * Largest height set so far per row; reset to 10 when a response is loaded or the first answer
     * column changes width.
     */
    private int[] mMaxRowHeights = new int[MAX_ROWS];
    private Position.Bias[] bias = new Position.Bias[1];

    public HtmlCellRenderer() {
      setContentType("text/html");
      setEditorKit(new CacheHTMLEditorKit());
      setEditable(false);
      HTMLDocument hdoc = (HTMLDocument)getDocument();
      // Local images are then served from the preloaded dictionary instead of being fetched on
      // each rendering.
      hdoc.putProperty("imageCache", GradingPanel.getImageDictionary());
    }

    /**
     * The pointer arrives in this renderer's coordinates, prepared for the cell under it. In the
     * band from y 5 to 15, starting at x 12, the href of the document's first anchored leaf is
     * shown; elsewhere the result is null.
     */
    public String getToolTipText(MouseEvent pEvent) {
      String linkText = null;
      HTMLDocument hdoc = (HTMLDocument)getDocument();
      if (hdoc != null) {
        Point eventPoint = pEvent.getPoint();
        if (eventPoint.y >= 5 && eventPoint.y <= 15 && eventPoint.x >= 12) {
          ElementIterator ei = new ElementIterator(hdoc);
          Element e;
          while ((e = ei.next()) != null) {
            if (e.isLeaf()) {
              AttributeSet as = e.getAttributes();
              AttributeSet anchor = (AttributeSet)as.getAttribute(HTML.Tag.A);
              linkText = (anchor != null) ?
                  (String)anchor.getAttribute(HTML.Attribute.HREF) : null;
              if (linkText != null) {
                linkText = GUIKit.getHtmlToolTip(linkText);
                break;
              }
            }
          }
        }
      }
      return linkText;
    }

    public Component getTableCellRendererComponent(
        JTable pTable,
        Object pValue,
        boolean pSelected,
        boolean pHasFocus,
        int pRow,
        int pColumn) {

      String htmlText = (String)pValue;
      setText(htmlText);

      // A src attribute whose value starts with h or f marks an answer that has an image.
      boolean hasImage = (htmlText != null) ?
        htmlText.indexOf(" src=\"h") > 0 || htmlText.indexOf(" src=\"f") > 0 :
        false;

      // The width of column 2, the first run's answer column, is used for every answer column.
      int columnWidth = getColumnWidth(ANSWER_COLUMN);
      if (columnWidth != mColumnWidth) {
        mColumnWidth = columnWidth;
        resetRowHeights();
      }

      if (pRow >= 0 && pRow < MAX_ROWS) {
        Dimension preferredSize = getPreferredSize();

        // Estimates the lines the answer needs at the column width less a 40-pixel margin, at 20
        // pixels each plus 24. For example, a preferred width of 1500 in an 800 column gives 1500
        // / 760 + 1 = 2 lines and 64 pixels. Answers with images use the preferred height when it
        // is taller.
        int rows = (columnWidth > 40) ?
          ((preferredSize.width/(columnWidth - 40)) + 1) :
          ((preferredSize.width/columnWidth) + 1);
        int rowHeight = (rows * 20) + 24;

        if (hasImage && rowHeight < preferredSize.height) {
          rowHeight = preferredSize.height;
        }

        if (rowHeight > mMaxRowHeights[pRow]) {
          mMaxRowHeights[pRow] = rowHeight;
          int oldRowHeight = mAnswerTable.getRowHeight(pRow);
          // The height is set when rendering column 2 or when the table's height differs. The
          // recorded maximum keeps later, shorter cells in the same row from lowering it.
          if (pColumn == ANSWER_COLUMN || oldRowHeight != rowHeight) {
            mAnswerTable.setRowHeight(pRow, rowHeight);
          }
        }
      }

      return this;
    }

    /**
     * Setting every entry to 10 lets the next rendering of each row set its height anew.
     */
    public void resetRowHeights() {
      for (int i = 0; i < MAX_ROWS; i++) {
        mMaxRowHeights[i] = 10;
      }
    }
  }
}
