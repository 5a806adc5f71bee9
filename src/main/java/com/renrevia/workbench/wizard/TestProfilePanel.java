package com.renrevia.workbench.wizard;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.DomainListComboBox;
import com.renrevia.workbench.gui.IListEditorListener;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.LanguageSelectionPanel;
import com.renrevia.workbench.gui.ListEditorPanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.testdrive.TestDrive;
import com.renrevia.workbench.navigation.SetupUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

/**
 * Panel to display/edit a TestProfile.
 * 
 *  Test Profiles control the DomainList, the InitQuestions and the
 *  Collections used for a Test Drive session, and also
 *  control the default language, subject, etc. to be used for the session.
 * 
 */
public class TestProfilePanel extends JPanel implements ActionListener,
                                                        DocumentListener,
                                                        IListEditorListener
{
   private static final long serialVersionUID = 8100L;

   private static TestProfilePanel sTestProfilePanel;
 
   private boolean mIsDirty, mIsUsed;
   private TestProfile mTestProfile;
   private JTextField mNameField;
   private DomainListComboBox mDomainListComboBox;
   private LanguageSelectionPanel mLanguageSelectionPanel;
   private JComboBox mSubjectComboBox;
   private JCheckBox mUseUsersDictCheckBox;
   private JButton mSaveButton, mCancelButton;
   private ListEditorPanel mInitQuestionsPanel;
   private VariableSettingsTable mVariableSettingsTable;
   private Set mSubjects;
   private ListEditorPanel mCollectionsPanel;
   
   /**
    * Returns the TestProfilePanel singleton.
    */
   public static TestProfilePanel getInstance()
   {
      // The singleton is created lazily and without synchronization, so this must be called on the
      // Swing event thread. The public constructor can still create more instances.
      if (sTestProfilePanel == null)
         sTestProfilePanel = new TestProfilePanel();
      
      return sTestProfilePanel;
   }

   public TestProfilePanel()
   {
      JLabel nameLabel = new JLabel("Test Profile Name:"),
             domainListLabel = new JLabel("Domain List:"),
             languageLabel = new JLabel("Language:"),
             subjectLabel = new JLabel("Subject:"),
             variableSettingsLabel = new JLabel("VariableSettings:");
      WLabel mappingNote = new WLabel("NOTE: Selecting a Subject will set Domain List by Subject's 'Language -> Domain List' map at test time!");
   
      mNameField = new JTextField("");
      mNameField.getDocument().addDocumentListener(this);
     
      mLanguageSelectionPanel = new LanguageSelectionPanel(null);
      mLanguageSelectionPanel.addActionListener(this);
      // The domain list combo starts on the language selected at construction. Language changes
      // made later go through actionPerformed.
      mDomainListComboBox = new DomainListComboBox(mLanguageSelectionPanel.getSelectedLanguage(), false, true);
      mDomainListComboBox.addActionListener(this);
      
      // Subject combo box
      mSubjectComboBox = new JComboBox();
      setSubjects();
      mSubjectComboBox.addActionListener(this);
      
      mUseUsersDictCheckBox = new JCheckBox("Use User's Dictionary");
      mUseUsersDictCheckBox.addActionListener(this);
      
      // Collections panel for Test Drive input
      mCollectionsPanel = new ListEditorPanel("Restrict test to the following collections",
                                              "Collection",
                                              new ArrayList(),
                                              SetupUtils.getCollectionsList(),
                                              false,
                                              6);
      // Register the panel to receive change events
      mCollectionsPanel.addListEditorListener(this);

      // Variable settings table
      List variableNamesList = VariableSettingsTable.getVariableNamesList();
      // The variable table is created only when variables are defined. A null table is treated as
      // "no variables" throughout, and the layout shows a notice in its place.
      if (variableNamesList != null && variableNamesList.size() > 0)
         mVariableSettingsTable = new VariableSettingsTable();
      
      // Initialization questions list editor panel for Test Drive input
      mInitQuestionsPanel = new ListEditorPanel("Initialization Questions",
                                                "Question",
                                                new ArrayList(),
                                                null,
                                                true, 2);
      mInitQuestionsPanel.setToolTipText("Questions that trigger rules to set business conditions for the tests");
      // Register the panel to receive change events
      mInitQuestionsPanel.addListEditorListener(this);

      JPanel profilePanel = new JPanel();
      GridBagLayout ppGridBag = new GridBagLayout();
      GridBagConstraints ppConstraints = new GridBagConstraints();
      profilePanel.setLayout(ppGridBag);
      
      ppConstraints.insets = new Insets(8, 10, 0, 0);
      ppConstraints.gridwidth = 1;
      ppConstraints.gridx = 0;
      ppConstraints.gridy = 0;
      ppConstraints.weightx = 0.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHEAST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(nameLabel, ppConstraints);
      profilePanel.add(nameLabel);

      ppConstraints.insets = new Insets(8, 0, 0, 10);
      ppConstraints.gridwidth = 2;
      ppConstraints.gridx = 1;
      ppConstraints.weightx = 1.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHWEST;
      ppConstraints.fill = GridBagConstraints.HORIZONTAL;
      ppGridBag.setConstraints(mNameField, ppConstraints);
      profilePanel.add(mNameField);

      // The collections panel sits in column 3 and spans 5 rows, from the name row through the
      // note row. This is why rows 1 to 4 give their label-side widgets at most 2 columns.
      ppConstraints.insets = new Insets(3, 5, 0, 10);
      ppConstraints.gridwidth = 1;
      // gridheight stays at 5 until it is reset below, so any component added between these two
      // points would also span 5 rows.
      ppConstraints.gridheight = 5;
      ppConstraints.gridx += 2;
      ppConstraints.weightx = 1.0;  // stretch to whatever is available
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHWEST;
      ppConstraints.fill = GridBagConstraints.BOTH;
      ppGridBag.setConstraints(mCollectionsPanel, ppConstraints);
      profilePanel.add(mCollectionsPanel);

      ppConstraints.insets = new Insets(5, 10, 0, 0);
      ppConstraints.gridwidth = 1;
      ppConstraints.gridheight = 1;
      ppConstraints.gridx = 0;
      ++ppConstraints.gridy;
      ppConstraints.weightx = 0.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.EAST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(languageLabel, ppConstraints);
      profilePanel.add(languageLabel);
      
      ppConstraints.insets = new Insets(5, 0, 0, 10);
      ppConstraints.gridwidth = 2;
      ppConstraints.gridx = 1;
      ppConstraints.weightx = 1.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHWEST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(mLanguageSelectionPanel, ppConstraints);
      profilePanel.add(mLanguageSelectionPanel);

      ppConstraints.insets = new Insets(5, 10, 0, 0);
      ppConstraints.gridwidth = 1;
      ppConstraints.gridx = 0;
      ++ppConstraints.gridy;
      ppConstraints.weightx = 0.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHEAST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(subjectLabel, ppConstraints);
      profilePanel.add(subjectLabel);
      
      ppConstraints.insets = new Insets(5, 0, 0, 10);
      ppConstraints.gridwidth = 1;
      ++ppConstraints.gridx;
      ppConstraints.weightx = 1.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHWEST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(mSubjectComboBox, ppConstraints);
      profilePanel.add(mSubjectComboBox);
      
      ppConstraints.insets = new Insets(5, 10, 0, 10);
      ppConstraints.gridwidth = 1;
      ++ppConstraints.gridx;
      ppConstraints.weightx = 0.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHEAST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(mUseUsersDictCheckBox, ppConstraints);
      profilePanel.add(mUseUsersDictCheckBox);
      
      ppConstraints.insets = new Insets(5, 10, 0, 0);
      ppConstraints.gridwidth = 1;
      ppConstraints.gridx = 0;
      ++ppConstraints.gridy;
      ppConstraints.weightx = 0.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHEAST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(domainListLabel, ppConstraints);
      profilePanel.add(domainListLabel);
      
      ppConstraints.insets = new Insets(5, 0, 0, 10);
      ppConstraints.gridwidth = 2;
      ppConstraints.gridx = 1;
      ppConstraints.weightx = 1.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHWEST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(mDomainListComboBox, ppConstraints);
      profilePanel.add(mDomainListComboBox);
      
      ppConstraints.insets = new Insets(5, 10, 0, 0);
      ppConstraints.gridwidth = 3;
      ppConstraints.gridx = 0;
      ++ppConstraints.gridy;
      ppConstraints.weightx = 0.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHWEST;
      ppConstraints.fill = GridBagConstraints.NONE;
      ppGridBag.setConstraints(mappingNote, ppConstraints);
      profilePanel.add(mappingNote);
      
      // Variable settings table
      if (mVariableSettingsTable != null)
      {
         JPanel variablesPanel = new JPanel();
         variablesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Variable Settings"));
         GridBagLayout vpGridBag = new GridBagLayout();
         GridBagConstraints vpConstraints = new GridBagConstraints();
         variablesPanel.setLayout(vpGridBag);
   
         JTableHeader variableSettingsTableHeader = mVariableSettingsTable.getTableHeader();
         
         vpConstraints.insets = new Insets(0, 10, 0, 10);
         vpConstraints.gridwidth = 1;
         vpConstraints.gridx = 0;
         vpConstraints.gridy = 0;
         vpConstraints.weightx = 1.0;
         vpConstraints.weighty = 0.0;
         vpConstraints.anchor = GridBagConstraints.NORTHWEST;
         vpConstraints.fill = GridBagConstraints.HORIZONTAL;
         vpGridBag.setConstraints(variableSettingsTableHeader, vpConstraints);
         variablesPanel.add(variableSettingsTableHeader);
         
         vpConstraints.insets = new Insets(0, 10, 0, 10);
         vpConstraints.gridwidth = 1;
         vpConstraints.gridx = 0;
         ++vpConstraints.gridy;
         vpConstraints.weightx = 1.0;
         vpConstraints.weighty = 0.0;
         vpConstraints.anchor = GridBagConstraints.NORTHWEST;
         vpConstraints.fill = GridBagConstraints.HORIZONTAL;
         vpGridBag.setConstraints(mVariableSettingsTable, vpConstraints);
         variablesPanel.add(mVariableSettingsTable);

         ppConstraints.insets = new Insets(0, 10, 0, 10);
         ppConstraints.gridwidth = 4;
         ppConstraints.gridx = 0;
         ++ppConstraints.gridy;
         ppConstraints.weightx = 1.0;
         ppConstraints.weighty = 0.0;
         ppConstraints.anchor = GridBagConstraints.NORTHWEST;
         ppConstraints.fill = GridBagConstraints.HORIZONTAL;
         ppGridBag.setConstraints(variablesPanel, ppConstraints);
         profilePanel.add(variablesPanel);
      }
      else
      {
         ppConstraints.insets = new Insets(0, 0, 0, 0);
         ppConstraints.gridwidth = 1;
         ppConstraints.gridx = 0;
         ++ppConstraints.gridy;
         ppConstraints.weightx = 0.0;
         ppConstraints.weighty = 0.0;
         ppConstraints.anchor = GridBagConstraints.NORTHEAST;
         ppConstraints.fill = GridBagConstraints.NONE;
         ppGridBag.setConstraints(variableSettingsLabel, ppConstraints);
         profilePanel.add(variableSettingsLabel);
         
         JLabel noVariablesLabel = new JLabel(" There are no settable variables defined in the configuration.");
         ppConstraints.insets = new Insets(0, 0, 0, 10);
         ppConstraints.gridwidth = 4;
         ppConstraints.gridx = 1;
         ppConstraints.weightx = 1.0;
         ppConstraints.weighty = 0.0;
         ppConstraints.anchor = GridBagConstraints.NORTHWEST;
         ppConstraints.fill = GridBagConstraints.HORIZONTAL;
         ppGridBag.setConstraints(noVariablesLabel, ppConstraints);
         profilePanel.add(noVariablesLabel);
      }

      // Initial questions list editor panel.
      ppConstraints.insets = new Insets(1, 10, 0, 10);
      ppConstraints.gridwidth = 4;
      ppConstraints.gridx = 0;
      ++ppConstraints.gridy;
      ppConstraints.weightx = 1.0;
      ppConstraints.weighty = 0.0;
      ppConstraints.anchor = GridBagConstraints.NORTHWEST;
      ppConstraints.fill = GridBagConstraints.BOTH;
      ppGridBag.setConstraints(mInitQuestionsPanel, ppConstraints);
      profilePanel.add(mInitQuestionsPanel);

      // Create top-level panel
      Insets buttonMargin = new Insets(0, 2, 0, 2);
      mSaveButton = new JButton("Save");
      mSaveButton.setToolTipText("Save the new Test Profile");
      mSaveButton.setMargin(buttonMargin);
      mSaveButton.addActionListener(this);
      mCancelButton = new JButton("Cancel");
      mCancelButton.setToolTipText("Cancel the changes");
      mCancelButton.setMargin(buttonMargin);
      mCancelButton.addActionListener(this);

      JPanel buttonPanel = new JPanel();
      buttonPanel.add(mSaveButton);
      buttonPanel.add(mCancelButton);

      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      setLayout(gridBag);

      JScrollPane scrollPane = new JScrollPane(profilePanel);
      constraints.insets = new Insets(10, 10, 0, 10);
      constraints.gridwidth = 1;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.BOTH;
      gridBag.setConstraints(scrollPane, constraints);
      add(scrollPane);

      constraints.insets = new Insets(5, 0, 4, 0);
      constraints.gridwidth = 1;
      constraints.gridx = 0;
      ++constraints.gridy;
      constraints.weightx = 1.0;
      constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.SOUTH;
      constraints.fill = GridBagConstraints.NONE;
      gridBag.setConstraints(buttonPanel, constraints);
      add(buttonPanel);

      // The panel starts with no profile, so it is treated as new. The name is empty, so Save and
      // Cancel start disabled.
      resetActions();
   }

   public void setTestProfile(TestProfile pTestProfile)
   {
      // Check if there are unsaved changes first
      promptToSaveIfDirty();
      
      mTestProfile = pTestProfile;
      
      // Temporarily remove listening during this stage
      mNameField.getDocument().removeDocumentListener(this);
      mDomainListComboBox.removeActionListener(this);
      mLanguageSelectionPanel.removeActionListener(this);
      mSubjectComboBox.removeActionListener(this);
      mUseUsersDictCheckBox.removeActionListener(this);
      
      if (mTestProfile != null)
      {
         // A profile already in use is shown read-only. resetActions disables every editing
         // component and both buttons when this is true.
         mIsUsed = DBKit.isTestProfileUsed(mTestProfile.getProfileID());
         
         // Test Profile Panel is being showed for editing.
         mNameField.setText(mTestProfile.getName());
         mLanguageSelectionPanel.setSelectedLanguage(LanguageComboBox.getLanguageByCode(
            mTestProfile.getLanguage()));
         mDomainListComboBox.setLanguage(mLanguageSelectionPanel.getSelectedLanguage());
         // The Subject is selected before the Domain List, with listeners detached. This lets a
         // profile that has both keep both values, which would not happen under the mutual-reset
         // rule in actionPerformed.
         mSubjectComboBox.setSelectedItem(mTestProfile.getSubject());
         
         mDomainListComboBox.setDomainListByName(mTestProfile.getDomainList());
         mUseUsersDictCheckBox.setSelected(mTestProfile.useUsersDictionary());

         // Show the init questions on the list editor panel
         mInitQuestionsPanel.setValues(mTestProfile.getInitQuestions());
         
         mCollectionsPanel.setValues(mTestProfile.getCollections());
      }
      else
      {
         // This happens when showing the panel for a NewTestProfile
         mIsUsed = false;
         mNameField.setText("");
         
         // domain list : default name
         DomainList defaultDomainList = null;
         String defaultDomainListName = TestProfile.DEFAULT_DOMAIN_LIST;
         try
         {
            defaultDomainList = (DomainList)DictionaryUtilities.getObjectByName("DOMAIN_LIST",
                                                            defaultDomainListName);
         }
         catch(Exception ex)
         {
            Kit.handleProgramException(ex);
         }
         
         // language
         Language defaultLanguage = defaultDomainList != null ?
                                    defaultDomainList.getLanguage() : Kit.DEFAULT_LANG;
         mLanguageSelectionPanel.setSelectedLanguage(defaultLanguage);
         
         // domain list combo box
         mDomainListComboBox.setLanguage(defaultLanguage);
         mDomainListComboBox.setDomainListByName(defaultDomainListName);
         // subject combo box
         mSubjectComboBox.setSelectedItem("");
         
         // user's dict
         mUseUsersDictCheckBox.setSelected(false);
         // init questions
         mInitQuestionsPanel.setValues(null);
           
         // collections
         mCollectionsPanel.setValues(null);
      }
      
      // Variable settings table
      if (mVariableSettingsTable != null)
         mVariableSettingsTable.setVariableSettings(
            mTestProfile != null ? mTestProfile.getVariableSettings() : null);
      
      // Register us to notify on change of the Name document.
      mNameField.getDocument().addDocumentListener(this);
      mDomainListComboBox.addActionListener(this);
      mLanguageSelectionPanel.addActionListener(this);
      mSubjectComboBox.addActionListener(this);
      mUseUsersDictCheckBox.addActionListener(this);

      // Finally, we set the dirty value so we don't think updates happened
      setIsDirty(false);
      
      resetActions();
   }
   
   public TestProfile getTestProfile()
   {
      return mTestProfile;
   }
   
   /**
    * Prompt before losing unsaved data, if data has changed
    */
   public void promptToSaveIfDirty()
   {
      // If Save is disabled, for example because the name is blank or the profile is in use, the
      // changes are dropped without a prompt. The flag is cleared whichever answer the user gives.
      if (isDirty() && mSaveButton.isEnabled())
      {
         int option = JOptionPane.showOptionDialog(Wizard.getInstance(),
                                       "Do you want to save the changes to '" + mNameField.getText() + "'?",
                                       "Unsaved Changes Will Be Lost",
                                       JOptionPane.YES_NO_OPTION,
                                       JOptionPane.QUESTION_MESSAGE,
                                       WizardKit.warningIcon(),
                                       new String[]{"Yes", "No"},
                                       "No");
         if (option == JOptionPane.YES_OPTION)
         {
            saveTestProfile();
            
            TestProfileTablePanel.getInstance().refresh();
            resetActions();
         }
         
         setIsDirty(false);
      }
   }
   
   /**
    * Saves the TestProfile to the database, adding a new one or updating the current one.
    */
   public void saveTestProfile()
   {
      // Nothing is saved and the dirty flag stays unchanged unless the selected tree node has type
      // ID 2; for any other node a warning is shown and the edits stay dirty.
      CWBTreeNode selectedNode = TopPanel.getInstance().getNode();
      // only save when the selected node is a folder (type 2)
      if (selectedNode != null && selectedNode.getTypeID() == 2)
      {
         int folderID = selectedNode.getID();
         String profileName = mNameField.getText().trim();
         
         DomainList domainList =  mDomainListComboBox.getDomainList();
         // With no domain list chosen, an empty name is stored. An empty Subject is turned into
         // null below, so an unset Subject is stored as null while an unset Domain List is stored
         // as an empty string.
         String domainListName = domainList != null ? domainList.getName() : "";
         String languageName = mLanguageSelectionPanel.getSelectedLanguage().getName();
         String subject = (String)mSubjectComboBox.getSelectedItem();
         
         List initQuestions = mInitQuestionsPanel.getValues();
         List variableSettings = mVariableSettingsTable != null ?
                                 mVariableSettingsTable.getVariableSettings() : null;
         List collections = mCollectionsPanel.getValues();
         boolean useUsersDict = mUseUsersDictCheckBox.isSelected();
         if (subject != null && subject.length()==0)
            subject = null;
         
         boolean update = false;
         if (mTestProfile == null)
         {
            // check if name exists.
            TestProfile existingProfile = DBKit.getProfileByName(profileName);
            if (existingProfile != null)
            {
               String errMsg = "Save failed: a Test Profile named '"+ profileName + "' already exists!";
               JOptionPane.showMessageDialog(Wizard.getInstance(),
                                             errMsg,
                                             "Test Profile Save Failed",
                                             JOptionPane.WARNING_MESSAGE);
               
               return;
            }
            
            DBKit.addTestProfile(folderID, profileName,
                                 domainListName, languageName,
                                 subject,
                                 initQuestions,
                                 variableSettings,
                                 collections,
                                 useUsersDict);
            update = true;
         }
         else
         {
            // Only these props can be updated
            DBKit.updateTestProfile(mTestProfile.getProfileID(), 
                                    domainListName, languageName,
                                    subject,
                                    initQuestions,
                                    variableSettings,
                                    collections,
                                    useUsersDict);
            update = true;
         }
         
         if (update)
         {
            // TestDrive and QuestionTablePanel should reload the Test Profiles
            QuestionTablePanel qtp = QuestionTablePanel.getInstance();
            if (qtp != null)
            {
               qtp.setTestProfiles();
            }
            
            TestDrive td = TestDrive.getInstance();
            if (td != null)
            {
               td.setTestProfiles();
            }  
         }
         
         setIsDirty(false);
      }
      else
      {
         JOptionPane.showMessageDialog(Wizard.getInstance(),
                                       "Save failed: select a folder for the Test Profile.",
                                       "Test Profile Save Failed",
                                       JOptionPane.WARNING_MESSAGE);
      }
   }
   
   public boolean isDirty()
   {
      return mIsDirty;
   }
   
   public void setIsDirty(boolean pIsDirty)
   {
      mIsDirty = pIsDirty;
   }
   
   /**
    * Reset the panel to reflect the last saved state.
    */
   private void cancelChanges()
   {
      // The current profile is reloaded. For a new profile, mTestProfile is null, so this clears
      // the form back to its defaults.
      setIsDirty(false);
      setTestProfile(mTestProfile);
   }
   
   /**
    * Populate the Subject combo box with all available Subjects
    */
   public void setSubjects()
   {
      // Subjects are loaded once and cached for the life of the panel. Subject maps added later
      // will not appear until mSubjects is cleared. The empty string is always included and sorts
      // first in the TreeSet, which is why index 0 means "no subject".
      if (mSubjects == null)
      {
         // Initialize the subjects set if necessary
         mSubjects = new TreeSet();
         mSubjects.add("");
         try
         {
            Iterator smi = Execution.context().domainDataService().getAll("SUBJECT_MAP");
            if (smi != null)
            {
               for ( ; smi.hasNext(); )
               {
                  mSubjects.add(((SubjectMap)smi.next()).getName());
               }
            }
         }
         catch (Exception ex)
         {
            Kit.handleProgramException(ex);
         }
      }

      // The selection is captured before removeAllItems so that it can be restored. If the panel
      // is listening at this point, each add and remove also fires actionPerformed.
      String selectedSubject = (String)mSubjectComboBox.getSelectedItem();
      
      mSubjectComboBox.removeAllItems();
      
      Iterator i = mSubjects.iterator();
      while (i.hasNext())
      {
         String subject = (String)i.next();
         mSubjectComboBox.addItem(subject);
      }
      
      if (selectedSubject != null)
         mSubjectComboBox.setSelectedItem(selectedSubject);
   }
   
   
   /**
    * Sets the enabled/disabled state of the editing components and of the
    * save/cancel buttons depending on whether the profile is modifiable,
    * the name exists and there are unsaved changes.
    */
   public void resetActions()
   {
      boolean isNew = mTestProfile == null;   // test profile is new or not
      // An existing profile can be edited only while it is unused. The name can never be changed
      // once the profile exists.
      boolean modifiable = isNew || !mIsUsed; // test profile is modifiable
      boolean nameExists = mNameField.getText().trim().length() > 0;  // profile name is not blank
      
      mNameField.setEnabled(isNew); // can edit the name only for new Test Profiles
      mDomainListComboBox.setEnabled(modifiable);
      mLanguageSelectionPanel.setEnabled(modifiable);
      mSubjectComboBox.setEnabled(modifiable);
      mUseUsersDictCheckBox.setEnabled(modifiable);
      mInitQuestionsPanel.setEnabled(modifiable);
      mCollectionsPanel.setEnabled(modifiable);
      
      if (mVariableSettingsTable != null)
         mVariableSettingsTable.setEnabled(modifiable);
      
      // Cancel has the same enabling rule as Save, so changes made while the name is blank cannot
      // be cancelled with the button.
      mSaveButton.setEnabled(modifiable && (nameExists && isDirty()));
      mCancelButton.setEnabled(modifiable && (nameExists && isDirty()));
   }
   
   /**
    * Called when actions occur in the buttons and combo-box components
    * 
    * @param pEvent The event to process
    */
   public void actionPerformed(ActionEvent pEvent)
   {
      Object source = pEvent.getSource();
      // Choosing a non-empty Subject resets the Domain List combo to index 0, and choosing a
      // Domain List resets the Subject combo to index 0. A profile therefore carries either a
      // Subject or a Domain List, and the other stays at its first entry. This panel is still
      // listening while these programmatic selections fire, so each one re-enters actionPerformed
      // once.
      if (source == mSubjectComboBox)
      {
         String subject = (String)mSubjectComboBox.getSelectedItem();
         if (subject != null && subject.length() > 0)
            mDomainListComboBox.setSelectedIndex(0);
      }
      else if (source == mDomainListComboBox)
      {
         DomainList domainList = mDomainListComboBox.getDomainList();
         if (domainList != null)
            mSubjectComboBox.setSelectedIndex(0);
      }
      // newly selected language must refresh domain list combo box
      else if (source instanceof JComboBox)
      {
        mDomainListComboBox.setLanguage(mLanguageSelectionPanel.getSelectedLanguage());
        
        setIsDirty(true);
        resetActions();
      }

      // Every JComboBox source, and the user's dictionary check box, falls through to the else
      // branch and marks the profile dirty. That includes the language case, which has already
      // done so. Only the Save and Cancel buttons take this branch.
      if (!(source instanceof JComboBox) && source != mUseUsersDictCheckBox)
      {
         if (source == mSaveButton)
         {
            saveTestProfile();
            
            // Refresh the table and select the saved/updated profile
            TestProfileTablePanel.getInstance().refresh();
            // A new profile has no ID until it is stored, so it is reloaded by its trimmed name so
            // that the table can select it. If the save returned early, the profile stays dirty and
            // no lookup is done.
            if (mTestProfile == null && !isDirty())
            {
               mTestProfile = DBKit.getProfileByName(mNameField.getText().trim());
               if (mTestProfile != null)
                  TestProfileTablePanel.getInstance().selectProfile(mTestProfile.getProfileID());
            }
            
            // The dirty flag is cleared by a successful save. If no folder was selected or the
            // name was a duplicate, the unsaved edits still count as dirty.
            resetActions();
         }
         else if (source == mCancelButton)
         {
            cancelChanges();
         }
      }
      else
      {
         // any combo box or the user's dictionary check box changes the profile
         setIsDirty(true);
         resetActions();
      }
   }
   
   // ----- DocumentListener interface methods -----
   
   /**
    * Gives notification that an attribute or set of attributes changed.
    * Not used.
    * 
    * @param e The related DocumentEvent
    */
   public void changedUpdate(DocumentEvent e) 
   {
      // Not used
   }

   
   /**
    * Gives notification that there was an insert into the document. 
    * The range given by the DocumentEvent bounds the freshly inserted region.
    * 
    * @param e The related DocumentEvent
    */
   public void insertUpdate(DocumentEvent e) 
   {
      setIsDirty(true);
      resetActions();
   }
   
   
   /**
    * Gives notification that a portion of the document has been removed.  
    * The range is given in terms of what the view last saw.
    * 
    * @param e The related DocumentEvent
    */
   public void removeUpdate(DocumentEvent e) 
   {
      setIsDirty(true);
      resetActions();
   }

   
   /**
    * Notify the panel of changes to the list of items on this list editor panel.
    * 
    * @param pSource The source ListEditorPanel of the event
    * @param pValueList The value list of items
    */
   public void listChanged(Object pSource, List pValueList)
   {
      // Changes from other list editors are ignored. Only the two panels registered in the
      // constructor mark the profile dirty.
      if (pSource == mInitQuestionsPanel || pSource == mCollectionsPanel)
      {
         setIsDirty(true);
         resetActions();
      }
   }
}
