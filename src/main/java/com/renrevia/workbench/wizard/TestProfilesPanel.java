/*
 * Stacks the profile table above the TestProfilePanel detail view in a vertical split pane and
 * links the two. The table reaches setSelectedTestProfile through getInstance, which refreshes the
 * table's buttons and passes the profile on. getInstance creates the panel lazily, and the
 * constructor also registers itself, so the last constructed panel is the one returned.
 */
package com.renrevia.workbench.wizard;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class TestProfilesPanel
  extends JPanel {
  private static TestProfilesPanel sTestProfilesPanel;

  public static TestProfilesPanel getInstance() {
    if (sTestProfilesPanel == null) {
      sTestProfilesPanel = new TestProfilesPanel();
    }
    return sTestProfilesPanel;
  }

  private JSplitPane mVerticalSplitPane;
  private TestProfileTablePanel mTestProfileTablePanel;
  private TestProfilePanel mTestProfilePanel;

  public TestProfilesPanel() {
    sTestProfilesPanel = this;

    Container parent = Wizard.getInstance();
    Dimension parentSize = parent.getSize();
    // Each half gets half of the wizard's height less 200 pixels, at a fixed width of 800. For
    // example, a 900-pixel wizard gives (900-200)/2 = 350 per half.
    int panelHeight = ((parentSize.height - 200) / 2);
    Dimension preferredSize = new Dimension(800, panelHeight);

    // Built with a null node, so the table starts empty until setNode is called on it.
    mTestProfileTablePanel = new TestProfileTablePanel(null);
    mTestProfileTablePanel.setPreferredSize(preferredSize);

    mTestProfilePanel = TestProfilePanel.getInstance();
    mTestProfilePanel.setPreferredSize(preferredSize);

    mVerticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                                        mTestProfileTablePanel, mTestProfilePanel);
    mVerticalSplitPane.setDividerSize(10);
    mVerticalSplitPane.setLastDividerLocation(panelHeight);
    mVerticalSplitPane.setOneTouchExpandable(true);

    GridBagLayout gridbag1 = new GridBagLayout();
    GridBagConstraints c1 = new GridBagConstraints();
    setLayout(gridbag1);
    c1.gridwidth = 1;
    c1.gridx = 0;
    c1.gridy++;
    c1.weightx = 1.0;
    c1.weighty = 1.0;
    c1.fill = GridBagConstraints.BOTH;
    gridbag1.setConstraints(mVerticalSplitPane, c1);
    add(mVerticalSplitPane);
  }

  public TestProfileTablePanel getTestProfileTablePanel() {
    return mTestProfileTablePanel;
  }

  public TestProfilePanel getTestProfilePanel() {
    return mTestProfilePanel;
  }

  public void setSelectedTestProfile(TestProfile pTestProfile) {
    mTestProfileTablePanel.resetActions();
    if (mTestProfilePanel != null) {
      mTestProfilePanel.setTestProfile(pTestProfile);
    }
  }
}
