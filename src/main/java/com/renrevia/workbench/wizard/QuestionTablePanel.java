/*
 * Shows the questions of a question-set tree node in a sortable table and lets the user add,
 * delete, rule-match, test, grade and analyze them. createModel loads the question list and the
 * set's own question IDs from the database into mQuestionInfoList and mQuestionIDs. It then builds
 * a DefaultTableModel wrapped in a TableSorter. Every reload goes through setNode, which swaps in
 * a new sorter, keeps the sort order and, for the same node, keeps the selected row. Every action
 * maps view rows back to mQuestionInfoList through the sorter's model index, so the list and the
 * model must always be rebuilt together. resetActions enables buttons from the current selection,
 * while testing, grading and analysis run inside ThreadTask objects started from the button
 * listeners.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionException;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.ThreadTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.gui.ProgressPanel;
import com.renrevia.workbench.language.testdrive.TestDrive;
import com.renrevia.workbench.language.versioning.ConflictFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Document;

public class QuestionTablePanel extends javax.swing.JPanel {
  private static final long serialVersionUID = 8100L;
  /**
   * Holds the most recently constructed panel; getInstance returns it, or null before any panel
   * has been built.
   */
  private static QuestionTablePanel sQuestionTablePanel = null;

  static public QuestionTablePanel getInstance() {
    return sQuestionTablePanel;
  } // getInstance()

  // XML Scoring Parsing Constants
  static final String MESSAGE_TAG = "<message ";
  static final String PURPOSE_TAG = "<purpose ";
  static final String ANSWER_TAG = "<answer ";
  static final String END_ANSWER_TAG = "</answer>";
  static final String END_PURPOSE_TAG = "</purpose>";
  static final String END_RESPONSES_TAG = "</responses>";
  static final String END_MESSAGE_TAG = "</message>";
  static final String EMPTY_END_TAG = "/>";
  static final String NAME_ATTR = "name=\"";

  // Question Table Columns
  public static final int QUESTION_COLUMN = 0;
  /**
   * These indexes must match the order of sColumnNames and of the row array built in createModel;
   * setColumnSizes and setNoContentForQuestion address columns by them.
   */
  public static final int TEST_DATE_COLUMN = 1;
  public static final int TESTS_COLUMN = 2;
  public static final int RESPONSE_TIME_COLUMN = 3;
  public static final int PASSED_COLUMN = 4;
  public static final int GRADES_COLUMN = 5;
  public static final int GOOD_COLUMN = 6;
  public static final int OK_COLUMN = 7;
  public static final int BAD_COLUMN = 8;
  public static final int UNGRADED_COLUMN = 9;
  public static final int NO_CONTENT_COLUMN = 10;
  public static final int RULES_COLUMN = 11;

  /**
   * Header texts for the twelve columns: MultilineHeaderCellRenderer.getLineCountForHeaders reads
   * them to size the header, DefaultTableModel takes them as column identifiers, and their count
   * sets the row width in createModel.
   */
  private static final String[] sColumnNames = new String[] {
    "Question",
    "Last Test Date",
    "Test|Count",
    "Response|Time|(ms)",
    "Passed",
    "Answer|Grades",
    "Good|(top /|total)",
    "Ok|(top /|total)",
    "Bad|(top /|total)",
    "Ungraded|(top /|total)",
    "No|Content",
    "Matching|Rule|Count"
  };

  /**
   * Per-user preferences node of the Wizard package; only the key CWBTestProfile is used here,
   * holding the name of the last chosen test profile.
   */
  private Preferences mPrefs = Preferences.userNodeForPackage(Wizard.class);

  /**
   * Question rows in model order: entry i is row i of the DefaultTableModel built by createModel,
   * so a view row must be converted with sorter.getModelIndex before it indexes this list.
   */
  private List mQuestionInfoList = new ArrayList();
  private QuestionInfoTable mTable;

  /**
   * Question-set node on display; its getID chooses which questions load, and resetActions and
   * deleteSelection call getID without a null check, so rows must not be selected while this is
   * null.
   */
  private CWBTreeNode mNode;

  private JTextField mNewQuestionField = new JTextField();

  private JButton mAddButton = new JButton("Add");
  private JButton mDeleteButton = new JButton("Delete");
  private JButton mMatchButton = new JButton("Match Rules");
  private JButton mTestButton = new JButton("Test");
  private JButton mGradeButton = new JButton("Grade");
  private JButton mAnalyzeButton = new JButton("Analyze");
  private JComboBox mTestProfileComboBox = new JComboBox();

  private boolean mTestInProgress = false;

  // XML Parsing data
  protected String mBaseURL = null;
  protected Session mSession = null;
  protected int mTransactionID = -1;

  /**
   * IDs of the questions that belong directly to this node's set, reloaded by createModel; rows
   * whose ID is absent here are drawn grey and are refused by deleteSelection.
   */
  private int mQuestionIDs[] = new int[0];

  public QuestionTablePanel(CWBTreeNode pNode) {
    // Registers this panel as the shared instance before anything else, replacing any earlier
    // panel.
    sQuestionTablePanel = this;
    mNode = pNode;

    try {
      mSession = new Session("0");
    } catch (SessionException ex) {}

    try {
      // Built from the install.home configuration value; if that key cannot be read the exception
      // is swallowed and mBaseURL stays null, just as mSession stays null when the Session
      // constructor throws.
      mBaseURL = "file://" + Execution.context().config().get(new Key("install.home")) + "/webapps/";
    } catch (ConfigException ex) {}

    //
    // Table
    //

    // Create the table panel and set it up
    TableSorter sorter = createModel();
    // createModel, called just above, must come first: it fills mQuestionInfoList, which the table
    // and renderers read, and it reads the purpose from TopPanel.getInstance(), which must not be
    // null at that point.
    mTable = new QuestionInfoTable(this);
    mTable.setSorter(sorter);

    // One renderer instance serves both String and Integer columns; it right-aligns Integers and
    // shades rows that are not directly in the set.
    QuestionSetTableCellRenderer defaultCellRenderer = new QuestionSetTableCellRenderer();
    mTable.setDefaultRenderer(String.class, defaultCellRenderer);
    mTable.setDefaultRenderer(Integer.class, defaultCellRenderer);
    BooleanRenderer booleanRenderer = new BooleanRenderer();
    mTable.setDefaultRenderer(Boolean.class, booleanRenderer);

    // Runs after setSorter because it sizes the columns of the column model built for the new
    // sorter.
    setColumnSizes();

    JScrollPane scroll = new JScrollPane(mTable);

    setLayout(new BorderLayout());
    add(scroll, BorderLayout.CENTER);

    //
    // New question field
    //
    mNewQuestionField.addActionListener(new ActionListener() {
      // Pressing Enter in the field adds the question even while the Add button is disabled;
      // addNewQuestion itself ignores blank text.
      public void actionPerformed(ActionEvent e) {
        addNewQuestion();
      }
    } );

    Document nameDoc = mNewQuestionField.getDocument();
    nameDoc.addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent pEvent) { }
      public void insertUpdate(DocumentEvent pEvent) {
        // The Add button follows whether the trimmed text is non-empty on every insert and remove;
        // attribute changes are ignored.
        if (pEvent.getDocument().equals(mNewQuestionField.getDocument()))
          questionFieldChanged();
      }
      public void removeUpdate(DocumentEvent pEvent) {
        if (pEvent.getDocument().equals(mNewQuestionField.getDocument()))
          questionFieldChanged();
      }
    } );

    //
    // Buttons
    //
    Insets buttonMargin = new Insets(0, 2, 0, 2);

    // Starts disabled because the field starts empty; questionFieldChanged enables it once text is
    // typed.
    mAddButton.setEnabled(false);
    mAddButton.setToolTipText("Add the new question to the Question Set");
    mAddButton.setMargin(buttonMargin);
    mAddButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addNewQuestion();
      } // actionPerformed()
    } // ActionListener()
    );

    mDeleteButton.setToolTipText("Delete the selected questions");
    mDeleteButton.setMargin(buttonMargin);
    mDeleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteSelection();
      } // actionPerformed()
    } // ActionListener()
    );

    // Without rules the Match button gets no listener, and the layout below never adds it.
    if (Wizard.sRulesEnabled) {
      mMatchButton.setToolTipText("Match the selected questions to all rules");
      mMatchButton.setMargin(buttonMargin);
      mMatchButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          matchSelection();
        } // actionPerformed()
      } // ActionListener()
      );
    } // if Rules enabled...

    mTestButton.setToolTipText("Test the selected questions");
    mTestButton.setMargin(buttonMargin);
    mTestButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Test and Grade are disabled before the task starts so a second test cannot be queued
        // while one runs; testSelection calls resetActions at its end, which sets them again from
        // the selection.
        mTestButton.setEnabled(false);
        mGradeButton.setEnabled(false);
        // The work runs inside a ThreadTask started by go(), and any exception from testSelection
        // is passed to Kit.handleProgramException instead of propagating.
        ThreadTask task = new ThreadTask() {
          public void task() throws Exception {
            try {
              testSelection();
            } catch (Exception ex) {
              Kit.handleProgramException(ex);
            } // catch
          } // task()
        }; // task()
        task.go();
      } // actionPerformed()
    } // ActionListener()
    );

    mGradeButton.setToolTipText("Display grading window for the selected questions");
    mGradeButton.setMargin(buttonMargin);
    mGradeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Unlike Test, Grade disables no button before its task runs.
        ThreadTask task = new ThreadTask() {
          public void task() throws Exception {
            try {
              gradeSelection();
            } catch (Exception ex) {
              Kit.handleProgramException(ex);
            } // catch
          } // task()
        }; // task()
        task.go();
      } // actionPerformed()
    } // ActionListener()
    );

    mAnalyzeButton.setToolTipText("Analyze question processing using Test Drive");
    mAnalyzeButton.setMargin(buttonMargin);
    mAnalyzeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // analyzeQuestion disables and re-enables the Analyze button itself, and is synchronized
        // so overlapping tasks run it one at a time.
        ThreadTask task = new ThreadTask() {
          public void task() throws Exception {
            try {
              analyzeQuestion();
            } catch (Exception ex) {
              Kit.handleProgramException(ex);
            } // catch
          } // task()
        }; // task()
        task.go();
      } // actionPerformed()
    } // ActionListener()
    );

    //
    // Test profile combo box
    //
    setTestProfiles();

    // The listener is added after setTestProfiles has filled the box, so the initial fill cannot
    // overwrite the stored preference; later calls to setTestProfiles do trigger it while
    // refilling, so the stored name ends up being whichever profile is left selected.
    mTestProfileComboBox.setToolTipText("Test Profile to use when Testing");
    mTestProfileComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TestProfile testProfile = (TestProfile) mTestProfileComboBox.getSelectedItem();
        if (testProfile != null) {
          // Stores the profile name, which setTestProfiles matches against on the next load.
          mPrefs.put("CWBTestProfile", testProfile.getName());
        } // if testProfile != null, then ...
      } // actionPerformed()
    } // ActionListener()
    );


    //
    // Layout components
    //
    JPanel actionPanel = new JPanel();
    
    JLabel newQuestionLabel = new JLabel("New Question:");

    // A single-row GridBagLayout: gridx is advanced for each component and one constraints object
    // is reused, so anchor and insets carry over from the previous component unless reset.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    actionPanel.setLayout(gridbag);
    
    constraints.insets = new Insets(0, 5, 0, 5);
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST;
    gridbag.setConstraints(newQuestionLabel, constraints);
    actionPanel.add(newQuestionLabel);
    
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridx++;
    constraints.gridy = 0;
    // The question field is the only component with non-zero weightx, so it takes all spare width
    // of the row.
    constraints.weightx = 5.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(mNewQuestionField, constraints);
    actionPanel.add(mNewQuestionField);
    
    // A 10-pixel right inset separates Add from Delete; Delete resets the insets to zero and every
    // later component inherits that.
    constraints.insets = new Insets(0, 0, 0, 10);
    constraints.gridwidth = 1;
    constraints.gridx++;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(mAddButton, constraints);
    actionPanel.add(mAddButton);
    
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridx++;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(mDeleteButton, constraints);
    actionPanel.add(mDeleteButton);

    if (Wizard.sRulesEnabled) {
      constraints.gridwidth = 1;
      constraints.gridx++;
      constraints.gridy = 0;
      constraints.weightx = 0.0;
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(mMatchButton, constraints);
      actionPanel.add(mMatchButton);
    } // if Rules enabled...

    constraints.gridwidth = 1;
    constraints.gridx++;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(mTestProfileComboBox, constraints);
    actionPanel.add(mTestProfileComboBox);
    
    constraints.gridwidth = 1;
    constraints.gridx++;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(mTestButton, constraints);
    actionPanel.add(mTestButton);

    constraints.gridwidth = 1;
    constraints.gridx++;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(mGradeButton, constraints);
    actionPanel.add(mGradeButton);
    
    constraints.gridwidth = 1;
    constraints.gridx++;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(mAnalyzeButton, constraints);
    actionPanel.add(mAnalyzeButton);
    
    add(actionPanel, BorderLayout.SOUTH);
    
    // Selecting the first row lets the buttons start enabled when the set has questions;
    // resetActions then sets each button from that selection.
    if (mTable.getRowCount() > 0) {
      mTable.setRowSelectionInterval(0, 0);
    } // if table has rows, then have the first row selected
    
    resetActions();
  } // QuestionTablePanel()
  
  private void questionFieldChanged() {
    String question = mNewQuestionField.getText().trim();
    
    mAddButton.setEnabled(question.length() > 0);
  } // questionFieldChanged()

  public Object[] getColumnNames() {
    return sColumnNames;
  }
  
  private void setColumnSizes() {
    // The header row count is computed once from all names, so every column header gets the same
    // height.
    int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNames);
    MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);

    TableColumnModel columnModel = mTable.getColumnModel();
    TableColumn column = null;
    int columnCount = columnModel.getColumnCount();
	
    for (int i = 0; i < columnCount; i++) {
      column = columnModel.getColumn(i);

      if (i == QUESTION_COLUMN) {
        // Only a preferred width is set here, so the Question column and Answer Grades, with its
        // 50 to 200 range, are the only ones that change width when the table is resized.
        column.setPreferredWidth(500);
      } else if (i == TEST_DATE_COLUMN) {
        // Equal min and max widths fix the column's width.
        column.setMinWidth(112);
        column.setMaxWidth(112);
      } else if (i == TESTS_COLUMN) {
        column.setMinWidth(38);
        column.setMaxWidth(38);
      } else if (i == RESPONSE_TIME_COLUMN) {
        column.setMinWidth(60);
        column.setMaxWidth(60);
      } else if (i == PASSED_COLUMN) {
        column.setMinWidth(45);
        column.setMaxWidth(45);
      } else if (i == GRADES_COLUMN) {
        column.setMinWidth(50);
        column.setPreferredWidth(72);
        column.setMaxWidth(200);
        
        column.setCellRenderer(new GradesTableCellRenderer(10));
      } else if (i == GOOD_COLUMN || i == OK_COLUMN || i == BAD_COLUMN) {
        column.setMinWidth(38);
        column.setMaxWidth(38);
      } else if (i == UNGRADED_COLUMN) {
        column.setMinWidth(62);
        column.setMaxWidth(62);
      } else if (i == NO_CONTENT_COLUMN) {
        column.setMinWidth(50);
        column.setMaxWidth(50);
      } else if (i == RULES_COLUMN) {
        if (Wizard.sRulesEnabled) {
          column.setMinWidth(55);
          column.setMaxWidth(55);
        } else {
          // With rules disabled the rule-count column stays in the model but is squeezed to zero
          // width, which hides it.
          column.setMinWidth(0);
          column.setMaxWidth(0);
        }
      } else {
        // Fallback for a column index beyond RULES_COLUMN; with the current twelve names no column
        // reaches it.
        column.setMinWidth(55);
        column.setMaxWidth(55);
      } // if ...

      column.setHeaderRenderer(headerCellRenderer);
    } // for i
  } // setColumnSizes()

  public void setTestProfiles() {
    try {
      // The box is emptied first so repeated calls do not duplicate profiles.
      mTestProfileComboBox.removeAllItems();
      ArrayList tpList = DBKit.getAllTestProfiles();
      if (tpList != null) {
        // Preferred profile name, falling back to Default; if no profile has that name, the first
        // profile added stays selected, since adding to an empty JComboBox selects that item.
        String preferredProfile = mPrefs.get("CWBTestProfile", "Default");
        TestProfile selectProfile = null;

        Iterator i = tpList.iterator();
        while (i.hasNext()) {
          TestProfile testProfile = (TestProfile) i.next();
        
          // With duplicate names the last matching profile is the one selected.
          if (testProfile.getName().equals(preferredProfile))
            selectProfile = testProfile;
          mTestProfileComboBox.addItem(testProfile);
          
        } // while ...

        if (selectProfile != null) {
          mTestProfileComboBox.setSelectedItem(selectProfile);
        }  // if selectProfile != null, then select it...

      } // if tpList != null, then ...
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    } // catch
  } // setTestProfiles()

  /**
   * Returns the question texts of the selected rows in selection order, an empty array when
   * nothing is selected, and null only when the table has not been created.
   */
  public String[] getSelectedQuestions() {
    String selectedQuestions[] = null;

    if (mTable != null) {
      TableSorter sorter = (TableSorter) mTable.getModel();

      int [] selectedRows = mTable.getSelectedRows();
      int rowCount = selectedRows.length;

      selectedQuestions = new String[rowCount];

      for (int i = 0; i < rowCount; i++) {
        int selectedRow = selectedRows[i];
        // View row to model row: after sorting, view row 0 may be model row 5, and
        // mQuestionInfoList is in model order.
        int modelIndex = sorter.getModelIndex(selectedRow);

        QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
        selectedQuestions[i] = questionInfo.getQuestion();
      } // for i
    } // if ...

    return selectedQuestions;
  } // getSelectedQuestions()

  /**
   * Indexes mQuestionInfoList by model index; a negative index gives null, while an index past the
   * end throws from List.get.
   */
  public QuestionInfo getQuestionInfo(int pIndex) {
    QuestionInfo questionInfo = null;

    if ((mQuestionInfoList != null) && (pIndex >= 0)) {
      questionInfo = (QuestionInfo) mQuestionInfoList.get(pIndex);
    } // if ...

    return questionInfo;
  } // getQuestionInfo()

  public void setNode(CWBTreeNode pNode) {
    // Compared by reference, so reloading the same node object keeps the current selection.
    boolean newNode = mNode != pNode;

    mNode = pNode;
    if (mTable != null) {
      int selectedRow = mTable.getSelectedRow();
      TableSorter oldSorter = (TableSorter) mTable.getModel();
      TableSorter newSorter = createModel();
      // Carries the previous sort column and direction to the new sorter so a reload does not
      // reset the user's sort.
      newSorter.sortByColumn(oldSorter.getLastSortedColumn(), oldSorter.getAscending());
      mTable.setSorter(newSorter);
      setColumnSizes();
      if (!newNode && selectedRow >= 0) {
        int rowCount = mTable.getRowCount();
        if (rowCount > 0) {
          // Clamps the old selection to the new size. Example: row 7 was selected and deletions
          // leave 5 rows, so row 4 is selected.
          if (selectedRow >= rowCount) {
            selectedRow = rowCount - 1;
          } // if selectedRow >= rowCount, then ...

          mTable.setRowSelectionInterval(selectedRow, selectedRow);
        } // if there are rows in the table, then ...
      } // if selectedRow >= 0, then ...
    } // if mTable != null, then ...
    
    // On a node change, or when no row ends up selected, the question detail panel is cleared so
    // it does not show a question from the old set.
    if (newNode || mTable.getSelectedRow() < 0) {
      QuestionPanel questionPanel = QuestionPanel.getInstance();
      if (questionPanel != null) {
        questionPanel.setQuestion(null);
      } // if questionPanel != null, then ...,
    } // if newNode...
    
    resetActions();
  } // setNode()
  
  public TableSorter createModel() {
    // Reloads only when a node is set; if either lookup throws, the error is reported and the rows
    // are built from whatever list and IDs were last loaded.
    if (mNode != null) {
      try {
        int questionSetID = mNode.getID();
        mQuestionInfoList = RunTest.retrieveQuestions(questionSetID);

        mQuestionIDs = DBKit.getQuestionSetQuestionIDs(questionSetID, false);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      } // catch
    } // if ...
    
    // The purpose selected in TopPanel chooses which scores fill the Passed, Answer Grades and
    // count columns.
    String purpose = TopPanel.getInstance().getSelectedPurpose();
    int questionCount = mQuestionInfoList.size();
    Object[][] data = new Object[questionCount][sColumnNames.length];
    
    for (int i = 0; i < questionCount; i++) {
      QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(i);

      // Read as pairs: entries 0 to 3 are the top counts and 4 to 7 the totals for Good, Ok, Bad
      // and Ungraded. Example: counts {3,1,0,2,5,2,1,4} gives Good 3 / 5, Ok 1 / 2, Bad 0 / 1 and
      // Ungraded 2 / 4.
      int counts[] = questionInfo.getScoreCounts(purpose);

      // Element order must match the column constants, since setNoContentForQuestion and the
      // renderers address cells by those indexes.
      Object[] row = new Object[] {
        " " + questionInfo.getQuestion(),
        " " + questionInfo.getLastTestDate(),
        new Integer(questionInfo.getResponseCount()),
        new Integer(questionInfo.getLastResponseTime()),
        questionInfo.getPassed(purpose),
        questionInfo.getGrades(purpose),
        String.valueOf(counts[0]) + " / " + String.valueOf(counts[4]),
        String.valueOf(counts[1]) + " / " + String.valueOf(counts[5]),
        String.valueOf(counts[2]) + " / " + String.valueOf(counts[6]),
        String.valueOf(counts[3]) + " / " + String.valueOf(counts[7]),
        questionInfo.getNoContent(),
        new Integer(questionInfo.getRuleCount())
      };
      
      data[i] = row;
    } // for i
    
    DefaultTableModel model = new DefaultTableModel(data, sColumnNames);
    TableSorter sorter = new TableSorter(model);
    sorter.setImmutable(true);
    
    return sorter;
  } // createModel()

  /**
   * Must run after every selection change or reload; when rows are selected it reads
   * mNode.getID(), so mNode must be set.
   */
  public void resetActions() {
    int [] selectedRows = mTable.getSelectedRows();

    if (selectedRows != null && selectedRows.length > 0) {
      int questionSetID = mNode.getID();

      // Delete can only work if at least one selected question is in this question set
      mDeleteButton.setEnabled(areAnySelectedQuestionsInQuestionSet(selectedRows));

      // Rules enabled on all selections
      mMatchButton.setEnabled(true);

      // Testing is available on all selections
      mTestButton.setEnabled(true);

      // Grading is available on all selections
      mGradeButton.setEnabled(true);

      // Analyze can look at only one question
      mAnalyzeButton.setEnabled(selectedRows.length == 1);
    } else {
      // No selections...
      // Delete can only work if at least one selected question is in this question set
      mDeleteButton.setEnabled(false);

      // Rules disabled with no selection
      mMatchButton.setEnabled(false);

      // Unable to test with no selection(s)
      mTestButton.setEnabled(false);

      // Grading is not available with no selection(s)
      mGradeButton.setEnabled(false);

      // Analyze can look at only one and needs at least one selection
      mAnalyzeButton.setEnabled(false);
    } // if ...
  } // resetActions()
  
  /**
   * Stops at the first selected row whose question is directly in this set; a selection made only
   * of rows outside the set leaves Delete disabled.
   */
  private boolean areAnySelectedQuestionsInQuestionSet(int[] pSelectedRows) {
    TableSorter sorter = (TableSorter) mTable.getModel();

    int rowCount = pSelectedRows.length;
    for (int row = 0; row < rowCount; row++) {
      int modelIndex = sorter.getModelIndex(pSelectedRows[row]);
      QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
      int questionID = questionInfo.getID();

      if (isQuestionInSelectedSet(questionID)) {
        return true;
      } // if the displayed question is in the Selected Question Set, then return true
    } // for row

    return false;
  } // areAnySelectedQuestionsInQuestionSet()

  private void addNewQuestion() {
    if (mNode != null) {
      String question = mNewQuestionField.getText();
      question = question.trim();
      if (!question.equals("")) {
        int questionLength = question.length();
        // 900 characters is the limit enforced here; substring(0, 40) cannot fail because any text
        // reaching it is longer than 900.
        if (questionLength > 900) {
          int option = JOptionPane.showOptionDialog(Wizard.getInstance(),
                                                    "The question exceeds the maximum question length (900) and will be ignored.\nQuestion: " + 
                                                    question.substring(0, 40) + "...",
                                                    "Question Is Too Long",
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.QUESTION_MESSAGE,
                                                    WizardKit.warningIcon(),
                                                    new String[] { "Cancel", "Edit" },
                                                    "Edit");
          // Option 0 is Cancel, which discards the text; Edit (1) or closing the dialog (-1) keeps
          // the text so it can be shortened. In every case nothing is added.
          if (option == 0) {
            mNewQuestionField.setText("");
            mAddButton.setEnabled(false);
          } // if Cancel selected, then clear out the new question field...

          return;
        } // if ...
        
        // A negative ID means the text is not stored yet, so a new ID is allocated and the
        // question inserted; an existing question is reused and only linked to the set.
        int questionID = DBKit.getIdForQuestion(question);
        if (questionID < 0) {
          // Get the next available question id
          questionID = DBKit.getNextQuestionID();

          // If valid, add it to the database
          if (questionID > 0) {
            // Add the question to the database
            DBKit.addQuestion(questionID, question);
          } // if question id > 0, then ...
        } // if ...

        // If allocation gave no positive ID nothing is linked, yet the field is still cleared and
        // the table reloaded below.
        if (questionID > 0) {
          // Add the question to this question set
          int questionSetID = mNode.getID();
          // A false result is treated as the question already being in this set.
          if (!DBKit.addQuestionToSet(questionID, questionSetID)) {
            JOptionPane.showMessageDialog(this,
                                          "The Question already exists in the Question Set.  Add ignored!",
                                          "Add Question To Question Set",
                                          JOptionPane.WARNING_MESSAGE);            
          } // if question does not exist in the question set, then display warning
        } // if question ID > 0, then ...

        mNewQuestionField.setText("");
        mAddButton.setEnabled(false);

        // Update the tree node to reflect any update in status...
        TopPanel.getInstance().getTreePanel().getTree().updateNodeLabel(mNode);

        // Reload the table
        setNode(mNode);
      } // if ...
    } // if ...
  } // addNewQuestion()
  
  /**
   * Linear scan of mQuestionIDs; the renderers call it once each time they paint a new row.
   */
  private boolean isQuestionInSelectedSet(int pQuestionID) {
    int questionCount = mQuestionIDs.length;
    for (int i = 0; i < questionCount; i++) {
      if (mQuestionIDs[i] == pQuestionID) {
        return true;
      } // if ...
    } // for i...

    return false;
  } // isQuestionInSelectedSet()

  private void deleteSelection() {
    TableSorter sorter = (TableSorter) mTable.getModel();

    // All selected rows are resolved against the current list before the reload at the end, so
    // removing earlier rows does not shift later ones.
    int [] selectedRows = mTable.getSelectedRows();
    int rowCount = selectedRows.length;

    int questionSetID = mNode.getID();

    for (int i = 0; i < rowCount; i++) {
      int selectedRow = selectedRows[i];
      int modelIndex = sorter.getModelIndex(selectedRow);

      QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
      int questionID = questionInfo.getID();

      // Only direct members are removed; each selected question outside this set gets its own
      // warning dialog and is left alone.
      if (isQuestionInSelectedSet(questionID)) {
        DBKit.deleteQuestionFromQuestionSet(questionID, questionSetID);
      } else {
        JOptionPane.showMessageDialog(this,
                                      "The Question '" + questionInfo.getQuestion() + "'" +
                                      " is contained in a child Question Set.  Delete ignored!",
                                      "Delete Question from Question Set",
                                      JOptionPane.WARNING_MESSAGE);
      } // if seclected question is in the question set, then delete it...
    } // for i
    
    // Update the tree node to reflect any update in status
    TopPanel.getInstance().getTreePanel().getTree().updateNodeLabel(mNode);

    // Reload the table
    setNode(mNode);
  } // deleteSelection()

  /**
   * Runs on the calling thread, which is the event thread when called from the Match button, with
   * a wait cursor for its duration; the reload afterwards rebuilds the rows, rule counts included,
   * from the database.
   */
  private void matchSelection() {
    Wizard.getInstance().getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    TableSorter sorter = (TableSorter) mTable.getModel();

    int [] selectedRows = mTable.getSelectedRows();
    int rowCount = selectedRows.length;

    for (int i = 0; i < rowCount; i++) {
      int selectedRow = selectedRows[i];
      int modelIndex = sorter.getModelIndex(selectedRow);

      QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
      questionInfo.matchQuestionToAllRules();
    } // for i
    
    setNode(mNode);

    Wizard.getInstance().getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));    
  } // matchSelection()

  public void selectAll() {
    if ((mTable != null) && (mTestButton != null))
      mTable.selectAll();
  } // selectAll()

  /**
   * Switches to pNode first when it differs or the panel is hidden, then selects every row and
   * clicks Test, so the run goes through the same ThreadTask path as a user click; doClick has no
   * effect while the button is disabled.
   */
  public void testAll(CWBTreeNode pNode) {
    if (pNode != mNode || !isVisible())
      setNode(pNode);

    if ((mTable != null) && (mTestButton != null)) {
      mTable.selectAll();
      mTestButton.doClick();
    } // if ...
  } // testAll()

  /**
   * Creates a run record, answers each selected question with the chosen profile, stamps the run's
   * end time, then reloads this panel and the panels that show its results.
   */
  public void testSelection() throws Exception {
    mTestButton.setEnabled(false);
    Wizard.getInstance().getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    TableSorter sorter = (TableSorter) mTable.getModel();

    int [] selectedRows = mTable.getSelectedRows();
    int rowCount = selectedRows.length;
    if (rowCount > 0) {
      ProgressPanel progressPanel = Wizard.getInstance().getProgressPanel();
      JProgressBar progressBar = progressPanel.getProgressBar();

      progressPanel.setStatus("Setting up for test...");

      progressBar.setMinimum(0);
      // The bar runs from 0 to the number of selected rows; it is set to i after question i is
      // answered and to rowCount at the end. Example: 4 rows show 0, 1, 2, 3 and then 4.
      progressBar.setMaximum(rowCount);
      progressBar.setStringPainted(true);

      TestProfile testProfile = (TestProfile) mTestProfileComboBox.getSelectedItem();
      if (testProfile != null) {
        // A profile that uses the user's dictionary cannot run while dictionary conflicts exist,
        // and the method returns before any run is created.
        if (testProfile.useUsersDictionary() && ConflictFrame.conflictsExist()) {
          JOptionPane.showMessageDialog(this,
                                        Resources.get("CANT_TEST_WITH_CONFLICTS_MSG"),
                                        Resources.get("CANT_TEST_WITH_CONFLICTS_TITLE"),
                                        JOptionPane.WARNING_MESSAGE);
          resetActions();

          return;
        } // if conflicts exist and dictionary being used, then ...

        try {
          // Setup must come before the run and its answers; the finally block undoes it through
          // restoreContextUser even when answering throws.
          RunTest.setupForTest(testProfile);

          int runID = RunTest.addRun(mNode.getID(), testProfile.getProfileID(), "Selected Questions");
          
          // Loop through the selected questions and answer each one...
          progressPanel.setStatus("Answering questions...");
          for (int i = 0; i < rowCount; i++) {
            int selectedRow = selectedRows[i];
            int modelIndex = sorter.getModelIndex(selectedRow);

            QuestionInfo question = (QuestionInfo) mQuestionInfoList.get(modelIndex);

            RunTest.answerQuestion(runID, testProfile, question);

            Execution.context().rundown();
            
            progressBar.setValue(i);
          } // for i...
          
          progressBar.setValue(rowCount);

          // The end time is written only when every question was answered without an exception.
          Timestamp endTime = new Timestamp((new Date()).getTime());
          DBKit.setEndTimeForRun(endTime, runID);

        } finally {
          RunTest.restoreContextUser(testProfile);
        } // finally

        // Refresh table
        refresh();

        // Reset the Passed button after question updates...
        QuestionPanel questionPanel = QuestionPanel.getInstance();
        if (questionPanel != null) {
          questionPanel.setQuestion(questionPanel.getQuestion());
        } // if questionPanel != null, then ...,

        // Refresh the test runs table while open...
        if (TopPanel.getInstance().isTestRunsTabVisible()) {
          TestRunsPanel.getInstance().getTestRunTablePanel().setNode(mNode);
        } // if ...
      } // if testProfile != null, then ...

      // Reload the purpose combo-box after test run(s)...
      TopPanel.getInstance().reloadPurposeComboBox();

      progressPanel.clear();      
    } // if rowCount > 0, then ...

    // Sets Test and Grade again from the current selection after the button listener disabled
    // them.
    resetActions();          
    Wizard.getInstance().getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  } // testSelection()

  //
  //Grade the selected questions...
  //
  private void gradeSelection() {
    // Only selected questions with a response ID above zero are sent to grading.
    int [] selectedRows = mTable.getSelectedRows();
    int rowCount = selectedRows.length;
    if (rowCount > 0) {
      TableSorter sorter = (TableSorter) mTable.getModel();

      int responseCount = 0;
      int[] questionIDs = new int[rowCount];
      int[] responseIDs = new int[rowCount];

      for (int i = 0; i < rowCount; i++) {
        int selectedRow = selectedRows[i];
        int modelIndex = sorter.getModelIndex(selectedRow);

        QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
        int responseID = questionInfo.getResponseID();
        if (responseID > 0) {
          questionIDs[responseCount] = questionInfo.getID();
          responseIDs[responseCount] = questionInfo.getResponseID();

          responseCount++;
        } // if ...
      } // for i

      // Compacts the arrays when some selected rows had no response. Example: 5 rows selected and
      // 3 with responses gives arrays of length 3, holding those three in selection order.
      if (rowCount > responseCount) {
        int goodQuestionIDs[] = new int[responseCount];
        int goodResponseIDs[] = new int[responseCount];

        for (int i = 0; i < responseCount; i++) {
          goodQuestionIDs[i] = questionIDs[i];
          goodResponseIDs[i] = responseIDs[i];
        } // for i

        questionIDs = goodQuestionIDs;
        responseIDs = goodResponseIDs;
      } // if fewer responses exist than selected questions, then eliminate those without responses...

      int questionSetID = mNode.getID();
      
      // Grade the responses from the last test run for this question set
      int runID = DBKit.getLastRunIdForQuestionSet(questionSetID);

      // A single run ID, the last run of this set, is passed along with the question and response
      // ID arrays, which stay aligned index by index.
      GradingFrame.createFrame(new int[] { runID }, questionIDs, responseIDs);
    } // if rowCount > 0, then ...
  } // gradeSelection()

  // 
  // Run Test Drive using the question selected...
  //
  private synchronized void analyzeQuestion() {
    // Disabled for the duration and enabled again at the end whatever the outcome; synchronized so
    // two Analyze tasks cannot run this at once.
    mAnalyzeButton.setEnabled(false);

    // getSelectedRow gives the first selected row, so only one question is analyzed.
    int selectedRow = mTable.getSelectedRow();
    if (selectedRow >= 0) {
      Wizard.getInstance().getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      TableSorter sorter = (TableSorter) mTable.getModel();

      int modelIndex = sorter.getModelIndex(selectedRow);
      QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
      String question = questionInfo.getQuestion();

      TestDrive testDrive = TestDrive.getInstance();
      // The Test Drive frame is created on first use; if creation fails or throws, testDrive stays
      // null and nothing is shown.
      if (testDrive == null) {
        try {
          if (TestDrive.createFrame()) {
            testDrive = TestDrive.getInstance();
          } // if container in place, then ...
        } catch (Exception ex) { }
      } // if testDrive == null, then ...

      if (testDrive != null && testDrive.isAvailable()) {
        TestProfile testProfile = (TestProfile) mTestProfileComboBox.getSelectedItem();

        if (!testDrive.askQuestion(testProfile, question)) {
          JOptionPane.showMessageDialog(this,
                                        "Test Drive is busy -- request ignored!",
                                        "Analyze Selected Question",
                                        JOptionPane.WARNING_MESSAGE);
        } // if ...

        // Keep only the maximized bits, clearing the iconified state
        int windowState = testDrive.getExtendedState();
        // ICONIFIED is 1, MAXIMIZED_HORIZ 2, MAXIMIZED_VERT 4 and MAXIMIZED_BOTH 6, so the mask is
        // 6. Example: a state of 7, iconified and maximized, becomes 6 and the frame comes back
        // maximized.
        int deiconifyMask = Frame.MAXIMIZED_BOTH | Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT;
        windowState &= deiconifyMask;
        testDrive.setExtendedState(windowState);
        testDrive.toFront();
      } // if ...

      Wizard.getInstance().getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } // if selectedRow >= 0, then ...

    mAnalyzeButton.setEnabled(true);
  } // analyzeQuestion()

  /**
   * Reloads from the database through setNode with the same node, so the sort and selected row are
   * kept.
   */
  public void refresh() {
    setNode(mNode);
  } // refresh()
  
  /**
   * Updates one question's No Content flag both in mQuestionInfoList and in its displayed cell
   * without a database reload; only the first question with that ID is changed.
   */
  public void setNoContentForQuestion(int pQuestionID, boolean pNoContent) {
    if (mQuestionInfoList != null) {
      // Counts positions alongside the iterator; that position is the model index, which
      // getTableRow maps to the view row under the current sort.
      int modelIndex = 0;
      Iterator i = mQuestionInfoList.iterator();
      while (i.hasNext()) {
        QuestionInfo questionInfo = (QuestionInfo) i.next();
        if (questionInfo.getID() == pQuestionID) {
          questionInfo.setNoContent(pNoContent);

          // Update the displayed table...
          TableSorter sorterModel = (TableSorter) mTable.getModel();
          int tableRow = sorterModel.getTableRow(modelIndex);
          sorterModel.setValueAt(pNoContent, tableRow, NO_CONTENT_COLUMN);
          // Notifies the table so the cell is repainted with the new value.
          sorterModel.fireTableCellUpdated(tableRow, NO_CONTENT_COLUMN);
          
          break;
        } // if ...

        modelIndex++;
      } // while ...
    } // if ...

  } // setNoContentForQuestion()

  /**
   * Linear search over the loaded questions; false when the ID is not among them.
   */
  public boolean isQuestionDisplayed(int pQuestionID) {
    boolean questionIsDisplayed = false;
    
    if (mQuestionInfoList != null) {
      Iterator i = mQuestionInfoList.iterator();
      while (i.hasNext()) {
        QuestionInfo questionInfo = (QuestionInfo) i.next();
        if (questionInfo.getID() == pQuestionID) {
          questionIsDisplayed = true;
          break;
        } // if ...
      } // while ...
    } // if ...

    return questionIsDisplayed;
  } // isQuestionDisplayed()

  /**
   * Paints text and number cells: numbers right-aligned, and unselected rows white when their
   * question is directly in this set and light grey otherwise.
   */
  class QuestionSetTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 8100L;
    
    /**
     * Caches the set-membership result for the last row painted, since a row's cells are usually
     * painted one after another; -1 forces a lookup on the first call.
     */
    private int mLastRow = -1;
    private boolean mInSelectedSet = false;
    private Color mChildColor = new Color(220, 220, 220);

    public QuestionSetTableCellRenderer() {
      super();
    } // QuestionSetTableCellRenderer()

    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,
                                                   boolean pHasFocus, int pRow, int pColumn) {
      Component renderer = super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);

      setHorizontalAlignment(pValue instanceof Integer ? RIGHT : LEFT);
      
      // Selected cells keep the selection colors set by the superclass call above.
      if (!pIsSelected) {
        if (pRow != mLastRow) {
          TableSorter sorter = (TableSorter) mTable.getModel();
          int modelIndex = sorter.getModelIndex(pRow);
          QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
          int questionID = questionInfo.getID();
          mInSelectedSet = isQuestionInSelectedSet(questionID);

          mLastRow = pRow;
        } // if ...

        setBackground(mInSelectedSet ? Color.white : mChildColor);
      } // if ...

      return renderer;
    } // getTableCellRendererComponent()

  } // class QuestionSetTableCellRenderer...

  /**
   * Renders Boolean cells as a check mark: the checkbox itself when the cell is editable,
   * otherwise a new centered JLabel carrying a check icon.
   */
  class BooleanRenderer extends JCheckBox implements TableCellRenderer {
    private static final long serialVersionUID = 8100L;

    /**
     * Same per-row membership cache as the text renderer, kept separately for this renderer.
     */
    private int mLastRow = -1;
    private boolean mInSelectedSet = false;
    private Color mChildColor = new Color(220, 220, 220);
    private ImageIcon mBlackCheckIcon = GUIKit.icon("BLACK_CHECK");
    private ImageIcon mWhiteCheckIcon = GUIKit.icon("WHITE_CHECK");

    public BooleanRenderer() {
      setHorizontalAlignment(JLabel.CENTER);
    } // BooleanRenderer()

    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,
                                                   boolean pHasFocus, int pRow, int pColumn) {
      Component comp;
      ImageIcon checkIcon;
      
      boolean isEditable = pTable.isCellEditable(pRow, pColumn);
      if (isEditable) {
        comp = this;
      } else {
        // A new label per call, made opaque so the row background color shows.
        JLabel label = new JLabel();
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setOpaque(true);
        comp = label;
      } // if check box is editable...

      if (pIsSelected) {
        comp.setForeground(pTable.getSelectionForeground());
        comp.setBackground(pTable.getSelectionBackground());
        
        // White check on the selection background, black check on normal rows.
        checkIcon = mWhiteCheckIcon;
      } else {
        if (pRow != mLastRow) {
          TableSorter sorter = (TableSorter) mTable.getModel();
          int modelIndex = sorter.getModelIndex(pRow);
          QuestionInfo questionInfo = (QuestionInfo) mQuestionInfoList.get(modelIndex);
          int questionID = questionInfo.getID();
          mInSelectedSet = isQuestionInSelectedSet(questionID);

          mLastRow = pRow;
        } // if ...
        
        comp.setForeground(pTable.getForeground());
        comp.setBackground(mInSelectedSet ? Color.white : mChildColor);
          
        checkIcon = mBlackCheckIcon;
      } // if ...
      
      // Any value that is not a Boolean, null included, shows as unchecked.
      boolean isChecked = pValue instanceof Boolean ? (Boolean) pValue : Boolean.FALSE;
      if (isEditable) {
        setSelected(isChecked);        
      } else {
        ((JLabel) comp).setIcon(isChecked ? checkIcon : null);

      } // if value is true...      

      return comp;
    } // getTableCellRendererComponent()
    
  } // class BooleanRenderer

}
