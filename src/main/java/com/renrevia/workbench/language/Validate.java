/*
 * Checks ontology objects, rules, intents, responses and related lists for broken references,
 * undefined variables, invalid IML and logic cycles, and writes the findings to a progress window.
 * go resets the static caches and starts a ValidateTask on its own thread. Its run loops over each
 * selected domain list (or the whole dictionary) and each selected test. Each test walks its
 * objects, calls a static validator that returns message lines, and posts them through setMessage,
 * which hands them to the Swing event thread. All tests of one list share static state: cached
 * rules and intents, concept and cluster lookups, and four sets of defined global variables. These
 * are computed on first need and cleared by resetCache before each list. The Stop button only sets
 * a flag that each test loop checks after each object, and the task calls stop when it ends.
 */
package com.renrevia.workbench.language;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.PluginAnswerSources;
import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.ProcessWizardAnswer;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.dictionary.intents.impl.DictionaryAnswer;
import com.renrevia.dictionary.intents.impl.DictionaryHierarchy;
import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.Sort;
import com.renrevia.dictionary.rules.bizrules.ComparableValue;
import com.renrevia.dictionary.rules.bizrules.ComparisonCondition;
import com.renrevia.dictionary.rules.bizrules.Condition;
import com.renrevia.dictionary.rules.bizrules.OrCondition;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.CustomTextAnswerSource;
import com.renrevia.dictionary.rules.userdata.DatabaseAnswerSource;
import com.renrevia.dictionary.rules.userdata.DocumentsAnswerSource;
import com.renrevia.dictionary.rules.userdata.ExactAnswerSource;
import com.renrevia.dictionary.rules.userdata.FacetRestriction;
import com.renrevia.dictionary.rules.userdata.GlossaryAnswerSource;
import com.renrevia.dictionary.rules.userdata.PluginAnswerSource;
import com.renrevia.dictionary.rules.userdata.PreferenceAnswerSource;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.dictionary.rules.userdata.UrlAnswerSource;
import com.renrevia.infra.Execution;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.match.expression.IMLVil;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.match.vil.VILParser;
import com.renrevia.match.vil.expressions.AliasExpression;
import com.renrevia.match.vil.expressions.ExpandClusterExpression;
import com.renrevia.match.vil.macro.VILMacro;
import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.preference.Preference;
import com.renrevia.spellcheck.SpellCheckList;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.GroupMap;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.dialog.ProcessWizard;
import com.renrevia.workbench.dialog.WizardIdCard;
import com.renrevia.workbench.gui.IStepTask;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.intents.IntentFrame;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.language.rule.conditions.bus.BusinessCondPanel;
import com.wintertree.ssce.StreamTextLexicon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Works as an IStepTask: go starts the work, while stop and isDone report when it is finished.
 * Nearly all state and every per-object validator are static, so the validators can also be called
 * with no validation running. In that case setMessage falls back to standard error, and list-based
 * validators just return their message lines.
 */
public class Validate implements IStepTask
{
    //-------------------------------------------------------------------------
    //= Data members
    //-------------------------------------------------------------------------
      
    // dictionary objects that must be validated together (in its domain list context)
    private static List sAllIntents;
    /**
     * Rules and intents of the current scope. They are loaded on first use by getTestObjectsOfType
     * and then shared by getGlobalVariables, getDomainListRules, validateIntents and
     * validateRules; null means not yet loaded. They hold the objects of one domain list (or of
     * the whole dictionary), so resetCache must run before another list is validated.
     */
    private static List sAllRules;
    
    // ontology objects used for reference validation check
    private static HashMap sClusterMap = new HashMap();
    /**
     * Positive lookup caches for getConceptByName and getClusterByName, keyed by the exact name
     * the caller passed. Entries stay until resetCache replaces the maps with new ones.
     */
    private static HashMap sConceptMap = new HashMap();
    /**
     * Negative caches: names that OntologyKit could not resolve, so a repeated miss returns null
     * without another ontology lookup. They are Lists, so each contains call scans all misses
     * recorded so far.
     */
    private static List    sNotFoundClusters = new ArrayList();
    private static List    sNotFoundConcepts = new ArrayList();
    
    // global & target variables
    private static Set sGlobalVariables;
    /**
     * The four global-variable sets from getGlobalVariables, held in the same order as its result
     * array: all, target list, enabled, enabled in target list. They are null until the first
     * synset, intent or rule test computes them, and resetCache clears them between domain lists.
     */
    private static Set sTargetVariables;
    private static Set sEnabledGlobalVariables;
    private static Set sEnabledTargetVariables;
    
    // stuff
    private static StepProgressFrame sValidateFrame;
    private static int sStepProgress;
    /**
     * Used only to pick the display names of intent parameters and template fields in messages. It
     * does not change which language's content is checked; that comes from the domain list.
     */
    private static Language sDefaultLanguage = Kit.DEFAULT_LANG;
        
    // built in variables
    private static final String [] sBuiltInVariables =
    {
        "#ADVI",
        "#ADVN",
        "#ADVP",
        "#ADVS",
        "#ALLCAPS",
        "#ANAPHORA",
        "#BASE_LEVEL",
        "#CD",
        "#CMN",
        "#CONCEPT",
        "#CUSTOMER_LEVEL",
        "#FIRST_CONCEPT",
        "#INDUSTRY_LEVEL",
        "#JJ",
        "#JJR",
        "#JJS",
        "#MD",
        "#NCMN",
        "#NLBL",
        "#NN",
        "#NNP",
        "#NNPS",
        "#NNS",
        "#NPRP",
        "#NP",
        "#NTTL",
        "#NUMBER",
        "#OPEN_CLASS",
        "#PDMN",
        "#PNTR",
        "#POS_NOUN",
        "#POS_VERB",
        "#PPRS",
        "#PREL",
        "#PRP",
        "#PRP$",
        "#PSEUDO_TOKEN",
        "#PUNCTUATION",
        "#RB",
        "#RBR",
        "#RBS",
        "#VACT",
        "#VATT",
        "#VB",
        "#VBD",
        "#VBG",
        "#VBN",
        "#VBP",
        "#VPZ",
        "#VSTA",
        "#WRB",
    };
     
    /**
     * Finds {...} macros in response field values. The reluctant group stops at the first closing
     * brace, so "A {X:1} B {Y:2}" yields "X:1" and then "Y:2" as group 1.
     */
    private static final Pattern sPropertyPattern;
    /**
     * Prefixes tested with startsWith in validateResponse. The text after the prefix is the
     * macro's argument, so the prefix length is what gets cut off.
     */
    private static final String  sConceptPropertyName;
    private static final String  sContextPropertyName;
    
    static
    {
        sPropertyPattern = Pattern.compile("\\{(.+?)\\}");
        sConceptPropertyName = "ConceptProperty:";
        sContextPropertyName = "UserContextProperty:";
    }
    
    // instance stuff    
    private boolean mDone = false;
    /**
     * Set by doRuleCycleCheck and cleared at the start of each domain list. It lets validateRules
     * skip the cycle check when validateIntents already ran it for the same list, since both
     * checks sort rules and intents together.
     */
    private boolean mRuleCycleCheckDone = false;
    
    private Set mGlobalVariables = null;
    private Set mTargetVariables = null;

    /**
     * Supplies the domain lists to validate, the selected tests in order, and the flags for
     * including disabled objects and reporting shared synonyms. ValidateTask reads it from the
     * worker thread.
     */
    private ValidationOptionsPanel mValidationOptions;

    //-------------------------------------------------------------------------
    //= Methods
    //-------------------------------------------------------------------------

    public static void setMessage(String pMsg)
    {
        // Copied into a final local for the anonymous Runnable. The Runnable runs later on the
        // Swing event thread, so the worker thread never touches the frame directly. Null or empty
        // messages are dropped. With no frame set, for example when a validator is used outside a
        // run, the text goes to standard error.
        final String msg = pMsg;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (msg != null && msg.length() > 0)
                {
                    if (sValidateFrame != null)
                    {
                        sValidateFrame.addMessage(msg);
                    }
                    else
                    {
                        System.err.println(msg);
                    }
                }
            }
        }
        );
    }

    public static void setTestProgress(final int pTestNo, final int pPercentDone)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Reads sValidateFrame when the Runnable runs, so go must have set the frame
                // before any progress is posted; unlike setMessage there is no fallback here.
                sValidateFrame.setStepProgress(pTestNo, pPercentDone);
            }
        }
        );
    }

    public static void stepDone(final int pStep)
    {
        // Cleared on the calling thread right away; only the frame update is deferred to the event
        // thread.
        sStepProgress = 0;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                sValidateFrame.setStepDone(pStep);
            }
        }
        );
    }
    
    /**
     * Returns a concept object. Looked-up concepts (and names that were not found)
     * are cached until the cache is reset.
     */
    static synchronized ConceptData getConceptByName(String pConceptName) throws Exception
    {
        // The method is synchronized on the class because both caches are static, shared state.
        ConceptData concept = null;
        
        if (pConceptName != null)
        {
            // Misses are checked before the positive map. A name that failed once returns null at
            // once for the rest of this cache's life, even if the concept appears later, until
            // resetCache runs.
            if (sNotFoundConcepts.contains(pConceptName)) return null;
            
            concept = (ConceptData) sConceptMap.get(pConceptName);
            
            if (concept == null)
            {
                // OntologyKit is consulted only when both caches miss, and its exceptions reach
                // the caller. The result is stored under the requested name. checkImlReferences
                // compares the concept's own name with that key to report case differences.
                concept = OntologyKit.getConceptByName(pConceptName);
                
                if (concept == null)
                {
                    sNotFoundConcepts.add(pConceptName);
                }
                else
                {
                    sConceptMap.put(pConceptName, concept);
                }
            }
        }
                
        return concept;
    }

    /**
     * Returns a cluster object. Looked-up clusters (and names that were not found)
     * are cached until the cache is reset.
     */
    static synchronized ClusterData getClusterByName(String pClusterName) throws Exception
    {
        // Same two-level cache as getConceptByName: known misses first, then hits, then
        // OntologyKit, with the result stored under the requested name and OntologyKit's
        // exceptions passed on.
        ClusterData cluster = null;
        
        if (pClusterName != null)
        {
            if (sNotFoundClusters.contains(pClusterName)) return null;
            
            cluster = (ClusterData) sClusterMap.get(pClusterName);
            
            if (cluster == null)
            {
                cluster = OntologyKit.getClusterByName(pClusterName);
                
                if (cluster == null)
                {
                    sNotFoundClusters.add(pClusterName);
                }
                else
                {
                    sClusterMap.put(pClusterName, cluster);
                }
            }
        }
                
        return cluster;
    }

    public static void resetCache()
    {
        // Drops everything computed for one scope: cached rules and intents, the four variable
        // sets, and the concept and cluster lookups. The lookup collections are replaced with new
        // instances rather than cleared in place. go calls this, and ValidateTask.run calls it
        // again before each domain list, because all these values depend on which domains are in
        // scope.
        sAllIntents = null;
        sAllRules = null;
        
        sGlobalVariables = null;
        sTargetVariables = null;
        sEnabledGlobalVariables = null;
        sEnabledTargetVariables = null;
        
        sNotFoundClusters = new ArrayList();
        sClusterMap       = new HashMap();
        sNotFoundConcepts = new ArrayList();
        sConceptMap       = new HashMap();
    }
    
    /**
     * Does reference checks for IML by looking for concept names and verifying they exist.
     * 
     * @param  pMsgObject The object to which the messages should be passed (a list or the message pane)
     * @param  pComponentID The object type and name to be prepended to the message
     * @param  pIML The IML condition for which it is made sure references are valid
     * @param  pLocalVariables The local variables realized in the rule
     * @param  pGlobalVariables The global variables realized in the rule
     * @param  pOwnerDomain The owner domain of the object being validated
     * @param  pDomainList The domain list in context of validation
     * @param  pObjIsEnabled Whether the object to which the IML condition belongs is enabled
     * @return A list that is always empty
     */
    public static List checkImlReferences(
        Object         pMsgObject, 
        String         pComponentID, 
        String         pIML, 
        List           pLocalVariables, 
        Set            pGlobalVariables,
        Domain         pOwnerDomain,
        DomainList     pDomainList,
        boolean        pObjIsEnabled)
    {
        // Findings go only to pMsgObject through addMessageToObject, each prefixed with
        // pComponentID.
        final List conceptList = new ArrayList();
               
        if (pIML != null && pIML.length() > 0)
        {
            // The domain list's language drives both IML parsing and the synonym check. Without a
            // list, parsing gets a null language and both labels stay empty strings.
            final Language language = pDomainList != null ? pDomainList.getLanguage() : null;
            final String languageLabel = language != null ? language.getLabel() : "";
            final Language baseLanguage = language != null ? language.getBaseLanguage() : null;
            final String baseLanguageLabel = baseLanguage != null ? baseLanguage.getLabel() : "";

            try
            {
                int imlLength = pIML.length();
                Set conceptNameSet = new HashSet();
                String message;
                String conceptName;
                
                // Collects every <name> span. Each pass finds the next '<', steps past it, finds
                // the next '>', and takes the trimmed text between them. For "see <Car> or < Boat
                // >" the first pass yields "Car", resumes after its '>', and the next yields
                // "Boat". The scan stops entirely, rather than skipping, at a '<' with no later
                // '>', at a trailing '<', or at an empty name.
                for (int i = 0; i < imlLength; i++)
                {
                    int lessThanIndex = pIML.indexOf('<', i);
                    
                    // indexOf returns -1 when there is no further '<'; that is below i, so the
                    // scan ends.
                    if (lessThanIndex < i) break;
                    
                    // A '<' in the last position cannot enclose a name.
                    if ((lessThanIndex + 1) >= imlLength) break;
                    
                    // The pre-increment moves lessThanIndex past the '<', so it marks the first
                    // character of the name and the search for '>' starts there.
                    int greaterThanIndex = pIML.indexOf('>', ++lessThanIndex);
                                        
                    // Covers both a missing '>' (-1) and "<>", where the '>' sits exactly at the
                    // name start.
                    if (greaterThanIndex <= lessThanIndex) break;
                             
                    conceptName = pIML.substring(lessThanIndex, greaterThanIndex).trim();
                    // Catches names that are only blanks, such as "< >", which are empty after
                    // trimming.
                    if (conceptName.length() <= 0) break;
                    
                    // The set removes repeats, so a concept named several times in one IML string
                    // is looked up and reported once.
                    conceptNameSet.add(conceptName);
                    // Jumps to the '>' so that the loop's i++ resumes just after it.
                    i = greaterThanIndex;
                }
                
                // validate the concept names found
                Iterator i = conceptNameSet.iterator();
                // Each concept gets at most one message, from the first check that fails. The
                // checks run in this order: not found; wrong letter case; disabled while the
                // owning object is enabled. Only when the owner's domain is in the domain list,
                // the concept's domain must also be in it. The concept must also have synonyms or
                // IML for the list's language, its base language or "Any".
                while (i.hasNext())
                {
                    message = null;
                    conceptName = (String) i.next();
                    
                    ConceptData concept = getConceptByName(conceptName);
                    
                    if (concept == null)
                    {
                        message = "CONCEPT '" + conceptName + "' NOT FOUND";
                    }
                    else
                    {
                        String foundName = concept.getName();
                        
                        if (!conceptName.equals(foundName))
                        {
                            message = "CONCEPT '" + conceptName + "' WAS FOUND, BUT THE CASE OF NAME MUST BE '" + foundName + "'";
                        }
                        else if (pObjIsEnabled && !concept.isEnabled())
                        {
                            message = "CONCEPT '" + conceptName + "' IS DISABLED";
                        }
                        else if (pDomainList != null && isDomainInList(pOwnerDomain, pDomainList))
                        {
                            if (!isDomainInList(concept.getDomain(), pDomainList))
                            {
                                message = "CONCEPT '" + conceptName + "' NOT IN TARGET DOMAIN LIST, but the object is";
                            }
                            else if (!conceptHasSynonymsForLanguage(concept, languageLabel, baseLanguageLabel))
                            {
                                message = "CONCEPT '" + conceptName + "' HAS NO '" + languageLabel + "' SYNONYMS";
                            }
                        }
                    }
                    
                    if (message != null)
                    {
                        addMessageToObject(pMsgObject, pComponentID, message);
                    }
                }

                // the check for unrecognized alias lists and VIL variables                
                IMLExpression imlExpression = IMLExpression.fromString(pIML, null, false, language);
                
                // A second pass over the parsed tree, using the same language. The text scan above
                // finds only <...> names, so alias lists, clusters and VIL variables are found by
                // visiting every node.
                if (imlExpression != null)
                {
                    imlExpression.forEach(new IMLExpression.Procedure()
                        {
                            public IMLExpression execute(IMLExpression e)
                            {
                                int type = e.getType();
                                String message = null;
                                
                                // 12 is the VIL expression type
                                if (type == 12)
                                {
                                    IMLVil vilExpr = (IMLVil) e;
                                    VILExpression vilData = vilExpr.getVILExpression();
                                    
                                    if (vilData instanceof AliasExpression)
                                    {
                                        // The alias list is found by name across all domains with
                                        // getAliasList, which reads every alias list on each call.
                                        String aliasListName = vilData.getArgument("list");
                                        
                                        if (aliasListName != null)
                                        {
                                            AliasList al = getAliasList(aliasListName);
                                            
                                            if (al == null)
                                            {
                                                message = "ALIAS LIST '" + aliasListName + "' NOT FOUND";
                                            }
                                            else
                                            {
                                                // The domain check applies only when the owning
                                                // object is in the target list. If the alias list is
                                                // also disabled for an enabled owner, the disabled
                                                // message replaces this one, so each alias reference
                                                // yields one message.
                                                if (pOwnerDomain != null && pDomainList != null
                                                    && isDomainInList(pOwnerDomain, pDomainList)
                                                    && !isDomainInList(al.getDomain(), pDomainList))
                                                {
                                                    message = "ALIAS LIST '" + aliasListName + "' NOT IN TARGET DOMAIN LIST, but the object is";
                                                }
                                                
                                                if (pObjIsEnabled && !al.isEnabled())
                                                {
                                                    message = "ALIAS LIST '" + aliasListName + "' IS DISABLED";
                                                }
                                            }
                                        }
                                    }
                                    else if (vilData instanceof ExpandClusterExpression)
                                    {
                                        String clusterName = vilData.getArgument("clustername");
                                        ClusterData cluster = null;
                                        
                                        try
                                        {
                                            // Lookup failures are reported through Kit and then
                                            // treated as a missing cluster, so the object still
                                            // gets CLUSTER NOT FOUND.
                                            cluster = getClusterByName(clusterName);
                                        }
                                        catch (Exception ex)
                                        {
                                            Kit.handleProgramException(ex);
                                            cluster = null;
                                        }
                                        
                                        if (cluster == null)
                                        {
                                            message = "CLUSTER '" + clusterName + "' NOT FOUND";
                                        }
                                        else
                                        {
                                            // This domain check needs only a domain list, not that
                                            // the owner be in it. As with alias lists, a disabled
                                            // message set next takes its place.
                                            if (pDomainList != null && !isDomainInList(cluster.getDomain(), pDomainList))
                                            {
                                                message = "CLUSTER '" + clusterName + "' NOT IN TARGET DOMAIN LIST, but the object is";
                                            }
                                            
                                            if (pObjIsEnabled && !cluster.isEnabled())
                                            {
                                                message = "CLUSTER '" + clusterName + "' IS DISABLED";
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // check if it's a VIL variable and if it's defined
                                        String vilString = vilExpr.toString();
                                        // Any other VIL node is checked as a variable reference.
                                        // The text from index 1 up to the first "->", trimmed, is
                                        // the object id, and endIndex > 1 requires at least one
                                        // character there. Ids starting with '#' must be in
                                        // pGlobalVariables, and a null set reports every one. Ids
                                        // starting with a letter must be in pLocalVariables. Ids
                                        // starting with anything else are not checked.
                                        int endIndex = vilString.indexOf("->");
                                        
                                        if (endIndex > 1)
                                        {
                                            String objID = vilString.substring(1, endIndex).trim();
                                            
                                            if (objID.charAt(0) == '#')
                                            {
                                                if (pGlobalVariables == null || !pGlobalVariables.contains(objID))
                                                {
                                                    message = "VIL global VARIABLE '" + objID + "' is NOT DEFINED";
                                                }
                                            }
                                            else
                                            {
                                                if (Character.isLetter(objID.charAt(0)))
                                                {
                                                    if (pLocalVariables == null || !pLocalVariables.contains(objID))
                                                    {
                                                        message = "VIL local VARIABLE '" + objID + "' is NOT DEFINED";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                                                
                                if (message != null)
                                {
                                    addMessageToObject(pMsgObject, pComponentID, message);
                                }
                                
                                // Returns the node unchanged; the visit only collects messages.
                                return e;
                            }
                        }
                    );
                }
            }
            catch (Exception ex)
            {
                // A parse or lookup failure ends this object's reference check. It is reported
                // through Kit, not to pMsgObject, so it does not appear in the caller's list.
                Kit.handleProgramException(ex);
            }
        }
        
        return conceptList;
    }
    
    /**
     * Checks the passed object and figure out the kind of message to setup
     * and sends it to the message object.
     */
    static void addMessageToObject(Object pMsgObject, String pComponentID, String pMessage)
    {
        // The component id is prepended first. A String target acts as a further prefix, and the
        // joined line goes to the message pane. A List target receives the id-prefixed text. Any
        // other target, including null, drops the message. For example, target "    *** Rule 'R'
        // -- ", id "action " and message "CLUSTER 'X' NOT FOUND" show as one line joining all
        // three.
        if (pMessage != null)
        {
            pMessage = pComponentID + pMessage;
            
            if (pMsgObject instanceof String)
            {
                setMessage(((String) pMsgObject) + pMessage);
            }
            else if (pMsgObject instanceof List)
            {
                ((List) pMsgObject).add(pMessage);
            }
        }
    }
    
    /**
     * Checks that the global variables referenced in an IML condition are defined
     * in the rules and intents (of the target domain list).
     *  
     * @param  pDomain The domain of the IML owner object
     * @param  pMsgObject The object to pass the messages to (a list or the message pane)
     * @param  pIML The IML condition to check for references
     * @param  pGlobalVariables A set of global variables from all objects
     * @param  pTargetVariables A set of global variables from objects in a target domain list
     * @param  pEnabledGlobalVariables A set of global variables from enabled objects
     * @param  pEnabledTargetVariables A set of global variables from enabled objects in a target domain list
     * @param  pDomainList A domain list in context for the validation
     * @param  pSynsetIML Whether the IML object is a synset IML
     * @param  pObjIsEnabled Whether the object to which the IML condition belongs is enabled
     */
    public static void checkImlVariables(
        Domain pDomain,
        Object pMsgObject, 
        String pIML,
        Set    pGlobalVariables,
        Set    pTargetVariables,
        Set    pEnabledGlobalVariables,
        Set    pEnabledTargetVariables,
        DomainList pDomainList, 
        boolean    pSynsetIML,
        boolean    pObjIsEnabled)
    {
        String message;
        // References come from IML labels, each turned into a '#' name by
        // getGlobalImlVariableRefs. A parse failure there yields an empty list, so no messages
        // follow.
        List variableList = getGlobalImlVariableRefs(pIML, pDomainList != null ? pDomainList.getLanguage() : null);
        
        if (variableList != null)
        {
            // isDomainInList is false when there is no domain list, which turns off both
            // target-list checks below.
            boolean objInTargetDomainList = isDomainInList(pDomain, pDomainList);
            Iterator i = variableList.iterator();
            
            while (i.hasNext())
            {
                message = null;
                String variable = ((String) i.next()).intern();
                
                // Each reference gets at most one message, from the first rule it breaks. Synset
                // IML may not reference variables at all. Otherwise the variable must be defined
                // somewhere, then within the target list when this object is in it, and, for an
                // enabled object, by some enabled rule or intent. Example: #TOTAL is bound only in
                // a disabled rule of the list and referenced by an enabled intent of the list. It
                // is in the global and target sets but not in the enabled ones, so the DISABLED
                // message is added. Each set must be non-null when its branch is reached.
                if (pSynsetIML)
                {
                    message = "VARIABLE REFERENCES ARE NOT ALLOWED IN SYNSET IML -- found VARIABLE '" + variable + "'";
                }
                else if (!pGlobalVariables.contains(variable))
                {
                    message = "referenced VARIABLE '" + variable + "' is NOT DEFINED";
                }
                else if (objInTargetDomainList && !pTargetVariables.contains(variable))
                {
                    message = "referenced VARIABLE '" + variable + "' is NOT DEFINED in target Domain List";
                }
                else if (pObjIsEnabled)
                {
                    if (!pEnabledGlobalVariables.contains(variable) 
                        || (objInTargetDomainList && !pEnabledTargetVariables.contains(variable)))
                    {
                        message = "referenced VARIABLE '" + variable + "' is DEFINED in a DISABLED Rule or Intent";
                    }
                }
                
                if (message != null)
                {
                    // Unlike addMessageToObject, no component id is put before the message.
                    if (pMsgObject instanceof String)
                    {
                        setMessage(((String) pMsgObject) + message);
                    }
                    else if (pMsgObject instanceof List)
                    {
                        ((List) pMsgObject).add(message);
                    }
                }
            }
        }
    }
    
    /**
     * Entry [0] is the IML text and entry [1] the label naming where it came from, shown in the
     * message together with the parser's explanation. Callers run checkImlReferences only when
     * this returns true, so references are looked up only in text that parses as an index
     * expression.
     */
    private static boolean checkIndexIML(final String [] pImlExpressions, final List pMsgList, String pObjType)
    {
        StringBuffer msgBuffer = new StringBuffer();
        boolean isValid = IMLExpression.isValidIndexExpression(pImlExpressions[0], msgBuffer);
            
        if (!isValid)
        {
            pMsgList.add("HAS INVALID " + pObjType + " IML\n    (" + pImlExpressions[1] + "):\n    " + msgBuffer);
        }
        
        return isValid;
    }
    
    /**
     * Finds objects of pType whose DOMAIN attribute is one of pDomains. The search is exact for
     * every type except "RULE/ANSWER", so responses of any answer subtype are included. Each hit
     * is added as its copy(). Errors are reported through Kit, and whatever was gathered so far is
     * returned.
     */
    public static List getDomainListObjectsOfType(Collection pDomains, String pType)
    {
        List list = new ArrayList();
        
        try
        {
            FindExpression findExpression = FindFactory.atom(DomainAttributes.DOMAIN, Operator.IS_ONE_OF, pDomains);
            boolean exactType = !pType.equals("RULE/ANSWER");
            Iterator ai = DictionaryUtilities.getDomainDataService(pType).find(pType, findExpression, exactType);
            
            if (ai != null)
            {
                while (ai.hasNext()) list.add(((DomainDataObject) ai.next()).copy());
            }
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        
        return list;
    }
    
    /** Does rule and intent cycle checks for a DomainList. */
    public static boolean checkDomainListForRuleCycle(
        StringBuffer pMsgBuffer, 
        DomainList   pDomainList,
        ActionRule   pRule, 
        boolean      pUpdate, 
        boolean      pIncludeDisabled)
    {
        // Returns true when no cycle is found. It also returns true with no domain list or no
        // domains, and when pRule belongs to a domain outside the list; in those cases nothing is
        // checked.
        boolean healthy = true;
        
        try
        {
            if (pDomainList != null)
            {
                DomainDataService dds = Execution.context().domainDataService();
                Collection domains = pDomainList.getDomains(dds);
                
                if (domains != null)
                {
                    Domain ruleDomain = pRule != null ? pRule.getDomain() : null;
                    
                    if (ruleDomain == null || domains.contains(ruleDomain))
                    {
                        List errorMsgs = new ArrayList();
                        // Rules and intents go into one list because checkForRuleCycle sorts them
                        // together. Disabled ones are included only when pIncludeDisabled is set.
                        List domainListRules = getDomainListRules(pDomainList, errorMsgs, pIncludeDisabled);
                        
                        if (domainListRules != null)
                        {
                            // A cycle makes the list unhealthy, and the cycle's text is appended
                            // for the caller to show.
                            Sort.Cycle ruleCycle = checkForRuleCycle(domainListRules, pRule, pUpdate);
                            
                            if (ruleCycle != null)
                            {
                                healthy = false;
                                pMsgBuffer.append(ruleCycle.toString());
                            }
                        }
                        else
                        {
                            healthy = false;
                            
                            if (errorMsgs.size() > 0)
                            {
                                Iterator mi = errorMsgs.iterator();
                                
                                while (mi.hasNext())
                                {
                                    pMsgBuffer.append(mi.next());
                                    pMsgBuffer.append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure counts as unhealthy. The stack trace is printed, and the exception is
            // reported to the message pane with a "Rule Cycle Check" prefix.
            healthy = false;
            ex.printStackTrace();
            handleException(ex, null, "Rule Cycle Check");
        }
        
        return healthy;
    }
    
    private static Sort.Cycle checkForRuleCycle(List pRules, ActionRule pTestRule, boolean pUpdate)
    {
        // With pTestRule, the caller's list is changed in place. When pUpdate is set, the first
        // entry with the same uuid is removed before the test rule is appended, so an edited rule
        // is sorted instead of its stored version, not beside it. Sort.sortActionRules reports a
        // cycle by throwing a DictionaryException whose first argument is the Sort.Cycle. Any
        // other DictionaryException, like a successful sort, yields null.
        Sort.Cycle cycle = null;
        
        if (pTestRule != null)
        {
            if (pUpdate)
            {
                String ruleUuid = pTestRule.getUuid();
                
                for (int i = 0; i < pRules.size(); i++)
                {
                    if (((ActionRule) pRules.get(i)).getUuid().equals(ruleUuid))
                    {
                        pRules.remove(i);
                        break;
                    }
                }
            }
            
            pRules.add(pTestRule);
        }
                
        try
        {
            Sort.sortActionRules(pRules);
        }
        catch (DictionaryException ex)
        {
            Object [] args = ex.getArguments();

            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof Sort.Cycle)
            {
                cycle = (Sort.Cycle) args[0];
            }
        }
        
        return cycle;
    }
    
    /**
     * Rules come first, then intents. Cached lists are used when present; otherwise each is loaded
     * for the list's domains without being cached. Disabled objects are dropped unless
     * pIncludeDisabled is set. Exceptions go to the message pane, and the list built so far is
     * returned, never null.
     */
    public static List getDomainListRules(DomainList pDomainList, List pErrorMsgs, boolean pIncludeDisabled)
    {
        List rules = new ArrayList();
        
        if (pDomainList != null)
        {
            try
            {
                Collection domains = pDomainList.getDomains(Execution.context().domainDataService());
                
                // get rules and intents in domain list
                List domainRules = sAllRules != null ? sAllRules : getTestObjectsOfType(domains, "RULE");
                List domainIntents = sAllIntents != null ? sAllIntents : getTestObjectsOfType(domains, "RULE/INTENT");
                
                if (domainRules != null)
                {
                    if (pIncludeDisabled)
                    {
                        rules.addAll(domainRules);	
                    }
                    else
                    {
                        Iterator ri = domainRules.iterator();
                        
                        while (ri.hasNext()) 
                        {
                            ActionRule rule = (ActionRule) ri.next();
                            
                            if (rule.isEnabled()) rules.add(rule);
                        }
                    }
                }
                
                if (domainIntents != null)
                {
                    if (pIncludeDisabled)
                    {
                        rules.addAll(domainIntents);	
                    }
                    else
                    {
                        Iterator ii = domainIntents.iterator();
                        
                        while (ii.hasNext()) 
                        {
                            Intent intent = (Intent) ii.next();
                            
                            if (intent.isEnabled()) rules.add(intent);
                        }
                    }
                    
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, null);
            }
        }
        
        return rules;
    }
        
    /**
     * A null domain collection means the whole dictionary; otherwise only objects in those domains
     * are returned. Sorting by name gives reports in alphabetical order and needs every object to
     * have a non-null name.
     */
    private static List getTestObjectsOfType(Collection pDomains, String pType)
    {
        List objList = pDomains != null 
                        ? getDomainListObjectsOfType(pDomains, pType)
                        : DictionaryUtilities.getAllObjectsOfType(pType);
        
        Collections.sort(objList, new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    return ((DomainDataObject) a).getName().compareTo(((DomainDataObject) b).getName());
                }
            }
        );
        
        return objList;
    }
    
    /**
     * Keeps modifiable preferences whose purpose is BusinessCondition or ContentRestriction and
     * whose data type class is a key of the "bizrules.datatype" configuration map. A preference of
     * those purposes with an unmapped type is left out and produces a warning, whether or not it
     * is modifiable. Names are interned. Any exception, such as a missing configuration map, is
     * reported through Kit, and the names found so far are returned.
     */
    private static List getSettablePreferenceNames()
    {
        List settablePrefs = new ArrayList();
        
        try
        {
            // get preference names
            Collection preferences = Execution.context().preferences().getPreferences();
            String datatype;
            Map biztypes = (Map) Execution.context().config().get(new Key("bizrules.datatype"));
            
            if (preferences != null)
            {
                Iterator i = preferences.iterator();
                while (i.hasNext())
                {
                    Preference pref = (Preference) i.next();		   
                    String name = pref.getName();
                    String type = pref.getPurpose();
                    
                    if (type != null && (type.equals("BusinessCondition") || type.equals("ContentRestriction")))
                    {
                        datatype = pref.getDataTypeClass();
                        
                        String clStr = (String) biztypes.get(datatype);
                        
                        if (clStr != null)
                        {
                            if (pref.isModifiable())
                            {
                                settablePrefs.add(name.intern());
                            }
                        }
                        else
                        {
                            setMessage("WARNING: preference '" + name 
                                + "' uses a DATATYPE '" + datatype + "' NOT DEFINED in configuration");
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        
        return settablePrefs;
    }
    
    /**
     * Each VIL expression found in the text becomes an entry {"{" + expression + "}", name}, so
     * text with two embedded expressions yields two entries. checkIndexIML later parses the braced
     * form as IML.
     */
    private static void addVILToIMLList(List pList, String pString, String pName)
    {
        List vils = VILParser.getVILExpressions(pString);

        for (int i = 0; i < vils.size(); i++)
        {
            pList.add(new String[] {"{" + vils.get(i) + "}", pName});
        }
    }
    
    // Returns true if domain is in domain list, false otherwise
    public static boolean isDomainInList(Domain pDomain, DomainList pDomainList)
    {
        // False for a null domain or list and when the list's domains cannot be read. The list's
        // domains are fetched through the data service on every call; nothing is cached.
        boolean domainIsInList = false;
        
        if (pDomain != null && pDomainList != null)
        {
            try
            {
                Collection domains = pDomainList.getDomains(Execution.context().domainDataService());
                
                if (domains != null && pDomain != null)
                {
                    domainIsInList = domains.contains(pDomain);
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        
        return domainIsInList;
    }
    
    // Returns true if target concept has synonyms in the target or base language, false otherwise
    public static boolean conceptHasSynonymsForLanguage(ConceptData pConcept, String pTargetLanguage, String pBaseLanguage)
    {
        // A synset's language is the suffix after the last '.' of its domain name, so domain
        // "Products.en" gives "en". A synset counts if that suffix is "Any", the base language or
        // the target language, and it has at least one synonym or non-blank IML. The first such
        // synset ends the search. Domain names without a dot, or with the dot first, are skipped.
        boolean conceptHasSynonyms = false;
        
        if (pConcept != null && pTargetLanguage != null)
        {
            try
            {
                // A synset has just one language so we need to check if the read one has the current language
                Iterator synsetIter = pConcept.getSynsetsViaDDS();
                
                if (synsetIter != null)
                {
                    while (synsetIter.hasNext())
                    {
                        SynsetData synset = (SynsetData) synsetIter.next();
                        Domain synsetDomain = synset.getDomain();
                        String synsetDomainName = synsetDomain.getName();
                        int dotIndex = synsetDomainName.lastIndexOf('.');
                        
                        if (dotIndex > 0)
                        {
                            String synsetLanguage = synsetDomainName.substring(dotIndex + 1);
                            
                            if (synsetLanguage.equals("Any") 
                                || synsetLanguage.equals(pBaseLanguage)
                                || synsetLanguage.equals(pTargetLanguage))
                            {
                                Set synonymSet = synset.getSynonyms();
                                String iml = synset.getIML();

                                if ((synonymSet != null && synonymSet.size() > 0)
                                    || (iml != null && iml.trim().length() > 0))
                                {
                                    conceptHasSynonyms = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        
        return conceptHasSynonyms;
    }
    
    static AliasList getAliasList(String pName)
    {
        // Scans every alias list in the data service and returns a copy of the first whose name
        // matches exactly. It returns null for an empty or null name, for no match, and on error.
        // Nothing is cached, so each call rereads all alias lists.
        AliasList foundList = null;
        
        if (pName != null && pName.length() > 0)
        {
            try
            {
                Iterator ai = Execution.context().domainDataService().getAll("ALIAS_LIST");

                if (ai != null)
                {
                    while (ai.hasNext())
                    {
                        AliasList al = (AliasList) ai.next();
                        
                        if (pName.equals(al.getName()))
                        {
                            foundList = (AliasList) al.copy();
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        
        return foundList;
    }
    
    /**
     * Each IMLLabel node adds "#" plus its value, so a label PRODUCT gives "#PRODUCT", and repeats
     * are kept. A failure on one node is swallowed so the remaining nodes are still collected. A
     * parse failure is reported through Kit and an empty list is returned.
     */
    public static List getGlobalImlVariableRefs(String pIML, Language pLanguage)
    {
        final List variableList = new ArrayList();
        
        if (pIML != null && pIML.length() > 0)
        {
            try
            {
                IMLExpression imlExpression = IMLExpression.fromString(pIML, null, false, pLanguage);
                
                if (imlExpression != null)
                {
                    imlExpression.forEach(new IMLExpression.Procedure()
                        {
                            public IMLExpression execute(IMLExpression e)
                            {
                                try
                                {
                                    if (e instanceof IMLLabel)
                                    {
                                        IMLLabel label = (IMLLabel) e;
                                        variableList.add("#" + label.getValue());
                                    }
                                }
                                catch (Exception ex)
                                {                            
                                }

                                return e;
                            }
                        }
                    );
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        
        return variableList;
    }
    
    /**
     * Collects the '#' variables that IML nodes report through getVariable, in visit order and
     * with repeats. Unlike the other helpers, it lets parse and match exceptions through, so
     * getVariables can report them with the object's name.
     */
    public static List getGlobalImlVariables(String pIML, Language pLanguage) throws IMLParseException, MatchException
    {
        final List variableList = new ArrayList();
        
        if (pIML != null && pIML.length() > 0)
        {
            IMLExpression imlExpression = IMLExpression.fromString(pIML, null, false, pLanguage);
            
            if (imlExpression != null)
            {
                imlExpression.forEach(new IMLExpression.Procedure()
                    {
                        public IMLExpression execute(IMLExpression e)
                        {
                            String var = e.getVariable();
                            
                            if (var != null && var.startsWith("#")) variableList.add(var);
                            
                            return e;
                        }
                    }
                );
            }
        }
        
        return variableList;
    }
    
    public static Set [] getGlobalVariables(DomainList pDomainList)
    {
        // Result slots: [0] variables from all scanned rules and intents, [1] from those in
        // pDomainList's domains, [2] from enabled ones, [3] from enabled ones in the list. Each
        // built-in name goes into all four, so a built-in reference passes every definition check
        // for non-synset IML.
        Set [] variableSets = new Set[4];
        Set globalVariables = new HashSet();
        Set targetVariables = new HashSet();
        Set enabledGlobalVariables = new HashSet();
        Set enabledTargetVariables = new HashSet();
        int builtInCount = sBuiltInVariables.length;
        
        // add built-in variables
        for (int i = 0; i < builtInCount; i++)
        {
            globalVariables.add(sBuiltInVariables[i]);
            targetVariables.add(sBuiltInVariables[i]);
            enabledGlobalVariables.add(sBuiltInVariables[i]);
            enabledTargetVariables.add(sBuiltInVariables[i]);
        }
        
        try
        {
            Collection domains = pDomainList != null ? pDomainList.getDomains(Execution.context().domainDataService()) : null;
                    
            // add variables in rules
            if (sAllRules == null) sAllRules = getTestObjectsOfType(domains, "RULE");
            
            // Rules are loaded and cached for the list's domains, or for the whole dictionary
            // without a list. When the caches were filled for this same list, every object is in
            // it, so slot 1 equals slot 0 and slot 3 equals slot 2. Without a list, slots 1 and 3
            // hold only the built-ins.
            if (sAllRules != null)
            {
                Iterator i = sAllRules.iterator();
                
                while (i.hasNext()) 
                {
                    ActionRule rule = (ActionRule) i.next();
                    // Rules contribute the variables of their sentence condition, intents those of
                    // their language condition.
                    getVariables(rule, "Rule", rule.getSentenceCondition(), globalVariables, targetVariables, 
                        enabledGlobalVariables, enabledTargetVariables, pDomainList);
                }
            }
            
            // add variables in intents
            if (sAllIntents == null) sAllIntents = getTestObjectsOfType(domains, "RULE/INTENT");
                              
            if (sAllIntents != null)
            {   
                Iterator i = sAllIntents.iterator();
                
                while (i.hasNext())
                {
                    Intent intent = (Intent) i.next();
                    getVariables(intent, "Intent", intent.getLanguageCondition(), globalVariables, targetVariables, 
                        enabledGlobalVariables, enabledTargetVariables, pDomainList);
                }
            }
        }
        catch (Exception ex)
        {
            // A failure leaves the sets with whatever was added before it; the array is still
            // returned.
            Kit.handleProgramException(ex);
        }
        
        variableSets[0] = globalVariables;
        variableSets[1] = targetVariables;
        variableSets[2] = enabledGlobalVariables;
        variableSets[3] = enabledTargetVariables;
        
        return variableSets;
    }
    
    private static void getVariables(
        DomainDataObject pDDObj, 
        String           pObjType, 
        String           pIML, 
        Set              pGlobalList, 
        Set              pTargetList, 
        Set              pEnabledGlobalList, 
        Set              pEnabledTargetList, 
        DomainList       pDomainList)
    {
        if (pIML != null)
        {
            // These two flags decide which sets each variable joins: the global set in every case,
            // the enabled set when the object is enabled, the target set when its domain is in the
            // list, and the enabled target set when both hold.
            boolean inDomainList = isDomainInList(pDDObj.getDomain(), pDomainList);
            boolean objEnabled = pDDObj.isEnabled();

            // add the intent variables for the current intent
            if (pDDObj instanceof Intent)
            {
                // Each intent defines an implicit variable: "#INTENT_" plus its name with spaces
                // turned into underscores, uppercased, so intent "Track order" defines
                // #INTENT_TRACK_ORDER. This runs only when the intent has IML, because of the
                // enclosing null check.
                String intentVariable = "#INTENT_" + pDDObj.getName().replaceAll(" ", "_").toUpperCase();
                
                pGlobalList.add(intentVariable);
                
                if (objEnabled)
                {
                    pEnabledGlobalList.add(intentVariable);
                }
                
                if (inDomainList)
                {
                    pTargetList.add(intentVariable);
                    
                    if (objEnabled)
                    {
                        pEnabledTargetList.add(intentVariable);
                    }
                }
            }
            
            if (pIML != null)
            {
                String objName = pDDObj.getName();
                
                try
                {
                    List variableList = getGlobalImlVariables(pIML, pDomainList != null ? pDomainList.getLanguage() : null);
                    
                    if (variableList != null)
                    {
                        Iterator vi = variableList.iterator();
                        
                        while (vi.hasNext())
                        {
                            String variable = (String) vi.next();
                            String upperVariable = variable.toUpperCase();

                            // Definitions are stored uppercased. A mixed-case definition such as
                            // #Total still registers as #TOTAL, with a warning naming the object.
                            if (!variable.equals(upperVariable))
                            {
                                setMessage("    *** Global Variable '" + variable + "' defined in " 
                                    + pObjType + " '" + objName + "' IS NOT UPPERCASE");
                            }
                            
                            pGlobalList.add(upperVariable);
                            
                            if (objEnabled)
                            {
                                pEnabledGlobalList.add(upperVariable);
                            }
                            
                            if (inDomainList)
                            {
                                pTargetList.add(upperVariable);
                                
                                if (objEnabled)
                                {
                                    pEnabledTargetList.add(upperVariable);
                                }
                            }
                            
                        }
                    }
                }
                catch (IMLParseException ex)
                {
                    // Parse and match errors are reported per object and do not stop the scan of
                    // the other rules and intents.
                    setMessage("    *** IML PARSE EXCEPTION in " + pObjType + " '" + objName + "': " + ex.getMessage());
                }
                catch (MatchException ex)
                {
                    setMessage("    *** IML MATCH EXCEPTION in " + pObjType + " '" + objName + "': " + ex.getMessage());
                }
            }
        }
    }
    
    /**
     * The counterpart of getGlobalImlVariables: it keeps the variables that do not start with '#',
     * which are local to the IML. Failures are reported through Kit, and the list found so far is
     * returned.
     */
    public static List getLocalImlVariables(String pIML, Language pLanguage)
    {
        final List variableList = new ArrayList();
        
        if (pIML != null && pIML.length() > 0)
        {
            try
            {
                IMLExpression imlExpression = IMLExpression.fromString(pIML, null, false, pLanguage);
                
                if (imlExpression != null)
                {
                    imlExpression.forEach(new IMLExpression.Procedure()
                        {
                            public IMLExpression execute(IMLExpression e)
                            {
                                String var = e.getVariable();
                                
                                if (var != null && !var.startsWith("#")) variableList.add(var);
                                
                                return e;
                            }
                        }
                    );
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        
        return variableList;
    }
    
    public static List getResponsesForTemplate(Template pTemplate)
    {
        // Returns null, not an empty list, when the template is null, no response uses it, or the
        // search fails. Callers test for null before size.
        List responseList = null;
        
        if (pTemplate != null)
        {
            try
            {
                List templateList = new ArrayList();
                templateList.add(pTemplate);
                // Searches type "RULE/ANSWER/TEMPLATE" exactly, for responses whose template
                // attribute is this template.
                FindExpression expr = FindFactory.atom(Answer.ATTR_TEMPLATE, Operator.IS_ONE_OF, templateList);
                Iterator ai = Execution.context().domainDataService().find("RULE/ANSWER/TEMPLATE", expr, true);
                
                if (ai != null && ai.hasNext())
                {
                    responseList = new ArrayList();
                    
                    while (ai.hasNext()) responseList.add(ai.next());
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        
        return responseList;
    }
    
    static void handleException(Exception pException, List pErrorList, String pMsgPrefix)
    {
        // The text is the prefix plus the exception's message, or the prefix plus the class name
        // when the message is null. With prefix "Rule Cycle Check" and a NullPointerException
        // without a message, that gives "EXCEPTION -- Rule Cycle
        // Checkjava.lang.NullPointerException". A non-null list gets the line; otherwise it goes
        // to the message pane. The stack trace is printed in both cases.
        if (pException != null)
        {
            String prefix = pMsgPrefix != null ? pMsgPrefix : "";
            String message = pException.getMessage();
            
            if (message == null)
            {
                message = prefix + pException.getClass().getName();
            }
            else
            {
                message = prefix + message;
            }
            
            if (pErrorList != null)
            {
                pErrorList.add("EXCEPTION -- " + message);
            }
            else
            {
                setMessage("EXCEPTION -- " + message);
            }
            
            pException.printStackTrace();
        }
    }

    public static List validateAliasList(AliasList pAL, DomainList pDomainList)
    {
        // Message lines come back without the alias-list prefix, which validateAliasLists adds.
        // Any exception ends the remaining checks and becomes an EXCEPTION line in the result.
        List errorMsgs = new ArrayList();
               
        try
        {
            String alName = pAL.getName();
            if (alName == null || alName.trim().length() == 0) errorMsgs.add("HAS NO NAME");
            Domain domain = pAL.getDomain();
            
        	// Alias lists must live outside the CONCEPT layer; being in it is reported with the
        	// domain name.
        	if (domain.getLayer().equals("CONCEPT"))
            {
        		errorMsgs.add("IS IN A CONCEPT DOMAIN: " + domain.getName());
            }

        	// Domain-list checks on referenced concepts apply only when the alias list itself is
        	// in the list.
        	boolean aliasListIsInTargetDomainList = false;
        	
            if (pDomainList != null)
                aliasListIsInTargetDomainList = isDomainInList(domain, pDomainList);

            String rootConceptName;
        	ConceptData concept;
        	boolean rootConceptFound = false;
            
            // check root or start concept name
            rootConceptName = AliasListFrame.getRootConceptName(pAL);
           
            if (rootConceptName != null) 
        	{
                // The root concept is looked up directly in OntologyKit, bypassing the lookup
                // cache. The domain check takes priority over the enabled check, so at most one of
                // the two is reported.
                concept = OntologyKit.getConceptByName(rootConceptName);
            	
                if (concept == null) 
            	{
            		errorMsgs.add("specified ROOT CONCEPT '" + rootConceptName + "' NOT FOUND");
            	}
                else
                {
                	rootConceptFound = true;
                	
                    if (aliasListIsInTargetDomainList && !isDomainInList(concept.getDomain(), pDomainList))
                    {
                        errorMsgs.add("ROOT CONCEPT '" + rootConceptName + "' NOT IN TARGET DOMAIN LIST, but the Alias List is");
                    }
                    else if (!concept.isEnabled())
                    {
                        errorMsgs.add("ROOT CONCEPT '" + rootConceptName + "' IS NOT ENABLED");
                    }
                }
        	}
        	
            // check context variable name
            String contextProperty = AliasListFrame.getContextProperty(pAL);
        	
            if (contextProperty != null) 
        	{
        		// The context property must be one of the variable names that AliasListFrame
        		// provides.
        		List variablesList = AliasListFrame.getVariableNamesList();
        		
        		if (variablesList == null || !variablesList.contains(contextProperty)) 
            	{
        			errorMsgs.add("specified CONTEXT VARIABLE '" + contextProperty + "' NOT FOUND");
            	}
        	}
        	
            boolean uemEnabled = AliasListFrame.isUemEnabled(pAL);
        	
            // A UEM-enabled list must have a root concept or be bound to a context property.
            if (uemEnabled && rootConceptName==null && contextProperty==null) 
        	{
            	errorMsgs.add("UEM ENABLED ALIAS LIST IS NEITHER A CONCEPT NOR CONTEXT PROPERTY LIST");
        	}
        	
            // One key set spans labels, words and variables. A key that appears in two sections,
            // for example as both a label and a word, is reported as a duplicate.
            Set keySet = new HashSet();
            Iterator i = pAL.getLabels().iterator();
            
            // check the labels
            while (i.hasNext())
            {
            	String key = (String) i.next();
                String value = pAL.getLabelAlias(key);
                
                if (keySet.contains(key))
                {
                    errorMsgs.add("DUPLICATE KEY: \'" + key + '\'');
                }
                else
                {
                    keySet.add(key);
                }
                
                 if (value == null || value.trim().length() == 0)
                 {
                     errorMsgs.add("KEY '" + key + "' HAS NO VALUE");
                 }
            }
            
            // check the words
            Iterator wordIter = pAL.getWords().iterator();
            
            while (wordIter.hasNext())
            {
            	String key = (String) wordIter.next();
                String value = pAL.getWordAlias(key);
                
                if (keySet.contains(key))
                {
                    errorMsgs.add("DUPLICATE KEY: \'" + key + '\'');
                }
                else
                {
                    keySet.add(key);
                }
                
                if (value == null || value.trim().length() == 0)
                {
                    errorMsgs.add("KEY '" + key + "' HAS NO VALUE");
                }
                else
                {
                	// When a root concept was found, every word entry that has a value is reported
                	// as not being a concept.
                	if (rootConceptFound)
                	{
                        errorMsgs.add("KEY '" + key + "' IS NOT A CONCEPT");
                	}
                }
            }
            
            // check the variables
            Iterator variableIter = pAL.getVariables().iterator();
            
            while (variableIter.hasNext())
            {
            	String key = (String) variableIter.next();

                String value = pAL.getVariableAlias(key);
                
                if (keySet.contains(key))
                {
                    errorMsgs.add("DUPLICATE KEY: \'" + key + '\'');
                }
                else
                {
                    keySet.add(key);
                }
                
                if (value == null || value.trim().length() == 0)
                {
                    errorMsgs.add("KEY '" + key + "' HAS NO VALUE");
                }
            }
            
            // Counts distinct keys across all three sections; zero means no entry of any kind was
            // defined.
            if (keySet.size() == 0)
            {
                errorMsgs.add("HAS NO ENTRIES");
            }
            
            // validate each key as a concept if it's a concept
            
            i = pAL.getLabels().iterator();
            
            while (i.hasNext())
            {
            	String key = (String) i.next();
            	
            	// A concept label holds the name between the first '<' and the first '>', so "<Red
            	// Wine>" gives "Red Wine". Each name goes through the lookup cache. It must exist,
            	// match in case, and descend from the root concept when one was found. Then either
            	// the domain-list message (only when the alias list is in the list) or, failing
            	// that check, the disabled message is added.
            	if (AliasList.isConcept(key))
            	{
                    int startIndex = key.indexOf('<');
                    int endIndex = key.indexOf('>');
                    
                    if (startIndex >= 0 && endIndex > startIndex)
                    {
                        String conceptName = key.substring(startIndex + 1, endIndex);
                        concept = getConceptByName(conceptName);
                        
                        if (concept == null)
                        {
                            errorMsgs.add("key CONCEPT '" + key + "' NOT FOUND");
                        }
                        else
                        {
                            String foundName = concept.getName();
                            
                            if (!conceptName.equals(foundName))
                            {
                                errorMsgs.add("CONCEPT '" + conceptName + "' WAS FOUND, BUT THE CASE OF NAME MUST BE '" 
                                    + foundName + "'");
                            }
                            
                        	if (rootConceptFound)
                        	{
                                if (!OntologyKit.isConceptTypeOfRoot(conceptName, rootConceptName))
                                {
                                    errorMsgs.add("key CONCEPT '" + key + "' IS NOT a DESCENDANT OF ROOT CONCEPT");
                                }
                        	}
                        	
                            if (aliasListIsInTargetDomainList && !isDomainInList(concept.getDomain(), pDomainList))
                            {
                                errorMsgs.add("key CONCEPT '" + conceptName + "' NOT IN TARGET DOMAIN LIST, but the ALIAS LIST is");
                            }
                            else if (!concept.isEnabled())
                            {
                                errorMsgs.add("key CONCEPT '" + conceptName + "' IS NOT ENABLED");
                            }
                        }
                    }
            	}
            }
        }
        catch (Exception ex)
        {
            handleException(ex, errorMsgs, null);
        }
        
        return errorMsgs;
    }
    
    public static List validateDomainList(DomainList pDL)
    {
        // Each domain id must resolve through the data service. The scan stops at the first domain
        // in the CONCEPT layer, so ids after it are not resolved. When no concept-layer domain is
        // found, including with a null id list, the result is HAS NO CONCEPT DOMAINS.
        List errorMsgs = new ArrayList();
        
        try
        {
            boolean foundConceptDomain = false;
            List domainIDs = pDL.getDomainIDs();
            
            if (domainIDs != null)
            {
                DomainDataService dds = Execution.context().domainDataService();
                Iterator di = domainIDs.iterator();
                Domain domain;
                
                while (di.hasNext())
                {
                    String domainID = (String) di.next();
                    domain = (Domain) dds.get("DOMAIN", domainID);
                    
                    if (domain == null)
                    {
                        errorMsgs.add("referenced DOMAIN NOT FOUND id=" + domainID);
                    }
                    else
                    {
                        if (domain != null && domain.getLayer().equals("CONCEPT"))
                        {
                            foundConceptDomain = true;
                            break;
                        }
                    }
                }
            }
            
            if (!foundConceptDomain)
            {
                errorMsgs.add("HAS NO CONCEPT DOMAINS");
            }
        }
        catch (Exception ex)
        {
            handleException(ex, errorMsgs, null);
        }
        
        return errorMsgs;
    }
    
    public static List validateIntent(
        Intent pIntent, 
        Set    pGlobalVariables, 
        Set    pTargetVariables,
        Set    pEnabledGlobalVariables,
        Set    pEnabledTargetVariables,
        DomainList pDomainList
        )
    {
        // Message lines come back without the intent prefix, which validateIntents adds.
        List errorMsgs = new ArrayList();
        
        try
        {
            boolean intentIsEnabled = pIntent.isEnabled();
            
            // verify it has a name
            String intentName = pIntent.getName();
            if (intentName == null || intentName.trim().length() == 0) errorMsgs.add("HAS NO NAME");
            
            // verify it is not in a concept domain
            Domain domain = pIntent.getDomain();
            
            // Intents must live outside the CONCEPT layer.
            if (domain.getLayer().equals("CONCEPT"))
            {
                errorMsgs.add("IS IN A CONCEPT DOMAIN: " + domain.getName());
            }

            List variableList = null;
            String iml = pIntent.getLanguageCondition();            
            
            // verify it contains a valid IML string
            if (iml != null && iml.length() > 0)
            {
                StringBuffer msgBuffer = new StringBuffer();
                
                // Only IML that parses as a question expression goes on to the variable and
                // reference checks. For invalid or missing IML, variableList stays null, and every
                // parameter variable below is then reported as undefined.
                if (!IMLExpression.isValidQuestionExpression(iml, msgBuffer))
                {
                    errorMsgs.add("HAS INVALID IML:\n    " + msgBuffer);
                }
                else
                {
                    // make sure all variables found are defined
                    variableList = IntentFrame.getImlVariables(iml);
                    // The variables bound in the intent's IML, from IntentFrame.getImlVariables,
                    // are what the parameters are checked against; the global sets check the '#'
                    // references.
                    checkImlVariables(domain, errorMsgs, iml, 
                        pGlobalVariables, pTargetVariables, 
                        pEnabledGlobalVariables, pEnabledTargetVariables, 
                        pDomainList, false, intentIsEnabled);
                    // Null local variables are passed, so any letter-initial VIL variable
                    // referenced in an intent's IML is reported as not defined.
                    checkImlReferences(errorMsgs, "", iml, null, pGlobalVariables, domain, pDomainList, intentIsEnabled);
                }
            }
            else
            {
                errorMsgs.add("HAS NO IML");
            }
            
            // verify concepts are defined for each of its parameters
            List parametersList = pIntent.getParameters();
            
            if (parametersList != null && parametersList.size() > 0)
            {
                Iterator pi = parametersList.iterator();
                
                while (pi.hasNext())
                {
                    Intent.Parameter parameter = (Intent.Parameter) pi.next();
                    // Parameter names in messages come from the default language.
                    String parameterName = parameter.getName(sDefaultLanguage);
                    String rootConceptName = parameter.getRootConcept();
                    
                    if (rootConceptName == null || rootConceptName.trim().length() == 0)
                    {
                        errorMsgs.add("PARAMETER '" + parameterName + "' HAS NO ROOT CONCEPT");
                    }
                    else
                    {
                        // The root concept goes through the lookup cache. Its domain check needs
                        // only a domain list, and the domain and the disabled messages can both be
                        // added for one parameter.
                        ConceptData concept = getConceptByName(rootConceptName);
                        
                        if (concept == null)
                        {
                            errorMsgs.add("The ROOT CONCEPT '" + rootConceptName + "' of parameter '" 
                                + parameterName + "' NOT FOUND");
                        }
                        else
                        {
                            if (pDomainList != null && !isDomainInList(concept.getDomain(), pDomainList))
                            {
                                errorMsgs.add("ROOT CONCEPT '" + rootConceptName + "' NOT IN TARGET DOMAIN LIST, but the Intent is");
                            }

                            if (intentIsEnabled && !concept.isEnabled())
                            {
                                errorMsgs.add("ROOT CONCEPT '" + rootConceptName + "' IS DISABLED");
                            }
                        }
                    }
                    
                    // make sure that the variables of parameters are defined in IML
                    String variable = parameter.getVariable();
                    
                    // A parameter's variable must be among the variables bound in the intent's
                    // IML.
                    if (variable != null && (variableList == null || !variableList.contains(variable)))
                    {
                        errorMsgs.add("The VARIABLE '" + variable + "' of parameter '" 
                            + parameterName + "' IS NOT DEFINED in the Intent's IML expression");
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The prefix names the intent and its domain so the line can be told apart from
            // per-field messages in the result.
            String msgPrefix = "    *** Intent '" + pIntent.getName() + ":" + pIntent.getDomain().getName() + "' -- ";
            
            handleException(ex, errorMsgs, msgPrefix);
        }

        return errorMsgs;
    }
    
    public static List validateProfile(Profile pProfile)
    {
        // Name and domain layer are checked first. The profile's condition string is then parsed
        // by BusinessCondPanel, and each comparison variable is checked by validateAndCondition.
        List errorMsgs = new ArrayList();
        
        try
        {
            // verify it has a name
            String profileName = pProfile.getName();
            
            if (profileName == null || profileName.trim().length() == 0)
            {
                errorMsgs.add("HAS NO NAME");
            }
            
            // verify it is not in a concept domain
            Domain domain = pProfile.getDomain();
            
            if (domain.getLayer().equals("CONCEPT"))
            {
                errorMsgs.add("IS IN A CONCEPT DOMAIN: " + domain.getName());
            }
            
            validateAndCondition(
                BusinessCondPanel.getConditionForString(pProfile.getCondition()),
                errorMsgs
            );
        }
        catch (Exception ex)
        {
            String msgPrefix = "    *** Profile '" + pProfile.getName() + ":" + pProfile.getDomain().getName() + "' -- ";
            
            handleException(ex, errorMsgs, msgPrefix);
        }
        
        return errorMsgs;
    }

    
    static void validateAndCondition(Condition pAndCondition, List pErrorMsgs)
    {
        // A null condition gives no messages.
        if (pAndCondition != null)
        {
            // collect the comparison conditions, flattening OR conditions into their parts
            List conditionList = new ArrayList();
            
            // Only the top level is walked. OR children are added one level deep and comparisons
            // as they are; other kinds of child are ignored. Every collected item is later cast to
            // ComparisonCondition, so OR parts are expected to be comparisons.
            for (int j = 0; j < pAndCondition.size(); j++)
            {
                Condition condition = (Condition) pAndCondition.get(j);
                
                if ((Object) condition instanceof OrCondition)
                {
                    int orConditions = condition.size();
                    
                    for (int k = 0; k < orConditions; k++)
                    {
                        conditionList.add(condition.get(k));
                    }
                }
                else if ((Object) condition instanceof ComparisonCondition)
                {
                    conditionList.add(condition);
                }
            }
            
            if (conditionList.size() > 0)
            {
                Map criterionMap = BusinessCondPanel.getCriterionMap();
                ComparisonCondition matchCondition;
                Object variableObject;
                ComparableValue cValue;
                String operatorString;
                
                // verify if the variables in condition are defined
                
                for (int j = 0; j < conditionList.size(); j++)
                {
                    matchCondition = (ComparisonCondition) conditionList.get(j);
                    // Slot 0 holds the variable side and slot 1 the compared value.
                    variableObject = matchCondition.get(0);
                    cValue = (ComparableValue) matchCondition.get(1);
                    operatorString = matchCondition.getName();
                    
                    String variableString;
                    
                    if (variableObject instanceof ComparableValue)
                    {
                        variableString = ((ComparableValue) variableObject).getSymbolicValue();
                    }
                    else
                    {
                        variableString = variableObject.toString();
                    }
                    
                    // The text is the variable, the operator name and the value joined by spaces.
                    // A variable that is not a key of BusinessCondPanel's criterion map is
                    // reported with that text.
                    String conditionString = variableString + " " + operatorString + " " + cValue;
                                        
                    if (criterionMap.get(variableString) == null)
                    {
                        pErrorMsgs.add("CONDITION '" + conditionString + "' HAS UNKNOWN VARIABLE -- " + variableString);
                    }
                }
            }
            else
            {
                // A condition with no comparisons at the top level or one level under an OR counts
                // as empty.
                pErrorMsgs.add("HAS NO CONDITIONS");
            }
        }
    }
    
    public static List validateResponse(GenericAnswer pResponse, DomainList pDomainList)
    {
        // Message lines come back without the response prefix, which validateResponses adds.
        List errorMsgs = new ArrayList();
        
        try
        {
            Set intentSet = pResponse.getIntents();
            boolean responseIsEnabled = pResponse.isEnabled();
            DomainDataService dds = Execution.context().domainDataService();
            // Without a domain list, the language comes from DictionaryManager's current domain
            // list. Its name selects which language's content and wizard are checked.
            Language language = pDomainList != null 
                ? pDomainList.getLanguage()
                : DictionaryManager.getInstance().getDomainList().getLanguage();
            String languageName = language.getName();
            
            // verify it has a name
            String responseName = pResponse.getName();
            
            if (responseName == null || responseName.trim().length() == 0)
            {
                errorMsgs.add("HAS NO NAME");
            }

            if (pResponse instanceof Answer)
            {
                Answer answer = (Answer) pResponse;
                
                // verify it is not in a concept domain
                Domain domain = pResponse.getDomain();
                
                if (domain.getLayer().equals("CONCEPT"))
                {
                    errorMsgs.add("IS IN A CONCEPT DOMAIN: " + domain.getName());
                }
                
                // verify its purpose exists in the configuration
                boolean purposeFound = false;
                // The purpose must equal one of the purpose types AnswerPart reports from
                // configuration.
                int purposeID = answer.getPurpose();
                int [] purposeIDs = AnswerPart.getPurposeTypes();
                
                for (int i = 0; i < purposeIDs.length; i++)
                {
                    if (purposeID == purposeIDs[i])
                    {
                        purposeFound = true;
                        break;
                    }
                }
                
                if (!purposeFound) 
                {
                    errorMsgs.add("IS ASSIGNED TO A PURPOSE '" + purposeID + "' WHICH IS NOT DEFINED IN THE CONFIGURATION");
                }
                
                // verify it has content
                Set aLangSet = null;
                Map contentMap = answer.getContentElements();
                // Content must exist for at least one language, counted by the keys of the content
                // map.
                if (contentMap != null) aLangSet = contentMap.keySet();
                
                if (aLangSet == null || aLangSet.size() == 0)
                {
                    errorMsgs.add("HAS NO CONTENT FOR ANY LANGUAGE");
                }
                
                // verify it is using an existing template
                final Template responseTemplate = answer.getTemplate();
                
                if (responseTemplate == null)
                {
                    errorMsgs.add("TEMPLATE NOT FOUND");
                }
                else
                {
                    // A disabled template matters only for an enabled response.
                    if (responseIsEnabled && !responseTemplate.isEnabled())
                    {
                        errorMsgs.add("TEMPLATE IS DISABLED");
                    }
                    
                    // verify it is has all of the fields of the template
                    List fieldsList = responseTemplate.getFields();
                    
                    if (fieldsList != null && fieldsList.size() > 0)
                    {
                        boolean hasAtLeastOneField = false;
                        Iterator fi = fieldsList.iterator();
                        
                        // Each template field is checked against the response content for the
                        // selected language. The content type must equal the field type, and a
                        // required field needs a value or an IM reference. A field with no content
                        // for that language is reported only if it is required.
                        while (fi.hasNext())
                        {
                            Field field = (Field) fi.next();
                            String fieldID = field.getID();
                            String fieldName = field.getName(sDefaultLanguage);
                            Type fieldType = field.getType();
                            boolean fieldIsRequired = field.isRequired();
                            ContentElement content = answer.getContentElement(fieldID, languageName);
                                                        
                            if (content != null)
                            {
                                Type responseFieldType = content.getType();
                                
                                if (!fieldType.equals(responseFieldType))
                                {
                                     errorMsgs.add("FIELD TYPE MISMATCH: field = '" + fieldName 
                                         + "'; field type = '" + responseFieldType + "' should be '" + fieldType + '\'');
                                }
                                
                                String imReference = content.getIMReference();
                                String fieldValue = content.getValue();
                                
                                if (fieldIsRequired && fieldValue == null && imReference == null)
                                {
                                    errorMsgs.add("REQUIRED FIELD '" + fieldName + "' IS NOT SET");
                                }
                                else if (fieldValue != null)
                                {
                                    hasAtLeastOneField = true;
                                    
                                    // check for properties in the field
                                    Matcher m = sPropertyPattern.matcher(fieldValue);
                                    
                                    // Every macro in a field value is checked, and the first
                                    // matching branch decides its kind.
                                    while (m.find())
                                    {
                                        String aliasListName = null;
                                        String macro = m.group(1);
                                        boolean conceptProperty = false;
                                        boolean contextProperty = false;
                                        
                                        // check the user context properties
                                        if (macro.startsWith(sContextPropertyName))
                                        {
                                            // For a UserContextProperty macro, the rest of the
                                            // text is an alias list name.
                                            // "{UserContextProperty:Regions}" refers to list
                                            // "Regions", which must then be a context-property
                                            // list.
                                            int macroLength = sContextPropertyName.length();
                                            
                                            aliasListName = macro.substring(macroLength);
                                            contextProperty = true;
                                        }
                                        
                                        // check the concept properties
                                        else if (macro.startsWith(sConceptPropertyName))
                                        {
                                            int macroLength = sConceptPropertyName.length();
                                            String macroString = macro.substring(macroLength);
                                            
                                            if (macroString.length() > 0)
                                            {
                                                // The argument text splits at commas with any
                                                // surrounding blanks, so "Colors , color" gives
                                                // ["Colors", "color"]. Exactly two parts are
                                                // required: an alias list name and an intent
                                                // parameter id.
                                                String [] macroArgs = macroString.split("\\s*,\\s*");
                                                
                                                if (macroArgs.length == 2)
                                                {
                                                    aliasListName = macroArgs[0];
                                                    
                                                    String parameterName = macroArgs[1];
                                                    // The macro needs exactly one assigned intent so
                                                    // that the parameter id has a single owner. That
                                                    // intent is found by name through the intent service
                                                    // and must have a parameter with this id.
                                                    int intentCount = intentSet.size();
                                                    
                                                    // verify it has 1 intent and it has the parameter
                                                    if (intentCount == 0)
                                                    {
                                                        errorMsgs.add("CONCEPT PROPERTY MACRO WITHOUT AN INTENT WITH A CONCEPT PARAMETER");
                                                    }
                                                    else if (intentCount == 1)
                                                    {
                                                        Iterator intentIter = intentSet.iterator();
                                                        String intentName = (String) intentIter.next();
                                                        Intent intent = Execution.context().intents().getIntentByName(intentName);
                                                        
                                                        if (intent != null)
                                                        {
                                                            if (!intentHasParameter(intent, parameterName))
                                                            {
                                                                errorMsgs.add("CONCEPT PROPERTY PARAMETER '" 
                                                                    + parameterName + "' NOI DEFINED IN ASSIGNED INTENT");
                                                            }
                                                        }
                                                        else
                                                        {
                                                            errorMsgs.add("CONCEPT PROPERTY MACRO -- ASSIGNED INTENT '" 
                                                                + intentName + "' NOT FOUND");
                                                        }
                                                    }
                                                    else
                                                    {
                                                        errorMsgs.add("CONCEPT PROPERTY MACRO WITH MORE THAN 1 ASSIGNED INTENT");
                                                    }
                                                    
                                                    conceptProperty = true;
                                                }
                                                else
                                                {
                                                    errorMsgs.add("CONCEPT PROPERTY '" + macroString 
                                                        + "' DOESN'T HAVE 2 ARGS: AliasList,IntentParameter");
                                                }
                                            }
                                            else
                                            {
                                                errorMsgs.add("CONCEPT PROPERTY IS MISSING ARGS: AliasList,IntentParameter");
                                            }
                                        }
                                        else
                                        {
                                            // Other macros are checked only when they contain ':',
                                            // and only by the name before it, which must be a
                                            // configured VIL macro. A failing configuration lookup
                                            // is reported through Kit, not in the result.
                                            int colonIndex = macro.indexOf(':');

                                            if (colonIndex >= 0)
                                            {
                                                String macroName = macro.substring(0, colonIndex);
                                                
                                                // check against the configuration
                                                try
                                                {
                                                    VILMacro vilMacro = VILMacro.getMacro(macroName);
                                                    
                                                    if (vilMacro == null)
                                                    {
                                                        errorMsgs.add("UNKNOWN VIL MACRO: '" + macroName + "' in '" + fieldID + "' field");
                                                    }
                                                }
                                                catch (ConfigException ex)
                                                {
                                                    Kit.handleProgramException(ex);
                                                }
                                            }
                                        }
                                                                            
                                        // An alias list named by a property macro must exist, be
                                        // in the domain list when one is given, be of the kind the
                                        // macro needs, and be enabled when the response is.
                                        if (aliasListName != null && aliasListName.length() > 0)
                                        {
                                            // check if the alias list exists
                                            AliasList aliasList = getAliasList(aliasListName);

                                            if (aliasList == null)
                                            {
                                                errorMsgs.add("ALIAS LIST '" + aliasListName + "' NOT FOUND");
                                            }
                                            else
                                            {
                                            	if (pDomainList != null && !isDomainInList(aliasList.getDomain(), pDomainList))
                                            	{
                                                    errorMsgs.add("ALIAS LIST '" + aliasListName 
                                                        + "' NOT IN TARGET DOMAIN LIST, but the response is");
                                            	}

                                                if (conceptProperty && AliasListFrame.getRootConceptName(aliasList) == null)
                                                {
                                                    errorMsgs.add("ALIAS LIST '" + aliasListName + "' IS NOT A CONCEPT PROPERTY");
                                                }
                                                else if (contextProperty && AliasListFrame.getContextProperty(aliasList) == null)
                                                {
                                                    errorMsgs.add("ALIAS LIST '" + aliasListName + "' IS NOT A CONTEXT PROPERTY");
                                                }
                                                else if (!conceptProperty && !contextProperty)
                                                {
                                                    errorMsgs.add("ALIAS LIST '" + aliasListName 
                                                        + "' IS NEITHER A CONCEPT NOR A CONTEXT PROPERTY");
                                                }
                                                
                                                if (responseIsEnabled && !aliasList.isEnabled())
                                                {
                                                     errorMsgs.add("ALIAS LIST '" + aliasListName + "' IS DISABLED");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // verify that required fields are set
                                
                                if (fieldIsRequired)
                                {
                                    errorMsgs.add("REQUIRED FIELD '" + fieldName + "' IS NOT SET");
                                }
                            }
                        }
                        
                        // Evaluated only for templates with fields: at least one field needs a
                        // non-null value in the selected language. The message names the domain
                        // list the language came from.
                        if (!hasAtLeastOneField)
                        {  
                        	errorMsgs.add("NO FIELD VALUES for validation Domain List '" 
                                + (pDomainList != null ? pDomainList.getName() : DictionaryManager.getInstance().getDomainList().getName()) 
                                + "'!");
                        }
			        }
                }

                // validate its parameter values
                Map parameterValues = answer.getParameterValues();
                // Parameter values map a parameter id to a list of concept names, which is the
                // shape validateResponseParametersValues reads.
                boolean hasParameterValues = parameterValues != null && parameterValues.size() > 0;
                
                if (intentSet != null && intentSet.size() > 0)
                {
                    // Values can belong to only one intent. With several assigned intents this is
                    // reported, and the values are still checked against each one.
                    if (intentSet.size() > 1 && hasParameterValues)
                    {
                        errorMsgs.add("RESPONSE WITH PARAMETER VALUE(S) IS ASSIGNED TO MORE THAN 1 INTENT");
                    }
                    
                    if (hasParameterValues)
                    {
                        Iterator ai = intentSet.iterator();
                        
                        while (ai.hasNext())
                        {
                            String intentName = (String) ai.next();
                            Intent intent = null;
                            
                            // With a domain list, each intent is found by name through
                            // DictionaryUtilities. Without one, every intent record with that name
                            // across all domains is checked.
                            if (pDomainList != null)
                            {
                                intent = (Intent) DictionaryUtilities.getObjectByName("RULE/INTENT", intentName);
                                
                                if (intent != null)
                                {
                                    validateResponseParametersValues(answer, errorMsgs, intent, parameterValues, pDomainList);
                                }
                                else
                                {
                                    errorMsgs.add("ASSIGNED INTENT '" + intentName + "' NOT FOUND");
                                }
                            }
                            else
                            {
                                Iterator intentIter = dds.getAll("RULE/INTENT", intentName);
                                
                                if (intentIter != null)
                                {
                                    while (intentIter.hasNext())
                                    {
                                        intent = (Intent) intentIter.next();
                                        validateResponseParametersValues(answer, errorMsgs, intent, parameterValues, pDomainList);
                                    }
                                }
                            }
                        }
                    }
                }
                else if (hasParameterValues)
                {
                    errorMsgs.add("RESPONSE WITH PARAMETER VALUE(S) IS NOT ASSIGNED TO AN INTENT");
                }
            }
            else if (pResponse instanceof ProcessWizardAnswer)
            {
                // A process wizard response needs a wizard for some language. Only the wizard of
                // the selected language is resolved.
                ProcessWizardAnswer pwAnswer = (ProcessWizardAnswer) pResponse;
                Set pwLangSet = null;
                Map wizardMap = pwAnswer.getProcessWizards();
                if (wizardMap != null) pwLangSet = wizardMap.keySet();
                
                if (pwLangSet == null || pwLangSet.size() == 0)
                {
                    errorMsgs.add("HAS NO PROCESS WIZARD ASSIGNED FOR ANY LANGUAGE");
                }

                // verify all process wizard IDs exist
                String wizardID = pwAnswer.getProcessWizard(languageName);
                
                if (wizardID != null)
                {
                    ProcessWizard pw = ProcessWizard.getWizard(wizardID);
                    if (pw == null)
                    {
                        errorMsgs.add("referenced PROCESS WIZARD '" + wizardID + "' NOT FOUND");
                    }
                }
            }
            
            // verify all profile IDs exist
            Set profileIDs = ((DictionaryAnswer) pResponse).getProfileIDs();
            
            // The cast above expects every response to be a DictionaryAnswer; otherwise the
            // exception handler ends this response's checks with an EXCEPTION line. Each profile
            // id must resolve through the rule service, be in the domain list when one is given,
            // and be enabled for an enabled response.
            if (profileIDs != null)
            {
                RuleService ruleService = Execution.context().rules();
                Iterator pi = profileIDs.iterator();
                
                while (pi.hasNext())
                {
                    String profileID = (String) pi.next();
                    Profile profile = ruleService.getProfileByID(profileID);
                    
                    if (profile == null)
                    {
                        errorMsgs.add("PROFILE '" + profileID + "' NOT FOUND");
                    }
                    else
                    {
                    	if (pDomainList != null && !isDomainInList(profile.getDomain(), pDomainList))
                    	{
                            errorMsgs.add("PROFILE '" + profileID + "' NOT IN TARGET DOMAIN LIST, but the response is");
                    	}
                        
                        if (responseIsEnabled && !profile.isEnabled())
                        {
                            errorMsgs.add("PROFILE '" + profileID + "' IS DISABLED");
                        }
                    }
                }
            }
            
            // verify all intents are valid and in target domain list
            if (intentSet != null)
            {
                // Each assigned intent name is looked up in all domains. It passes the list check
                // if any record with that name is in the domain list, and each disabled record is
                // reported for an enabled response.
                Iterator ii = intentSet.iterator();
                
                while (ii.hasNext())
                {
                    String intentName = (String) ii.next();
                    boolean intentFoundInDomainList = false;
                    Iterator intentRecordIter = dds.getAll("RULE/INTENT", intentName);

                    if (intentRecordIter == null || !intentRecordIter.hasNext())
                    {
                        errorMsgs.add("INTENT '" + intentName + "' NOT FOUND");
                    }
                    else
                    {
                        Intent intent = null;
                        
                        while (intentRecordIter.hasNext())
                        {
                            intent = (Intent) intentRecordIter.next();
                            
                            if (pDomainList != null && isDomainInList(intent.getDomain(), pDomainList))
                            {
                                intentFoundInDomainList = true;
                            }
                            
                            if (responseIsEnabled && !intent.isEnabled())
                            {
                                errorMsgs.add("INTENT '" + intentName + "' IS DISABLED");
                            }
                        }
                        
                        if (pDomainList != null && !intentFoundInDomainList)
                        {
                            errorMsgs.add("INTENT '" + intentName + "' NOT IN TARGET DOMAIN LIST");
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        	// The stack trace is printed here and printed again by handleException.
        	ex.printStackTrace();
            handleException(ex, errorMsgs, null);
        }
        
        return errorMsgs;
    }
    
    static boolean intentHasParameter(Intent pIntent, String pParameterName)
    {
        // Matches on parameter id, not on display name, so pParameterName must not be null.
        // Returns false for an intent without parameters.
        boolean hasParameter = false;
        List parametersList = pIntent.getParameters();
        
        if (parametersList != null)
        {
            Iterator pi = parametersList.iterator();
            Intent.Parameter parameter;
            
            while (pi.hasNext())
            {
                parameter = (Intent.Parameter) pi.next();
                
                if (pParameterName.equals(parameter.getID()))
                {
                    hasParameter = true;
                    break;
                }
            }
        }
        
        return hasParameter;
    }
    
    private static void validateResponseParametersValues(
        Answer  pResponse,
        List pErrorMsgs, 
        Intent  pIntent, 
        Map    pParameterValues, 
        DomainList pDomainList)
    {
        if (pIntent != null)
        {
            // For each intent parameter that has values, each value concept is looked up directly
            // in OntologyKit. It must be a type of the parameter's root concept, be enabled when
            // the response is, and be in the domain list when one is given. A failed lookup adds
            // the exception and then a NOT FOUND line.
            List parametersList = pIntent.getParameters();
            
            if (parametersList != null && pParameterValues != null)
            {
                boolean isEnabled = pResponse.isEnabled();
                Iterator pi = parametersList.iterator();
                
                while (pi.hasNext())
                {
                    Intent.Parameter parameter = (Intent.Parameter) pi.next();
                    String rootConceptName = parameter.getRootConcept();
                    List conceptList = (List) pParameterValues.get(parameter.getID());
                    
                    if (conceptList != null)
                    {
                        Iterator i = conceptList.iterator();
                        
                        while(i.hasNext())
                        {
                            String valueConceptName = (String) i.next();
                            ConceptData concept;
                            
                            try
                            {
                                concept = OntologyKit.getConceptByName(valueConceptName);
                            }
                            catch (Exception ex)
                            {
                                handleException(ex, pErrorMsgs, null);
                                concept = null;
                            }
                            
                            if (concept == null)
                            {
                                pErrorMsgs.add("PARAMETER '" + parameter.getID() + "' VALUE CONCEPT '" + valueConceptName + "' WAS NOT FOUND");
                            }
                            else
                            {
                                if (!OntologyKit.isConceptTypeOfRoot(valueConceptName, rootConceptName))
                                {
                                    pErrorMsgs.add("PARAMETER '" + parameter.getID() + "' VALUE CONCEPT '" 
                                        + valueConceptName + "' IS NOT TYPE OF ROOT CONCEPT '" + rootConceptName + "'");
                                }
                                
                                if (isEnabled && !concept.isEnabled())
                                {
                                    pErrorMsgs.add("PARAMETER '" + parameter.getID() + "' VALUE CONCEPT '" 
                                        + valueConceptName + "' IS NOT ENABLED");
                                }
                                
                                if (pDomainList != null && !isDomainInList(concept.getDomain(), pDomainList))
                                {
                                    pErrorMsgs.add("PARAMETER '" + parameter.getID() + "' VALUE CONCEPT '" 
                                        + valueConceptName + "' IS NOT IN TARGET DOMAIN LIST");
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    public static List validateRule(
        ActionRule pRule, 
        Set        pGlobalVariables, 
        Set        pTargetVariables, 
        Set        pEnabledGlobalVariables,
        Set        pEnabledTargetVariables,
        DomainList pDomainList)
    {
        // Message lines come back without the rule prefix, which validateRules adds. An exception
        // anywhere ends the remaining checks for this rule.
        List errorMsgs = new ArrayList();
        
        try
        {
            List localVariables = null;
            // Configured purposes and settable preferences are read once per rule.
            int [] purposes = AnswerPart.getPurposeTypes();
            int purposeCount = purposes != null ? purposes.length : 0;
            List settablePrefs = getSettablePreferenceNames();
            // Whether the rule is in the target list decides the target checks for glossary
            // variables.
            boolean ruleInTargetDomainList = isDomainInList(pRule.getDomain(), pDomainList);
            boolean ruleIsEnabled = pRule.isEnabled();
            
            // check that it has a name
            String ruleName = pRule.getName();
            
            if (ruleName == null || ruleName.trim().length() == 0) errorMsgs.add("HAS NO NAME");
            
            // check that it is not in a concept domain
            Domain domain = pRule.getDomain();
            
            if (domain.getLayer().equals("CONCEPT"))
            {
                errorMsgs.add("IS IN A CONCEPT DOMAIN: " + domain.getName());
            }
            
            String iml = pRule.getSentenceCondition();
            
            if (iml != null && iml.length() > 0)
            {
                // check that IML is syntactically valid
                StringBuffer msgBuffer = new StringBuffer();
                
                // Only valid question IML goes on to the variable and reference checks. Its local
                // variables are kept for the glossary, action and search component checks. With
                // invalid or missing IML, localVariables stays null, and every local reference
                // there is reported.
                if (!IMLExpression.isValidQuestionExpression(iml, msgBuffer))
                {
                    errorMsgs.add("has INVALID IML:\n    " + msgBuffer);
                }
                else
                {
                    // check for invalid variable references
                    checkImlVariables(domain, errorMsgs, iml, pGlobalVariables, pTargetVariables, pEnabledGlobalVariables, 
                        pEnabledTargetVariables, pDomainList, false, ruleIsEnabled);
                    
                    // check references in IML
                    localVariables = getLocalImlVariables(iml, pDomainList != null ? pDomainList.getLanguage() : null);
                    checkImlReferences(errorMsgs, "", iml, localVariables, 
                        pGlobalVariables, domain, pDomainList, ruleIsEnabled);
                }
            }
            else
            {
                errorMsgs.add("HAS NO IML");
            }
            
            // check business conditions for logic problems and verify variables exist
            validateAndCondition(
                BusinessCondPanel.getConditionForString(pRule.getBusinessCondition()),
                errorMsgs
            );
            
            // check action for invalid purpose, preference
            List answerBook = pRule.getAnswerBookEntries();
            
            if (answerBook != null)
            {
                ArrayList imlList = new ArrayList(); // an IML list to be used for reference check
                
                // Each answer part is checked by its source type. Preference parts must name a
                // settable preference. Every other part must have a configured purpose and passes
                // the checks for its type. IML from database and document parts, and VIL embedded
                // in SQL or custom text, are queued in imlList and parsed after the loop. A part
                // without a source is reported as incomplete.
                for (int partIndex = 0; partIndex < answerBook.size(); partIndex++)
                {
                	AnswerPart part = (AnswerPart) answerBook.get(partIndex);
                	AnswerSource source = part.getSource();
                    
                	if (source != null)
                	{
                		String sourceType = source.getType();
                		
                		if (sourceType == "PREFERENCE_ANSWERSOURCE") // preference actions
                		{
                			PreferenceAnswerSource pas = (PreferenceAnswerSource) source;
                			String prefName = pas.getPreferenceName().intern();
                			
                			if (!settablePrefs.contains(prefName))
                			{
                				errorMsgs.add("sets PREFERENCE '" + prefName + "' that is NOT DEFINED or configfured to be settable");
                			}
                		}
                		else
                		{
		                    // check that the part's purpose is valid
	    					boolean foundPurpose = false;
                            int purpose = part.getPurpose();
	    					
	                        // The loop runs over all configured purposes and only records whether
	                        // any of them matches.
	                        for (int purposeIndex = 0; purposeIndex < purposeCount; purposeIndex++)
	                        {
	                            if (purposes[purposeIndex] == purpose) foundPurpose = true;
	                        }
	                        if (!foundPurpose) // it doesn't match any and is thus illegal
	                        {
	                            errorMsgs.add(source +" action points to an UNDEFINED PURPOSE");
	                        }
				       
		                    if (sourceType == "DATABASE_ANSWERSOURCE")
		                    {
		                        DatabaseAnswerSource das = (DatabaseAnswerSource) source;
		                        iml = das.getIML();
		                        String sql = das.getSQL();
		                        
		                        // Blank IML is not queued. A database part must still have SQL,
		                        // whose VIL expressions are queued with the source type as their
		                        // label.
		                        if (iml != null && iml.trim().length() > 0)
		                        {
		                            imlList.add(new String[]{iml, sourceType});
		                        }
		                        
		                        if (sql != null && sql.trim().length() > 0)
		                        {
		                            addVILToIMLList(imlList, sql, sourceType);
		                        }
		                        else
		                        {
		                            errorMsgs.add("has database action with no SQL query");
		                        }
		                    }
				                   
		                    if (sourceType == "DOCUMENTS_ANSWERSOURCE")
		                    {
		                        DocumentsAnswerSource das = (DocumentsAnswerSource) source;
		                        iml = das.getIML();
		                        
		                        if (iml != null && iml.trim().length() > 0)
		                        {
		                            imlList.add(new String[]{iml, sourceType});
		                        }
		                    }
		                    
		                    if (sourceType == "GLOSSARY_ANSWERSOURCE")
		                    {
		                        GlossaryAnswerSource gas = (GlossaryAnswerSource) source;
		                        String variable = gas.getVariable();
		                        
		                        if (variable == null || variable.trim().length() == 0)
		                        {
		                            errorMsgs.add("has a glossary action with NO VARIABLE");
		                        }
		                        else
		                        {
		                        	// Variables bound in the rule's own condition satisfy the
		                        	// reference first. Otherwise the same three checks as in
		                        	// checkImlVariables apply against the global sets. The
		                        	// glossary variable is used as written, without an added '#'.
		                        	variable = variable.trim();
		                        	
		                        	// look for the definition of the variable, also tracking whether it is defined in enabled objects
		                        	if (localVariables == null || !localVariables.contains(variable))
		                        	{
		                        		if (!pGlobalVariables.contains(variable))
		                                {
		                                    errorMsgs.add("glossary VARIABLE '" + variable + "' is NOT DEFINED");
		                                }
			                            else if (ruleInTargetDomainList && !pTargetVariables.contains(variable))
			                            {
			                                errorMsgs.add("glossary VARIABLE '" + variable + "' is NOT DEFINED in the Target Domain List");
			                            }
			                            else if (ruleIsEnabled)
			                            {
			                            	if (!pEnabledGlobalVariables.contains(variable)
			                            		|| (ruleInTargetDomainList && !pEnabledTargetVariables.contains(variable)))
			                            	{
			                                    errorMsgs.add("glossary VARIABLE '" + variable + "' is DEFINED in a DISABLED Rule or Intent");
			                            	}
			                            }
		                        	}
		                        }
		                    }
		                    
		                    if (sourceType == "CUSTOM_TEXT_ANSWERSOURCE")
		                    {
		                        CustomTextAnswerSource ctas = (CustomTextAnswerSource) source;
		                        String text = ctas.getText();
		                        
		                        if (text != null)
		                        {
		                            addVILToIMLList(imlList, text, sourceType);
		                        }
		                    }
                            
		                    if (sourceType == "PLUGIN_ANSWERSOURCE")
		                    {
		                        PluginAnswerSource pas = (PluginAnswerSource) source;
		                        String pluginName = pas.getName();

		                        // The "Process Wizard" plugin names its wizard in the ID
		                        // parameter, which must resolve, and a missing ID is not reported.
		                        // Any other plugin name must be among the names registered with
		                        // PluginAnswerSources.
		                        if (pluginName.equals("Process Wizard"))
		                        {
		                            String wizardID = pas.getParameter("ID");
		                            
		                            if (wizardID != null)
		                            {
		                                try
		                                {
		                                    ProcessWizard pw = ProcessWizard.getWizard(wizardID);
		                                    
		                                    if (pw == null)
		                                    {
		                                        errorMsgs.add("referenced PROCESS WIZARD '" + wizardID + "' NOT FOUND");
		                                    }
		                                }
		                                catch (Exception ex)
		                                {
		                                    handleException(ex, errorMsgs, null);                            	           	
		                                }
                                    }
		                        }
		                        else
		                        { 
		                            Set pluginNames = null;
		                            
		                            try
		                            {
		                                PluginAnswerSources plugins = PluginAnswerSources.get();
		                                
		                                if (plugins != null) pluginNames = plugins.getPluginNames();
		                            }
		                            catch (Exception ex)
		                            {
		                                handleException(ex, errorMsgs, null);                            	           	
		                            }
		                            
		                            if (pluginNames == null || !pluginNames.contains(pluginName))
		                            {
		                                errorMsgs.add("referenced PLUGIN '" + pluginName + "' NOT FOUND");
		                            }
		                        }
		                    }
		                    
		                    if (sourceType == "EXACT_ANSWER_ANSWERSOURCE")
		                    {
		                        ExactAnswerSource eas = (ExactAnswerSource) source;
		                        String title = eas.getTitle();
		                        String answer = eas.getAnswer();

		                        // An exact answer needs a title or an answer text; either one
		                        // alone is enough.
		                        if ((title == null || title.length() == 0) && (answer == null || answer.length() == 0))
		                        {
		                            errorMsgs.add("has an 'exact answer' action with NO TITLE OR ANSWER");
		                        }
		                    }
		                    
		                    if (sourceType == "PROCESS_WIZARD_ANSWERSOURCE")
		                    {
		                        // Process wizard sources are read as PluginAnswerSource to get
		                        // their ID parameter.
		                        PluginAnswerSource pas = (PluginAnswerSource) source;
		                        String wizardID = pas.getParameter("ID");
		                        
		                        try
		                        {
		                            ProcessWizard pw = ProcessWizard.getWizard(wizardID);
		                            
		                            if (pw == null)
		                            {
		                                errorMsgs.add("referenced PROCESS WIZARD '" + wizardID + "' NOT FOUND");
		                            }
		                        }
		                        catch (Exception ex)
		                        {
		                            handleException(ex, errorMsgs, null);                            	           	
		                        }
		                    }
		
		                    if (sourceType == "URL_ANSWERSOURCE")
		                    {
		                        UrlAnswerSource ctas = (UrlAnswerSource) source;
		                        String url = ctas.getURL();
		
		                        // A URL part needs a non-blank URL.
		                        if (url == null || url.trim().length() == 0)
		                        {
		                            errorMsgs.add("has a 'url' action with NO URL");
		                        }
		                    }
                		}
                	}
                	else
                	{
               			errorMsgs.add("ANSWER PART IS INCOMPLETE");
                	}
                }
                
                // check afterwards that the IML in the actions are valid
                int imlCount = imlList.size();
                String objectID;
                
                // Queued action IML must parse as an index expression before its references are
                // checked. "action " is both the message label and the component id.
                if (imlCount > 0)
                {
                    objectID= "action ";
                    for (int j = 0; j < imlCount; j++)
                    {
                        String [] imlEntry = (String []) imlList.get(j);
                        
                        if (checkIndexIML(imlEntry, errorMsgs, objectID))
                        {
                            checkImlReferences(errorMsgs, objectID, imlEntry[0], localVariables, pGlobalVariables, domain, pDomainList, ruleIsEnabled);
                        }
                    }
                }
            }
            
            // check for invalid IML for search component
            ArrayList imlList = new ArrayList(); // an IML list to be used for reference check
            List scs = pRule.getSearchComponents();
            
            // Each search component needs a section variable. A '#' variable must be known
            // globally, or be found among the global variables parsed from the IML text held in
            // iml, and for a rule in the list it must be in the target set. Any other variable
            // must be bound in the rule condition. Entries are labelled by rank and queued for
            // parsing.
            if (scs != null && scs.size() > 0)
            {
                for (int scIndex = 0; scIndex < scs.size(); scIndex++)
            	{
            	    SearchComponent sc = (SearchComponent) scs.get(scIndex);
            	    String scVariable = sc.getSection();
                	String scType = sc.getType().getName();
                	String  scSubType = sc.getSubType().getName();
            	    List   iqEntries  = sc.getEntries();
                	// Importance sets the rank base to 10 to the power of importance + 1.
                	// Importance 2 gives base 1000, so entry labels run 1000, 999 and so on, and
                	// each label names its entry in messages.
                	int    importance = sc.getImportance().getId();
                	// Labels entries by rank. Importance 1 gives base 100, so the entries are
                	// labelled "100", "99", "98" and so on.
                	int    scRank = (int) Math.pow(10.0, (double) (importance + 1));
                	int    entryCount = iqEntries.size();

                	ArrayList iqLabels = new ArrayList();
    	            
                	// One label is built for each entry.
                	for (int j = 0; j < entryCount; j++)
    	            {
                		iqLabels.add((scRank - j) + "");
    	            }
                	
                    String scName;
            	    
                    // A component without a section variable is named by the generic resource
                    // label in its entry messages.
                    if (scVariable == null || scVariable.trim().equals(""))
            	    {
            	        scName = Resources.get("SEARCHCOMPONENT");
            		
                        errorMsgs.add("SEARCH COMPONENT HAS NO VARIABLE");
            	    }
                    else
                    {
                        // Otherwise entries are named as variable, then type and subtype in
                        // parentheses, so messages show which component an entry belongs to.
                        scName = scVariable + " (" + scType + ":" + scSubType + ")";

                        if (scVariable.startsWith("#"))
                        {
                            if (!pGlobalVariables.contains(scVariable))
                        	{
                                List globalsInIML = getGlobalImlVariables(iml, pDomainList != null ? pDomainList.getLanguage() : null);

                            	if (!globalsInIML.contains(scVariable))
                            	{
                                    errorMsgs.add("search component VARIABLE '" + scVariable
                                                           + "' IS NOT DEFINED");
                            	}
                        	}
                            else if (pDomainList != null && isDomainInList(domain, pDomainList) 
                                     && !pTargetVariables.contains(scVariable))
                        	{
                            	errorMsgs.add("search component VARIABLE '" + scVariable 
                                              + "' is NOT IN TARGET DOMAIN LIST");
                        	}
                        }
                        else if (localVariables == null || !localVariables.contains(scVariable))
                        {
                            errorMsgs.add("search component LOCAL VARIABLE '" + scVariable
                                + "' IS NOT DEFINED in rule condition");
                        }
                    }
                    
                    for (int j = 0; j < entryCount; j++)
                    {
                        String pane_name = scName + ":" + (String) iqLabels.get(j);
                        String text = (String) iqEntries.get(j);

                    	// Entries of the index type are IML themselves and are queued unless
                    	// empty. Entries of other types are scanned for embedded VIL expressions.
                    	if (scType.equals(SearchComponent.Type.INDEX.getName()))
                        {
                            if (!text.equals(""))
                            {
                                imlList.add(new String[]{text, pane_name});
                            }
                        }
                        else
                        {
                            addVILToIMLList(imlList, text, pane_name);
                        }
                    }
            		
                    int imlCount = imlList.size();
            	    
            	    // Each queued entry must parse as an index expression before
            	    // checkImlReferences runs, labelled "search component" plus the entry's name.
            	    for (int j = 0; j < imlCount; j++)
            	    {
            	        String [] imlEntry = (String []) imlList.get(j);
                        String objID = "search component " + imlEntry[1] +" ";
                        
                        if (checkIndexIML(imlEntry, errorMsgs, objID))
                        {
                            checkImlReferences(errorMsgs, objID, imlEntry[0], localVariables, pGlobalVariables, domain, pDomainList, ruleIsEnabled);
                        }
            	    }
            	}
            }
            
            // ensure all suppressed IDs exist
            Set suppressedIDs = pRule.getSuppressedIDs();
            
            // A rule may not list its own uuid. Every other suppressed id must load as a RULE from
            // the data service.
            if (suppressedIDs != null && suppressedIDs.size() > 0)
            {
                String ruleID = pRule.getUuid();
                DomainDataService dds = Execution.context().domainDataService();
                
                Iterator si = suppressedIDs.iterator();
                
                while (si.hasNext())
                {
                    String id = (String) si.next();
                    
                    if (id.equals(ruleID))
                    {
                        errorMsgs.add("RULE SUPPRESSES ITSELF");
                    }
                    else 
                    {
                        ActionRule suppressedRule = (ActionRule) dds.get("RULE", id);
                        
                        if (suppressedRule == null)
                        {
                            errorMsgs.add("suppressed RULE '" + id + "' NOT FOUND");
                        }
                    }
                }
            }
            
            // read its facet restriction
            FacetRestriction fr = pRule.getFacetRestriction();
            
            if (fr != null)
            {
                // The result is not kept. If reading the restriction throws, the handler below
                // turns it into an EXCEPTION line.
                fr.getRestriction();
            }
        }
        catch (Exception ex)
        {
            handleException(ex, errorMsgs, null);
        }
        
        return errorMsgs;
    }
    
    public static List validateSynset(
        SynsetData          pSynset, 
        boolean             pReportSharedSynonyms, 
        Map                 pSynonymMaps, 
        Map                 pSharedMaps, 
        Set                 pGlobalVariables, 
        Set                 pTargetVariables, 
        Set                 pEnabledGlobalVariables,
        Set                 pEnabledTargetVariables,
        DomainList          pDomainList)
    {
        // The language is the suffix after the last '.' of the domain name, or the whole name when
        // there is no dot; "Products.en" gives "en". Per-language maps keep synonyms from
        // different languages apart.
        List errorMsgs = new ArrayList();
        String synsetName = pSynset.getName();
        Domain domain = pSynset.getDomain();
        String domainName = domain.getName();
        int dotIndex = domainName.lastIndexOf('.');
        String languageName = dotIndex > 0 ? domainName.substring(dotIndex + 1) : domainName;
        
        if (pSynset != null)
        {
            boolean hasSynonyms = false;
            
            // check that it has synonyms and create a synonym/synset map if required for shared synonyms
            Set synonymSet = pSynset.getSynonyms();
            
            if (synonymSet != null && synonymSet.size() > 0)
            {
                hasSynonyms = true;
                // pSynonymMaps maps a language to a map from synonym to the last synset name that
                // used it. It is filled even when shared synonyms are not reported, and the caller
                // passes the same maps for every synset in a run.
                Map synonymMap = (Map) pSynonymMaps.get(languageName);
                
                if (synonymMap == null)
                {
                    synonymMap = new HashMap();
                    pSynonymMaps.put(languageName, synonymMap);
                }

                Map sharedMap = null;
                
                if (pReportSharedSynonyms && pSharedMaps != null)
                {
                    sharedMap = (Map) pSharedMaps.get(languageName);
                    
                    if (sharedMap == null)
                    {
                        sharedMap = new GroupMap();
                        pSharedMaps.put(languageName, sharedMap);
                    }
                }
                
                Iterator si = synonymSet.iterator();
                
                while (si.hasNext())
                {
                    String synonym = (String) si.next();
                    // put returns the earlier owner. For synsets A and then B that both have
                    // "car", B finds A: the empty group list gets A and then B, giving [A, B], and
                    // a third synset C appends to make [A, B, C]. The group map is expected to
                    // return a list for any key, since its result is used without a null check.
                    String prevValue = (String) synonymMap.put(synonym, synsetName);
                    
                    if (prevValue != null && pReportSharedSynonyms && sharedMap != null)
                    {
                        List sharedSynonymList = (List) sharedMap.get(synonym);
                        
                        if (sharedSynonymList.size() == 0) sharedSynonymList.add(prevValue);
                        sharedSynonymList.add(synsetName);
                    }
                }
            }
            
            // check its IML for invalid variable references
            boolean hasIML = false;
            boolean synsetIsEnabled = pSynset.isEnabled();
            
            try
            {
                String iml = pSynset.getIML();
                
                if (iml != null)
                {
                    hasIML = true;
                    StringBuffer msgBuffer = new StringBuffer();
                    
                    // Synset IML must pass as both a question and an index expression, and the
                    // shared buffer holds the messages of the check that failed. Valid IML then
                    // goes through checkImlVariables with pSynsetIML set, so any variable
                    // reference is an error.
                    if (!(IMLExpression.isValidQuestionExpression(iml, msgBuffer)
                          && IMLExpression.isValidIndexExpression(iml, msgBuffer)))
                    {
                        errorMsgs.add("INVALID IML: " + msgBuffer.toString());
                    }
                    else
                    {
                        checkImlVariables(domain, errorMsgs, iml, pGlobalVariables, pTargetVariables, 
                            pEnabledGlobalVariables, pEnabledTargetVariables, pDomainList, true, synsetIsEnabled);
                        
                        // check for invalid referenced concepts
                        checkImlReferences(errorMsgs, "", iml, null, pGlobalVariables, domain, pDomainList, synsetIsEnabled);
                    }
                }
            }
            catch (Exception ex)
            {
                handleException(ex, errorMsgs, null);
            }

            // A synset needs synonyms or IML. An IML string counts here even if it failed
            // validation above.
            if (!hasSynonyms && !hasIML)
            {
                errorMsgs.add("HAS NO SYNONYMS or IML EXPRESSION");
            }
        }
                
        return errorMsgs;
    }
    
    public Validate(ValidationOptionsPanel pValidationOptions) throws Exception
    {
        // Only stores the options; no validation happens until go.
        mValidationOptions = pValidationOptions;
        sStepProgress = 0;
    } // constructor
        
    //-------------------------------------------------------------------------
    //= IStepTask Methods
    //-------------------------------------------------------------------------
    
    /**
     * Perform the validation process
     */
    public void go(StepProgressFrame pValidateFrame)
    {
        // Stored statically so that the static message and progress helpers, called from the
        // worker thread, can reach the frame.
        sValidateFrame = pValidateFrame;
        mDone = false;
        resetCache();
        
        try
        {
            // The task listens to the Stop button, which sets its stop flag. It runs on its own
            // thread so the event thread stays free to show messages.
            ValidateTask task = new ValidateTask(mValidationOptions);
            sValidateFrame.getStopButton().addActionListener(task);
            Thread t = new Thread(task);
            t.start();
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
    }
    
    public void updateProgress(int pStep)
    {
        int progress = 0;
        
        try
        {
            switch (pStep)
            {
                default: return;
            }
        }
        catch (Exception ex) 
        {
            Kit.handleProgramException(ex);
        }
    }
    
    public void stop()
    {
        // Marks the task done and makes closing the validation window dispose it. The task calls
        // this when it finishes or is interrupted.
        mDone = true;
        sValidateFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
    
    public boolean isDone()
    {
        return mDone;
    }
    
    public void setStatus(String pStatusKey)
    {
        // Looks up the status text by resource key and shows it in the shared status bar.
        LEKSKit.STATUS.set(Resources.get(pStatusKey));
    }
    
    /**
     * Perform the tasks for each of the tests
     */
    class ValidateTask implements Runnable, ActionListener
    {
        private ValidationOptionsPanel mValidationOptions;
        /**
         * Progress counters for the current test, reset by initTestProgress before each test's
         * loop.
         */
        private int mObjCount = 1;
        private int mDoneCount = 0;
        private int mPrevPercent = 0;
        private int mTestNo = 0;
        private DomainList mDomainList = null;
        private Collection mDomains = null;
        
        /**
         * Set from the event thread by actionPerformed. Each test loop checks it after each
         * object.
         */
        private boolean mStopValidation = false;
        /**
         * Copied from the options. When false, disabled objects are counted and skipped, and rule
         * cycle checks leave them out.
         */
        private boolean mValidateDisabled = false;
        
        /**
         * Overall progress. Each finished test adds 100 / (lists × tests), so with 2 lists and 4
         * tests each test adds 12.5. The total starts at 1.0 and is not reset between lists.
         */
        private double mDomainListPercentage = 1.0;
        private double mDomainListSize = 1.0;
        private double mOptionsSize = 1;
        private double mPercentageIncrement = 0.0;
        
        
        public ValidateTask(ValidationOptionsPanel pValidationOptions) throws Exception
        {
            mValidationOptions = pValidationOptions;
            mValidateDisabled = pValidationOptions.validateDisabledObjects();
        }
                
        public void run()
        {        
            // Shows the status bar's progress indicator for the whole run; it is hidden again at
            // the end.
            LEKSKit.STATUS.showProgress(true);

            // For each domain list
            Object [] mDomainLists = mValidationOptions.getDomainLists();
            mDomainListSize = mDomainLists.length;
            mOptionsSize = mValidationOptions.getSelectedTests().size();
        	// Computed once for all lists, since every list runs the same tests.
        	mPercentageIncrement = 100/(mDomainListSize*mOptionsSize);
        	
            for (int dlLoop = 0; dlLoop < mDomainLists.length; dlLoop++) {
            	
                // Initialize bar percentages
                clearTestProgress();
                // Cached objects and variables belong to one domain list, and so does the rule
                // cycle check
                resetCache();
                mRuleCycleCheckDone = false;
            	
                try
                {
                    // An entry that is not a DomainList means no list: mDomains is null, and each
                    // test then covers the whole dictionary.
                    mDomainList = mDomainLists[dlLoop] instanceof DomainList ? (DomainList) mDomainLists[dlLoop] : null;
                    mDomains = mDomainList != null ? mDomainList.getDomains(Execution.context().domainDataService()) : null;
                }
                catch (Exception ex)
                {
                    handleException(ex, null, null);
                }
                
                // The header names the list, or says that the whole dictionary is being checked.
                if (mDomains != null)
                {
                    // Setup header
                    setMessage(Resources.get("DM_VALIDATION_DOMAIN_LIST_TITLE",
                            new String[] { mDomainList.getName() } ));
                }
                else
                {
                    setMessage(Resources.get("DM_VALIDATION_ALL_TITLE"));
                }
                
                setMessage(" ");

                List selectedTests = mValidationOptions.getSelectedTests();

                if (selectedTests != null)
                {
                    int testCount = selectedTests.size();

                    // The loop index is the test number used for the test's progress bar and step
                    // marker. It matches the order of the selected tests, which clearTestProgress
                    // also uses.
                    for (int i = 0; i < testCount; i++)
                    {
                        ValidationOptionsPanel.SelectedTest test = (ValidationOptionsPanel.SelectedTest) selectedTests.get(i);
                        String testName = test.getTestName();
                        int testId = test.getTestId();
                        
                        // Setup validation
                        setMessage(testName + " validation started.");

                        if (testId == ValidationOptionsPanel.VALIDATE_CONCEPTS)
                        {
                            validateConcepts(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_CLUSTERS)
                        {
                            validateClusters(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_SYNSETS)
                        {
                            validateSynsets(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_ALIAS_LISTS)
                        {
                            validateAliasLists(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_DOMAIN_LISTS)
                        {
                            validateDomainLists(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_EXCEPTION_LISTS)
                        {
                            validateExceptionLists(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_SPELLING_LISTS)
                        {
                            validateSpellCheckLists(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_SUBJECT_MAPS)
                        {
                            validateSubjectMaps(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_INTENTS)
                        {
                            validateIntents(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_HIERARCHIES)
                        {
                            validateIntentHierarchies(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_RESPONSES)
                        {   
                            validateResponses(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_TEMPLATES)
                        {
                            validateTemplates(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_RULES)
                        {   
                            validateRules(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_PROFILES)
                        {
                            validateProfiles(i);
                        }
                        else if (testId == ValidationOptionsPanel.VALIDATE_PROCESS_WIZARDS)
                        {
                            validateProcessWizards(i);
                        }
                        // Overall percentage, moving bar forward as we go along
                        updateDomainListProgress(mDomainListPercentage+=mPercentageIncrement);
                        
                        // After a stop, the interrupted message is shown, stop() marks the task
                        // done, and this list's test loop ends. Otherwise the step is marked done
                        // and its bar set to 100, which also fills bars left short by skipped
                        // disabled objects.
                        if (mStopValidation)
                        {
                            setMessage(testName + " validation interrupted.");
                            setMessage(" ");
                            Validate.this.stop();
                            break;
                        }
                        else
                        {
                            setMessage(testName + " validation completed.");
                            setMessage(" ");
                            stepDone(i);
                            setTestProgress(i, 100);
                        }
                    }
                }
            }

            // Completes the overall bar, clears the status bar, reports the end and marks the task
            // done.
            updateDomainListProgress(100);
            LEKSKit.STATUS.showProgress(false);
            LEKSKit.STATUS.clear();
            setMessage(Resources.get("DM_VALIDATION_FINISHED_MSG"));
            Validate.this.stop();
        }
        
        /**
         * Each test calls this with its object count before its loop, so the percentages below
         * start from zero.
         */
        private void initTestProgress(int pTestNo, int pObjCount)
        {
            mObjCount = pObjCount;
            mDoneCount = 0;
            mPrevPercent = 0;
            mTestNo = pTestNo;
        }
        
        private void updateTestProgress()
        {
            // Integer percent of objects done, posted only when it rises. With 3 objects the bar
            // gets 33, 66 and 100; with 400 objects only every fourth object posts. Skipped
            // disabled objects do not call this.
            int percentDone = ++mDoneCount * 100 / mObjCount;
            
            if (percentDone > mPrevPercent)
            {
                mPrevPercent = percentDone;
                setTestProgress(mTestNo, percentDone);
            }
        }
        
        private void updateDomainListProgress(double pDomainListPercentage)
        {
            // The fraction is dropped, so 37.5 shows as 37.
            ValidationFrame.setDomainListProgress(new Double(pDomainListPercentage).intValue());
        }
        
        private void validateConcepts(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {                
                // Concepts of the scope are checked one at a time, and findings go straight to the
                // message pane. Loops along type-of and part-of relations are gathered across all
                // concepts and listed at the end.
                List conceptList = getTestObjectsOfType(mDomains, "CONCEPT");
                int conceptCount = conceptList.size();
                int disabledCount = 0;
                ArrayList loopList = new ArrayList();

                initTestProgress(pTestNo, conceptCount);
                setMessage("  - Found " + conceptCount + " Concepts:");
                Set conceptNameSet = new HashSet();
                Iterator ci = conceptList.iterator();
                
                while (ci.hasNext())
                {
                    ConceptData concept = (ConceptData) ci.next();
                    
                    // add to tally if not counting disabled objects
                    if (!mValidateDisabled && !concept.isEnabled())
                    {
                        disabledCount++;
                        continue;
                    }
                    
                    String conceptName = concept.getName();
                    msgPrefix = "    *** Concept '" + conceptName + "' -- ";

                    // verify that it has a unique name
                    if (!conceptNameSet.add(conceptName))
                    {
                        // add returned false because the name was already seen earlier in this
                        // test.
                        setMessage(msgPrefix + "DUPLICATE NAME");
                    }
                    
                    // verify that it is not in a domain other than a concept domain
                    Domain domain = concept.getDomain();
                    
                    if (!domain.getLayer().equals("CONCEPT"))
                    {
                        setMessage(msgPrefix + "NOT IN A CONCEPT DOMAIN: " + domain.getName());
                    }
                    
                    // verify that it has at least 1 synset and 1 synonym among them
                    boolean synsetFound = false;
                    boolean synonymsFound = false;
                    // At least one synset is needed, and at least one synset must have synonyms or
                    // IML; the scan stops at the first that does.
                    Iterator synsets = concept.getSynsets();
                    
                    if (synsets != null)
                    {
                        while (synsets.hasNext())
                        {
                            SynsetData synset = (SynsetData) synsets.next();
                            synsetFound = true;
                            String iml = synset.getIML();
                            Collection synonyms = synset.getSynonyms();
                            
                            if ((synonyms != null && synonyms.size() > 0) || (iml != null && iml.length() > 0))
                            {
                                synonymsFound = true;
                                break;
                            }
                        }
                    }
                    
                    if (!synsetFound) 
                    {
                        setMessage(msgPrefix + "HAS NO SYNSETS");
                    }
                    else if (!synonymsFound) 
                    {
                        setMessage(msgPrefix + "HAS NO SYNONYMS");
                    }
                    
                    // verify that its concept relation names are valid
                    Set typeOfSet = concept.getRelations(OntologyRelation.ISA);
                    
                    // Each type-of and part-of target must resolve by name in OntologyKit, without
                    // the lookup cache.
                    if (typeOfSet != null)
                    {
                        Iterator i = typeOfSet.iterator();

                        while (i.hasNext())
                        {
                            String typeOfName = (String) i.next();

                            if (OntologyKit.getConceptByName(typeOfName) == null)
                            {
                                setMessage(msgPrefix + "TYPE OF concept '" + typeOfName + "' NOT FOUND");
                            }
                        }
                    }
                    
                    Set partOfSet = concept.getRelations(OntologyRelation.PART);
                    
                    if (partOfSet != null)
                    {
                        Iterator i = partOfSet.iterator();

                        while (i.hasNext())
                        {
                            String partOfName = (String) i.next();

                            if (OntologyKit.getConceptByName(partOfName) == null)
                            {
                                setMessage(msgPrefix + "PART OF concept '" + partOfName + "' NOT FOUND");
                            }
                        }
                    }
                    
                    // verify that it has no loops in parent relations
                    loopCheck(OntologyRelation.ISA, loopList, concept, msgPrefix, mDomainList);
                    // Both relations share the loop list, so the final count covers loops of
                    // either kind.
                    loopCheck(OntologyRelation.PART, loopList, concept, msgPrefix, mDomainList);
                    
                    // check children types if it's a domain list check
                    if (mDomains != null)
                    {
                        // Only in a domain-list check, each has-type and has-part child name must
                        // resolve. A failure here is reported with the concept prefix and does not
                        // stop the test.
                        try
                        {
                            Collection children = concept.getHasTypes();
                            
                            Iterator i = children.iterator();
                            
                            while (i.hasNext())
                            {
                                String childName = (String) i.next();
                                ConceptData child = OntologyKit.getConceptByName(childName);
                                
                                if (child == null)
                                {
                                    setMessage(msgPrefix + "HAS TYPE named \'" + childName + "\' NOT FOUND");
                                }                            
                            }
                            
                            children = concept.getHasParts();
                            
                            Iterator partIter = children.iterator();
                            
                            while (partIter.hasNext())
                            {
                                String childName = (String) partIter.next();
                                ConceptData child = OntologyKit.getConceptByName(childName);
                                
                                if (child == null)
                                {
                                    setMessage(msgPrefix + "HAS PART named \'" + childName + "\' NOT FOUND");
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            handleException(ex, null, msgPrefix);
                        }
                    }
                    
                    updateTestProgress();
                    
                    if (mStopValidation) break;
                }
                
                // A loop is recorded from each validated concept that starts it, so a loop between
                // two concepts appears once from each end when both are checked.
                int loopCount = loopList.size();
                
                if (loopCount == 0)
                {
                    setMessage("  - Found no Concept Loops");
                }
                else
                {
                    setMessage("  - Found " + loopCount + " Concept Loops:");
                }
                
                Iterator i = loopList.iterator();
                
                while (i.hasNext())
                {
                    setMessage("        *** Concept Loop = " + ((String) i.next()));
                }

                if (disabledCount > 0)
                    setMessage("  - Found " + disabledCount + " Disabled Concepts");
            }
            catch (Exception ex)
            {        	   
                handleException(ex, null, msgPrefix);
            }
        }
        
        private void validateClusters(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                List clusterList = getTestObjectsOfType(mDomains, "CLUSTER");
                int clusterCount = clusterList.size();
                int disabledCount = 0;
                ArrayList loopList = new ArrayList();

                initTestProgress(pTestNo, clusterCount);
                setMessage("  - Found " + clusterCount + " Clusters:");
                Iterator ci = clusterList.iterator();
                
                while (ci.hasNext())
                {
                    ClusterData cluster = (ClusterData) ci.next();

                    // add to tally if not counting disabled objects
                    if (!mValidateDisabled && !cluster.isEnabled())
                    {
                        disabledCount++;
                        continue;
                    }
                    
                    msgPrefix = "    *** Cluster '" + cluster.getName() + ":" + cluster.getDomain().getName() + "' -- ";
                    
                    Domain domain = cluster.getDomain();
                    
                    if (!domain.getLayer().equals("CONCEPT"))
                    {
                        setMessage(msgPrefix + "NOT IN A CONCEPT DOMAIN: " + domain.getName());
                    }
                    
                    // verify it has member concepts and that they exist
                    Set conceptSet = cluster.getConcepts();
                    
                    if (conceptSet != null && conceptSet.size() != 0)
                    {
                        if (conceptSet.size() == 1) 
                        {
                            setMessage(msgPrefix + "has ONLY ONE CONCEPT");
                        }
                        
                        Iterator i = conceptSet.iterator();
                        
                        while (i.hasNext())
                        {
                            String memberName = (String) i.next();
                            
                            if (OntologyKit.getConceptByName(memberName) == null)
                            {
                                setMessage(msgPrefix + "MEMBER CONCEPT '" + memberName + "' NOT FOUND");
                            }
                        }
                    }
                    else
                    {
                        setMessage(msgPrefix + "HAS NO CONCEPTS");
                    }
                    
                    updateTestProgress();
                    
                    if (mStopValidation) break;
                }

                if (disabledCount > 0)
                    setMessage("  - Found " + disabledCount + " Disabled Clusters");
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        }

        private void validateSynsets(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                boolean reportSharedSynonyms = mValidationOptions.reportSharedSynonyms();
                List synsetList = getTestObjectsOfType(mDomains, "SYNSET");
                int synsetCount = synsetList.size();
                ArrayList loopList = new ArrayList();
                List msgList = new ArrayList();
                Map sharedMaps = new HashMap(); // map full of shared synset maps by language list
                Map synonymMaps = new HashMap(); // map of synonyms by language maps
                Map conceptMaps = new HashMap(); // map of concepts by name and domain
                ConceptData concept = null;
                
                initTestProgress(pTestNo, synsetCount);
                setMessage("  - Found " + synsetCount + " Synsets:");
                
                // get some information that we'll need for the individual synset tests
                if (sGlobalVariables == null)
                {
                    Set [] variableSets = getGlobalVariables(mDomainList);
                    
                    sGlobalVariables = variableSets[0];
                    sTargetVariables = variableSets[1];
                    sEnabledGlobalVariables = variableSets[2];
                    sEnabledTargetVariables = variableSets[3];
                }
                
                // All concepts are preloaded into a map keyed by name and domain so each synset
                // finds its concept without a separate lookup.
                Iterator iter = Execution.context().ontologyDomainDataService().getAll("CONCEPT");
                DomainDataObject ddObject;
                
                if (iter != null)
                {
                    while (iter.hasNext())
                    {
                        ddObject = (DomainDataObject) iter.next();
                        conceptMaps.put(ddObject.getName() + ":" + ddObject.getDomain().getName(), ddObject.copy());
                    }
                }

                Iterator ci = synsetList.iterator();
                
                while (ci.hasNext())
                {
                    SynsetData synset = (SynsetData) ci.next();
                    
                    if (!mValidateDisabled && !synset.isEnabled()) continue; 
                    
                    String synsetName = synset.getName();
                    Domain domain = synset.getDomain();
                    String domainName = domain.getName();
                    int dotIndex = domainName.lastIndexOf('.');
                    String conceptDomainName = dotIndex > 0 ? domainName.substring(0, dotIndex) : domainName;
                    String languageName = dotIndex > 0 ? domainName.substring(dotIndex + 1) : domainName;
                    msgList.clear();
                    
                    try
                    {
                        // make sure a concept exists before we start and that it has match the concept domain for the synset
                        if (concept == null || !concept.getName().equals(synsetName) || !concept.getDomain().getName().equals(conceptDomainName))
                        {
                            // we don't have our needed concept so get the one we're looking for
                            concept = null;
                            ddObject = (DomainDataObject) conceptMaps.get(synsetName + ":" + conceptDomainName);
                            
                            if (ddObject != null && ddObject.getDomain().getName().equals(conceptDomainName))
                            {
                                concept = (ConceptData) ddObject;
                            }
                        }
                        
                        if (concept == null)
                        {
                            // remove synset since we don't have the concept at all
                            synset.remove();
                            synset = null;
                            msgList.add("CONCEPT '" + synsetName + "' NOT FOUND in domain '" + conceptDomainName + "' -- FIXED by removing synset");
                        }
                        else
                        {
                            // make sure the enabled/disabled state of the concept matches that of the synset, they should be paired
                            boolean conceptIsEnabled = concept.isEnabled();
                            boolean synsetIsEnabled = synset.isEnabled();
                            
                            if (!conceptIsEnabled && synsetIsEnabled)
                            {
                                msgList.add("CONCEPT IS DISABLED, BUT SYNSET IS ENABLED");
                            }
                            else if (conceptIsEnabled && !synsetIsEnabled)
                            {
                                msgList.add("CONCEPT IS ENABLED, BUT SYNSET IS DISABLED");
                            }
                            
                            // ensure that the synset has a reference on the concept of its language
                            boolean synsetFound = false;
                            Iterator si = concept.getSynsets();
                            String synsetUuid = synset.getUuid();
                            
                            if (si != null)
                            {
                                SynsetData conceptSynset;
                                
                                while (si.hasNext())
                                {
                                    conceptSynset = (SynsetData) si.next();
                                    
                                    if (synsetUuid.equals(conceptSynset.getUuid()))
                                    {
                                        synsetFound = true;
                                        break;
                                    }									
                                }
                            }
                            
                            if (!synsetFound)
                            {
                                boolean duplicateSynset = false;
                                Iterator csi = concept.getSynsets();
                                
                                // ensure the concept doesn't already have a synset of the current language
                                if (csi != null)
                                {
                                    SynsetData conceptSynset;
                                    
                                    while (csi.hasNext())
                                    {
                                        conceptSynset = (SynsetData) csi.next();
                                        
                                        if (conceptSynset.getDomain().getName().equals(domainName))
                                        {
                                            duplicateSynset = true;
                                            break;
                                        }									
                                    }
                                }
                                
                                // set the message, remove the synset if it's a duplicate and add a reference if it's not a duplicate
                                String fixedMsg = "";
                                StringBuffer errMsgBuf = new StringBuffer();
                                
                                if (duplicateSynset)
                                {
                                    synset.remove();
                                    synset = null;
                                    errMsgBuf.append("DUPLICATE ");
                                    fixedMsg = " -- FIXED by removing synset";
                                }
                                else 
                                {
                                    concept.addSynset(synset);
                                    concept.save();
                                    fixedMsg = " -- FIXED by adding reference";
                                }
                                
                                errMsgBuf.append("SYNSET");
                                
                                msgList.add("CONCEPT '" + synsetName 
                                    + "' IS MISSING REFERENCE TO ITS '" 
                                    + languageName + "' " + errMsgBuf.toString() + fixedMsg
                                );
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        handleException(ex, null, msgPrefix);
                        concept = null;
                    }

                    if (synset != null)
                    {
                        List errorMsgs = validateSynset(synset, reportSharedSynonyms, synonymMaps, sharedMaps, 
                            sGlobalVariables, sTargetVariables, sEnabledGlobalVariables, sEnabledTargetVariables, mDomainList);
                        
                        if (errorMsgs != null && errorMsgs.size() > 0)
                            msgList.addAll(errorMsgs);
                    }
                    
                    if (msgList.size() > 0)
                    {                	
                        msgPrefix = "    *** " + languageName + " Synset '" + synsetName + ":" + domainName + "' -- ";
                        
                        Iterator mi = msgList.iterator();

                        while (mi.hasNext())
                        {
                            setMessage(msgPrefix + mi.next());
                        }
                    }

                    updateTestProgress();
                    
                    if (mStopValidation) break;
                }
                
                if (reportSharedSynonyms)
                {
                    if (sharedMaps.size() > 0)
                    {
                        Map.Entry languageEntry;
                        Iterator li = sharedMaps.entrySet().iterator();
                        
                        while (li.hasNext())
                        {
                            languageEntry = (Map.Entry) li.next();
                            String languageName = (String) languageEntry.getKey();
                            Map sharedSynonymsMap = (Map) languageEntry.getValue();

                            setMessage("\n  - Found " + sharedSynonymsMap.size() + " " + languageName + " Shared Synonyms:");
                            Set sharedSynonymSet = new TreeSet(sharedSynonymsMap.keySet());
                            Iterator ssi = sharedSynonymSet.iterator();

                            while (ssi.hasNext())
                            {
                                String sharedSynonym = (String) ssi.next();
                                Collection sharedList = (List) sharedSynonymsMap.get(sharedSynonym);

                                setMessage("        *** '" + sharedSynonym + "' is a synonym for " + sharedList);
                            }
                        }
                    }
                    else
                    {
                        setMessage("  - Found no Shared Synonyms");
                    }
                }
                
                // load the IML attributes from the ontology data
                Execution.context().ontology().getData().getAllAttributes(2, OntologyAttribute.IML);
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }        	
        } // validateSynsets
        
        // Checks for ontology loops - wrapper for checks that don't have a parent stack
        private boolean loopCheck(OntologyRelation pParentRelation, List pLoopList, 
            ConceptData pConcept, String pMsgPrefix, DomainList pDomainList)
        {
            return loopCheck(pParentRelation, pLoopList, pConcept, new Stack(), pMsgPrefix, pDomainList);
        }
        
        // Checks for ontology loops along the passed relation, starting from the passed concept,
        // and adds each loop found to the loop list
        private boolean loopCheck(OntologyRelation pParentRelation, List pLoopList, 
            ConceptData pConcept, Stack pParentStack, String pMsgPrefix, DomainList pDomainList)    
        {
            // Depth-first walk over pConcept.children(relation), keeping the chain of names on the
            // stack: the name is pushed before the related concepts are visited and popped after.
            // A related concept is followed when the chain holds fewer than 20 names and does not
            // already contain it. Otherwise a loop is recorded only if that concept is at the
            // bottom of the stack, the start. Example: A relates to B and B to A; from A the stack
            // is [A, B] when A appears again, giving A -> B -> A.
            boolean foundLoop = false;
            
            try
            {
                // walk the related concepts recursively, keeping the chain on the parent stack
                Collection parents = pConcept.children(pParentRelation);
                
                if (parents != null && parents.size() != 0)
                {
                    pParentStack.push(pConcept.getName());
                    Iterator i = parents.iterator();
                    ConceptData parent;
                    
                    while (i.hasNext())
                    {
                        parent = (ConceptData) i.next();
                        String parentName = parent.getName();
                        
                        // The depth limit also ends walks that never return, so a chain of 20
                        // names is cut off without a report unless it reaches the start.
                        if (pParentStack.size() < 20 && pParentStack.search(parentName) == -1)
                        {
                            loopCheck(pParentRelation, pLoopList, parent, pParentStack, pMsgPrefix, pDomainList);
                        }
                        else
                        {                    
                            // The recorded text lists the stack from bottom to top, one name per
                            // line, followed by the repeated start name.
                            int loopSize = pParentStack.size();
                            String startLoopConcept = (String) pParentStack.get(0);
                            String endLoopConcept = parentName;

                            // only report a loop that returns to the start concept
                            if (startLoopConcept.equals(endLoopConcept))
                            {
                                StringBuffer loopBuffer = new StringBuffer();
                                boolean first = true;
                                
                                for (int stackIndex = 0; stackIndex < loopSize; stackIndex++)
                                {
                                    if (first)
                                    {
                                        first = false;
                                        loopBuffer.append("\n\t    ");
                                    }
                                    else
                                    {
                                        loopBuffer.append("\n\t->  ");
                                    }
                                    
                                    loopBuffer.append((String) pParentStack.get(stackIndex));
                                }
                                
                                loopBuffer.append("\n\t->  ");
                                loopBuffer.append(parentName); // should appear at the top of the loopBuffer
                                
                                pLoopList.add(loopBuffer.toString());
                                foundLoop = true;
                            }
                        }
                    }
                    
                    // Pops this concept so that its siblings see the chain without it.
                    if (!pParentStack.empty()) pParentStack.pop();
                }
            }
            catch (Exception ex)
            {                
                handleException(ex, null, pMsgPrefix);
            }
            
            // True only when this call itself recorded a loop; the results of the recursive calls
            // are not passed up.
            return foundLoop;
        }
        
        private void validateDomainLists(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                // Domain lists are loaded from the whole dictionary. When one list is being
                // validated, only the first list with its name is kept and counted.
                List list = getTestObjectsOfType(null, "DOMAIN_LIST");
                
                if (list != null)
                {
                    int dlCount = list.size();
                    DomainList domainList;
                    String testDomainListName = mDomainList != null ? mDomainList.getName() : null;
                    
                    if (testDomainListName != null)
                    {
                        List testList = new ArrayList();
                        int foundCount = 0;
                        Iterator i = list.iterator();
                        
                        while (i.hasNext())
                        {
                            domainList = (DomainList) i.next();

                            if (testDomainListName.equals(domainList.getName()))
                            {
                                testList.add(domainList);
                                foundCount++;
                                break;
                            }
                        }
                        
                        setMessage("  - Found " + foundCount + " Domain Lists:");
                        list = testList;
                    }
                    else
                    {
                        setMessage("  - Found " + dlCount + " Domain Lists:");
                    }
                    
                    initTestProgress(pTestNo, dlCount);
                    
                    Iterator i = list.iterator();
                    List errorMsgs;
                    
                    while (i.hasNext())
                    {
                        domainList = (DomainList) i.next();
                        errorMsgs = validateDomainList(domainList);
                        
                        if (errorMsgs != null && errorMsgs.size() > 0)
                        {
                            msgPrefix = "    *** Domain List '" + domainList.getName() + "' -- ";
                            
                            Iterator ei = errorMsgs.iterator();
                            
                            while (ei.hasNext())
                            {
                                setMessage(msgPrefix + ((String) ei.next()));
                            }
                        }

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        } 
        
        private void validateExceptionLists(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                List list = getTestObjectsOfType(mDomains, "EXCEPTION_LIST/STEM");
                
                if (list != null)
                {
                    int elCount = list.size();
                    int disabledCount = 0;  
                    ExclusionList exceptionList;
                    Domain domain;
                    Map listMap;
                    String listAsString;

                    setMessage("  - Found " + elCount + " Exception Lists:");
                    initTestProgress(pTestNo, elCount);
                    
                    Iterator iter = list.iterator();
                    
                    while (iter.hasNext())
                    {
                        exceptionList = (ExclusionList) iter.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !exceptionList.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                        msgPrefix = "    *** Exception List '" + exceptionList.getName() + "' -- ";
                        domain = exceptionList.getDomain();
                        
                        if (domain.getLayer().equals("CONCEPT"))
                        {
                            setMessage(msgPrefix + "IS IN A CONCEPT DOMAIN: " + domain.getName());
                        }
                        
                        // Entries are gathered into a map sorted by stem.
                        // ExceptionListTable.addExceptionToMap leaves either a single token String
                        // or a Set of tokens under each stem.
                        listMap = new TreeMap();
                        listAsString = exceptionList.getList();

                        if (listAsString != null)
                        {
                            // Each non-blank line must split into exactly two tab-separated
                            // fields. Any other count, including a line without a tab, is skipped
                            // with the IGNORED message, and the entry number is the zero-based
                            // line index.
                            String [] lines = listAsString.split("\n");
                            int lineCount = lines.length;
                            
                            for (int i = 0; i < lineCount; i++)
                            {
                                String line = lines[i];
                                
                                if (line.trim().length() > 0)
                                {
                                    String [] data = line.split("\t");
                                    
                                    if (data.length == 2) 
                                    {
                                        ExceptionListTable.addExceptionToMap(data[0], data[1], listMap);
                                    }
                                    else
                                    {
                                        setMessage(msgPrefix + "Entry #" + i + " IGNORED -- IT HAS MORE THAN 2 TABS (" + line + ")");
                                    }
                                }
                            }
                        }
                        
                        if (listMap.size() == 0)
                        {
                            setMessage(msgPrefix + "HAS NO ENTRIES");
                        }
                        else
                        {
                            // tokenToStemMap spans the whole list, so a token used under two stems
                            // of the same list is reported.
                            Map tokenToStemMap = new HashMap();
                            Map.Entry listEntry;
                            Iterator mapIter = listMap.entrySet().iterator();
                            
                            while (mapIter.hasNext())
                            {
                                listEntry = (Map.Entry) mapIter.next();

                                // obtain the stem - it may be a single word or an array of stems
                                String stem = (String) listEntry.getKey();
                                int stemWordCount;

                                // A space after the first character marks a multi-word stem, so
                                // "run fast" counts 2. A leading space gives indexOf 0, so " run"
                                // counts as 1.
                                if (stem.indexOf(' ') > 0)
                                {
                                    stemWordCount = stem.split(" ").length;
                                }
                                else
                                {
                                    stemWordCount = 1;
                                }

                                // obtain the token, it may be a single word or an array of tokens
                                Object tokenObject = listEntry.getValue();

                                if (tokenObject instanceof String)
                                {
                                    String token = (String) tokenObject;

                                    validateExceptionListEntry(stem, token, stemWordCount, tokenToStemMap, msgPrefix);
                                }
                                else if (tokenObject instanceof Set)
                                {
                                    Set tokenSet = (Set) tokenObject;
                                    String token;
                                    Iterator ti = tokenSet.iterator();

                                    while (ti.hasNext())
                                    {
                                        token = (String) ti.next();
                                        validateExceptionListEntry(stem, token, stemWordCount, tokenToStemMap, msgPrefix);
                                    }
                                }
                            }
                        }

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Exception Lists");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        }

        private void validateSpellCheckLists(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                List list = getTestObjectsOfType(mDomains, "SPELLCHECK_LIST");
                
                if (list != null)
                {
                    StringBuffer msgBuffer = new StringBuffer();
                    int elCount = list.size();
                    int disabledCount = 0;  
                    SpellCheckList spellCheckList;
                    Domain domain;
                    Enumeration words;
                    StreamTextLexicon lexicon;

                    setMessage("  - Found " + elCount + " Spelling Lists:");
                    initTestProgress(pTestNo, elCount);
                    
                    Iterator iter = list.iterator();
                    
                    while (iter.hasNext())
                    {
                        spellCheckList = (SpellCheckList) iter.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !spellCheckList.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                        msgPrefix = "    *** Spellcheck List '" + spellCheckList.getName() + "' -- ";
                        domain = spellCheckList.getDomain();

                        // verify that it is not in a concept domain
                        if (domain.getLayer().equals("CONCEPT"))
                        {
                            setMessage(msgPrefix + "IS IN A CONCEPT DOMAIN: " + domain.getName());
                        }
                        
                        // Words come from the list's correct lexicon, and each repeat of a word is
                        // reported once. This loop does not advance the per-object bar; run sets
                        // it to 100 when the test ends.
                        lexicon = spellCheckList.getCorrectLexicon();
                        
                        Set wordSet = new HashSet();
                        words = lexicon.words();
                        
                        while (words.hasMoreElements())
                        {
                            String word = (String) words.nextElement();
                            
                            if (!wordSet.add(word))
                            {
                                setMessage(msgPrefix + "has HAS_DUPLICATE_WORD: " + word);
                            }
                        }
                        
                        if (wordSet.size() == 0)
                            setMessage(msgPrefix + "HAS NO ENTRIES");

                        if (mStopValidation) break;
                     }

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Spellcheck Lists");
                } 
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        }

        private void validateSubjectMaps(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                // Subject maps are loaded from the whole dictionary. When a list is validated,
                // only the first map whose name occurs in the list's name after its first
                // character is kept. List "Support-Retail" keeps map "Retail" (index 8), but not a
                // map named "Support" (index 0).
                List list = getTestObjectsOfType(null, "SUBJECT_MAP");
                
                if (list != null)
                {
                    int smCount = list.size();
                    int disabledCount = 0;
                    SubjectMap subjectMap;

                    DomainDataService dds = Execution.context().domainDataService();
                    String testDomainListName = mDomainList != null ? mDomainList.getName() : null;
                    
                    if (testDomainListName != null)
                    {
                        List testList = new ArrayList();
                        int foundCount = 0;
                        Iterator i = list.iterator();
                        
                        while (i.hasNext())
                        {
                            subjectMap = (SubjectMap) i.next();

                            if (testDomainListName.indexOf(subjectMap.getName()) > 0)
                            {
                                testList.add(subjectMap);
                                foundCount++;
                                break;
                            }
                        }
                        
                        setMessage("  - Found " + foundCount + " Subject Maps:");
                        list = testList;
                    }
                    else
                    {
                        setMessage("  - Found " + smCount + " Subject Maps:");
                    }
                    
                    boolean testDomainListInSubjectMap = false;
                    initTestProgress(pTestNo, smCount);
              	    
                    Iterator iter = list.iterator();
                    
                    while (iter.hasNext())
                    {
                        subjectMap = (SubjectMap) iter.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !subjectMap.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                    	msgPrefix = "    *** Subject Map '" + subjectMap.getName() + "' -- ";
                        Map langToDomainListMap = subjectMap.getMap();
                        
                        if (langToDomainListMap == null || langToDomainListMap.size() == 0)
                        {
                            setMessage(msgPrefix + "HAS NO ENTRIES");
                        }
                        else
                        {
                            Language language;
                            Set keySet = langToDomainListMap.keySet();
                            Iterator ki = keySet.iterator();
                            
                            // Each language code other than "default" must be a configured
                            // language. It must map to a domain list uuid that loads, and that
                            // list's language name must equal the code.
                            while (ki.hasNext())
                            {
                                String langCode = (String) ki.next();
                                
                                // skip the default entry
                                if (langCode.equals("default")) continue;

                                language = LanguageComboBox.getLanguageByCode(langCode);

                                if (language == null)
                                {
                                    setMessage(msgPrefix + " LANGUAGE '" + langCode + "' IS NOT IN DEFINED IN CONFIGURATION");
                                }
                                else
                                {
                                    String langName = language.getLabel();
                                    String dlUuid = (String) langToDomainListMap.get(langCode);
                                    
                                    if (dlUuid == null)
                                    {
                                        setMessage(msgPrefix + " NO DOMAINLIST ASSIGNED TO LANGUAGE '" + langName + "'");
                                    }
                                    else
                                    {
                                        DomainList domainList = (DomainList) dds.get("DOMAIN_LIST", dlUuid);
                                        
                                        if (domainList == null)
                                        {
                                            setMessage(msgPrefix + " DOMAINLIST with UUID \'" + dlUuid + "' assigned to \'" 
                                                + langName + "' NOT FOUND");
                                        }
                                        else
                                        {
                                            Language dlLanguage = domainList.getLanguage();
                                            String dlLangCode = dlLanguage.getName();
                                            
                                            if (!langCode.equals(dlLangCode))
                                            {
                                                String dlLangName = dlLanguage.getLabel();
                                                setMessage(msgPrefix + " DOMAINLIST \'" + domainList.getName() 
                                                    + "' assigned to \'" + langName + "' HAS DIFFERENT LANGUAGE: \'" + dlLangName + "'");
                                            }

                                            // Records whether the list under validation is one of
                                            // the lists this map assigns.
                                            if (testDomainListName != null && testDomainListName.equals(domainList.getName()))
                                                testDomainListInSubjectMap = true;
                                        }
                                    }
                                }
                            }
                        }
                        
                        DomainList defaultDomainList = subjectMap.getDefaultDomainList();
                        
                        // The default entry is checked separately, through getDefaultDomainList.
                        if (defaultDomainList == null) setMessage(msgPrefix + " NO DEFAULT ENTRY");

                        if (mStopValidation) break;
                    }

                    // Reported after all maps when no kept map assigns the validated list.
                    if (testDomainListName != null && !testDomainListInSubjectMap)
                        setMessage(msgPrefix + " DOMAIN LIST '" + testDomainListName + "' NOT REFERENCED IN SUBJECT MAP");

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Subject Maps");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        }
        
        // checks the word counts of a stem/token entry and reports tokens with multiple stems
        private void validateExceptionListEntry(
            String pStem, 
            String pToken, 
            int    pStemWordCount, 
            Map    pTokenToStemMap, 
            String pMsgPrefix)
        {
            // Words are counted the same way as for stems; a token must have as many words as its
            // stem.
            int tokenWordCount;

            if (pToken.indexOf(' ') > 0)
            {
                tokenWordCount = pToken.split(" ").length;
            }
            else
            {
                tokenWordCount = 1;
            }

            if (tokenWordCount != pStemWordCount)
            {
                setMessage(pMsgPrefix + "Stem '" + pStem + "' TOKEN WORD COUNT != STEM WORD COUNT");
            }

            // The map keeps each token's stems in sorted order. Token "ran" first seen under "run"
            // creates {run}. Under "race" it becomes {race, run}, and the message lists that set.
            // Each further stem reports again with the longer set.
            Set tokenStemSet = (Set) pTokenToStemMap.get(pToken);

            if (tokenStemSet != null)
            {
                tokenStemSet.add(pStem);
                setMessage(pMsgPrefix + "Token '" + pToken + "' HAS MULTIPLE STEMS: " + tokenStemSet);
            }
            else
            {
                tokenStemSet = new TreeSet();
                tokenStemSet.add(pStem);
            }

            pTokenToStemMap.put(pToken, tokenStemSet);
        }
        
        private void validateAliasLists(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                List list = getTestObjectsOfType(mDomains, "ALIAS_LIST");
                
                if (list != null)
                {
                    int alCount = list.size();
                    int disabledCount = 0;
                    
                    setMessage("  - Found " + alCount + " Alias Lists:");
                    initTestProgress(pTestNo, alCount);
                    
                    AliasList al;
                    List errorMsgs;
                    Iterator ai = list.iterator();
                    Iterator ei;
                    
                    while (ai.hasNext())
                    {
                        al = (AliasList) ai.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !al.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                        // The static validator returns bare lines; the prefix with name and domain
                        // is added only when there are messages.
                        errorMsgs = validateAliasList(al, mDomainList);
                        
                        if (errorMsgs != null && errorMsgs.size() > 0)
                        {
                            msgPrefix = "    *** Alias List '" + al.getName() + ":" + al.getDomain().getName() + "' -- ";
                            
                            ei = errorMsgs.iterator();
                            
                            while (ei.hasNext())
                            {
                                setMessage(msgPrefix + ((String) ei.next()));
                            }
                        }

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Alias Lists");
                }
            }
            catch(Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        }
        
        private void validateIntents(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                // Intents are loaded once per scope and shared with the rule and variable checks.
                if (sAllIntents == null) sAllIntents = getTestObjectsOfType(mDomains, "RULE/INTENT");
                
                if (sAllIntents != null)
                {
                    // get global variables defined in all rules and ensure they're all uppercase too
                    if (sGlobalVariables == null)
                    {
                        // The variable sets are computed by whichever test needs them first and
                        // reused by the others.
                        Set [] variableSets = getGlobalVariables(mDomainList);
                        
                        sGlobalVariables = variableSets[0];
                        sTargetVariables = variableSets[1];
                        sEnabledGlobalVariables = variableSets[2];
                        sEnabledTargetVariables = variableSets[3];
                    }
                    
                    int intentCount = sAllIntents.size();
                    int disabledCount = 0;

                    setMessage("  - Found " + intentCount + " Intents:");
                    initTestProgress(pTestNo, intentCount);
                    
                    Iterator i = sAllIntents.iterator();
                    Intent intent;
                    List errorMsgs;
                    Iterator ei;
                    
                    while (i.hasNext())
                    {
                        intent = (Intent) i.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !intent.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                        errorMsgs = validateIntent(intent, sGlobalVariables, sTargetVariables, 
                            sEnabledGlobalVariables, sEnabledTargetVariables, mDomainList);
                        
                        if (errorMsgs != null && errorMsgs.size() > 0)
                        {
                            msgPrefix = "    *** Intent '" + intent.getName() + ":" 
                                + intent.getDomain().getName() + "' -- ";
                            
                            ei = errorMsgs.iterator();
                            
                            while (ei.hasNext())
                            {
                                setMessage(msgPrefix + ((String) ei.next()));
                            }
                        }

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }

                    // The rule and intent cycle check runs after the intents and sets the flag
                    // that lets validateRules skip it.
                    doRuleCycleCheck();

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Intents");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        } // validateIntents
        
        private void doRuleCycleCheck()
        {
            try
            {
                // With a list, only that list is checked. Without one, every domain list in the
                // dictionary is checked in turn. The cached rules and intents are set aside so
                // that getDomainListRules loads each list's own objects, and are restored
                // afterwards.
                if (mDomainList != null)
                {
                    doRuleCycleCheckForDomainList(mDomainList);
                }
                else
                {
                    List dgList = DictionaryUtilities.getAllObjectsOfType("DOMAIN_LIST");
                    
                    if (dgList != null)
                    {
                        List savedAllIntents = sAllIntents;
                        List savedAllRules = sAllRules;
                        sAllIntents = null;
                        sAllRules = null;
                        
                        Iterator dgi = dgList.iterator();
                        
                        while (dgi.hasNext())
                        {
                            doRuleCycleCheckForDomainList((DomainList) dgi.next());
                            
                            if (mStopValidation) break;
                        }

                        sAllIntents = savedAllIntents;
                        sAllRules = savedAllRules;
                    }
                }
                
                // Set even when a stop ended the loop over lists early.
                mRuleCycleCheckDone = true;
            }
            catch (Exception ex)
            {
                handleException(ex, null, "Rule Cycle Check");
            }
        }
        
        private void doRuleCycleCheckForDomainList(DomainList pDomainList)
        {
            StringBuffer msgBuffer = new StringBuffer();
            // Disabled rules and intents take part in the cycle check only when disabled objects
            // are being validated.
            boolean isHealthy = checkDomainListForRuleCycle(msgBuffer, pDomainList, null, false, mValidateDisabled);
            
            if (!isHealthy)
            {
                setMessage("    *** The following cycle was found in Domain List '"
                    + pDomainList.getName() + "' rules and intents:\n");

                setMessage(msgBuffer.toString());
            }
        }
        
        private void validateIntentHierarchies(int pTestNo)
        {
            String msgPrefix = null;
            String savedDomainListName = null;
            
            try
            {
                // For a domain-list run, the intent service's default list is switched to this
                // list so that nodes resolve their intents in it. The finally block restores the
                // saved name.
                if (mDomainList != null)
                {
                    savedDomainListName = Execution.context().intents().getDefaultDomainList();
                    Execution.context().intents().setDefaultDomainList(mDomainList.getName());
                }
                
                List list = getTestObjectsOfType(mDomains, "HIERARCHY");
                
                if (list != null)
                {
                    int ihCount = list.size();
                    int disabledCount = 0; 
                    
                    setMessage("  - Found " + ihCount + " Intent Hierarchies:");
                    initTestProgress(pTestNo, ihCount);
                    
                    Iterator i = list.iterator();
                    Hierarchy hierarchy;
                    String hierarchyName;
                    
                    while (i.hasNext())
                    {
                        hierarchy = (Hierarchy) i.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !hierarchy.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                        msgPrefix = "    *** Intent Hierarchy '" + hierarchy.getName() 
                            + ":" + hierarchy.getDomain().getName() + "' -- ";
                        
                        hierarchyName = hierarchy.getName();
                        
                        // ensure that it has a name
                        if (hierarchyName == null || hierarchyName.trim().length() == 0)
                        {
                            setMessage(msgPrefix + "HAS NO NAME");
                        }
                        
                        // check that it is not in a concept domain
                        Domain domain = hierarchy.getDomain();
                        
                        if (domain.getLayer().equals("CONCEPT"))
                        {
                            setMessage(msgPrefix + "IS IN A CONCEPT DOMAIN: " + domain.getName());
                        }
                        
                        // ensure it has a root node
                        Hierarchy.Node rootNode = hierarchy.getRoot();
                        
                        if (rootNode != null) 
                        {
                            // The root node's intent list from getIntents(false) must not be
                            // empty.
                            List intentList = rootNode.getIntents(false);
                            
                            if (intentList == null || intentList.size() == 0) 
                            {
                                setMessage(msgPrefix + "HAS NO ROOT NODE INTENT.  It should be Intent 'All Intents'");
                            }
                            
                            // Every node below the root is checked recursively. An intent's
                            // disabled state matters only for an enabled hierarchy.
                            validateNode(rootNode, msgPrefix, hierarchy.isEnabled());
                        }
                        else
                        {
                            setMessage(msgPrefix + "HAS NO ROOT NODE");
                        }

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Intent Hierarchies");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
            finally
            {
                if (savedDomainListName != null)
                {
                    try
                    {
                        Execution.context().intents().setDefaultDomainList(savedDomainListName);
                    }
                    catch (Exception ex)
                    {
                        handleException(ex, null, msgPrefix);
                    }
                }
            }
        }
        
        private void validateNode(Hierarchy.Node pNode, String pMsgPrefix, boolean pHierarchyEnabled)
        {
            if (pNode != null)
            {
                try
                {
                    // The cast expects dictionary hierarchy nodes. A node without an intent name
                    // is not checked itself, but its children still are.
                    String intentName = ((DictionaryHierarchy.DictionaryHierarchyNode) pNode).getIntentName();
                    
                    if (intentName != null && intentName.length() > 0)
                    {
                        Intent nodeIntent = null;
                        
                        try
                        {
                            // Without a list, the intent is found by name across the dictionary.
                            // With one, the node resolves it under the default list set by the
                            // caller.
                            if (mDomainList == null)
                            {
                                nodeIntent = (Intent) DictionaryUtilities.getObjectByName("RULE/INTENT", intentName);
                            }
                            else
                            {
                                nodeIntent = pNode.getIntent();
                            }
                        }
                        catch (Exception ex)
                        {
                            handleException(ex, null, pMsgPrefix);
                        }
                        
                        if (nodeIntent == null)
                        {
                            setMessage(pMsgPrefix + "node INTENT '" + intentName + "' NOT FOUND");
                        }
                        else if (pHierarchyEnabled && !nodeIntent.isEnabled())
                        {
                            setMessage(pMsgPrefix + "node INTENT '" + intentName + "' IS DISABLED");
                        }
                    }
                    
                    List subnodeList = pNode.getChildren();
                    
                    if (subnodeList != null)
                    {
                        Iterator i = subnodeList.iterator();
                        Hierarchy.Node subnode;
                        
                        while (i.hasNext())
                        {
                            subnode = (Hierarchy.Node) i.next();
                            validateNode(subnode, pMsgPrefix, pHierarchyEnabled);
                        }
                    }
                }
                catch (Exception ex)
                {
                    handleException(ex, null, pMsgPrefix);
                }
            }
        }
        
        private void validateProfiles(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                List list = getTestObjectsOfType(mDomains, "PROFILE");
                
                if (list != null)
                {
                    int profileCount = list.size();
                    int disabledCount = 0;
                    
                    setMessage("  - Found " + profileCount + " User Profiles:");
                    
                	initTestProgress(pTestNo, profileCount);
                    
                	Iterator i = list.iterator();
                	Profile profile;
                	List errorMsgs;
                	Iterator ei;
                    
                	while (i.hasNext())
                	{
                		profile = (Profile) i.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !profile.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                		// Each profile that is enabled, or every profile when disabled ones are
                		// included, is checked by validateProfile; its lines get the name and
                		// domain prefix.
                		errorMsgs = validateProfile(profile);
                		
                		if (errorMsgs != null && errorMsgs.size() > 0)
                		{
                			msgPrefix = "    *** User Profile '" + profile.getName() 
                                + ":" + profile.getDomain().getName() + "' -- ";
                    		
                    		ei = errorMsgs.iterator();
                        
                    		while (ei.hasNext())
                    		{
                    			setMessage(msgPrefix + ((String) ei.next()));
                    		}
                		}

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                	}

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Profiles");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        } // validateProfiles
        
        private void validateProcessWizards(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                // Wizards come from the registered id cards, not from domain data, so this test is
                // not limited to a domain list. A card whose wizard cannot be loaded gives no
                // message but still advances the progress bar.
                Set idCardSet = ProcessWizard.getIdCardSet();
                ProcessWizard wizard;
                int wizardCount = idCardSet.size();
                int disabledCount = 0;
                
                setMessage("  - Found " + wizardCount + " Process Wizards:");
            	initTestProgress(pTestNo, wizardCount);
                
                List errorMsgs;
            	Iterator i = idCardSet.iterator();
                WizardIdCard idCard;
                
            	while (i.hasNext())
            	{                    	        	
            	    idCard = (WizardIdCard) i.next();
            	    wizard = ProcessWizard.getWizard(idCard.getWizardId());

            	    if (wizard != null)
            	    {
                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !wizard.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
            	    	errorMsgs = ProcessWizard.validateWizard(wizard, false);
            	    	
            			if (errorMsgs != null && errorMsgs.size() > 0)
            			{
            				msgPrefix = "    *** Process Wizard '" + wizard.getId() + "' -- ";
                		
            				Iterator ei = errorMsgs.iterator();
                    
            				while (ei.hasNext())
            				{
            					setMessage(msgPrefix + ((String) ei.next()));
            				}
            			}
            	    }

                    updateTestProgress();
                    
                    if (mStopValidation) break;
            	}

                if (disabledCount > 0)
                    setMessage("  - Found " + disabledCount + " Disabled Process Wizards");
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        } // validateProcessWizards
        
        private void validateResponses(int pTestNo)
        {
            String msgPrefix = null;
            
            try 
            {
                List list = getTestObjectsOfType(mDomains, "RULE/ANSWER");
                
                if (list != null)
                {
                    int responseCount = list.size();
                    int disabledCount = 0;
                
                    setMessage("  - Found " + responseCount + " Intent Responses:");
                    initTestProgress(pTestNo, responseCount);
                    
                    Iterator i = list.iterator();
                    GenericAnswer response;
                    List errorMsgs;
                    Iterator ei;
                    
                    while (i.hasNext())
                    {
                        response = (GenericAnswer) i.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !response.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                        // Responses of every answer subtype in the scope are checked against the
                        // current domain list.
                        errorMsgs = validateResponse(response, mDomainList);
                        
                        if (errorMsgs != null && errorMsgs.size() > 0)
                        {
                            msgPrefix = "    *** Response '" + response.getName() + 
                                ":" + response.getDomain().getName() + "' -- ";

                            ei = errorMsgs.iterator();

                            while (ei.hasNext())
                            {
                                setMessage(msgPrefix + ((String) ei.next()));
                            }
                        }

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Intent Responses");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
            
        } // validateResponses
        
        private void validateRules(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                if (sAllRules == null) sAllRules = getTestObjectsOfType(mDomains, "RULE");
                
                if (sAllRules != null)
                {
                    // The cycle check runs here only if intent validation has not already done it
                    // for this list. A stop during it ends the test before any rule is checked.
                    if (!mRuleCycleCheckDone)
                    {
                        doRuleCycleCheck();
                        
                        if (mStopValidation) return;
                    }
                    else
                    {
                        setMessage("  - IML logic cycle loop check was done as part of Intent validation");
                    }
                    
                    // get global variables defined in all rules and ensure they're all uppercase too
                    if (sGlobalVariables == null)
                    {
                        Set [] variableSets = getGlobalVariables(mDomainList);
                        
                        sGlobalVariables = variableSets[0];
                        sTargetVariables = variableSets[1];
                        sEnabledGlobalVariables = variableSets[2];
                        sEnabledTargetVariables = variableSets[3];
                    }
                    
                    int ruleCount = sAllRules.size();
                    int disabledCount = 0;
                    
                    setMessage("  - Found " + ruleCount + " Rules:");
                    initTestProgress(pTestNo, ruleCount);
                    
                    ActionRule rule;
                    List errorMsgs;
                    Iterator ei;
                    Iterator ri = sAllRules.iterator();
                    
                    while (ri.hasNext())
                    {
                        rule = (ActionRule) ri.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !rule.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                    	errorMsgs = validateRule(rule, sGlobalVariables, sTargetVariables, 
                            sEnabledGlobalVariables, sEnabledTargetVariables, mDomainList);
                    	
                    	if (errorMsgs != null && errorMsgs.size() > 0)
                    	{
                    		msgPrefix = "    *** Rule '" + rule.getName() + ":" + rule.getDomain().getName() + "' -- ";
                        
                    		ei = errorMsgs.iterator();
                        
                    		while (ei.hasNext())
                    		{
                    			setMessage(msgPrefix + ((String) ei.next()));
                    		}
                    	}
                    
                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Rules");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        } // validateRules
        
        private void validateTemplates(int pTestNo)
        {
            String msgPrefix = null;
            
            try
            {
                // get all templates and validate them
                List list = getTestObjectsOfType(mDomains, "TEMPLATE");
                
                if (list != null)
                {
                    int templateCount = list.size();
                    int disabledCount = 0;
                
                    // The language comes from the list, or from DictionaryManager's current list
                    // when there is none. Each template is checked against that language's content
                    // in every response that uses it.
                    final Language language = mDomainList != null 
                        ? mDomainList.getLanguage()
                        : DictionaryManager.getInstance().getDomainList().getLanguage();
                    final String languageName = language.getName();
                    setMessage("  - Found " + templateCount + " Response Templates:");
                    initTestProgress(pTestNo, templateCount);
                    
                    Iterator i = list.iterator();
                    Template responseTemplate;
                    String rtName;
                    
                    while (i.hasNext())
                    {
                        responseTemplate = (Template) i.next();

                        // add to tally if not counting disabled objects
                        if (!mValidateDisabled && !responseTemplate.isEnabled())
                        {
                            disabledCount++;
                            continue;
                        }
                        
                        msgPrefix = "    *** Template '" + responseTemplate.getName() + "' -- ";
                        
                        // validate its name
                        rtName = responseTemplate.getName();
                        
                        if (rtName == null || rtName.trim().length() == 0)
                        {
                            setMessage(msgPrefix + "HAS NO NAME");
                        }
                        
                        // validate its domain
                        Domain domain = responseTemplate.getDomain();
                        
                        if (domain.getLayer().equals("CONCEPT"))
                        {
                            setMessage(msgPrefix + "IS IN A CONCEPT DOMAIN: " + domain.getName());
                        }
                        
                        // verify it has fields
                        List fieldsList = responseTemplate.getFields();
                        
                        if (fieldsList == null || fieldsList.size() == 0)
                        {
                            setMessage(msgPrefix + "HAS NO FIELDS");
                        }

                        // get fields list
                        if (fieldsList != null && fieldsList.size() > 0)
                        {
                            // loop through fields and check against all responses
                            List responseList = getResponsesForTemplate(responseTemplate);
                            
                            if (responseList != null && responseList.size() > 0)
                            {
                                Iterator ri = responseList.iterator();
                                Answer response;
                                String responseName;
                                
                                while (ri.hasNext())
                                {
                                    response = (Answer) ri.next();
                                    responseName = response.getName();
                                    
                                    Iterator fi = fieldsList.iterator();
                                    
                                    while (fi.hasNext())
                                    {
                                        Field field = (Field) fi.next();
                                        String fieldID = field.getID();
                                        String fieldName = field.getName(sDefaultLanguage);
                                        Type fieldType = field.getType();
                                        boolean fieldIsRequired = field.isRequired();
                                        ContentElement content = response.getContentElement(fieldID, languageName);
                                        
                                        if (content != null)
                                        {
                                            Type responseFieldType = content.getType();
                                            
                                            if (!fieldType.equals(responseFieldType))
                                            {
                                                setMessage(msgPrefix + "FIELD TYPE MISMATCH IN RESPONSE: response = \'" 
                                                    + responseName + "\'" 
                                                    + "; field = \'" + fieldName 
                                                    + "\'; field type = \'" + responseFieldType + "\' should be \'" + fieldType + '\'');
                                            }
                                            
                                            // Here the required-field test looks only at the value
                                            // for the language; an IM reference does not satisfy
                                            // it as it does in validateResponse.
                                            Object fieldValue = content.getValue(language);
                                            
                                            if (fieldIsRequired && fieldValue == null)
                                            {
                                                setMessage(msgPrefix + "REQUIRED FIELD \'" + fieldName 
                                                    + "\' IS NOT SET in response \'" + responseName + '\'');                    				
                                            }
                                        }
                                        else
                                        {
                                            // verify that required fields are set
                                            if (fieldIsRequired)
                                            {
                                                setMessage(msgPrefix + "REQUIRED FIELD \'" + fieldName 
                                                    + "\' IS NOT SET in response \'" + responseName + '\'');                    				
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        updateTestProgress();
                        
                        if (mStopValidation) break;
                    }

                    if (disabledCount > 0)
                        setMessage("  - Found " + disabledCount + " Disabled Response Templates");
                }
            }
            catch (Exception ex)
            {
                handleException(ex, null, msgPrefix);
            }
        } // validateTemplates
        
        // Clear all progress bars
        void clearTestProgress()
        {
            // Zeroes each selected test's bar before a domain list is validated, posting one
            // update per test.
            List selectedTests = mValidationOptions.getSelectedTests();
            
            for (int i=0; i<selectedTests.size(); i++)
        	setTestProgress(i, 0);
        }
                
        public void actionPerformed(ActionEvent pEvent)
        {
            // Runs on the event thread when Stop is pressed. Test loops stop after the object in
            // hand, and run stops after the current test.
            mStopValidation = true;
        }
    } // ValidateTask
} // Validate
