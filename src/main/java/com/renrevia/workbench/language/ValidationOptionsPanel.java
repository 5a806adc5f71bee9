/*
 * Shows a panel where the user picks domain lists and the kinds of language objects to validate,
 * then reports those choices to callers. Fifteen check boxes each carry a numeric test id. The
 * constructor gathers them into mOptionList in display order, wires the buttons and the
 * synset-dependent shared-synonyms box, and lays out two titled subpanels with GridBagLayout.
 * Callers read the choices through getSelectedOptionNames, getSelectedTests, the per-kind boolean
 * getters and getDomainLists. The shared-synonyms box is enabled and disabled together with the
 * synsets box, and reportSharedSynonyms needs both to be checked.
 */
package com.renrevia.workbench.language;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.DomainListBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Validation Options Panel.  Displays the domain lists and the types of
 * language components that can be validated.
 */
public class ValidationOptionsPanel extends JPanel {
   /**
    * Constants for the language objects that get validated.
    */
   public static final int VALIDATE_CONCEPTS        = 0;
   /**
    * These values are the test ids stored in each TestCheckBox and copied into SelectedTest. Their
    * numeric order is not the order of mOptionList. For example, subject maps has id 14 but is the
    * eighth box added.
    */
   public static final int VALIDATE_CLUSTERS        = 1;
   public static final int VALIDATE_SYNSETS         = 2;
   public static final int VALIDATE_ALIAS_LISTS     = 3;
   public static final int VALIDATE_DOMAIN_LISTS    = 4;
   public static final int VALIDATE_EXCEPTION_LISTS = 5;
   public static final int VALIDATE_SPELLING_LISTS  = 6;
   public static final int VALIDATE_INTENTS         = 7;
   public static final int VALIDATE_HIERARCHIES     = 8;
   public static final int VALIDATE_RESPONSES       = 9;
   public static final int VALIDATE_TEMPLATES       = 10;
   public static final int VALIDATE_RULES           = 11;
   public static final int VALIDATE_PROFILES        = 12;
   public static final int VALIDATE_PROCESS_WIZARDS = 13;
   public static final int VALIDATE_SUBJECT_MAPS    = 14;

   /**
    * String that identifies when all domain lists should be validated.
    */
   public static final String ALL_DOMAIN_LISTS = "All";

   /**
    * The box is built with a null argument. It is the source for getDomainLists and the target of
    * the domain Select All and Clear All buttons.
    */
   private DomainListBox mDomainsListBox                   = new DomainListBox(null);
   private TestCheckBox  mAliasListsCB                     = new TestCheckBox("Alias Lists", VALIDATE_ALIAS_LISTS);
   private TestCheckBox  mConceptsCB                       = new TestCheckBox("Concepts", VALIDATE_CONCEPTS);
   private TestCheckBox  mClustersCB                       = new TestCheckBox("Clusters", VALIDATE_CLUSTERS);
   private TestCheckBox  mSynsetsCB                        = new TestCheckBox("Synsets", VALIDATE_SYNSETS);
   private TestCheckBox  mDomainListsCB                    = new TestCheckBox("Domain Lists", VALIDATE_DOMAIN_LISTS);
   private TestCheckBox  mExceptionListsCB                 = new TestCheckBox("Exception Lists", VALIDATE_EXCEPTION_LISTS);
   private TestCheckBox  mSpellCheckListsCB                = new TestCheckBox("Spell Check Lists", VALIDATE_SPELLING_LISTS);
   private TestCheckBox  mIntentsCB                        = new TestCheckBox("Intents", VALIDATE_INTENTS);
   private TestCheckBox  mHierarchiesCB                    = new TestCheckBox("Intent Hierarchies", VALIDATE_HIERARCHIES);
   private TestCheckBox  mResponsesCB                      = new TestCheckBox("Intent Responses", VALIDATE_RESPONSES);
   private TestCheckBox  mTemplatesCB                      = new TestCheckBox("Response Templates", VALIDATE_TEMPLATES);
   private TestCheckBox  mRulesCB                          = new TestCheckBox("Rules", VALIDATE_RULES);
   private TestCheckBox  mProfilesCB                       = new TestCheckBox("User Profiles", VALIDATE_PROFILES);
   private TestCheckBox  mProcessWizardsCB                 = new TestCheckBox("Process Wizards", VALIDATE_PROCESS_WIZARDS);
   private TestCheckBox  mSubjectMapsCB                    = new TestCheckBox("Subject Maps", VALIDATE_SUBJECT_MAPS);
   /**
    * This is a plain JCheckBox, not a TestCheckBox, and it is never added to mOptionList. So it
    * never shows up in getSelectedOptionNames or getSelectedTests. It is read only through
    * reportSharedSynonyms.
    */
   private JCheckBox     mSharedSynonymsCB                 = new JCheckBox("Report Shared Synonyms");
   /**
    * This box is also kept out of mOptionList, so selecting or clearing all options leaves it
    * unchanged. It is read only through validateDisabledObjects.
    */
   private JCheckBox     mValidateDisabledCB               = new JCheckBox("Validate Disabled Objects");
   private JButton       mSelectAllDomainsButton           = new JButton("Select All");
   private JButton       mClearAllDomainsButton            = new JButton("Clear All");
   private JButton       mSelectAllOptionsButton           = new JButton("Select All");
   private JButton       mClearAllOptionsButton            = new JButton("Clear All");
   /**
    * This raw list holds only TestCheckBox objects, and the casts in the methods below rely on
    * that. Its order sets the order of the returned names and SelectedTest entries.
    */
   private List          mOptionList                       = new ArrayList();

   /**
    * Standard Constructor
    */
   public ValidationOptionsPanel() {
      // The adds follow the on-screen order rather than the id order. For example, with Concepts
      // and Subject Maps checked, getSelectedOptionNames returns {"Concepts", "Subject Maps"},
      // even though Intents (id 7) would come after Subject Maps (id 14).
      mOptionList.add(mAliasListsCB);
      mOptionList.add(mConceptsCB);
      mOptionList.add(mClustersCB);
      mOptionList.add(mSynsetsCB);
      mOptionList.add(mDomainListsCB);
      mOptionList.add(mExceptionListsCB);
      mOptionList.add(mSpellCheckListsCB);
      mOptionList.add(mSubjectMapsCB);
      mOptionList.add(mIntentsCB);
      mOptionList.add(mHierarchiesCB);
      mOptionList.add(mResponsesCB);
      mOptionList.add(mTemplatesCB);
      mOptionList.add(mRulesCB);
      mOptionList.add(mProfilesCB);
      mOptionList.add(mProcessWizardsCB);
      // The box starts disabled because the synsets box starts unchecked, and it is only enabled
      // once synsets is selected.
      mSharedSynonymsCB.setEnabled(false);
      // This listener runs on user clicks. AbstractButton.setSelected fires no action event, so
      // setAllOptions has to update the enabled state itself.
      mSynsetsCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            mSharedSynonymsCB.setEnabled(mSynsetsCB.isSelected());
         }
      });
      mSelectAllDomainsButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            setAllDomains(true);
         }
      });
      mClearAllDomainsButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            setAllDomains(false);
         }
      });
      mSelectAllOptionsButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            setAllOptions(true);
         }
      });
      mClearAllOptionsButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           setAllOptions(false);
         }
      });
      // All three captions come from the Resources bundle by key. Only the check box and button
      // labels are hard-coded, and those labels are also the option names returned to callers.
      String domainsListString = Resources.get("DM_VALIDATION_DOMAINLIST_HEADER");
      String optionsString = Resources.get("DM_VALIDATION_OPTION_HEADER");
      JLabel validateLabel = new JLabel(Resources.get("DM_VALIDATION_OPTION_LABEL"));
      JPanel domainsListPanel = new JPanel();
      domainsListPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), domainsListString, TitledBorder.CENTER, TitledBorder.TOP));
      JScrollPane domainsListScrollPane = new JScrollPane(mDomainsListBox);
      // The preferred size fixes the domain list viewport at 200 by 375 pixels, so long lists
      // scroll instead of stretching the panel.
      domainsListScrollPane.setPreferredSize(new Dimension(200, 375));
      GridBagLayout domainListGridbag = new GridBagLayout();
      domainsListPanel.setLayout(domainListGridbag);
      GridBagConstraints domainListConstraints = new GridBagConstraints();
      domainListConstraints.anchor = GridBagConstraints.NORTHWEST;
      domainListConstraints.insets = new Insets(5, 10, 0, 10);
      // A width of 2 lets the list in row 0 span both columns, above the two buttons in row 1.
      domainListConstraints.gridwidth = 2;
      domainListConstraints.gridy = 0;
      domainListConstraints.gridx = 0;
      domainListGridbag.setConstraints(domainsListScrollPane, domainListConstraints);
      domainsListPanel.add(domainsListScrollPane);
      // Row 1 holds Select All in column 0 and Clear All in column 1. The larger left inset on the
      // first button pushes the pair toward the middle under the list.
      domainListConstraints.insets = new Insets(10, 30, 10, 0);
      domainListConstraints.gridwidth = 1;
      domainListConstraints.gridy++;
      domainListConstraints.gridx = 0;
      domainListGridbag.setConstraints(mSelectAllDomainsButton, domainListConstraints);
      domainsListPanel.add(mSelectAllDomainsButton);
      domainListConstraints.insets = new Insets(10, 10, 10, 0);
      domainListConstraints.gridx++;
      domainListGridbag.setConstraints(mClearAllDomainsButton, domainListConstraints);
      domainsListPanel.add(mClearAllDomainsButton);
      // JPanel's default FlowLayout places the domain subpanel and the options subpanel side by
      // side.
      add(domainsListPanel);
      JPanel pOptionPanel = new JPanel();
      pOptionPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), optionsString, TitledBorder.CENTER, TitledBorder.TOP));
      GridBagLayout optionsGridbag = new GridBagLayout();
      GridBagConstraints optionsConstraints = new GridBagConstraints();
      pOptionPanel.setLayout(optionsGridbag);
      optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
      // Everything in this column is anchored top-left and spans two columns unless narrowed.
      // gridy is raised before the first component, so row 0 stays empty and the disabled-objects
      // box sits in row 1.
      optionsConstraints.gridwidth = 2;
      optionsConstraints.gridy = 0;
      optionsConstraints.gridx = 0;
      optionsConstraints.weightx = 0;
      optionsConstraints.weighty = 0;
      optionsConstraints.insets = new Insets(0, 10, 0, 0);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mValidateDisabledCB, optionsConstraints);
      pOptionPanel.add(mValidateDisabledCB);
      optionsConstraints.insets = new Insets(0, 10, 0, 0);
      optionsConstraints.gridwidth = 2;
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(validateLabel, optionsConstraints);
      pOptionPanel.add(validateLabel);
      optionsConstraints.insets = new Insets(0, 10, 0, 0);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mAliasListsCB, optionsConstraints);
      pOptionPanel.add(mAliasListsCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mConceptsCB, optionsConstraints);
      pOptionPanel.add(mConceptsCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mClustersCB, optionsConstraints);
      pOptionPanel.add(mClustersCB);
      // The synsets row is split: synsets goes in column 0 with width 1 and shared synonyms in
      // column 1. This puts the dependent option beside the box that enables it.
      optionsConstraints.gridwidth = 1;
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mSynsetsCB, optionsConstraints);
      pOptionPanel.add(mSynsetsCB);
      optionsConstraints.gridx++;
      optionsGridbag.setConstraints(mSharedSynonymsCB, optionsConstraints);
      pOptionPanel.add(mSharedSynonymsCB);
      // The span is restored to 2 and the column to 0, so the remaining boxes fill one full-width
      // row each.
      optionsConstraints.gridwidth = 2;
      optionsConstraints.gridx = 0;
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mDomainListsCB, optionsConstraints);
      pOptionPanel.add(mDomainListsCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mExceptionListsCB, optionsConstraints);
      pOptionPanel.add(mExceptionListsCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mSpellCheckListsCB, optionsConstraints);
      pOptionPanel.add(mSpellCheckListsCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mSubjectMapsCB, optionsConstraints);
      pOptionPanel.add(mSubjectMapsCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mIntentsCB, optionsConstraints);
      pOptionPanel.add(mIntentsCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mHierarchiesCB, optionsConstraints);
      pOptionPanel.add(mHierarchiesCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mResponsesCB, optionsConstraints);
      pOptionPanel.add(mResponsesCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mTemplatesCB, optionsConstraints);
      pOptionPanel.add(mTemplatesCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mRulesCB, optionsConstraints);
      pOptionPanel.add(mRulesCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mProfilesCB, optionsConstraints);
      pOptionPanel.add(mProfilesCB);
      optionsConstraints.gridy++;
      optionsGridbag.setConstraints(mProcessWizardsCB, optionsConstraints);
      pOptionPanel.add(mProcessWizardsCB);
      optionsConstraints.insets = new Insets(0, 0, 0, 0);
      // The last row holds the option buttons in columns 0 and 1. The 70-pixel left inset shifts
      // Select All to the right.
      optionsConstraints.insets = new Insets(10, 70, 10, 0);
      optionsConstraints.gridwidth = 1;
      optionsConstraints.gridy++;
      optionsConstraints.gridx = 0;
      optionsGridbag.setConstraints(mSelectAllOptionsButton, optionsConstraints);
      pOptionPanel.add(mSelectAllOptionsButton);
      optionsConstraints.insets = new Insets(10, 10, 10, 0);
      optionsConstraints.gridx++;
      optionsGridbag.setConstraints(mClearAllOptionsButton, optionsConstraints);
      pOptionPanel.add(mClearAllOptionsButton);
      add(pOptionPanel);
   }

   /**
    * Set or clear all the domains.
    *
    * @param pState true to set all, false to clear all
    */
   private void setAllDomains(boolean pState) {
      if (mDomainsListBox != null) {
         // Selecting all uses one interval from 0 to size - 1. For example, with 4 domains, end is
         // 3 and rows 0 to 3 are selected. An empty model gives end -1, which skips the call.
         if (pState) {
            int start = 0;
            int end = mDomainsListBox.getModel().getSize() - 1;
            if (end >= 0) {
               mDomainsListBox.setSelectionInterval(start, end);
            }
         } else {
            // Clearing uses the list's own clearSelection, which works whatever the model size.
            mDomainsListBox.clearSelection();
         }
      }
   }

   /**
    * Set or clear all the options.
    * 
    * @param pState true to set all options, false to clear all options
    */
   private void setAllOptions(boolean pState) {
      if (mOptionList != null) {
         Iterator i = mOptionList.iterator();
         while (i.hasNext()) {
            // Each TestCheckBox is forced to pState. The shared-synonyms box and the
            // disabled-objects box are not in the list, so their checked state is kept.
            TestCheckBox optionCB = (TestCheckBox)i.next();
            optionCB.setSelected(pState);
         }
         // The synsets box is in mOptionList, so its new state equals pState. Enabling shared
         // synonyms to match keeps it in step, as the synsets listener would.
         mSharedSynonymsCB.setEnabled(pState);
      }
   }

   /**
    * Get the selected Options.
    *
    * @return array of selected options
    */
   protected String[] getSelectedOptionNames() {
      // The result stays null, not an empty array, when nothing is checked.
      // ValidationFrame.createFrame checks for null or zero length and then opens no frame.
      String[] selectedOptionNames = null;
      if (mOptionList != null) {
         List nameList = new ArrayList();
         Iterator i = mOptionList.iterator();
         while (i.hasNext()) {
            TestCheckBox optionCB = (TestCheckBox)i.next();
            if (optionCB.isSelected()) {
               // The name returned is the check box's label text, such as "Intent Responses", not
               // its test id.
               nameList.add(optionCB.getText());
            }
         }
         int nameCount = nameList.size();
         if (nameCount > 0) {
            // The names are copied in list order into an array sized exactly to the count.
            selectedOptionNames = new String[nameCount];
            for (int i1 = 0; i1 < nameCount; i1++) {
               selectedOptionNames[i1] = (String)nameList.get(i1);
            }
         }
      }
      return selectedOptionNames;
   }

   /**
    * Get a list of the selected tests
    *
    * @return list of SelectedTest objects
    */
   protected List getSelectedTests() {
      // mOptionList is always set at construction, so this returns an empty list rather than null
      // when nothing is checked. This differs from getSelectedOptionNames.
      List selectedTestList = null;
      String[] selectedOptionNames = null;
      if (mOptionList != null) {
         selectedTestList = new ArrayList();
         Iterator i = mOptionList.iterator();
         while (i.hasNext()) {
            TestCheckBox optionCB = (TestCheckBox)i.next();
            if (optionCB.isSelected()) {
               // Each checked box becomes an id and label pair. For example, a checked Concepts
               // box yields SelectedTest(0, "Concepts"), and Subject Maps yields SelectedTest(14,
               // "Subject Maps").
               selectedTestList.add(new SelectedTest(optionCB.getTestId(), optionCB.getText()));
            }
         }
      }
      return selectedTestList;
   }

   /**
    *
    * @return boolean
    */
   public boolean validateAliasLists() {
      return mAliasListsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateConcepts() {
      return mConceptsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateClusters() {
      return mClustersCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateSynsets() {
      return mSynsetsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean reportSharedSynonyms() {
      // Both boxes must be checked. Clearing synsets only disables the shared-synonyms box and
      // leaves it checked, so this check on synsets is what stops the report.
      return mSynsetsCB.isSelected() && mSharedSynonymsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateDomainLists() {
      return mDomainListsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateExceptionLists() {
      return mExceptionListsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateSpellCheckLists() {
      return mSpellCheckListsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateSubjectMaps() {
      // This returns true only when the Subject Maps box (id 14) is checked.
      return mSubjectMapsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateIntents() {
      return mIntentsCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateHierarchies() {
      return mHierarchiesCB.isSelected();
   }

   /**
    * Should intent responses be validated?
    *
    * @return boolean
    */
   public boolean validateResponses() {
      return mResponsesCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateTemplates() {
      return mTemplatesCB.isSelected();
   }

   /**
    *
    * @return boolean
    */
   public boolean validateRules() {
      return mRulesCB.isSelected();
   }

   /**
    * Should disabled objects be validated?
    *
    * @return boolean
    */
   public boolean validateDisabledObjects() {
      // The Validate Disabled Objects box is independent of every other option and of both Select
      // All and Clear All buttons.
      return mValidateDisabledCB.isSelected();
   }

   /**
    * Should user profiles be validated?
    *
    * @return boolean
    */
   public boolean validateProfiles() {
      return mProfilesCB.isSelected();
   }

   /**
    *
    * @return the domain lists
    */
   public Object[] getDomainLists() {
      // This delegates straight to the DomainListBox field, so the result is whatever that box
      // reports for the current selection.
      return mDomainsListBox.getDomainLists();
   }

   /**
    * Presentation and Data management class for a selected test.
    */
   public static class SelectedTest {
      /**
       * The id and name are set only in the constructor and have no setters, so each SelectedTest
       * is fixed once made.
       */
      private int mTestId;
      private String mTestName;

      /**
       * Standard Constructor
       *
       * @param pTestId test id
       * @param pTestName test name
       */
      public SelectedTest(int pTestId, String pTestName) {
         mTestId = pTestId;
         mTestName = pTestName;
      }

      /**
       *
       * @return int
       */
      public int getTestId() {
         return mTestId;
      }

      /**
       *
       * @return String
       */
      public String getTestName() {
         return mTestName;
      }
   }

   /**
    * Presentation and Data management class for selectable tests.
    */
   class TestCheckBox extends JCheckBox {
      /**
       * The id is one of the VALIDATE_ constants given at construction. getSelectedTests copies it
       * into each SelectedTest.
       */
      private int mTestId;

      /**
       * Standard Constructor
       *
       * @param pLabel check box label
       * @param pTestId test id
       */
      public TestCheckBox(String pLabel, int pTestId) {
         // The label passed to JCheckBox also serves as the option name returned by
         // getSelectedOptionNames and as the test name in SelectedTest.
         super(pLabel);
         mTestId = pTestId;
      }

      /**
       *
       * @return int
       */
      public int getTestId() {
         return mTestId;
      }
   }
}
