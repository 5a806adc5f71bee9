/*
 * Shows the rules matching the current question above Open, Delete, Test and New Rule buttons.
 * setQuestion reloads the rules table, then resetActions enables the buttons from its selection;
 * QuestionRulesTable reaches this panel through the static instance to call resetActions whenever
 * its selection settles. New Rule opens a rule wizard aimed at the questions selected in the
 * question table.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.workbench.rulewizard.RuleWizard;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class QuestionRulesPanel extends JPanel {

  private static QuestionRulesPanel sQuestionRulesPanel;
  private QuestionRulesTable mRulesTable;
  private JButton mOpenButton = new JButton("Open");
  private JButton mDeleteButton = new JButton("Delete");
  private JButton mTestButton = new JButton("Test");
  private JButton mNewRuleButton = new JButton("New Rule");

  public static QuestionRulesPanel getInstance() {
    if (sQuestionRulesPanel == null) {
      sQuestionRulesPanel = new QuestionRulesPanel();
    }
    return sQuestionRulesPanel;
  }

  public QuestionRulesPanel() {
    // Each construction replaces the static instance, so getInstance returns the panel built last,
    // which is the one the table's selection events reach.
    sQuestionRulesPanel = this;
    mRulesTable = new QuestionRulesTable();
    Insets buttonMargin = new Insets(0, 2, 0, 2);
    mOpenButton.setMargin(buttonMargin);
    mOpenButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

      }
    });
    mNewRuleButton.setMargin(buttonMargin);
    mNewRuleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        newRule();
      }
    });
    // Delete starts disabled, and resetActions keeps it disabled in both branches.
    mDeleteButton.setEnabled(false);
    mDeleteButton.setMargin(buttonMargin);
    mDeleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteRule();
      }
    });
    mTestButton.setMargin(buttonMargin);
    mTestButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

      }
    });

    // a panel to hold the buttons
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(mOpenButton);
    buttonPanel.add(mDeleteButton);
    buttonPanel.add(mTestButton);
    buttonPanel.add(mNewRuleButton);

    this.setLayout(new BorderLayout());
    add(new JScrollPane(mRulesTable), BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Takes the selected question strings from the QuestionTablePanel singleton when one exists; any
   * exception while building the wizard is printed and the panel carries on.
   */
  private void newRule() {
    try {
      //Now create the rule wizard GUI
      RuleWizard ruleWizard = RuleWizard.createFrame();
      //pass the selected questions to the wizard
      QuestionTablePanel questionTablePanel = QuestionTablePanel.getInstance();
      if (questionTablePanel != null) {
        String[] questions = questionTablePanel.getSelectedQuestions();
        ruleWizard.setTargetQuestions(questions);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void deleteRule() {
  }

  public void setQuestion(QuestionInfo pQuestion) {
    mRulesTable.setQuestion(pQuestion);
    // The new model starts with no selection, so the buttons are recomputed.
    resetActions();
  }

  public void resetActions() {
    // mRulesTable is assigned only after the table is built, so a call arriving before then
    // changes nothing.
    if (mRulesTable != null) {
      int[] selectedRows = mRulesTable.getSelectedRows();
      if (selectedRows != null && selectedRows.length > 0) {
        // Open and Test need a selected rule; New Rule is enabled either way.
        mOpenButton.setEnabled(true);
        mDeleteButton.setEnabled(false);
        mTestButton.setEnabled(true);
      } else {
        mOpenButton.setEnabled(false);
        mDeleteButton.setEnabled(false);
        mTestButton.setEnabled(false);
      }
      mNewRuleButton.setEnabled(true);
    }
  }

}
