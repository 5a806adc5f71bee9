/*
 * Builds the test-runs view: a vertical split pane with the run table above the single-run detail
 * panel, filling this panel through a one-cell GridBag. Construction reads Wizard, TopPanel (and
 * its tree panel) and TestRunPanel through their getInstance methods, so those must exist first,
 * and the table starts on the tree's top node.
 */
package com.renrevia.workbench.wizard;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class TestRunsPanel extends JPanel {
    private static TestRunsPanel sTestRunsPanel;

    public static TestRunsPanel getInstance() {
        return sTestRunsPanel;
    }

    private JSplitPane mVerticalSplitPane;

    private TestRunTablePanel mTestRunTablePanel;
    private TestRunPanel mTestRunPanel;

    public TestRunsPanel() {
        GridBagConstraints constraints;
        GridBagLayout gridbag;
        Container wizard;
        Dimension wizardSize;
        int panelHeight;
        Dimension preferredSize;
        TopPanel topPanel;

        sTestRunsPanel = this;

        wizard = Wizard.getInstance();
        wizardSize = wizard.getSize();
        // Each half gets half of the wizard height left after 200 pixels; for example, a
        // 1000-pixel wizard gives (1000 - 200) / 2 = 400.
        panelHeight = (wizardSize.height - 200) / 2;
        preferredSize = new Dimension(800, panelHeight);

        topPanel = TopPanel.getInstance();
        mTestRunTablePanel = new TestRunTablePanel(topPanel.getTreePanel().getTopNode());
        mTestRunTablePanel.setPreferredSize(preferredSize);

        mTestRunPanel = TestRunPanel.getInstance();
        mTestRunPanel.setPreferredSize(preferredSize);

        mVerticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                mTestRunTablePanel, mTestRunPanel);
        mVerticalSplitPane.setDividerSize(10);
        // The divider position that one-touch expanding returns to.
        mVerticalSplitPane.setLastDividerLocation(panelHeight);
        mVerticalSplitPane.setOneTouchExpandable(true);

        gridbag = new GridBagLayout();
        constraints = new GridBagConstraints();
        setLayout(gridbag);

        constraints.gridwidth = 1;
        constraints.gridx = 0;
        // gridy starts at GridBagConstraints.RELATIVE, which is -1, so the increment places the
        // split pane in row 0.
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(mVerticalSplitPane, constraints);
        add(mVerticalSplitPane);
    }//end constructor

    public TestRunTablePanel getTestRunTablePanel() {
        return mTestRunTablePanel;
    }//end getTestRunTablePanel

    public TestRunPanel getTestRunPanel() {
        return mTestRunPanel;
    }//end getTestRunPanel

    public void setSelectedTestRun(TestRunInfo pTestRun) {
        if (mTestRunPanel != null)
            mTestRunPanel.setTestRun(pTestRun);
    }//end setSelectedTestRun

}//end class TestRunsPanel
