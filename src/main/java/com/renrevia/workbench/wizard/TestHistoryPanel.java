package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Panel listing the stored responses for one question, with buttons to show, compare or delete the
 * selected rows. The table finds it through getInstance to refresh the buttons whenever its
 * selection changes.
 */
public class TestHistoryPanel extends JPanel
{
    /**
     * Set by the constructor, so the most recently built panel is the one getInstance returns,
     * even when it was created directly with new.
     */
    private static TestHistoryPanel sTestHistoryPanel = null;

    private TestHistoryTable       mTestHistoryTable;
    private JButton                mShowButton     = new JButton("Show");
    private JButton                mCompareButton  = new JButton("Compare Answers");
    private JButton                mDeleteButton   = new JButton("Delete");

    private QuestionInfo           mQuestion;

    public static TestHistoryPanel getInstance()
    {
        if (sTestHistoryPanel == null)
        {
            sTestHistoryPanel = new TestHistoryPanel();
        }
        return sTestHistoryPanel;
    }

    public TestHistoryPanel()
    {
        // Registered before the table is built, so selection events raised while the table is set
        // up already reach this panel.
        sTestHistoryPanel = this;

        mTestHistoryTable = new TestHistoryTable();

        // Don't allow columns to auto resize in the test history table so
        // that the panel's scrollpane will display a horizontal scrollbar.
        mTestHistoryTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        Insets buttonMargin = new Insets(0, 2, 0, 2);

        mShowButton.setToolTipText("Display the selected response in a browser");
        mShowButton.setMargin(buttonMargin);
        mShowButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showResponses();
            }
        });

        mCompareButton.setToolTipText("Display the grading window for the selected responses");
        mCompareButton.setMargin(buttonMargin);
        mCompareButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                compareAnswers();
            }
        });

        mDeleteButton.setToolTipText("Delete the selected responses");
        // Starts disabled; resetActions turns it on once rows are selected. Show and Compare start
        // enabled until the first resetActions call.
        mDeleteButton.setEnabled(false);
        mDeleteButton.setMargin(buttonMargin);
        mDeleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                deleteResponses();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(mShowButton);
        buttonPanel.add(mCompareButton);
        buttonPanel.add(mDeleteButton);

        setLayout(new BorderLayout());
        add(new JScrollPane(mTestHistoryTable), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Opens one browser display per selected row. Rows whose hidden ID cell holds null are
     * skipped.
     */
    private void showResponses()
    {
        int[] selectedRows = mTestHistoryTable.getSelectedRows();
        if ((selectedRows != null) && (selectedRows.length > 0))
        {
            // for each selected row, bring up a browser to show the response
            int rowCount = selectedRows.length;
            for (int i = 0; i < rowCount; i++)
            {
                Integer responseID = (Integer) mTestHistoryTable.getModel().getValueAt(selectedRows[i],
                        TestHistoryTable.ID_COLUMN);
                if (responseID != null)
                {
                    DBKit.showResponse(responseID);
                }
            }
        }
    }

    /**
     * Opens the grading window for the distinct runs behind the selected rows, limited to the
     * current question. Several rows can share one response and one run (one row per purpose), so
     * run IDs are deduplicated: rows for runs 7, 7 and 9 give {7, 9}.
     */
    private void compareAnswers()
    {
        int[] selectedRows = mTestHistoryTable.getSelectedRows();
        if ((selectedRows != null) && (selectedRows.length > 0))
        {
            // create an array of the selected run IDs
            // NOTE: a run can have more than one response
            int rowCount = selectedRows.length;
            int runCount = 0;
            int[] runIDs = new int[rowCount];
            for (int i = 0; i < rowCount; i++)
            {
                Integer responseID = (Integer) mTestHistoryTable.getModel().getValueAt(selectedRows[i],
                        TestHistoryTable.ID_COLUMN);
                // The response ID is not checked for null here, unlike in showResponses.
                int runID = DBKit.getResponseRunID(responseID);
                // add this run ID to the array, but only if it isn't already in the array
                boolean foundID = false;
                for (int r = 0; r < runCount; r++)
                {
                    if (runIDs[r] == runID)
                    {
                        foundID = true;
                        break;
                    }
                }
                if (!foundID)
                {
                    runIDs[runCount++] = runID;
                }
            }
            // Fewer runs than rows means at least two rows came from the same run, which the table
            // produces only by splitting a response into one row per purpose. The note is shown
            // only in that case.
            if (rowCount > runCount)
            {
                // reduce the size of the array
                int[] tempRunIDs = new int[runCount];
                for (int i = 0; i < runCount; i++)
                {
                    tempRunIDs[i] = runIDs[i];
                }
                runIDs = tempRunIDs;

                // show the user a useful message as to what the grading tool looks like
                // if a selection is made across more than one Purpose
                JOptionPane.showMessageDialog(
                    this,
                    "Note that you have selected answers for 2 or more purposes.\n"
                            + "Use the Purpose menu at the top of the Grading Tool to switch between the purposes.",
                    "Answers for Multiple Purposes", JOptionPane.INFORMATION_MESSAGE);
            }

            int[] questionIDs = new int[1];
            // mQuestion must already be set through setQuestion, or this line throws.
            questionIDs[0] = mQuestion.getID();

            // show the grading window
            try
            {
                GradingFrame.createFrame(runIDs, questionIDs);
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
    }

    /**
     * Deletes the selected responses, reloads the table, then selects a nearby row again.
     */
    private void deleteResponses()
    {
        int[] selectedRows = mTestHistoryTable.getSelectedRows();
        if ((selectedRows != null) && (selectedRows.length > 0))
        {
            // remember the selections prior to deleting
            int selectedRow = mTestHistoryTable.getSelectedRow();

            // for each selected row, delete the response
            int rowCount = selectedRows.length;

            // create an array of the selected response IDs (so we don't
            // depend upon any ordering in the table's selection model)
            Integer[] responseIDs = new Integer[rowCount];
            for (int i = 0; i < rowCount; i++)
            {
                responseIDs[i] = (Integer) mTestHistoryTable.getModel().getValueAt(selectedRows[i],
                        TestHistoryTable.ID_COLUMN);
            }

            // now delete each response
            for (int i = 0; i < rowCount; i++)
            {
                DBKit.deleteResponse(responseIDs[i]);
            }

            // The refresh is expected to rebuild this table's model, which is why the row count is
            // read again afterwards.
            QuestionTablePanel.getInstance().refresh();

            // restore the selection, or one above it
            rowCount = mTestHistoryTable.getRowCount();
            if (rowCount > 0)
            {
                // If the old index is past the new end, for example row 4 of a table now 3 rows
                // long, the last row (2) is selected instead.
                if (selectedRow >= rowCount)
                    selectedRow = rowCount - 1;
                mTestHistoryTable.setRowSelectionInterval(selectedRow, selectedRow);
            }

            // Deleting responses can remove the last use of a purpose, so the purpose list is
            // reloaded.
            TopPanel.getInstance().reloadPurposeComboBox();
        }
    }

    /**
     * Rebuilds the table for the given question and refreshes the button states to match the new
     * selection.
     */
    public void setQuestion(QuestionInfo pQuestion)
    {
        mQuestion = pQuestion;
        mTestHistoryTable.setQuestion(pQuestion);
        resetActions();
    }

    /**
     * The null check is needed because the table can fire selection events before the constructor
     * has assigned mTestHistoryTable.
     */
    public void resetActions()
    {
        // called when the user changes selections within the table
        // if they selected one or more rows, allow them run various
        // actions;
        if (mTestHistoryTable != null)
        {
            int[] selectedRows = mTestHistoryTable.getSelectedRows();
            if ((selectedRows != null) && (selectedRows.length > 0))
            {
                mShowButton.setEnabled(true);
                mCompareButton.setEnabled(true);
                mDeleteButton.setEnabled(true);
            }
            else
            {
                mShowButton.setEnabled(false);
                mCompareButton.setEnabled(false);
                mDeleteButton.setEnabled(false);
            }
        }
    }

}
