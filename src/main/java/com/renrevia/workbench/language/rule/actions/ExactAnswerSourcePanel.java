/*
 * Shows a Swing form for an exact-answer source: link-text and title fields in two label/field
 * rows above a full-width scrolling answer area. getAnswerSource trims all three texts into an
 * ExactAnswerSource, and setAnswerSource copies a stored one back. isEmpty and isHealthy both need
 * a title or an answer, ignoring the link text.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.ExactAnswerSource;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteArea;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;

/**
 * A user interface to display and modify answer sources of type
 * "exact_answer_answersource"
 * 
 */
public class ExactAnswerSourcePanel extends AnswerSourcePanel
{
   private WLabel mTitleLabel = new WLabel("Title: ");
   private WLabel mAnswerLabel = new WLabel(Resources.get("EXACT_ANSWER_ANSWERSOURCE") + ":");
   private WLabel mLinkLabel = new WLabel("Custom Link Text: ");
   private CutAndPasteField mLink = new CutAndPasteField();
   private CutAndPasteField mTitle = new CutAndPasteField();
   private CutAndPasteArea mAnswer = new CutAndPasteArea();

   public ExactAnswerSourcePanel(ActionFrame pRuleFrame)
   {
      JScrollPane scrollpane = new JScrollPane(mAnswer);
      mAnswer.setBorder(null);
      mAnswer.setFont(Kit.PLAIN_FONT_12);

      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);

      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      gridbag.setConstraints(mLinkLabel, constraints);
      add(mLinkLabel);
      constraints.weightx = 1;
      ++constraints.gridx;
      // HORIZONTAL fill stays set until the answer label resets it, so the title row's widgets
      // stretch the same way.
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(mLink, constraints);
      add(mLink);
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.weightx = 0;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      gridbag.setConstraints(mTitleLabel, constraints);
      add(mTitleLabel);
      constraints.weightx = 1;
      ++constraints.gridx;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(mTitle, constraints);
      add(mTitle);

      constraints.weightx = 0;
      // The answer label and its scroll pane span both columns. The pane's weighty of 1 is the
      // only vertical weight, so it takes all extra height.
      constraints.gridwidth = 2;
      ++constraints.gridy;
      constraints.gridx = 0;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(mAnswerLabel, constraints);
      add(mAnswerLabel);
      constraints.weightx = 1;
      constraints.weighty = 1;
      ++constraints.gridy;
      constraints.fill = GridBagConstraints.BOTH;
      gridbag.setConstraints(scrollpane, constraints);
      add(scrollpane);
   }

   @Override
   public AnswerSource getAnswerSource()
   {
      // Arguments go in the order title, answer, link text, each trimmed.
      return new ExactAnswerSource(mTitle.getText().trim(), mAnswer.getText().trim(), mLink.getText().trim());
   }

   @Override
   public void setAnswerSource(AnswerSource pAnswerSource)
   {
      // The cast requires an ExactAnswerSource; other types throw ClassCastException.
      ExactAnswerSource eas = (ExactAnswerSource) pAnswerSource;
      mTitle.setText(eas.getTitle());
      mAnswer.setText(eas.getAnswer());
      mLink.setText(eas.getCustomLinkText());
   }

   @Override
   public boolean isEmpty()
   {
      // Link text alone does not make the panel non-empty. The checks are untrimmed, so a title of
      // spaces counts as filled.
      return (mTitle.getText().equals("") && mAnswer.getText().equals(""));
   }

   @Override
   public boolean isHealthy(StringBuffer pMsgBuffer)
   {
      // Same condition as isEmpty. On failure it appends a localized label, an English message and
      // two newlines so later messages start on their own paragraph.
      if (mTitle.getText().equals("") && mAnswer.getText().equals(""))
      {
         pMsgBuffer.append(Resources.get("EXACT_ANSWER_ANSWERSOURCE")
                     + ": Please fill in at least one field.\n\n");
         return false;
      }
      else
      {
         return true;
      }
   }
}
