/*
 * Shows the test runs for the current tree node in a sortable table and lets the user annotate,
 * delete, grade or compare the selected runs. createModel loads the runs through retrieveTestRuns
 * into mTestRunInfoList, builds one row per run using scoring settings from TopPanel, and wraps a
 * DefaultTableModel in a TableSorter. Every action maps a view row back through the sorter's
 * getModelIndex into mTestRunInfoList, so list order must match model row order. setNode rebuilds
 * the model and reapplies the previous sort, and resetActions keeps the buttons and note field in
 * step with the selection. The constructor publishes itself through a static so other panels can
 * reach the latest instance.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.ThreadTask;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TestRunTablePanel extends JPanel {
    /**
     * Holds the most recently constructed panel; getInstance returns null until the first
     * construction.
     */
    private static TestRunTablePanel sTestRunTablePanel = null;

    public static TestRunTablePanel getInstance() {
        return sTestRunTablePanel;
    }

    /**
     * Column indexes must match positions in sColumnNames and in the rows built by getTestRunData;
     * setColumnSizes compares against them.
     */
    public static final int RUN_ID_COLUMN = 0;
    public static final int PROFILE_COLUMN = 1;
    public static final int START_DATE_COLUMN = 2;
    public static final int END_DATE_COLUMN = 3;
    public static final int ELAPSED_TIME_COLUMN = 4;
    public static final int QUESTION_COUNT_COLUMN = 5;
    public static final int AVG_RESPONSE_TIME_COLUMN = 6;
    public static final int PASS_PCT_COLUMN = 7;
    public static final int GOOD_PCT_COLUMN = 8;
    public static final int OK_PCT_COLUMN = 9;
    public static final int BAD_PCT_COLUMN = 10;
    public static final int UNGRADED_PCT_COLUMN = 11;
    /**
     * Header labels, also used as the DefaultTableModel column identifiers; the same array goes to
     * getLineCountForHeaders so the shared header renderer is built with a header row count.
     */
    private static final String[] sColumnNames =
            {
                    "Run ID",
                    "Profile|Name",
                    "Start Time",
                    "End Time",
                    "Elapsed|Time|(ms)",
                    "Question|Count",
                    "Average|Response|Time|(ms)",
                    "Passed|(%)",
                    "Good|(%)",
                    "Ok|(%)",
                    "Bad|(%)",
                    "Ungraded|(%)"
            };

    /**
     * Raw list of TestRunInfo objects; entry i backs model row i, and retrieveTestRuns replaces
     * the whole list rather than editing it.
     */
    private ArrayList mTestRunInfoList = new ArrayList();
    private TestRunInfoTable mTable;
    private CWBTreeNode mNode;
    private JTextField mRunNoteField = new JTextField("");
    private JButton mDeleteButton = new JButton("Delete");
    private JButton mGradeButton = new JButton("Grade");
    private JButton mCompareButton = new JButton("Compare Selected Runs");

    public TestRunTablePanel(CWBTreeNode pNode) {
        sTestRunTablePanel = this;
        mNode = pNode;
        // createModel must run after mNode is assigned, because retrieveTestRuns reads mNode to
        // choose which runs to load.
        TableSorter sorter = createModel();
        mTable = new TestRunInfoTable(this);
        // With auto-resize off, the fixed column widths hold and the scroll pane scrolls
        // horizontally when the columns are wider than the view.
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        mTable.setSorter(sorter);
        // setColumnSizes works on mTable's column model, so it runs only after the sorter is
        // installed.
        setColumnSizes();
        JScrollPane scroll = new JScrollPane(mTable);
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
        JLabel runNoteLabel = new JLabel("Run Note:");
        mRunNoteField.setToolTipText("Note for selected run");
        // A JTextField fires its ActionListener on Enter, so pressing Enter saves the typed note
        // for the selected run.
        mRunNoteField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setRunNote();
            }
        });
        Insets buttonMargin = new Insets(0, 2, 0, 2);
        mDeleteButton.setToolTipText("Delete the selected runs");
        mDeleteButton.setMargin(buttonMargin);
        mDeleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteSelection();
            }
        });
        mGradeButton.setToolTipText("Display the grading window for the selected runs");
        mGradeButton.setMargin(buttonMargin);
        mGradeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Grading is wrapped in a ThreadTask started with go(); exceptions from assureUser
                // or gradeSelection are passed to handleProgramException instead of escaping the
                // task.
                ThreadTask task = new ThreadTask() {
                    public void task() throws Exception {
                        try {
                            Kit.assureUser();
                            gradeSelection();
                        } catch (Exception ex) {
                            Kit.handleProgramException(ex);
                        }
                    }
                };
                task.go();
            }
        });
        mCompareButton.setToolTipText("Compare results of the selected test runs");
        mCompareButton.setMargin(buttonMargin);
        mCompareButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                matchSelection();
            }
        });
        // Action bar laid out as one GridBag row: label, note field, then the three buttons; only
        // the note field has weightx 1.0, so it takes all extra width.
        JPanel actionPanel = new JPanel();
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
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(runNoteLabel, constraints);
        actionPanel.add(runNoteLabel);
        constraints.insets = new Insets(0, 0, 0, 10);
        constraints.gridwidth = 1;
        constraints.gridx++;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(mRunNoteField, constraints);
        actionPanel.add(mRunNoteField);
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
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx++;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(mGradeButton, constraints);
        actionPanel.add(mGradeButton);
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx++;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(mCompareButton, constraints);
        actionPanel.add(mCompareButton);
        add(actionPanel, BorderLayout.SOUTH);
        // Opens with the first run selected when any exist, so resetActions below enables the
        // controls and loads that run's note.
        if (mTable.getRowCount() > 0)
            mTable.setRowSelectionInterval(0, 0);
        resetActions();
    }//end constructor

    public Object[] getColumnNames() {
        return sColumnNames;
    }//end getColumnNames

    /**
     * Gives most columns a fixed width (min equals max); only the profile column can stretch,
     * between 50 and 150 with 80 preferred. Every column shares one header renderer instance, and
     * the else branch covers any column beyond the twelve named indexes.
     */
    private void setColumnSizes() {
        MultilineHeaderCellRenderer headerCellRenderer;
        TableColumnModel columnModel;
        TableColumn column;
        int columnCount;
        int headerRows;
        headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNames);
        headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);
        columnModel = mTable.getColumnModel();
        column = null;
        columnCount = columnModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            column = columnModel.getColumn(i);

            if (i == RUN_ID_COLUMN) {
                column.setMinWidth(45);
                column.setMaxWidth(45);
            }//end if
            else if (i == PROFILE_COLUMN) {
                column.setMinWidth(50);
                column.setPreferredWidth(80);
                column.setMaxWidth(150);
            }//end if
            else if ((i == START_DATE_COLUMN) || (i == END_DATE_COLUMN)) {
                column.setMinWidth(110);
                column.setMaxWidth(110);
            }//end if
            else if (i == ELAPSED_TIME_COLUMN) {
                column.setMinWidth(50);
                column.setMaxWidth(50);
            }//end if
            else if (i == QUESTION_COUNT_COLUMN) {
                column.setMinWidth(55);
                column.setMaxWidth(55);
            }//end if
            else if (i == AVG_RESPONSE_TIME_COLUMN) {
                column.setMinWidth(60);
                column.setMaxWidth(60);
            }//end if
            else if (i == PASS_PCT_COLUMN) {
                column.setMinWidth(45);
                column.setMaxWidth(45);
            }//end if
            else if ((i == GOOD_PCT_COLUMN) || (i == OK_PCT_COLUMN) || (i == BAD_PCT_COLUMN))
            {
                column.setMinWidth(36);
                column.setMaxWidth(36);
            }//end if
            else if (i == UNGRADED_PCT_COLUMN) {
                column.setMinWidth(62);
                column.setMaxWidth(62);
            }//end else if
            else {
                column.setMinWidth(55);
                column.setMaxWidth(55);
            }//end else
            column.setHeaderRenderer(headerCellRenderer);
        }//end for
    }//end setColumnSizes

    /**
     * getSelectedRow returns the first selected view row, which the sorter maps to a list index;
     * for example, with the table sorted so that the third loaded run is shown first, view row 0
     * maps to model index 2. Returns null when there is no table or no selection.
     */
    public TestRunInfo getSelectedTestRun() {
        TableSorter sorter;
        TestRunInfo selectedTestRun;
        sorter = null;
        selectedTestRun = null;

        if (mTable != null) {
            sorter = (TableSorter) mTable.getModel();
            int selectedRow = mTable.getSelectedRow();
            if (selectedRow >= 0) {
                int modelIndex = sorter.getModelIndex(selectedRow);
                selectedTestRun = (TestRunInfo) mTestRunInfoList.get(modelIndex);
            }//end if
        }//end if
        return selectedTestRun;
    }//end getSelectedTestRun

    /**
     * pIndex is a list (model) index, not a view row; a negative index gives null, while an index
     * at or past the list size makes ArrayList throw IndexOutOfBoundsException.
     */
    public TestRunInfo getTestRunInfo(int pIndex) {
        TestRunInfo testRunInfo;
        testRunInfo = null;
        if ((mTestRunInfoList != null) && (pIndex >= 0))
            testRunInfo = (TestRunInfo) mTestRunInfoList.get(pIndex);
        return testRunInfo;
    }//end getTestRunInfo

    /**
     * Reloads the runs for pNode and rebuilds the table. For the same node it restores the
     * selection by view position, clamped to the last row; for example, row 5 selected and a
     * reload leaving 4 rows selects row 3. Because this is a position, a different run can end up
     * selected. A new node clears the detail panel and the matched runs; the same node asks the
     * matched panel to rescore.
     */
    public void setNode(CWBTreeNode pNode) {
        int rowCount;
        TableSorter oldSorter;
        TableSorter newSorter;
        int selectedRow;
        boolean newNode;
        TestRunPanel testRunPanel;
        MatchedRunsTablePanel matchedRunsPanel;

        newNode = (mNode != pNode);
        mNode = pNode;
        if (mTable != null) {
            selectedRow = mTable.getSelectedRow();
            oldSorter = (TableSorter) mTable.getModel();
            newSorter = createModel();
            // Copies the old sorter's last sorted column and direction, so the ordering survives
            // the reload.
            newSorter.sortByColumn(oldSorter.getLastSortedColumn(), oldSorter.getAscending());
            mTable.setSorter(newSorter);
            setColumnSizes();
            // Selection is restored only when the node did not change; a new node starts with no
            // selection.
            if ((!newNode) && (selectedRow >= 0)) {
                rowCount = mTable.getRowCount();
                if (rowCount > 0) {
                    if (selectedRow >= rowCount)
                        selectedRow = rowCount - 1;
                    mTable.setRowSelectionInterval(selectedRow, selectedRow);
                }//end if
            }//end if
        }//end if

        matchedRunsPanel = MatchedRunsTablePanel.getInstance();
        if (newNode) {
            testRunPanel = TestRunPanel.getInstance();
            if (testRunPanel != null)
                testRunPanel.setTestRun(null);
            matchedRunsPanel.setTestRuns(null);
        }//end if
        else
            matchedRunsPanel.rescore();

        resetActions();
    }//end setNode

    /**
     * Builds one row per list entry in list order, matching the column constants. The two time
     * columns get a leading space. The score array is remapped: element 4 fills Passed, and
     * elements 0 to 3 fill Good, Ok, Bad and Ungraded.
     */
    private Object[][] getTestRunData(String pPurpose, int pPassGood, int pPassBad, int pPassTop) {
        Object[][] data;
        TestRunInfo testRunInfo;
        Object[] row;
        int scores[];

        //get test run data
        data = new Object[mTestRunInfoList.size()][sColumnNames.length];
        for (int i = 0; i < mTestRunInfoList.size(); i++) {
            testRunInfo = (TestRunInfo) mTestRunInfoList.get(i);
            scores = testRunInfo.getScorePercents(pPurpose, pPassGood, pPassBad, pPassTop);
            row =
                    new Object[]{
                            new Integer(testRunInfo.getRunID()),
                            DBKit.getProfileName(testRunInfo.getProfileID()),
                            " " + testRunInfo.getStartTime(),
                            " " + testRunInfo.getEndTime(),
                            new Integer(testRunInfo.getElapsedTime()),
                            new Integer(testRunInfo.getQuestionCount()),
                            new Integer(testRunInfo.getAvgResponseTime()),
                            new Integer(scores[4]),
                            new Integer(scores[0]),
                            new Integer(scores[1]),
                            new Integer(scores[2]),
                            new Integer(scores[3])};
            data[i] = row;
        }//end for

        return data;
    }//end getTestRunData

    /**
     * If retrieveTestRuns throws, the error is reported and the model is still built from whatever
     * mTestRunInfoList held before, which is an empty list on first use.
     */
    public TableSorter createModel() {
        String purpose;
        int passGood;
        int passBad;
        int passTop;
        Object[][] data;
        TopPanel topPanel;
        DefaultTableModel model;
        TableSorter sorter;

        try {
            retrieveTestRuns();
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }//end catch

        // Scoring settings are read from TopPanel only when the model is built, so changes there
        // appear after the next setNode or refresh.
        topPanel = TopPanel.getInstance();
        purpose = topPanel.getSelectedPurpose();
        passGood = topPanel.getPassGoodCount();
        passBad = topPanel.getPassBadCount();
        passTop = topPanel.getPassTopCount();
        data = getTestRunData(purpose, passGood, passBad, passTop);
        model = new DefaultTableModel(data, sColumnNames);
        sorter = new TableSorter(model);
        sorter.setImmutable(true);

        return sorter;
    }//end createModel

    /**
     * No selected row disables every control and clears the note. One row enables the note field
     * and loads that run's note. Several rows keep delete, grade and compare enabled, but the note
     * field is disabled and blank.
     */
    public void resetActions() {
        int rowCount;
        TestRunInfo testRunInfo;
        String runNote;
        int selectedRows[] = mTable.getSelectedRows();
        rowCount = ((selectedRows != null) ? selectedRows.length : 0);

        if (rowCount > 0) {
            mRunNoteField.setEnabled(rowCount == 1);
            mDeleteButton.setEnabled(true);
            this.mGradeButton.setEnabled(true);
            this.mCompareButton.setEnabled(true);
        }//end if
        else {
            mRunNoteField.setEnabled(false);
            mDeleteButton.setEnabled(false);
            this.mGradeButton.setEnabled(false);
            this.mCompareButton.setEnabled(false);
        }//end else

        runNote = "";
        if (rowCount == 1) {
            testRunInfo = this.getSelectedTestRun();
            if (testRunInfo != null)
                runNote = testRunInfo.getNote();
        }//end if
        mRunNoteField.setText(runNote);
    }//end resetActions

    /**
     * With a null node the current list is left as it is.
     */
    public void retrieveTestRuns() {
        if (mNode != null)
            mTestRunInfoList = DBKit.getRunsForQuestionSet(mNode.getID());
    }//end retrieveTestRuns

    /**
     * Saves the trimmed note, cut to at most 1024 characters, to both the in-memory TestRunInfo
     * and the database for the first selected run; the table model is not rebuilt here.
     */
    private void setRunNote() {
        TableSorter sorter;
        TestRunInfo testRunInfo;
        String runNote;
        sorter = (TableSorter) mTable.getModel();
        int selectedRow = mTable.getSelectedRow();
        if (selectedRow >= 0) {
            int modelIndex = sorter.getModelIndex(selectedRow);
            testRunInfo = (TestRunInfo) mTestRunInfoList.get(modelIndex);
            runNote = mRunNoteField.getText().trim();
            if (runNote.length() > 1024)
                runNote = runNote.substring(0, 1024);
            testRunInfo.setNote(runNote);
            DBKit.setNoteForRun(runNote, testRunInfo.getRunID());
        }//end if
    }//end setRunNote

    /**
     * Resolves every selected view row to a run ID before anything is reloaded, because setNode
     * replaces the list and the sorter. It then reloads the purpose combo box and calls setNode
     * with the same node, so the sort is kept and the selection is clamped.
     */
    private void deleteSelection() {
        TestRunInfo testRunInfo;
        TableSorter sorter;
        int selectedRows[];
        int rowCount;
        sorter = (TableSorter) mTable.getModel();
        selectedRows = mTable.getSelectedRows();
        rowCount = selectedRows.length;
        for (int i = 0; i < rowCount; i++) {
            int selectedRow = selectedRows[i];
            int modelIndex = sorter.getModelIndex(selectedRow);
            testRunInfo = (TestRunInfo) mTestRunInfoList.get(modelIndex);
            DBKit.deleteRun(testRunInfo.getRunID());
        }//end for

        //reload purpose combo box
        TopPanel.getInstance().reloadPurposeComboBox();
        this.setNode(mNode);
    }//end deleteSelection

    /**
     * Collects run IDs in selection order and asks the database for question IDs for those runs.
     * An empty result shows a warning instead of opening the GradingFrame.
     */
    private void gradeSelection() throws Exception {
        TestRunInfo testRun;
        int[] selectedRows;
        int rowCount;
        int[] runIDs;
        int[] questionIDs;
        int runID;
        TableSorter sorter;

        sorter = (TableSorter) mTable.getModel();
        selectedRows = mTable.getSelectedRows();
        rowCount = selectedRows.length;
        if (rowCount > 0) {
            runIDs = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                int modelIndex = sorter.getModelIndex(selectedRows[i]);
                testRun = (TestRunInfo) mTestRunInfoList.get(modelIndex);
                runID = testRun.getRunID();
                runIDs[i] = runID;
            }//end for
            questionIDs = DBKit.getQuestionIDsForRuns(runIDs);
            if (questionIDs.length > 0)
                GradingFrame.createFrame(runIDs, questionIDs);
            else
                JOptionPane.showMessageDialog(null, "There are no common questions for the selected runs!",
                        "Grade Selected Question Error", JOptionPane.WARNING_MESSAGE);
        }//end if
    }//end gradeSelection

    /**
     * Hands the selected TestRunInfo objects, in selection order, to the matched-runs panel; an
     * empty selection does nothing.
     */
    private void matchSelection() {
        TableSorter sorter;
        int selectedRows[];
        int rowCount;
        int modelIndex;
        TestRunInfo testRunInfo;
        TestRunInfo[] selectedRuns;
        MatchedRunsTablePanel matchedRunsTablePanel;

        sorter = (TableSorter) mTable.getModel();
        selectedRows = mTable.getSelectedRows();
        rowCount = selectedRows.length;
        if (rowCount > 0) {
            selectedRuns = new TestRunInfo[rowCount];
            for (int i = 0; i < rowCount; i++) {
                int selectedRow = selectedRows[i];
                modelIndex = sorter.getModelIndex(selectedRow);
                testRunInfo = (TestRunInfo) mTestRunInfoList.get(modelIndex);
                selectedRuns[i] = testRunInfo;
            }//end for
            matchedRunsTablePanel = MatchedRunsTablePanel.getInstance();
            matchedRunsTablePanel.setTestRuns(selectedRuns);
        }//end if
    }//end matchSelection

    /**
     * Reloads the same node, which keeps the sort and selection position and rescores the matched
     * runs.
     */
    public void refresh() {
        setNode(mNode);
    }//end refresh
}//end class TestRunTablePanel
