/*
 * Shows detail tabs for one question: a Test History tab always and a Matching Rules tab only when
 * Wizard.sRulesEnabled is set, with setQuestion passing the chosen question to each tab that was
 * built.
 */
package com.renrevia.workbench.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class QuestionPanel extends JPanel {

  /**
   * Filled lazily by getInstance; the public constructor does not record itself here.
   */
  private static QuestionPanel sQuestionPanel;
  private QuestionInfo mQuestionInfo;
  private JTabbedPane mQuestionTabPane;
  private QuestionRulesPanel mRulesPanel;
  private TestHistoryPanel mHistoryPanel;

  public static QuestionPanel getInstance() {
    if (sQuestionPanel == null) {
      sQuestionPanel = new QuestionPanel();
    }
    return sQuestionPanel;
  }

  public QuestionPanel() {

    //create each panel
    if (Wizard.sRulesEnabled) {
      mRulesPanel = new QuestionRulesPanel();
    }
    mHistoryPanel = new TestHistoryPanel();

    //create the tabbed pane and its tabs
    mQuestionTabPane = new JTabbedPane();
    mQuestionTabPane.addTab("Test History", mHistoryPanel);
    if (Wizard.sRulesEnabled) {
      mQuestionTabPane.addTab("Matching Rules", mRulesPanel);
    }

    /* LAY OUT THE PANEL */
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    // A single cell weighted and filled both ways, so the tabbed pane takes the whole panel.
    this.setLayout(gridbag);

    //tabbed pane
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(mQuestionTabPane, c);
    this.add(mQuestionTabPane);
  }


  public void setQuestion(QuestionInfo pQuestionInfo) {
    mQuestionInfo = pQuestionInfo;
    mHistoryPanel.setQuestion(pQuestionInfo);
    if (Wizard.sRulesEnabled) {
      mRulesPanel.setQuestion(pQuestionInfo);
    }
  }

  public QuestionInfo getQuestion() {
    return mQuestionInfo;
  }
}
