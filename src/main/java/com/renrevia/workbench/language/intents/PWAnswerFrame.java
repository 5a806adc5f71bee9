package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentObject;
import com.renrevia.dictionary.intents.ProcessWizardAnswer;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**             
 * This class creates a Process Wizard Answer frame
 */
public class PWAnswerFrame extends GenericAnswerFrame
{
  /**
   * Used as the name of every newly created answer object, both in the constructor and when
   * getDomainDataObject needs a fresh object.
   */
  final static String DEFAULT_NEW_NAME = "<New PW Response>";

  // MEMBERS
  private ProcessWizardAnswer mAnswer;
  private PWAnswerNamePanel mAnswerNamePanel;
  private JCheckBox mSuppressSearchCB;
  private JCheckBox mSuppressAncestorResponsesCB;

  // Creates a new answer frame, or brings an already open frame for the object to the front
  public static void createFrame(DomainDataObject pObject) throws Exception
  {
    // Stays null if the constructor throws MissingDataException, in which case nothing is
    // centered, added or shown.
    PWAnswerFrame answerFrame = null;
    if (pObject != null && pObject instanceof ProcessWizardAnswer)
    {
      //bring this dialog to the front and center of the screen 
      DomainDataObjectFrame ddoFrame = findObjectFrame(pObject.getUuid());
      if (ddoFrame != null)
      {
        // Only one frame per object UUID is kept open, so reopening an object brings its existing
        // frame forward instead of creating a second frame.
        frontAndCenterFrame(ddoFrame);
        return;
      }
      answerFrame = new PWAnswerFrame();
      answerFrame.populateFromObject(pObject);
    }
    else
    {
      // Only the no-object path catches MissingDataException; on the existing-object path it
      // propagates to the caller.
      try
      {
        answerFrame = new PWAnswerFrame();
      }
      catch (MissingDataException ex)
      {
        Debug.pl("Error creating Intent frame: " + ex.getMessage());
        // Do nothing except skip rest of this method
      }
    }

    if (answerFrame != null)
    {
      LEKSKit.center(answerFrame);
      LEKSKit.DESKTOP.add(answerFrame);
      answerFrame.setVisible(true);
      try
      {
        // A vetoed selection only leaves the frame unfocused; the frame is already visible, so the
        // veto is ignored.
        answerFrame.setSelected(true);
      }
      catch (PropertyVetoException ex)
      {
      }
    }
  }

  public PWAnswerFrame() throws Exception
  {
    // Create a new process wizard answer object
    mDataObject = mAnswer = (ProcessWizardAnswer) Execution.context().domainDataService().create("RULE/ANSWER/PROCESS_WIZARD", getDomain(), DEFAULT_NEW_NAME);

    // The intents table must point at the new answer before the table is wrapped in its scroll
    // pane and shown, so that intent edits go into this object.
    mIntentsTable.setAnswer(mAnswer);

    // mNamePanel and mAnswerNamePanel are set to the same instance, so inherited code and the
    // PW-specific getters read the same fields.
    mNamePanel = mAnswerNamePanel = new PWAnswerNamePanel(this);
    JLabel wizardLabel = new WLabel("Process Wizard:");
    JLabel intentsLabel = new WLabel("Intents Assigned to Response:");
    JLabel intentsNote = new WLabel("NOTE: Only 1 Intent with parameters may be assigned to a response.");
    JLabel undefinedLegend = new WLabel(Resources.get("NO_VALUE_FOR_SELECTED_LANGUAGE"));
    undefinedLegend.setForeground(Color.red);

    mSuppressAncestorResponsesCB = new JCheckBox(Resources.get("ANS_SUPPRESS_PARENT_LABEL"));
    mSuppressAncestorResponsesCB.setSelected(false);
    mSuppressAncestorResponsesCB.setForeground(Color.blue.darker().darker());

    mSuppressSearchCB = new JCheckBox(Resources.get("ANS_SUPPRESS_SEARCH_LABEL"));
    mSuppressSearchCB.setSelected(false);
    mSuppressSearchCB.setForeground(Color.blue.darker().darker());

    // CREATE NEW COMPONENTS
    /* Create the layout manager and the constraints object. */
    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridBag = new GridBagLayout();
    Container contentPane = getContentPane();
    contentPane.setLayout(gridBag);

    // ADD COMPONENTS/LOCATION ON SCREEN
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;

    // Row 1 - Top Panel
    constraints.gridwidth = 4;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 0, 5, 0);
    gridBag.setConstraints(mTopPanel, constraints);
    contentPane.add(mTopPanel);

    // Row 2/3 - Answer Name Panel
    constraints.insets = new Insets(0, 5, 0, 5);
    constraints.weighty = 0.0;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(mAnswerNamePanel, constraints);
    contentPane.add(mAnswerNamePanel);

    // Row 4 - Language label, add language button, language checkbox
    constraints.gridwidth = 2;
    constraints.gridx = 0; // This row has 3 items - label, add lang button, lang boxes
    constraints.gridy++;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(0, 10, 0, 5);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridBag.setConstraints(mLanguageLabel, constraints);
    contentPane.add(mLanguageLabel);

    constraints.gridwidth = 1;
    constraints.gridx++;
    // The large top inset pushes the button down so that it lines up with the lower edge of the
    // two-row language selection panel beside it.
    constraints.insets = new Insets(27, 10, 0, 5);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.SOUTHEAST;
    gridBag.setConstraints(mAddLanguageButton, constraints);
    contentPane.add(mAddLanguageButton);

    constraints.gridx++;
    // The selection panel spans two rows, which lets both suppress checkboxes stack to its right:
    // the ancestor checkbox in this row, the search checkbox in the next.
    constraints.gridheight = 2;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridBag.setConstraints(mLanguageSelectionPanel, constraints);
    contentPane.add(mLanguageSelectionPanel);

    constraints.gridx++;
    constraints.gridheight = 1;
    constraints.insets = new Insets(10, 10, 0, 0);
    constraints.anchor = GridBagConstraints.SOUTHWEST;
    gridBag.setConstraints(mSuppressAncestorResponsesCB, constraints);
    contentPane.add(mSuppressAncestorResponsesCB);

    // gridx is left unchanged, so the search checkbox lands directly under the ancestor checkbox
    // in the same column.
    constraints.gridy++;
    constraints.insets = new Insets(0, 10, 0, 0);
    constraints.anchor = GridBagConstraints.WEST;
    gridBag.setConstraints(mSuppressSearchCB, constraints);
    contentPane.add(mSuppressSearchCB);

    constraints.gridwidth = 4;
    constraints.gridx = 0;
    constraints.gridy++;
    // The tab pane gets the largest weight of any row, so on resize it takes most of the extra
    // height; the intents table takes the rest (weighty 1.0).
    constraints.weightx = 2.0;
    constraints.weighty = 2.0;
    constraints.insets = new Insets(0, 10, 5, 10);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(mTabbedPane, constraints);
    contentPane.add(mTabbedPane);

    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(0, 10, 0, 5);
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(intentsLabel, constraints);
    contentPane.add(intentsLabel);
    
    JScrollPane intentsScrollpane = new JScrollPane(mIntentsTable);

    constraints.gridwidth = 4;
    constraints.insets = new Insets(0, 10, 10, 10);
    constraints.weighty = 1.0;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(intentsScrollpane, constraints);
    contentPane.add(intentsScrollpane);

    constraints.gridy++;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(0, 10, 0, 10);
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(intentsNote, constraints);
    contentPane.add(intentsNote);

    constraints.gridy++;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(0, 10, 0, 10);
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(undefinedLegend, constraints);
    contentPane.add(undefinedLegend);

    // Default Size
    setSize(new Dimension(691, 340));

    // Lay out the components
    repack();
  }

  @Override
  public int getType()
  {
    // Type code returned to the generic frame; other answer frames are told apart by their own
    // values.
    return DisplayTypes.PW_ANSWER;
  }

  @Override
  public GenericAnswer getAnswer()
  {
    return mAnswer;
  }

  /**
   * Method to return an object that contains all the information associated with this PW answer frame.
   *
   * @param pCreateNewID True to create a new identification tag
   * @return The generated Domain Data Object containing a representation of the values present on this form.
   * @throws Exception if the object can't be retrieved.
   */
  @Override
  public DomainDataObject getDomainDataObject(boolean pCreateNewID) throws Exception
  {
    DomainDataService dds = Execution.context().domainDataService();

    // An edit still open in the intents table is committed first; otherwise the value being typed
    // would be missed by the copy below.
    savePendingTableEdits();

    //create a new answer object if there is none yet or a new ID is requested
    if (mAnswer == null || pCreateNewID)
    {
      // A fresh ID gives a new object with the default name; every field below is then copied from
      // the form, so the result is a full duplicate under a new identity.
      mDataObject = mAnswer = (ProcessWizardAnswer) dds.create("RULE/ANSWER/PROCESS_WIZARD", getDomain(), DEFAULT_NEW_NAME);
    }

    if (mAnswer != null && mAnswer instanceof DomainDataObject)
    {
      mAnswer.setName(getName());
      mAnswer.setPurpose(mAnswerNamePanel.getPurpose());
      mAnswer.setProfiles(mAnswerNamePanel.getProfiles());
      mAnswer.setDescription(getDescription());
      mAnswer.setNotes(getNotes());
      mAnswer.setEnabled(mAnswerNamePanel.isEnabled());
      mAnswer.setDisableInheritance(suppressAncestorResponses());
      mAnswer.setDisableSearch(suppressSearch());

      // Update the Domain
      if (mAnswer instanceof DomainDataObject)
      {
        DomainDataObject dictObj = (DomainDataObject) mAnswer;
        if (dictObj != null)
        {
          dictObj.setDomain(getDomain());
        }
      }

      //Now add all the process wizards from each tab
      mAnswer.setProcessWizards(null);
      int tabCount = mTabbedPane.getTabCount();
      for (int i = 0; i < tabCount; i++)
      {
        PWAnswerLanguageTab langTab = (PWAnswerLanguageTab) mTabbedPane.getComponentAt(i);
        String wizardId = langTab.getWizardId();
        // A tab with no selected wizard adds no entry, so an empty tab leaves its language out of
        // the map.
        if (wizardId != null)
        {
          String langName = langTab.getLanguageName();
          mAnswer.setProcessWizard(langName, wizardId);
        }
      }

      // Copy Intent into this Answer
      Set intents = mIntentsTable.getAnswer().getIntents();
      if (intents != null)
      {
        Iterator i = intents.iterator();
        while (i.hasNext())
        {
          String intentName = (String) i.next();
          // Only the first intent found under each name is used; names with no match are skipped.
          Iterator ii = dds.getAll("RULE/INTENT", intentName);
          if (ii != null && ii.hasNext())
          {
            // The intent is copied before the answer is added, so the dictionary's stored intent
            // object is left unchanged.
            Intent intent = (Intent) ((DomainDataObject) ii.next()).copy();
            intent.addAnswer(mAnswer);
          }
        }
      }

      // Insert all parameter values
      Map parameters = mIntentsTable.getAnswer().getParameterValues();
      if (parameters != null)
      {
        // A new HashMap is used so the answer does not share the table's map object.
        mAnswer.setParameterValues(new HashMap(parameters));
      }
      // The table is moved to the saved answer so later edits go to the returned object.
      mIntentsTable.setAnswer(mAnswer);
    }
    return mAnswer;
  }

  @Override
  public void populateFromObject(DomainDataObject pObject) throws Exception
  {
    if (pObject != null && pObject instanceof ProcessWizardAnswer)
    {
      // Copy Answer
      mDataObject = mAnswer = (ProcessWizardAnswer) ((IntentObject) pObject).copy();

      mIntentsTable.setAnswer(mAnswer);
      populateGeneralValues(mDataObject);
      mAnswerNamePanel.setPurpose(mAnswer.getPurpose());
      mAnswerNamePanel.setProfiles(mAnswer.getProfiles());
      setSuppressAncestorResponses(mAnswer.getDisableInheritance());
      setSuppressSearch(mAnswer.getDisableSearch());

      //add a language tab corresponding with each entry in the wizards map
      boolean tabAdded = false;
      Map wizardMap = mAnswer.getProcessWizards();
      if (wizardMap != null)
      {
        Set langSet = wizardMap.keySet();
        if (langSet != null)
        {
          // Existing tabs are cleared only when the answer has a wizard map; with no map, any
          // current tabs stay and an English tab is added after them.
          mTabbedPane.removeAll();

          //create a temp sorted list of language names first to add the tabs in alphabetical order
          List tabNameList = new ArrayList();
          Iterator li = langSet.iterator();
          while (li.hasNext())
          {
            String languageCode = (String) li.next();
            if (languageCode.equals("other"))
            {
              // The leading space sorts " Other" ahead of every letter-led language label, so that
              // tab comes first. PWAnswerLanguageTab maps this exact string back to the code
              // "other".
              tabNameList.add(" Other");
            }
            else
            {
              Language language = LanguageComboBox.getLanguageByCode(languageCode);
              // Codes with no known language still get a tab, labeled "UNKNOWN - <code>" so the
              // stored entry stays visible.
              String languageLabel = language != null ? language.getLabel() : "UNKNOWN - " + languageCode;
              tabNameList.add(languageLabel);
            }
          }
          Collections.sort(tabNameList);

          //now add the sorted language tabs
          li = tabNameList.iterator();
          while (li.hasNext())
          {
            String tabName = (String) li.next();
            addLanguageTab(tabName);
            tabAdded = true;
          }
        }
      }

      //if no tabs are added because there are no process wizards in the list, add an English tab by default
      if (!tabAdded)
      {
        addLanguageTab("English");
      }

      updateLanguageSelectionPanel();

      // Fix all of the panels to show properly
      repack();
    }
  }

  //Adds a new tab of the same type as the tabs already here.
  @Override
  public Component addLanguageTab(String pTabName)
  {
    Component tabComponent = null;
    if (pTabName != null)
    {
      try
      {
        // Each tab is built with the current mAnswer and selects its stored wizard from that
        // object, so populateFromObject must assign mAnswer before it adds tabs.
        tabComponent = new PWAnswerLanguageTab(this, mAnswer, pTabName);
        mTabbedPane.add(tabComponent);
      }
      catch (Exception ex)
      {
        // A failed tab is reported and skipped; the method then returns null.
        Kit.handleProgramException(ex);
      }
    }
    return tabComponent;
  }

  @Override
  public boolean isEmpty()
  {
    // Pending table edits are committed first so that a value being typed counts as content.
    savePendingTableEdits();
    if (!isGeneralEmpty())
    {
      return false;
    }

    //checking whether all the pw tabs are empty
    int tabCount = mTabbedPane.getTabCount();
    for (int i = 0; i < tabCount; i++)
    {
      PWAnswerLanguageTab langTab = (PWAnswerLanguageTab) mTabbedPane.getComponentAt(i);
      if (!langTab.isEmpty())
      {
        return false;
      }
    }

    return true;
  }

  // Checks the Dictionary to see if it is currently in a healthy state
  @Override
  public boolean isHealthy(StringBuffer pMsgBuffer, String pType)
  {
    boolean healthy = super.isHealthy(pMsgBuffer, pType);
    // Tab checks run only for enabled answers; a disabled answer can be saved with tabs that have
    // no wizard selected.
    boolean isEnabled = this.getNamePanel().isEnabled(); //only perform this healthcheck for enabled answers

    if (isEnabled)
    {
      int tabCount = mTabbedPane.getTabCount();
      for (int i = 0; i < tabCount; i++)
      {
        PWAnswerLanguageTab langTab = (PWAnswerLanguageTab) mTabbedPane.getComponentAt(i);
        if (!langTab.isHealthy(pMsgBuffer))
        {
          // The first unhealthy tab stops the loop, so only its message is added to the buffer.
          return false;
        }
      }
    }
    return healthy;
  }

  private void savePendingTableEdits()
  {
    GUIKit.saveChangeInEditedCell(mIntentsTable);
  }

  public boolean suppressAncestorResponses()
  {
    return mSuppressAncestorResponsesCB.isSelected();
  }

  public void setSuppressAncestorResponses(boolean pSuppressAncestorResponses)
  {
    mSuppressAncestorResponsesCB.setSelected(pSuppressAncestorResponses);
  }

  public boolean suppressSearch()
  {
    return mSuppressSearchCB.isSelected();
  }

  public void setSuppressSearch(boolean pSuppressSearch)
  {
    mSuppressSearchCB.setSelected(pSuppressSearch);
  }

}
