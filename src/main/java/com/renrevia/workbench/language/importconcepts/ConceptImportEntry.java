/*
 * Reads one row of a concept import file at a time (a concept, a synset or a cluster), checks it
 * against the ontology and against the names gathered from the whole file, and later writes it
 * through the domain data services. An interpret method fills the instance fields from the row and
 * calls the matching validate method. That method may prompt through ObjectExistsDialog or
 * SynsetExistsDialog and records ignore, replace, merge or rename choices in static sets and maps.
 * Those static collections and the lookup caches are shared by every instance for one import run,
 * so resetOptions must run before a run starts. The setters for the in-file name sets must be
 * called before the first lookup. A later call with pAddStep true makes renameConcept apply the
 * recorded renames, and the add methods then create, update, merge or replace objects.
 */
package com.renrevia.workbench.language.importconcepts;

import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.find.AndFindExpression;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CancelImportException;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.ontology.ConceptFrame;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.util.BufferedMessages;
import com.renrevia.workbench.util.StringKit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Holds the values of the current row in instance fields, which are overwritten by each interpret
 * call. The static fields carry decisions and cached lookups from row to row and from instance to
 * instance.
 */
public class ConceptImportEntry {
   /**
    * Built lazily by validSynsetLanguage from the language combo box names. resetOptions does not
    * clear it, so it stays in place for as long as the class is loaded.
    */
   private static Set sLanguageNameSet = null;
   /**
    * The ignore, merge, rename and replace collections are filled by the validate methods when a
    * conflict is resolved, keyed by the imported name. They are read later by the other validate
    * methods and by the add methods.
    */
   private static Set sIgnoreClustersSet = new HashSet();
   private static Set sMergeClustersSet = new HashSet();
   private static Map sRenameClustersMap = new HashMap();
   private static Set sReplaceClustersSet = new HashSet();
   private static Set sIgnoreConceptsSet = new HashSet();
   private static Set sMergeConceptsSet = new HashSet();
   private static Map sRenameConceptsMap = new HashMap();
   private static Set sReplaceConceptsSet = new HashSet();
   private static Set sIgnoreSynsetsSet = new HashSet();
   private static Set sMergeSynsetsSet = new HashSet();
   private static Set sReplaceSynsetsSet = new HashSet();
   /**
    * Cluster and concept caches keyed by plain name; the sDomain... maps use keys of the form
    * "name:domain", for example "Car:Auto". Misses are not stored, so a missing name is looked up
    * again on every call.
    */
   private static Map sClusterMap = new HashMap();
   /**
    * Filled by the getDeleted... lookups, keyed by name. A null result is stored too, but it reads
    * back as null, so the service is queried again on the next call.
    */
   private static Map sDeletedClusterMap = new HashMap();
   private static Map sDomainClusterMap = new HashMap();
   private static Map sConceptMap = new HashMap();
   private static Map sDeletedConceptMap = new HashMap();
   private static Map sDomainConceptMap = new HashMap();
   private static Map sDomainSynsetMap = new HashMap();
   private static Map sDomainMap = new HashMap();
   /**
    * The ...All flags, once set by a dialog answer or by setObjExistsAction, suppress the prompt
    * for every later object of that kind until resetOptions clears them.
    */
   private static boolean sIgnoreAllClusters;
   private static boolean sSuffixAllClusters;
   private static boolean sReplaceAllClusters;
   private static boolean sMergeAllClusters;
   private static boolean sIgnoreAllConcepts;
   private static boolean sSuffixAllConcepts;
   private static boolean sReplaceAllConcepts;
   private static boolean sMergeAllConcepts;
   private static boolean sIgnoreAllSynsets;
   private static boolean sReplaceAllSynsets;
   private static boolean sMergeAllSynsets;
   /**
    * Only changes the wording of the message written when an existing concept or cluster is
    * ignored.
    */
   private static boolean sValidateOnly;
   /**
    * A single suffix shared by concept and cluster renaming; whichever suffix-all choice was made
    * last sets it.
    */
   private static String sSuffix;
   /**
    * Maps a concept's new name to the name shown in concept validation messages; unmapped names
    * are shown as they are.
    */
   private static Map sMldToSldNameMap = new HashMap();
   /**
    * Status codes returned by the interpret methods; IGNORE means the row is valid but must not be
    * added.
    */
   public static final int VALID = 0;
   public static final int INVALID = 1;
   public static final int IGNORE = 2;
   /**
    * addConceptToOntology compares the import flag column against these same literal strings.
    */
   public static final String FLAG_INDEXED = "indexed";
   public static final String FLAG_OPENCLASS = "openclass";
   public static final String FLAG_SUBSUMING = "subsuming";
   /**
    * Results of validateDomain; an empty or unknown domain name both give DOMAIN_NOT_FOUND.
    */
   private static final int VALID_DOMAIN = 0;
   private static final int DOMAIN_NOT_FOUND = 1;
   private static final int DOMAIN_NOT_CONCEPT_DOMAIN = 2;


   /**
    * Assigns new collections rather than clearing the old ones, so a map handed out earlier (for
    * example by getRenamedConcepts) keeps its old contents. sLanguageNameSet and sValidateOnly
    * keep their values, and setMldToSldNameMap must be called after this, because the name map is
    * replaced here with an empty one.
    */
   static void resetOptions() {
      sIgnoreAllClusters = false;
      sSuffixAllClusters = false;
      sReplaceAllClusters = false;
      sMergeAllClusters = false;
      sIgnoreAllConcepts = false;
      sSuffixAllConcepts = false;
      sReplaceAllConcepts = false;
      sMergeAllConcepts = false;
      sIgnoreAllSynsets = false;
      sReplaceAllSynsets = false;
      sMergeAllSynsets = false;
      sSuffix = null;
      sIgnoreClustersSet = new HashSet();
      sMergeClustersSet = new HashSet();
      sRenameClustersMap = new HashMap();
      sReplaceClustersSet = new HashSet();
      sIgnoreConceptsSet = new HashSet();
      sMergeConceptsSet = new HashSet();
      sRenameConceptsMap = new HashMap();
      sReplaceConceptsSet = new HashSet();
      sIgnoreSynsetsSet = new HashSet();
      sMergeSynsetsSet = new HashSet();
      sReplaceSynsetsSet = new HashSet();
      sClusterMap = new HashMap();
      sDeletedClusterMap = new HashMap();
      sDomainClusterMap = new HashMap();
      sConceptMap = new HashMap();
      sDeletedConceptMap = new HashMap();
      sDomainConceptMap = new HashMap();
      sDomainSynsetMap = new HashMap();
      sDomainMap = new HashMap();
      sMldToSldNameMap = new HashMap();
      // a batch import without a display never shows the dialog (its choices come from the options)
      if (!java.awt.GraphicsEnvironment.isHeadless()) (ObjectExistsDialog.getInstance()).reset();
   }

   /**
    * Checks the name cache first, then asks DictionaryUtilities. A hit is stored under both the
    * plain name and "name:domain", so a later getConceptByNameAndDomain-style lookup can also find
    * it. Lookup errors go to Kit.handleProgramException, and the method returns whatever was found
    * before the error.
    */
   static ClusterData getClusterByName(String pClusterName) {
      ClusterData cluster = (ClusterData)sClusterMap.get(pClusterName);
      if(cluster == null) {
         try {
            cluster = (ClusterData)DictionaryUtilities.getObjectByName("CLUSTER", pClusterName);
            if(cluster != null) {
               sClusterMap.put(pClusterName, cluster);
               sDomainClusterMap.put(pClusterName + ':' + cluster.getDomain().getName(), cluster);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return cluster;
   }

   /**
    * Searches the ontology service's deleted clusters for an exact name match and returns the
    * first one found, or null. validateCluster uses it to reject a new cluster whose name collides
    * with a deletion that has not yet been committed or reverted.
    */
   static ClusterData getDeletedClusterByName(String pClusterName) {
      ClusterData cluster = (ClusterData)sDeletedClusterMap.get(pClusterName);
      if(cluster == null) {
         try {
            DomainDataService dds = Execution.context().ontologyDomainDataService();
            FindExpression nameEqualsExp = FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, pClusterName);
            List deletedList = dds.findDeleted("CLUSTER", nameEqualsExp, true);
            if(deletedList != null && deletedList.size() > 0) {
               cluster = (ClusterData)deletedList.get(0);
            }

            sDeletedClusterMap.put(pClusterName, cluster);
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return cluster;
   }

   /**
    * Same caching scheme as getClusterByName, applied to concepts.
    */
   static ConceptData getConceptByName(String pConceptName) {
      ConceptData concept = (ConceptData)sConceptMap.get(pConceptName);
      if(concept == null) {
         try {
            concept = (ConceptData)DictionaryUtilities.getObjectByName("CONCEPT", pConceptName);
            if(concept != null) {
               sConceptMap.put(pConceptName, concept);
               sDomainConceptMap.put(pConceptName + ':' + concept.getDomain().getName(), concept);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return concept;
   }

   /**
    * Deleted-concept counterpart of getDeletedClusterByName, used by validateConcept to reject
    * names held by an uncommitted deletion.
    */
   static ConceptData getDeletedConceptByName(String pConceptName) {
      ConceptData concept = (ConceptData)sDeletedConceptMap.get(pConceptName);
      if(concept == null) {
         try {
            DomainDataService dds = Execution.context().ontologyDomainDataService();
            FindExpression nameEqualsExp = FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, pConceptName);
            List deletedList = dds.findDeleted("CONCEPT", nameEqualsExp, true);
            if(deletedList != null && deletedList.size() > 0) {
               concept = (ConceptData)deletedList.get(0);
            }

            sDeletedConceptMap.put(pConceptName, concept);
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return concept;
   }

   /**
    * Cached under "name:domain", so the same concept name in two domains gives two separate
    * entries, for example "Car:Auto" and "Car:Retail".
    */
   static ConceptData getConceptByNameAndDomain(String pConceptName, String pDomainName) {
      String fullConceptName = pConceptName + ':' + pDomainName;
      ConceptData concept = (ConceptData)sDomainConceptMap.get(fullConceptName);
      if(concept == null) {
         try {
            concept = (ConceptData)DictionaryUtilities.getObjectByNameAndDomain("CONCEPT", pConceptName, pDomainName);
            if(concept != null) {
               sDomainConceptMap.put(fullConceptName, concept);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return concept;
   }

   /**
    * The domain passed here is a synset domain. validateSynset builds it as the concept's domain
    * plus "." plus the language, for example "Auto.English", and the cache key then becomes
    * "Car:Auto.English".
    */
   static SynsetData getSynsetByNameAndDomain(String pSynsetName, String pDomainName) {
      String fullSynsetName = pSynsetName + ':' + pDomainName;
      SynsetData synset = (SynsetData)sDomainSynsetMap.get(fullSynsetName);
      if(synset == null) {
         try {
            synset = (SynsetData)DictionaryUtilities.getObjectByNameAndDomain("SYNSET", pSynsetName, pDomainName);
            if(synset != null) {
               sDomainSynsetMap.put(fullSynsetName, synset);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return synset;
   }

   /**
    * Domains are cached by name only. The add methods put newly created domains into the same map,
    * so later rows find them.
    */
   static Domain getDomainByName(String pDomainName) {
      Domain domain = (Domain)sDomainMap.get(pDomainName);
      if(domain == null) {
         try {
            domain = (Domain)DictionaryUtilities.getObjectByName("DOMAIN", pDomainName);
            if(domain != null) {
               sDomainMap.put(pDomainName, domain);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return domain;
   }

   /**
    * Null and empty names fail before OntologyKit is consulted, which keeps the empty string away
    * from the name check.
    */
   public static boolean validName(String pName) {
      return pName == null || pName.length() <= 0?false:OntologyKit.isConceptNameValid(pName);
   }

   /**
    * The comparison is case-sensitive. interpretConceptValues lowercases the column and turns a
    * blank value into "any" before this check runs.
    */
   public static boolean validPOS(String pPOS) {
      return pPOS.equals("noun") || pPOS.equals("verb") || pPOS.equals("adj") || pPOS.equals("adv") || pPOS.equals("any");
   }

   /**
    * A domain counts only when it exists and its layer is exactly "CONCEPT". Concept rows and
    * cluster rows both go through this check.
    */
   public static int validateDomain(String pDomainName) {
      int domainStatus = DOMAIN_NOT_FOUND;
      if(pDomainName != null && pDomainName.length() > 0) {
         Domain domain = getDomainByName(pDomainName);
         if(domain != null) {
            if(domain.getLayer().equals("CONCEPT")) {
               domainStatus = VALID_DOMAIN;
            } else {
               domainStatus = DOMAIN_NOT_CONCEPT_DOMAIN;
            }
         }
      }

      return domainStatus;
   }

   /**
    * The combo box set is copied into a TreeSet once. Its " Default" entry is removed and "Any" is
    * added, so "Any" is accepted even though it is not a real language. Null and empty names are
    * rejected.
    */
   public static boolean validSynsetLanguage(String pLanguageName) {
      boolean validLanguage = false;
      if(pLanguageName != null && pLanguageName.length() > 0) {
         if(sLanguageNameSet == null) {
            sLanguageNameSet = new TreeSet(LanguageComboBox.getLangNameSet());
            sLanguageNameSet.remove(" Default");
            sLanguageNameSet.add("Any");
         }

         if(pLanguageName.equals("Any") || sLanguageNameSet.contains(pLanguageName)) {
            validLanguage = true;
         }
      }

      return validLanguage;
   }

   /**
    * Accepts only the three score levels. For example, the level "INDUSTRY" becomes 100 and
    * passes, while a numeric column of "500" is parsed but then rejected here.
    */
   public static boolean validScore(int pScore) {
      return pScore == 10 || pScore == 100 || pScore == 1000;
   }

   /**
    * Null means the column was blank and the enabled state is left alone. Otherwise the value must
    * be "true" or "false" in any case.
    */
   public static boolean validEnabled(String pEnabled) {
      return pEnabled == null || pEnabled.equalsIgnoreCase("true") || pEnabled.equalsIgnoreCase("false");
   }

   // Turns "a.b:c" into "a.b.c" when a colon follows a dot.
   protected static String normalizeName(String pName) {
      if(pName != null) {
         int dotIndex = pName.indexOf(46);
         int colonIndex = pName.indexOf(58);
         // The dot must come after index 0 and before the colon. When it does, every colon in the
         // name is replaced: "a.b:c:d" becomes "a.b.c.d", while "x:y" is unchanged because it has
         // no dot.
         if(dotIndex > 0 && colonIndex > dotIndex) {
            pName = pName.replace(':', '.');
         }
      }

      return pName;
   }

   /**
    * A single "all" answer applies to concepts, clusters and synsets together. Any other action
    * value leaves the flags as they are.
    */
   protected static void setObjExistsAction(int pObjExistsAction) {
      if(pObjExistsAction == ObjectExistsDialog.ACTION_MERGE_ALL) {
         sMergeAllConcepts = true;
         sMergeAllClusters = true;
         sMergeAllSynsets = true;
      } else if(pObjExistsAction == ObjectExistsDialog.ACTION_REPLACE_ALL) {
         sReplaceAllConcepts = true;
         sReplaceAllClusters = true;
         sReplaceAllSynsets = true;
      } else if(pObjExistsAction == ObjectExistsDialog.ACTION_IGNORE_ALL) {
         sIgnoreAllConcepts = true;
         sIgnoreAllClusters = true;
         sIgnoreAllSynsets = true;
      }

   }

   protected static void setValidateOnly(boolean pValidateOnly) {
      sValidateOnly = pValidateOnly;
   }

   /**
    * The login is captured when the entry is created. Saved objects get this user and the current
    * time as author and date; the author and date columns read from the file are not written by
    * the add methods here.
    */
   private String mUserName= Kit.getUser().getLoginId();
   /**
    * mName is the name as read from the row; mNewName is that name after any recorded rename has
    * been applied.
    */
   private String mName;
   private String mNewName;
   private String mPOS;
   private Set mSynonyms;
   private Set mClustermates;
   private Set mTypeOfParents;
   private Set mPartOfParents;
   private Set mFlags;
   private int mScore;
   private String mDomainName;
   private String mLanguage;
   private String mMeaning;
   private String mNotes;
   private String mAuthor;
   private String mDate;
   private String mEnabled;
   private String mIML;
   private String mPreferred;
   private String mPreferredAbbrev;
   /**
    * Names collected from the whole file. The domain concept set holds "name:domain" keys, the
    * concept set holds plain names, and the synset set holds concept names with the language part
    * removed. Cluster entries are cut at their first colon.
    */
   private Set mDomainConceptsInFile;
   private Set mConceptsInFile;
   private Set mSynsetsInFile;
   private Set mClustersInFile;
   /**
    * Each of these maps is filled once per instance by a single batch query. The in-file sets must
    * therefore be set before the first lookup, because later changes to them are not picked up.
    */
   private Map mExistingConceptsMap;
   private Map mExistingClustersMap;
   private Map mExistingSynsetsDomainMap;
   /**
    * Names that failed the most recent allConceptsExist call, or null when none failed. It is
    * reset on every call, so a message shows only the names from its own check.
    */
   private List mBadValues;
   /**
    * Collects every missing parent or clustermate across all the rows this instance handles; it is
    * a TreeSet, so the names come back sorted.
    */
   private Set mMissingConcepts;
   /**
    * When true, a name defined elsewhere in the import file counts as existing even before it is
    * in the ontology.
    */
   private boolean mInFileOK;
   /**
    * Set from the interpret arguments. Only when it is true do renameConcept and renameCluster
    * substitute the recorded new names.
    */
   private boolean mAddStep;
   private BufferedMessages mMessages;

   /**
    * pMessages may be null, in which case addMessage prints to standard output. The per-row
    * collections are created once here and cleared for each row by setDefaultValues.
    */
   public ConceptImportEntry(BufferedMessages pMessages) {
      this.mSynonyms = new HashSet();
      this.mClustermates = new HashSet();
      this.mTypeOfParents = new HashSet();
      this.mPartOfParents = new HashSet();
      this.mFlags = new HashSet();
      this.mMissingConcepts = new TreeSet();
      this.mInFileOK = false;
      this.mAddStep = false;
      this.mMessages = pMessages;
   }

   public void setConceptsInFile(Set pConceptsInFile) {
      this.mConceptsInFile = pConceptsInFile;
   }

   public void setDomainConceptsInFile(Set pDomainConceptsInFile) {
      this.mDomainConceptsInFile = pDomainConceptsInFile;
   }

   /**
    * Keeps only the part before the last colon, so "Car:English" is stored as "Car". Entries with
    * no colon, or with a colon at index 0, are dropped. A null or empty input leaves the field
    * null, which makes validSynonyms fail and turns off the batch synset lookup.
    */
   public void setSynsetsInFile(Set pSynsetsInFile) {
      this.mSynsetsInFile = null;
      if(pSynsetsInFile != null && pSynsetsInFile.size() > 0) {
         this.mSynsetsInFile = new HashSet();
         Iterator i = pSynsetsInFile.iterator();

         while(i.hasNext()) {
            String synsetName = (String)i.next();
            int colonIndex = synsetName.lastIndexOf(58);
            if(colonIndex > 0) {
               this.mSynsetsInFile.add(synsetName.substring(0, colonIndex));
            }
         }
      }

   }

   public void setClustersInFile(Set pClustersInFile) {
      this.mClustersInFile = pClustersInFile;
   }

   /**
    * Clears the values shared by all three row kinds. Fields such as mDomainName, mLanguage and
    * mIML are overwritten by the interpret method that uses them.
    */
   private void setDefaultValues() {
      this.mName = null;
      this.mNewName = null;
      this.mPOS = "any";
      this.mScore = 1000;
      this.mMeaning = null;
      this.mNotes = null;
      this.mEnabled = null;
      this.mAuthor = null;
      this.mDate = null;
      this.mSynonyms.clear();
      this.mClustermates.clear();
      this.mTypeOfParents.clear();
      this.mPartOfParents.clear();
      this.mFlags.clear();
   }

   /**
    * On the first call, one IS_ONE_OF query fetches every concept named in the file's concept and
    * synset rows, and copies of the results are stored. Names outside those rows are never found
    * here, so conceptExists also falls back to getConceptByName. Each hit is also stored in the
    * static caches.
    */
   private ConceptData getExistingConceptByName(String pConceptName) {
      ConceptData concept = null;
      if(pConceptName != null) {
         try {
            if(this.mExistingConceptsMap == null) {
               this.mExistingConceptsMap = new HashMap();
               Set importConceptNameSet = new HashSet();
               if(this.mConceptsInFile != null) {
                  importConceptNameSet.addAll(this.mConceptsInFile);
               }

               if(this.mSynsetsInFile != null) {
                  importConceptNameSet.addAll(this.mSynsetsInFile);
               }

               FindExpression findExpression = FindFactory.atom(DomainAttributes.NAME, Operator.IS_ONE_OF, importConceptNameSet);

               DomainDataService dds= Execution.context().ontologyDomainDataService();

               Iterator di = dds.find("CONCEPT", findExpression, true);
               if(di != null) {
                  while(di.hasNext()) {
                     DomainDataObject dataObject = (DomainDataObject)di.next();
                     String name = dataObject.getName();
                     this.mExistingConceptsMap.put(name, dataObject.copy());
                  }
               }
            }

            concept = (ConceptData)this.mExistingConceptsMap.get(pConceptName);
            if(concept != null) {
               sConceptMap.put(pConceptName, concept);
               sDomainConceptMap.put(pConceptName + ':' + concept.getDomain().getName(), concept);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return concept;
   }

   /**
    * Loads every cluster named in the file with one query on the first call. The name is taken as
    * the part of each in-file entry before its first colon, and the hits go into the static
    * cluster caches.
    */
   private ClusterData getExistingClusterByName(String pClusterName) {
      ClusterData cluster = null;
      if(pClusterName != null) {
         try {
            if(this.mExistingClustersMap == null) {
               this.mExistingClustersMap = new HashMap();
               Set importClusterNameSet = new HashSet();
               if(this.mClustersInFile != null) {
                  Iterator i = this.mClustersInFile.iterator();

                  while(i.hasNext()) {
                     String fullSynsetName = (String)i.next();
                     int colonIndex = fullSynsetName.indexOf(':');
                     String clusterName = fullSynsetName.substring(0, colonIndex);
                     importClusterNameSet.add(clusterName);
                  }
               }

               FindExpression findExpression = FindFactory.atom(DomainAttributes.NAME, Operator.IS_ONE_OF, importClusterNameSet);
               DomainDataService dds= Execution.context().ontologyDomainDataService();

               Iterator di = dds.find("CLUSTER", findExpression, true);
               if(di != null) {
                  while(di.hasNext()) {
                     DomainDataObject dataObject = (DomainDataObject)di.next();
                     String name = dataObject.getName();
                     this.mExistingClustersMap.put(name, dataObject.copy());
                  }
               }
            }

            cluster = (ClusterData)this.mExistingClustersMap.get(pClusterName);
            if(cluster != null) {
               sClusterMap.put(pClusterName, cluster);
               sDomainClusterMap.put(pClusterName + ':' + cluster.getDomain().getName(), cluster);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return cluster;
   }

   /**
    * Holds one map of synsets per synset domain, each filled by a single query that matches both
    * that domain and the synset names from the file. When no synset names were supplied, nothing
    * is loaded and the result is always null.
    */
   private SynsetData getExistingSynsetByNameAndDomain(String pSynsetName, Domain pDomain) {
      SynsetData synset = null;
      if(pSynsetName != null && pDomain != null) {
         try {
            if(this.mExistingSynsetsDomainMap == null && this.mSynsetsInFile != null) {
               this.mExistingSynsetsDomainMap = new HashMap();
            }

            if(this.mExistingSynsetsDomainMap != null) {
               String domainName = pDomain.getName();
               Map domainExistingSynsetsMap = (Map)this.mExistingSynsetsDomainMap.get(domainName);
               if(domainExistingSynsetsMap == null) {
                  domainExistingSynsetsMap = new HashMap();
                  List expressionList = new ArrayList();
                  expressionList.add(FindFactory.atom(DomainAttributes.DOMAIN, Operator.EQUALS, pDomain));
                  expressionList.add(FindFactory.atom(DomainAttributes.NAME, Operator.IS_ONE_OF, this.mSynsetsInFile));
                  AndFindExpression andExpression = new AndFindExpression(expressionList);
                  DomainDataService dds= Execution.context().ontologyDomainDataService();

                  Iterator di = dds.find("SYNSET", andExpression, true);
                  if(di != null) {
                     while(di.hasNext()) {
                        DomainDataObject dataObject = (DomainDataObject)di.next();
                        String name = dataObject.getName();
                        domainExistingSynsetsMap.put(name, dataObject.copy());
                     }
                  }

                  this.mExistingSynsetsDomainMap.put(domainName, domainExistingSynsetsMap);
               }

               synset = (SynsetData)domainExistingSynsetsMap.get(pSynsetName);
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return synset;
   }

   /**
    * Runs every field check and writes a message for each failure when pErrorMessages is set; any
    * failure makes the status INVALID. Only a valid concept that already exists and has no earlier
    * replace or merge decision goes on to conflict resolution. That step may prompt the user, set
    * sticky "all" flags, or record an ignore, replace, merge or rename decision.
    */
   private int validateConcept(boolean pErrorMessages) throws RenreviaException {
      int status = VALID;
      // Messages show the mapped display name when sMldToSldNameMap has one for the new name, and
      // the new name itself otherwise.
      String threePartName = sMldToSldNameMap.get(this.mNewName) != null?(String)sMldToSldNameMap.get(this.mNewName):this.mNewName;
      String errMsgHdr = "ERROR: Concept \'" + threePartName + "\' ";
      String warnMsgHdr = "WARNING: Concept \'" + threePartName + "\' ";
      ConceptData concept = null;
      if(!validName(this.mNewName)) {
         status = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "has an invalid name.");
         }
      }

      int domainStatus = validateDomain(this.mDomainName);
      if(domainStatus != VALID_DOMAIN) {
         status = INVALID;
         if(pErrorMessages) {
            if(domainStatus == DOMAIN_NOT_FOUND) {
               this.addMessage(errMsgHdr + "has domain \'" + this.mDomainName + "\' that is not defined.");
            } else if(domainStatus == DOMAIN_NOT_CONCEPT_DOMAIN) {
               this.addMessage(errMsgHdr + "has domain \'" + this.mDomainName + "\' that is not a concept domain.");
            } else {
               this.addMessage(errMsgHdr + "has domain \'" + this.mDomainName + "\' that is invalid.");
            }
         }
      } else {
         // An existing concept in another domain only triggers a warning. On add,
         // addConceptToOntology moves the concept into the imported domain unless it is being
         // merged.
         concept = this.getExistingConceptByName(this.mNewName);
         if(concept != null) {
            String oldDomainName = concept.getDomain().getName();
            if(!this.mDomainName.equals(oldDomainName) && pErrorMessages) {
               this.addMessage(warnMsgHdr + "has domain \'" + this.mDomainName + "\' that is different from existing concept\'s domain \'" + oldDomainName + "\'.");
            }
         } else if(getDeletedConceptByName(this.mNewName) != null) {
            status = INVALID;
            if(pErrorMessages) {
               this.addMessage(errMsgHdr + "has the same name as an uncommited deleted concept.  The deleted concept must be committed or reverted.");
            }
         }
      }

      if(!validPOS(this.mPOS)) {
         status = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "has invalid part of speech, " + this.mPOS + ".");
         }
      }

      if(!validScore(this.mScore)) {
         status = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "has an invalid score, " + this.mScore + ".");
         }
      }

      if(!validEnabled(this.mEnabled)) {
         status = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "has an invalid enabled value, " + this.mEnabled + ".");
         }
      }

      // Checks the name as read rather than the renamed one, because mSynsetsInFile holds the
      // names as they appear in the file.
      if(!validSynonyms(this.mName, this.mDomainName)) {
         status = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "is missing synonyms, or synonyms aren't valid.");
         }
      }

      // The typeOf and partOf checks each reset mBadValues, so each message lists only that
      // check's missing names.
      if(!validParents(this.mTypeOfParents)) {
         status = INVALID;
         if(pErrorMessages && this.mBadValues != null) {
            this.addMessage(errMsgHdr + "-- the following typeOf parents don't exist in the ontology or in the Import File: " + this.mBadValues + '.');
         }
      }

      if(!validParents(this.mPartOfParents)) {
         status = INVALID;
         if(pErrorMessages && this.mBadValues != null) {
            this.addMessage(errMsgHdr + "-- the following partOf parents don't exist in the ontology or in the Import File: " + this.mBadValues + '.');
         }
      }

      if(status == INVALID) {
         if(pErrorMessages) {
            this.addMessage("Concept \'" + threePartName + "\' is invalid and WILL NOT BE ADDED!\n");
         }
      } else if(concept != null && !sReplaceConceptsSet.contains(this.mNewName) && !sMergeConceptsSet.contains(this.mNewName)) {
         ObjectExistsDialog optionsDialog = null;
         boolean merge = false;
         boolean ignore = false;
         boolean replace = false;
         String msgPrefix = "Concept \'" + this.mNewName + "\' exists; the imported concept ";

         String newName;
         // The loop repeats only when the chosen new name also exists. The concept is set back to
         // null at the start of each pass, so ignore, replace and merge end the loop after a
         // single pass.
         do {
            concept = null;
            newName = null;
            int action;
            // With an "all" flag set, action stays -1 and no dialog is shown; the flag checks
            // below then decide the outcome.
            if(sIgnoreAllConcepts || sSuffixAllConcepts || sReplaceAllConcepts || sMergeAllConcepts) {
               action = -1;
            } else {
               if(optionsDialog == null) {
                  optionsDialog = ObjectExistsDialog.getInstance();
               }

               optionsDialog.setConceptName(this.mName);
               optionsDialog.show();
               action = optionsDialog.getAction();
            }

            if(action == ObjectExistsDialog.ACTION_CANCEL_IMPORT) {
               // Cancelling ends the whole import by throwing out of the interpret call.
               throw new CancelImportException("User Cancelled Import");
            }

            if(action == ObjectExistsDialog.ACTION_IGNORE) {
               ignore = true;
            } else if(action == ObjectExistsDialog.ACTION_IGNORE_ALL) {
               sIgnoreAllConcepts = true;
            } else if(action == ObjectExistsDialog.ACTION_RENAME) {
               newName = optionsDialog.getNewName();
            } else if(action == ObjectExistsDialog.ACTION_SUFFIX) {
               newName = this.mName + optionsDialog.getSuffix();
            } else if(action == ObjectExistsDialog.ACTION_SUFFIX_ALL) {
               sSuffixAllConcepts = true;
               sSuffix = optionsDialog.getSuffix();
            } else if(action == ObjectExistsDialog.ACTION_REPLACE) {
               replace = true;
            } else if(action == ObjectExistsDialog.ACTION_REPLACE_ALL) {
               sReplaceAllConcepts = true;
            } else if(action == ObjectExistsDialog.ACTION_MERGE) {
               merge = true;
            } else if(action == ObjectExistsDialog.ACTION_MERGE_ALL) {
               sMergeAllConcepts = true;
            }

            if(ignore || sIgnoreAllConcepts) {
               if(sValidateOnly) {
                  this.addMessage(msgPrefix + "may replace the existing concept, be merged with it, be ignored, or be renamed\n");
               } else {
                  this.addMessage(msgPrefix + "will be IGNORED\n");
               }

               sIgnoreConceptsSet.add(this.mName);
               status = IGNORE;
            } else if(sSuffixAllConcepts) {
               newName = this.mName + sSuffix;
            } else if(replace || sReplaceAllConcepts) {
               this.addMessage(msgPrefix + "will REPLACE the existing one\n");
               sReplaceConceptsSet.add(this.mName);
            } else if(merge || sMergeAllConcepts) {
               this.addMessage(msgPrefix + "will be MERGED into the existing one\n");
               sMergeConceptsSet.add(this.mName);
            }

            // If the new name is also taken, the user is warned. Suffix-all is switched off so
            // that the next pass shows the dialog instead of producing the same taken name again.
            if(newName != null) {
               concept = getConceptByName(newName);
               if(concept != null) {
                  JOptionPane.showMessageDialog(optionsDialog, Resources.get("IMPORT_CONCEPT_EXISTS_MSG", new String[]{this.mName, newName}), Resources.get("IMPORT_CONCEPT_EXISTS_TITLE"), JOptionPane.WARNING_MESSAGE);
                  sSuffixAllConcepts = false;
               }
            }
         } while(concept != null);

         // The rename is recorded under the original name. renameConcept uses it during the add
         // step, and validateSynset uses it to redirect synset rows.
         if(newName != null) {
            sRenameConceptsMap.put(this.mName, newName);
            this.addMessage(msgPrefix + "will be RENAMED to \'" + newName + "\'\n");
         }
      }

      return status;
   }

   /**
    * Returns the live static map. After resetOptions it no longer reflects the current run,
    * because that map has been replaced.
    */
   public Map getRenamedConcepts() {
      return sRenameConceptsMap;
   }

   /**
    * Checks a synset row against its concept. A concept that was ignored makes the synset IGNORE,
    * and a renamed concept redirects mName to the new name. An existing synset in the concept's
    * synset domain is resolved through SynsetExistsDialog, which offers no rename, so no loop is
    * needed.
    */
   private int validateSynset(boolean pErrorMessages) throws RenreviaException {
      int synsetStatus = VALID;
      String fullName = this.mName + ':' + this.mLanguage;
      String errMsgHdr = "ERROR: Synset \'" + fullName + "\' ";
      if(!validName(this.mName)) {
         synsetStatus = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "is missing a concept name.");
         }
      }

      // This return comes before the language and content checks, so an ignored concept's synsets
      // produce no further messages.
      if(sIgnoreConceptsSet.contains(this.mName)) {
         return IGNORE;
      } else {
         String newName = (String)sRenameConceptsMap.get(this.mName);
         if(newName != null) {
            this.mName = newName;
         } else if(!this.conceptExists(this.mName)) {
            synsetStatus = INVALID;
            if(pErrorMessages) {
               this.addMessage(errMsgHdr + "-- concept \'" + this.mName + "\' not found.");
            }
         }

         if(!validSynsetLanguage(this.mLanguage)) {
            synsetStatus = INVALID;
            if(pErrorMessages) {
               this.addMessage(errMsgHdr + "has a language \'" + this.mLanguage + "\' that is not in the configured set.");
            }
         }

         if(!validEnabled(this.mEnabled)) {
            synsetStatus = INVALID;
            if(pErrorMessages) {
               this.addMessage(errMsgHdr + "has an invalid enabled value, " + this.mEnabled + ".");
            }
         }

         // A synset needs synonyms or IML. This check is applied only when messages are requested.
         if((this.mSynonyms == null || this.mSynonyms.size() == 0) && (this.mIML == null || this.mIML.length() == 0) && pErrorMessages) {
            synsetStatus = INVALID;
            this.addMessage(errMsgHdr + "has neither synonyms nor IML");
         }

         if(this.mIML != null && this.mIML.length() > 0) {
            StringBuffer msgBuffer = new StringBuffer();
            // Both IML checks write their problems into the same buffer, so the message can carry
            // text from either one.
            if(!IMLExpression.isValidQuestionExpression(this.mIML, msgBuffer) || !IMLExpression.isValidIndexExpression(this.mIML, msgBuffer)) {
               this.addMessage(errMsgHdr + "IML Error: " + msgBuffer.toString());
            }
         }

         if(synsetStatus != VALID) {
            if(pErrorMessages) {
               this.addMessage("Synset \'" + fullName + "\' has invalid values and WILL NOT BE ADDED!\n");
            }
         } else {
            ConceptData concept = this.getExistingConceptByName(this.mName);
            if(concept != null) {
               String dmName = concept.getDomain().getName();
               // Builds the synset domain name, for example concept domain "Auto" and language
               // "English" give "Auto.English".
               String synsetDomainName = dmName + "." + this.mLanguage;
               SynsetData synset = getSynsetByNameAndDomain(this.mName, synsetDomainName);
               // No prompt is shown when the concept is already being replaced or merged, or when
               // this synset already has a decision.
               if(synset != null && !sReplaceConceptsSet.contains(this.mName) && !sMergeConceptsSet.contains(this.mName) && !sReplaceSynsetsSet.contains(this.mName) && !sMergeSynsetsSet.contains(this.mName)) {
                  boolean merge = false;
                  boolean ignore = false;
                  boolean replace = false;
                  String msgPrefix = "Synset \'" + fullName + "\' exists; the imported synset will be ";
                  int action;
                  if(sIgnoreAllSynsets || sReplaceAllSynsets || sMergeAllSynsets) {
                     action = -1;
                  } else {
                     SynsetExistsDialog synsetExistsDialog = SynsetExistsDialog.getInstance();
                     synsetExistsDialog.setSynsetNameAndLanguage(this.mName, this.mLanguage);
                     synsetExistsDialog.show();
                     action = synsetExistsDialog.getAction();
                  }

                  if(action == SynsetExistsDialog.ACTION_CANCEL_IMPORT) {
                     throw new CancelImportException("User Cancelled Import");
                  }

                  if(action == SynsetExistsDialog.ACTION_IGNORE) {
                     ignore = true;
                  } else if(action == SynsetExistsDialog.ACTION_IGNORE_ALL) {
                     sIgnoreAllSynsets = true;
                  } else if(action == SynsetExistsDialog.ACTION_REPLACE) {
                     replace = true;
                  } else if(action == SynsetExistsDialog.ACTION_REPLACE_ALL) {
                     sReplaceAllSynsets = true;
                  } else if(action == SynsetExistsDialog.ACTION_MERGE) {
                     merge = true;
                  } else if(action == SynsetExistsDialog.ACTION_MERGE_ALL) {
                     sMergeAllSynsets = true;
                  }

                  if(ignore || sIgnoreAllSynsets) {
                     this.addMessage(msgPrefix + "IGNORED\n");
                     sIgnoreSynsetsSet.add(this.mName);
                     synsetStatus = IGNORE;
                  } else if(replace || sReplaceAllSynsets) {
                     this.addMessage(msgPrefix + "REPLACED\n");
                     sReplaceSynsetsSet.add(this.mName);
                  } else if(merge || sMergeAllSynsets) {
                     this.addMessage(msgPrefix + "MERGED\n");
                     sMergeSynsetsSet.add(this.mName);
                  }
               }
            }
         }

         return synsetStatus;
      }
   }

   /**
    * Validates a cluster row in the same way as a concept row. When the name is taken, a cluster
    * with identical members in the same domain is ignored. Otherwise differing members switch on
    * automatic "_1" suffixing, and the conflict loop then settles the new name, ignore, replace or
    * merge.
    */
   private int validateCluster(boolean pErrorMessages) throws RenreviaException {
      int status = VALID;
      String errMsgHdr = "ERROR: Cluster \'" + this.mName + "\' ";
      String wrnMsgHdr = "WARNING: Cluster \'" + this.mName + "\' ";
      ClusterData cluster = null;
      boolean newDomain = false;
      if(!validName(this.mName)) {
         status = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "has an invalid name.");
         }
      }

      int domainStatus = validateDomain(this.mDomainName);
      if(domainStatus != VALID_DOMAIN) {
         status = INVALID;
         if(pErrorMessages) {
            if(domainStatus == DOMAIN_NOT_FOUND) {
               this.addMessage(errMsgHdr + "has domain \'" + this.mDomainName + "\' that is not defined.");
            } else if(domainStatus == DOMAIN_NOT_CONCEPT_DOMAIN) {
               this.addMessage(errMsgHdr + "has domain \'" + this.mDomainName + "\' that is not a concept domain.");
            } else {
               this.addMessage(errMsgHdr + "has domain \'" + this.mDomainName + "\' that is invalid.");
            }
         }
      } else {
         // The existing cluster is looked up by the possibly renamed name. A different domain is
         // recorded in newDomain, so an identical cluster in another domain is not ignored
         // automatically.
         cluster = this.getExistingClusterByName(this.mNewName);
         if(cluster != null) {
            String oldDomainName = cluster.getDomain().getName();
            if(!this.mDomainName.equals(oldDomainName)) {
               newDomain = true;
               if(pErrorMessages) {
                  this.addMessage(wrnMsgHdr + "has domain \'" + this.mDomainName + "\' that is different from existing cluster\'s domain \'" + oldDomainName + "\'.");
               }
            }
         } else if(getDeletedClusterByName(this.mNewName) != null) {
            status = INVALID;
            if(pErrorMessages) {
               this.addMessage(errMsgHdr + "has the same name as an uncommited deleted cluster.  The deleted cluster must be committed or reverted.");
            }
         }
      }

      if(!validEnabled(this.mEnabled)) {
         status = INVALID;
         if(pErrorMessages) {
            this.addMessage(errMsgHdr + "has an invalid enabled value, " + this.mEnabled + ".");
         }
      }

      // Clustermates may be defined anywhere in the file, because validClustermates treats in-file
      // names as existing.
      if(!this.validClustermates(this.mClustermates) && pErrorMessages && this.mBadValues != null) {
         status = INVALID;
         this.addMessage(errMsgHdr + "-- the following clustermates don\'t exist in the ontology or in the Import File: " + this.mBadValues + '.');
      }

      if(status == INVALID) {
         if(pErrorMessages) {
            this.addMessage("Cluster \'" + this.mName + "\' is invalid and WILL NOT BE ADDED!\n");
         }
      } else if(cluster != null) {
         boolean renameCluster = false;
         // Same members and same domain means nothing new to import.
         if(this.clusterMatchesClustermates(cluster)) {
            if(!newDomain) {
               this.addMessage("Cluster \'" + this.mName + "\' is identical to an existing cluster of the same name.  The imported cluster will be IGNORED.\n");
               return IGNORE;
            }
         } else if(!sSuffixAllClusters) {
            renameCluster = true;
            sSuffixAllClusters = true;
            sSuffix = "_1";
            this.addMessage("Cluster \'" + this.mName + "\' has the same name as an existing cluster, but with different clustermates.  It will be renamed to \'" + this.mName + sSuffix + "\'.\n");
         }

         // A replace or merge already chosen for this name ends validation without asking again.
         if(sReplaceClustersSet.contains(this.mNewName) || sMergeClustersSet.contains(this.mNewName)) {
            return status;
         }

         ObjectExistsDialog optionsDialog = ObjectExistsDialog.getInstance();
         boolean merge = false;
         boolean ignore = false;
         boolean replace = false;
         String newName = null;
         String msgPrefix = "Cluster \'" + this.mNewName + "\' exists; the imported cluster ";

         do {
            cluster = null;
            newName = null;
            int action;
            if(sIgnoreAllClusters || sSuffixAllClusters || sReplaceAllClusters || sMergeAllClusters) {
               action = -1;
            } else {
               optionsDialog.setClusterName(this.mName);
               optionsDialog.show();
               action = optionsDialog.getAction();
            }

            if(action == ObjectExistsDialog.ACTION_CANCEL_IMPORT) {
               throw new CancelImportException("User Cancelled Import");
            }

            if(action == ObjectExistsDialog.ACTION_IGNORE) {
               ignore = true;
            } else if(action == ObjectExistsDialog.ACTION_IGNORE_ALL) {
               sIgnoreAllClusters = true;
            } else if(action == ObjectExistsDialog.ACTION_RENAME) {
               newName = optionsDialog.getNewName();
            } else if(action == ObjectExistsDialog.ACTION_SUFFIX) {
               newName = this.mName + optionsDialog.getSuffix();
            } else if(action == ObjectExistsDialog.ACTION_SUFFIX_ALL) {
               sSuffixAllClusters = true;
               sSuffix = optionsDialog.getSuffix();
            } else if(action == ObjectExistsDialog.ACTION_REPLACE) {
               replace = true;
            } else if(action == ObjectExistsDialog.ACTION_REPLACE_ALL) {
               sReplaceAllClusters = true;
            } else if(action == ObjectExistsDialog.ACTION_MERGE) {
               merge = true;
            } else if(action == ObjectExistsDialog.ACTION_MERGE_ALL) {
               sMergeAllClusters = true;
            }

            // When renameCluster is set, the automatic suffix branch below supplies the new name.
            if(ignore || sIgnoreAllClusters) {
               if(sValidateOnly) {
                  this.addMessage(msgPrefix + "may replace the existing cluster, be merged with it, be ignored, or be renamed\n");
               } else {
                  this.addMessage(msgPrefix + "will be IGNORED\n");
               }

               sIgnoreClustersSet.add(this.mName);
               status = IGNORE;
            } else if(sSuffixAllClusters) {
               newName = this.mName + sSuffix;
            } else if(replace || sReplaceAllClusters) {
               this.addMessage(msgPrefix + "will be REPLACED\n");
               sReplaceClustersSet.add(this.mName);
            } else if(merge || sMergeAllClusters) {
               this.addMessage(msgPrefix + "will be MERGED\n");
               sMergeClustersSet.add(this.mName);
            }

            // A taken new name with identical members means the cluster already exists under that
            // name, so this row is ignored.
            if(newName != null) {
               cluster = getClusterByName(newName);
               if(cluster != null) {
                  if(this.clusterMatchesClustermates(cluster)) {
                     this.addMessage("Cluster \'" + this.mName + "\' is identical to an existing cluster \'" + newName + "\'.  " + "The imported cluster " + "will be IGNORED.\n");
                     return IGNORE;
                  }

                  JOptionPane.showMessageDialog(optionsDialog, Resources.get("IMPORT_CLUSTER_EXISTS_MSG", new String[]{this.mName, newName}), Resources.get("IMPORT_CLUSTER_EXISTS_TITLE"), JOptionPane.WARNING_MESSAGE);
                  // Only the automatic "_1" suffix is switched off here, which makes the next pass
                  // show the dialog. A suffix the user chose stays in force.
                  if(sSuffixAllClusters && sSuffix.equals("_1") && renameCluster) {
                     sSuffixAllClusters = false;
                  }
               }
            }
         } while(cluster != null);

         // Recorded under the original name; interpretClusterValues applies it through
         // renameCluster during the add step.
         if(newName != null) {
            sRenameClustersMap.put(this.mName, newName);
            this.addMessage(msgPrefix + "RENAMED to \'" + newName + "\'\n");
         }
      }

      return status;
   }

   /**
    * Compares member sets by size and then containment, so the order does not matter. For example,
    * {A,B} matches {B,A}, while {A,B} against {A,B,C} fails on size before any name is checked.
    */
   private boolean clusterMatchesClustermates(ClusterData pCluster) {
      boolean clustermatesMatch = true;
      Collection clusterConceptNames = pCluster.getConcepts();
      if(this.mClustermates.size() == clusterConceptNames.size()) {
         Iterator ci = clusterConceptNames.iterator();

         while(ci.hasNext()) {
            String conceptName = (String)ci.next();
            if(!this.mClustermates.contains(conceptName)) {
               clustermatesMatch = false;
               break;
            }
         }
      } else {
         clustermatesMatch = false;
      }

      return clustermatesMatch;
   }

   /**
    * True only when the file has at least one synset row whose concept part equals the given name.
    */
   private boolean validSynonyms(String pConceptName, String pDomainName) {
      return this.mSynsetsInFile != null && this.mSynsetsInFile.size() > 0 && this.mSynsetsInFile.contains(pConceptName);
   }

   /**
    * Clustermates are always allowed to come from the file. The caller's mInFileOK is saved and
    * restored so that later checks on the same row are not affected.
    */
   private boolean validClustermates(Set pClustermates) {
      boolean valid = true;
      boolean savedInFileOK = this.mInFileOK;
      this.mInFileOK = true;
      if(!this.allConceptsExist(pClustermates)) {
         valid = false;
      }

      this.mInFileOK = savedInFileOK;
      return valid;
   }

   /**
    * Unlike clustermates, parents follow the caller's mInFileOK setting.
    */
   private boolean validParents(Set pParents) {
      boolean valid = true;
      if(!this.allConceptsExist(pParents)) {
         valid = false;
      }

      return valid;
   }

   /**
    * An empty set returns true and leaves mBadValues null. Each missing name is stored in
    * mBadValues for the caller's message and is also added to the running mMissingConcepts set.
    */
   private boolean allConceptsExist(Set pConceptNames) {
      boolean allExist = true;
      this.mBadValues = null;
      Iterator it = pConceptNames.iterator();

      while(it.hasNext()) {
         String conceptName = (String)it.next();
         if(!this.conceptExists(conceptName)) {
            allExist = false;
            if(this.mBadValues == null) {
               this.mBadValues = new ArrayList();
            }

            this.mBadValues.add(conceptName);
         }
      }

      if(this.mBadValues != null) {
         this.mMissingConcepts.addAll(this.mBadValues);
      }

      return allExist;
   }

   /**
    * Returns the live sorted set built up across all rows, not a copy.
    */
   protected Set getMissingConcepts() {
      return this.mMissingConcepts;
   }

   /**
    * Because && binds tighter than ||, the dictionary lookup runs whenever the in-file test fails,
    * including when mInFileOK is false.
    */
   public boolean conceptExists(String pConceptName, String pDomainName) {
      boolean conceptExists = false;
      if(this.mInFileOK && this.mDomainConceptsInFile != null && this.mDomainConceptsInFile.contains(pConceptName + ':' + pDomainName) || getConceptByNameAndDomain(pConceptName, pDomainName) != null) {
         conceptExists = true;
      }

      return conceptExists;
   }

   /**
    * A three-part name is first cut down to its concept part and converted with ImportUtil. The
    * result is then tried against the file names (when allowed), the batch-loaded concepts and the
    * dictionary, in that order.
    */
   public boolean conceptExists(String pConceptName) {
      boolean conceptExists = false;
      String conceptName = pConceptName;
      if(ImportUtil.isVersion80(pConceptName)) {
         String[] extractedName = ImportUtil.parseThreePartName(pConceptName);
         String newName = extractedName[0];
         conceptName = ImportUtil.transformConceptName(newName);
      }

      if(this.mInFileOK && this.mConceptsInFile != null && this.mConceptsInFile.contains(conceptName) || this.getExistingConceptByName(conceptName) != null || getConceptByName(conceptName) != null) {
         conceptExists = true;
      }

      return conceptExists;
   }

   /**
    * Turns blank or whitespace-only columns into null, so "  " is treated the same as a missing
    * value.
    */
   private String trimValue(String pValue) {
      String trimmedValue = null;
      if(pValue != null) {
         trimmedValue = pValue.trim();
         if(trimmedValue.length() == 0) {
            trimmedValue = null;
         }
      }

      return trimmedValue;
   }

   /**
    * Expects at least 11 columns: name, domain, POS, level, enabled, author, date, typeOf list,
    * partOf list, meaning and notes. An optional twelfth column holds flags. The lists are
    * separated by semicolons, with blanks and empty items dropped. Parent names go through
    * renameConcept, so in the add step they point to renamed concepts.
    */
   public int interpretConceptValues(String[] pValues, boolean pErrorMessages, boolean pInFileOK, boolean pAddStep) throws RenreviaException {
      if(pValues.length < 11) {
         this.addMessage("ERROR: Bad line in file -- fewer than 11 values: " + pValues);
         return INVALID;
      } else {
         this.mInFileOK = pInFileOK;
         this.mAddStep = pAddStep;
         this.setDefaultValues();
         this.mName = pValues[0] != null?pValues[0].trim():null;
         // Outside the add step, mNewName equals mName, so validation checks the name as read.
         this.mNewName = this.renameConcept(this.mName);
         this.mDomainName = pValues[1] != null?pValues[1].trim():null;
         this.mPOS = trimValue(pValues[2]) != null?pValues[2].trim().toLowerCase():"any";
         // The "8.0 Concepts" domain is read as "8_0 Concepts", and addConceptToOntology gives
         // that domain its default flags.
         if(this.mDomainName.equals("8.0 Concepts")) {
            this.mDomainName = "8_0 Concepts";
         }

         // COMPANY and CUSTOMER map to 1000, INDUSTRY to 100 and BASE to 10. Any other text is
         // parsed as a number. Unparseable text keeps the default 1000 set by setDefaultValues,
         // while a parsed value is left for validScore to accept or reject.
         if(pValues[3] != null) {
            String conceptLevel = pValues[3];
            if(!conceptLevel.equalsIgnoreCase("COMPANY") && !conceptLevel.equalsIgnoreCase("CUSTOMER")) {
               if(conceptLevel.equalsIgnoreCase("INDUSTRY")) {
                  this.mScore = 100;
               } else if(conceptLevel.equalsIgnoreCase("BASE")) {
                  this.mScore = 10;
               } else {
                  try {
                     this.mScore = Integer.parseInt(conceptLevel);
                  } catch (Exception ignored) {
                     ;
                  }
               }
            } else {
               this.mScore = 1000;
            }
         }

         this.mEnabled = trimValue(pValues[4]);
         this.mAuthor = trimValue(pValues[5]);
         this.mDate = trimValue(pValues[6]);
         String[] valueArray;
         int i;
         String value;
         if(pValues[7] != null) {
            // For example, " A; ;B " gives the parents A and B.
            valueArray = pValues[7].split(";");

            for(i = 0; i < valueArray.length; ++i) {
               value = valueArray[i];
               if(value != null) {
                  value = value.trim();
                  if(value.length() > 0) {
                     this.mTypeOfParents.add(this.renameConcept(value));
                  }
               }
            }
         }

         if(pValues[8] != null) {
            valueArray = pValues[8].split(";");

            for(i = 0; i < valueArray.length; ++i) {
               value = valueArray[i];
               if(value != null) {
                  value = value.trim();
                  if(value.length() > 0) {
                     this.mPartOfParents.add(this.renameConcept(value));
                  }
               }
            }
         }

         this.mMeaning = pValues[9] != null?pValues[9].trim():null;
         this.mNotes = pValues[10] != null?pValues[10].trim():null;
         if(pValues.length > 11 && pValues[11] != null) {
            valueArray = pValues[11].split(";");

            for(i = 0; i < valueArray.length; ++i) {
               value = valueArray[i];
               if(value != null) {
                  value = value.trim();
                  if(value.length() > 0) {
                     this.mFlags.add(value);
                  }
               }
            }
         }

         return this.validateConcept(pErrorMessages);
      }
   }

   /**
    * Renames apply only in the add step. A three-part name is reduced to its concept part and
    * converted, and the rename map is then searched with the normalized form. When no rename
    * exists, the original argument is returned unchanged, not the converted form.
    */
   private String renameConcept(String pName) {
      if(this.mAddStep) {
         String conceptName = pName;
         if(ImportUtil.isVersion80(pName)) {
            String[] extractedName = ImportUtil.parseThreePartName(pName);
            String newName = extractedName[0];
            conceptName = ImportUtil.transformConceptName(newName);
         }

         String newName1 = (String)sRenameConceptsMap.get(normalizeName(conceptName));
         return newName1 != null?newName1:pName;
      } else {
         return pName;
      }
   }

   /**
    * Unlike renameConcept, no conversion is done here; interpretClusterValues normalizes the name
    * before calling this.
    */
   private String renameCluster(String pName) {
      if(this.mAddStep) {
         String newName = (String)sRenameClustersMap.get(pName);
         return newName != null?newName:pName;
      } else {
         return pName;
      }
   }

   /**
    * Expects at least six columns: concept, language, enabled, author, date and a
    * semicolon-separated synonym list. IML, the preferred synonym and the preferred abbreviation
    * are optional seventh to ninth columns, and each stays null when its column is absent or
    * blank.
    */
   public int interpretSynsetValues(String[] pValues, boolean pErrorMessages, boolean pInFileOK, boolean pAddStep) throws RenreviaException {
      if(pValues.length < 6) {
         this.addMessage("ERROR: Bad line in file -- fewer than 6 values: " + pValues);
         return INVALID;
      } else {
         this.mInFileOK = pInFileOK;
         this.mAddStep = pAddStep;
         this.setDefaultValues();
         this.mName = pValues[0] != null?pValues[0].trim():null;
         // In the add step this already follows a rename, and validateSynset applies
         // sRenameConceptsMap again in both passes.
         this.mName = this.renameConcept(this.mName);
         this.mLanguage = pValues[1] != null?pValues[1].trim():null;
         this.mLanguage = ImportUtil.replaceSlldNamesWithMlldNames(this.mLanguage);
         this.mEnabled = trimValue(pValues[2]);
         this.mAuthor = trimValue(pValues[3]);
         this.mDate = trimValue(pValues[4]);
         if(this.mLanguage != null) {
            // Keeps only the text after the first dot, for example "Auto.English" becomes
            // "English"; a name without a dot, or starting with one, is kept as it is.
            int dotIndex = this.mLanguage.indexOf(46);
            if(dotIndex > 0) {
               this.mLanguage = this.mLanguage.substring(dotIndex + 1);
            }
         }

         String[] valueArray;
         int i;
         String value;
         if(pValues[5] != null) {
            valueArray = pValues[5].split(";");

            for(i = 0; i < valueArray.length; ++i) {
               value = valueArray[i];
               if(value != null) {
                  value = value.trim();
                  if(value.length() > 0) {
                     value = StringKit.replaceChars(value, "-", " ");
                     this.mSynonyms.add(value);
                  }
               }
            }
         }

         this.mIML = null;
         if(pValues.length >= 7) {
            this.mIML = trimValue(pValues[6]);
         }

         this.mPreferred = null;
         if(pValues.length >= 8) {
            this.mPreferred = trimValue(pValues[7]);
         }

         this.mPreferredAbbrev = null;
         if(pValues.length >= 9) {
            this.mPreferredAbbrev = trimValue(pValues[8]);
         }

         return this.validateSynset(pErrorMessages);
      }
   }

   public int interpretClusterValues(String[] pValues, boolean pErrorMessages, boolean pInFileOK, boolean pAddStep) throws RenreviaException {
      if(pValues.length < 6) {
         this.addMessage("ERROR: Bad line in file -- fewer than 6 values: " + pValues);
         return INVALID;
      } else {
         this.mInFileOK = pInFileOK;
         this.mAddStep = pAddStep;
         this.setDefaultValues();
         this.mName = pValues[0] != null?pValues[0].trim():null;
         // Normalizing before the rename lookup makes "a.b:c" and "a.b.c" use the same rename key.
         this.mName = normalizeName(this.mName);
         this.mNewName = this.renameCluster(this.mName);
         this.mDomainName = pValues[1] != null?pValues[1].trim():null;
         this.mEnabled = trimValue(pValues[2]);
         this.mAuthor = trimValue(pValues[3]);
         this.mDate = trimValue(pValues[4]);
         if(this.mDomainName.equals("8.0 Concepts")) {
            this.mDomainName = "8_0 Concepts";
         }

         if(pValues[5] != null) {
            String[] valueArray = pValues[5].split(";");

            for(int i = 0; i < valueArray.length; ++i) {
               String value = valueArray[i];
               if(value != null) {
                  value = value.trim();
                  if(value.length() > 0) {
                     this.mClustermates.add(this.renameConcept(value));
                  }
               }
            }
         }

         return this.validateCluster(pErrorMessages);
      }
   }

   /**
    * Creates the domain if needed, then chooses a mode: add when the concept is not in the
    * batch-loaded map, replace or merge from the recorded decisions, and update otherwise. Merge
    * keeps the existing attributes and only adds parents. Replace resets blank fields, removes the
    * synsets and clears both relations before the parents are added. Returns true only when
    * something was saved.
    */
   public boolean addConceptToOntology() {
      boolean success = false;

      try {
         DomainDataService dds = Execution.context().domainDataService();
         DomainDataService odds = Execution.context().ontologyDomainDataService();
         Domain domain = getDomainByName(this.mDomainName);
         if(domain == null) {
            // The domain is created through the general domain data service with the CONCEPT layer
            // and cached, so later rows in that domain reuse it.
            domain = (Domain)dds.create("DOMAIN", null, this.mDomainName);
            if(domain != null) {
               domain.setLayer("CONCEPT");
               domain.save();
               sDomainMap.put(this.mDomainName, domain);
            }
         }

         boolean add = false;
         boolean update = false;
         boolean merge = false;
         boolean replace = false;
         String action = "updated";
         ConceptData concept = this.getExistingConceptByName(this.mNewName);
         if(concept == null) {
            concept = (ConceptData)odds.create("CONCEPT", domain, this.mNewName);
            action = "added";
            add = true;
            sConceptMap.put(this.mNewName, concept);
         } else if(sReplaceConceptsSet.contains(this.mNewName)) {
            action = "replaced";
            replace = true;
         } else if(sMergeConceptsSet.contains(this.mNewName)) {
            merge = true;
         } else {
            update = true;
         }

         // This snapshot is taken before any change, so the equivalence test below can detect an
         // import that changes nothing.
         ConceptData oldConcept = (ConceptData)concept.copy();
         if(!merge) {
            if(domain != null) {
               concept.setDomain(domain);
            }

            concept.setPOS(this.mPOS.equals("any")?null:this.mPOS);
            if(this.mEnabled != null) {
               // For replace, a blank column defaults to enabled, and blank meaning and notes
               // clear the old values. For update, blanks leave the existing values as they are.
               concept.setEnabled(this.mEnabled.equalsIgnoreCase("true"));
            } else if(replace) {
               concept.setEnabled(true);
            }

            concept.setScore(this.mScore);
            if(this.mMeaning != null && this.mMeaning.length() > 0) {
               concept.setGloss(this.mMeaning);
            } else if(replace) {
               concept.setGloss(null);
            }

            if(this.mNotes != null && this.mNotes.length() > 0) {
               concept.setNotes(this.mNotes);
            } else if(replace) {
               concept.setNotes(null);
            }

            boolean isIndexed = false;
            boolean isOpenclass = false;
            boolean isSubsuming = false;
            // The "8_0 Concepts" domain starts as indexed and subsuming, and the flags column can
            // switch on further flags.
            if(this.mDomainName.equals("8_0 Concepts")) {
               isIndexed = true;
               isOpenclass = false;
               isSubsuming = true;
            }

            if(this.mFlags.size() > 0) {
               Iterator fi = this.mFlags.iterator();

               while(fi.hasNext()) {
                  String flagName = (String)fi.next();
                  if(flagName.equals("indexed")) {
                     isIndexed = true;
                  } else if(flagName.equals("openclass")) {
                     isOpenclass = true;
                  } else if(flagName.equals("subsuming")) {
                     isSubsuming = true;
                  }
               }
            }

            // Flags are written only for new or replaced concepts, so an update never changes the
            // existing flags.
            if(add || replace) {
               concept.setIndexed(isIndexed);
               concept.setOpenclass(isOpenclass);
               concept.setSubsuming(isSubsuming);
            }
         }

         if(replace) {
            Iterator synsets = concept.getSynsets();

            while(synsets.hasNext()) {
               SynsetData synset = (SynsetData)synsets.next();
               synset.remove();
            }

            concept.setSynsets((String)null);
            concept.setRelations(OntologyRelation.ISA, null);
            concept.setRelations(OntologyRelation.PART, null);
         }

         Iterator it = this.mTypeOfParents.iterator();

         while(it.hasNext()) {
            String parentName = (String)it.next();
            concept.addTypeOf(parentName);
         }

         Iterator it1 = this.mPartOfParents.iterator();

         while(it1.hasNext()) {
            String parentName = (String)it1.next();
            concept.addPartOf(parentName);
         }

         // An existing concept left equivalent to its snapshot is reported as ignored and returns
         // false without being saved.
         if(update || merge || replace) {
            boolean equivalent = concept.equivalentTo(oldConcept);
            if(equivalent) {
               this.addMessage("Concept \'" + this.mNewName + ':' + this.mDomainName + "\' was ignored; it is " + "the same as an existing concept of same name");
               return success;
            }
         }

         concept.setAuthor(this.mUserName);
         concept.setDate(new Date());
         concept.save(true);
         this.addMessage("Concept \'" + this.mNewName + ':' + this.mDomainName + "\' has been " + action);
         success = true;
      } catch (Exception ex) {
         Kit.handleProgramException(ex);
      }

      return success;
   }

   /**
    * Adds a synset to the synset domain of mName's concept, which is created if needed by
    * ConceptFrame.assureSynsetDomain. Without an existing synset a new one is created. A replace
    * decision for the synset or its concept starts the synonyms over; otherwise new synonyms are
    * added to the old ones. The synset and concept are saved only when a synonym was added or IML
    * is present.
    */
   public boolean addSynsetToOntology() {
      boolean success = false;

      try {
         DomainDataService dds = Execution.context().ontologyDomainDataService();
         ConceptData concept = getConceptByName(this.mName);
         if(concept != null) {
            Domain synsetDomain = ConceptFrame.assureSynsetDomain(concept.getDomain(), this.mLanguage);

            String synsetDomainName = synsetDomain.getName();

            boolean replace = false;
            String action = "updated";
            SynsetData synset = this.getExistingSynsetByNameAndDomain(this.mName, synsetDomain);
            if(synset == null) {
               synset = (SynsetData)dds.create("SYNSET", synsetDomain, this.mName);
               action = "added";
            } else if(sReplaceSynsetsSet.contains(this.mName) || sReplaceConceptsSet.contains(this.mName)) {
               action = "replaced";
               replace = true;
               synset.setDomain(synsetDomain);
            }

            if(this.mEnabled != null) {
               synset.setEnabled(this.mEnabled.equalsIgnoreCase("true"));
            }

            if(this.mIML != null) {
               try {
                  Language language = null;
                  // "Any" maps to a null language for IML parsing. A parse failure is reported,
                  // and the rest of the synset is still written.
                  if(!this.mLanguage.equals("Any")) {
                     language = LanguageComboBox.getLanguage(this.mLanguage);
                  }

                  IMLExpression imlExpression = IMLExpression.fromString(this.mIML, language);
                  synset.setIMLExpression(imlExpression);
               } catch (Exception ex) {
                  Kit.handleProgramException(ex);
               }
            }

            if(this.mPreferred != null) {
               synset.setPreferredSynonym(this.mPreferred);
            }

            if(this.mPreferredAbbrev != null) {
               synset.setPreferredAbbreviation(this.mPreferredAbbrev);
            }

            Set synonymSet = synset.getSynonyms();
            if(synonymSet == null || replace) {
               synonymSet = new HashSet();
            }

            boolean addedSynonym = false;
            Iterator it = this.mSynonyms.iterator();

            while(it.hasNext()) {
               String synonym = (String)it.next();
               if(!synonymSet.contains(synonym)) {
                  synonymSet.add(synonym);
                  addedSynonym = true;
               }
            }

            // Without new synonyms or IML nothing is saved and the method returns false without a
            // message.
            if(addedSynonym || this.mIML != null) {
               Date date = new Date();
               synset.setAuthor(this.mUserName);
               synset.setDate(date);
               synset.setSynonyms(synonymSet);
               synset.save(true);
               // The concept is also saved with the new author and date, so its link to the synset
               // is stored.
               concept.addSynset(synset);
               concept.setAuthor(this.mUserName);
               concept.setDate(date);
               concept.save(true);
               this.addMessage("Synset " + this.mName + ':' + synsetDomainName + " has been " + action);
               success = true;
            }
         }
      } catch (Exception ex) {
         Kit.handleProgramException(ex);
      }

      return success;
   }

   /**
    * Needs at least two clustermates; otherwise nothing happens and the result is false. A cluster
    * whose members exactly match another cluster of the first clustermate is skipped with a
    * message. Checking only the first clustermate's clusters is enough, because an identical
    * cluster would contain that concept too. Otherwise each new member is added to the cluster,
    * and its concept is linked and saved.
    */
   public boolean addClusterToOntology() {
      boolean success = false;
      if(this.mClustermates != null && this.mClustermates.size() > 1) {
         try {
            DomainDataService dds = Execution.context().domainDataService();
            DomainDataService odds = Execution.context().ontologyDomainDataService();
            Domain domain = getDomainByName(this.mDomainName);
            if(domain == null) {
               domain = (Domain)dds.create("DOMAIN", null, this.mDomainName);
               if(domain != null) {
                  domain.setLayer("CONCEPT");
                  domain.save();
                  sDomainMap.put(this.mDomainName, domain);
               }
            }

            boolean replace = false;
            String action = "updated";
            ClusterData cluster = getClusterByName(this.mNewName);
            if(cluster == null) {
               cluster = (ClusterData)odds.create("CLUSTER", domain, this.mNewName);
               action = "added";
               sClusterMap.put(this.mNewName, cluster);
            } else if(sReplaceClustersSet.contains(this.mNewName)) {
               action = "replaced";
               replace = true;
            }

            // Look through the clusters of the first clustermate for one with exactly the same concepts.
            boolean duplicateClusterFound = false;
            int clustermateCount = this.mClustermates.size();
            Iterator cci = this.mClustermates.iterator();
            if(cci.hasNext()) {
               String mateConceptName = (String)cci.next();
               ConceptData mateConcept = getConceptByName(mateConceptName);
               if(mateConcept != null) {
                  Iterator mateClusters = mateConcept.getClusters();
                  if(mateClusters != null) {
                     while(mateClusters.hasNext()) {
                        ClusterData mateCluster = (ClusterData)mateClusters.next();
                        if(!mateCluster.getName().equals(this.mNewName)) {
                           Collection mateClusterConcepts = mateCluster.getConcepts();
                           if(mateClusterConcepts != null && mateClusterConcepts.size() == clustermateCount) {
                              boolean mismatchFound = false;
                              Iterator mci = mateClusterConcepts.iterator();

                              while(mci.hasNext()) {
                                 if(!this.mClustermates.contains(mci.next())) {
                                    mismatchFound = true;
                                    break;
                                 }
                              }

                              if(!mismatchFound) {
                                 duplicateClusterFound = true;
                                 this.addMessage("Cluster \'" + this.mNewName + ':' + this.mDomainName + "\' was not imported because " + "an identical cluster \'" + mateCluster.getName() + ':' + mateCluster.getDomain().getName() + "\' already exists.");
                                 break;
                              }
                           }
                        }
                     }
                  }
               } else {
                  // A first clustermate that cannot be found only produces a warning; the cluster
                  // is still written.
                  this.addMessage("WARNING: Cluster \'" + this.mNewName + ':' + this.mDomainName + "\' cluster concept \'" + mateConceptName + "\' WAS NOT FOUND!");
               }
            }

            if(!duplicateClusterFound) {
               if(this.mEnabled != null) {
                  cluster.setEnabled(this.mEnabled.equalsIgnoreCase("true"));
               } else if(replace) {
                  cluster.setEnabled(true);
               }

               // Replace moves the cluster into the imported domain and clears its description,
               // notes and members before the new members are added.
               if(replace) {
                  cluster.setDomain(domain);
                  cluster.setDescription(null);
                  cluster.setNotes(null);
                  cluster.removeAllConcepts();
               }

               Date now = new Date();
               boolean addedConcept = false;
               Set clusterConcepts = cluster.getConcepts();
               Iterator cci1 = this.mClustermates.iterator();

               while(cci1.hasNext()) {
                  String clusterConceptName = (String)cci1.next();
                  // Members the cluster already has are skipped, so a re-import that brings
                  // nothing new leaves the cluster unsaved.
                  if(!clusterConcepts.contains(clusterConceptName)) {
                     cluster.addConcept(clusterConceptName);
                     ConceptData concept = getConceptByName(clusterConceptName);
                     if(concept != null) {
                        concept.addCluster(cluster);
                        concept.setAuthor(this.mUserName);
                        concept.setDate(now);
                        concept.save(true);
                     }

                     addedConcept = true;
                  }
               }

               // The cluster is saved after its concepts, and only when at least one member was
               // added.
               if(addedConcept) {
                  cluster.setAuthor(this.mUserName);
                  cluster.setDate(now);
                  cluster.save(true);
                  this.addMessage("Cluster " + this.mNewName + ':' + this.mDomainName + " has been " + action);
                  success = true;
               } else {
                  this.addMessage("Cluster " + this.mNewName + ':' + this.mDomainName + " was not changed");
               }
            }
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      return success;
   }

   /**
    * Messages go to the buffer given to the constructor, or to standard output when none was
    * given.
    */
   private void addMessage(String pMessage) {
      if(this.mMessages != null) {
         this.mMessages.addMessageLine(pMessage);
      } else {
         System.out.println(pMessage);
      }

   }

   /**
    * Replaces the static map with the caller's map. resetOptions swaps in an empty map, so this
    * must be called after it.
    */
   public static void setMldToSldNameMap(Map pMldToSldNameMap) {
      sMldToSldNameMap = pMldToSldNameMap;
   }


}
