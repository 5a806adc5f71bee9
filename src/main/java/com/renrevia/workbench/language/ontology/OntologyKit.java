/*
 * Static helpers the workbench uses to check and look up ontology concepts and clusters, to find
 * the rules, intents, alias lists and intent responses that refer to them, and to rename those
 * references. Lookups go through DictionaryUtilities by an uppercase type key and a name. The two
 * reference scans read lists of all rules, intents, alias lists and answers that are loaded lazily
 * into static fields and shared until resetTypeCache clears them. The open-window checks run a
 * scan in list mode and look each result up with DomainDataObjectFrame before warning the user.
 * Each rename method edits and saves every matching object, clears the caches, then reruns the
 * scan in message mode to report references that still use the old name.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.DatabaseAnswerSource;
import com.renrevia.dictionary.rules.userdata.DocumentsAnswerSource;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/**
 *  Static helpers for various ontology functionalities
 */
public class OntologyKit {

    /**
     * Lowercase object-kind word placed into Resources messages for the user; the uppercase type
     * keys given to DictionaryUtilities are separate literals and are not taken from these
     * constants.
     */
    private static final String CLUSTER = "cluster";
    private static final String CONCEPT = "concept";


	/**
	 *  Checks if the name has valid characters for concept name
	 */
	public static boolean isConceptNameValid(String pName) {
		// Starts as true, so a null or empty name counts as valid; only a character outside the
		// allowed set makes it false.
		boolean isValid = true;
		if( pName != null ) {
			int nameLength = pName.length();
			for( int i = 0; i < nameLength; i++ ) {
				char c = pName.charAt(i);
                // Allowed characters are ASCII letters, ASCII digits, underscore, space, hyphen,
                // percent sign, apostrophe and period. For example "Big Dog-2" passes every test,
                // while "dog/cat" fails at the slash; a non-ASCII letter such as an accented e
                // also lies outside every range and fails.
                if( (c < 'a' || c > 'z') &&
                    (c < 'A' || c > 'Z') &&
                    (c < '0' || c > '9') &&
					c != '_' && c != ' ' && c != '-' && c != '%' && c != '\'' && c != '.' ) {
					// One bad character settles the result, so the loop stops at the first one
					// instead of scanning the rest of the name.
					isValid = false;
					break;
				}
			}
		}
		return isValid;
	}

	/**
	 *  Checks to see if this is a name of a concept
	 */
	public static boolean isConceptName(String pName) throws UserDataException {
        boolean isConceptName = false;
        // A null or empty name gives false without a lookup; otherwise the result is true only
        // when a concept with exactly this name is found, and any UserDataException from the
        // lookup reaches the caller.
        if( (pName != null) && (pName.length() > 0) ) {
         	isConceptName = (OntologyKit.getConceptByName(pName) != null);
		 }
        return isConceptName;
	}

	/**
	 *  Gets the cluster data object by name
	 */
	public static ClusterData getClusterByName(String pName) throws UserDataException {
        // The "CLUSTER" key selects the object kind inside DictionaryUtilities; the cast relies on
        // that lookup returning a ClusterData for this key.
        return (ClusterData)DictionaryUtilities.getObjectByName("CLUSTER", pName);
	}

	/**
	 *  Gets the concept data object by name
	 */
	public static ConceptData getConceptByName(String pName) throws UserDataException {
        // Same lookup as getClusterByName with the "CONCEPT" key; isConceptName and the rename and
        // relatives checks depend on this method to turn names into ConceptData objects.
        return (ConceptData)DictionaryUtilities.getObjectByName("CONCEPT", pName);
	}

	/**
	 *  Gets the synset data object by name
	 */
	public static SynsetData getSynsetByName(String pName) throws UserDataException {
        // Same lookup pattern with the "SYNSET" key.
        return (SynsetData)DictionaryUtilities.getObjectByName("SYNSET", pName);
	}

    /**
     *  Checks to see if the concept name is a sub type of the root concept name
     */
    public static boolean isConceptTypeOfRoot(String pConceptName, String pRootConceptName) {
        boolean isTypeOfRoot = false;

        // Either name being null gives false without any lookup.
        if( (pConceptName != null) && (pRootConceptName != null) ) {
            try {
                ConceptData concept = OntologyKit.getConceptByName(pConceptName);
                if( concept != null ) {
                    // The answer comes from ConceptData.isTypeOf with the root name as given; a
                    // concept name that does not resolve leaves the result false.
                    isTypeOfRoot = concept.isTypeOf(pRootConceptName);
                }
            }
            catch( Exception ex ) {
                // Unlike isConceptName, a failing lookup or isTypeOf call is only printed here and
                // the method answers false instead of throwing.
                ex.printStackTrace();
            }
        }
        return isTypeOfRoot;
    }

    /**
     * Checks DDO references for a cluster to see if any of them are open in open windows.
     *
     * @param pCluster to check DDO references for
     * @param pAction to complete when displaying error message to user
     * @param pParentFrame for displaying error message to user
     * @return true if there are open windows that are references to the cluster
     */
    public static boolean areClusterReferencesOpen(ClusterData pCluster, String pAction, JInternalFrame pParentFrame) {
        boolean referencesAreOpen = false;

        try {
            if (pCluster != null) {
                // With pReturnMsg false the scan returns a List of the rules and intents that
                // contain the cluster reference, which is why the cast is valid; a null cluster
                // skips all of this and the result stays false.
                List objectList = (List)getReferencesForCluster(pCluster.getName(), false);
                if ((objectList != null) && (objectList.size() > 0)) {
                    boolean foundOpenWindow = false;
                    StringBuffer msgBuffer = new StringBuffer();
                    // The header is built before any open window is known; it is shown only if the
                    // loop below finds at least one.
                    msgBuffer.append(Resources.get("CANT_DO_OBJECT_ACTION_MESSAGE_2", new String[] { pAction, CLUSTER }));
                    Iterator i = objectList.iterator();
                    while (i.hasNext()) {
                    	DomainDataObject ddo = (DomainDataObject) i.next();
                        // A non-null frame means this referring object is currently open in a
                        // window, looked up by its UUID.
                        DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame(ddo.getUuid());
                        if (ddoFrame != null) {
                            // Each open object adds one line of the form display title, object
                            // name, colon, domain name, so an open rule named greet in domain
                            // sales yields a line like "Rule greet : sales".
                            msgBuffer.append(DisplayTypes.getTitle(ddoFrame.getType()) + " " + ddo.getName() + " : " + ddo.getDomain().getName() + "\n");
                            foundOpenWindow = true;
                        }
                    }
                    if (foundOpenWindow) {
                        // All open objects are reported in a single warning dialog, after which
                        // the method answers true; if none of the references is open, nothing is
                        // shown and the result stays false.
                        JOptionPane.showMessageDialog(pParentFrame,
                                                      msgBuffer.toString(),
                                                      Resources.get("CANT_DO_OBJECT_ACTION_TITLE"),
                                                      JOptionPane.WARNING_MESSAGE);
                        referencesAreOpen = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are passed to the program's common handler, and the result is then forced to
            // true so a failed check reads the same as finding an open window.
            Kit.handleProgramException(ex);
            referencesAreOpen = true;  // return true on error
        }

        return referencesAreOpen;
    }

    /**
     * Checks DDO references for a concept to see if any of them are open in open windows.
     *
     * @param pConcept to check DDO references for
     * @param pAction to complete when displaying error message to user
     * @param pParentFrame for displaying error message to user
     * @return true if there are open windows that are references to the concept
     */
    public static boolean areConceptReferencesOpen(ConceptData pConcept, String pAction, JInternalFrame pParentFrame) {
        boolean referencesAreOpen = false;

        try {
            if (pConcept != null) {
                // Same flow as the cluster check, but the concept scan returns more kinds of
                // objects: alias lists, rules, intents and intent responses that refer to the
                // concept.
                List objectList = (List)getReferencesForConcept(pConcept.getName(), false);
                if ((objectList != null) && (objectList.size() > 0)) {
                    boolean foundOpenWindow = false;
                    StringBuffer msgBuffer = new StringBuffer();
                    msgBuffer.append(Resources.get("CANT_DO_OBJECT_ACTION_MESSAGE_2", new String[] { pAction, CONCEPT }));
                    Iterator i = objectList.iterator();
                    while (i.hasNext()) {
                    	DomainDataObject ddo = (DomainDataObject) i.next();
                        DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame(ddo.getUuid());
                        if (ddoFrame != null) {
                            // Same line format as the cluster check: display title of the frame
                            // type, object name, colon, domain name.
                            msgBuffer.append(DisplayTypes.getTitle(ddoFrame.getType()) + " " + ddo.getName() + " : " + ddo.getDomain().getName() + "\n");
                            foundOpenWindow = true;
                        }
                    }
                    if (foundOpenWindow) {
                        // Unlike the cluster version, this title lookup passes the action and
                        // object-kind words as arguments.
                        JOptionPane.showMessageDialog(pParentFrame,
                                                      msgBuffer.toString(),
                                                      Resources.get("CANT_DO_OBJECT_ACTION_TITLE", new String[] { pAction, CONCEPT }),
                                                      JOptionPane.WARNING_MESSAGE);
                        referencesAreOpen = true;
                    }
                }
            }
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
            referencesAreOpen = true;  // return true on error
        }

        return referencesAreOpen;
    }

    /**
     * Checks to see if any of a concept's relatives are open in open windows.
     *
     * @param pConcept to check DDO references for
     * @param pAction to complete when displaying error message to user
     * @param pParentFrame for displaying error message to user
     * @return true if there are open windows that are relatives to the concept
     */
    public static boolean areConceptRelativesOpen(ConceptData pConcept, String pAction, JInternalFrame pParentFrame) {
        boolean relativesAreOpen = false;

        try {
            if (pConcept != null) {
                // Each buffer stays null until its first open relative is found, so null also
                // means that section is left out of the message.
                StringBuffer childWindows = null;
                StringBuffer clusterWindows = null;

                // The names of subtype children and part children are merged into one collection
                // so a single loop checks both; either getter may return null, and if only one is
                // present it is used alone.
                Collection childConcepts = pConcept.getHasTypes();
                Collection hasParts = pConcept.getHasParts();
                if (hasParts != null) {
                    if (childConcepts != null) {
                        childConcepts.addAll(hasParts);
                    } else {
                        childConcepts = hasParts;
                    }
                }

                if (childConcepts != null) {
                    Iterator i = childConcepts.iterator();
                    while (i.hasNext()) {
                        // Children are held as concept names, so each one is resolved to its
                        // ConceptData to get the UUID used for the window lookup.
                        String childName = (String)i.next();
                        ConceptData child = OntologyKit.getConceptByName(childName);
                        if (child != null) {
                            DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame(child.getUuid());
                            if (ddoFrame != null) {
                                if (childWindows == null) {
                                    childWindows = new StringBuffer();
                                    // The label is written once before the first name and later
                                    // names are comma-separated, giving text like "Child Concepts:
                                    // wheel, door".
                                    childWindows.append("Child Concepts: ");
                                } else {
                                    childWindows.append(", ");
                                }
                                childWindows.append(childName);
                            }
                        } else {
                            // A child name that no longer resolves is only logged to standard
                            // error and skipped; it does not count as open and does not stop the
                            // check.
                            System.err.println("OntologyKit.areRelativesOpen() action = " + pAction + ", concept ' " + pConcept.getName() + "' ERROR: child concept '" + childName + "' not found!");
                        }
                    }
                }

                // Clusters come back as ClusterData objects rather than names, so no lookup is
                // needed before the window check.
                Iterator ci = pConcept.getClusters();
                if (ci != null) {
                    while (ci.hasNext()) {
                        ClusterData cluster = (ClusterData)ci.next();
                        // As with children, a non-null frame for the cluster's UUID means that
                        // cluster is open in a window.
                        DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame(cluster.getUuid());
                        if (ddoFrame != null) {
                            if (clusterWindows == null) {
                                clusterWindows = new StringBuffer();
                                clusterWindows.append("Clusters: ");
                            } else {
                                clusterWindows.append(", ");
                            }
                            clusterWindows.append(cluster.getName());
                        }
                    }
                }

                // The dialog appears only when at least one cluster or child is open; the cluster
                // line comes first and a newline separates it from the child line when both are
                // present.
                if ((clusterWindows != null) || (childWindows != null)) {
                    StringBuffer msgBuffer = new StringBuffer();
                    msgBuffer.append(Resources.get("CANT_DO_OBJECT_ACTION_MESSAGE_1", new String[] { pAction, CONCEPT }));
                    if (clusterWindows != null) {
                        msgBuffer.append(clusterWindows.toString());
                    }
                    if (childWindows != null) {
                        if (clusterWindows != null) {
                            msgBuffer.append("\n");
                        }
                        msgBuffer.append(childWindows.toString());
                    }
                    // One warning lists every open relative, and the method then answers true.
                    JOptionPane.showMessageDialog(pParentFrame,
                                                  msgBuffer.toString(),
                                                  Resources.get("CANT_DO_OBJECT_ACTION_TITLE", new String[] { pAction, CONCEPT }),
                                                  JOptionPane.WARNING_MESSAGE);
                    relativesAreOpen = true;
                }
            }
        } catch (Exception ex) {
            // As in the reference checks, an error is treated as an open relative so the action is
            // not carried out.
            Kit.handleProgramException(ex);
            relativesAreOpen = true;  // return true on error
        }

        return relativesAreOpen;
    }

    /**
     * Lazily loaded lists of all alias lists, rules, intents and answers, shared by both reference
     * scans; null means the next scan reloads that list. A loaded list is reused until
     * resetTypeCache runs, so objects added or edited after loading may not be seen by later
     * scans.
     */
    private static List sAlList = null;
    private static List sRuleList = null;
    private static List sIntentList = null;
    private static List sAnswerList = null;

    /**
     * Causes the type caches to be reloaded
     */
    public static void resetTypeCache() {
        // Setting all four lists to null makes each scan reload them from DictionaryUtilities on
        // its next call; the rename methods call this before their final check so that check
        // reloads its lists.
        sAlList = null;
        sRuleList = null;
        sIntentList = null;
        sAnswerList = null;
    }

    /**
     * Gets references to the cluster.
     *
     * @param pClusterName for getting references to
     * @param pReturnMsg if false, return list of objects, otherwise return a message of references to the cluster
     */
    public static Object getReferencesForCluster(String pClusterName, boolean pReturnMsg) {
        // Stays null unless at least one reference is found, so in message mode a cluster with no
        // references gives null rather than an empty string.
        String referenceMsgs = null;
        StringBuffer refMsgs = new StringBuffer();
        int refCount = 0;
        // Cluster references in IML text are written as the name in square brackets and are found
        // by plain substring search; for cluster "colors" the search text is "[colors]", which
        // matches anywhere in a condition.
        String imlReference = "[" + pClusterName + "]";
        List objList = null;

        try {
            // The result list exists only in list mode; in message mode objList stays null, and
            // addRule and addIntent are only set in list mode, so the add calls never run on null.
            if (!pReturnMsg) {
                objList = new ArrayList();
            }

            // First use loads every rule through the "RULE" type key and keeps the list for later
            // scans of either kind.
            if (sRuleList == null) {
                sRuleList = DictionaryUtilities.getAllObjectsOfType("RULE");
            }

            if (sRuleList != null) {
                Iterator i = sRuleList.iterator();
                while (i.hasNext()) {
                    ActionRule rule = (ActionRule)i.next();
                    boolean addRule = false;

                    // Check IML Condition for reference
                    String iml = rule.getSentenceCondition();
                    // A rule can match in its condition, its answer book and its search
                    // components. In message mode each matching place adds its own line and count;
                    // in list mode the places only set addRule, so the rule is added to the list
                    // once.
                    if ((iml != null) && (iml.indexOf(imlReference) >= 0)) {
                        if (pReturnMsg) {
                            refMsgs.append("Rule '" + rule.getName() + " : " + rule.getDomain().getName() + "', IML\n");
                            ++refCount;
                        } else {
                            addRule = true;
                        }
                    }

                    // Scan Answer Book entries for reference
                    List answerBook = rule.getAnswerBookEntries();
                    if (answerBook != null) {
                        for (int ii = 0; ii < answerBook.size(); ++ii) {
                            AnswerPart part = (AnswerPart)answerBook.get(ii);
                            AnswerSource source = part.getSource();
                            if (source != null) {
                                String sourceType = source.getType();
                                iml = null;
                                // Only database and documents answer sources carry IML that is
                                // searched; any other source type leaves iml null and is skipped.
                                if (sourceType == "DATABASE_ANSWERSOURCE") {
                                    iml = ((DatabaseAnswerSource)source).getIML();
                                } else if (sourceType == "DOCUMENTS_ANSWERSOURCE") {
                                    iml = ((DocumentsAnswerSource)source).getIML();
                                }

                                // The loop ends at the first matching answer part, so a rule gets
                                // at most one action IML line however many parts match.
                                if ((iml != null) && (iml.indexOf(imlReference) >= 0)) {
                                    if (pReturnMsg) {
                                        refMsgs.append("Rule '" + rule.getName() + " : " + rule.getDomain().getName() + "', Action IML\n");
                                        ++refCount;
                                        break;
                                    } else {
                                        addRule = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Scan Search Components for reference
                    List searchComponents = rule.getSearchComponents();
                    if (searchComponents != null) {
                        // Set when an entry matches so the outer loop over search components also
                        // stops, giving at most one search component line per rule.
                        boolean foundReference = false;
                        Iterator sci = searchComponents.iterator();
                        while (sci.hasNext()) {
                            SearchComponent sc = (SearchComponent)sci.next();
                            List scEntries = sc.getEntries();
                            if (scEntries != null) {
                                Iterator ei = scEntries.iterator();
                                while (ei.hasNext()) {
                                    iml = (String)ei.next();
                                    // Each entry is used as an IML string; the reference is again
                                    // a plain substring match.
                                    if (iml.indexOf(imlReference) >= 0) {
                                        if (pReturnMsg) {
                                            refMsgs.append("Rule '" + rule.getName() + " : " + rule.getDomain().getName() + "', Search Component IML\n");
                                            ++refCount;
                                        } else {
                                            addRule = true;
                                        }
                                        foundReference = true;
                                        break;
                                    }
                                }

                                if (foundReference) {
                                    break;
                                }
                            }
                        }
                    }

                    if (addRule) {
                        objList.add(rule);
                    }
                }
            }

            // For clusters only the intent language condition is searched; intent parameters and
            // answers are checked only in the concept scan.
            if (sIntentList == null) {
                sIntentList = DictionaryUtilities.getAllObjectsOfType("RULE/INTENT");
            }

            if (sIntentList != null) {
                Iterator i = sIntentList.iterator();
                while (i.hasNext()) {
                    Intent intent = (Intent)i.next();
                    boolean addIntent = false;

                    // Check IML Condition for reference
                    String iml = intent.getLanguageCondition();
                    if ((iml != null) && (iml.indexOf(imlReference) >= 0)) {
                        if (pReturnMsg) {
                            refMsgs.append("Intent '" + intent.getName() + " : " + intent.getDomain().getName() + "', IML\n");
                            ++refCount;
                        } else {
                            addIntent = true;
                        }
                    }

                    if (addIntent) {
                        objList.add(intent);
                    }
                }
            }

        } catch (Exception ex) {
            // An exception is passed to the common handler and the method still returns what it
            // collected up to that point.
            Kit.handleProgramException(ex);
        }

        if (refCount > 0) {
        	referenceMsgs = refMsgs.toString();
        }

        // Message mode returns null or one newline-terminated line per reference; list mode
        // returns the list, which may be empty.
        return (pReturnMsg) ? referenceMsgs : objList;
    }


    /**
     * Gets references to the concept.
     *
     * @param pConceptName for getting references to
     * @param pReturnMsg if false, return list of objects, otherwise return a message of references to the concept
     */
    public static Object getReferencesForConcept(String pConceptName, boolean pReturnMsg) {
        // Same two-mode contract as getReferencesForCluster, but this scan also covers alias
        // lists, intent parameters and intent responses.
        String referenceMsgs = null;
        StringBuffer refMsgs = new StringBuffer();
        int refCount = 0;
        // Concept references in IML use angle brackets, so concept "dog" is searched as "<dog>".
        String imlReference = "<" + pConceptName + ">";
        List objList = null;

        try {
            if (!pReturnMsg) {
                objList = new ArrayList();
            }

            // Loaded through the "ALIAS_LIST" type key and cached like the other lists.
            if (sAlList == null) {
                sAlList = DictionaryUtilities.getAllObjectsOfType("ALIAS_LIST");
            }

            if (sAlList != null) {
                Iterator i = sAlList.iterator();
                while (i.hasNext()) {
                    AliasList al = (AliasList)i.next();
                    Map metaDataMap = al.getMetaData();
                    if (metaDataMap != null) {
                        // An alias list is tied to a concept through its ROOT_CONCEPT metadata,
                        // compared as the plain name with exact equality, not in bracket form.
                        String conceptName = (String)metaDataMap.get("ROOT_CONCEPT");
                        if ((conceptName != null) && pConceptName.equals(conceptName)) {
                            if (pReturnMsg) {
                                refMsgs.append("Alias List '" + al.getName() + " : " + al.getDomain().getName() + "'\n");
                                ++refCount;
                            } else {
                                objList.add(al);
                            }
                            // Skipping the label check here keeps an alias list already matched by
                            // its root concept from being reported twice.
                            continue;
                        }
                    }

                    // Check for concept source aliases
                    Iterator keyIter = al.getLabels().iterator();
                    while (keyIter.hasNext()) {
                        String key = (String)keyIter.next();
                        // Labels are compared whole against the bracketed name, and only when
                        // AliasList.isConcept accepts the label, so "<dog>" matches but "<dogs>"
                        // does not.
                        if (AliasList.isConcept(key) && key.equals(imlReference)) {
                            if (pReturnMsg) {
                                refMsgs.append("Alias List '" + al.getName() + " : " + al.getDomain().getName() + "'\n");
                                ++refCount;
                            } else {
                                objList.add(al);
                            }
                        }
                    }
                }
            }


            // The rule list may already be loaded by an earlier cluster scan; both scans share
            // this cache.
            if (sRuleList == null) {
                sRuleList = DictionaryUtilities.getAllObjectsOfType("RULE");
            }

            if (sRuleList != null) {
                Iterator i = sRuleList.iterator();
                while (i.hasNext()) {
                    ActionRule rule = (ActionRule)i.next();
                    boolean addRule = false;

                    // Check IML Condition for reference
                    String iml = rule.getSentenceCondition();
                    // The rule checks below repeat the cluster scan's logic with the angle-bracket
                    // form of the name.
                    if ((iml != null) && (iml.indexOf(imlReference) >= 0)) {
                        if (pReturnMsg) {
                            refMsgs.append("Rule '" + rule.getName() + " : " + rule.getDomain().getName() + "', IML\n");
                            ++refCount;
                        } else {
                            addRule = true;
                        }
                    }

                    // Scan Answer Book entries for reference
                    List answerBook = rule.getAnswerBookEntries();
                    if (answerBook != null) {
                        for (int ii = 0; ii < answerBook.size(); ++ii) {
                            AnswerPart part = (AnswerPart)answerBook.get(ii);
                            AnswerSource source = part.getSource();
                            if (source != null) {
                                String sourceType = source.getType();
                                iml = null;
                                // As in the cluster scan, only database and documents sources are
                                // searched for IML.
                                if (sourceType == "DATABASE_ANSWERSOURCE") {
                                    iml = ((DatabaseAnswerSource)source).getIML();
                                } else if (sourceType == "DOCUMENTS_ANSWERSOURCE") {
                                    iml = ((DocumentsAnswerSource)source).getIML();
                                }

                                if ((iml != null) && (iml.indexOf(imlReference) >= 0)) {
                                    if (pReturnMsg) {
                                        refMsgs.append("Rule '" + rule.getName() + " : " + rule.getDomain().getName() + "', Action IML\n");
                                        ++refCount;
                                        break;
                                    } else {
                                        addRule = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Scan Search Components for reference
                    List searchComponents = rule.getSearchComponents();
                    if (searchComponents != null) {
                        boolean foundReference = false;
                        Iterator sci = searchComponents.iterator();
                        while (sci.hasNext()) {
                            SearchComponent sc = (SearchComponent)sci.next();
                            List scEntries = sc.getEntries();
                            if (scEntries != null) {
                                Iterator ei = scEntries.iterator();
                                while (ei.hasNext()) {
                                    iml = (String)ei.next();
                                    // One search component line per rule at most; the outer loop
                                    // stops once foundReference is set.
                                    if (iml.indexOf(imlReference) >= 0) {
                                        if (pReturnMsg) {
                                            refMsgs.append("Rule '" + rule.getName() + " : " + rule.getDomain().getName() + "', Search Component IML\n");
                                            ++refCount;
                                        } else {
                                            addRule = true;
                                        }
                                        foundReference = true;
                                        break;
                                    }
                                }

                                if (foundReference) {
                                    break;
                                }
                            }
                        }
                    }

                    if (addRule) {
                        objList.add(rule);
                    }
                }
            }

            // Scan Intents for references
            if (sIntentList == null) {
                // Intents are searched in their language condition and also in their parameters'
                // root concepts.
                sIntentList = DictionaryUtilities.getAllObjectsOfType("RULE/INTENT");
            }

            if (sIntentList != null) {
                Iterator i = sIntentList.iterator();
                while (i.hasNext()) {
                    Intent intent = (Intent)i.next();
                    boolean addIntent = false;

                    // Check IML Condition for reference
                    String iml = intent.getLanguageCondition();
                    if ((iml != null) && (iml.indexOf(imlReference) >= 0)) {
                        if (pReturnMsg) {
                            refMsgs.append("Intent '" + intent.getName() + " : " + intent.getDomain().getName() + "', IML\n");
                            ++refCount;
                        } else {
                            addIntent = true;
                        }
                    }

                    // Check if concept is referenced in parameters
                    List parametersList = intent.getParameters();
                    if ((parametersList != null) && (parametersList.size() > 0)) {
                        Iterator pi = parametersList.iterator();
                        while (pi.hasNext()) {
                            Intent.Parameter parameter = (Intent.Parameter)pi.next();
							// The parameter name in Kit.DEFAULT_LANG is used only in the message
							// text.
							String parameterName = parameter.getName(Kit.DEFAULT_LANG);
                            String rootConceptName = parameter.getRootConcept();
                            // Parameters name their root concept as a plain name, so this is an
                            // exact comparison, not a bracket search; each matching parameter adds
                            // its own line in message mode.
                            if ((rootConceptName != null) && rootConceptName.equals(pConceptName)) {
                                if (pReturnMsg) {
                                    refMsgs.append("Intent '" + intent.getName() + " : " + intent.getDomain().getName() + "', parameter '" + parameterName + "'\n");
                                    ++refCount;
                                } else {
                                    addIntent = true;
                                }
                            }
                        }
                    }

                    if (addIntent) {
                        objList.add(intent);
                    }
                }
            }

            // Scan Intent Response for references
            if (sAnswerList == null) {
                // Intent responses are loaded through the "RULE/ANSWER" type key and cached like
                // the other lists.
                sAnswerList = DictionaryUtilities.getAllObjectsOfType("RULE/ANSWER");
            }

            if (sAnswerList != null) {
                Iterator i = sAnswerList.iterator();
                while (i.hasNext()) {
                    GenericAnswer answer = (GenericAnswer)i.next();
                    boolean addAnswer = false;

                    // Check if concept is referenced in parameter values
                    Map parameterValues = answer.getParameterValues();
                    if ((parameterValues != null) && (parameterValues.size() > 0)) {
                        Set entrySet = parameterValues.entrySet();
                        if (entrySet != null) {
                            Iterator vi = entrySet.iterator();
                            while (vi.hasNext()) {
                                Map.Entry entry = (Map.Entry)vi.next();
                                // Each parameter value is read as a list of plain concept names;
                                // the cast assumes every value in the map is such a list.
                                List conceptNameList = (List)entry.getValue();
                                Iterator ni = conceptNameList.iterator();
                                while (ni.hasNext()) {
                                    String conceptName = (String)ni.next();
                                    // Every match adds a line in message mode, so a concept named
                                    // under two parameters of one response gives two lines; in
                                    // list mode the response is added once.
                                    if (pConceptName.equals(conceptName)) {
                                        if (pReturnMsg) {
                                            refMsgs.append("Intent Response '" + answer.getName() + " : " + answer.getDomain().getName() + "' , parameter '" + entry.getKey() + "'\n");
                                            ++refCount;
                                        } else {
                                            addAnswer = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (addAnswer) {
                        objList.add(answer);
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are handled the same way as in the cluster scan, returning the partial
            // result.
            Kit.handleProgramException(ex);
        }

        if (refCount > 0) {
        	referenceMsgs = refMsgs.toString();
        }

        return (pReturnMsg) ? referenceMsgs : objList;
    }


    /**
     * Renames references to the cluster in other ddos.
     *
     * @param pCluster to get references for
     * @param pOldName of cluster
     * @param pNewName of cluster
     * @param pParentFrame for displaying error messages to user
     */
    public static void renameClusterReferences(ClusterData pCluster, String pOldName, String pNewName, JInternalFrame pParentFrame) {
        try {
            // The brackets are escaped because replaceAll reads its first argument as a regular
            // expression, where a bare bracket pair would form a character class; the indexOf
            // checks use the literal form. With old "colors" and new "hues", "show [colors] now"
            // becomes "show [hues] now".
            String oldImlRefRegex = "\\[" + pOldName + "\\]";
            String oldImlReference = "[" + pOldName + "]";
            String newImlReference = "[" + pNewName + "]";
            // One timestamp is stamped on every object saved by this rename.
            Date changeDate = new Date();

            // rename references for rules
            List list = DictionaryUtilities.getAllObjectsOfType("RULE");
            if (list != null) {
                boolean saveRule = false;
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    ActionRule rule = (ActionRule)i.next();

                    // Cleared for each rule so a change in one rule does not cause the next one to
                    // be saved.
                    saveRule = false;

                    // Check IML Condition for reference
                    String iml = rule.getSentenceCondition();
                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                        iml = iml.replaceAll(oldImlRefRegex, newImlReference);
                        rule.setSentenceCondition(iml);
                        saveRule = true;
                    }

                    // Scan Answer Book entries for reference
                    List answerBook = rule.getAnswerBookEntries();
                    if (answerBook != null) {
                        boolean resetAnswerBook = false;
                        for (int ii = 0; ii < answerBook.size(); ++ii) {
                            AnswerPart part = (AnswerPart)answerBook.get(ii);
                            AnswerSource source = part.getSource();
                            if (source != null) {
                                String sourceType = source.getType();
                                // Only database and documents sources hold IML; the source object
                                // is edited in place through its setter.
                                if (sourceType == "DATABASE_ANSWERSOURCE") {
                                    DatabaseAnswerSource das = (DatabaseAnswerSource)source;
                                    iml = das.getIML();
                                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                                        iml = iml.replaceAll(oldImlRefRegex, newImlReference);
                                        das.setIML(iml);
                                        resetAnswerBook = true;
                                    }
                                } else if (sourceType == "DOCUMENTS_ANSWERSOURCE") {
                                    DocumentsAnswerSource das = (DocumentsAnswerSource)source;
                                    iml = das.getIML();
                                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                                        iml = iml.replaceAll(oldImlRefRegex, newImlReference);
                                        das.setIML(iml);
                                        resetAnswerBook = true;
                                    }
                                }
                            }
                        }

                        // The edited parts are set back on the rule only when some source changed,
                        // and that also marks the rule for saving.
                        if (resetAnswerBook) {
                            rule.setAnswerBookEntries(answerBook);
                            saveRule = true;
                        }
                    }

                    // Scan Search Components for reference
                    List searchComponents = rule.getSearchComponents();
                    if (searchComponents != null) {
                        boolean resetSearchComponents = false;
                        for (int ii = 0; ii < searchComponents.size(); ++ii) {
                            SearchComponent sc = (SearchComponent)searchComponents.get(ii);
                            List scEntries = sc.getEntries();
                            boolean resetEntries = false;
                            if (scEntries != null) {
                                // A new list keeps every entry in its original order, with changed
                                // entries replaced, and is set on the component only if at least
                                // one entry changed.
                                List newScEntries = new ArrayList();
                                Iterator ei = scEntries.iterator();
                                while (ei.hasNext()) {
                                    iml = (String)ei.next();
                                    if (iml.indexOf(oldImlReference) >= 0) {
                                        iml = iml.replaceAll(oldImlRefRegex, newImlReference);
                                        resetEntries = true;
                                    }
                                    newScEntries.add(iml);
                                }

                                if (resetEntries) {
                                    sc.setEntries(newScEntries);
                                    resetSearchComponents = true;
                                }
                            }
                        }

                        if (resetSearchComponents) {
                            rule.setSearchComponents(searchComponents);
                            saveRule = true;
                        }
                    }

                    // Save changed rule
                    if (saveRule) {
                        // Each changed rule is saved once, however many of its places were
                        // rewritten.
                        rule.setDate(changeDate);
                        rule.save();
                    }
                }
            }

            // rename references for intents
            list = DictionaryUtilities.getAllObjectsOfType("RULE/INTENT");
            // For clusters only the intent language condition is rewritten.
            if (list != null) {
                boolean saveIntent = false;
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    Intent intent = (Intent)i.next();

                    saveIntent = false;

                    // Check IML Condition for reference
                    String iml = intent.getLanguageCondition();
                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                        iml = iml.replaceAll(oldImlRefRegex, newImlReference);
                        intent.setLanguageCondition(iml);
                        saveIntent = true;
                    }

                    // Save changed intent
                    if (saveIntent) {
                        intent.setDate(changeDate);
                        intent.save();
                    }
                }
            }

            // Reset type cache lists
            OntologyKit.resetTypeCache();
            
            // Display message to user if there are remaining references
            String refMsgs = (String)OntologyKit.getReferencesForCluster(pOldName, true);
            // The scan just above runs after the caches are cleared, so it reloads the lists; a
            // non-null result means some text still holds the old bracketed name, and the warning
            // lists those objects with both names.
            if (refMsgs != null) {
				JOptionPane.showMessageDialog(pParentFrame,
											  Resources.get("RENAME_OBJECT_REFS_MSG", new String[] { CLUSTER, pOldName, pNewName, refMsgs }),
											  Resources.get("RENAME_OBJECT_REFS_TITLE", new String[] { "Cluster" } ),
											  JOptionPane.WARNING_MESSAGE);
			}
        } catch (Exception ex) {
            // An exception stops the remaining steps, but objects saved before it stay saved.
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Renames references to the concept.
     *
     * @param pConcept to get references for
     * @param pOldName of concept
     * @param pNewName of concept
     * @param pHasTypes old HasTypes concept list
     * @param pHasParts old HasParts concept list
     * @param pParentFrame for displaying error messages to user
     */
    public static void renameConceptReferences(ConceptData pConcept, String pOldName, String pNewName, Collection pHasTypes, Collection pHasParts, JInternalFrame pParentFrame) {
        try {
            // The same bracketed string is used for the indexOf checks and as the replaceAll
            // pattern below, with no escaping step as in the cluster rename.
            String oldImlReference = "<" + pOldName + ">";
            String newImlReference = "<" + pNewName + ">";
            Date changeDate = new Date();

            // rename concept's synsets
            Iterator si = pConcept.getSynsets();
            // Every synset of the concept is given the new concept name and saved at once.
            if (si != null) {
                while (si.hasNext()) {
                    SynsetData synset = (SynsetData)si.next();
                    synset.setName(pNewName);	// rename synset
                    synset.save();
                }
            }

            // rename references in child concepts
            if (pHasTypes != null) {
                // pHasTypes holds the names of the concept's subtype children; each child lists
                // its parents in its ISA relation set.
                Iterator i = pHasTypes.iterator();
                while (i.hasNext()) {
                    String childName = (String)i.next();
                    // Each name must resolve to a concept; if it does not, the exception goes to
                    // the outer handler and the later rename steps are skipped.
                    ConceptData child = OntologyKit.getConceptByName(childName);
                    Set typeOfSet = child.getRelations(OntologyRelation.ISA);
                    if (typeOfSet != null) {
                        // remove returns false when the old parent name is missing, in which case
                        // the child is not saved and a note goes to standard error.
                        if (typeOfSet.remove(pOldName)) {
                            typeOfSet.add(pNewName);
                            child.setRelations(OntologyRelation.ISA, typeOfSet);
							child.setDate(changeDate);
                            child.save();
                        } else {
                            System.err.println("OntologyKit.renameConceptReferernces() child concept '" + childName + "' isn't a type of '" + pOldName);
                        }
                    }
                }
            }

            // rename references in part concepts
            if (pHasParts != null) {
                Iterator i = pHasParts.iterator();
                while (i.hasNext()) {
                    String childName = (String)i.next();
                    ConceptData child = OntologyKit.getConceptByName(childName);
                    // Part children are handled like subtype children, using the PART relation
                    // set.
                    Set partOfSet = child.getRelations(OntologyRelation.PART);
                    if (partOfSet != null) {
                        if (partOfSet.remove(pOldName)) {
                            partOfSet.add(pNewName);
                            child.setRelations(OntologyRelation.PART, partOfSet);
							child.setDate(changeDate);
                            child.save();
                        } else {
                            System.err.println("OntologyKit.renameConceptReferernces() child concept '" + childName + "' isn't a part of '" + pOldName);
                        }
                    }
                }
            }

            // rename references in clusters
            Iterator ci = pConcept.getClusters();
            if (ci != null) {
                while (ci.hasNext()) {
                    ClusterData cluster = (ClusterData)ci.next();
                    Set conceptSet = cluster.getConcepts();
                    // Clusters hold their members as concept names; a cluster is saved only if the
                    // old name was in its set.
                    if ((conceptSet != null) && (conceptSet.remove(pOldName))) {
                        conceptSet.add(pNewName);
                        cluster.setConcepts(conceptSet);
						cluster.setDate(changeDate);
                        cluster.save();
                    }
                }
            }

            // rename references for Alias Lists
            List list = DictionaryUtilities.getAllObjectsOfType("ALIAS_LIST");
            if (list != null) {
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    AliasList al = (AliasList)i.next();
                    Map metaDataMap = al.getMetaData();
                    if (metaDataMap != null) {
                        String conceptName = (String)metaDataMap.get("ROOT_CONCEPT");
                        if ((conceptName != null) && conceptName.equals(pOldName)) {
						    // The ROOT_CONCEPT entry is rewritten in the metadata map and the
						    // alias list is saved right away.
						    metaDataMap.put("ROOT_CONCEPT", pNewName);
						    al.setMetaData(metaDataMap);
							al.setDate(changeDate);
						    al.save();
                        }
                    }

                    // Check for concept source aliases
                    Iterator keyIter = al.getLabels().iterator();
                    while (keyIter.hasNext()) {
                        String key = (String)keyIter.next();
                        // The alias text is read under the old label, the old label is removed,
                        // and the same text is stored under the new bracketed label, so the alias
                        // keeps its value.
                        if (AliasList.isConcept(key) && key.equals(oldImlReference)) {
							String value = al.getLabelAlias(key);
							al.removeLabelAlias(key);
							al.putLabelAlias("<" + pNewName + ">", value);
							al.setDate(changeDate);
						    al.save();
							// The loop stops right after the labels are changed, so only the first
							// matching label is renamed; an alias list matching by both root
							// concept and label is saved twice.
							break;
                        }
                    }
                }
            }

            // rename references for rules
            list = DictionaryUtilities.getAllObjectsOfType("RULE");
            if (list != null) {
                boolean saveRule = false;
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    ActionRule rule = (ActionRule)i.next();

                    saveRule = false;

                    // Check IML Condition for reference
                    String iml = rule.getSentenceCondition();
                    // Rules are rewritten in the same places as in the cluster rename: condition,
                    // answer book IML and search component entries.
                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                        iml = iml.replaceAll(oldImlReference, newImlReference);
                        rule.setSentenceCondition(iml);
                        saveRule = true;
                    }

                    // Scan Answer Book entries for reference
                    List answerBook = rule.getAnswerBookEntries();
                    if (answerBook != null) {
                        boolean resetAnswerBook = false;
                        for (int ii = 0; ii < answerBook.size(); ++ii) {
                            AnswerPart part = (AnswerPart)answerBook.get(ii);
                            AnswerSource source = part.getSource();
                            if (source != null) {
                                String sourceType = source.getType();
                                if (sourceType == "DATABASE_ANSWERSOURCE") {
                                    DatabaseAnswerSource das = (DatabaseAnswerSource)source;
                                    iml = das.getIML();
                                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                                        iml = iml.replaceAll(oldImlReference, newImlReference);
                                        das.setIML(iml);
                                        resetAnswerBook = true;
                                    }
                                } else if (sourceType == "DOCUMENTS_ANSWERSOURCE") {
                                    DocumentsAnswerSource das = (DocumentsAnswerSource)source;
                                    iml = das.getIML();
                                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                                        iml = iml.replaceAll(oldImlReference, newImlReference);
                                        das.setIML(iml);
                                        resetAnswerBook = true;
                                    }
                                }
                            }
                        }

                        if (resetAnswerBook) {
                            rule.setAnswerBookEntries(answerBook);
                            saveRule = true;
                        }
                    }

                    // Scan Search Components for reference
                    List searchComponents = rule.getSearchComponents();
                    if (searchComponents != null) {
                        boolean resetSearchComponents = false;
                        for (int ii = 0; ii < searchComponents.size(); ++ii) {
                            SearchComponent sc = (SearchComponent)searchComponents.get(ii);
                            List scEntries = sc.getEntries();
                            boolean resetEntries = false;
                            if (scEntries != null) {
                                // As in the cluster rename, a rebuilt list keeps entry order and
                                // is assigned only when an entry changed.
                                List newScEntries = new ArrayList();
                                Iterator ei = scEntries.iterator();
                                while (ei.hasNext()) {
                                    iml = (String)ei.next();
                                    if (iml.indexOf(oldImlReference) >= 0) {
                                        iml = iml.replaceAll(oldImlReference, newImlReference);
                                        resetEntries = true;
                                    }
                                    newScEntries.add(iml);
                                }

                                if (resetEntries) {
                                    sc.setEntries(newScEntries);
                                    resetSearchComponents = true;
                                }
                            }
                        }

                        if (resetSearchComponents) {
                            rule.setSearchComponents(searchComponents);
                            saveRule = true;
                        }
                    }

                    // Save changed rule
                    if (saveRule) {
                        // Each changed rule is saved once, stamped with the shared timestamp.
                        rule.setDate(changeDate);
                        rule.save();
                    }
                }
            }

            // rename references for intents
            list = DictionaryUtilities.getAllObjectsOfType("RULE/INTENT");
            if (list != null) {
                boolean saveIntent = false;
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    Intent intent = (Intent)i.next();

                    saveIntent = false;

                    // Check IML Condition for reference
                    String iml = intent.getLanguageCondition();
                    // Intents are rewritten in their language condition and in their parameters'
                    // root concepts.
                    if ((iml != null) && (iml.indexOf(oldImlReference) >= 0)) {
                        iml = iml.replaceAll(oldImlReference, newImlReference);
                        intent.setLanguageCondition(iml);
                        saveIntent = true;
                    }

                    // Check if concept is referenced in parameters
                    List parametersList = intent.getParameters();
                    if ((parametersList != null) && (parametersList.size() > 0)) {
                        boolean resetParameters = false;
                        Iterator pi = parametersList.iterator();
                        while (pi.hasNext()) {
                            Intent.Parameter parameter = (Intent.Parameter)pi.next();
							parameter.getName(Kit.DEFAULT_LANG);
                            String rootConceptName = parameter.getRootConcept();
                            // Root concepts are plain names, so exact equality is used; matching
                            // parameters are edited in place and the list is set back on the
                            // intent.
                            if ((rootConceptName != null) && rootConceptName.equals(pOldName)) {
                                parameter.setRootConcept(pNewName);
                                resetParameters = true;
                            }
                        }

                        // Save changed parameters
                        if (resetParameters) {
                            intent.setParameters(parametersList);
                            saveIntent = true;
                        }
                    }

                    // Save changed intent
                    if (saveIntent) {
                        intent.setDate(changeDate);
                        intent.save();
                    }
                }
            }

            // Scan Intent Response for references
            list = DictionaryUtilities.getAllObjectsOfType("RULE/ANSWER");
            if (list != null) {
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    GenericAnswer answer = (GenericAnswer)i.next();

                    // Check if concept is referenced in parameter values
                    Map parameterValues = answer.getParameterValues();
                    // Reset for each response so only responses with a changed parameter are
                    // saved.
                    boolean saveAnswer = false;
                    if ((parameterValues != null) && (parameterValues.size() > 0)) {
                        Set entrySet = parameterValues.entrySet();
                        if (entrySet != null) {
                            Iterator vi = entrySet.iterator();
                            while (vi.hasNext()) {
                                Map.Entry entry = (Map.Entry)vi.next();
                                List conceptNameList = (List)entry.getValue();
                                Iterator ni = conceptNameList.iterator();
                                while (ni.hasNext()) {
                                    String conceptName = (String)ni.next();
                                    // remove drops the first occurrence and add appends the new
                                    // name, so its position changes: renaming dog to hound in
                                    // ["cat", "dog", "cow"] gives ["cat", "cow", "hound"].
                                    if (conceptName.equals(pOldName)) {
                                        conceptNameList.remove(pOldName);
                                        conceptNameList.add(pNewName);
                                        parameterValues.put(entry.getKey(), conceptNameList);
                                        saveAnswer = true;
                                        // The loop stops right after the list is changed, so each
                                        // parameter gets at most one rename; the outer loop still
                                        // checks the other parameters.
                                        break;
                                    }
                                }
                            }
                        }

                        // Save changed Intent Response
                        if (saveAnswer) {
                            // The edited map is set back and the response saved once, after all
                            // its parameters have been checked.
                            answer.setParameterValues(parameterValues);
                            answer.setDate(changeDate);
                            answer.save();
                        }
                    }
                }
            }

            // Reset type cache lists
            OntologyKit.resetTypeCache();
            
            // Display message to user if there are remaining references
            String refMsgs = (String)OntologyKit.getReferencesForConcept(pOldName, true);
            // Works like the cluster rename's final check: the caches are cleared, the scan is run
            // again, and any remaining references are listed in a warning.
            if (refMsgs != null) {
				JOptionPane.showMessageDialog(pParentFrame,
						  Resources.get("RENAME_OBJECT_REFS_MSG", new String[] { CONCEPT, pOldName, pNewName, refMsgs }),
						  Resources.get("RENAME_OBJECT_REFS_TITLE", new String[] { "Concept" } ),
						  JOptionPane.WARNING_MESSAGE);
			}
        } catch (Exception ex) {
            // A failure stops the remaining steps; objects saved before it keep their changes.
            Kit.handleProgramException(ex);
        }
    }

}
