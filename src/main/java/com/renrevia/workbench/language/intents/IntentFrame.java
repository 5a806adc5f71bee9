package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.impl.DictionaryIntent;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.match.MatchException;
import com.renrevia.match.MatcherUtil;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageSelectionPanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.language.Validate;
import com.renrevia.workbench.util.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The frame subclass used for displaying and editing Intents.
 */
public class IntentFrame extends DomainDataObjectFrame
{
   static final int DEFAULT_FRAME_WIDTH = 700;
   static final int DEFAULT_FRAME_HEIGHT = 770;

   private Intent mIntent;
   private IntentNamePanel mIntentNamePanel;
   private IntentIMLPanel mImlPanel;
   private JTabbedPane mTabbedPane;
   private JButton mTestButton;
   private JButton mAddLanguageButton;
   private LanguageSelectionPanel mLanguageSelectionPanel;
   private JComboBox mNumResultsComboBox;

   /**
    * Opens the frame for an existing Intent, or a blank frame when pObject is null or not an
    * Intent. At most one frame per Intent: if one is already open for this UUID, it is brought to
    * the front and no second frame is made.
    */
   public static void createFrame(DomainDataObject pObject) throws Exception
   {
      IntentFrame intentFrame = null;

      if (pObject != null && pObject instanceof Intent)
      {
         DomainDataObjectFrame ddoFrame = findObjectFrame(pObject.getUuid());
         if (ddoFrame != null)
         {
            frontAndCenterFrame(ddoFrame);
            return;
         }
         else
         {
            intentFrame = new IntentFrame((Intent)pObject);
         }
      }
      else
      {
         try
         {
            intentFrame = new IntentFrame();
         }
         catch (MissingDataException ex)
         {
            // If the new Intent can't be set up, only a debug line is written and no frame is
            // shown.
            Debug.pl("Error creating Intent frame: " + ex.getMessage());
         }
      }

      // Display the newly created Intent frame.
      if (intentFrame != null)
      {
         // The size is set before centering so the frame is centered at its default size.
         intentFrame.setSize(new Dimension(DEFAULT_FRAME_WIDTH, DEFAULT_FRAME_HEIGHT));
         LEKSKit.center(intentFrame);
         // The size is taken again after centering so it can be put back once the frame is on the
         // desktop.
         Dimension frameSize = intentFrame.getSize();
         LEKSKit.DESKTOP.add(intentFrame);
         // This restores the centered size after adding the frame to the desktop.
         intentFrame.setSize(frameSize);
         intentFrame.setVisible(true);
         try
         {
            // A veto only means the frame isn't selected. It stays visible, so the exception is
            // ignored.
            intentFrame.setSelected(true);
         }
         catch (PropertyVetoException ex)
         {
         }
      }
   }

   /**
    * Update an Intent by calling the Intent Frame's refresh method.
    *
    * @param pIntentID The unique ID of the Intent to update.
    */
   static void updateIntent(String pIntentID)
   {
      // Does nothing when no frame is open for this ID.
      IntentFrame intentFrame = (IntentFrame)findObjectFrame(pIntentID);
      if (intentFrame != null)
      {
         intentFrame.refresh();
      }
   }

   /**
    * Refresh all open Hierarchy Frames.
    */
   public static void refreshHierarchyFrames()
   {
      // Called after any change that may alter what a hierarchy shows, such as deleting, saving or
      // renaming an Intent.
      JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
      for (int i = 0; i < allFrames.length; i++)
      {
         if (allFrames[i] instanceof HierarchyFrame)
         {
            HierarchyFrame hierarchyFrame = (HierarchyFrame)allFrames[i];
            hierarchyFrame.refresh();
         }
      }
   }

   /**
    * Get the names of the hierarchies that use the Intent.
    *
    * @param pIntentName The name of the Intent.
    * @return A sorted set of hierarchy names, or null if there are none.
    */
   public static Set getHierarchiesForIntent(String pIntentName)
   {
      // This stays null, rather than becoming an empty set, when no hierarchy holds the Intent.
      // Callers must check for null.
      Set hierarchySet = null;

      if (pIntentName != null)
      {
         try
         {
            List hierarchyList = null;

            // Collect copies of all stored hierarchies.
            Iterator hi = Execution.context().domainDataService().getAll("HIERARCHY");
            if (hi != null)
            {
               while (hi.hasNext())
               {
                  UserDataObject dataObject = (UserDataObject)hi.next();
                  if (hierarchyList == null)
                  {
                     hierarchyList = new ArrayList();
                  }
                  // Copies are searched, so the objects held by the data service are never touched
                  // here.
                  hierarchyList.add(dataObject.copy());
               }
            }

            // Go through each hierarchy and see if it contains the Intent.
            if (hierarchyList != null && hierarchyList.size() > 0)
            {
               Iterator i = hierarchyList.iterator();
               while (i.hasNext())
               {
                  Hierarchy hierarchy = (Hierarchy)i.next();
                  // Hierarchies without a node for this name are skipped.
                  Hierarchy.Node intentNode = hierarchy.find(pIntentName);
                  if (intentNode != null)
                  {
                     if (hierarchySet == null)
                     {
                        // A TreeSet keeps the names sorted and drops duplicates. A saved hierarchy
                        // that is also open is listed once only if its frame name equals the
                        // hierarchy name.
                        hierarchySet = new TreeSet();
                     }
                     hierarchySet.add(hierarchy.getName());
                  }
               }
            }

            // Also look for open Hierarchy Frames that contain the Intent, since
            // they may hold hierarchies that have not been saved yet.
            JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
            for (int i = 0; i < allFrames.length; i++)
            {
               if (allFrames[i] instanceof HierarchyFrame)
               {
                  HierarchyFrame hierarchyFrame = (HierarchyFrame)allFrames[i];
                  Hierarchy hierarchy = hierarchyFrame.getHierarchy();
                  if (hierarchy != null && hierarchy.find(pIntentName) != null)
                  {
                     if (hierarchySet == null)
                     {
                        hierarchySet = new TreeSet();
                     }
                     // This adds the frame's name, not the hierarchy's name.
                     hierarchySet.add(hierarchyFrame.getName());
                  }
               }
            }
         }
         catch (Exception ex)
         {
            // On any failure, the names found so far are still returned.
            Kit.handleProgramException(ex);
         }
      }

      return hierarchySet;
   }

   /**
    * Get a string containing the names of the answers and hierarchies that
    * reference the Intent.
    *
    * @param pIntent The Intent to search for references.
    * @return A string with the referencing names, or null if there are none.
    */
   public static String getNamesOfIntentReferences(Intent pIntent)
   {
      // Result layout: an optional hierarchies line, then an optional answers block, each ending
      // in a newline.
      StringBuffer refsBuffer = new StringBuffer();

      if (pIntent != null)
      {
         // Get the names of any hierarchies the Intent is included in.
         Set hierarchySet = getHierarchiesForIntent(pIntent.getName());
         if (hierarchySet != null && hierarchySet.size() > 0)
         {
            // Hierarchy names are printed in sorted set form, e.g. "[A, B]".
            refsBuffer.append(Resources.get("HIERARCHIES"));
            refsBuffer.append(": ");
            refsBuffer.append(hierarchySet.toString());
            refsBuffer.append("\n");
         }

         // Get the names of any answers that reference the Intent.
         try
         {
            List answers = pIntent.getAnswers();
            if (answers != null && answers.size() > 0)
            {
               refsBuffer.append(Resources.get("ANSWERS"));
               refsBuffer.append(": ");
               // Answer names are sorted and deduplicated before printing.
               Set answerNameSet = new TreeSet();
               Iterator ai = answers.iterator();
               while (ai.hasNext())
               {
                  GenericAnswer answer = (GenericAnswer)ai.next();
                  String answerName = answer.getName();
                  answerNameSet.add(answerName);
               }
               // Put six answer names on a line before breaking.
               int count = 0;
               ai = answerNameSet.iterator();
               while (ai.hasNext())
               {
                  String answerName = (String)ai.next();
                  if (count != 0)
                  {
                     refsBuffer.append(", ");
                  }
                  // After six names, the list wraps to an indented new line. With eight names, the
                  // first line holds names 1 to 6 and ends with ", ", and names 7 and 8 follow on
                  // the next line. The count restarts at 0 and then counts the name written after
                  // the break.
                  if (count > 5)
                  {
                     refsBuffer.append("\n    ");
                     count = 0;
                  }
                  refsBuffer.append(answerName);
                  count++;
               }
            }
            // A newline is added only if something was written, so an Intent with no references
            // still gives an empty buffer.
            if (refsBuffer.length() > 0)
            {
               refsBuffer.append("\n");
            }
         }
         catch (Exception ex)
         {
            Kit.handleProgramException(ex);
         }
      }

      // Returns null, not an empty string, when nothing references the Intent. The delete method
      // relies on this to skip its warning.
      return refsBuffer.length() > 0 ? refsBuffer.toString() : null;
   }

   /**
    * Get the IML variables and labels used in the indicated IML text.
    *
    * @param pIML An IML string.
    * @return A list of variables and labels, if any.
    */
   public static List getImlVariables(String pIML)
   {
      // Put the variables and labels into a set to avoid duplicates.
      final Set variableSet = new TreeSet();

      // Null or empty IML gives an empty list, never null.
      if (pIML != null && pIML.length() > 0)
      {
         try
         {
            // The IML is parsed in the language of the active domain list.
            Language language = DictionaryManager.getInstance().getDomainList().getLanguage();
            IMLExpression imlExpression = IMLExpression.fromString(pIML, null, false, language);
            if (imlExpression != null)
            {
               imlExpression.forEach(new IMLExpression.Procedure() {
                  public IMLExpression execute(IMLExpression e) throws MatchException
                  {
                     String var = e.getVariable();
                     // Only variables beginning with "#" are collected.
                     if (var != null && var.startsWith("#"))
                     {
                        variableSet.add(var);
                     }
                     if (e instanceof IMLLabel)
                     {
                        IMLLabel label = (IMLLabel)e;
                        // Labels get the same "#" prefix so they can be compared with variables.
                        // For example, label "x" is stored as "#x".
                        variableSet.add("#" + label.getValue());
                     }
                     // The expression is returned unchanged, so this pass only reads it.
                     return e;
                  }
               });
            }
         }
         catch (Exception ex)
         {
            // On a parse error, whatever was collected before the error is returned.
            Kit.handleProgramException(ex);
         }
      }

      // Return the sorted variables as a list.
      return new ArrayList(variableSet);
   }

   /**
    * Rename the Intent in any hierarchies and answers that reference it.
    *
    * @param pIntent The Intent to change.
    * @param pOldName The old Intent name.
    * @param pNewName The new Intent name.
    * @param pWindow The window used for error dialogs.
    */
   public static void renameIntentReferences(Intent pIntent, String pOldName, String pNewName, Component pWindow)
   {
      // References in hierarchies and answers are renamed and saved one by one. On an exception,
      // the ones already saved stay saved.
      try
      {
         DomainDataService dds = Execution.context().domainDataService();

         // Determine whether the old name is shared. If it is, references can't
         // be attributed to this Intent, so they are reported instead of renamed.
         int sameNameCount = 0;
         // Counts how many stored Intents carry the old name.
         Iterator ci = dds.getAll("RULE/INTENT", pOldName);
         while (ci != null && ci.hasNext())
         {
            ci.next();
            sameNameCount++;
         }

         // Check hierarchy references first.
         StringBuffer refsBuffer = new StringBuffer();
         Set hierarchySet = getHierarchiesForIntent(pOldName);
         if (hierarchySet != null && hierarchySet.size() > 0)
         {
            if (sameNameCount > 1)
            {
               refsBuffer.append(Resources.get("HIERARCHIES"));
               refsBuffer.append(": ");
               refsBuffer.append(hierarchySet.toString());
            }
            else
            {
               // Rename the Intent in any hierarchies that use it.
               Iterator hi = hierarchySet.iterator();
               while (hi.hasNext())
               {
                  String hierarchyName = (String)hi.next();
                  // Each hierarchy is loaded by name again, because the set holds names only.
                  Hierarchy hierarchy = (Hierarchy)DictionaryUtilities.getObjectByName("HIERARCHY", hierarchyName);
                  if (hierarchy != null)
                  {
                     hierarchy.renameIntent(pOldName, pNewName);
                     // Each hierarchy is saved right after its rename.
                     hierarchy.save();
                  }
               }
               // Update any hierarchies that are open.
               JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
               for (int i = 0; i < allFrames.length; i++)
               {
                  if (allFrames[i] instanceof HierarchyFrame)
                  {
                     HierarchyFrame hierarchyFrame = (HierarchyFrame)allFrames[i];
                     // Open hierarchy frames are renamed even if they weren't in the saved set,
                     // because they may hold unsaved hierarchies.
                     hierarchyFrame.renameIntent(pOldName, pNewName);
                  }
               }
            }
         }

         // Now check answer references.
         List intentAnswersList = new ArrayList();
         // Every stored answer is scanned. Answers that name the old Intent are collected as
         // copies.
         Iterator answers = dds.getAll("RULE/ANSWER", false);
         while (answers.hasNext())
         {
            GenericAnswer answer = (GenericAnswer)answers.next();
            if (answer.containsIntent(pOldName))
            {
               intentAnswersList.add(answer.copy());
            }
         }
         if (intentAnswersList.size() > 0)
         {
            if (sameNameCount > 1)
            {
               refsBuffer.append(Resources.get("ANSWERS"));
               refsBuffer.append(": ");
               Set answerNameSet = new TreeSet();
               Iterator ai = intentAnswersList.iterator();
               while (ai.hasNext())
               {
                  GenericAnswer answer = (GenericAnswer)ai.next();
                  answerNameSet.add(answer.getName());
               }
               refsBuffer.append(answerNameSet.toString());
            }
            else
            {
               // Rename the Intent in any answers that use it.
               Iterator ai = intentAnswersList.iterator();
               while (ai.hasNext())
               {
                  GenericAnswer answer = (GenericAnswer)ai.next();
                  answer.renameIntent(pOldName, pNewName);
                  // The answer is saved before its open frame is updated.
                  answer.save();
                  // Update any open answer frame for the answer so the change
                  // is reflected in the frame.
                  GenericAnswerFrame answerFrame = (GenericAnswerFrame)findObjectFrame(answer.getUuid());
                  if (answerFrame != null)
                  {
                     answerFrame.renameIntent(pOldName, pNewName);
                  }
               }
            }
         }

         // Notify the user of any referencing hierarchies or answers that have
         // not been renamed because the old name is shared.
         if (refsBuffer.length() > 0)
         {
            // The warning appears only when a name was added to the buffer, which happens only in
            // the shared-name branches.
            String msg = Resources.get("INTENT_REFS_NOT_RENAMED_MSG", new String[] {refsBuffer.toString()});
            JOptionPane.showMessageDialog(pWindow, msg,
               Resources.get("INTENT_REFS_NOT_RENAMED_TITLE"), JOptionPane.WARNING_MESSAGE);
         }
      }
      catch (Exception ex)
      {
         Kit.handleProgramException(ex);
      }
   }

   /**
    * Label for the combo box that sets how many matched results to return.
    */
   private WLabel mNumResultsLabel = new WLabel(Resources.get("PATTERNS_NUM_RESULTS") + ":");
   private boolean mParametersChanged = false;
   private boolean mExistingIntent = false;
   /**
    * The name before the first rename since the last save. Null means the Intent has not been
    * renamed.
    */
   private String mOldName = null;

   /**
    * Construct an IntentFrame for a new Intent.
    */
   public IntentFrame() throws Exception
   {
      this(null);
   }

   /**
    * Construct an IntentFrame with the given intent.
    *
    * @param pIntent The Intent to edit, or null to create a new one.
    */
   public IntentFrame(Intent pIntent) throws Exception
   {
      // The title starts as the new-Intent text. Populating from an existing Intent replaces the
      // general values.
      super(Resources.get("NEW_INTENT"), true, true, true, true);

      // Setup all the other panels and buttons.

      mNamePanel = mIntentNamePanel = new IntentNamePanel(this);
      mTabbedPane = new JTabbedPane();
      mImlPanel = new IntentIMLPanel(this);
      // Preferred size for the IML editor. The split pane divider below starts at 200.
      mImlPanel.setPreferredSize(new Dimension(400, 220));

      // Add a menu entry to the tools menu that allows the user to check the
      // syntax of the IML statement. This will help catch errors before the
      // Intent is saved.
      Action check_iml_action = new AbstractAction(Resources.get("RULE_MENU_CHECK_IML_SYNTAX"),
                                                   GUIKit.icon("BLANK_SMALL"))
      {
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               StringBuffer msgBuffer = new StringBuffer();
               // The error text is gathered in msgBuffer and shown only when the check fails.
               if (imlIsHealthy(msgBuffer))
               {
                  JOptionPane.showMessageDialog(IntentFrame.this,
                     Resources.get("RULE_GOOD_IML_SYNTAX_MSG",
                                   new String[] {Resources.get("INTENT")}),
                     Resources.get("RULE_GOOD_IML_SYNTAX_TITLE"),
                     JOptionPane.INFORMATION_MESSAGE);
               }
               else
               {
                  JOptionPane.showMessageDialog(IntentFrame.this,
                     msgBuffer.toString(), Resources.get("RULE_BAD_IML_SYNTAX_TITLE"),
                     JOptionPane.INFORMATION_MESSAGE);
               }
            }
            catch (Exception ex)
            {
               Kit.handleProgramException(ex);
            }
         }
      };
      // Enable the user to validate an Intent.
      Action validate_intent_action = new AbstractAction(Resources.get("INTENT_MENU_VALIDATE_INTENT"),
                                                         GUIKit.icon("BLANK_SMALL"))
      {
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               validateIntent();
            }
            catch (Exception ex)
            {
               Kit.handleProgramException(ex);
            }
         }
      };
      mToolsMenu.add(check_iml_action);
      mToolsMenu.add(validate_intent_action);

      mTestButton = new JButton("Test Condition");
      mTestButton.setToolTipText("Test the IML condition against the target questions above.");
      mTestButton.setMargin(new Insets(0, 2, 0, 2));
      mTestButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            testCondition();
         }
      });

      mAddLanguageButton = new JButton("Add Selected Language:");
      mAddLanguageButton.setToolTipText("Add selected language to the Intent.");
      mAddLanguageButton.setMargin(new Insets(0, 2, 0, 2));
      mAddLanguageButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            addLanguage();
         }
      });
      mLanguageSelectionPanel = new LanguageSelectionPanel(null);

      mNumResultsComboBox = new JComboBox();
      // This adds four entries. The selected index, from 0 to 3, is stored directly as the number
      // of matched results, so the entry order must match those values.
      for (int i = 0; i <= 3; i++)
      {
         mNumResultsComboBox.addItem(Resources.get("PATTERNS_NUM_RESULTS_" + i));
      }

      // Show the delete menu item, but keep it disabled.
      mDeleteMenuItem.setVisible(true);
      // Delete stays disabled here. Enabling it, if it happens, is left to other code.
      mDeleteMenuItem.setEnabled(false);
      // Hide the edit and advanced menus.
      mEditMenu.setVisible(false);
      mAdvancedMenu.setVisible(false);

      // This must run before the mExistingIntent test below, because populateFromObject sets that
      // flag.
      if (pIntent != null)
      {
         // Populate the frame's components from the passed in Intent.
         populateFromObject(pIntent, false);
      }
      else
      {
         try
         {
            // Create a new Intent for the analyst to edit.
            mDataObject = mIntent = (Intent)Execution.context().domainDataService()
                                                     .create("RULE/INTENT",
                                                             getDomain(), "");
         }
         catch (Exception ex)
         {
            // If creation fails, the error is handled and mIntent stays null. The frame is still
            // built.
            Kit.handleProgramException(ex);
         }
      }

      JLabel languageAttributesLabel = new WLabel("Language-specific Attributes:");

      JPanel miscPanel = new JPanel();
      GridBagConstraints mpConstraints = new GridBagConstraints();
      GridBagLayout mpGridBag = new GridBagLayout();
      miscPanel.setLayout(mpGridBag);

      mpConstraints.gridx = 0;
      mpConstraints.gridy = 0;
      mpConstraints.weightx = 0;
      mpConstraints.weighty = 0;
      mpConstraints.anchor = GridBagConstraints.NORTHWEST;
      mpConstraints.fill = GridBagConstraints.NONE;
      mpConstraints.insets = new Insets(0, 0, 5, 0);
      mpGridBag.setConstraints(mTestButton, mpConstraints);
      miscPanel.add(mTestButton);
      // The empty label takes up the extra width, so the results controls stay on the right.
      JLabel hFiller = new JLabel(" ");
      mpConstraints.gridx++;
      mpConstraints.weightx = 1.0;
      mpConstraints.insets = new Insets(0, 0, 5, 0);
      mpConstraints.fill = GridBagConstraints.HORIZONTAL;
      mpConstraints.anchor = GridBagConstraints.NORTHEAST;
      mpGridBag.setConstraints(hFiller, mpConstraints);
      miscPanel.add(hFiller);
      mpConstraints.gridx++;
      mpConstraints.weightx = 0;
      mpConstraints.insets = new Insets(0, 0, 5, 0);
      mpConstraints.fill = GridBagConstraints.NONE;
      mpConstraints.anchor = GridBagConstraints.NORTHEAST;
      mpGridBag.setConstraints(mNumResultsLabel, mpConstraints);
      miscPanel.add(mNumResultsLabel);
      mpConstraints.gridx++;
      mpConstraints.weighty = 0;
      mpConstraints.insets = new Insets(0, 3, 5, 5);
      mpGridBag.setConstraints(mNumResultsComboBox, mpConstraints);
      miscPanel.add(mNumResultsComboBox);

      JPanel conditionPanel = new JPanel();
      GridBagConstraints cpConstraints = new GridBagConstraints();
      GridBagLayout cpGridBag = new GridBagLayout();
      conditionPanel.setLayout(cpGridBag);

      cpConstraints.gridx = 0;
      cpConstraints.gridy = 0;
      cpConstraints.weightx = 1.0;
      // The IML panel is the only part of the condition area that grows vertically.
      cpConstraints.weighty = 2.0;
      cpConstraints.insets = new Insets(0, 5, 0, 5);
      cpConstraints.fill = GridBagConstraints.BOTH;
      cpGridBag.setConstraints(mImlPanel, cpConstraints);
      conditionPanel.add(mImlPanel);

      cpConstraints.gridy++;
      cpConstraints.weighty = 0.0;
      cpConstraints.insets = new Insets(0, 10, 5, 5);
      cpConstraints.fill = GridBagConstraints.HORIZONTAL;
      cpGridBag.setConstraints(miscPanel, cpConstraints);
      conditionPanel.add(miscPanel);

      JPanel languagePanel = new JPanel();
      GridBagConstraints langConstraints = new GridBagConstraints();
      GridBagLayout langGridBag = new GridBagLayout();
      languagePanel.setLayout(langGridBag);

      langConstraints.gridwidth = 1;
      langConstraints.gridx = 0;
      langConstraints.gridy = 0;
      langConstraints.weightx = 0.0;
      langConstraints.weighty = 0.0;
      langConstraints.insets = new Insets(0, 5, 0, 0);
      langConstraints.anchor = GridBagConstraints.NORTHWEST;
      langConstraints.fill = GridBagConstraints.NONE;
      langGridBag.setConstraints(languageAttributesLabel, langConstraints);
      languagePanel.add(languageAttributesLabel);
      langConstraints.gridx++;
      langConstraints.insets = new Insets(0, 50, 0, 5);
      langConstraints.fill = GridBagConstraints.NONE;
      langConstraints.anchor = GridBagConstraints.EAST;
      langGridBag.setConstraints(mAddLanguageButton, langConstraints);
      languagePanel.add(mAddLanguageButton);
      langConstraints.gridx++;
      langConstraints.insets = new Insets(0, 0, 0, 5);
      langConstraints.fill = GridBagConstraints.NONE;
      langConstraints.anchor = GridBagConstraints.NORTHWEST;
      langGridBag.setConstraints(mLanguageSelectionPanel, langConstraints);
      languagePanel.add(mLanguageSelectionPanel);

      langConstraints.gridwidth = 3;
      langConstraints.gridx = 0;
      langConstraints.gridy++;
      langConstraints.weightx = 1.0;
      langConstraints.weighty = 2.0;
      langConstraints.insets = new Insets(0, 10, 5, 5);
      langConstraints.fill = GridBagConstraints.BOTH;
      langGridBag.setConstraints(mTabbedPane, langConstraints);
      languagePanel.add(mTabbedPane);

      JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                                            conditionPanel, languagePanel);
      splitPane.setDividerSize(6);
      splitPane.setDividerLocation(200);
      splitPane.setOneTouchExpandable(true);

      // A new Intent gets one tab for the default language. For an existing Intent, the tabs were
      // already made from its display names.
      if (!mExistingIntent)
      {
         IntentLanguageTab languageTab = new IntentLanguageTab(this, null,
                                                               Language.DEFAULT_LANGUAGE());
         languageTab.setIntent(mIntent);
         mTabbedPane.add(languageTab);
      }

      // Languages that already have a tab are removed from the selection list.
      updateLanguageComboBox();

      // Build the frame combining all Components.
      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridBag = new GridBagLayout();
      Container contentPane = getContentPane();
      contentPane.setLayout(gridBag);

      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0;
      constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(0, 0, 5, 0);
      gridBag.setConstraints(mTopPanel, constraints);
      contentPane.add(mTopPanel);

      constraints.gridy++;
      constraints.weighty = 0.0;
      constraints.insets = new Insets(0, 5, 0, 5);
      gridBag.setConstraints(mIntentNamePanel, constraints);
      contentPane.add(mIntentNamePanel);

      // If the vertical window size gets too small, provide a vertical (and
      // horizontal) scroll bar(s).
      JScrollPane scrollPane = new JScrollPane(splitPane);

      constraints.gridy++;
      constraints.weighty = 1.0;
      constraints.insets = new Insets(0, 5, 0, 5);
      constraints.fill = GridBagConstraints.BOTH;
      gridBag.setConstraints(scrollPane, constraints);
      contentPane.add(scrollPane);

      setSize(new Dimension(DEFAULT_FRAME_WIDTH, DEFAULT_FRAME_HEIGHT));
      // This packs the frame later on the event queue, after the layout above is in place.
      repack();
   }

   protected void repack()
   {
      final Runnable doPack = new Runnable()
      {
         public void run()
         {
            // The pack is queued with invokeLater, so it runs after the current event has been
            // handled and all components have been added.
            IntentFrame.this.pack();
         }
      };

      // Place the procedure to pack the internal frame on the Swing system
      // event queue.
      SwingUtilities.invokeLater(doPack);
   }

   /**
    * Refresh the Intent frame by forcing all table edits to be saved and by
    * updating the tab Intents.
    */
   public void refresh()
   {
      // Finish any table cell editing before anything else.
      saveEditedTableCells();

      // Update all the language tab Intents.
      int tabCount = mTabbedPane.getTabCount();
      for (int i = 0; i < tabCount; i++)
      {
         // Every tab in mTabbedPane is an IntentLanguageTab, and this cast depends on that.
         IntentLanguageTab tab = (IntentLanguageTab)mTabbedPane.getComponentAt(i);
         tab.setIntent(mIntent);
      }

      repack();
   }

   public int getType()
   {
      return DisplayTypes.INTENT;
   }

   protected Intent getIntent()
   {
      return mIntent;
   }

   /**
    * Add the selected language to the Intent.
    */
   private void addLanguage()
   {
      Language language = mLanguageSelectionPanel.getSelectedLanguage();
      if (language != null)
      {
         try
         {
            // The new tab is added and selected in one step. The language list is refreshed next,
            // so the same language can't be added twice.
            mTabbedPane.setSelectedComponent(mTabbedPane.add(new IntentLanguageTab(this, mIntent, language)));
            updateLanguageComboBox();
         }
         catch (Exception ex)
         {
            Kit.handleProgramException(ex);
         }
      }
   }

   /**
    * Update the language selection panel with the languages already shown as
    * tabs. The languages are determined using the tab labels.
    */
   private void updateLanguageComboBox()
   {
      List tabNameList = new ArrayList();

      int tabCount = mTabbedPane.getTabCount();
      for (int i = 0; i < tabCount; i++)
      {
         // Tab titles are the language names. They are interned before being handed to the
         // selection panel.
         tabNameList.add(mTabbedPane.getTitleAt(i).intern());
      }

      mLanguageSelectionPanel.setLanguages(null, tabNameList, true);
   }

   /**
    * Remove the given language tab.
    *
    * @param pLanguageTab The language tab to delete.
    */
   protected void deleteLanguageTab(IntentLanguageTab pLanguageTab)
   {
      if (pLanguageTab != null)
      {
         mTabbedPane.remove(pLanguageTab);
         updateLanguageComboBox();
      }
   }

   /**
    * Test the Intent's condition IML in the language tab that matches the
    * language of the active domain list.
    */
   private void testCondition()
   {
      DomainList activeDomainList = DictionaryManager.getInstance().getDomainList();
      if (activeDomainList != null)
      {
         String actionName = "Test Condition";
         // The test is refused when the Intent's domain is not in the active domain list.
         if (!Validate.isDomainInList(getDomain(), activeDomainList))
         {
            JOptionPane.showMessageDialog(this,
               Resources.get("INTENT_NOT_IN_DOMAIN_LIST_MSG",
                             new String[] {actionName, getName(), activeDomainList.getName()}),
               Resources.get("INTENT_ACTION_IGNORED_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
         }

         // Find the tab with the active domain list's language.
         Language dlLanguage = activeDomainList.getLanguage();
         // A wait cursor is shown while the matching tab runs the test. It is reset below.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         boolean tabFound = false;
         int tabCount = mTabbedPane.getTabCount();
         for (int i = 0; i < tabCount; i++)
         {
            IntentLanguageTab tab = (IntentLanguageTab)mTabbedPane.getComponentAt(i);
            // Only the first tab whose language matches the active domain list's language is
            // tested.
            if (tab.getLanguage().equals(dlLanguage))
            {
               mTabbedPane.setSelectedIndex(i);
               tab.testCondition();
               tabFound = true;
               break;
            }
         }
         if (!tabFound)
         {
            JOptionPane.showMessageDialog(this,
               Resources.get("INTENT_LANGUAGE_NOT_SUPPORTED_MSG",
                             new String[] {actionName, getName(), activeDomainList.getName(),
                                           dlLanguage.getLabel()}),
               Resources.get("INTENT_ACTION_IGNORED_TITLE"), JOptionPane.WARNING_MESSAGE);
         }
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Get an array list of the IML variables and labels used in the Intent.
    *
    * @return A list of absolute IML variables and/or labels, or an empty list.
    */
   protected List getImlVariables()
   {
      // The IML comes from the editor, so it includes edits that haven't been saved.
      return getImlVariables(mImlPanel.getIML());
   }

   /**
    * Verify that the question side of the Intent is in great shape! Here
    * "great shape" means that there are no syntax errors in the IML, no
    * references to concepts, etc. that don't exist in the dictionary, etc.
    *
    * @param pMsgBuffer Source for any error messages.
    * @return True if the Intent is in great shape; false otherwise.
    */
   private boolean imlIsHealthy(StringBuffer pMsgBuffer)
   {
      boolean isHealthy = true;

      String iml = mImlPanel.getIML();
      // Empty IML counts as healthy.
      if (iml.length() > 0)
      {
         // Test the syntax and embedded ML.
         StringBuffer imlErrorBuffer = new StringBuffer();
         // Syntax is checked first. Variable and reference checks run only on IML that parses.
         if (!IMLExpression.isValidQuestionExpression(iml, imlErrorBuffer))
         {
            pMsgBuffer.append(Resources.get("RULE_QUESTION_PATTERNS_ERROR"));
            pMsgBuffer.append(":\n    ");
            pMsgBuffer.append(imlErrorBuffer);
            pMsgBuffer.append("\n\n");
            isHealthy = false;
         }
         // Test the IML for problems.
         else
         {
            // The enabled state is passed on to the checks below.
            boolean intentIsEnabled = mIntentNamePanel.isEnabled();
            Domain domain = getDomain();
            List errorMsgs = new ArrayList();
            DomainList targetDomainList = DictionaryManager.getInstance().getDomainList();
            // Reset the caches used by reference-checking methods.
            Validate.resetCache();
            // The global variable sets for the target domain list are taken from this array by
            // index 0 to 3, so the order matters.
            Set[] variableSets = Validate.getGlobalVariables(targetDomainList);

            // Check variables, then references.
            Validate.checkImlVariables(domain, errorMsgs, iml, variableSets[0],
               variableSets[1], variableSets[2], variableSets[3], targetDomainList,
               false, intentIsEnabled);
            Validate.checkImlReferences(errorMsgs, "", iml, null, variableSets[0],
                                        domain, targetDomainList, intentIsEnabled);
            if (errorMsgs.size() > 0)
            {
               String msgPrefix = "IML Reference Error: ";
               Iterator mi = errorMsgs.iterator();
               while (mi.hasNext())
               {
                  pMsgBuffer.append(msgPrefix);
                  pMsgBuffer.append(mi.next());
                  pMsgBuffer.append("\n");
               }
               isHealthy = false;
            }
         }
      }

      return isHealthy;
   }

   /**
    * Create or update the Intent object using the current state of the frame.
    * It is called to perform save and update operations.
    *
    * With the flag to create a new unique ID set, this makes a copy of the
    * Intent. When the old Intent has answers and the Intent has no parameters,
    * those answers are also added to the new Intent; otherwise the user is
    * warned.
    *
    * @param pCreateNewID True to create a brand new DomainDataObject (and thereby
    *                     generate a new ID), false to reuse an existing DomainDataObject or to
    *                     create a new one with passed in information.
    * @return The updated DomainDataObject based on the current state of the frame
    */
   public DomainDataObject getDomainDataObject(boolean pCreateNewID) throws Exception
   {
      // Cache the old Intent just in case we're going to do a Save As.
      Intent oldIntent = pCreateNewID ? mIntent : null;

      // If this object hasn't been saved, then a new object needs to be created.
      if (pCreateNewID || mIntent == null)
      {
         // The new Intent gets a fresh ID. From here on, mDataObject and mIntent point to it.
         mDataObject = mIntent = (Intent)Execution.context().domainDataService()
                                                  .create("RULE/INTENT",
                                                          getDomain(), getName());
      }
      else if (mIntent != null)
      {
         mIntent.setName(getName());
         mIntent.setDomain(getDomain());
      }

      if (mIntent != null)
      {
         mIntent.setNotes(getNotes());
         mIntent.setEnabled(mIntentNamePanel.isEnabled());
         mIntent.setLanguageCondition(mImlPanel.getIML());
         ((ActionRule)mIntent).setNumMatchedResults(mNumResultsComboBox.getSelectedIndex());

         Map displayNamesMap = new HashMap();
         Map descriptionsMap = new HashMap();
         Map okQuestionsMap = new HashMap();
         Map badQuestionsMap = new HashMap();
         int tabCount = mTabbedPane.getTabCount();
         for (int i = 0; i < tabCount; i++)
         {
            IntentLanguageTab tab = (IntentLanguageTab)mTabbedPane.getComponentAt(i);
            // Update the tab Intent with the current user input.
            tab.updateIntent(mIntent);
            Language tabLanguage = tab.getLanguage();
            if (tabLanguage != null)
            {
               String languageName = tabLanguage.getName();
               // Collect the tab's language-specific values.
               String displayName = tab.getDisplayName();
               String description = tab.getDescription();
               List okQuestions = tab.getOkQuestions();
               List badQuestions = tab.getBadQuestions();
               // Null values are left out, so a language with no display name gets no entry in the
               // display-name map. When the Intent is loaded again, no tab is made for that
               // language.
               if (displayName != null) { displayNamesMap.put(languageName, displayName); }
               if (description != null) { descriptionsMap.put(languageName, description); }
               if (okQuestions != null) { okQuestionsMap.put(languageName, okQuestions); }
               if (badQuestions != null) { badQuestionsMap.put(languageName, badQuestions); }
            }
         }
         // Set the Intent using the collected tab values.
         mIntent.setDisplayNames(displayNamesMap);
         mIntent.setDescriptions(descriptionsMap);
         mIntent.setMatchingExamples(okQuestionsMap);
         mIntent.setNonMatchingExamples(badQuestionsMap);

         // If we're doing Save As on an Intent that has Answers, add those
         // answers to the newly generated Intent, unless there are parameters,
         // in which case the user is warned instead.
         if (pCreateNewID && oldIntent != null && mExistingIntent)
         {
            List answers = oldIntent.getAnswers();
            if (answers != null && answers.size() > 0)
            {
               List parameters = mIntent.getParameters();
               if (parameters != null && parameters.size() > 0)
               {
                  JOptionPane.showMessageDialog(this, Resources.get("INTENT_SAVEAS_WARNING"),
                     Resources.get("INTENT_SAVEAS_WARNING_TITLE"),
                     JOptionPane.WARNING_MESSAGE);
                  // Point the tabs at the new Intent.
                  for (int i = 0; i < tabCount; i++)
                  {
                     IntentLanguageTab tab = (IntentLanguageTab)mTabbedPane.getComponentAt(i);
                     // With parameters present, the answers stay with the old Intent and only the
                     // tabs move to the copy.
                     tab.setIntent(mIntent);
                  }
               }
               else
               {
                  Iterator ai = answers.iterator();
                  while (ai.hasNext())
                  {
                     GenericAnswer answer = (GenericAnswer)ai.next();
                     // Add the answer to the new Intent.
                     mIntent.addAnswer(answer);
                     // Save the answer to the database so that its changes are
                     // not lost.
                     answer.save();
                     // Also add the answer held by any open answer frame.
                     GenericAnswerFrame answerFrame = (GenericAnswerFrame)findObjectFrame(answer.getUuid());
                     if (answerFrame != null)
                     {
                        // The answer object held by an open frame is attached too, so saving from
                        // that frame keeps the link.
                        mIntent.addAnswer(answerFrame.getAnswer());
                     }
                  }
               }
            }
         }
      }
      return mIntent;
   }

   /**
    * Sets the state of the frame's user interface based on the properties of the
    * passed in Intent.
    *
    * @param pObject The Intent to use to change the state of the
    *        frame's user interface.
    * @exception Exception If the frame could not be populated.
    */
   public void populateFromObject(DomainDataObject pObject) throws Exception
   {
      populateFromObject(pObject, true);
   }

   /**
    * Sets the state of the frame's user interface based on the properties of the
    * passed in Intent.
    *
    * @param pObject The Intent to use to change the state of the
    *        frame's user interface.
    * @param pRepack True to call the repack method, otherwise do not.
    * @exception Exception If the frame could not be populated.
    */
   private void populateFromObject(DomainDataObject pObject, boolean pRepack) throws Exception
   {
      // mDataObject is set even when pObject is not a DictionaryIntent. In that case the rest of
      // the frame is left unchanged.
      mDataObject = pObject;
      // Check to make sure an Intent was passed in before doing anything.
      if (pObject != null && pObject instanceof DictionaryIntent)
      {
         // Work on a copy of the Intent so the original stays unchanged until
         // it is saved.
         mDataObject = mIntent = (Intent)mDataObject.copy();
         populateGeneralValues(mDataObject);
         // Indicate an existing Intent has been loaded.
         mExistingIntent = true;

         mImlPanel.setIML(mIntent.getLanguageCondition());
         // The "with default" getter gives a valid combo box index even if no count was stored.
         mNumResultsComboBox.setSelectedIndex(((ActionRule)mIntent).getNumMatchedResultsWithDefault());

         Map nameMap = mIntent.getDisplayNames();
         if (nameMap != null && nameMap.size() > 0)
         {
            // Tabs are rebuilt from the keys of the display-name map. If that map is empty, the
            // existing tabs stay.
            mTabbedPane.removeAll();
            Iterator i = nameMap.keySet().iterator();
            while (i.hasNext())
            {
               String languageName = (String)i.next();
               // Map keys are language names, decoded back into Language objects.
               Language language = Language.decode(languageName);
               mTabbedPane.add(new IntentLanguageTab(this, mIntent, language));
            }
            updateLanguageComboBox();
         }

         // Only repack when requested; the constructor packs the frame itself.
         if (pRepack)
         {
            repack();
         }
      }
   }

   /**
    * Get the number of results that the user wants to be returned by the
    * matcher.
    *
    * @return The number of matched results to be returned.
    */
   public int getNumberOfMatchedResults()
   {
      // The index is the result count, from 0 to 3.
      return mNumResultsComboBox.getSelectedIndex();
   }

   /**
    * Check whether or not a new Intent Frame is empty.
    *
    * @return true if empty, false otherwise
    */
   public boolean isEmpty()
   {
      // General fields such as name and notes are checked first. Any non-empty tab also makes the
      // frame non-empty.
      if (!isGeneralEmpty())
      {
         return false;
      }
      int tabCount = mTabbedPane.getTabCount();
      for (int i = 0; i < tabCount; i++)
      {
         IntentLanguageTab tab = (IntentLanguageTab)mTabbedPane.getComponentAt(i);
         if (!tab.isEmpty())
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Verify that the Intent is in great shape! Here "great shape" means that
    * there are no syntax errors in the IML, the IML doesn't reference concepts
    * that don't exist in the dictionary, the language tabs are healthy and the
    * parameters are complete.
    *
    * @param pMsgBuffer Source for any error messages.
    * @param pActionType An indicator as to whether or not the Intent is
    *        being saved as a new Intent or is being updated.
    * @return True if the Intent is in great shape; false otherwise.
    */
   public boolean isHealthy(StringBuffer pMsgBuffer, String pActionType)
   {
      boolean healthy = true;

      // A bad name stops all further checks. Disabled Intents are checked for their name only.
      if (!isNameHealthy(pMsgBuffer))
      {
         return false;
      }

      // Only go through the following extra health checks if the Intent is
      // enabled.
      boolean isEnabled = getNamePanel().isEnabled();
      if (isEnabled)
      {
         // Now that we've determined the Intent has a name, handle the IML.
         if (!imlIsHealthy(pMsgBuffer))
         {
            return false;
         }

         // Check the active domain list for rule cycles.
         if (healthy)
         {
            try
            {
               // Validate against the current Intent object.
               boolean update = pActionType.equals("update") ? true : false;
               // This writes the current frame state into mIntent, which keeps its ID. The
               // rule-cycle check then sees the unsaved edits.
               ActionRule rule = (ActionRule)getDomainDataObject(false);
               DomainList activeDomainList = DictionaryManager.getInstance().getDomainList();
               // A cycle sets healthy to false, but the tab and parameter checks still run and add
               // their messages.
               healthy = Validate.checkDomainListForRuleCycle(pMsgBuffer, activeDomainList,
                                                              rule, update, false);
            }
            catch (Exception ex)
            {
               Kit.handleProgramException(ex);
            }
         }

         // Go through all tabs with language-specific stuff in them and ensure
         // that they're healthy, too.
         int tabCount = mTabbedPane.getTabCount();
         for (int i = 0; i < tabCount; i++)
         {
            IntentLanguageTab tab = (IntentLanguageTab)mTabbedPane.getComponentAt(i);
            if (!tab.isHealthy(pMsgBuffer, pActionType))
            {
               // The first unhealthy tab stops the checks.
               return false;
            }
         }

         // Finally, check the Intent's parameters, if any.  Each one should
         // specify a variable referenced in the IML condition, as well as a
         // root concept.
         if (mIntent != null)
         {
            List parameters = mIntent.getParameters();
            // Parameter variables are compared against the "#"-prefixed names from the editor's
            // IML.
            List variables = getImlVariables();
            if (parameters != null && parameters.size() > 0)
            {
               Iterator i = parameters.iterator();
               while (i.hasNext())
               {
                  Intent.Parameter parameter = (Intent.Parameter)i.next();
                  String variable = parameter.getVariable();
                  String rootConcept = parameter.getRootConcept();
                  // A parameter can produce both a variable message and a root-concept message.
                  if (variable == null || variable.length() == 0)
                  {
                     pMsgBuffer.append("The parameter '"+parameter.getID()+"' doesn't specify a variable.\n");
                     healthy = false;
                  }
                  else if (variables == null || !variables.contains(variable))
                  {
                     pMsgBuffer.append("The parameter '"+parameter.getID()+
                                       "' variable is not set in the IML expression of the Intent.\n");
                     healthy = false;
                  }
                  if (rootConcept == null || rootConcept.trim().length() == 0)
                  {
                     pMsgBuffer.append("The parameter '"+parameter.getID()+"' is missing a root concept.\n");
                     healthy = false;
                  }
               }
            }
         }
      }

      return healthy;
   }

   /**
    * Force the table editors to complete the editing process and save their
    * results.
    */
   private void saveEditedTableCells()
   {
      int tabCount = mTabbedPane.getTabCount();
      for (int i = 0; i < tabCount; i++)
      {
         IntentLanguageTab tab = (IntentLanguageTab)mTabbedPane.getComponentAt(i);
         tab.saveEditedTableCell();
      }
   }

   /**
    * Get the Intent's IML condition.
    *
    * @return The condition IML or an empty string if none.
    */
   public String getIML()
   {
      // The IML is trimmed, and an empty string is returned when there is no IML panel.
      return mImlPanel != null ? mImlPanel.getIML().trim() : "";
   }

   /**
    * Delete the Intent. If hierarchies or answers reference it, the user is
    * asked to confirm first.
    *
    * @return True if the Intent was deleted, false otherwise.
    */
   public boolean delete() throws Exception
   {
      // Determine the names of any hierarchies containing or answers
      // referencing the Intent. Warn the user if so!
      String namesOfReferences = getNamesOfIntentReferences(mIntent);
      if (namesOfReferences != null)
      {
         String msg = Resources.get("INTENT_DELETE_WARNING",
                                    new String[] {mIntent.getName(), namesOfReferences});
         int deleteIntent = JOptionPane.showConfirmDialog(this, msg,
            Resources.get("INTENT_DELETE_WARNING_TITLE"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
         // Closing the dialog counts the same as answering No.
         if (deleteIntent != JOptionPane.YES_OPTION)
         {
            return false;
         }
      }

      // Delete the Intent from the DDS.
      boolean intentDeleted = super.delete();
      if (intentDeleted)
      {
         // Detach the Intent's answers and save them.
         List answerFrameList = null;
         List responseList = mIntent.getAnswers();
         if (responseList != null)
         {
            Iterator ri = responseList.iterator();
            while (ri.hasNext())
            {
               GenericAnswer answer = (GenericAnswer)ri.next();
               try
               {
                  // Each answer is detached and saved separately. One failure doesn't stop the
                  // rest.
                  mIntent.removeAnswer(answer);
                  answer.save();
               }
               catch (Exception ex)
               {
                  Kit.handleProgramException(ex);
               }
            }
         }

         // Update all hierarchy frames.
         refreshHierarchyFrames();

         // Update the answers shown in answer frames that use the deleted Intent.
         answerFrameList = GenericAnswerFrame.getAnswerFramesForIntent(mIntent.getName());
         if (answerFrameList != null)
         {
            Iterator i = answerFrameList.iterator();
            while (i.hasNext())
            {
               GenericAnswerFrame answerFrame = (GenericAnswerFrame)i.next();
               GenericAnswer answer = answerFrame.getAnswer();
               AnswerFrame.updateAnswer(answer.getUuid());
            }
         }
         // Clear the Intent and reset any state data.
         mIntent = null;
         mExistingIntent = false;
      }

      return intentDeleted;
   }

   /**
    * Rename the Intent, remembering the name it had before the first rename so
    * that references can be updated when it is saved.
    */
   public boolean rename()
   {
      // The name must be read before the base class rename replaces it.
      String oldName = getName();
      boolean renamed = super.rename();
      // Only the first rename is remembered. With A renamed to B and then to C, references are
      // moved from A straight to C when saved.
      if (renamed && mOldName == null)
      {
         mOldName = oldName;
      }
      return renamed;
   }

   /**
    * Indicate that the condition parameters have changed and need to be
    * updated with the answer they belong to.
    * @param pParametersChanged True if parameters have changed, false otherwise.
    */
   protected void setParametersChanged(boolean pParametersChanged)
   {
      // updateAnswers reads this flag and clears it after warning.
      mParametersChanged = pParametersChanged;
   }

   /**
    * Save the new Intent if the user provided all the necessary elements to
    * make the Intent well formed.
    *
    * @param pConfirm Whether to prompt for confirmation.
    * @return true if saved, false otherwise, to indicate failure or user cancellation
    * @exception Exception If an error occurred while saving the Intent.
    */
   public boolean save(boolean pConfirm) throws Exception
   {
      boolean succeeded = false;

      // This runs before the base save so the user sees the matches warning first. It never blocks
      // the save.
      if (numMatchesSettingOK())
      {
         succeeded = super.save(pConfirm);
         if (succeeded)
         {
            // References are updated only after the save succeeds.
            updateIntentReferences();
         }
      }

      return succeeded;
   }

   /**
    * Update the Intent if the user provided all the necessary elements to
    * make the Intent well formed.
    *
    * @param pConfirm Whether or not to prompt user for confirmation.
    * @return true is update succeeded, false otherwise.
    */
   public boolean update(boolean pConfirm) throws Exception
   {
      boolean succeeded = false;

      if (numMatchesSettingOK())
      {
         succeeded = super.update(pConfirm);
         if (succeeded)
         {
            updateIntentReferences();
         }
      }

      return succeeded;
   }

   /**
    * Update any hierarchies and answers that reference the Intent.
    */
   private void updateIntentReferences()
   {
      // See if the Intent has been renamed. If so, then we need to change all
      // references to the Intent in hierarchies and answers.
      String newName = getName();
      // The rename runs only when the saved name differs from the remembered one. Renaming back to
      // the original name does nothing.
      if (mOldName != null && !mOldName.equals(newName))
      {
         renameIntentReferences(mIntent, mOldName, newName, this);
      }
      // The saved name is now the one references point to, so the next rename starts afresh.
      mOldName = null;

      // This needs to be called after the hierarchies have been updated.
      updateAnswers();
      refreshHierarchyFrames();
   }

   /**
    * When the number of results to return isn't the default and the IML has
    * changed, warn the user with the matches the IML may produce.
    *
    * @return True to indicate it's OK to continue saving the Intent.
    */
   private boolean numMatchesSettingOK()
   {
      boolean okToContinue = true;

      int numResults = getNumberOfMatchedResults();
      // The last entry, index 3, is the setting that needs no warning.
      if (numResults != 3)
      {
         String newIML = getIML();
         if (newIML.length() > 0)
         {
            String oldIML = mIntent != null ? mIntent.getLanguageCondition() : "";
            // The warning appears only when the IML is new or has changed since it was last
            // stored.
            if (oldIML == null || !oldIML.equals(newIML))
            {
               try
               {
                  Language language = DictionaryManager.getInstance().getDomainList().getLanguage();
                  // The IML is parsed in the active domain list's language to list the matches it
                  // may produce.
                  IMLExpression imlExpr = IMLExpression.fromString(newIML, language);
                  Set matchSet = MatcherUtil.suggestAllMatchesFor(imlExpr);
                  if (matchSet != null && matchSet.size() > 0)
                  {
                     String msg = Resources.get("INTENT_NUM_RESULTS_WARNING_MSG") + matchSet;
                     JOptionPane.showMessageDialog(this, msg,
                                                   Resources.get("INTENT_NUM_RESULTS_WARNING_TITLE"),
                                                   JOptionPane.WARNING_MESSAGE);
                  }
               }
               catch (Exception ex)
               {
                  Kit.handleProgramException(ex);
               }
            }
         }
      }

      // Always true: the matches are a warning only.
      return okToContinue;
   }

   /**
    * Update any Answers that reference the Intent.
    */
   private void updateAnswers()
   {
      try
      {
         // Reset the cached answers before asking for them.
         if (mIntent instanceof DictionaryIntent)
         {
            ((DictionaryIntent)mIntent).resetAnswers();
         }
         List intentAnswersList = mIntent.getAnswers();
         if (intentAnswersList != null && intentAnswersList.size() > 0)
         {
            // Update the referring answers and any answer frames.
            Iterator ai = intentAnswersList.iterator();
            while (ai.hasNext())
            {
               GenericAnswer answer = (GenericAnswer)ai.next();
               AnswerFrame.updateAnswer(answer.getUuid());
            }
            // Tell the user if parameters have changed that answers need to
            // be verified.
            if (mParametersChanged)
            {
               // The warning shows the answer list and appears once. The flag is cleared so the
               // next save doesn't repeat it.
               String msg = Resources.get("INTENT_VERIFY_ANSWERS_MSG") + intentAnswersList;
               JOptionPane.showMessageDialog(this, msg,
                  Resources.get("INTENT_VERIFY_ANSWERS_TITLE"), JOptionPane.WARNING_MESSAGE);
               mParametersChanged = false;
            }
         }
      }
      catch (Exception ex)
      {
         Kit.handleProgramException(ex);
      }
   }

   /**
    * Display a message indicating whether the Intent is valid. If not, then it
    * also indicates which validity checks failed.
    */
   private void validateIntent()
   {
      try
      {
         // Validate the Intent object built from the current frame state.
         Intent intent = (Intent)getDomainDataObject(false);
         if (intent != null)
         {
            String intentName = intent.getName();

            DomainList targetDomainList = DictionaryManager.getInstance().getDomainList();
            // The caches are reset first, as in imlIsHealthy, so the check uses the current
            // dictionary.
            Validate.resetCache();
            Set[] variableSets = Validate.getGlobalVariables(targetDomainList);

            List errorList = Validate.validateIntent(intent, variableSets[0], variableSets[1],
                                                     variableSets[2], variableSets[3], targetDomainList);
            if (errorList != null && errorList.size() > 0)
            {
               StringBuffer messageBuf = new StringBuffer();
               Iterator i = errorList.iterator();
               while (i.hasNext())
               {
                  // Each error is listed on its own line with a " - " in front.
                  messageBuf.append(" - ");
                  messageBuf.append((String)i.next());
                  messageBuf.append('\n');
               }
               JOptionPane.showMessageDialog(this, Resources.get("INTENT_OPTIONPANE_INVALID_MESSAGE",
                     new String[] {intentName, messageBuf.toString()}), Resources.get("INTENT_OPTIONPANE_INVALID_TITLE"),
                     JOptionPane.WARNING_MESSAGE);
            }
            else
            {
               JOptionPane.showMessageDialog(this, Resources.get("INTENT_OPTIONPANE_VALID_MESSAGE",
                     new String[] {intentName}), Resources.get("INTENT_OPTIONPANE_VALID_TITLE"),
                     JOptionPane.INFORMATION_MESSAGE);
            }
         }
      }
      catch (Exception ex)
      {
         Kit.handleProgramException(ex);
      }
   }

}
