package com.renrevia.workbench.language.importdictionary;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SimpleDomainDataObject;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.user.InternalUser;
import com.renrevia.userdata.user.InternalUserService;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CancelImportException;
import com.renrevia.workbench.gui.ObjectExistsDialog;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DomainComboBox;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.importconcepts.ImportUtil;
import com.renrevia.workbench.util.BufferedMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DictionaryImporter
{
   /**
    * Charset used both to read every import file and to write each rewritten XML file, so text in
    * the import folder is expected to be UTF-8 encoded.
    */
   private static final String sCharsetName = CharacterEncoding.UTF_8().getName();
   /**
    * Accepts plain files whose names end in '.xml' (the test is case-sensitive). The XML-based
    * import methods list their folders through it; importDomains and importDomainLists do not, so
    * they get every entry of their folder.
    */
   private static final FileFilter sXmlFileFilter =
      new FileFilter()
      {
         public boolean accept(File pFile)
         {
            return (!pFile.isDirectory() && pFile.getName().endsWith(".xml"));
         }
      };
   /**
    * Outcome codes carried in ActionResult. NONE means the import file is left alone (ignored or
    * blocked), ADD means a new object with a fresh UUID is created, and REPLACE means the existing
    * object's UUID is reused so its file is overwritten.
    */
   private static final int ACTION_NONE = 0;
   private static final int ACTION_ADD = 1;
   private static final int ACTION_REPLACE = 2;

   /**
    * Receives every progress and warning line; while a file is parsed it is also given the current
    * object name or login through setTokenValue.
    */
   private BufferedMessages mMessages;
   /**
    * Root folder that holds one subfolder per object type, such as DOMAIN, DOMAIN_LIST, RULE,
    * PROFILE or USER.
    */
   private File             mImportDir;

   /**
    * Command-line entry point. It expects exactly a user name, a password and an import folder,
    * and logs in through the context's authentication service using USER_ID and PASSWORD field
    * values. It then puts the context into language-development mode with that user and checks the
    * path before it constructs an importer; any exception, including one thrown by the login, is
    * printed and ends the run.
    */
   public static void main(String[] pArgs)
   {
      // Any other argument count prints the usage line and returns before anything else runs.
      if (pArgs.length != 3)
      {
         System.out.println("\nUSAGE: DictionaryImporter <userName> <password> <import directory path>");
         return;
      }            
        
      boolean verifyOnly = false;
      String userName = pArgs[0];
      String password = pArgs[1];
      String importDirPath = pArgs[2];
      
      try
      {
         ArchExecution context = ArchExecution.context();
         FieldValue[] values = {
           new FieldValue("USER_ID", userName),
           new FieldValue("PASSWORD", password)
         };
        
         IUser user = context.aas().login(values);
         System.out.println("user: " + user);
         System.out.println("user.getLoginId(): " + user.getLoginId());
       
         context.setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
         context.setUser(user);
         File importDir = new File(importDirPath);
         // A missing path and a path to a plain file are reported with different messages; both
         // end the run before an importer is constructed.
         if (!importDir.exists())
         {
            System.out.println("Import Directory '" + importDirPath + "' NOT FOUND.");
            return;
         }
         else if (!importDir.isDirectory())
         {
            System.out.println("Import Path '" + importDirPath + "' NOT A DIRECTORY.");
            return;
         }
         new DictionaryImporter(importDir, null);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

   }

   /**
    * Singleton frame that parents the object-exists dialog. The one dialog instance is shared by
    * every import method, and each method changes only its title and options.
    */
   private ImportDictionaryFrame mImportFrame = ImportDictionaryFrame.getInstance();
   private ObjectExistsDialog mObjectExistsDialog = new ObjectExistsDialog(mImportFrame);

   /**
    * Each total holds how many entries the last scan of a folder found, and the matching imported
    * count holds how many of them succeeded; each getPercent...Imported method divides one by the
    * other.
    */
   private int          mTotalDomainsToImport = 0;
   private int          mTotalDomainListsToImport = 0;
   private int          mTotalSubjectMapsToImport = 0;
   private int          mTotalAliasListsToImport = 0;
   private int          mTotalExceptionListsToImport = 0;
   private int          mTotalSpellCheckListsToImport = 0;
   private int          mTotalIntentsToImport = 0;
   private int          mTotalHierarchiesToImport = 0;
   private int          mTotalTemplatesToImport = 0;
   private int          mTotalResponsesToImport = 0;
   private int          mTotalProfilesToImport = 0;
   private int          mTotalRulesToImport = 0;
   private int          mTotalUsersToImport = 0;
   private int          mImportedDomainCount = 0;
   private int          mImportedDomainListCount = 0;
   private int          mImportedSubjectMapCount = 0;
   private int          mImportedAliasListCount = 0;
   private int          mImportedExceptionListCount = 0;
   private int          mImportedSpellCheckListCount = 0;
   private int          mImportedIntentCount = 0;
   private int          mImportedHierarchyCount = 0;
   private int          mImportedTemplateCount = 0;
   private int          mImportedResponseCount = 0;
   private int          mImportedRuleCount = 0;
   private int          mImportedProfileCount = 0;
   private int          mImportedUserCount = 0;
   /**
    * Dry-run flag set by setValidateOnly. It stops resetOptions from clearing the sticky answers
    * and skips the saves and file writes in this class.
    */
   private boolean      mValidateOnly = false;
   /**
    * Sticky answers from the object-exists dialog. Once one is set, later clashes in the same pass
    * are handled without showing the dialog; resetOptions clears them at the start of each pass
    * unless the run is validate-only.
    */
   private boolean      mIgnoreAllExists = false;
   private boolean      mSuffixAllExists = false;
   private boolean      mReplaceAllExists = false;
   /**
    * Suffix entered for Suffix All, or together with Replace; it is appended to a clashing name,
    * so 'Greeting' with suffix '_2' becomes 'Greeting_2'.
    */
   private String       mSuffix = null;
   /**
    * Phrase placed in every warning about a skipped object; setValidateOnly switches it to the
    * 'will not' wording so that dry-run reports read as predictions.
    */
   private String       mNegativeAction = "WAS NOT IMPORTED";
   /**
    * Maps an imported domain name to the Domain the user picked in the selection dialog, for the
    * life of this importer, so later objects naming the same unknown domain reuse the pick. A
    * cancelled pick is stored as null, and the next object with that name brings the dialogs back.
    */
   private Map          mDomainMapping = new HashMap();
   /**
    * Maps the 'domain:rule' key of each imported rule that had suppressed_ids to the Set of
    * 'domain:rule' names it suppresses; importObject fills it and addSuppressedRules turns the
    * names into UUIDs.
    */
   private Map          mSuppressedRulesMap = new HashMap();
   /**
    * Stays null until a rule with a too_few_results_threshold key is imported; it then holds
    * 'domain.name' strings that are listed in the warning dialog at the end of importRules.
    */
   private ArrayList<String> mDeferredConditionRuleNameList = null;

   /**
    * Only stores the folder and the message sink; no file is read until an import method is
    * called.
    */
   public DictionaryImporter(File pImportDir, BufferedMessages pMessages)
   {  
      mImportDir = pImportDir;
      mMessages = pMessages;
   }
   
   /**
    * Starts a new import pass by forgetting the sticky dialog answers and the suffix and resetting
    * the dialog. In validate-only mode nothing is cleared, because the Ignore All set by
    * setValidateOnly must survive so that no dialog ever appears.
    */
   private void resetOptions()
   {
      if (!mValidateOnly)
      {
         mIgnoreAllExists = false;
         mSuffixAllExists = false;
         mReplaceAllExists = false;
         mSuffix = null;
         mObjectExistsDialog.reset();
      }
      return;
   }

   /**
    * Turns the instance into a dry run. Setting mIgnoreAllExists makes every name clash resolve to
    * ACTION_NONE without a dialog, and warnings switch to the future-tense phrase.
    */
   public void setValidateOnly(boolean pValidateOnly)
   {
      mValidateOnly = pValidateOnly;
      mIgnoreAllExists = true;
      mNegativeAction = "WILL NOT BE IMPORTED";
   }

   /**
    * Reads every entry of the DOMAIN subfolder as a line-format domain file. The imported count is
    * reset first, so the return value and getPercentDomainsImported cover only this pass; a
    * missing or non-folder DOMAIN entry returns 0.
    */
   public int importDomains() throws CancelImportException
   {
      mImportedDomainCount = 0;
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_DOMAIN_EXISTS_TITLE"));
      
      File domainDir = new File(mImportDir, "DOMAIN");
      if (domainDir.exists() && domainDir.isDirectory())
      {
         // No file filter is used here, so every entry, whatever its name, is handed to
         // importNonXmlObject; an entry it cannot read only produces a warning there.
         File[] files = domainDir.listFiles();
         mTotalDomainsToImport = files.length;
         if (mTotalDomainsToImport > 0)
         {
            File domainFile;
            for (int i = 0; i < mTotalDomainsToImport; i++)
            {
               domainFile = files[i];
               if (importNonXmlObject(domainFile, "DOMAIN", "Domain"))
                  mImportedDomainCount++; 
            }
         }
      }

      return mImportedDomainCount;
   }

   /**
    * Runs the same kind of pass as importDomains over DOMAIN_LIST. Each domain named in a list
    * file must already exist under that exact name, otherwise the list is skipped.
    */
   public int importDomainLists() throws CancelImportException
   {
      mImportedDomainListCount = 0;
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_DOMAIN_LIST_EXISTS_TITLE"));
      File domainListDir = new File(mImportDir, "DOMAIN_LIST");
      if (domainListDir.exists() && domainListDir.isDirectory())
      {
         File[] files = domainListDir.listFiles();
         mTotalDomainListsToImport = files.length;
         if (mTotalDomainListsToImport > 0)
         {
            File domainListFile;
            for (int i = 0; i < mTotalDomainListsToImport; i++)
            {
               domainListFile = files[i];
               if (importNonXmlObject(domainListFile, "DOMAIN_LIST", "Domain List"))
                  mImportedDomainListCount++; 
            }
         }
      }

      return mImportedDomainListCount;
   }

   /**
    * Imports each XML file of SUBJECT_MAP through importObject. Subject maps are one of the types
    * for which importObject adds no Domain pair.
    */
   public int importSubjectMaps() throws CancelImportException
   {
      mImportedSubjectMapCount = 0;
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_SUBJECT_MAP_EXISTS_TITLE"));
      File subjectMapDir = new File(mImportDir, "SUBJECT_MAP");
      if (subjectMapDir.exists() && subjectMapDir.isDirectory())
      {
         File[] files = subjectMapDir.listFiles(sXmlFileFilter);
         mTotalSubjectMapsToImport = files.length;
         if (mTotalSubjectMapsToImport > 0)
         {
            File subjectMapFile;
            for (int i = 0; i < mTotalSubjectMapsToImport; i++)
            {
               subjectMapFile = files[i];
               if (importObject(subjectMapFile, "SUBJECT_MAP", "Subject Map"))
                  mImportedSubjectMapCount++; 
            }
         }
      }

      return mImportedSubjectMapCount;
   }

   /**
    * Imports each XML file of ALIAS_LIST through importObject; the count includes only files that
    * were actually written.
    */
   public int importAliasLists() throws CancelImportException
   {
      mImportedAliasListCount = 0;
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_ALIAS_LIST_EXISTS_TITLE"));
      File aliasListDir = new File(mImportDir, "ALIAS_LIST");
      if (aliasListDir.exists() && aliasListDir.isDirectory())
      {
         File[] files = aliasListDir.listFiles(sXmlFileFilter);
         mTotalAliasListsToImport = files.length;
         if (mTotalAliasListsToImport > 0)
         {
            File aliasListFile;
            for (int i = 0; i < mTotalAliasListsToImport; i++)
            {
               aliasListFile = files[i];
               if (importObject(aliasListFile, "ALIAS_LIST", "Alias List"))
                  mImportedAliasListCount++; 
            }
         }
      }

      return mImportedAliasListCount;
   }

   /**
    * Exception lists are stored under the EXCEPTION_LIST/STEM type. Renaming and suffixing are
    * switched off in the shared dialog before the pass, so the user cannot give a clashing list a
    * new name.
    */
   public int importExceptionLists() throws CancelImportException
   {
      mImportedExceptionListCount = 0;
      resetOptions();
      mObjectExistsDialog.setRenameEnabled(false);
      mObjectExistsDialog.setSuffixEnabled(false);
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_EXCEPTION_LIST_EXISTS_TITLE"));
      File aliasListDir = new File(mImportDir, "EXCEPTION_LIST");
      if (aliasListDir.exists() && aliasListDir.isDirectory())
      {
         File[] files = aliasListDir.listFiles(sXmlFileFilter);
         mTotalExceptionListsToImport = files.length;
         if (mTotalExceptionListsToImport > 0)
         {
            File aliasListFile;
            for (int i = 0; i < mTotalExceptionListsToImport; i++)
            {
               aliasListFile = files[i];
               if (importObject(aliasListFile, "EXCEPTION_LIST/STEM", "ExceptionList"))
                  mImportedExceptionListCount++; 
            }
         }
      }

      return mImportedExceptionListCount;
   }

   /**
    * Like importExceptionLists, it disables renaming and suffixing in the dialog and then imports
    * each XML file of SPELLCHECK_LIST.
    */
   public int importSpellCheckLists() throws CancelImportException
   {
      mImportedSpellCheckListCount = 0;
      resetOptions();
      mObjectExistsDialog.setRenameEnabled(false);
      mObjectExistsDialog.setSuffixEnabled(false);
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_SPELLCHECK_LIST_EXISTS_TITLE"));
      File aliasListDir = new File(mImportDir, "SPELLCHECK_LIST");
      if (aliasListDir.exists() && aliasListDir.isDirectory())
      {
         File[] files = aliasListDir.listFiles(sXmlFileFilter);
         mTotalSpellCheckListsToImport = files.length;
         if (mTotalSpellCheckListsToImport > 0)
         {
            File aliasListFile;
            for (int i = 0; i < mTotalSpellCheckListsToImport; i++)
            {
               aliasListFile = files[i];
               if (importObject(aliasListFile, "SPELLCHECK_LIST", "Spell Check List"))
                  mImportedSpellCheckListCount++; 
            }
         }
      }

      return mImportedSpellCheckListCount;
   }

   /**
    * Imports the intent XML files of INTENT as type RULE/INTENT; for intents, importObject also
    * upper-cases condition variables and drops the LANGUAGE pair.
    */
   public int importIntents() throws CancelImportException
   {
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_INTENT_EXISTS_TITLE"));
      File intentDir = new File(mImportDir, "INTENT");
      if (intentDir.exists() && intentDir.isDirectory())
      {
         File[] files = intentDir.listFiles(sXmlFileFilter);
         mTotalIntentsToImport = files.length;
         if (mTotalIntentsToImport > 0)
         {
            File intentFile;
            for (int i = 0; i < mTotalIntentsToImport; i++)
            {
               intentFile = files[i];
               if (importObject(intentFile, "RULE/INTENT", "Intent"))
                  mImportedIntentCount++; 
            }
         }
      }

      return mImportedIntentCount;
   }

   /**
    * Imports the intent hierarchy XML files of HIERARCHY under the HIERARCHY type, using only the
    * generic steps of importObject.
    */
   public int importHierarchies() throws CancelImportException
   {
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_HIERARCHY_EXISTS_TITLE"));
      File hierarchyDir = new File(mImportDir, "HIERARCHY");
      if (hierarchyDir.exists() && hierarchyDir.isDirectory())
      {
         File[] files = hierarchyDir.listFiles(sXmlFileFilter);
         mTotalHierarchiesToImport = files.length;
         if (mTotalHierarchiesToImport > 0)
         {
            File hierarchyFile;
            for (int i = 0; i < mTotalHierarchiesToImport; i++)
            {
               hierarchyFile = files[i];
               if (importObject(hierarchyFile, "HIERARCHY", "Intent Hierarchy"))
                  mImportedHierarchyCount++; 
            }
         }
      }

      return mImportedHierarchyCount;
   }

   /**
    * Imports the XML files of TEMPLATE through importObject, which gives them the generic name,
    * domain, ID, date and author handling.
    */
   public int importTemplates() throws CancelImportException
   {
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_TEMPLATE_EXISTS_TITLE"));
      File templateDir = new File(mImportDir, "TEMPLATE");
      if (templateDir.exists() && templateDir.isDirectory())
      {
         File[] files = templateDir.listFiles(sXmlFileFilter);
         mTotalTemplatesToImport = files.length;
         if (mTotalTemplatesToImport > 0)
         {
            File templateFile;
            for (int i = 0; i < mTotalTemplatesToImport; i++)
            {
               templateFile = files[i];
               if (importObject(templateFile, "TEMPLATE", "Response Template"))
                  mImportedTemplateCount++;
            }
         }
      }

      return mImportedTemplateCount;
   }

   /**
    * Responses are read from the ANSWER folder as RULE/ANSWER. A Type value inside a file
    * overrides the type used for the clash check, for object creation and for the output folder.
    */
   public int importResponses() throws CancelImportException
   {
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_RESPONSE_EXISTS_TITLE"));
      File responseDir = new File(mImportDir, "ANSWER");
      
      if (responseDir.exists() && responseDir.isDirectory())
      {
         File[] files = responseDir.listFiles(sXmlFileFilter);
         mTotalResponsesToImport = files.length;
         if (mTotalResponsesToImport > 0)
         {
            File responseFile;
            for (int i = 0; i < mTotalResponsesToImport; i++)
            {
               responseFile = files[i];
               if (importObject(responseFile, "RULE/ANSWER", "Intent Response"))
               {
                  mImportedResponseCount++;
               }
            }
         }
      }

      return mImportedResponseCount;
   }

   /**
    * Imports the rule files of RULE. Outside validate-only mode it then sets the suppressed-rule
    * links collected during the pass, and it ends with one warning dialog that lists the rules
    * whose deferred condition was removed.
    */
   public int importRules() throws CancelImportException
   {
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_RULE_EXISTS_TITLE"));
      File ruleDir = new File(mImportDir, "RULE");
      if (ruleDir.exists() && ruleDir.isDirectory())
      {
         File[] files = ruleDir.listFiles(sXmlFileFilter);
         mTotalRulesToImport = files.length;
         if (mTotalRulesToImport > 0)
         {
            File ruleFile;
            for (int i = 0; i < mTotalRulesToImport; i++)
            {
               ruleFile = files[i];
               if (importObject(ruleFile, "RULE", "Rule"))
                  mImportedRuleCount++;
            }
         }
         // Order matters here: addSuppressedRules looks up rules by name, so it runs only after
         // every rule file of the folder has been written. A rule may therefore suppress another
         // rule whose file comes later in the listing.
         if (!mValidateOnly) addSuppressedRules();
         // The list exists only if at least one rule carried a too_few_results_threshold key, so
         // an ordinary pass shows no dialog.
         if (mDeferredConditionRuleNameList != null)
         {
            StringBuffer msgBuffer = new StringBuffer();
            Iterator it = mDeferredConditionRuleNameList.iterator();
            while (it.hasNext())
            {
               // Each name goes on its own indented line, for example 'sales.Refund' and then
               // 'sales.Cancel', and the whole text fills the single argument of the resource
               // message.
               msgBuffer.append("\n          ").append((String)it.next());
            }
            JOptionPane.showMessageDialog(mObjectExistsDialog, Resources.get("IMPORT_DEFERRED_COND_RULE_MSG",
                                          new String[] {msgBuffer.toString()}),
                                          Resources.get("IMPORT_DEFERRED_COND_RULE_TITLE"),
                                          JOptionPane.WARNING_MESSAGE);
         }
      }
      return mImportedRuleCount;
   }
   
   /**
    * Turns the collected suppressed-rule names into UUIDs. It clears the cached RULE/ data, loads
    * each 'domain:rule' key's rule, resolves each listed 'domain:rule' name and saves the rule
    * with the UUIDs that were found. Any failure for a single name or rule becomes a warning and
    * the loop continues; only an error outside the per-rule handling ends the whole step with one
    * error line.
    */
   private void addSuppressedRules()
   {
      if (mSuppressedRulesMap == null || mSuppressedRulesMap.isEmpty()) return;
      int colonIndex;
      try
      {
      Set ruleSet = mSuppressedRulesMap.keySet();
      ArchExecution context = ArchExecution.context();
      DomainDataService dds = context.domainDataService();
      // Cached RULE/ data is dropped before the lookups below, which need to see the rules whose
      // files importObject wrote during this pass.
      dds.clearCache("RULE/");
      Iterator it = ruleSet.iterator();
      while (it.hasNext())
      {
         String fullName = (String)it.next();
         // The key is split at the first colon, so 'sales:Refund' gives domain 'sales' and rule
         // 'Refund'. A key with no colon, or one that starts with a colon, fails the colonIndex >
         // 0 test and is reported as a parse failure.
         colonIndex = fullName.indexOf(':');
         if (colonIndex > 0)
         {
         String domainName = fullName.substring(0, colonIndex);
         String ruleName = fullName.substring(colonIndex + 1);
         try
         {
         ActionRule rule = (ActionRule)DictionaryUtilities.getObjectByNameAndDomain("RULE", ruleName, domainName);
         if (rule != null)
         {
            // importObject stores only non-empty sets, so each key read here comes with at least
            // one suppressed name.
            Set suppressedRuleNameSet = (Set)mSuppressedRulesMap.get(fullName);
            if (suppressedRuleNameSet != null && suppressedRuleNameSet.size() > 0)
            {
               Set suppressedRuleIDsSet = new HashSet();
               String fullSuppressedRuleName;
               String suppressedRuleDomainName;
               String suppressedRuleName;
               Iterator sri = suppressedRuleNameSet.iterator();
               while (sri.hasNext())
               {
                  fullSuppressedRuleName = (String)sri.next();
                  // Each suppressed name uses the same 'domain:rule' form. A name without a domain
                  // part is skipped with a warning and no domain is assumed for it.
                  colonIndex = fullSuppressedRuleName.indexOf(':');
                  if (colonIndex > 0)
                  {
                  suppressedRuleDomainName = fullSuppressedRuleName.substring(0, colonIndex);
                  suppressedRuleName = fullSuppressedRuleName.substring(colonIndex + 1);
                  try
                  {
                  ActionRule suppressedRule = (ActionRule)DictionaryUtilities.getObjectByNameAndDomain("RULE", suppressedRuleName, suppressedRuleDomainName);
                  if (suppressedRule != null)
                  {
                     suppressedRuleIDsSet.add(suppressedRule.getUuid());
                  }
                  else
                  {
                     mMessages.addMessageLine("WARNING: Rule '" + fullName + "' SUPPRESSED RULE '" + fullSuppressedRuleName +
                                              "' IGNORED -- NOT FOUND");
                  }
                  }
                  catch (Exception ex)
                  {
                     mMessages.addMessageLine("WARNING: Rule '" + fullName + "' SUPPRESSED RULE '" + fullSuppressedRuleName +
                                              "' IGNORED -- NOT FOUND -- " + ex.getMessage());
                  }
                  }
                  else
                  {
                     mMessages.addMessageLine("WARNING: Rule '" + fullName + "' SUPPRESSED RULE '" + fullSuppressedRuleName +
                                              "' IGNORED -- MISSING DOMAIN NAME");
                  }
               }
               // If no name resolved, the rule is left as imported and is not saved again; a
               // partly resolved set is still saved, so names that did not resolve are left out of
               // it.
               if (suppressedRuleIDsSet.size() > 0)
               {
                  rule.setSuppressedIDs(suppressedRuleIDsSet);
                  rule.save();
               }
            }
            else
            {
               mMessages.addMessageLine("WARNING: Rule '" + fullName + "' SUPPRESSED RULE ACTION NOT SET -- NO SUPRESSED RULES FOUND");
            }
         }
         else
         {
            mMessages.addMessageLine("WARNING: Rule '" + fullName + "' SUPPRESSED RULE ACTION NOT SET -- Rule NOT FOUND");
         }
         }
         catch (Exception ex)
         {
            mMessages.addMessageLine("WARNING: Rule '" + fullName + "' SUPPRESSED RULE ACTION NOT SET -- DOMAIN '" +
                                     domainName + "' NOT FOUND -- " + ex.getMessage());
         }
         }
         else
         {
         mMessages.addMessageLine("WARNING: Rule '" + fullName + "' SUPPRESSED RULE ACTION NOT SET -- parse of Suppressed Rule failed");
         }
      }
      }
      catch (Exception ex)
      {
         mMessages.addMessageLine("ERROR: SUPPRESSED RULE ACTIONS NOT SET -- " + ex.getMessage());
      }
   }

   /**
    * Imports the user profile XML files of PROFILE. Responses look profiles up by name and are
    * rejected when one is missing, so profiles need to be imported first.
    */
   public int importProfiles() throws CancelImportException
   {
      resetOptions();
      mObjectExistsDialog.setTitle(Resources.get("IMPORT_PROFILE_EXISTS_TITLE"));
      File profileDir = new File(mImportDir, "PROFILE");
      if (profileDir.exists() && profileDir.isDirectory())
      {
         File[] files = profileDir.listFiles(sXmlFileFilter);
         mTotalProfilesToImport = files.length;
         if (mTotalProfilesToImport > 0)
         {
            File profileFile;
            for (int i = 0; i < mTotalProfilesToImport; i++)
            {
               profileFile = files[i];
               if (importObject(profileFile, "PROFILE", "User Profile"))
                  mImportedProfileCount++;
            }
         }
      }

      return mImportedProfileCount;
   }

   /**
    * Imports the user account XML files of USER through importUser. No dialog options are reset
    * here, because importUser never uses the object-exists dialog; it skips any login that already
    * exists.
    */
   public int importUsers() throws CancelImportException
   {
      File userDir = new File(mImportDir, "USER");
      if (userDir.exists() && userDir.isDirectory())
      {
         File[] files = userDir.listFiles(sXmlFileFilter);
         mTotalUsersToImport = files.length;
         if (mTotalUsersToImport > 0)
         {
            File userFile;
            for (int i = 0; i < mTotalUsersToImport; i++)
            {
               userFile = files[i];
               if (importUser(userFile))
                  mImportedUserCount++;
            }
         }
      }

      return mImportedUserCount;
   }

   /**
    * Reads a domain or a domain list from a text file with one field per line: a UUID line whose
    * leading '*' marks the object disabled, the name, one skipped line, the author, the
    * last-modified date, and notes and description with escaped newlines, followed by
    * type-specific lines. The object is built through the type's data service and is saved only
    * outside validate-only mode. Returns true when the object was imported; a new domain also
    * counts as imported in validate-only mode.
    */
   private boolean importNonXmlObject(File pImportFile, String pObjectType, String pTypeName)
      throws CancelImportException
   {
      boolean objectImported = false;

      String objectName = "?";
      String domainName = null;
      BufferedReader br = null;

      try
      {
         DomainDataService dds = DictionaryUtilities.getDomainDataService(pObjectType);
         InputStreamReader inputReader = new InputStreamReader(new FileInputStream(pImportFile),sCharsetName);
         br = new BufferedReader(inputReader);

         // A null first line (an empty file) or an empty first line makes charAt throw, and the
         // general catch below reports it as an exception warning for this file.
         String uuid = br.readLine();
         boolean enabled = true;
         if (uuid.charAt(0) == '*')
         {
            enabled = false;
            uuid = uuid.substring(1);
         }

         objectName = br.readLine();
         // The object is created with no domain, under the name from the second line, before the
         // remaining lines are read into it.
         DomainDataObject newObject = dds.create(pObjectType, null, objectName);
         newObject.setEnabled(enabled);

         // The third line is read and discarded so that the following reads stay aligned with the
         // author, date, notes and description lines.
         br.readLine();
         newObject.setAuthor(br.readLine());

         // The date text is converted by the LAST_MODIFIED attribute's own valueFromString, so the
         // file has to use that attribute's text form.
         newObject.setDate((Date)DomainAttributes.LAST_MODIFIED.valueFromString(br.readLine()));

         newObject.setNotes(SimpleDomainDataObject.unescapeNewLines(br.readLine()));
         newObject.setDescription(SimpleDomainDataObject.unescapeNewLines(br.readLine()));
         // The == test compares references, so it matches only when the caller passes the same
         // interned literal, as importDomains and importDomainLists do. Callers must pass those
         // literal constants.
         if (pObjectType == "DOMAIN")
         {
            Domain domain = (Domain)newObject;
            // Domain files carry one more line, the layer. An existing domain of the same name is
            // never overwritten; it is only reported, and the message spells out both layers when
            // they differ.
            String layer = br.readLine();
            domain.setLayer(layer);
            try
            {
               Domain existingDomain = (Domain)DictionaryUtilities.getObjectByName("DOMAIN", objectName);
               if (existingDomain == null)
               {
                  if (!mValidateOnly)
                  {
                     domain.save();
                     mMessages.addMessageLine(pTypeName + " '" + objectName + "' WAS ADDED");
                  }
                  // Returns true even in validate-only mode, so a domain that would be added
                  // counts toward the dry run's imported total.
                  return true;
               }
               else
               {
                  String existingDomainLayer = existingDomain.getLayer();
                  if (layer.equals(existingDomainLayer))
                  {
                     mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in file '" +
                                              pImportFile.getPath() + "' " + mNegativeAction + " -- domain already exists");
                  }
                  else
                  {
                     mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in file '" +
                                              pImportFile.getPath() + "' " + mNegativeAction +
                                              " -- domain already exists and has a different layer value: import = " +
                                              layer + "; existing = " + existingDomainLayer);
                  }
               }
            }
            catch (Exception ex)
            {
               // Lookup and save errors go to Kit's program-exception handler instead of the
               // warning path, and the method then returns false.
               Kit.handleProgramException(ex);
            }
         }
         else if (pObjectType == "DOMAIN_LIST")
         {
            DomainList domainList = (DomainList)newObject;
            // Domain list files continue with a language code line (an empty line means no
            // language), a count line, and then that many domain names, for example '2', 'sales',
            // 'support'.
            String language = br.readLine();
            if (language != null && !language.equals(""))
               domainList.setLanguage(Language.decode(language));
            else
               domainList.setLanguage(null);

            List domainIDsList = new ArrayList();
            // A count that is not a number throws NumberFormatException, which the general catch
            // reports as this list not being imported.
            int size = Integer.parseInt(br.readLine());
            for (int i = 0; i < size; i++)
            {
               domainName = br.readLine();
               try
               {
                  Domain domain = (Domain)DictionaryUtilities.getObjectByName("DOMAIN",domainName);
                  // A single unknown domain rejects the whole list. Domains are matched here by
                  // exact name only; mDomainMapping is not consulted.
                  if (domain == null)
                  {
                     mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in file '" +
                                              pImportFile.getPath() + "' " + mNegativeAction + " -- domain '" +
                                              domainName + "' not found");
                     return false;
                  }
                  else
                  {
                     domainIDsList.add(domain.getUuid());
                  }
               }
               catch (Exception ex)
               {
                  Kit.handleProgramException(ex);
               }
            }
            domainList.setDomainIDs(domainIDsList);

            // Domain lists belong to no domain, so the clash check uses a null domain name; it may
            // show the dialog or apply a sticky answer.
            ActionResult actionResult = getActionForExistingObject(pObjectType, pTypeName, objectName, null);
            int actionCode = actionResult.getActionCode();
            String newName = actionResult.getNewName();

            // In validate-only mode nothing is saved, and false is returned even for a list that
            // would be added.
            if (!mValidateOnly)
            {
               if (actionCode == ACTION_ADD)
               {
                  if (newName != null)
                  {
                     // A name chosen in the clash dialog replaces the list's name before the save
                     // and is also used in the message.
                     domainList.setName(newName);
                     objectName = newName;
                  }
                  domainList.save();
                  mMessages.addMessageLine(pTypeName + " '" + objectName + "' WAS ADDED");
                  objectImported = true;
               }
               else if (actionCode == ACTION_REPLACE)
               {
                  domainList.save();
                  mMessages.addMessageLine(pTypeName + " '" + objectName + "' WAS REPLACED");
                  objectImported = true;
               }
            }
         }
      }
      catch (CancelImportException ex)
      {
         throw new CancelImportException("User Cancelled Import");
      }
      catch (Exception ex)
      {
         String exMessage = ex.getMessage();
         // Exceptions without a message are named by their class, so the warning still says what
         // kind of failure happened.
         if (exMessage == null) exMessage = ex.getClass().getName() + " -- see log";
         mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in file '" +
                                  pImportFile.getPath() + "' " + mNegativeAction + " -- exception: " + exMessage);
         ex.printStackTrace();
      }
      finally
      {
         // The finally block closes the reader on every path, including the early returns inside
         // the try; a failure to close it is ignored.
         if (br != null)
         {
            try
            {
               br.close();
            }
            catch (IOException ex) {}
         }
      }

      return objectImported;
   }

   /**
    * Imports one XML key/value export. It scans the root's children twice, first for the version
    * and then for every known key, and rewrites names and references in the DOM along the way. It
    * then resolves the target domain, adds any missing Enabled, Domain, ID, Date and Author pairs,
    * asks getActionForExistingObject whether to add, replace or skip, and writes the document to
    * <base dir>/<type>/<uuid>. Each failure returns false with a warning, and only a user cancel
    * propagates; true is returned only when a file was written, so a validate-only run always
    * returns false.
    */
   private boolean importObject(File pImportFile, String pObjectType, String pTypeName)
      throws CancelImportException
   {
      boolean objectImported = false;

      String objectName = "?";
      String domainName = null;

      try
      {
         DomainDataService dds = DictionaryUtilities.getDomainDataService(pObjectType);
         InputStreamReader inputReader = new InputStreamReader(new FileInputStream(pImportFile),sCharsetName);
         // A null document is reported further down as a parse failure for this file rather than
         // as an exception.
         Document document = XMLUtil.readXML(inputReader);
         if (document != null)
         {
            String objectType = pObjectType;
            Element rootElement = document.getDocumentElement();
            // These hold the key elements found in the scan and their value elements (for ID and
            // Domain, the value's text node), so later steps can edit, clone or remove each pair.
            Node childNode, keyIdNode = null, valueIdNode = null;
            Node keyDomainNode = null, valueDomainNode = null;
            Node valueDomainListNode = null, keyEnabledNode = null, valueEnabledNode = null;
            Node keyNameNode = null, valueNameNode = null;
            Node valueTemplateNode = null;
            Node keyLanguageNode = null, valueLanguageNode = null, keyConditionNode = null;
            Node valueConditionNode = null, keyAnswerBookNode = null, valueAnswerBookNode = null;
            Node keyContentNode = null, valueContentNode = null, keyWizardNode = null, valueWizardNode = null;
            Node valueProfilesNode = null, keySuppressedNode = null, valueSuppressedNode = null;
            Node keyRelevanceNode = null, valueRelevanceNode = null, keyRecencyNode = null;
            Node valueRecencyNode = null, keySearchCompNode = null, valueSearchCompNode = null;
            Node keyPurposeNode = null, valuePurposeNode = null;
            Node keyTooFewNode = null, valueTooFewNode = null;
            String templateName = null;
            Domain domain = null;

            NodeList childList = rootElement.getChildNodes();
            // Matches '#' followed by any run of word characters; it is used to upper-case
            // condition variables, so '#city' becomes '#CITY'.
            Pattern variablePattern = Pattern.compile("#\\w*");
            Matcher variableMatcher;
            String variable;
            int start, end, childCount = childList.getLength();
            String nodeName, nodeValue;
            // Intents, responses and rules get extra handling below; every other type goes through
            // the generic steps only.
            boolean objectIsIntent = pObjectType.equals("RULE/INTENT");
            boolean objectIsResponse = pObjectType.equals("RULE/ANSWER");
            boolean objectIsRule = pObjectType.equals("RULE");
            // Stays true unless a version key with the exact value '8.5' is found, so files with
            // no version key or with any other version get the ImportUtil name and code
            // conversions.
            boolean isPre8_5 = true;
            // Set when a Type key is seen. A file without one is still processed and warned about,
            // but it is never written.
            boolean isTypeNodePresent = false;
            Node keyAuthorNode = null, keyDateNode = null;

            // determine the version of the exported object
            for (int i = 0; i < childCount; i++)
            {
               childNode = childList.item(i);
               nodeName = childNode.getNodeName();
               if (nodeName.equals("key"))
               {
                  NodeList keyNodes = childNode.getChildNodes();
                  if ((keyNodes != null) && keyNodes.getLength() > 0)
                  {
                     nodeValue = keyNodes.item(0).getNodeValue();
                     if (nodeValue.equals("version"))
                     {
                        // Jumps two positions from the key to its value element, which assumes
                        // that exactly one node (normally the whitespace text between elements)
                        // separates a key from its value; the loop's own increment then moves past
                        // the value. Every 'skip value node' jump below relies on the same layout.
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {
                                 nodeValue = valueNodes.item(0).getNodeValue();
                                 if (nodeValue.equals("8.5"))
                                 {
                                    isPre8_5 = false;
                                 }
                                 else
                                 {
                                    isPre8_5 = true;
                                 }
                              }
                           }
                        }
                        // The scan stops at the first version key, so only that entry decides
                        // isPre8_5, and the flag is settled before the second pass converts Domain
                        // and Name values.
                        break;
                     }
                  }              
               }
            }
            
            // Second pass: each key text is matched once in the if-else chain below, and its value
            // is read or rewritten in place. Keys that match no branch are left untouched and are
            // written out as they came in.
            for (int i = 0; i < childCount; i++)
            {
               childNode = childList.item(i);
               nodeName = childNode.getNodeName();
               if (nodeName.equals("key"))
               {
                  NodeList keyNodes = childNode.getChildNodes();
                  if ((keyNodes != null) && keyNodes.getLength() > 0)
                  {
                     nodeValue = keyNodes.item(0).getNodeValue();
                     if (nodeValue.equals("ID"))
                     {
                        keyIdNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {
                                 nodeValue = valueNodes.item(0).getNodeValue();
                                 // The text node is kept rather than its element, so a UUID can
                                 // later be set on it directly; an empty ID text leaves
                                 // valueIdNode null.
                                 if (nodeValue.length() > 0)
                                    valueIdNode = valueNodes.item(0);
                              }
                           }
                        }
                     }
                     else if (!objectIsResponse && nodeValue.equals("Type"))
                     {
                        isTypeNodePresent = true;
                        i += 2;  // skip value node
                     }
                     else if (nodeValue.equals("Author"))
                     {
                        keyAuthorNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {
                                 // The exported author is replaced by the login of the importing
                                 // user, or by a fixed administrator name when the context has no
                                 // user.
                                 IUser user = Execution.context().getUser();
                                 if (user != null)
                                    valueNodes.item(0).setNodeValue(user.getLoginId());
                                 else
                                    valueNodes.item(0).setNodeValue("internal\\Administrator");
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("Date"))
                     {
                        keyDateNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {
                                 // force Date value to null
                                 valueNodes.item(0).setNodeValue(null);
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("Domain"))
                     {
                        keyDomainNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {
                                 nodeValue = valueNodes.item(0).getNodeValue();
                                 // For files before version 8.5 the domain name is converted by
                                 // ImportUtil before use; the Name value below gets the same
                                 // conversion.
                                 if (isPre8_5)
                                 {
                                    nodeValue = ImportUtil.replaceSlldNamesWithMlldNames(nodeValue);
                                 }
                                 if (nodeValue.length() > 0)
                                 {
                                    valueDomainNode = valueNodes.item(0);
                                    // Lookups use the name with dots turned into underscores, so
                                    // 'sales.emea' is looked up as 'sales_emea'. The text node
                                    // itself keeps its text until it is replaced with the domain
                                    // UUID after the scan.
                                    domainName = nodeValue.replace('.','_');
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("Name"))
                     {
                        keyNameNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {
                                 nodeValue = valueNodes.item(0).getNodeValue();
                                 if (isPre8_5)
                                 {
                                    nodeValue = ImportUtil.replaceSlldNamesWithMlldNames(nodeValue);
                                 }
                                 if (nodeValue.length() > 0)
                                 {
                                    // Unlike ID and Domain, the value element itself is kept here,
                                    // because it is later cloned to build the Enabled, Domain and
                                    // ID pairs.
                                    valueNameNode = childNode;
                                    objectName = nodeValue;
                                    valueNodes.item(0).setNodeValue(nodeValue);
                                    // Sets the message sink's token to this object's name for the
                                    // rest of this file's processing.
                                    mMessages.setTokenValue(objectName);
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("sentence_condition"))
                     {
                        keyConditionNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {                                 
                                 nodeValue = valueNodes.item(0).getNodeValue();
                                 if (nodeValue.length() > 0)
                                 {
                                    valueConditionNode = childNode;
                                    String iml = nodeValue;
                                    // Responses keep their condition text unchanged, because the
                                    // whole sentence_condition pair is removed from responses
                                    // after the scan.
                                    if (!objectIsResponse)
                                    {
                                       String newIml = iml;
                                       String msgPrefix = pTypeName + "' " +
                                                          (objectName.equals("?")?"_UNKNOWN_":objectName) + "' IML -- ";
                                       // Uppercase all tokens beginning with #
                                       variableMatcher = variablePattern.matcher(iml);
                                       // Offsets taken from iml stay valid in newIml because \w
                                       // matches only ASCII word characters here, whose upper-case
                                       // forms have the same length, so both strings keep the same
                                       // length. For example, 'ask #city now' becomes 'ask #CITY
                                       // now'.
                                       while (variableMatcher.find())
                                       {
                                         start = variableMatcher.start();
                                         end = variableMatcher.end();
                                         variable = iml.substring(start,end);
                                         variable = variable.toUpperCase();
                                         newIml = newIml.substring(0,start) + variable + newIml.substring(end);
                                       }
                                       // After upper-casing, names are converted by ImportUtil,
                                       // which reports problems to mMessages with the prefix built
                                       // above; the collapse that follows turns 'sales_1_faq' into
                                       // 'sales_faq'.
                                       newIml = ImportUtil.dictionaryReplaceSldNamesWithMldNames(newIml,msgPrefix,mMessages);
                                       // remove extra underscores
                                       newIml = newIml.replace("_1_","_");
                                       // The text node is changed only when the conversion altered
                                       // something.
                                       if (!newIml.equals(iml))
                                          valueNodes.item(0).setNodeValue(newIml);
                                    }
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("LANGUAGE"))
                     {
                        keyLanguageNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {                                 
                                 nodeValue = valueNodes.item(0).getNodeValue();
                                 if (nodeValue.length() > 0)
                                 {
                                    valueLanguageNode = childNode;
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("DISPLAY_NAMES") ||
                              nodeValue.equals("LANG_DESCRIPTION") ||
                              nodeValue.equals("MATCHING_EXAMPLES") ||
                              nodeValue.equals("NON_MATCHING_EXAMPLES"))
                     {
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           NodeList valueNodes = childNode.getChildNodes();
                   
                           Node node;
                           // Only the key elements of this map are rewritten. For files before
                           // version 8.5 each key text is passed through
                           // replaceSlldCodesWithMlldCodes; value elements are left as they are.
                           for (int i2 = 0; i2 < valueNodes.getLength(); i2++)
                           {
                              node = valueNodes.item(i2);
                              nodeName = node.getNodeName();
                              if (nodeName.equals("key"))
                              {
                                 NodeList valueNodesTmp = node.getChildNodes();
                                 if (valueNodesTmp!= null && valueNodesTmp.getLength() > 0)
                                 {
                                    nodeValue = valueNodesTmp.item(0).getNodeValue();
                                    if (isPre8_5)
                                    {
                                       nodeValue = ImportUtil.replaceSlldCodesWithMlldCodes(nodeValue);
                                    }
                                    valueNodesTmp.item(0).setNodeValue(nodeValue);
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("DomainList"))
                     {
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           NodeList valueNodes = childNode.getChildNodes();
                   
                           Node node;
                           int i2;
                           String domainListName;
                           DomainList domainList;
                           String msgPrefix = pTypeName + " '" +
                                              (objectName.equals("?")?"_UNKNOWN_":objectName) + "' ";
                           // Each value element holds a domain list name, which is swapped for
                           // that list's UUID. One unknown name abandons the whole object with a
                           // warning, so domain lists must be imported before the objects that
                           // name them.
                           for (i2 = 0; i2 < valueNodes.getLength(); i2++)
                           {
                              node = valueNodes.item(i2);
                              nodeName = node.getNodeName();
                              if (nodeName.equals("value"))
                              {
                                 NodeList valueNodesTmp = node.getChildNodes();
                                 if (valueNodesTmp!= null && valueNodesTmp.getLength() > 0)
                                 {
                                    domainListName = valueNodesTmp.item(0).getNodeValue();
                                    domainList = (DomainList)DictionaryUtilities.getObjectByName("DOMAIN_LIST", domainListName);
                                    if (domainList == null)
                                    {
                                       mMessages.addMessageLine("WARNING: " + pTypeName + " '" +
                                                                objectName + "' " + mNegativeAction + " -- Domain List '" +
                                                                domainListName + "' wasn't found");
                                       return false;
                                    }
                                    else
                                    {
                                       valueNodesTmp.item(0).setNodeValue(domainList.getUuid());
                                    }
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("labels") ||
                              nodeValue.equals("words"))
                     {
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           NodeList valueNodes = childNode.getChildNodes();
                   
                           Node node;
                           String msgPrefix = pTypeName + " '" +
                                              (objectName.equals("?")?"_UNKNOWN_":objectName) + "' ";
                           String updatedValue;
                           // Both the keys and the values of the labels or words map go through
                           // the name conversion. The message prefix carries the element name and
                           // its child index, for example "Rule 'Refund' value[3] -- ".
                           for (int i2 = 0; i2 < valueNodes.getLength(); i2++)
                           {
                              node = valueNodes.item(i2);
                              nodeName = node.getNodeName();
                              if (nodeName.equals("key") ||
                                  nodeName.equals("value"))
                              {
                                 NodeList valueNodesTmp = node.getChildNodes();
                                 if (valueNodesTmp!= null && valueNodesTmp.getLength() > 0)
                                 {
                                    nodeValue = valueNodesTmp.item(0).getNodeValue();
                                    updatedValue = ImportUtil.dictionaryReplaceSldNamesWithMldNames(nodeValue,msgPrefix +
                                                                                                    nodeName + "[" + i2 + "] -- ", mMessages);
                                    // Here "_1_" is replaced with a single underscore.
                                    // For example, "a_1_b" becomes "a_b".
                                    updatedValue = updatedValue.replace("_1_","_");
                                    if (updatedValue != null)
                                       valueNodesTmp.item(0).setNodeValue(updatedValue);
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("METADATA"))
                     {
                        // Handled like labels and words: every key and value text of the METADATA
                        // map is converted and '_1_' is collapsed.
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           NodeList valueNodes = childNode.getChildNodes();
                   
                           Node node;
                           String msgPrefix = pTypeName + " '" +
                                              (objectName.equals("?")?"_UNKNOWN_":objectName) + "' ";
                           String updatedValue;
                           for (int i2 = 0; i2 < valueNodes.getLength(); i2++)
                           {
                              node = valueNodes.item(i2);
                              nodeName = node.getNodeName();
                              if (nodeName.equals("key") ||
                                  nodeName.equals("value"))
                              {
                                 NodeList valueNodesTmp = node.getChildNodes();
                                 if (valueNodesTmp!= null && valueNodesTmp.getLength() > 0)
                                 {
                                    nodeValue = valueNodesTmp.item(0).getNodeValue();
                                    updatedValue = ImportUtil.dictionaryReplaceSldNamesWithMldNames(nodeValue,msgPrefix +
                                                                                                    nodeName + "[" + i2 + "] -- ", mMessages);
                                    updatedValue = updatedValue.replace("_1_","_");
                                    if (updatedValue != null)
                                       valueNodesTmp.item(0).setNodeValue(updatedValue);
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("relevance"))
                     {
                        // The relevance, recency and search_components pairs are only remembered
                        // here; for rules they are removed after the scan when their value text is
                        // exactly 4.9E-324.
                        keyRelevanceNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                              valueRelevanceNode = childNode;
                        }
                     }
                     else if (nodeValue.equals("recency"))
                     {
                        keyRecencyNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                              valueRecencyNode = childNode;
                        }
                     }
                     else if (nodeValue.equals("search_components"))
                     {
                        keySearchCompNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                              valueSearchCompNode = childNode;
                        }
                     }
                     else if (nodeValue.equals("suppressed_ids"))
                     {
                        // For rules, the names under suppressed_ids are collected after the scan,
                        // and this pair is then removed from the written file.
                        keySuppressedNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                              valueSuppressedNode = childNode;
                        }
                     }
                     else if (nodeValue.equals("search_component_list"))
                     {
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList childNodes = childNode.getChildNodes();
                              Node node;
                              String msgPrefix = pTypeName + " '" +
                                                 (objectName.equals("?")?"_UNKNOWN_":objectName) + "' search component -- ";
                              // Walks components nested three levels deep. A component's section
                              // value is upper-cased when it starts with '#', and each value in
                              // its entries list goes through the name conversion and the '_1_'
                              // collapse.
                              for (int i2 = 0; i2 < childNodes.getLength(); i2++)
                              {
                                 node = childNodes.item(i2);
                                 nodeName = node.getNodeName();
                                 if (nodeName.equals("value"))
                                 {
                                    NodeList valueNodes = node.getChildNodes();
                                    for (int i3 = 0; i3 < valueNodes.getLength(); i3++)
                                    {
                                       childNode = valueNodes.item(i3);
                                       nodeName = childNode.getNodeName();
                                       if (nodeName.equals("key"))
                                       {
                                          NodeList keyNodesTmp = childNode.getChildNodes();
                                          if (keyNodesTmp != null && keyNodesTmp.getLength() > 0)
                                          {
                                             nodeValue = keyNodesTmp.item(0).getNodeValue();
                                             if (nodeValue.equals("section"))
                                             {
                                                i3 += 2;  // skip value node
                                                if (i3 < childCount)
                                                {
                                                   childNode = valueNodes.item(i3);
                                                   nodeName = childNode.getNodeName();
                                                   if (nodeName.equals("value"))
                                                   {
                                                      valueNodes = childNode.getChildNodes();
                                                      if (valueNodes != null && valueNodes.getLength() > 0)
                                                      {
                                                         Node sectionValueNode = valueNodes.item(0);
                                                         variable = sectionValueNode.getNodeValue();
                                                         // uppercase sections beginning with #
                                                         if (variable.startsWith("#"))
                                                            sectionValueNode.setNodeValue(variable.toUpperCase());
                                                      }
                                                   }
                                                }
                                             }
                                             else if (nodeValue.equals("entries"))
                                             {
                                                i3 += 2;  // skip value node
                                                if (i3 < childCount)
                                                {
                                                   childNode = valueNodes.item(i3);
                                                   nodeName = childNode.getNodeName();
                                                   if (nodeName.equals("value"))
                                                   {
                                                      valueNodes = childNode.getChildNodes();
                                                      for (int i4 = 0; i4 < valueNodes.getLength(); i4++)
                                                      {
                                                         childNode = valueNodes.item(i4);
                                                         nodeName = childNode.getNodeName();
                                                         if (nodeName.equals("value"))
                                                         {
                                                            NodeList valueNodesTmp = childNode.getChildNodes();
                                                            if (valueNodesTmp != null && valueNodesTmp.getLength() > 0)
                                                            {
                                                               nodeValue = valueNodesTmp.item(0).getNodeValue();
                                                               if (nodeValue != null)
                                                               {
                                                                  String convertedStr = ImportUtil.dictionaryReplaceSldNamesWithMldNames(nodeValue,
                                                                                                                                         msgPrefix, mMessages);
                                                                  convertedStr = convertedStr.replace("_1_","_");
                                                                  valueNodesTmp.item(0).setNodeValue(convertedStr);
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("too_few_results_threshold"))
                     {
                        // A too_few_results_threshold pair marks a deferred condition. After the
                        // scan the pair is removed and the rule is added to the list shown at the
                        // end of importRules.
                        keyTooFewNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                              valueTooFewNode = childNode;
                        }
                     }
                     else if (nodeValue.equals("PARAMETERS") ||
                              nodeValue.equals("PARAMETER_VALUES"))
                     {
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           NodeList valueNodes = childNode.getChildNodes();
                   
                           Node node;
                           String msgPrefix = pTypeName + " '" +
                                              (objectName.equals("?")?"_UNKNOWN_":objectName) + "\' intent parameter[";
                           String newNodeValue;
                           // A parameter value that starts with '#' is only upper-cased, so
                           // '#date' becomes '#DATE'. Any other value is treated as a name,
                           // converted, and has '_1_' collapsed.
                           for (int i2 = 0; i2 < valueNodes.getLength(); i2++)
                           {
                              childNode = valueNodes.item(i2);
                              nodeName = childNode.getNodeName();
                              if (nodeName.equals("value"))
                              {
                                 NodeList paramNodes = childNode.getChildNodes();
                                 for (int i3 = 0; i3 < paramNodes.getLength(); i3++)
                                 {
                                    childNode = paramNodes.item(i3);
                                    nodeName = childNode.getNodeName();
                                    if (nodeName.equals("value"))
                                    {
                                       NodeList valueNodesTmp = childNode.getChildNodes();
                                       if (valueNodesTmp!= null && valueNodesTmp.getLength() > 0)
                                       {
                                          nodeValue = valueNodesTmp.item(0).getNodeValue();
                                          newNodeValue = null;
                                          if (nodeValue.startsWith("#"))
                                             newNodeValue = nodeValue.toUpperCase();
                                          else
                                          {
                                             newNodeValue = ImportUtil.dictionaryReplaceSldNamesWithMldNames(nodeValue,msgPrefix +
                                                                                                             i2 + "] -- ", mMessages);
                                             // remove extra underscores
                                             newNodeValue = newNodeValue.replace("_1_","_");
                                          }
                                          
                                          if (newNodeValue != null)
                                             valueNodesTmp.item(0).setNodeValue(newNodeValue);
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                     else if (objectIsResponse)
                     {
                        if (nodeValue.equals("Type"))
                        {
                           i += 2;  // skip value node
                           isTypeNodePresent = true;
                           if (i < childCount)
                           {
                              childNode = childList.item(i);
                              nodeName = childNode.getNodeName();
                              if (nodeName.equals("value"))
                              {
                                 NodeList valueNodes = childNode.getChildNodes();
                                 if ((valueNodes != null) && valueNodes.getLength() > 0)
                                 {
                                    nodeValue = valueNodes.item(0).getNodeValue();
                                    // A non-empty Type replaces the type used for the clash check,
                                    // for object creation and for the output folder, so a file
                                    // from ANSWER can be imported under the type it names.
                                    if (nodeValue.length() > 0)
                                       objectType = nodeValue;
                                 }
                              }
                           }
                        }
                        else if (nodeValue.equals("PURPOSE"))
                        {
                           // Kept so that, after the scan, the purpose number can be checked
                           // against the configured purpose types.
                           keyPurposeNode = childNode;
                           i += 2;  // skip value node
                           if (i < childCount)
                           {
                              childNode = childList.item(i);
                              nodeName = childNode.getNodeName();
                              if (nodeName.equals("value"))
                                 valuePurposeNode = childNode;
                           }
                        }
                        else if (nodeValue.equals("TEMPLATE"))
                        {
                           i += 2;  // skip value node
                           templateName = "Answer Template";
                        }
                        else if (nodeValue.equals("PROFILES"))
                        {
                           // The value element holds profile names, which are replaced with
                           // profile UUIDs after the scan.
                           i += 2;  // skip value node
                           if (i < childCount)
                           {
                              childNode = childList.item(i);
                              nodeName = childNode.getNodeName();
                              if (nodeName.equals("value"))
                                 valueProfilesNode = childNode;
                           }
                        }
                        else if (nodeValue.equals("answer_book"))
                        {
                           // Remembered so that the answer_book pair can be removed from the
                           // response after the scan.
                           keyAnswerBookNode = childNode;
                           i += 2;  // skip value node
                           if (i < childCount)
                           {
                              childNode = childList.item(i);
                              nodeName = childNode.getNodeName();
                              if (nodeName.equals("value"))
                              {
                                 NodeList valueNodes = childNode.getChildNodes();
                                 if ((valueNodes != null) && valueNodes.getLength() > 0)
                                 {                                 
                                    nodeValue = valueNodes.item(0).getNodeValue();
                                    if (nodeValue.length() > 0)
                                    {
                                       valueAnswerBookNode = childNode;
                                    }
                                 }
                              }
                           }
                        }
                        else if (nodeValue.equals("CONTENT_ELEMENTS"))
                        {
                           // Kept so that, for files without an ID key, the content value can be
                           // wrapped in an 'en-US' map after the scan; the WIZARD value below is
                           // treated the same way.
                           keyContentNode = childNode;
                           i += 2;  // skip value node
                           if (i < childCount)
                           {
                              childNode = childList.item(i);
                              nodeName = childNode.getNodeName();
                              if (nodeName.equals("value"))
                              {
                                 NodeList valueNodes = childNode.getChildNodes();
                                 if ((valueNodes != null) && valueNodes.getLength() > 0)
                                 {                                 
                                    nodeValue = valueNodes.item(0).getNodeValue();
                                    if (nodeValue.length() > 0)
                                    {
                                       valueContentNode = childNode;
                                    }
                                 }
                              }
                           }
                        }
                        else if (nodeValue.equals("WIZARD"))
                        {
                           keyWizardNode = childNode;
                           i += 2;  // skip value node
                           if (i < childCount)
                           {
                              childNode = childList.item(i);
                              nodeName = childNode.getNodeName();
                              if (nodeName.equals("value"))
                              {
                                 NodeList valueNodes = childNode.getChildNodes();
                                 if ((valueNodes != null) && valueNodes.getLength() > 0)
                                 {                                 
                                    nodeValue = valueNodes.item(0).getNodeValue();
                                    if (nodeValue.length() > 0)
                                    {
                                       valueWizardNode = childNode;
                                    }
                                 }
                              }
                           }
                        }
                     }
                     else if (nodeValue.equals("Enabled"))
                     {
                        // When a file has its own Enabled pair, no default Enabled pair is added
                        // after the scan.
                        keyEnabledNode = childNode;
                        i += 2;  // skip value node
                        if (i < childCount)
                        {
                           childNode = childList.item(i);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                              valueEnabledNode = childNode;
                        }
                     }
                  }
               }
            }

            // Resolves the domain named in the file, possibly through dialogs. Files without a
            // usable Domain value keep domainName null and skip the domain checks.
            if (domainName != null)
            {
               domain = getDomainForImportedDomainName(pTypeName, objectName, domainName);
            }
            // A domain name with no Domain means the user picked none, and the object is skipped.
            // Otherwise domainName becomes the real domain's name, which differs from the imported
            // one when the user chose another domain.
            if (domain == null && domainName != null)
            {
               mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' " +
                                        mNegativeAction + " -- no Domain was selected");
               return objectImported;
            }
            else if (domain != null)
            {
               domainName = domain.getName();
            }

            // Objects may not target a domain whose layer is CONCEPT. The check above ensures
            // domain is non-null here whenever domainName is.
            if (domainName != null && domain.getLayer().equals("CONCEPT"))
            {
               mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' " +
                                        mNegativeAction + " -- the target Domain '" + domainName + "' is a Concept Domain");
               return objectImported;
            }

            // Every remaining step clones or edits the Name pair, so a file without a non-empty
            // Name is rejected as a whole.
            if (keyNameNode != null && valueNameNode != null)
            {
               // A default Enabled pair is built by cloning the Name pair. Its value is 'false'
               // when the file had an ID key and 'true' otherwise, its type attribute becomes
               // boolean, and the pair is appended only when the cloned value element has a type
               // attribute.
               if (keyEnabledNode == null)
               {
                  keyEnabledNode = keyNameNode.cloneNode(true);
                  NodeList keyNodes = keyEnabledNode.getChildNodes();
                  keyNodes.item(0).setNodeValue("Enabled");
                  valueEnabledNode = valueNameNode.cloneNode(true);
                  NodeList valueNodes = valueEnabledNode.getChildNodes();
                  valueNodes.item(0).setNodeValue(keyIdNode != null?"false":"true");
                  // set the type attribute for the value node to boolean
         
                  NamedNodeMap attributes = valueEnabledNode.getAttributes();
                  if (attributes != null)
                  {
                     Node typeNode = attributes.getNamedItem("type");
                     if (typeNode != null)
                     {
                        typeNode.setNodeValue("boolean");
                        rootElement.appendChild(keyEnabledNode);
                        rootElement.appendChild(valueEnabledNode);
                     }
                  }
               }

               // Every type except DOMAIN, DOMAIN_LIST and SUBJECT_MAP ends up with a Domain pair
               // holding the target domain's UUID. An existing Domain text node is overwritten;
               // otherwise a pair cloned from Name is appended.
               if (!pObjectType.equals("DOMAIN") &&
                   !pObjectType.equals("DOMAIN_LIST") &&
                   !pObjectType.equals("SUBJECT_MAP"))
               {
                  if (valueDomainNode == null)
                  {
                     keyDomainNode = keyNameNode.cloneNode(true);
                     // setNodeValue on an element has no effect under DOM, so the text child of
                     // each clone is set here.
                     keyDomainNode.getChildNodes().item(0).setNodeValue("Domain");
                     rootElement.appendChild(keyDomainNode);
                     valueDomainNode = valueNameNode.cloneNode(true);
                     valueDomainNode.getChildNodes().item(0).setNodeValue(domain.getUuid());
                     rootElement.appendChild(valueDomainNode);
                  }
                  else
                     valueDomainNode.setNodeValue(domain.getUuid());
               }
         
               // A deferred condition is dropped together with the Enabled pair, and the rule's
               // 'domain.name' is recorded for the dialog shown at the end of importRules.
               if (keyTooFewNode != null)
               {
                  // remove elements from XML document
                  rootElement.removeChild(keyTooFewNode);
                  if (valueTooFewNode != null)
                     rootElement.removeChild(valueTooFewNode);
                  if (keyEnabledNode != null)
                  {
                     rootElement.removeChild(keyEnabledNode);
                     if (valueEnabledNode != null)
                        rootElement.removeChild(valueEnabledNode);
                  }
                  // keep track of rules that are disabled due to
                  // Deferred Condition actions being found
                  if (mDeferredConditionRuleNameList == null) mDeferredConditionRuleNameList = new ArrayList();
                  mDeferredConditionRuleNameList.add(domainName + "." + objectName);
                  mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName +
                                           "' in Domain '" + domainName + "' -- Deferred Condition " +
                                           "(The number of results returned is less than #) " +
                                           "NO LONGER SUPPORTED -- Rule DISABLED!");
               }

               // Response-only steps: check the purpose, swap profile names for UUIDs, drop the
               // condition and answer_book pairs, and wrap the content and wizard values for files
               // without an ID.
               if (objectIsResponse)
               {
                  if (valuePurposeNode != null)
                  {
                     NodeList valueNodes = valuePurposeNode.getChildNodes();
                     if ((valueNodes != null) && valueNodes.getLength() > 0)
                     {                                 
                        nodeValue = valueNodes.item(0).getNodeValue();
                        if (nodeValue.length() > 0)
                        {
                           // The purpose must parse as an int that appears in
                           // AnswerPart.getPurposeTypes(); a non-number counts as not found. So
                           // both 'abc' and a '9' that is missing from the list reject the
                           // response.
                           boolean foundPurpose = false;
                           try
                           {
                              int purpose = Integer.parseInt(nodeValue);
                              int[] purposes = AnswerPart.getPurposeTypes();
                              int purposeCount = (purposes!= null)?purposes.length:0;
                              for (int iii = 0; iii < purposeCount; iii++)
                              {
                                 if (purposes[iii] == purpose)
                                    foundPurpose = true;
                              }
                           }
                           catch (NumberFormatException ex) {}
                           if (!foundPurpose)
                           {
                              mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in Domain '" +
                                                       domainName + "' " + mNegativeAction + " -- purpose '" + nodeValue +
                                                       "' not configured");
                              return false;
                           }
                        }
                     }
                  }

                  if (valueTemplateNode != null && templateName != null)
                  {
                     Template responseTemplate = (Template)DictionaryUtilities.getObjectByName("TEMPLATE", templateName);
                     if (responseTemplate == null)
                     {
                        mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in Domain '" +
                                                 domainName + "' " + mNegativeAction + " -- template '" + templateName + "' not found");
                        return false;
                     }
                     valueTemplateNode.setNodeValue(responseTemplate.getUuid());
                  }

                  if (valueProfilesNode != null)
                  {
                     NodeList valueNodes = valueProfilesNode.getChildNodes();
                     if ((valueNodes != null))
                     {                                 
                        int i = 0;
                        NodeList profileNodes;
                        Node profileNode, parentNode;
                        NamedNodeMap namedNodeMap;
                        Node nodeType;
                        String profileName;
                        Profile profile;
                        int nodeCount = valueNodes.getLength();
                        // Each child of the PROFILES value is a value element whose text is a
                        // profile name. The element's type attribute is set to string and its text
                        // becomes the profile's UUID; one unknown profile rejects the whole
                        // response.
                        for (i = 0; i < nodeCount; i++)
                        {
                           profileNodes = valueNodes.item(i).getChildNodes();
                           if (profileNodes != null)
                           {
                              childCount = profileNodes.getLength();
                              for (int ii = 0; ii < childCount; ii++)
                              {
                                 profileNode = profileNodes.item(ii);
                                 profileName = profileNode.getNodeValue();

                                 // first, set the type attribute of the node to String
                                 parentNode = profileNode.getParentNode();
                                 namedNodeMap = parentNode.getAttributes();
                                 nodeType = namedNodeMap.getNamedItem("type");
                                 nodeType.setNodeValue("string");
                  
                                 // next, replace name with uuid
                                 profile = (Profile)DictionaryUtilities.getObjectByName("PROFILE", profileName);
                                 if (profile == null)
                                 {
                                    mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in Domain '" +
                                                             domainName + "' " + mNegativeAction + " -- User Profile '" +
                                                             profileName + "' not found");
                                    return false;
                                 }
                                 else
                                    profileNode.setNodeValue(profile.getUuid());
                              }
                           }
                        }
                     }
                  }

                  if (keyConditionNode != null)
                  {
                     rootElement.removeChild(keyConditionNode);
                     if (valueConditionNode != null)
                        rootElement.removeChild(valueConditionNode);
                  }

                  if (keyAnswerBookNode != null)
                  {
                     rootElement.removeChild(keyAnswerBookNode);
                     if (valueAnswerBookNode != null)
                        rootElement.removeChild(valueAnswerBookNode);
                  }

                  // wrap the content value in an "en-US" map when the imported object has no ID
                  if (keyIdNode == null && keyContentNode != null && valueContentNode != null)
                  {
                     // 1. add a map node
                     Element newMapEle = document.createElement("value");
                     newMapEle.setAttribute("type", "map");
                        // 2. add a key node under map node with value "en-US"
                     Element englishKeyEle = document.createElement("key");
                     englishKeyEle.setAttribute("type", "string");
                     englishKeyEle.appendChild(document.createTextNode("en-US"));
                     newMapEle.appendChild(englishKeyEle);
                        // 3. move the old value node under the map node
                     rootElement.removeChild(valueContentNode);
                     newMapEle.appendChild(valueContentNode);
                        // 4. insert the map node where the old value node was
                     Node anchor = keyContentNode.getNextSibling();
                     if (anchor != null)
                        rootElement.insertBefore(newMapEle, anchor);
                     else
                        rootElement.appendChild(newMapEle);
                  }

                  // wrap the wizard value in an "en-US" map when the imported object has no ID
                  if (keyIdNode == null && keyWizardNode != null && valueWizardNode != null)
                  {
                     // 1. add a map node
                     Element newMapEle = document.createElement("value");
                     newMapEle.setAttribute("type", "map");
                        // 2. add a key node under map node with value "en-US"
                     Element englishKeyEle = document.createElement("key");
                     englishKeyEle.setAttribute("type", "string");
                     englishKeyEle.appendChild(document.createTextNode("en-US"));
                     newMapEle.appendChild(englishKeyEle);
                        // 3. move the old value node under the map node
                     rootElement.removeChild(valueWizardNode);
                     newMapEle.appendChild(valueWizardNode);
                        // 4. insert the map node where the old value node was
                     Node anchor = keyWizardNode.getNextSibling();
                     if (anchor != null)
                        rootElement.insertBefore(newMapEle, anchor);
                     else
                        rootElement.appendChild(newMapEle);
                  }
               }

               // Intents and responses lose their LANGUAGE pair before writing.
               if (objectIsIntent || objectIsResponse)
               {
                  if (keyLanguageNode != null)
                  {
                     rootElement.removeChild(keyLanguageNode);
                     if (valueLanguageNode != null)
                        rootElement.removeChild(valueLanguageNode);
                  }
               }

               if (objectIsRule)
               {
                  // For rules, relevance, recency and search_components pairs whose value text is
                  // exactly '4.9E-324' are removed. Any other text is kept, including an equal
                  // number written in a different form.
                  if (keyRelevanceNode != null && valueRelevanceNode != null)
                  {
                     NodeList valueNodes = valueRelevanceNode.getChildNodes();
                     if ((valueNodes != null) && valueNodes.getLength() > 0)
                     {                                 
                        nodeValue = valueNodes.item(0).getNodeValue();
                        if (nodeValue.length() > 0 &&
                            nodeValue.equals("4.9E-324"))
                        {

                           rootElement.removeChild(keyRelevanceNode);
                           rootElement.removeChild(valueRelevanceNode);
                        }
                     }
                  }

                  if (keyRecencyNode != null && valueRecencyNode != null)
                  {
                     NodeList valueNodes = valueRecencyNode.getChildNodes();
                     if ((valueNodes != null) && valueNodes.getLength() > 0)
                     {                                 
                        nodeValue = valueNodes.item(0).getNodeValue();
                        if (nodeValue.length() > 0 &&
                            nodeValue.equals("4.9E-324"))
                        {
                           rootElement.removeChild(keyRecencyNode);
                           rootElement.removeChild(valueRecencyNode);
                        }
                     }
                  }

                  if (keySearchCompNode != null && valueSearchCompNode != null)
                  {
                     NodeList valueNodes = valueSearchCompNode.getChildNodes();
                     if ((valueNodes != null) && valueNodes.getLength() > 0)
                     {                                 
                        nodeValue = valueNodes.item(0).getNodeValue();
                        if (nodeValue.length() > 0 &&
                            nodeValue.equals("4.9E-324"))
                        {
                           rootElement.removeChild(keySearchCompNode);
                           rootElement.removeChild(valueSearchCompNode);
                        }
                     }
                  }

                  // Suppressed-rule names are trimmed, blanks are dropped, and the set is stored
                  // under 'domain:name' for addSuppressedRules, after which the pair is removed
                  // from the file. The key uses the object name as it stands before the clash
                  // check below.
                  if (valueSuppressedNode != null)
                  {
                     NodeList valueNodes = valueSuppressedNode.getChildNodes();
                     if ((valueNodes != null))
                     {                                 
                        Set suppressedRuleNames = new HashSet();
                        int i = 0;
                        NodeList suppressedRuleNodes;
                        Node suppressedRuleNode;
                        String suppressedRuleName;
                        int nodeCount = valueNodes.getLength();
                        for (i = 0; i < nodeCount; i++)
                        {
                           suppressedRuleNodes = valueNodes.item(i).getChildNodes();
                           if (suppressedRuleNodes != null)
                           {
                              childCount = suppressedRuleNodes.getLength();
                              for (int ii = 0; ii < childCount; ii++)
                              {
                                 suppressedRuleNode = suppressedRuleNodes.item(ii);
                                 suppressedRuleName = suppressedRuleNode.getNodeValue();
                                 suppressedRuleName = suppressedRuleName.trim();
                                 
                                 if (suppressedRuleName.length() > 0)
                                    suppressedRuleNames.add(suppressedRuleName);
                              }
                           }

                        }
                        
                        if (suppressedRuleNames.size() > 0)
                        {                           
                           String fullName = domainName + ":" + objectName;
                           mSuppressedRulesMap.put(fullName, suppressedRuleNames);
                        }
                        
                        if (keySuppressedNode != null)
                        {                      
                           rootElement.removeChild(keySuppressedNode);
                           if (valueSuppressedNode != null)
                              rootElement.removeChild(valueSuppressedNode);
                        }                        
                     }
                  }
               }
         
               // When the file has no ID key, an ID pair is cloned from the Name pair. Its value
               // text gets the UUID once the clash decision is made, and the pair is appended only
               // for ADD or REPLACE.
               Node idNode;
               Node uuidNode;
               if (keyIdNode != null)
               {
                  idNode = keyIdNode;
                  uuidNode = valueIdNode;
               }
               else
               {
                  // create idNode and uuidNode by cloning nameNode and nameValueNode
                  idNode = keyNameNode.cloneNode(true);
                  uuidNode = valueNameNode.cloneNode(true);
                  NodeList idNodes = idNode.getChildNodes();
                  idNodes.item(0).setNodeValue("ID");
               }
   
               // A missing Type key only triggers this warning here, but the write step below
               // requires it, so such a file is never saved.
               if (!isTypeNodePresent)
               {
                  mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + 
                                           "' does not Have Type Node ");
               }
               
               // A file without a Date pair gets one holding the current time as formatted by
               // AttributeType.DATE; an existing Date value was blanked during the scan.
               if (keyDateNode == null)
               {
                  Element dateNode = document.createElement("key");
                  dateNode.setAttribute("type", "string");
                  dateNode.appendChild(document.createTextNode("Date"));
   
                  Element dateValueNode = document.createElement("value");
                  dateValueNode.setAttribute("type", "date");
                  DomainAttributes.LAST_MODIFIED.getType();
                  AttributeType.DATE.parseDate(new Date().toString());
                  DomainAttributes.LAST_MODIFIED.getType();
                  String formattedDate = AttributeType.DATE.formatDate(new Date());
                  dateValueNode.appendChild(document.createTextNode(formattedDate));

                  rootElement.appendChild(dateNode);
                  rootElement.appendChild(dateValueNode);
               }
   
               // A file without an Author pair gets one with the importing user's login, the same
               // value the scan writes into an existing Author value.
               if (keyAuthorNode == null)
               {
                  Element authorNode = document.createElement("key");
                  authorNode.setAttribute("type", "string");
                  authorNode.appendChild(document.createTextNode("Author"));
   
                  Element authorValueNode = document.createElement("value");
                  authorValueNode.setAttribute("type", "string");
                  IUser user = Execution.context().getUser();
                  if (user != null)
                     authorValueNode.appendChild(document.createTextNode(user.getLoginId()));
                  else
                     authorValueNode.appendChild(document.createTextNode("internal\\Administrator"));

                  rootElement.appendChild(authorNode);
                  rootElement.appendChild(authorValueNode);
               }

               // The clash check uses objectType, which for responses may come from the file's
               // Type value, and the resolved domain name.
               ActionResult actionResult = getActionForExistingObject(objectType, pTypeName, objectName, domainName);
               int actionCode;
               String newName;
               boolean renamed = false;
               actionCode = actionResult.getActionCode();
               String actionName = null, uuid = null;
               newName = actionResult.getNewName();
               // A new name equal to the current one is not treated as a rename.
               if (newName != null && !objectName.equals(newName))
               {
                  objectName = newName;
                  renamed = true;
               }

               // create new object and set uuid value
               if (actionCode == ACTION_ADD)
               {
                  // ADD creates an object in the target domain and takes its UUID for the ID
                  // value, so the file written below is stored under that object's UUID.
                  DomainDataObject newObject = dds.create(objectType, domain, objectName);
                  uuid = newObject.getUuid();
                  if (valueIdNode != null)
                     valueIdNode.setNodeValue(uuid);
                  else
                  {
                     NodeList uuidNodes = uuidNode.getChildNodes();
                     uuidNodes.item(0).setNodeValue(uuid);
                  }
                  if (keyIdNode == null)
                  {
                     rootElement.appendChild(idNode);
                     rootElement.appendChild(uuidNode);
                  }

                  if (renamed)
                  {
                     NodeList valueNodes = valueNameNode.getChildNodes();
                     if ((valueNodes != null) && valueNodes.getLength() > 0)
                        valueNodes.item(0).setNodeValue(newName);
                     valueNameNode.setNodeValue(newName);
                  }

                  actionName = "ADDED";
               }
               else if (actionCode == ACTION_REPLACE)
               {
                  // REPLACE reuses the existing object's UUID, so the file written below lands on
                  // that object's path and overwrites its file.
                  uuid = actionResult.getExistingObjUuid();
                  if (valueIdNode != null)
                     valueIdNode.setNodeValue(uuid);
                  else
                  {
                     NodeList uuidNodes = uuidNode.getChildNodes();
                     uuidNodes.item(0).setNodeValue(uuid);
                  }
                  if (keyIdNode == null)
                  {
                     rootElement.appendChild(idNode);
                     rootElement.appendChild(uuidNode);
                  }

                  if (renamed)
                  {
                     NodeList valueNodes = valueNameNode.getChildNodes();
                     if ((valueNodes != null) && valueNodes.getLength() > 0)
                        valueNodes.item(0).setNodeValue(newName);
                     valueNameNode.setNodeValue(newName);
                  }

                  actionName = "REPLACED";
               }
   
               // convert XML document to string
               String xml = XMLUtil.toString(document);
               
               // write XML file
               if (isTypeNodePresent && !mValidateOnly && uuid != null && actionName != null)
               {
                  // A file is written only when a Type pair was present, the run is not
                  // validate-only, and the clash check returned ADD or REPLACE; an ignored clash
                  // leaves uuid and actionName null.
                  File newFile;
                  boolean fileExists;
                  // get content dir
                  File typeDir = new File(dds.getBaseDir(), objectType);
                  newFile = new File(typeDir, uuid);
                  // A new type folder is created and registered with version control before any
                  // file inside it is added.
                  if (!typeDir.exists())
                  {
                     typeDir.mkdirs();
                     // add the newly created directory to Version Control
                     dds.getVersionControl().add(objectType);
                  }
                  // Recorded before writing so that only a file that did not exist before is added
                  // to version control afterwards.
                  fileExists = newFile.exists();

                  // The whole rewritten DOM is written as UTF-8 text, replacing any file already
                  // at that path.
                  OutputStreamWriter exportOut = new OutputStreamWriter(new FileOutputStream(newFile), sCharsetName);
                  exportOut.write(xml);
                  exportOut.flush();
                  exportOut.close();
                  
                  if (domainName != null)
                  {
                     mMessages.addMessageLine(pTypeName + " '" + objectName + "' WAS " + actionName + 
                                              " in Domain '" + domainName + "'");
                  }
                  else
                  {
                     mMessages.addMessageLine(pTypeName + " '" + objectName + "' WAS " + actionName);
                  }
                  
                  // add the newly copied file to Version Control
                  if (!fileExists)
                     dds.getVersionControl().add(objectType + "/" + uuid);
                  // The object is read back from the service and passed to the domain client's and
                  // fast finder's saved methods, so both are told about the newly written object.
                  DomainDataObject importedObject = dds.get(objectType, uuid);
                  if (importedObject != null)
                  {
                     dds.getDomainClient().saved(importedObject);
                     dds.getFastFinder().saved(importedObject);
                  }
      
                  objectImported = true;
               }
            }
            else
            {
               mMessages.addMessageLine("WARNING: " + pTypeName + " '" + pImportFile.getPath() + "' " +
                                        mNegativeAction + " -- no Name found");
            }
         }
         else
         {
            mMessages.addMessageLine("WARNING: " + pTypeName + " '" + pImportFile.getPath() + "' " +
                                     mNegativeAction + " -- parse of XML failed");
         }
      }
      catch (CancelImportException ex)
      {
         throw new CancelImportException("User Cancelled Import");
      }
      catch (Exception ex)
      {
         String exMessage = ex.getMessage();
         if (exMessage == null) exMessage = ex.getClass().getName() + " -- see log";
         mMessages.addMessageLine("WARNING: " + pTypeName + " '" + objectName + "' in file '" +
                                  pImportFile.getPath() + "' " + mNegativeAction + " -- exception: " +
                                  exMessage);
         ex.printStackTrace();
      }

      return objectImported;
   }

   /**
    * Finds the Domain for a domain name taken from an import file. It tries an existing domain
    * with that exact name, then an earlier pick in mDomainMapping, then, if the user confirms, a
    * new domain with layer COMPANY (not created in validate-only mode). If none results, the user
    * picks from the domain list, and the pick, or null on cancel, is stored under the imported
    * name.
    */
   private Domain getDomainForImportedDomainName(String pTypeName, String pObjectName, String pDomainName)
      throws UserDataException, Exception
   {
      Domain domain = null;

      if (pDomainName != null)
      {
         // get Domain that has same name as value imported domainName value
         domain = (Domain)DictionaryUtilities.getObjectByName("DOMAIN", pDomainName);
   
         // if we didn't find a Domain with same name as value imported domainName value,
         //    ask the user do we want to create a new one with Layer = COMPANY or select
         //    an existing one
         if (domain == null) domain = (Domain)mDomainMapping.get(pDomainName);
         if (domain == null)
         {
            String[] args = {pDomainName, pTypeName, pObjectName};
            // In validate-only mode a confirmed creation is skipped and domain stays null, so the
            // selection dialog appears next.
            if (LEKSKit.confirmed(Resources.get("IMPORT_CREATE_DOMAIN_MSG",args), Resources.get("IMPORT_CREATE_DOMAIN_TITLE")))
            {
               if (!mValidateOnly)
               {
                  domain = (Domain)ArchExecution.context().domainDataService().create("DOMAIN", null, pDomainName);
                  domain.setLayer("COMPANY");
                  domain.save();
                  mMessages.addMessageLine("Domain '" + pDomainName + "' was added");
               }
            }
         }
      }

      if (domain == null)
      {
         DomainComboBox domainComboBox = new DomainComboBox(false);
         List domainList = domainComboBox.getDomainList();
         Object[] domainArray = domainList.toArray();
         // The first domain in the list is preselected. Cancelling returns null, which the caller
         // reports as no domain selected.
         domain = (Domain)JOptionPane.showInputDialog(DictionaryManager.getInstance(),
                                                      Resources.get("IMPORT_SELECT_DOMAIN_MSG", new String[] {pTypeName, pObjectName}),
                                                      Resources.get("IMPORT_SELECT_DOMAIN_TITLE"),
                                                      JOptionPane.QUESTION_MESSAGE,null,domainArray,domainArray[0]);
         mDomainMapping.put(pDomainName, domain);
      }

      return domain;
   }      

   /**
    * Decides what to do with an object whose name may already exist in the domain. With no clash
    * the result is ADD, unless a deleted but uncommitted object has that name, which gives NONE
    * with a warning. On a clash it asks the shared dialog or applies a sticky Ignore All, Suffix
    * All or Replace All, repeating while the chosen new name is also taken; the result carries the
    * code, any new name and, for REPLACE, the existing UUID, and a cancel throws
    * CancelImportException.
    */
   private ActionResult getActionForExistingObject(String pObjectType, String pTypeName, String pObjectName, String pDomainName)
      throws CancelImportException, UserDataException
   {
      ActionResult actionResult = new ActionResult();
      DomainDataObject existingObject;
      String[] args;
      // Prefix used by every message about this clash; it names the domain when there is one.
      String msgPrefix = (pDomainName != null)? pTypeName + " '" + pObjectName + "' in Domain '" + pDomainName +
                         "' exists; import will be ":pTypeName + " '" + pObjectName + "' exists; import will be ";

      // see if object already exists
      existingObject = DictionaryUtilities.getObjectByNameAndDomain(pObjectType, pObjectName, pDomainName);
      if (existingObject != null)
      {
         boolean ignore = false;
         boolean replace = false;
         String newName = null;
         String existingUuid = existingObject.getUuid();
         // The loop repeats only when a new name was chosen and that name is taken too; the user
         // is then warned and asked again.
         do
         {
            newName = null;
            // Once any sticky answer is set, the dialog is skipped and the answer applies to this
            // clash and to later ones in the pass.
            if (!mIgnoreAllExists && !mSuffixAllExists && !mReplaceAllExists)
            {
               mObjectExistsDialog.setObjectName(pObjectName);
               mObjectExistsDialog.show();
               int action = mObjectExistsDialog.getAction();
               if (action == ObjectExistsDialog.ACTION_CANCEL_IMPORT)  // cancel
                  throw new CancelImportException("User Cancelled Import");
               else if (action == ObjectExistsDialog.ACTION_IGNORE)  // ignore
                  ignore = true;
               else if (action == ObjectExistsDialog.ACTION_IGNORE_ALL)  // ignore all
                  mIgnoreAllExists = true;
               else if (action == ObjectExistsDialog.ACTION_RENAME)  // rename
                  newName = mObjectExistsDialog.getNewName();
               else if (action == ObjectExistsDialog.ACTION_SUFFIX)  // suffix
                  newName = pObjectName + mObjectExistsDialog.getSuffix();
               else if (action == ObjectExistsDialog.ACTION_SUFFIX_ALL)  // suffix all
               {
                  mSuffixAllExists = true;
                  mSuffix = mObjectExistsDialog.getSuffix();
               }
               else if (action == ObjectExistsDialog.ACTION_REPLACE)  // replace
               {
                  // Replace takes the dialog's new name and appends the suffix when one was
                  // entered, so 'Greeting' plus '_v2' gives 'Greeting_v2'. The result is REPLACE
                  // of the existing object's UUID under that name.
                  replace = true;
                  newName = mObjectExistsDialog.getNewName();
                  if (mObjectExistsDialog.getSuffix() != null)
                  {
                     mSuffix = mObjectExistsDialog.getSuffix();
                     newName = newName + mObjectExistsDialog.getSuffix();
                  }
               }
               else if (action == ObjectExistsDialog.ACTION_REPLACE_ALL)  // replace all
               {
                  // Replace All works the same way for this object. For later clashes newName
                  // stays null, so those objects are replaced under their own names.
                  mReplaceAllExists = true;
                  newName = mObjectExistsDialog.getNewName();
                  if (mObjectExistsDialog.getSuffix() != null)
                  {
                     mSuffix = mObjectExistsDialog.getSuffix();
                     newName = newName + mObjectExistsDialog.getSuffix();
                  }
               }
            }
   
            if (ignore || mIgnoreAllExists)
               mMessages.addMessageLine(msgPrefix + "IGNORED");
            else
            {
               // Suffix All builds the name from the stored suffix, so 'Greeting' with '_imp'
               // gives 'Greeting_imp'. A replace records the existing UUID here, even when a
               // rename follows.
               if (mSuffixAllExists)
                  newName = pObjectName + mSuffix;
               else if (replace || mReplaceAllExists)
               {
                  actionResult.setActionCode(ACTION_REPLACE);
                  actionResult.setExistingObjUuid(existingUuid);
               }
            }
   
            existingObject = null;
            if (newName != null)
            {
               // A chosen new name is checked again in the same domain. If it is also taken, the
               // user is warned and Suffix All is switched off, so the next round shows the dialog
               // instead of retrying the same name.
               existingObject = DictionaryUtilities.getObjectByNameAndDomain(pObjectType, newName, pDomainName);
               if (existingObject != null)
               {
                  args = new String[] {pTypeName, pObjectName, newName};
                  JOptionPane.showMessageDialog(mObjectExistsDialog, Resources.get("IMPORT_OBJECT_EXISTS_MSG",args),
                                                Resources.get("IMPORT_OBJECT_EXISTS_TITLE", new String[] {pTypeName}),
                                                JOptionPane.WARNING_MESSAGE);
                  mSuffixAllExists = false;
               }
            }
         }
         while (existingObject != null);
         
         // With a new name the message reports a rename, and the code is REPLACE for a replace and
         // ADD otherwise. Without one, a replace keeps the code set inside the loop and an ignore
         // leaves ACTION_NONE.
         if (newName != null)
         {
            if (mReplaceAllExists || replace)
            {
               mMessages.addMessageLine(msgPrefix + "RENAMED to '" + newName + "'");
               actionResult.setActionCode(ACTION_REPLACE);
               actionResult.setNewName(newName);
            }
            else
            {
               mMessages.addMessageLine(msgPrefix + "RENAMED to '" + newName + "'");
               actionResult.setActionCode(ACTION_ADD);
               actionResult.setNewName(newName);
            }
         }
      }
      else
      {
         // An object with the same name that was deleted but not yet committed blocks the import
         // with ACTION_NONE until that deletion is committed or reverted.
         DomainDataObject deletedObject = DictionaryUtilities.getDeletedObjectByNameAndDomain(pObjectType, pObjectName, pDomainName);
         if (deletedObject != null)
         {
            mMessages.addMessageLine("WARNING: " + pTypeName + " '" + pObjectName + "' in Domain '" +
                                     pDomainName + "' " + mNegativeAction + " -- it has the same name as " +
                                     "an uncommited deleted " + pTypeName + " in the same domain (" +
                                     pDomainName + ").  The deleted " + pTypeName + " '" + pObjectName +
                                     "' must be committed or reverted before the import " +
                                     "will succeed.");
         }
         else
         {
            actionResult.setActionCode(ACTION_ADD);
         }
      }

      return actionResult;
   }

   /**
    * Imports one user account XML. It finds the login value and skips the file if a user with that
    * login exists; otherwise it writes the document to a file named after the login in the
    * internal users folder and asks the user service to read it back. If the user is found, the
    * file is deleted and the user is saved and committed through the service; true is returned
    * once this step runs, even when the read-back found nothing, and validate-only runs return
    * false.
    */
   private boolean importUser(File pImportFile)
      throws CancelImportException
   {
      boolean userImported = false;
      String loginName = "?";

      try
      {
         ArchExecution context = ArchExecution.context();
         InternalUserService ius = context.internalUserService();
         InputStreamReader inputReader = new InputStreamReader(new FileInputStream(pImportFile),sCharsetName);
         Document document = XMLUtil.readXML(inputReader);
         if (document != null)
         {
            Element rootElement = document.getDocumentElement();
            Node childNode, keyLoginNode = null, valueLoginNode = null;

            NodeList childList = rootElement.getChildNodes();
            int childCount = childList.getLength();
            String nodeName, nodeValue;
            for (int j = 0; j < childCount; j++)
            {
               childNode = childList.item(j);
               nodeName = childNode.getNodeName();
               if (nodeName.equals("key"))
               {
                  NodeList keyNodes = childNode.getChildNodes();
                  if ((keyNodes != null) && keyNodes.getLength() > 0)
                  {
                     nodeValue = keyNodes.item(0).getNodeValue();
                     if (nodeValue.equals("login"))
                     {
                        keyLoginNode = childNode;
                        // Uses the same two-position jump from key to value element as
                        // importObject.
                        j += 2;  // skip value node
                        if (j < childCount)
                        {
                           childNode = childList.item(j);
                           nodeName = childNode.getNodeName();
                           if (nodeName.equals("value"))
                           {
                              NodeList valueNodes = childNode.getChildNodes();
                              if ((valueNodes != null) && valueNodes.getLength() > 0)
                              {
                                 nodeValue = valueNodes.item(0).getNodeValue();
                                 if (nodeValue.length() > 0)
                                 {
                                    valueLoginNode = childNode;
                                    loginName = nodeValue;
                                    // Sets the message sink's token to this login while the file
                                    // is handled.
                                    mMessages.setTokenValue(loginName);
                                 }
                              }
                           }
                        }
                     }
                  }               
               }
            }
            if (keyLoginNode != null && valueLoginNode != null)
            {
               InternalUser existingUser = ius.getUser(loginName);
               if (existingUser == null)
               {
                  if (!mValidateOnly)
                  {
                     // convert XML document to string
                     String xml = XMLUtil.toString(document);
          
                     // write XML file
                     File userDir = context.getDataFile("userdata/users/_META_USER/user");
                     File newUserFile = context.getDataFile("userdata/users/_META_USER/user/" + loginName);
                     // The login comes from the import file, so the target path must resolve
                     // inside the users folder. A login such as '../x' resolves outside it, and
                     // that user is rejected with a warning before anything is written.
                     if (!isInsideDirectory(userDir, newUserFile))
                     {
                        mMessages.addMessageLine("WARNING: User '" + pImportFile.getPath() + "' " +
                                                 mNegativeAction + " -- invalid login '" + loginName + "'");
                        return userImported;
                     }
                     OutputStreamWriter exportOut = new OutputStreamWriter(new FileOutputStream(newUserFile), sCharsetName);
                     exportOut.write(xml);
                     exportOut.flush();
                     exportOut.close();

                     // The user service is asked for the login that was just written. If it finds
                     // it, the written file is deleted and the user is saved and committed through
                     // the service instead.
                     InternalUser newUser = ius.getUser(loginName);
                     if (newUser != null)
                     {
                        newUserFile.delete();

                        ius.saveUser(newUser);

                        ius.vcCommit("Added user " + loginName);
                        mMessages.addMessageLine("User '" + loginName + "' WAS ADDED");
                     }
                     else
                        mMessages.addMessageLine("User '" + loginName + "' WAS NOT ADDED");

                     userImported = true;
                  }
               }
               else
                  mMessages.addMessageLine("WARNING: User '" + pImportFile.getPath() + "' " +
                                           mNegativeAction + " -- User with login = '" + loginName + "' already exists.");
            }
            else
            {
               mMessages.addMessageLine("WARNING: User '" + pImportFile.getPath() + "' " +
                                        mNegativeAction + " -- no Login found");
            }
         }
         else
         {
            mMessages.addMessageLine("WARNING: User '" + pImportFile.getPath() + "' " +
                                     mNegativeAction + " -- parse of XML failed");
         }
      }
      catch (Exception ex)
      {
         String exMessage = ex.getMessage();
         if (exMessage == null) exMessage = ex.getClass().getName() + " -- see log";
         mMessages.addMessageLine("WARNING: User '" + loginName + "' in file '" +
                                  pImportFile.getPath() + "' " + mNegativeAction + " -- exception: " +
                                  exMessage);
         ex.printStackTrace();
      }

      return userImported;
   }   

   /**
    * True only when the file's canonical path begins with the folder's canonical path plus a
    * separator, so '..' segments are resolved before the test and the folder itself does not
    * count. With folder /data/user, login 'bob' gives /data/user/bob, which passes; '../bob' gives
    * /data/bob, which fails.
    */
   private static boolean isInsideDirectory(File pDir, File pFile) throws IOException
   {
      String dirPath = pDir.getCanonicalPath();
      String filePath = pFile.getCanonicalPath();
      return filePath.startsWith(dirPath + File.separator);
   }

   /**
    * Whole-number percentage for the last domain pass, truncated rather than rounded: 2 of 3 gives
    * 66. A pass that found no entries, or no pass at all, reports 100.
    */
   public int getPercentDomainsImported()
   {
      return mTotalDomainsToImport > 0 ? (int)((float)mImportedDomainCount / mTotalDomainsToImport * 100) : 100;
   }   

   /**
    * Same truncated ratio for domain lists: 1 of 4 gives 25, and zero entries give 100.
    */
   public int getPercentDomainListsImported()
   {
      return mTotalDomainListsToImport > 0? (int)((float)mImportedDomainListCount / mTotalDomainListsToImport * 100) : 100;
   }

   /**
    * Subject-map percentage, counting only the XML files in the folder: 3 of 7 gives 42.
    */
   public int getPercentSubjectMapsImported()
   {
      return mTotalSubjectMapsToImport > 0?(int)((float)mImportedSubjectMapCount / mTotalSubjectMapsToImport * 100) : 100;
   }   

   /**
    * Alias-list percentage, computed in float and cut to an int, so 5 of 6 gives 83.
    */
   public int getPercentAliasListsImported()
   {
      return mTotalAliasListsToImport > 0?(int)((float)mImportedAliasListCount / mTotalAliasListsToImport * 100) : 100;
   }   

   /**
    * Exception-list percentage; a folder with no XML files reports 100 instead of dividing by
    * zero.
    */
   public int getPercentExceptionListsImported()
   {
      return mTotalExceptionListsToImport > 0? (int)((float)mImportedExceptionListCount / mTotalExceptionListsToImport * 100) : 100;
   }   

   /**
    * Spell-check-list percentage, with the same zero guard and truncation as the other getters.
    */
   public int getPercentSpellCheckListsImported()
   {
      return mTotalSpellCheckListsToImport > 0? (int)((float)mImportedSpellCheckListCount / mTotalSpellCheckListsToImport * 100) : 100;
   }   

   /**
    * Intent percentage: the imported intent count divided by the number of XML files found by the
    * last intent scan.
    */
   public int getPercentIntentsImported()
   {
      return mTotalIntentsToImport > 0?(int)((float)mImportedIntentCount / mTotalIntentsToImport * 100) : 100;
   }   

   /**
    * Hierarchy percentage, for example 1 of 3 gives 33.
    */
   public int getPercentHierarchiesImported()
   {
      return mTotalHierarchiesToImport > 0?(int)((float)mImportedHierarchyCount / mTotalHierarchiesToImport * 100) : 100;
   }   

   /**
    * Template percentage, computed the same way as the other getters.
    */
   public int getPercentTemplatesImported()
   {
      return mTotalTemplatesToImport > 0 ?(int)((float)mImportedTemplateCount / mTotalTemplatesToImport * 100) : 100;
   }   

   /**
    * Response percentage, based on the XML files of the ANSWER folder.
    */
   public int getPercentResponsesImported()
   {
      return mTotalResponsesToImport > 0 ?(int)((float)mImportedResponseCount / mTotalResponsesToImport * 100) : 100;
   }   

   /**
    * Rule percentage; it counts only rule files that were written, not the suppressed-rule links
    * set afterwards.
    */
   public int getPercentRulesImported()
   {
      return mTotalRulesToImport > 0 ?(int)((float)mImportedRuleCount / mTotalRulesToImport * 100) : 100;
   }   

   /**
    * Profile percentage, for example 4 of 5 gives 80.
    */
   public int getPercentProfilesImported()
   {
      return mTotalProfilesToImport > 0 ?(int)((float)mImportedProfileCount / mTotalProfilesToImport * 100) : 100;
   }   

   /**
    * User percentage. importUser counts a user once the write and read-back step has run, even
    * when the read-back found no user.
    */
   public int getPercentUsersImported()
   {
      return mTotalUsersToImport > 0 ?(int)((float)mImportedUserCount / mTotalUsersToImport * 100) : 100;
   }   

   /**
    * Result of getActionForExistingObject. It holds an action code that starts at ACTION_NONE, so
    * an object is skipped unless a branch sets ADD or REPLACE, an optional new name chosen in the
    * clash dialog, and the UUID of the object to overwrite for REPLACE.
    */
   class ActionResult
   {
      private static final long serialVersionUID = 8100L;
      private int mActionCode = ACTION_NONE;
      private String mNewName = null;
      private String mExistingObjUuid = null;

      public int getActionCode()
      {
         return mActionCode;
      }
      
      public void setActionCode(int pActionCode)
      {
         mActionCode = pActionCode;
      }
      
      public String getNewName()
      {
         return mNewName;
      }
      
      public void setNewName(String pNewName)
      {
         mNewName = pNewName;
      }
      
      public String getExistingObjUuid()
      {
         return mExistingObjUuid;
      }
      
      public void setExistingObjUuid(String pExistingObjUuid)
      {
         mExistingObjUuid = pExistingObjUuid;
      }
   }   
}
