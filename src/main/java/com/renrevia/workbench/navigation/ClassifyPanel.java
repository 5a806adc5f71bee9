package com.renrevia.workbench.navigation;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.ClassifyTask;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.Progress;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.ThreadTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.ProgressPanel;
import com.renrevia.workbench.gui.StepProgressPanel;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.search.Roster;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The ClassifyPanel is used to automatically generate a taxonomy for an 
 * existing set of documents. From within this class, modules from the
 * classification package are called to generate the facets. Status messages 
 * along with a generic progress meter are shown while the classification
 * is running.
 * <p>
 * For this process to work properly, there must be documents loaded under 
 * Content Management.
 */

public class ClassifyPanel extends JPanel
{
    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 8100L;

    // used by static methods and inner classes
    private static ClassifyPanel sClassifyPanel;

    private JButton mClassifyButton = new JButton(Resources.get("CP_CLASSIFY_BUTTON_LABEL"));
    private JButton mCancelButton = new JButton(Resources.get("BUTTON_CANCEL"));

    // the facet container produced by the last classification
    private FacetContainer mFacetContainer = null;

    protected boolean mBuildDone = false;
    protected boolean mBuildFailed = false;

    // step progress panel used for showing classification progress
    protected StepProgressPanel mStepProgressPanel = null;

    // progress info for any step that is being run
    protected String[] mSteps = null;
    protected com.renrevia.util.Progress mProgressMonitor = null;

    /**
     * Returns the singleton ClassifyPanel.
     */
    public static ClassifyPanel getInstance()
    {
        // Returns the most recently constructed panel, or null if none has been built yet.
        return sClassifyPanel;
    }

    /**
     * Constructs the classify panel.
     */
    public ClassifyPanel()
    {
        super();

        // assign the singleton
        sClassifyPanel = this;

        mClassifyButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    classify();
                }
            }
        );
        mCancelButton.setEnabled(false);
        mCancelButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelBuild();
                }
            }
        );

        // Placeholder step list for the initial display; the status loop replaces it with the
        // steps the classification actually reports.
        mSteps = new String[1];
        mSteps[0] = "Classify";

        mStepProgressPanel = new StepProgressPanel(mSteps, Resources.get("NAVIGATION_MESSAGES_LABEL"));

        JPanel buttonPanel = new JPanel();
        GridBagLayout buttonLayout = new GridBagLayout();
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonPanel.setLayout(buttonLayout);
        buttonConstraints.gridx = 0;
        buttonConstraints.gridy = 0;
        buttonConstraints.weighty = 1;
        buttonConstraints.weightx = 0;
        buttonConstraints.weighty = 0;
        buttonConstraints.fill = GridBagConstraints.NONE;
        buttonConstraints.anchor = GridBagConstraints.NORTH;
        buttonConstraints.insets = new Insets(5, 0, 0, 0);
        buttonLayout.setConstraints(mClassifyButton, buttonConstraints);
        buttonPanel.add(mClassifyButton);

        JPanel actionPanel = new JPanel();
        GridBagLayout actionLayout = new GridBagLayout();
        GridBagConstraints actionConstraints = new GridBagConstraints();
        actionPanel.setLayout(actionLayout);
        actionConstraints.gridx = 0;
        actionConstraints.gridy = 0;
        actionConstraints.weighty = 1;
        actionConstraints.weightx = 0;
        actionConstraints.weighty = 0;
        actionConstraints.fill = GridBagConstraints.NONE;
        actionConstraints.anchor = GridBagConstraints.NORTH;
        actionConstraints.insets = new Insets(5, 0, 0, 0);
        actionLayout.setConstraints(buttonPanel, actionConstraints);
        actionPanel.add(buttonPanel);
        actionConstraints.gridy = 1;
        actionConstraints.weightx = 1; 
        // Only the message row takes extra vertical space, so the button row keeps its natural
        // height.
        actionConstraints.weighty = 1;  // so that panel expands
        actionConstraints.fill = GridBagConstraints.BOTH;
        actionConstraints.anchor = GridBagConstraints.NORTH;
        actionConstraints.insets = new Insets(1, 0, 0, 0);
        actionLayout.setConstraints(mStepProgressPanel, actionConstraints);
        actionPanel.add(mStepProgressPanel);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        constraints.gridy = 0;
        // Lets the whole action panel fill this panel in both directions.
        constraints.weighty = 1;  // so that panel expands
        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = new Insets(2, 2, 0, 2);
        layout.setConstraints(actionPanel, constraints);
        add(actionPanel);
    }

    /**
     * "Classify" button handler.  Runs the classification for the facet
     * container currently selected in the FacetContainerPanel and shows
     * the generated tree when done.
     */
    private void classify()
    {
        // throws an exception if another db based task has the lock
        try
        {
            // Fails when another database-based task holds the application lock. In that case we
            // return before touching any button or flag, so a running build is left undisturbed.
            ArchExecution.context().getApplication().tryLock();
        }
        catch(Exception pEx)
        {
            showWarning(
                Resources.get("CP_CLASSIFY_IGNORED_TITLE"), 
                Resources.get("CP_CLASSIFY_IGNORED_MSG"));
            return;
        }

        // initialize buttons, run it in its own thread so we then go to our
        // own loop to update the step progress panel
        mBuildDone = false;
        // Both flags must be cleared before the worker starts, because the status loop below exits
        // as soon as mBuildDone is true.
        mBuildFailed = false;
        mClassifyButton.setEnabled(false);
        mCancelButton.setEnabled(true);
        mStepProgressPanel.clearMessages();
        final FacetContainer fc = 
            FacetContainerPanel.getInstance().getFacetContainer();
        if (fc != null)
        {
            // A fresh monitor for each run, so the status loop never reads steps or messages left
            // over from an earlier classification.
            mProgressMonitor = new Progress();
            final ThreadTask buildTask =
                new ThreadTask()
                {
                    // Runs on the build thread. Every exit path sets mBuildDone, which is what
                    // ends the status loop.
                    public void task()
                    {
                        ProgressPanel progressPanel = NavigationFrame.getInstance().getProgressPanel();
                        try
                        {
                            // run the classification
                            ArchExecution.context().unloadAsMuchAsPossible();
                            ClassifyTask.classify(
                                mProgressMonitor,
                                fc.getName());
                            ArchExecution.context().unloadAsMuchAsPossible();
                            // Marks success; mBuildFailed stays false, so the status loop will
                            // load and show the new tree.
                            mBuildDone = true;
                        }
                        catch(InterruptedException ex)
                        {
                            // interrupted, this build will "fail"
                            progressPanel.setStatus(Resources.get("CP_CLASSIFY_INTERRUPTED_STATUS"));
                            // An interrupt counts as done and failed, so the status loop stops and
                            // skips loading results.
                            mBuildDone = true;
                            mBuildFailed = true;
                            mClassifyButton.setEnabled(true);
                        }
                        catch(Exception ex)
                        {
                            progressPanel.setStatus(Resources.get("CP_CLASSIFY_FAILED_STATUS"));
                            mStepProgressPanel.addMessage(Resources.get("CP_CLASSIFY_FAILED_MSG", new String[] { ex.getMessage() }));
                            ex.printStackTrace();
                            mBuildDone = true;
                            mBuildFailed = true;
                            mClassifyButton.setEnabled(true);
                        }
                        // Reached after success and after either failure, so Cancel is always
                        // disabled once the build ends.
                        mCancelButton.setEnabled(false);

                        try
                        {
                            // The follow-up refresh runs even after a failed or interrupted build;
                            // errors here are reported without affecting the build flags.
                            Kit.setFacetsHaveChanged(true);
                            Kit.redeployApplicationIfNeeded();
                            Roster.refreshRosters();
                            ActionFrame.refreshFacetRestrictionPanels();
                            progressPanel.clear();
                        }
                        catch(Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }

                        // Restores the normal cursor that was set to the wait cursor just before
                        // the task started.
                        ClassifyPanel.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                };
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final ProgressPanel progressPanel = NavigationFrame.getInstance().getProgressPanel();
            progressPanel.getProgressBar().setIndeterminate(true);
            progressPanel.setStatus(Resources.get("CP_CLASSIFY_IN_PROGRESS_STATUS"));

            // setup stop button, remove any previous action listeners that were already added
            JButton stopButton = progressPanel.getStopButton();
            // The stop button belongs to the shared progress panel. Old listeners are removed so a
            // stop press interrupts only this run's task and is not handled more than once.
            ActionListener[] als = stopButton.getActionListeners();
            if (als != null)
            {
                for(int i = 0; i < als.length; i++)
                {
                    stopButton.removeActionListener(als[i]);
                }
            }
            stopButton.addActionListener(
                new ActionListener()
                {
                    /**
                     * Interrupt the build task.
                     */
                    public void actionPerformed(ActionEvent e)
                    {
                        mStepProgressPanel.addMessage(Resources.get("CP_CLASSIFY_INTERRUPTED_STATUS"));
                        // The interrupt reaches the build thread, which typically surfaces it as
                        // the InterruptedException handled above.
                        buildTask.interrupt();

                        Runnable doSetProgressBarValue = new Runnable()
                        {
                            public void run()
                            {
                                progressPanel.setStatus("Operation interrupted.  Cleaning up...");
                                progressPanel.clear();
                                ClassifyPanel.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        };
                        SwingUtilities.invokeLater(doSetProgressBarValue);
                        // Flags are set here rather than waiting for the build thread, so the
                        // status loop ends on its next poll.
                        mBuildDone = true;
                        mBuildFailed = true;
                        mCancelButton.setEnabled(false);
                    }
                }
            );

            // start the task
            buildTask.go();

            // start status updates of documents
            ThreadTask statusTask =
                new ThreadTask()
                {
                    // Polls the progress monitor until the build is done, then updates the buttons
                    // and shows the result.
                    public void task()
                    {
                        int prevCount = 0;
                        int stepCount = 0;

                        // only exits the loop after the build is done, fall through after 
                        // loop in order to clean up the UI appropriately
                        while (!mBuildDone)
                        {
                            // update step progress
                            com.renrevia.util.Progress.Snapshot snapshot = mProgressMonitor.getSnapshot();
                            // One snapshot per pass keeps the labels, amounts and messages of a
                            // pass consistent with each other.
                            stepCount = snapshot.size();
                            // if number of steps changed, let the step progress panel know so it can adjust
                            if (stepCount != prevCount)
                            {
                                // The panel's step list is rebuilt only when the number of steps
                                // changes, not on every pass.
                                prevCount = stepCount;
                                String[] stepNames = new String[stepCount];
                                for(int i = 0; i < stepCount; i++)
                                {
                                    stepNames[i] = snapshot.getLabel(i);
                                }
                                mStepProgressPanel.setSteps(stepNames);
                            }
                            // update status of each step
                            for(int i = 0; i < stepCount; i++)
                            {
                                float percentDone = snapshot.getAmountDone(i);
                                // The amount is a fraction scaled to a percentage; for example
                                // 0.37 becomes 37.
                                mStepProgressPanel.setStepProgress(i, (int)(percentDone * 100));
                            }
                            // log messages
                            String messages = snapshot.getMessages();
                            if (messages != null && messages.length() > 0)
                            {
                                mStepProgressPanel.addMessage(messages);
                            }

                            // sleep a bit before updating again
                            try{Thread.sleep(500);}
                            catch(Exception ex){};
                        }

                        // show build is complete
                        mStepProgressPanel.setStepDone(stepCount-1);

                        // re-enable buttons
                        mClassifyButton.setEnabled(true);
                        mCancelButton.setEnabled(false);
                        
                        // Results are fetched only after success. After a failure, the tree keeps
                        // whatever it showed before.
                        if (!mBuildFailed)
                        {
                            try
                            {
                                // get new Facet Container
                                mFacetContainer = 
                                    Execution.context().navigation().getFacetContainer(fc.getName());
                            }
                            catch (NavigationException e)
                            {
                                // If the lookup fails, mFacetContainer keeps its previous value,
                                // and that is what gets shown below.
                                Kit.handleProgramException(e);
                            }
                            
                            // Select Facet Tree Tab
                            FacetContainerPanel fcPanel = FacetContainerPanel.getInstance();
                            // Switches to the results tab before filling it, so the user sees the
                            // new tree.
                            fcPanel.selectTab(FacetContainerPanel.RESULTS_TAB);
                            
                            // populate facet tree with new Facet Container
                            FacetTreePanel facetTreePanel = FacetTreePanel.getInstance();
                            facetTreePanel.setFacetContainer(mFacetContainer);
                        }
                    }
                };
            statusTask.go();

        }
        else
        {
            mClassifyButton.setEnabled(true);
            mCancelButton.setEnabled(false);
        }
    }

    /**
     * Reset the panel. Used when the selected facet container changes.
     */
    public void reset()
    {
        // Clears only the messages; the step progress and buttons are left as they are.
        mStepProgressPanel.clearMessages();
    }

    /**
     * Show a warning box.
     */
    public void showWarning(String pTitle, String pMessage)
    {
        // The cast assumes this panel sits inside a JFrame.
        JFrame frame = (JFrame)GUIKit.getWindow(this);
        JOptionPane.showMessageDialog(frame, pMessage, pTitle, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * "Cancel" button handler.
     */
    private void cancelBuild()
    {
        NavigationFrame navFrame = NavigationFrame.getInstance();
        ProgressPanel progressPanel = navFrame.getProgressPanel();
        // Stopping the progress panel triggers the stop-button listener installed by classify(),
        // which interrupts the build.
        progressPanel.stop();
    }

    /**
     * Get the Facet Container from the building process.
     */
    public FacetContainer getFacetContainer()
    {
        return mFacetContainer;
    }
}
