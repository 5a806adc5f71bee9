package com.renrevia.workbench.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Class manages the overall view by managing the GridbagLayout
 * and embedding a tab pane into it.
 */
public class TestRunPanel extends JPanel
{
    //////////
    // The instance.
    private static TestRunPanel sTestRunPanel;

    //////////
    // The selected test run.
    private TestRunInfo mTestRunInfo;

    //////////
    // The tab pane object utilized to house various tab panels.
    private JTabbedPane mTestRunTabPane;

    /**
     * Static method returns the singleton class instance.
     *
     * @return instance.
     */
    public static TestRunPanel getInstance()
    {
        // The instance is created on first use without synchronization, so it should be reached
        // only from the event thread. The public constructor still allows more instances.
        if (sTestRunPanel == null)
            sTestRunPanel = new TestRunPanel();
        return sTestRunPanel;
    }

    /**
     * This constructor builds the tab pane and its subpanels.
     */
    public TestRunPanel()
    {
        super();

        mTestRunTabPane = new JTabbedPane();
        mTestRunTabPane.addTab("Comparison of Selected Runs", new MatchedRunsTablePanel());

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        this.setLayout(gridbag);

        // Let the tab pane fill the panel:
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Weights of 1 with fill BOTH make the tab pane's single cell take all extra space in both
        // directions.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(mTestRunTabPane, constraints);
        add(mTestRunTabPane);
    }

    /**
     * Set the test run member to the specified value.
     *
     * @param pTestRunInfo - the new value for mTestRunInfo.
     */
    public void setTestRun(TestRunInfo pTestRunInfo)
    {
        mTestRunInfo = pTestRunInfo;
    }

    /**
     * Retrieve the test run member.
     *
     * @return mTestRunInfo member.
     */
    public TestRunInfo getTestRun()
    {
        return mTestRunInfo;
    }

} // End TestRunPanel.
