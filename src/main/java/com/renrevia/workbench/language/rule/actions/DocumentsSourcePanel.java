/*
 * Shows a Swing form for a documents answer source: an IML drop pane, a ranking checkbox and a
 * result-limit menu stacked in one GridBagLayout column. getAnswerSource builds a
 * DocumentsAnswerSource from the trimmed IML, the checkbox and the limit, and setAnswerSource
 * copies a stored source back into the widgets. isEmpty checks only the IML text and the limit,
 * and isHealthy accepts any state.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.DocumentsAnswerSource;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WScrollPane;
import com.renrevia.workbench.language.ontology.NodeDropPane;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DocumentsSourcePanel extends AnswerSourcePanel
{

   private NodeDropPane mImlPane = new NodeDropPane();
   private JComboBox mMaxResultsComboBox = new JComboBox();
   private JPanel mMaxResultsPanel = new JPanel();
   private JCheckBox mUseRankingCB = new JCheckBox(Resources.get("DOCSOURCE_USE_RANKING_LABEL"));

   /**
    * Creates a new DocumentsSourcePanel object.
    */
   public DocumentsSourcePanel(ActionFrame pRuleFrame)
   {
      WLabel iml_label = new WLabel(Resources.get("DOCSOURCE_IML_LABEL") + ":");
      WLabel max_results_label = new WLabel(Resources.get("DOCSOURCE_MAX_RESULTS_LABEL") + ": ");

      // Same menu as the database panel: the default label, "1" to "10", then 15, 20, 30, 40 and
      // 50.
      mMaxResultsComboBox.addItem(Resources.get("DEFAULT_QUANTITY"));

      for (int i = 1; i < 11; i++)
      {
         mMaxResultsComboBox.addItem("" + i);
      }

      mMaxResultsComboBox.addItem("15");
      mMaxResultsComboBox.addItem("20");
      mMaxResultsComboBox.addItem("30");
      mMaxResultsComboBox.addItem("40");
      mMaxResultsComboBox.addItem("50");
      mMaxResultsPanel.setLayout(new BorderLayout());
      mMaxResultsPanel.add(max_results_label, BorderLayout.WEST);
      mMaxResultsPanel.add(mMaxResultsComboBox, BorderLayout.EAST);
      mMaxResultsPanel.setVisible(true);

      WScrollPane scrollpane = new WScrollPane(mImlPane);

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      this.setLayout(gridbag);

      // Everything sits in column 0. Only the IML pane has nonzero weights, so it takes all extra
      // space, while the checkbox and limit panel keep their preferred sizes.
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.weightx = 0.0;
      constraints.gridx = 0;
      gridbag.setConstraints(iml_label, constraints);
      add(iml_label);

      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridy++;
      gridbag.setConstraints(scrollpane, constraints);
      add(scrollpane);
      
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridy++;
      constraints.weightx = 0;
      constraints.weighty = 0;
      gridbag.setConstraints(mUseRankingCB, constraints);
      add(mUseRankingCB);
      
      constraints.gridy++;
      gridbag.setConstraints(mMaxResultsPanel, constraints);
      add(mMaxResultsPanel);

   }

   public String getIML()
   {
      // Returns the text untrimmed, unlike getAnswerSource.
      return mImlPane.getText();
   }

   @Override
   public AnswerSource getAnswerSource()
   {
      // Integer.MIN_VALUE stands for the default entry; any other item is parsed, e.g. "30"
      // becomes 30.
      int max_results_int = Integer.MIN_VALUE;
      if (!mMaxResultsComboBox.getSelectedItem().equals(Resources.get("DEFAULT_QUANTITY")))
      {
         max_results_int = Integer.parseInt((String) mMaxResultsComboBox.getSelectedItem());
      }

      return new DocumentsAnswerSource(mImlPane.getText().trim(), mUseRankingCB.isSelected(),
                                       max_results_int, null);
   }

   @Override
   public void setAnswerSource(AnswerSource as)
   {
      // The cast requires a DocumentsAnswerSource; other types throw ClassCastException.
      DocumentsAnswerSource das = (DocumentsAnswerSource) as;

      mImlPane.setText(das.getIML());
      mUseRankingCB.setSelected(das.getUseRanking());
      // Selects the item whose text equals the number, e.g. 30 selects "30"; a number with no such
      // item leaves the current selection unchanged.
      mMaxResultsComboBox.setSelectedItem((das.getMaxResults()) + "");
   }

   @Override
   public boolean isEmpty()
   {
      // Untrimmed check, so whitespace-only IML counts as content; the ranking checkbox is
      // ignored.
      if (mImlPane.getText().equals("") && mMaxResultsComboBox.getSelectedIndex() <= 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   @Override
   public boolean isHealthy(StringBuffer pMsgBuffer)
   {
      // Always succeeds and appends nothing to the message buffer.
      return true;
   }
}
