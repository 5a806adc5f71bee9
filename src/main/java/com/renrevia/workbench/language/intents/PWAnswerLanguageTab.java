/*
 * One language tab of the process wizard answer frame. It fills a combo box with the process
 * wizard id cards from ProcessWizard, preselects the wizard that the answer stores for the tab's
 * language, and reports the selection back to the frame. The frame reads getWizardId and
 * getLanguageName when it builds the answer, and calls isEmpty and isHealthy to check the tab. The
 * delete button clears this language's entry on the answer and asks the frame to remove the tab.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.ProcessWizardAnswer;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.dialog.ProcessWizard;
import com.renrevia.workbench.dialog.WizardIdCard;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.WLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PWAnswerLanguageTab extends JPanel
{
  // PRIVATE
  private PWAnswerFrame mAnswerFrame;
  private ProcessWizardAnswer mAnswer;
  private String mLanguageName;
  private String mTabName;
  private JComboBox mWizardsComboBox; //a list of process wizards associated with a language

  public PWAnswerLanguageTab(PWAnswerFrame pAnswerFrame, ProcessWizardAnswer pAnswer, String pTabName) throws Exception
  {
    // getName returns this display label, so the tab title and the delete confirmation both show
    // the label, not the language key.
    mTabName = pTabName;

    // Turns the display label into the key used in the answer's wizard map. " Other", with its
    // leading space, gives "other". A label that getLanguage resolves gives that language's name.
    // A label it returns null for also falls back to "other".
    mLanguageName = "other";
    if (!pTabName.equals(" Other"))
    {
      Language language = LanguageComboBox.getLanguage(pTabName);
      if (language != null)
      {
        mLanguageName = language.getName();
      }
    }

    mAnswerFrame = pAnswerFrame;
    mAnswer = pAnswer;
    mWizardsComboBox = new JComboBox();
    // The combo box must be filled before setAnswer runs below, because setAnswer searches its
    // items. With no items loaded, any stored wizard id would raise the not-found warning.
    loadWizardsComboBox();

    //create the delete language button for the tab
    JButton deleteButton = new JButton(GUIKit.icon("REMOVE_ELEMENT"));
    deleteButton.setToolTipText(Resources.get("ANS_TOOLTIP_DELETE_LANGUAGE"));
    deleteButton.setBorder(null); // Make it transparent
    deleteButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        //confirm deletion with user
        int selectedOption = JOptionPane.showConfirmDialog(
          mAnswerFrame,
          Resources.get("ANS_CONFIRM_DELETE_LANG_MSG", new String[]
          { getName()
          }), Resources.get("ANS_CONFIRM_DELETE_LANG_TITLE"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);

        //if Yes is selected by the user, delete language
        if (selectedOption == JOptionPane.YES_OPTION)
        {
          //also delete the answer entry associated with this tab's language from the PW answer object
          mAnswer.setProcessWizard(mLanguageName, null);

          // The map entry is cleared with a null id before the frame removes this tab, so the
          // answer no longer keeps a wizard for this language.
          mAnswerFrame.deleteLanguageTab(PWAnswerLanguageTab.this);
        }
      }
    });

    setAnswer(mAnswer);

    // CREATE NEW COMPONENTS
    JLabel pwLabel = new WLabel("Process Wizard:");
    pwLabel.setHorizontalAlignment(JLabel.RIGHT);

    /* Create the layout manager and the constraints object. */
    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridBag = new GridBagLayout();
    setLayout(gridBag);

    // ADD COMPONENTS/LOCATION ON SCREEN
    // Left label
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    // gridy starts at GridBagConstraints.RELATIVE (-1), so this increment places the single row at
    // 0.
    constraints.gridy++;
    constraints.weightx = 1;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(12, 0, 10, 0);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    gridBag.setConstraints(pwLabel, constraints);
    add(pwLabel);

    // Left List
    constraints.gridx++;
    constraints.weightx = 0.0;
    constraints.insets = new Insets(10, 2, 10, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridBag.setConstraints(mWizardsComboBox, constraints);
    add(mWizardsComboBox);

    // Filler Panel
    JPanel filler = new JPanel();
    constraints.gridx++;
    // The label and the filler share the extra width while the combo box keeps its preferred size,
    // which pushes the delete button to the right edge.
    constraints.weightx = 1.0;
    constraints.insets = new Insets(10, 0, 10, 0);
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(filler, constraints);
    add(filler);

    //Add the delete language button
    constraints.gridx++;
    constraints.insets = new Insets(10, 0, 10, 0);
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(deleteButton, constraints);
    add(deleteButton);

  }

  @Override
  public String getName()
  {
    return mTabName;
  }

  protected String getLanguageName()
  {
    return mLanguageName;
  }

  protected ProcessWizardAnswer getAnswer()
  {
    return mAnswer;
  }

  public void setAnswer(ProcessWizardAnswer pAnswer)
  {
    mAnswer = pAnswer;
    if (pAnswer != null)
    {
      // The lookup uses the language key, such as "other", not the tab label.
      String wizardID = mAnswer.getProcessWizard(mLanguageName);
      if (wizardID != null)
      {
        String notFoundMsg = "The Process Wizard for '" + mLanguageName + "' tab was not found!\nIts ID is " + wizardID;
        int wizardCount = mWizardsComboBox.getItemCount();
        for (int i = 0; i < wizardCount; i++)
        {
          WizardIdCard idCard = (WizardIdCard) mWizardsComboBox.getItemAt(i);
          // The stored value is a string id, so items are matched on their id. The first match is
          // selected and the search stops.
          if (wizardID.equals(idCard.getWizardId()))
          {
            mWizardsComboBox.setSelectedItem(idCard);
            notFoundMsg = null;
            break;
          }
        }

        //show a message to indicate that the process wizard stored for this language could not be matched against any in the list
        if (notFoundMsg != null)
        {
          // This can appear while the constructor runs, because the constructor calls setAnswer.
          JOptionPane.showMessageDialog(this, notFoundMsg, "Process Wizard for '" + mLanguageName + "' Not Found", JOptionPane.WARNING_MESSAGE);
        }
      }
    }
  }

  public boolean isEmpty()
  {
    // A JComboBox selects the first item added to it, so this is true only when no id cards were
    // loaded or the selection was cleared.
    return mWizardsComboBox.getSelectedIndex() < 0 ? true : false;
  }

  public boolean isHealthy(StringBuffer pMsgBuffer)
  {
    if (mWizardsComboBox.getSelectedIndex() < 0)
    {
      // The text is appended to the caller's buffer with no separator.
      pMsgBuffer.append("No Process Wizard has been selected for '" + mLanguageName + "'");
      return false;
    }
    return true;
  }

  public String getWizardId()
  {
    String wizardId = null;
    if (mWizardsComboBox != null)
    {
      WizardIdCard selectedIdCard = (WizardIdCard) mWizardsComboBox.getSelectedItem();
      if (selectedIdCard != null)
      {
        wizardId = selectedIdCard.getWizardId();
      }
    }
    return wizardId;
  }

  /**
   * Items are added in the set's iteration order, and that order is what the user sees.
   */
  private void loadWizardsComboBox()
  {
    Set idCardSet = ProcessWizard.getIdCardSet();
    Iterator i = idCardSet.iterator();
    while (i.hasNext())
    {
      mWizardsComboBox.addItem(i.next());
    }
  }
}
