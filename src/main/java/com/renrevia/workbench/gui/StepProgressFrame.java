/*
 * Shows a dialog that runs an IStepTask and tracks it as a table of named steps, each with a
 * percentage bar, above a read-only message area. The constructor builds the table and buttons,
 * hands itself to the task through go, then starts a 20 ms Swing timer that calls the task's
 * updateProgress with the current step until isDone reports true. Progress reaches the table
 * through setStepProgress and setStepDone, which share mCurrentStep with the timer, and text
 * reaches the message area through addMessage. Once the task is done the close and log buttons are
 * enabled, and the log buttons write the message text to a UTF-8 file chosen by the user,
 * remembering its folder and name in user preferences.
 */
package com.renrevia.workbench.gui;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.io.FileUtils;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.DictionaryManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Declared abstract, so the dialog is only created through a subclass.
 */
public abstract class StepProgressFrame extends JDialog {

    /**
     * Column indices of the step table: step names in column 0, progress percentages in column 1.
     */
    static final int STEP_NAME_COLUMN = 0;
    static final int STEP_PROGRESS_COLUMN = 1;
    static final int STEP_COLUMN_COUNT = 2;
    /**
     * Header titles are looked up from resources once, when the class loads, in the same order as
     * the column indices above.
     */
    static final String[] sStepTableColumnNames = {Resources.get("PROGRESS_STEP_NAME_COLUMN"), Resources.get("PROGRESS_STEP_PROGRESS_COLUMN")};
    /**
     * Light and darker grey, installed as global UIManager defaults in the constructor so they
     * apply to progress bars created after that point.
     */
    static final Color PROGRESS_BAR_BACKGROUND_COLOR = new Color(210, 210, 210);
    static final Color PROGRESS_BAR_FOREGROUND_COLOR = new Color(160, 160, 160);

    public IStepTask mTask;

    /**
     * Polls the task every 20 ms on the Swing event thread and stops itself once the task reports
     * it is done.
     */
    public Timer mTimer;

    private JTextArea mProgressPane;

    private JButton mCloseButton = new JButton(Resources.get("BUTTON_CLOSE"));
    /**
     * Starts as an icon-only button that is never added to the panel; when the dialog is
     * stoppable, the constructor replaces it with a labelled button that is added.
     */
    private JButton mStopButton = new JButton(GUIKit.icon("STOP_BIG"));
    private JButton mAppendLogButton = new JButton(Resources.get("BUTTON_APPEND_LOG"));
    private JButton mSaveLogButton = new JButton(Resources.get("BUTTON_SAVE_LOG"));
    private Object[][] mStepData;
    private TaskStepsTableModel mStepsTableModel;
    private JTable mStepsTable;
    /**
     * Index of the first step not yet marked done; setStepDone advances it, and the timer passes
     * it to the task on every tick.
     */
    private int mCurrentStep = 0;
    private int mStepCount;
    private String[] mStepNames;
    private boolean mStoppable = false;
    /**
     * Preference node for the Launcher package, keeping the last log folder and file name between
     * runs.
     */
    private Preferences mPrefs = Preferences.userNodeForPackage(Launcher.class);


    /**
     * Builds a modal dialog with no stop button.
     */
    public StepProgressFrame(String pTitle, String pMessagesLabel, String[] pStepNames, IStepTask pTask)
            throws Exception {

            this(pTitle, pMessagesLabel, pStepNames, pTask, true, false);
    }

    /**
     * Builds a modal dialog; pStoppable decides whether a stop button is shown.
     */
    public StepProgressFrame(String pTitle, String pMessagesLabel, String[] pStepNames, IStepTask pTask, boolean pStoppable)
    throws Exception {

        this(pTitle, pMessagesLabel, pStepNames, pTask, true, pStoppable);
    }


    /**
     * Builds the whole dialog and starts the task at once, so the task is already running when the
     * constructor returns; the dialog is not made visible here.
     */
    public StepProgressFrame(String pTitle, String pMessagesLabel, String[] pStepNames, IStepTask pTask, boolean pModal, boolean pStoppable)
        throws Exception {

        super(DictionaryManager.getInstance(), pModal);

        mStepNames = pStepNames;
        mStepCount = pStepNames.length;
        mTask = pTask;
        mStoppable = pStoppable;

        // These keys change look-and-feel defaults for the whole application, not just this
        // dialog. They are set before the renderer's progress bar is created, which is when a bar
        // reads them.
        UIManager.put("ProgressBar.background", PROGRESS_BAR_BACKGROUND_COLOR);
        UIManager.put("ProgressBar.foreground", PROGRESS_BAR_FOREGROUND_COLOR);
        UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
        UIManager.put("ProgressBar.selectionForeground", Color.BLACK);

        //create components

        setTitle(pTitle);

        // The window close control is ignored, so the dialog can only be dismissed with the close
        // button, which stays disabled until the task is done.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // One row per step name, each starting at 0 percent; the progress cell must hold an
        // Integer because the renderer casts it.
        Object[][] mStepData = new Object[mStepCount][2];
        for (int i = 0; i < mStepCount; i++) {
            mStepData[i][0] = mStepNames[i];
            mStepData[i][1] = new Integer(0);
        }
        mStepsTableModel = new TaskStepsTableModel(mStepData, sStepTableColumnNames);
        mStepsTable = new JTable(mStepsTableModel); //create table
        // Zero spacing lets the progress bars fill their cells edge to edge.
        mStepsTable.setIntercellSpacing(new Dimension(0,0));

        TableColumnModel columnModel = mStepsTable.getColumnModel();
        // Caps the progress column at 150 pixels so the step name column takes the remaining
        // width.
        columnModel.getColumn(STEP_PROGRESS_COLUMN).setMaxWidth(150);
        columnModel.getColumn(STEP_PROGRESS_COLUMN).setPreferredWidth(150);
        columnModel.getColumn(STEP_PROGRESS_COLUMN).setCellRenderer(new ProgressBarRenderer());

        JLabel messagesLabel = new JLabel(pMessagesLabel + ":");
        messagesLabel.setBorder(BorderFactory.createEmptyBorder(15,0,0,0));

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout( new BorderLayout());
        // The header is added by hand because the table is not inside a scroll pane, which would
        // otherwise show it.
        progressPanel.add(mStepsTable.getTableHeader(), BorderLayout.NORTH);
        progressPanel.add(mStepsTable, BorderLayout.CENTER);
        progressPanel.add(messagesLabel, BorderLayout.SOUTH);
        progressPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        //create progress pane for status messages
        mProgressPane = new JTextArea(10, 20);
        mProgressPane.setMargin( new Insets(5,5, 5,5) );
        mProgressPane.setEditable(false);
        mProgressPane.setFont(Kit.PLAIN_FONT_12);

        //center status area
        JScrollPane scrollpane = new JScrollPane(mProgressPane);
        //to leave room to below task progress panel on left and right
        scrollpane.setBorder( BorderFactory.createEmptyBorder( 0,5, 0,5 ) );

        //create timer events
        mTimer = new Timer(20, new ActionListener() {

            // Runs on the event thread on every tick; updateProgress receives the index of the
            // first unfinished step. When the task is done, the timer stops, the log and close
            // buttons become usable, and the stop button is greyed out.
            public void actionPerformed(ActionEvent evt) {
                mTask.updateProgress(mCurrentStep);

                if ( mTask.isDone() ) {
                     mTimer.stop();
                     mAppendLogButton.setEnabled(true);
                     mSaveLogButton.setEnabled(true);
                     mCloseButton.setEnabled(true);
                     if (mStopButton != null) {
                      mStopButton.setEnabled(false);
                     }

                     //scroll to last line in messages
                     mProgressPane.setCaretPosition(mProgressPane.getText().length());

                     //give the task a moment to finish
                     try{
                      Thread.sleep(200);
                     } catch (InterruptedException ex) {}

                }
            }
        });

        JPanel buttonPanel = new JPanel();

        //create stop button only if task allows it
        if (isStoppable()) {
            mStopButton = new JButton(Resources.get("BUTTON_STOP"),GUIKit.icon("STOP_BIG"));
            mStopButton.setEnabled(false);
            mStopButton.setToolTipText("Cancel the task");
            buttonPanel.add(mStopButton);
        }

        //create save log button
        mSaveLogButton.setEnabled(false);
        mSaveLogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveLogToFile(false);
            }
        });
        // Blank labels act as fixed spacers between the buttons in the panel's default flow
        // layout.
        buttonPanel.add(new JLabel("         "));
        buttonPanel.add(mSaveLogButton);


        //create append log button
        mAppendLogButton.setEnabled(false);
        mAppendLogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveLogToFile(true);
            }
        });
        buttonPanel.add(new JLabel("         "));
        buttonPanel.add(mAppendLogButton);

        //create close button
        mCloseButton.setEnabled(false);
        mCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonPanel.add(new JLabel("         "));
        buttonPanel.add(mCloseButton);


        mTask.go(this); //start the task before the timer begins polling it
        mTimer.start(); //start timer which monitors process status

        if (isStoppable()) {
         mStopButton.setEnabled(true);
        }

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BorderLayout() );

        mainPanel.add(progressPanel, BorderLayout.NORTH);
        mainPanel.add(scrollpane, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        setSize( 500, 400 );

    }

    public boolean isStoppable() {
       return mStoppable;
    }

    /**
     * No action listener is attached to the stop button in this class. This returns the labelled
     * button when the dialog is stoppable, or the icon-only button that was never added when it is
     * not.
     */
    public JButton getStopButton() {
      return mStopButton;
    }

    /**
     * Sets one step's bar to pStepProgress percent. Step numbers out of range and values above 100
     * are ignored; setValueAt fires a table update, so the row repaints.
     */
    public void setStepProgress(int pStepNumber, int pStepProgress) {

      if (pStepNumber>=0 && pStepNumber<mStepCount && pStepProgress<=100) {
       mStepsTableModel.setValueAt(new Integer(pStepProgress), pStepNumber, STEP_PROGRESS_COLUMN);
      }

    }

    /**
     * Marks each step from mCurrentStep through pStepNumber as 100 percent and moves mCurrentStep
     * past it. For example, with mCurrentStep at 1, setStepDone(3) fills rows 1, 2 and 3 and
     * leaves mCurrentStep at 4; a later setStepDone(2) changes nothing because the loop does not
     * run.
     */
    public void setStepDone(int pStepNumber) {

     if (pStepNumber>=0 && pStepNumber<mStepCount) {

      for (int i = mCurrentStep; i<=pStepNumber; i++) {
       mStepsTableModel.setValueAt(new Integer(100), mCurrentStep, STEP_PROGRESS_COLUMN);
       mCurrentStep += 1;
      }

     }
    }

    /**
     * Appends the message as its own line and moves the caret to the end so the scroll pane
     * follows the newest text.
     */
    public void addMessage(String pMsg) {
            mProgressPane.append(pMsg);
            mProgressPane.append("\n");
            mProgressPane.setCaretPosition(mProgressPane.getDocument().getLength());
    }

    /**
     * @param pAppend indicates whether logs are appended to previous logs or replace them
     */
    private void saveLogToFile(boolean pAppend) {
            if (mProgressPane != null) {

                // The folder defaults to the JVM temp directory when none has been saved.
                String logDirPath = mPrefs.get("ProgressLogDir", System.getProperty("java.io.tmpdir")) ;
                String logFileName =  mPrefs.get("ProgressLogFile", null);
                File logFile;
                // Appending reuses the remembered file name. Saving, or appending with no
                // remembered name, proposes a progressLog_N.txt name instead.
                if (pAppend && logFileName != null && logFileName.length()>0) {
                    logFile = new File(logDirPath + File.separator + logFileName);
                }
                else {
                    String logDirPathPrefix =  logDirPath + File.separatorChar + "progressLog_";
                    int index = 0;
                    // For a save, N counts up from 1 to the first unused name, so
                    // progressLog_3.txt is proposed when _1 and _2 exist; for an append the loop
                    // runs once and proposes progressLog_1.txt.
                    do {
                        logFile = new File(logDirPathPrefix + ++index + ".txt");
                    } while (!pAppend && logFile.exists());
                }

                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle(pAppend? "Append Log to File" : "Save Log to File");
                chooser.setSelectedFile(logFile);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                int returnVal = chooser.showSaveDialog(this);
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                    try {
                        final File file = chooser.getSelectedFile();
                        // The existing content is read now, before the file is rewritten, because
                        // the writer below truncates it; read errors land in the outer catch.
                        final String oldLog = pAppend && file.exists()? FileUtils.readFileIntoString(file) : null;
                        final String logText = mProgressPane.getText();

                        String path = file.getPath();
                        String name = file.getName();
                        // Strips the name and the separator before it to get the folder; for
                        // /tmp/logs/run.txt the name run.txt starts at index 10, giving the folder
                        // /tmp/logs.
                        int nameIndex = path.lastIndexOf(name);
                        logDirPath = path.substring(0, nameIndex - 1);
                        mPrefs.put("ProgressLogDir", logDirPath);
                        mPrefs.put("ProgressLogFile", name);

                        // The write is deferred to the event thread. oldLog and logText were
                        // captured beforehand, so messages added in between are not written.
                        SwingUtilities.invokeLater( new Runnable() {

                            public void run() {
                                try {
                                    //write with utf-8 encoding
                                    String charsetName = CharacterEncoding.UTF_8().getName();
                                    // A FileOutputStream without an append flag replaces the file,
                                    // so appending is done by writing the old content, three
                                    // newlines, then the current log.
                                    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), charsetName);
                                    if (oldLog != null) {
                                        out.write(oldLog);
                                        out.write("\n\n\n");
                                    }
                                    out.write(logText);
                                    out.close();
                                }
                                catch (IOException ex) {
                                    Kit.handleProgramException(ex);
                                }

                            }
                        });

                    } catch (IOException ex) {
                        Kit.handleProgramException(ex);
                    }

                }

            }
    }

    //custom TableModel to handle non String values
    class TaskStepsTableModel extends DefaultTableModel {

        public TaskStepsTableModel(Object[][] pData, Object[] pColumnNames) {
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
         * Every cell is read-only; values change only through the setValueAt calls in
         * setStepProgress and setStepDone.
         */
        public boolean isCellEditable(int pRow, int pColumn) {
            return false;
        }

    }

    /**
     * One progress bar instance serves every progress cell: each call sets its value and returns
     * the same component to be painted, so nothing is kept per row.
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
            // A maximum of 100 with painted text shows the cell's number as a percentage.
            setMaximum(100);
            setStringPainted(true);

            // Set the value of the progress bar to the bar length value
            setValue(((Integer)value).intValue());
            return this;
        }

    }
}
