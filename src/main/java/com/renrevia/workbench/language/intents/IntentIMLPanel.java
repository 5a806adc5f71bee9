/*
 * Edits an intent's IML text in a labelled, scrollable NodeDropPane and exposes it through the
 * ConditionsPanel methods. getIML and isEmpty both work on the trimmed text, and isHealthy accepts
 * any content.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.match.VariableInstantiation;
import com.renrevia.nlp.Sentence;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WScrollPane;
import com.renrevia.workbench.language.ontology.NodeDropPane;
import com.renrevia.workbench.language.rule.conditions.ConditionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class IntentIMLPanel extends JPanel implements ConditionsPanel 
{
  private NodeDropPane mIML = new NodeDropPane();
  private WLabel mIML_Label = new WLabel(Resources.get("PATTERNS_ENTER_IML_LABEL") + ":");
  private VariableInstantiation mVI;
  private Sentence mSentence;
  private IntentFrame mParentFrame;


  public IntentIMLPanel(IntentFrame pRuleFrame) throws Exception
  {
    mParentFrame = pRuleFrame;
    setLayout(new BorderLayout());

    JPanel imlPanel = new JPanel();
    WScrollPane scrollpane = new WScrollPane(mIML);
    GridBagConstraints constraints = new GridBagConstraints();

    GridBagLayout gridbag = new GridBagLayout();
    imlPanel.setLayout(gridbag);
    constraints.gridwidth = 1;
    constraints.insets = new Insets(5, 5, 0, 5);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(mIML_Label, constraints);
    imlPanel.add(mIML_Label);

    // The label row takes no extra height. This row has weighty 1 and fills both ways, so the
    // scroll pane absorbs any resizing.
    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.weighty = 1.0;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(scrollpane, constraints);
    imlPanel.add(scrollpane);
    add(imlPanel, BorderLayout.CENTER);
  }           // end of constructor


  public String getIML()
  {
    return mIML.getText().trim();
  }

  public void setIML(String pText)
  {
    // A null argument leaves the current text unchanged.
    if (pText != null)
    {
      mIML.setText(pText);
      // Moves the caret to the start so the scroll pane shows the beginning of the new text.
      mIML.setCaretPosition(0);
    }
  }


  public String getName()
  {
    // Overrides Component.getName to return a localized resource label instead of the component
    // name Swing stores.
    return Resources.get("RULE_QUESTION_PATTERNS");
  }

  public boolean isEmpty()
  {
    // Text made only of whitespace counts as empty, because getIML trims.
    return getIML().equals("");
  }

  public boolean isHealthy(StringBuffer pMsgBuffer)
  {
    // Reports no problems and adds nothing to the message buffer.
    return true;
  }

}       // end of class IntentIMLPanel
