/*
 * Lets a rule author pick a glossary alias list and name a variable whose term is looked up in it,
 * and converts those two choices into a GlossaryAnswerSource and back. The constructor fills the
 * list choices from every stored alias list before laying out the fields. getAnswerSource and
 * setAnswerSource then read and write only these two controls.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.GlossaryAnswerSource;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class GlossarySourcePanel extends AnswerSourcePanel
{
  private static final String DEFAULT_GLOSSARY = "glossary";

  private CutAndPasteField mVariable = new CutAndPasteField(20);
  private JComboBox mAliasListComboBox = new JComboBox();
  
  public GlossarySourcePanel(ActionFrame pParent)
  {
    super();
    try {
      // Every alias list name is offered, and the one named "glossary" is preselected when
      // present; otherwise the combo box keeps its default choice, the first name added. An error
      // while loading is reported and leaves the names added so far.
      List list = DictionaryUtilities.getAllObjectsOfType("ALIAS_LIST");
      if (list != null)
      {
        String glossary = null;
        for (Iterator i = list.iterator();i.hasNext();)
        {
          AliasList al = (AliasList)i.next();
          String alName = al.getName().intern();
          mAliasListComboBox.addItem(alName);
          if (alName.equals(DEFAULT_GLOSSARY))
            glossary = alName;
        }
        if (glossary != null)
          mAliasListComboBox.setSelectedItem(glossary);
      } 
    }
    catch(Exception ex) {Kit.handleProgramException(ex);}
    WLabel glossaryLabel = new WLabel("Glossary Alias List to use: ");
    WLabel variableLabel =
      new WLabel("Retrieve a glossary entry for the term referred to by this variable: ");

    // Labels and controls stack in column 0, one per row. The final filler takes all spare
    // vertical space so the fields stay at the top.
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridBag);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;

    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridBag.setConstraints(glossaryLabel, constraints);
    add(glossaryLabel);

    constraints.gridy++;
    constraints.weightx = 1.0;
    gridBag.setConstraints(mAliasListComboBox, constraints);
    add(mAliasListComboBox);

    constraints.insets = new Insets(5,0,0,0);
    constraints.gridy++;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridBag.setConstraints(variableLabel, constraints);
    add(variableLabel);

    constraints.insets = new Insets(0,0,0,0);
    constraints.gridy++;
    constraints.weightx = 1.0;
    gridBag.setConstraints(mVariable, constraints);
    add(mVariable);

    JPanel filler = new JPanel();
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(filler, constraints);
    add(filler);
  }

  public AnswerSource getAnswerSource()
  {
    // The variable is trimmed. The alias list is whatever is selected, which is null when no lists
    // were loaded.
    return new GlossaryAnswerSource(mVariable.getText().trim(),
                                    (String)mAliasListComboBox.getSelectedItem());
  }

  public void setAnswerSource(AnswerSource pAnswerSource)
  {
    GlossaryAnswerSource gas = (GlossaryAnswerSource)pAnswerSource;

    String glossaryName = gas.getAliasList();
    // A source with no alias list name leaves the current selection in place.
    if (glossaryName != null)
      mAliasListComboBox.setSelectedItem(glossaryName.intern());
    mVariable.setText(gas.getVariable());
  }

  public boolean isEmpty()
  {
    // The text is not trimmed here, so whitespace alone counts as not empty, although isHealthy
    // rejects it.
    return mVariable.getText().equals("");
  }

  public boolean isHealthy(StringBuffer pBuffer)
  {
    if (mVariable.getText().trim().equals(""))
    {
      pBuffer.append(Resources.get("GLOSSARY_ANSWERSOURCE")+
                     ": Please provide a variable name.\n\n");
      return false;
    }
    else
    {
      return true;
    }
  }
}
