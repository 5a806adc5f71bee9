package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.Validate;
import com.renrevia.workbench.language.rule.conditions.lang.IntentMatchDialog;

import gnu.trove.TIntObjectHashMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel with two side-by-side columns of example questions: OK (should match the intent) and BAD
 * (should not match). Each column is its own GridBag panel, laid out in rows of field, test button
 * and delete button.
 */
public class IntentQuestionsPanel extends JPanel {
  static final int OK = 0;
  static final int BAD = 1;
  /**
   * Iteration order sets the column order: OK goes in gridx 0 and BAD in gridx 1.
   */
  static final int[] QUESTION_TYPES = {OK, BAD};
  private IntentFrame mFrame;
  private Intent mIntent;
  private Language mLanguage;
  /**
   * These maps are keyed by question type. Each type owns one panel, layout and constraints object
   * that persist across calls, so gridy keeps counting rows across every addQuestion call.
   */
  private TIntObjectHashMap mLabelMap = new TIntObjectHashMap();
  private TIntObjectHashMap mPanelMap = new TIntObjectHashMap();
  private TIntObjectHashMap mGridBagMap = new TIntObjectHashMap();
  private TIntObjectHashMap mConstraintsMap = new TIntObjectHashMap();

  /**
   * Builds the matching and non-matching question panels.
   * @param pFrame reference to the intent frame
   * @param pLanguage the language instance of this tab
   */
  public IntentQuestionsPanel(IntentFrame pFrame, Language pLanguage) throws Exception {
    mFrame = pFrame;
    mLanguage = pLanguage;
    mLabelMap.put(OK, new WLabel(Resources.get("INTENT_MATCH_QUESTIONS_LABEL") + ":"));
    mLabelMap.put(BAD, new WLabel(Resources.get("INTENT_DONT_MATCH_QUESTIONS_LABEL") + ":"));

    for (int i = 0; i < QUESTION_TYPES.length; i++) {
      int type = QUESTION_TYPES[i];
      JPanel panel = new JPanel();
      panel.setBorder(null);
      GridBagLayout typeGridBag = new GridBagLayout();
      GridBagConstraints typeConstraints = new GridBagConstraints();
      typeConstraints.gridy = 0;
      mPanelMap.put(type, panel);
      mGridBagMap.put(type, typeGridBag);
      mConstraintsMap.put(type, typeConstraints);
      panel.setLayout(typeGridBag);
      // Three blank rows per column to start with, and a vertical filler after them so the rows
      // sit at the top of the scroll pane.
      addQuestion(type);
      addQuestion(type);
      addQuestion(type);
      addVerticalFill(type);
    }

    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    setLayout(gridBag);
    constraints.gridx = 0;
    constraints.gridy = 0;

    for (int i = 0; i < QUESTION_TYPES.length; i++) {
      constraints.gridx = i;
      constraints.gridy = 0;

      final int type = QUESTION_TYPES[i];
      WLabel label = (WLabel) mLabelMap.get(type);
      JPanel panel = (JPanel) mPanelMap.get(type);
      // Fixed height of 84 keeps the column short; extra rows scroll instead of growing the panel.
      JScrollPane scrollPane = new JScrollPane(panel);
      scrollPane.setMinimumSize(new Dimension(250, 84));
      scrollPane.setPreferredSize(new Dimension(200, 84));
      scrollPane.setMaximumSize(new Dimension(250, 84));
      scrollPane.setBorder(null);

      JButton addQuestionButton = new JButton(Resources.get("INTENT_ADD_A_QUESTION_BUTTON"));
      addQuestionButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The filler must be removed and re-added after the new row. Otherwise the new row lands
          // below the filler and appears at the bottom of the scroll pane.
          addQuestion(type);
          removeVerticalFill(type);
          addVerticalFill(type);
        }
      });
      addQuestionButton.setMargin(new Insets(0, 2, 0, 2));

      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      // The first column gets a 5-pixel left inset and the second gets 10, to leave a gap between
      // the columns.
      constraints.insets = new Insets(0,i==0?5:10,0,0);
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      gridBag.setConstraints(label, constraints);
      add(label);

      constraints.gridy++;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.insets = new Insets(0,i==0?5:10,0,0);
      constraints.fill = GridBagConstraints.BOTH;
      gridBag.setConstraints(scrollPane, constraints);
      add(scrollPane);

      constraints.gridy++;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      gridBag.setConstraints(addQuestionButton, constraints);
      add(addQuestionButton);
    }

  }

  public void setFrame(IntentFrame pFrame) {
    mFrame = pFrame;
  }

  /**
   * Finds the first field that is completely blank so new values can be inserted..
   * @return the first field that is  completely blank so new values can be inserted.
   */
  private CutAndPasteField findFirstBlankLine(int pQuestionType) {
    JPanel panel = (JPanel) mPanelMap.get(pQuestionType);
    Component[] components = panel.getComponents();
    int compCount = components != null ? components.length : 0;

    for (int i = 0; i < compCount; i++) {
      Component comp = components[i];
      if (comp instanceof CutAndPasteField) {
        CutAndPasteField field = (CutAndPasteField) comp;
        String text = field.getText().trim();
        if (text.length() == 0) {
          return field;
        }
      }
    }
    // The new row is added after the filler label. That is acceptable here because setQuestions
    // re-adds the filler after all questions are placed.
    addQuestion(pQuestionType);
    return findFirstBlankLine(pQuestionType);
  }


  /**
   * Adds a question to the list and creates additional fields if needed.
   * @param pQuestion the question to add.
   * @param pQuestionType the type of question to add
   */
  private void addQuestion(String pQuestion, int pQuestionType) {
    if (pQuestion != null && pQuestion.trim().length() > 0
            && (getQuestions(pQuestionType) == null || !getQuestions(pQuestionType).contains(pQuestion))) {
      CutAndPasteField field = findFirstBlankLine(pQuestionType);
      field.setText(pQuestion);
    }
  }

  /**
   * Creates a new field to append to the dialog.
   * @param pQuestionType the type of question to add
   */
  private void addQuestion(final int pQuestionType) {
    final JPanel panel = (JPanel) mPanelMap.get(pQuestionType);
    final CutAndPasteField field = new CutAndPasteField();
    final JButton deleteButton = new JButton(GUIKit.icon("REMOVE_ELEMENT"));
    final JButton testButton = new JButton(Resources.get("INTENT_TEST_QUESTION_BUTTON"));
    deleteButton.setToolTipText(Resources.get("INTENT_TOOLTIP_DELETE_QUESTION"));
    deleteButton.setBorder(null);
    testButton.setToolTipText(Resources.get("INTENT_TOOLTIP_TEST_QUESTION"));
    testButton.setMargin(new Insets(0, 2, 0, 2));

    final GridBagLayout gridBag = (GridBagLayout) mGridBagMap.get(pQuestionType);
    final GridBagConstraints constraints = (GridBagConstraints) mConstraintsMap.get(pQuestionType);

    constraints.gridx = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    gridBag.setConstraints(field, constraints);
    panel.add(field);
    constraints.gridx = 1;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(testButton, constraints);
    panel.add(testButton);
    constraints.gridx = 2;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(deleteButton, constraints);
    panel.add(deleteButton);
    // Advance after the last cell so the next row, or the filler, takes a fresh row.
    constraints.gridy++;

    testButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        testQuestion(field.getText());
      }
    });

    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Removing the row leaves its gridy unused. GridBagLayout collapses empty rows, so no gap
        // shows.
        field.setBackground(Color.yellow);
        panel.remove(field);
        panel.remove(deleteButton);
        panel.remove(testButton);
        // Revalidating the scroll pane's container (the viewport) lets the scroll region shrink.
        Container parent = panel.getParent();
        parent.invalidate();
        parent.validate();
        parent.repaint();
      }
    });

    // getParent is null while the constructor is still building, so layout is refreshed only after
    // the panel is attached.
    Container parent = getParent();
    if (parent != null) {
      parent.invalidate();
      parent.validate();
      parent.repaint();
    }
  }

  /**
   * Tests a natural language question against the current intent.
   * @param pQuestion the natural language question to test.
   */
  private void testQuestion(String pQuestion) {
    DomainList activeDomainList = DictionaryManager.getInstance().getDomainList();
    if (activeDomainList != null) {
      String actionName = "Test Question";

      if (!Validate.isDomainInList(mFrame.getDomain(), activeDomainList)) {
        JOptionPane.showMessageDialog(mFrame, Resources.get("INTENT_NOT_IN_DOMAIN_LIST_MSG",
                new String[] {actionName, mFrame.getName(), activeDomainList.getName()}),
                Resources.get("INTENT_ACTION_IGNORED_TITLE"), JOptionPane.WARNING_MESSAGE);
        return;
      }

      Language dlLanguage = activeDomainList.getLanguage();
      if (!mLanguage.equals(dlLanguage)) {
        JOptionPane.showMessageDialog(mFrame, Resources.get("INTENT_LANGUAGE_NOT_SUPPORTED_MSG",
                new String[] {actionName, mFrame.getName(), activeDomainList.getName(), dlLanguage.getLabel()}),
                Resources.get("INTENT_ACTION_IGNORED_TITLE"), JOptionPane.WARNING_MESSAGE);
          return;
      }

      // The match runs inside a StatusTask so progress messages are shown. The status line is
      // cleared whether or not the health check passes.
      StatusTask task = new StatusTask(LEKSKit.STATUS, false) {
        public void task() throws Exception {
            LEKSKit.STATUS.set(Resources.get("RULE_STATUS_VALIDATING"));
            StringBuffer msgBuffer = new StringBuffer();
            // isHealthy always returns true here, so the else branch is never reached from this
            // class.
            if (isHealthy(msgBuffer)) {
                LEKSKit.STATUS.set(Resources.get("RULE_STATUS_CHECKING_COMP_PHRASES"));
                LEKSKit.STATUS.set(Resources.get("RULE_STATUS_MATCHING_PATTERNS"));
                IntentMatchDialog matchDialog = new IntentMatchDialog(mFrame, pQuestion);
                matchDialog.test();
            } else {
                LEKSKit.showHealthMessage(
                        Resources.get("RULE_CANT_MATCH_TITLE"),
                        Resources.get("RULE_CANT_MATCH_MSG", new String[] {"Intent"}) + ": ",
                        msgBuffer.toString());
            }
            LEKSKit.STATUS.clear();
        }
      };
      task.go();
    }
  }


  /**
   * Adds an empty label that will go to the end of the questionsPanel used by the scroll pane.
   *  This allows for the added question fields to justify to the top of the scroll pane
   */
  private void addVerticalFill(int pQuestionType) {
    JPanel panel = (JPanel) mPanelMap.get(pQuestionType);
    GridBagLayout gridBag = (GridBagLayout) mGridBagMap.get(pQuestionType);
    GridBagConstraints constraints = (GridBagConstraints) mConstraintsMap.get(pQuestionType);
    JLabel verticalFill = new JLabel("");

    // Resets gridwidth in case it was changed elsewhere; the filler occupies column 0 of the next
    // free row.
    constraints.gridwidth = 1;

    constraints.gridx = 0;
    constraints.weightx = 0.0; // keep the label as small as possible.
    // This is the only nonzero weighty in the column, so it takes all spare height and pushes the
    // rows to the top.
    constraints.weighty = 0.1; // let it take up the vertical space
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.VERTICAL;
    gridBag.setConstraints(verticalFill, constraints);
    panel.add(verticalFill);
    verticalFill.setVisible(true);
  }

  /**
   * removes the vertical filler label.
   */
  private void removeVerticalFill(int pQuestionType) {
    JPanel panel = (JPanel) mPanelMap.get(pQuestionType);
    Component[] components = panel.getComponents();
    int compCount = components != null ? components.length : 0;

    for (int i = 0; i < compCount; i++) {
      Component comp = components[i];
      if (comp instanceof JLabel) {
        panel.remove(comp);
        break;
      }
    }
  }

  public List getOkQuestions() {
    return getQuestions(OK);
  }

  public List getBadQuestions() {
    return getQuestions(BAD);
  }

  /**
   * Sets whether or not the question that match this intent should be colored blue or red
   * where a matching entity is shown by blue values.
   * @param pMatches the list of boolean values containg a true value
   * for each value that should be colored blue.
   */
  public void setOkMatches(boolean[] pMatches) {
    JPanel panel = (JPanel) mPanelMap.get(OK);
    Component[] components = panel.getComponents();
    int compCount = components != null ? components.length : 0;
    int matchCount = pMatches != null ? pMatches.length : 0;
    int j = 0;

    for (int i = 0; i < compCount; i++) {
      Component comp = components[i];
      if (comp instanceof CutAndPasteField && (j < matchCount)
              && ((CutAndPasteField) comp).getText().trim().length() > 0) {
        CutAndPasteField field = (CutAndPasteField) comp;
        field.setForeground(pMatches[j++] ? Color.blue : Color.red);
      }
    }
  }

  /**
   * Sets whether or not the questions that should not match this intent are colored red or blue
   * where a matching entity is shown by red values.
   *
   * @param pMatches the list of boolean values containg a true value
   * for each value that should be colored red.
   */
  public void setBadMatches(boolean[] pMatches) {
    JPanel panel = (JPanel) mPanelMap.get(BAD);
    Component[] components = panel.getComponents();
    int compCount = components != null ? components.length : 0;
    int matchCount = (pMatches != null ? pMatches.length : 0);
    int j = 0;

    for (int i = 0; i < compCount; i++) {
      Component comp = components[i];
      if (comp instanceof CutAndPasteField && j < matchCount
              && ((CutAndPasteField) comp).getText().trim().length() > 0) {
        CutAndPasteField field = (CutAndPasteField) comp;
        field.setForeground(pMatches[j++] ? Color.red : Color.blue);
      }
    }
  }

  /**
  * Get the question examples text from the dialog.
  * @return the question examples that were entered on the dialog.
  */
  public ArrayList getQuestions(int pQuestionType) {
    JPanel panel = (JPanel) mPanelMap.get(pQuestionType);
    ArrayList questionList = new ArrayList();
    Component[] components = panel.getComponents();
    int compCount = components != null ? components.length : 0;

    for (int i = 0; i < compCount; i++) {
      Component comp = components[i];
      if (comp instanceof CutAndPasteField) {
        String question = ((CutAndPasteField) comp).getText().trim();
        if (question.length() > 0) {
          questionList.add(question);
        }
      }
    }
    return questionList;
  }

  public void setIntent(Intent pIntent) {
    mIntent = pIntent;
    // setQuestions skips a null list, so in that case the previous questions of that type stay on
    // screen.
    setQuestions(mIntent.getMatchingExamples(mLanguage), OK);
    setQuestions(mIntent.getNonMatchingExamples(mLanguage), BAD);
    mFrame.pack();
  }

  /**
   * Sets the questions corresponding to the questions list onto this dialog.
   */
  public void setQuestions(List pList, int pQuestionType) {
    if (pList != null) {
      JPanel panel = (JPanel) mPanelMap.get(pQuestionType);
      // Clears every row and the filler, and resets gridy so rows restart at the top. Rows come
      // from findFirstBlankLine, which appends one as needed, and the filler is re-added at the
      // end.
      panel.removeAll();
      // reset the Y grid so the new fields start from the top row again.
      GridBagConstraints constraints = (GridBagConstraints) mConstraintsMap.get(pQuestionType);
      constraints.gridy = 0;
      for (int i = 0; i < pList.size(); i++) {
        String question = (String) pList.get(i);
        addQuestion(question, pQuestionType);
      }
      addVerticalFill(pQuestionType);
    }
  }

  /**
   * @return the tab name
   */
  public String getName() {
      return Resources.get("RULE_QUESTION_EXAMPLES");
  }

  /**
   * @return true if the tab is empty
   */
  public boolean isEmpty() {
      // Blank fields don't count, so a column with only empty rows is treated as empty.
      return getOkQuestions().size() ==0 && getBadQuestions().size()==0;
  }

  /**
   *
   * @return always true; the questions are not checked here
   */
  public boolean isHealthy(StringBuffer pMsgBuffer) {
      return true;
  }
}
