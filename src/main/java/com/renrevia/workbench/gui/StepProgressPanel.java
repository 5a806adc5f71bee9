/*
 * Shows the same step table and message area as a reusable panel with no task, timer or buttons,
 * so callers drive it directly. The step list can be replaced with setSteps, which builds a fresh
 * model and, on any call after the first, clears progress and messages through reset.
 * setStepProgress and setStepDone update the bars and share mCurrentStep as the first unfinished
 * step, while addMessage normalises text and appends it.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class StepProgressPanel extends JPanel {

    static final int STEP_NAME_COLUMN = 0;
    static final int STEP_PROGRESS_COLUMN = 1;
    static final int STEP_COLUMN_COUNT = 2;
    static final String[] sStepTableColumnNames = {Resources.get("PROGRESS_STEP_NAME_COLUMN"), Resources.get("PROGRESS_STEP_PROGRESS_COLUMN")};

    public Timer mTimer;

    JTextArea mMessageArea;
    Object[][] mStepData;

    StepsTableModel mStepsTableModel;
    JTable mStepsTable;

    /**
     * Index of the first step not yet marked done; reset returns it to 0.
     */
    int mCurrentStep = 0;
    int mStepCount;
    String[] mStepNames;


    /**
     * setSteps runs before the message area exists, which works because it only calls reset once a
     * table already exists.
     */
    public StepProgressPanel(String[] pStepNames, String pMsgAreaTitle) {

        setSteps(pStepNames);

        JLabel messagesLabel = new JLabel(pMsgAreaTitle + ":");
        messagesLabel.setBorder(BorderFactory.createEmptyBorder(15,0,0,0));

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout( new BorderLayout());
        progressPanel.add(mStepsTable.getTableHeader(), BorderLayout.NORTH);
        progressPanel.add(mStepsTable, BorderLayout.CENTER);
        progressPanel.add(messagesLabel, BorderLayout.SOUTH);
        progressPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        //create progress pane for status messages
        mMessageArea = new JTextArea(10, 20);
        mMessageArea.setMargin( new Insets(5,5, 5,5) );
        mMessageArea.setEditable(false);
        mMessageArea.setFont(Kit.PLAIN_FONT_12);

        //center status area
        JScrollPane scrollpane = new JScrollPane(mMessageArea);
        //to leave room to below task progress panel on left and right
        scrollpane.setBorder( BorderFactory.createEmptyBorder( 0,5, 0,5 ) );

        setLayout( new BorderLayout() );

        add(progressPanel, BorderLayout.NORTH);
        add(scrollpane, BorderLayout.CENTER);
    }

    /**
     * Every step starts at 0 percent. The first call creates the table; later calls swap in the
     * new model and call reset, which clears the messages and mCurrentStep.
     */
    public void setSteps(String[] pStepNames) {

        mStepNames = pStepNames;
        mStepCount = pStepNames.length;

        Object[][] mStepData = new Object[mStepCount][2];
        for (int i = 0; i < mStepCount; i++) {
            mStepData[i][0] = mStepNames[i];
            mStepData[i][1] = new Integer(0);
        }
        mStepsTableModel = new StepsTableModel(mStepData, sStepTableColumnNames);

        if (mStepsTable == null) {
            mStepsTable = new JTable(mStepsTableModel); //create table
        }
        else {
            mStepsTable.setModel(mStepsTableModel);
            reset();
        }

        // Width and renderer are applied on every call because setModel makes the table rebuild
        // its columns from the new model, which drops the earlier settings.
        TableColumnModel columnModel = mStepsTable.getColumnModel();
        columnModel.getColumn(STEP_PROGRESS_COLUMN).setMaxWidth(150);
        columnModel.getColumn(STEP_PROGRESS_COLUMN).setPreferredWidth(150);
        columnModel.getColumn(STEP_PROGRESS_COLUMN).setCellRenderer(new ProgressBarRenderer());
    }

    /**
     * Changes only the stored name array, ignoring out-of-range indices and null names; the table
     * model's rows are left as they were.
     */
    public void setStep(int pStep, String pStepName) {

        if (pStep >=0 && pStep < mStepNames.length && pStepName != null) {
           mStepNames[pStep] = pStepName;
        }
    }

    public void setStepProgress(int pStepNumber, int pStepProgress) {

      if (pStepNumber>=0 && pStepNumber<mStepCount && pStepProgress<=100) {
       mStepsTableModel.setValueAt(new Integer(pStepProgress), pStepNumber, STEP_PROGRESS_COLUMN);
      }

    }

    /**
     * Fills rows from mCurrentStep through pStepNumber with 100 and advances mCurrentStep. With
     * mCurrentStep at 0, setStepDone(1) fills rows 0 and 1 and leaves it at 2.
     */
    public void setStepDone(int pStepNumber) {

     if (pStepNumber>=0 && pStepNumber<mStepCount) {

      for (int i = mCurrentStep; i<=pStepNumber; i++) {
       mStepsTableModel.setValueAt(new Integer(100), mCurrentStep, STEP_PROGRESS_COLUMN);
       mCurrentStep += 1;
      }

     }
    }

    public void addMessage(String pMsg) {

        // Messages that are empty or contain only whitespace are dropped.
        if (pMsg.trim().equals("")) {
            return;
        }

        //stop double new lines
        String trimmedMsg = pMsg.replaceAll("\n\n", "\n");

        mMessageArea.append(trimmedMsg);

        //add new line if not already there - to get consistent behaviour
        int msgLen = trimmedMsg.length();
        // For example, done followed by two newlines becomes done with one newline and gets
        // nothing extra, while plain done gets a newline appended.
        if (msgLen == 0 || trimmedMsg.charAt(msgLen-1) != '\n') {
            mMessageArea.append("\n");
        }
        mMessageArea.setCaretPosition(mMessageArea.getDocument().getLength());
    }


    /**
     * Zeroes every bar, empties the message area and restarts step tracking from the first step.
     */
    public void reset() {
        for (int i = 0; i < mStepCount; i++) {
            mStepsTableModel.setValueAt(new Integer(0), i, STEP_PROGRESS_COLUMN);
        }
        mMessageArea.setText("");
        mCurrentStep = 0;
    }

    /**
     * Clears only the text; the bars and mCurrentStep are kept.
     */
    public void clearMessages() {
        mMessageArea.setText("");
    }

    //custom TableModel to handle non String values
    class StepsTableModel extends DefaultTableModel {

        public StepsTableModel(Object[][] pData, Object[] pColumnNames) {
            super(pData, pColumnNames);
        }

        /**
         * Reports Integer for the progress column and String for every other column.
         */
        public Class getColumnClass(int pColumn) {

            switch(pColumn) {
            case STEP_PROGRESS_COLUMN: return Integer.class;
            default: return String.class;
            }
        }

        /**
         * Every cell is read-only; values change only through setValueAt calls from this panel.
         */
        public boolean isCellEditable(int pRow, int pColumn) {
            return false;
        }

    }

    /**
     * One progress bar instance serves every progress cell, returning itself after its value is
     * set for the cell being painted.
     */
    class ProgressBarRenderer extends JProgressBar implements TableCellRenderer {

        // This method is called each time a cell in a column
        // using this renderer needs to be rendered.
        public Component getTableCellRendererComponent(
                                    JTable table,
                                    Object value,
                                    boolean isSelected,
                                    boolean hasFocus,
                                    int row,
                                    int column) {
            setMaximum(100);
            setStringPainted(true);

            // Set the value of the progress bar to the bar length value
            setValue(((Integer)value).intValue());
            return this;
        }

    }
}
