/*
 * Builds the control strip of the grading window: it shows the current question and its question
 * set, lets the user step through a fixed list of question IDs, and for each question collects one
 * response ID per run and passes them, with the chosen purpose, to the shared GradingPanel. Every
 * navigation path (buttons, typed number) sets mQuestionIndex and then calls setQuestion, which
 * reloads the question from DBKit, refreshes the fields and re-enables the buttons. The purpose
 * combo box and the "No Content" box act on whatever setQuestion last stored in
 * mCurrentResponseIDs and mQuestionID.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.workbench.gui.GUIKit;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GradingControlPanel extends JPanel {
  /**
   * Set only at the end of the constructor, so getInstance returns null until a panel has been
   * fully built, and afterwards returns the most recently built one.
   */
  private static GradingControlPanel sGradingControlPanel = null;

  private int[]           mRunIDs;
  private int             mQuestionSetID;
  private int             mQuestionID;
  /**
   * One response ID per run for the question on screen, in the same order as mRunIDs; null until
   * setQuestion first succeeds.
   */
  private int[]           mCurrentResponseIDs;
  /**
   * Optional caller-supplied response IDs indexed by question position; when null, responses are
   * looked up per run in the database instead.
   */
  private int[]           mResponseIDs;
  /**
   * Zero-based position in mQuestionIDs, or -1 when the list is empty.
   */
  private int             mQuestionIndex;
  private int             mQuestionCount;
  private GradingPanel    mGradingPanel;
  private int[]           mQuestionIDs;
  private QuestionInfo    mQuestionInfo;
  private JTextField      mQuestionSetField;
  private JTextField      mQuestionField;
  private JTextField      mQuestionNoField;
  private JLabel          mMaxField;
  private JComboBox       mPurposeComboBox;
  private JButton         mShowResponseButton;
  private JCheckBox       mNoContentCheckBox;
  private JButton         mFirstButton;
  private JButton         mPrevButton;
  private JButton         mNextButton;
  private JButton         mLastButton;

  static GradingControlPanel getInstance() {
    return sGradingControlPanel;
  }

  public GradingControlPanel(int[] pRunIDs, int[] pQuestionIDs, int[] pResponseIDs, GradingPanel pGradingPanel) {
    Insets               button_insets;
    JPanel               question_count_panel;
    JLabel               question_set_label;
    JLabel               question_label;
    JPanel               navigation_panel;
    JLabel               purpose_label;
    TreeSet              all_purposes_set;
    int                  run_count;
    int                  index;
    ArrayList            run_purposes_list;
    String               selected_purpose;
    Iterator             iterator;
    String               purpose;
    GridBagLayout        grid_bag;
    GridBagConstraints   constraints;

    mRunIDs             = pRunIDs;
    // The question set comes from the first run only; with no runs, 0 is passed to the lookup.
    mQuestionSetID      = DBKit.getQuestionSetIdForRun(((pRunIDs != null) && (pRunIDs.length > 0)) ? pRunIDs[0] : 0);
    mQuestionID         = -1;
    mCurrentResponseIDs = null;
    mQuestionInfo       = null;
    mGradingPanel       = pGradingPanel;
    mQuestionIDs        = pQuestionIDs;
    mQuestionCount      = mQuestionIDs.length;
    // With no questions the index is -1, so the number field below shows "0" and the "of" label
    // shows "0".
    mQuestionIndex      = (mQuestionCount > 0) ? 0 : -1;
    mResponseIDs        = pResponseIDs;
    mQuestionNoField    = new JTextField(String.valueOf(mQuestionIndex + 1),4);
    mMaxField           = new JLabel(String.valueOf(mQuestionCount),4);
    mQuestionNoField.setBackground(Color.WHITE);
    mQuestionNoField.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String  text;
          int     question_no;

          text = mQuestionNoField.getText();

          try {
            question_no = Integer.parseInt(text);

            // Only 1..count is accepted; e.g. with 10 questions "3" moves to index 2, while "0" or
            // "11" just restores the current number in the field.
            if ((question_no > 0) && (question_no <= mQuestionCount)) {
              mQuestionIndex = question_no - 1;
              setQuestion(mQuestionIndex);
            } else {
              mQuestionNoField.setText(String.valueOf(mQuestionIndex + 1));
            }
          } catch (NumberFormatException ex) {
            // entering "C" toggles XSL caching
            if (text.equalsIgnoreCase("C")) {
              HTMLOutput.setCacheXSL(! HTMLOutput.getCacheXSL());
            }

            // Any non-numeric text, including the caching toggle, is replaced by the current
            // question number.
            mQuestionNoField.setText(String.valueOf(mQuestionIndex + 1));
          }
        }
      }
    );
    question_count_panel = new JPanel();
    question_count_panel.setLayout(new FlowLayout(FlowLayout.LEFT,3,3));
    question_count_panel.add(new JLabel("Question"));
    question_count_panel.add(mQuestionNoField);
    question_count_panel.add(new JLabel("of"));
    question_count_panel.add(mMaxField);
    mFirstButton = new JButton(GUIKit.icon("FIRST_PAGE"));
    mPrevButton  = new JButton(GUIKit.icon("PREV_PAGE"));
    mNextButton  = new JButton(GUIKit.icon("NEXT_PAGE"));
    mLastButton  = new JButton(GUIKit.icon("LAST_PAGE"));
    button_insets = new Insets(0,0,0,0);
    mFirstButton.setMargin(button_insets);
    mPrevButton.setMargin(button_insets);
    mNextButton.setMargin(button_insets);
    mLastButton.setMargin(button_insets);
    mFirstButton.setToolTipText("First Question");
    mPrevButton.setToolTipText("Previous Question");
    mNextButton.setToolTipText("Next Question");
    mLastButton.setToolTipText("Last Question");
    mFirstButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          mQuestionIndex = 0;
          setQuestion(mQuestionIndex);
        }
      }
    );
    mPrevButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The decrement and increment rely on resetActions disabling these buttons at the ends
          // of the list; setQuestion also ignores an index outside the list without changing the
          // display.
          setQuestion(--mQuestionIndex);
        }
      }
    );
    mNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setQuestion(++mQuestionIndex);
        }
      }
    );
    mLastButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          mQuestionIndex = mQuestionCount - 1;
          setQuestion(mQuestionIndex);
        }
      }
    );
    navigation_panel = new JPanel();
    navigation_panel.setLayout(new FlowLayout(FlowLayout.LEFT,3,3));
    navigation_panel.add(mFirstButton);
    navigation_panel.add(mPrevButton);
    navigation_panel.add(mNextButton);
    navigation_panel.add(mLastButton);
    question_set_label = new JLabel("Question Set:");
    question_label     = new JLabel("Question:");
    purpose_label      = new JLabel("Purpose:");
    mQuestionSetField  = new JTextField(" " + DBKit.getQuestionSetName(mQuestionSetID));
    mQuestionField     = new JTextField("");
    mQuestionSetField.setEditable(false);
    mQuestionField.setEditable(false);
    mQuestionField.setBackground(Color.WHITE);
    mQuestionSetField.setBackground(Color.WHITE);
    // A TreeSet merges the purposes of all runs, dropping duplicates and keeping them sorted for
    // the combo box.
    all_purposes_set = new TreeSet();

    if (pRunIDs != null) {
      run_count = pRunIDs.length;

      for (index = 0; index < run_count; index++) {
        run_purposes_list = DBKit.getRunPurposes(pRunIDs[index]);

        if (run_purposes_list != null) {
          all_purposes_set.addAll(run_purposes_list);
        }
      }
    }

    mPurposeComboBox = new JComboBox();

    // Falls back to a single "Answer" entry so the combo box is never empty and getSelectedItem
    // never returns null in setQuestion.
    if (all_purposes_set.size() == 0) {
      all_purposes_set.add("Answer");
    }

    // TopPanel must already exist, because its instance is dereferenced here.
    selected_purpose = TopPanel.getInstance().getSelectedPurpose();

    for (iterator = all_purposes_set.iterator(); iterator.hasNext(); ) {
      purpose = (String)iterator.next();
      mPurposeComboBox.addItem(purpose);

      // If no purpose matches the one chosen in TopPanel, the combo box keeps the first item
      // added, which Swing's default model selects automatically.
      if (purpose.equals(selected_purpose)) {
        mPurposeComboBox.setSelectedItem(purpose);
      }
    }

    // The listener is attached only after the items are added, so filling the box does not call
    // setResponse before any response IDs are loaded.
    mPurposeComboBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           String purpose;

           purpose = (String)mPurposeComboBox.getSelectedItem();
           mGradingPanel.setResponse(mCurrentResponseIDs,purpose);
         }
       }
    );
    mShowResponseButton = new JButton("Show Response");
    mShowResponseButton.setToolTipText("Display the response to the current question in a browser");
    mShowResponseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (mCurrentResponseIDs != null) {
            for (int index = 0; index < mCurrentResponseIDs.length; index++) {
              DBKit.showResponse(mCurrentResponseIDs[index]);
            }
          }
        }
      }
    );
    mNoContentCheckBox = new JCheckBox("No Content");
    mNoContentCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          boolean no_content;

          // mQuestionID stays -1 until a question is shown, so the box does nothing before that.
          if (mQuestionID >= 0) {
            no_content = mNoContentCheckBox.isSelected();
            DBKit.setNoContentForQuestion(mQuestionID,no_content);
            // The flag is written to the database first and then mirrored in the question table so
            // both views agree.
            QuestionTablePanel.getInstance().setNoContentForQuestion(mQuestionID,no_content);
          }
        }
      }
    );

    // Row 0 holds seven cells at gridx 0 to 6; row 1 puts the question label at 0, the question
    // field across columns 1 to 5, and the navigation buttons at 6, under the question counter.
    grid_bag       = new GridBagLayout();
    constraints    = new GridBagConstraints();
    setLayout(grid_bag);
    // question set label
    constraints.gridwidth   = 1;
    constraints.gridx       = 0;
    constraints.gridy       = 0;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.EAST;
    constraints.fill        = GridBagConstraints.NONE;
    grid_bag.setConstraints(question_set_label,constraints);
    add(question_set_label);
    // question set field
    constraints.gridwidth   = 1;
    constraints.gridx++;
    constraints.weightx     = 1;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.WEST;
    constraints.fill        = GridBagConstraints.HORIZONTAL;
    grid_bag.setConstraints(mQuestionSetField,constraints);
    add(mQuestionSetField);
    // purpose label
    constraints.insets      = new Insets(0,10,0,0);
    constraints.gridwidth   = 1;
    constraints.gridx++;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.EAST;
    constraints.fill        = GridBagConstraints.NONE;
    grid_bag.setConstraints(purpose_label,constraints);
    add(purpose_label);
    // purpose combo box
    constraints.insets      = new Insets(0,0,0,0);
    constraints.gridwidth   = 1;
    constraints.gridx++;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.EAST;
    constraints.fill        = GridBagConstraints.NONE;
    grid_bag.setConstraints(mPurposeComboBox,constraints);
    add(mPurposeComboBox);
    // show response button
    constraints.insets      = new Insets(0,10,0,0);
    constraints.gridwidth   = 1;
    constraints.gridx++;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.EAST;
    constraints.fill        = GridBagConstraints.NONE;
    grid_bag.setConstraints(mShowResponseButton,constraints);
    add(mShowResponseButton);
    // no-content check box
    constraints.insets      = new Insets(0,10,0,0);
    constraints.gridwidth   = 1;
    constraints.gridx++;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.EAST;
    constraints.fill        = GridBagConstraints.NONE;
    grid_bag.setConstraints(mNoContentCheckBox,constraints);
    add(mNoContentCheckBox);
    // question count panel
    constraints.insets      = new Insets(0,10,0,0);
    constraints.gridwidth   = 1;
    constraints.gridx++;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.fill        = GridBagConstraints.NONE;
    constraints.anchor      = GridBagConstraints.EAST;
    grid_bag.setConstraints(question_count_panel,constraints);
    add(question_count_panel);
    // question label
    constraints.insets      = new Insets(0,0,0,0);
    constraints.gridwidth   = 1;
    constraints.gridx       = 0;
    constraints.gridy++;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.EAST;
    constraints.fill        = GridBagConstraints.NONE;
    grid_bag.setConstraints(question_label,constraints);
    add(question_label);
    // question field
    constraints.gridwidth   = 5;
    constraints.gridx++;
    constraints.weightx     = 1;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.WEST;
    constraints.fill        = GridBagConstraints.HORIZONTAL;
    grid_bag.setConstraints(mQuestionField,constraints);
    add(mQuestionField);
    // navigation panel
    constraints.gridwidth   = 1;
    constraints.gridx      += 5;
    constraints.weightx     = 0;
    constraints.weighty     = 1;
    constraints.anchor      = GridBagConstraints.CENTER;
    constraints.fill        = GridBagConstraints.NONE;
    grid_bag.setConstraints(navigation_panel,constraints);
    add(navigation_panel);
    // Loads the first question, which also gives the GradingPanel its first responses; with no
    // questions nothing is loaded.
    setQuestion(mQuestionIndex);
    sGradingControlPanel = this;
  }

  private void resetActions() {
    // First/Previous need a question before the current one and Next/Last need one after it; e.g.
    // with 5 questions at index 0 only Next and Last are enabled, at index 4 only First and
    // Previous.
    mFirstButton.setEnabled((mQuestionCount > 0) && (mQuestionIndex > 0));
    mPrevButton.setEnabled((mQuestionCount > 0) && (mQuestionIndex > 0));
    mNextButton.setEnabled((mQuestionCount > 0) && (mQuestionIndex < (mQuestionCount-1)));
    mLastButton.setEnabled((mQuestionCount > 0) && (mQuestionIndex < (mQuestionCount-1)));
    mShowResponseButton.setEnabled(mQuestionCount > 0);
    mNoContentCheckBox.setEnabled(mQuestionCount > 0);
  }

  private void setQuestion(int pQuestionIndex) {
    // Out-of-range indices, including -1 for an empty list, leave all fields and the GradingPanel
    // unchanged.
    if ((pQuestionIndex >= 0) && (pQuestionIndex < mQuestionIDs.length)) {
      String question;
      boolean no_content;
      int run_count;
      int[] response_ids;

      no_content = false;
      mQuestionID = mQuestionIDs[pQuestionIndex];
      mQuestionInfo = DBKit.getQuestion(mQuestionID);
      question = "";

      // When the question cannot be loaded the question text is blank and "No Content" is cleared.
      if (mQuestionInfo != null) {
        question = mQuestionInfo.getQuestion();
        no_content = mQuestionInfo.getNoContent();
      }

      mQuestionField.setText(" " + question);
      mQuestionNoField.setText(String.valueOf(pQuestionIndex + 1));
      mNoContentCheckBox.setSelected(no_content);

      run_count = mRunIDs.length;
      response_ids = new int[run_count];

      // Builds one slot per run; without a supplied array each run is queried for its own response
      // to this question.
      for (int index = 0; index < run_count; index++) {
        response_ids[index] =
          (mResponseIDs != null) ?
            mResponseIDs[pQuestionIndex] :
            DBKit.getResponseIdForQuestion(mRunIDs[index],mQuestionID);
      }

      mCurrentResponseIDs = response_ids;

      String purpose;

      purpose = (String)mPurposeComboBox.getSelectedItem();
      // The GradingPanel is refreshed with the new responses under the purpose currently selected,
      // before the buttons are updated for the new position.
      mGradingPanel.setResponse(mCurrentResponseIDs,purpose);
      resetActions();
    }
  }

  /**
   * Returns -1 until the first question has been shown.
   */
  public int getQuestionId() {
    return mQuestionID;
  }

  public QuestionInfo getQuestion() {
    return mQuestionInfo;
  }
}
