package com.renrevia.workbench.wizard;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Splits the question table above the single-question panel. The static instance is set only by
 * the constructor, so getInstance returns null until one is built.
 */
public class QuestionsPanel extends JPanel {

  private static QuestionsPanel sQuestionsPanel;
  private javax.swing.JSplitPane mVerticalSplitPane;
  private QuestionTablePanel mQuestionTablePanel;
  private QuestionPanel mQuestionPanel;

  public static QuestionsPanel getInstance() {
    return sQuestionsPanel;
  }


  public QuestionsPanel() {
    sQuestionsPanel = this;
    //find the available size big enough for each panel
    Container parent = Wizard.getInstance();
    Dimension parentSize = parent.getSize();
    // Each half gets half of the wizard height left after 200 pixels are set aside; for example, a
    // 1000-pixel window gives 400 each. The wizard needs its size before this runs, or the value
    // can be negative.
    int panelHeight = (parentSize.height - 200) / 2;

    //create a preferred size that will accommodate both upper and lower panels
    Dimension preferredSize = new Dimension(800, panelHeight);

    //create the upper table
    mQuestionTablePanel = new QuestionTablePanel(null);
    mQuestionTablePanel.setPreferredSize(preferredSize);

    //create the question panel
    mQuestionPanel = QuestionPanel.getInstance();
    mQuestionPanel.setPreferredSize(preferredSize);

    //create the split pane
    mVerticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, mQuestionTablePanel, mQuestionPanel);
    mVerticalSplitPane.setDividerSize(10);
    mVerticalSplitPane.setLastDividerLocation(panelHeight);
    mVerticalSplitPane.setOneTouchExpandable(true);

    /* *************** LAY OUT THE PANEL ******************* */;
    GridBagLayout gridbag1 = new GridBagLayout();
    GridBagConstraints c1 = new GridBagConstraints();
    this.setLayout(gridbag1);

    //split pane
    c1.gridwidth = 1;
    c1.gridx = 0;
    c1.gridy = 0;
    c1.weightx = 1.0;
    c1.weighty = 1.0;
    c1.anchor = GridBagConstraints.NORTHWEST;
    c1.fill = GridBagConstraints.BOTH;
    gridbag1.setConstraints(mVerticalSplitPane, c1);
    this.add(mVerticalSplitPane);
    /* *************** END OF LAY OUT THE PANEL ******************* */;
  }

  public QuestionTablePanel getQuestionTablePanel() {
    return mQuestionTablePanel;
  }

  public QuestionPanel getQuestionPanel() {
    return mQuestionPanel;
  }

  public void setSelectedQuestion(QuestionInfo pQuestion) {
    // A null question is ignored, so the lower panel keeps showing the last question.
    if (mQuestionPanel != null && pQuestion != null) {
      mQuestionPanel.setQuestion(pQuestion);
    }
  }


}
