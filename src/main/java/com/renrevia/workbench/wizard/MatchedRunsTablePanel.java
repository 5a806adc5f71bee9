package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.util.StringKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table of questions matched across test runs: two fixed columns, then three columns per run.
 */
public class MatchedRunsTablePanel extends JPanel {
  private static MatchedRunsTablePanel sMatchedRunsTablePanel;

  // CONSTANTS
  public static final int        QUESTION_COLUMN = 0;
  public static final int        NO_CONTENT_COLUMN = 1;
  public static final int        RESPONSE_TIME_COLUMN = 2;
  public static final int        PASSED_COLUMN = 3;
  public static final int        GRADES_COLUMN = 4;
  /**
   * Column layout: index = fixed column or FIXED_COLUMNS + run * RUN_COLUMNS + offset; e.g. run
   * 1's grades column is 4 + 3 = 7.
   */
  public static final int        FIXED_COLUMNS = 2;
  public static final int        RUN_COLUMNS = 3;

  private static final String[]  sColumnNames = { "Question", "No|Content",
    "Response|Time|(ms)", "Passed", "Answer|Grades" };

  private MatchedRunsTable         mTable;
  private Preferences          mPrefs = Preferences.userNodeForPackage(Wizard.class);
  private TestRunInfo[]        mTestRuns;
  private ArrayList            mQuestionInfoList = new ArrayList();
  private String[]             mColumnNames = sColumnNames;
  private JButton              mCompareButton = new JButton("Compare Answers");
  private JCheckBox            mShowOnlyDiffs = new JCheckBox("Show Only Mismatches");

  // ================================================================================
  // PUBLIC METHODS

  public static MatchedRunsTablePanel getInstance() {
    // Lazily created; the constructor also registers itself here, so the last panel built wins.
    if (sMatchedRunsTablePanel == null) {
      sMatchedRunsTablePanel = new MatchedRunsTablePanel();
    }
    return sMatchedRunsTablePanel;
  }

  /**
   * Prepares a panel with a table and buttons.
   */
  public MatchedRunsTablePanel() {
    mTable = new MatchedRunsTable(this);
    mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    TableSorter sorter = createModel();
    if (sorter != null) {
      mTable.setSorter(sorter);
      setColumnSizes();
    }
    JScrollPane tablePane = new JScrollPane(mTable);
    // Create Show only mismatches checkbox.
    mShowOnlyDiffs.setToolTipText("List only questions with different sets of answers");
    // The checkbox state persists across sessions through user preferences, defaulting to on.
    mShowOnlyDiffs.setSelected(mPrefs.getBoolean("CWBShowOnlyMismatches", true));
    mShowOnlyDiffs.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Rebuilds the model so the new filter applies at once.
        setTestRuns(mTestRuns);
        mPrefs.putBoolean("CWBShowOnlyMismatches", mShowOnlyDiffs.isSelected());
      }
    });
    // Make the buttons smaller
    Insets buttonMargin = new Insets(0, 2, 0, 2);
    // Create Compare button
    mCompareButton.setToolTipText("Display the grading window to match the answers of the selected questions");
    mCompareButton.setMargin(buttonMargin);
    mCompareButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        compareSelection();
      }
    });
    // Create button panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(mCompareButton);
    // Layout components.
    // All components are put in a grid bag layout, which is an
    // array of invisible cells. Each component is contained in a
    // rectangle made of one or more cells. Each component also needs
    // a set of constraints to set up this relation to the grid and to
    // the other components in it. Combine the constraints until you get
    // the combined effect you want.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    // We want a "flow down" layout.
    setLayout(gridbag);
    // For the table we want it to use all available space.
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTH; // North, above other components.
    gridbag.setConstraints(tablePane, constraints);
    add(tablePane);
    // For the show-only-mismatches checkbox we want it to use only 1 column
    // of the grid and left justify.
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    gridbag.setConstraints(mShowOnlyDiffs, constraints);
    add(mShowOnlyDiffs);
    // For the button panel in the 2nd column of the row.
    constraints.gridwidth = 1;
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.SOUTH;
    gridbag.setConstraints(buttonPanel, constraints);
    add(buttonPanel);
    // Needs mTable set, which is why it comes after the table is built.
    resetActions();
    sMatchedRunsTablePanel = this;
  }

  /**
   * Creates a TableSorter whose model is a table of questions, with three columns per test run for
   * response time, passed state and answer grades. Constructs the table model on the latest
   * list of test runs.
   *
   * @return a TableSorter whose table model is held in an underlying default table model.
   */
  public TableSorter createModel() {
    TableSorter sorter = null;
    DefaultTableModel model;
    if (mTestRuns != null) {
      int runCount = mTestRuns.length;
      // E.g. three runs give 2 + 3 * 3 = 11 columns.
      int columnCount = FIXED_COLUMNS + (runCount * RUN_COLUMNS);
      mColumnNames = new String[columnCount];
      // Prepare the fixed columns.
      mColumnNames[QUESTION_COLUMN] = "Question";
      mColumnNames[NO_CONTENT_COLUMN] = "No|Content";
      // Prepare the dynamic columns -- 3 per run.
      for (int run = 0; run < runCount; run++) {
        int runID = mTestRuns[run].getRunID();
        int columnShift = (run * RUN_COLUMNS);
        mColumnNames[RESPONSE_TIME_COLUMN + columnShift] = runID + "|Response|Time";
        mColumnNames[PASSED_COLUMN + columnShift] = runID + "|Passed";
        mColumnNames[GRADES_COLUMN + columnShift] = runID + "|Answer|Grades";
      }
      // A failed load is reported but the table is still built from the previous question list.
      try {
        retrieveQuestions();
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }
      String purpose = TopPanel.getInstance().getSelectedPurpose();
      boolean showOnlyDiffs = mShowOnlyDiffs.isSelected();
      // Create the proper set of questions.
      ArrayList questionList = new ArrayList();
      ArrayList rowList = new ArrayList();
      for (int i = 0; i < mQuestionInfoList.size(); i++) {
        QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(i);
        // With a single run there is nothing to compare, so the mismatch filter is ignored.
        if ((runCount == 1) || (!showOnlyDiffs) || questionInfo.doRunAnswersDiffer(mTestRuns)) {
          Object[] row = new Object[columnCount];
          row[QUESTION_COLUMN] = questionInfo.getQuestion();
          row[NO_CONTENT_COLUMN] = questionInfo.getNoContent();
          for (int run = 0; run < runCount; run++) {
            int runID = mTestRuns[run].getRunID();
            int columnShift = (run * RUN_COLUMNS);
            row[RESPONSE_TIME_COLUMN + columnShift] =
                new Integer(questionInfo.getResponseTimeForRun(runID));
            row[PASSED_COLUMN + columnShift] = questionInfo.getPassedForRun(runID, purpose);
            row[GRADES_COLUMN + columnShift] = questionInfo.getGradesForRun(runID, purpose);
          }
          rowList.add(row);
          questionList.add(questionInfo);
        }
      }
      // Keep only the listed questions, in the same order as the model rows.
      mQuestionInfoList = questionList;
      // Build dumb table model.
      Object[][] data = new Object[rowList.size()][mColumnNames.length];
      int rowCount = rowList.size();
      for (int r = 0; r < rowCount; r++) {
        data[r] = (Object[]) rowList.get(r);
      }
      model = new DefaultTableModel(data, mColumnNames);
    } else {
      Object[][] data = new Object[0][mColumnNames.length];
      // With no runs the default five headers are shown with no rows.
      model = new DefaultTableModel(data, sColumnNames);
    }
    sorter = new TableSorter(model);
    // Marked immutable, matching the table's cells being non-editable.
    sorter.setImmutable(true);
    return sorter;
  }

  /**
   * Retrieves the questions for the latest test runs.
   */
  public void retrieveQuestions() throws Exception {
    if (mTestRuns != null) {
      int runCount = mTestRuns.length;
      int[] runIDs = new int[runCount];
      for (int run = 0; run < runCount; run++) {
        TestRunInfo testRunInfo = mTestRuns[run];
        runIDs[run] = testRunInfo.getRunID();
      }
      // Questions whose lookup returns null are dropped, so the list may be shorter than the ID
      // array.
      int[] questionIDs = DBKit.getQuestionIDsForRuns(runIDs);
      int questionCount = questionIDs.length;
      ArrayList questionInfoList = new ArrayList(questionCount);
      for (int i = 0; i < questionCount; i++) {
        QuestionInfo questionInfo = DBKit.getQuestion(questionIDs[i]);
        if (questionInfo != null) {
          questionInfoList.add(questionInfo);
        }
      }
      // Sorted case-insensitively so the rows appear alphabetically before any column sort.
      StringKit.sortIgnoringCase(questionInfoList);
      mQuestionInfoList = questionInfoList;
    }
  }

  /**
   * Set the width of the columns in the table. The table does not resize its columns
   * to fit the window, so the widths are set individually and a horizontal
   * scrollbar is used.
   * <p>
   * A cell renderer is used for the header which splits the header
   * into multiple lines. This allows the heading to not be as wide as the column
   * itself, if it is not big enough.
   */
  private void setColumnSizes() {
    int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(mColumnNames);
    MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);
    TableColumnModel columnModel = mTable.getColumnModel();
    TableColumn column = null;
    int columnCount = columnModel.getColumnCount();
    for (int col = 0; col < columnCount; col++) {
      column = columnModel.getColumn(col);
      if (col == QUESTION_COLUMN) {
        column.setMinWidth(100);
        column.setPreferredWidth(200);
      } else if (col == NO_CONTENT_COLUMN) {
        column.setMinWidth(50);
        column.setMaxWidth(50);
        // Both fixed Boolean columns use the check-icon renderer.
        column.setCellRenderer(new BooleanRenderer());
      } else if (isPassedColumn(col)) {
        column.setMinWidth(45);
        column.setMaxWidth(45);
        column.setCellRenderer(new BooleanRenderer());
      } else if (isGradesColumn(col)) {
        column.setMinWidth(50);
        column.setPreferredWidth(72);
        column.setMaxWidth(200);
        column.setCellRenderer(new GradesTableCellRenderer(10));
      } else if (isResponseTimeColumn(col)) {
        column.setMinWidth(60);
        column.setMaxWidth(60);
      } else {
        column.setMinWidth(55);
        column.setMaxWidth(55);
      }
      column.setHeaderRenderer(headerCellRenderer);
    }
  }

  public boolean isResponseTimeColumn(int pColumn) {
    // Steps by RUN_COLUMNS from the first column of this kind; e.g. 2, 5, 8 are response-time
    // columns. Columns below the start never match.
    for (int i = RESPONSE_TIME_COLUMN; i <= pColumn; i += RUN_COLUMNS) {
      if (i == pColumn)
        return true;
    }
    return false;
  }

  public boolean isPassedColumn(int pColumn) {
    for (int i = PASSED_COLUMN; i <= pColumn; i += RUN_COLUMNS) {
      if (i == pColumn)
        return true;
    }
    return false;
  }

  public boolean isGradesColumn(int pColumn) {
    for (int i = GRADES_COLUMN; i <= pColumn; i += RUN_COLUMNS) {
      if (i == pColumn)
        return true;
    }
    return false;
  }

  public void setTestRuns(TestRunInfo[] pTestRuns) {
    mTestRuns = pTestRuns;
    if (mTable != null) {
      // The previous sort column and direction carry over to the rebuilt model.
      TableSorter oldSorter = (TableSorter) mTable.getModel();
      TableSorter newSorter = createModel();
      newSorter.sortByColumn(oldSorter.getLastSortedColumn(), oldSorter.getAscending());
      mTable.setSorter(newSorter);
      // Widths and renderers are redone because the column set changes with the runs.
      setColumnSizes();
    }
    resetActions();
  }

  public TestRunInfo[] getTestRuns() {
    return mTestRuns;
  }

  /**
   * Rebuilding from the same runs re-reads the questions and recomputes passed and grade values
   * for the current purpose.
   */
  public void rescore() {
    if (mTestRuns != null)
      setTestRuns(mTestRuns);
  }

  public void resetActions() {
    // The button is enabled only while a row is selected.
    int[] selectedRows = mTable.getSelectedRows();
    if ((selectedRows != null) && (selectedRows.length > 0)) {
      mCompareButton.setEnabled(true);
    } else {
      mCompareButton.setEnabled(false);
    }
  }

  // ================================================================================
  // PRIVATE METHODS

  /**
   * Opens the grading window for the selected questions across the current test runs.
   */
  private void compareSelection() {
    int[] selectedRows = mTable.getSelectedRows();
    if ((mTestRuns != null) && (mTestRuns.length > 0) && (selectedRows != null)) {
      int rowCount = selectedRows.length;
      if (rowCount > 0) {
        int runCount = mTestRuns.length;
        int[] runIDs = new int[runCount];
        for (int i = 0; i < runCount; i++) {
          runIDs[i] = mTestRuns[i].getRunID();
        }
        TableSorter sorter = (TableSorter) mTable.getModel();
        int[] questionIDs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
          int selectedRow = selectedRows[i];
          // View rows are converted to model rows before indexing mQuestionInfoList, so sorting
          // does not pick the wrong question.
          int modelIndex = sorter.getModelIndex(selectedRow);
          QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
          questionIDs[i] = questionInfo.getID();
        }
        try {
          GradingFrame.createFrame(runIDs, questionIDs);
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    }
  }

  // ================================================================================
  // INNER CLASS: BooleanRenderer
  class BooleanRenderer extends JLabel implements TableCellRenderer {
    private ImageIcon  mBlackCheckIcon = GUIKit.icon("BLACK_CHECK");
    private ImageIcon  mWhiteCheckIcon = GUIKit.icon("WHITE_CHECK");

    public BooleanRenderer() {
      setHorizontalAlignment(CENTER);
      setOpaque(true);
    }

    // -------------------------------------------------------------------------------
    public Component getTableCellRendererComponent(JTable pTable, Object pValue,
        boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
      ImageIcon checkIcon;
      if (pIsSelected) {
        setForeground(pTable.getSelectionForeground());
        setBackground(pTable.getSelectionBackground());
        // The white check stays visible on the selection background.
        checkIcon = mWhiteCheckIcon;
      } else {
        setForeground(pTable.getForeground());
        setBackground(Color.white);
        checkIcon = mBlackCheckIcon;
      }
      // A null cell is shown as unchecked, not as an error.
      boolean isChecked = ((pValue == null) ? false : ((Boolean) pValue).booleanValue());
      setIcon(isChecked ? checkIcon : null);
      return this;
    }
  } // BooleanRenderer

} // Class
