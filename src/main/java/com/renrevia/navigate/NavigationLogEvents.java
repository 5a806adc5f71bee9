/*
 * Defines the navigation module's log messages and events as static constants, and gives each one
 * static helpers that pass its values in a fixed order. Message helpers go through a LogWriter.
 * They call shouldWrite first, and only if it passes do they build the argument array and call
 * forceWrite. Event helpers go through an EventManager: the two classifying events use start and
 * return an instance for endEvent, and the other events use record. Every helper has one overload
 * that fetches the writer or manager from Execution.context() and one that takes it as a
 * parameter.
 */
package com.renrevia.navigate;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Log event handler for navigation module.
 */
public class NavigationLogEvents
    implements MessageConstants, EventConstants
{
    // $Revision: 6338 $
    private static final String __ident = "$" + "Revision: 6338 $";

    /**
     * Module name passed first to every MessageDefinition and event definition below, including
     * the message definitions nested inside the events, so all of them share one module identifier
     * that equals the package name.
     */
    private static final String NAVIGATION_MODULE = "com.renrevia.navigate";

    //
    // Message definitions
    //

    public static final MessageDefinition CLASSIFYING_FACET
        = MessageDefinition.create(NAVIGATION_MODULE, "CLASSIFYING_FACET",
                                   4, 1, 0);

    /**
     * Each definition's key string repeats its field name exactly. Renaming a field leaves the key
     * unchanged unless the string is edited too, and two fields with the same string would share a
     * key.
     */
    public static final MessageDefinition NO_SUCH_TAXONOMY_GROUP
        = MessageDefinition.create(NAVIGATION_MODULE, "NO_SUCH_TAXONOMY_GROUP",
                                   1, 1, 0);

    /**
     * Written by logSavingTaxonomyGroupDefinition with a single value, the taxonomy group name,
     * like NO_SUCH_TAXONOMY_GROUP above.
     */
    public static final MessageDefinition SAVING_TAXONOMY_GROUP_DEFINITION
        = MessageDefinition.create(NAVIGATION_MODULE, "SAVING_TAXONOMY_GROUP_DEFINITION",
                                   3, 1, 0);

    /**
     * SAVING_LANGUAGE_LABELS and LOADING_LANGUAGE_LABELS are built with the same numbers and both
     * carry one collection name, so only the key tells the two log lines apart.
     */
    public static final MessageDefinition SAVING_LANGUAGE_LABELS
        = MessageDefinition.create(NAVIGATION_MODULE, "SAVING_LANGUAGE_LABELS",
                                   3, 1, 0);

    public static final MessageDefinition LOADING_LANGUAGE_LABELS
        = MessageDefinition.create(NAVIGATION_MODULE, "LOADING_LANGUAGE_LABELS",
                                   3, 1, 0);

    /**
     * The only plain message whose middle number is 0, and its log method passes an empty array.
     * Across this class the middle number equals the count of values the matching method supplies:
     * for example, 2 for INVALID_SETTING (classifier, setting) and 3 for TURNING_ON (facet,
     * description, reference id).
     */
    public static final MessageDefinition NO_COLUMNS_CONFIGURED
        = MessageDefinition.create(NAVIGATION_MODULE, "NO_COLUMNS_CONFIGURED",
                                   1, 0, 0);

    /**
     * Its values go in the order classifier, then setting; both are Strings, so swapping the
     * arguments at a call site compiles and reverses them in the output.
     */
    public static final MessageDefinition INVALID_SETTING
        = MessageDefinition.create(NAVIGATION_MODULE, "INVALID_SETTING",
                                   2, 2, 0);

    /**
     * GETTING_CANDIDATES and DONE_GETTING_CANDIDATES form a pair: the first carries a collection
     * name and the second carries the candidate count as a boxed Integer.
     */
    public static final MessageDefinition GETTING_CANDIDATES
        = MessageDefinition.create(NAVIGATION_MODULE, "GETTING_CANDIDATES",
                                   4, 1, 0);

    public static final MessageDefinition DONE_GETTING_CANDIDATES
        = MessageDefinition.create(NAVIGATION_MODULE, "DONE_GETTING_CANDIDATES",
                                   4, 1, 0);

    /**
     * Two values, the collection name followed by the incomplete flag boxed as a Boolean.
     */
    public static final MessageDefinition COUNTING
        = MessageDefinition.create(NAVIGATION_MODULE, "COUNTING",
                                   4, 2, 0);

    public static final MessageDefinition DONE_COUNTING
        = MessageDefinition.create(NAVIGATION_MODULE, "DONE_COUNTING",
                                   4, 1, 0);

    /**
     * TURNING_ON and TURNING_OFF have identical numbers and argument layouts (facet, description,
     * boxed reference id), so only the definition passed to the writer separates the two.
     */
    public static final MessageDefinition TURNING_ON
        = MessageDefinition.create(NAVIGATION_MODULE, "TURNING_ON",
                                   3, 3, 0);

    public static final MessageDefinition TURNING_OFF
        = MessageDefinition.create(NAVIGATION_MODULE, "TURNING_OFF",
                                   3, 3, 0);

    /**
     * Carries a facet and its description, the same first two values as TURNING_ON but without a
     * reference id.
     */
    public static final MessageDefinition FACET_SELECTED
        = MessageDefinition.create(NAVIGATION_MODULE, "FACET_SELECTED",
                                   3, 2, 0);

    /**
     * GOT_FACET_RESTR and FACET_RESTR_EXPANDED each take one restriction string; callers pass the
     * restriction before and after expansion respectively, judging by the method pairs below.
     */
    public static final MessageDefinition GOT_FACET_RESTR
        = MessageDefinition.create(NAVIGATION_MODULE, "GOT_FACET_RESTR",
                                   5, 1, 0);

    public static final MessageDefinition FACET_RESTR_EXPANDED
        = MessageDefinition.create(NAVIGATION_MODULE, "FACET_RESTR_EXPANDED",
                                   5, 1, 0);

    /**
     * Two values, the query text and a boxed count; a zero or negative count is written unchanged.
     */
    public static final MessageDefinition CANDIDATE_QUERY
        = MessageDefinition.create(NAVIGATION_MODULE, "CANDIDATE_QUERY",
                                   5, 2, 0);

    public static final MessageDefinition NO_COLLECTION
        = MessageDefinition.create(NAVIGATION_MODULE, "NO_COLLECTION",
                                   2, 1, 0);

    /**
     * Takes the facet searched for and the facet found, in that order.
     */
    public static final MessageDefinition SEARCH_FACET
        = MessageDefinition.create(NAVIGATION_MODULE, "SEARCH_FACET",
                                   5, 2, 0);

    /**
     * REPLACE_UNKNOWN_FACET and REPLACE_NO_DATA_FACET share the same numbers and the same
     * three-string layout (original, replacement, collection name).
     */
    public static final MessageDefinition REPLACE_UNKNOWN_FACET
        = MessageDefinition.create(NAVIGATION_MODULE, "REPLACE_UNKNOWN_FACET",
                                   5, 3, 0);

    public static final MessageDefinition REPLACE_NO_DATA_FACET
        = MessageDefinition.create(NAVIGATION_MODULE, "REPLACE_NO_DATA_FACET",
                                   5, 3, 0);

    //
    // Event definitions
    //

    public static final EventDefinition CLASSIFYING
        = EventHelper.create(NAVIGATION_MODULE, "CLASSIFYING",
                             0,
                             new String[] { "Collections", "TaxonomyGroups", },
                             MessageDefinition.create(NAVIGATION_MODULE, "CLASSIFYING", 3, 2, 8));

    /**
     * Built with EventHelper.create like CLASSIFYING rather than createAtomic, and these two are
     * the only events begun through eventManager.start. The names array lists the fields in the
     * order startClassifyingCollection supplies them: CollectionName first, then TaxonomyGroup.
     */
    public static final EventDefinition CLASSIFYING_COLLECTION
        = EventHelper.create(NAVIGATION_MODULE, "CLASSIFYING_COLLECTION",
                             0,
                             new String[] { "CollectionName", "TaxonomyGroup", },
                             MessageDefinition.create(NAVIGATION_MODULE, "CLASSIFYING_COLLECTION", 3, 2, 8));

    /**
     * Atomic events are built with createAtomic and logged through eventManager.record. The single
     * "Concept" name lines up with the one value recordStoppedOntology passes.
     */
    public static final EventDefinition STOPPED_ONTOLOGY
        = EventHelper.createAtomic(NAVIGATION_MODULE, "STOPPED_ONTOLOGY",
                                   0, 0,
                                   new String[] { "Concept" },
                                   MessageDefinition.create(NAVIGATION_MODULE, "STOPPED_ONTOLOGY", 3, 1, 8)
                                  );

    /**
     * Its single field "Cause" receives the Throwable object itself, not a message string. It is
     * the only event value here that is neither a String nor a boxed number.
     */
    public static final EventDefinition FAILED_TO_GET_SESSION_FACETS
        = EventHelper.createAtomic(NAVIGATION_MODULE, "FAILED_TO_GET_SESSION_FACETS",
                                   0, 0,
                                   new String[] { "Cause" },
                                   MessageDefinition.create(NAVIGATION_MODULE, "FAILED_TO_GET_SESSION_FACETS", 3, 1, 8)
                                  );

    /**
     * UNKNOWN_FACET_RULES and UNKNOWN_FACET_TOGGLE are defined alike, each with one "FacetName"
     * field, and differ only in key.
     */
    public static final EventDefinition UNKNOWN_FACET_RULES
        = EventHelper.createAtomic(NAVIGATION_MODULE, "UNKNOWN_FACET_RULES",
                                   0, 0,
                                   new String[] { "FacetName" },
                                   MessageDefinition.create(NAVIGATION_MODULE, "UNKNOWN_FACET_RULES", 3, 1, 8)
                                  );

    public static final EventDefinition UNKNOWN_FACET_TOGGLE
        = EventHelper.createAtomic(NAVIGATION_MODULE, "UNKNOWN_FACET_TOGGLE",
                                   0, 0,
                                   new String[] { "FacetName" },
                                   MessageDefinition.create(NAVIGATION_MODULE, "UNKNOWN_FACET_TOGGLE", 3, 1, 8)
                                  );

    /**
     * Has an empty names array and a nested message whose middle number is 0, matching the empty
     * Object[] that recordBogusSearchWithinNan passes.
     */
    public static final EventDefinition BOGUS_SEARCH_WITHIN_NAN
        = EventHelper.createAtomic(NAVIGATION_MODULE, "BOGUS_SEARCH_WITHIN_NAN",
                                   0, 0,
                                   new String[] {  },
                                   MessageDefinition.create(NAVIGATION_MODULE, "BOGUS_SEARCH_WITHIN_NAN", 3, 0, 8)
                                  );

    /**
     * BOGUS_SEARCH_WITHIN and SEARCH_WITHIN both carry a single "DocumentId" field, filled with
     * the document id boxed as an Integer.
     */
    public static final EventDefinition BOGUS_SEARCH_WITHIN
        = EventHelper.createAtomic(NAVIGATION_MODULE, "BOGUS_SEARCH_WITHIN",
                                   0, 0,
                                   new String[] { "DocumentId" },
                                   MessageDefinition.create(NAVIGATION_MODULE, "BOGUS_SEARCH_WITHIN", 3, 1, 8)
                                  );

    public static final EventDefinition SEARCH_WITHIN
        = EventHelper.createAtomic(NAVIGATION_MODULE, "SEARCH_WITHIN",
                                   0, 0,
                                   new String[] { "DocumentId" },
                                   MessageDefinition.create(NAVIGATION_MODULE, "SEARCH_WITHIN", 3, 1, 8)
                                  );

    /**
     * Two fields in order: the boxed document id, then the collection name, matching the array
     * built in recordSearchWithinReject.
     */
    public static final EventDefinition SEARCH_WITHIN_REJECT
        = EventHelper.createAtomic(NAVIGATION_MODULE, "SEARCH_WITHIN_REJECT",
                                   0, 0,
                                   new String[] { "DocumentId", "CollectionName", },
                                   MessageDefinition.create(NAVIGATION_MODULE, "SEARCH_WITHIN_REJECT", 3, 2, 8)
                                  );

    /**
     * The only createAtomic definition whose first number is 1 rather than 0. It has five named
     * fields, and its nested message's middle number is 5, the count of strings
     * recordFacetUnableToMergeSetting passes.
     */
    public static final EventDefinition FACET_UNABLE_TO_MERGE_SETTING
        = EventHelper.createAtomic(NAVIGATION_MODULE, "FACET_UNABLE_TO_MERGE_SETTING",
                                   1, 0,
                                   new String[] { "Facet", "Setting", "SettingType", "SettingValue1", "SettingValue2", },
                                   MessageDefinition.create(NAVIGATION_MODULE, "FACET_UNABLE_TO_MERGE_SETTING", 3, 5, 8)
                                  );

    //
    // Message log methods
    //

    public static final void logClassifyingFacet(String facet)
    {
        // Looks up the writer from the current execution context on every call; code that logs
        // many times can keep a LogWriter and call the two-argument overload instead.
        LogWriter log = Execution.context().log();
        // Delegates so that the shouldWrite check and the argument order live in one place.
        logClassifyingFacet(log, facet);
    }

    public static final void logClassifyingFacet(LogWriter log, String facet)
    {
        // Checking shouldWrite first means the argument array is allocated only when the message
        // will be written. forceWrite is reached only on this branch.
        if (log.shouldWrite(CLASSIFYING_FACET)) {
            // The array position of each value is fixed; here the facet name is element 0 and the
            // only element.
            log.forceWrite(CLASSIFYING_FACET, new Object[]
                           {
                               facet,
                           });
        }
    }

    public static final void logNoSuchTaxonomyGroup(String taxonomyGroup)
    {
        // Same context lookup as the other one-argument helpers; the value is not checked for null
        // before being handed on.
        LogWriter log = Execution.context().log();
        logNoSuchTaxonomyGroup(log, taxonomyGroup);
    }

    public static final void logNoSuchTaxonomyGroup(LogWriter log, String taxonomyGroup)
    {
        // A null taxonomyGroup passes this check and lands in the array unchanged.
        if (log.shouldWrite(NO_SUCH_TAXONOMY_GROUP)) {
            log.forceWrite(NO_SUCH_TAXONOMY_GROUP, new Object[]
                           {
                               taxonomyGroup,
                           });
        }
    }

    public static final void logSavingTaxonomyGroupDefinition(String taxonomyGroup)
    {
        LogWriter log = Execution.context().log();
        logSavingTaxonomyGroupDefinition(log, taxonomyGroup);
    }

    public static final void logSavingTaxonomyGroupDefinition(LogWriter log, String taxonomyGroup)
    {
        // The array is built only after shouldWrite passes, so a disabled message costs one check
        // and no allocation.
        if (log.shouldWrite(SAVING_TAXONOMY_GROUP_DEFINITION)) {
            log.forceWrite(SAVING_TAXONOMY_GROUP_DEFINITION, new Object[]
                           {
                               taxonomyGroup,
                           });
        }
    }

    public static final void logSavingLanguageLabels(String collectionName)
    {
        LogWriter log = Execution.context().log();
        logSavingLanguageLabels(log, collectionName);
    }

    public static final void logSavingLanguageLabels(LogWriter log, String collectionName)
    {
        // Same single-value pattern as the loading variant; only the definition constant differs.
        if (log.shouldWrite(SAVING_LANGUAGE_LABELS)) {
            log.forceWrite(SAVING_LANGUAGE_LABELS, new Object[]
                           {
                               collectionName,
                           });
        }
    }

    public static final void logLoadingLanguageLabels(String collectionName)
    {
        LogWriter log = Execution.context().log();
        logLoadingLanguageLabels(log, collectionName);
    }

    public static final void logLoadingLanguageLabels(LogWriter log, String collectionName)
    {
        if (log.shouldWrite(LOADING_LANGUAGE_LABELS)) {
            log.forceWrite(LOADING_LANGUAGE_LABELS, new Object[]
                           {
                               collectionName,
                           });
        }
    }

    public static final void logNoColumnsConfigured()
    {
        // No values to pass, so only the writer lookup happens here.
        LogWriter log = Execution.context().log();
        logNoColumnsConfigured(log);
    }

    public static final void logNoColumnsConfigured(LogWriter log)
    {
        if (log.shouldWrite(NO_COLUMNS_CONFIGURED)) {
            // Passes an empty array rather than null, so the writer receives an Object[] for this
            // message too.
            log.forceWrite(NO_COLUMNS_CONFIGURED, new Object[]
                           {
                           });
        }
    }

    public static final void logInvalidSetting(String classifier, String setting)
    {
        LogWriter log = Execution.context().log();
        logInvalidSetting(log, classifier, setting);
    }

    public static final void logInvalidSetting(LogWriter log, String classifier, String setting)
    {
        // classifier goes to position 0 and setting to position 1 of the array.
        if (log.shouldWrite(INVALID_SETTING)) {
            log.forceWrite(INVALID_SETTING, new Object[]
                           {
                               classifier,
                               setting,
                           });
        }
    }

    public static final void logGettingCandidates(String collectionName)
    {
        // Pairs with logDoneGettingCandidates, which reports the count once the candidates are
        // gathered.
        LogWriter log = Execution.context().log();
        logGettingCandidates(log, collectionName);
    }

    public static final void logGettingCandidates(LogWriter log, String collectionName)
    {
        if (log.shouldWrite(GETTING_CANDIDATES)) {
            log.forceWrite(GETTING_CANDIDATES, new Object[]
                           {
                               collectionName,
                           });
        }
    }

    public static final void logDoneGettingCandidates(int count)
    {
        LogWriter log = Execution.context().log();
        logDoneGettingCandidates(log, count);
    }

    public static final void logDoneGettingCandidates(LogWriter log, int count)
    {
        // The int is boxed because the array holds Objects; no range check, so negative counts are
        // written as given.
        if (log.shouldWrite(DONE_GETTING_CANDIDATES)) {
            log.forceWrite(DONE_GETTING_CANDIDATES, new Object[]
                           {
                               new Integer(count),
                           });
        }
    }

    public static final void logCounting(String collectionName,  boolean incomplete)
    {
        LogWriter log = Execution.context().log();
        logCounting(log, collectionName, incomplete);
    }

    public static final void logCounting(LogWriter log, String collectionName,  boolean incomplete)
    {
        if (log.shouldWrite(COUNTING)) {
            // The flag is boxed with new Boolean, so a fresh object is made per write; the logged
            // value is still just true or false.
            log.forceWrite(COUNTING, new Object[]
                           {
                               collectionName,
                               new Boolean(incomplete),
                           });
        }
    }

    public static final void logDoneCounting(String collectionName)
    {
        LogWriter log = Execution.context().log();
        logDoneCounting(log, collectionName);
    }

    public static final void logDoneCounting(LogWriter log, String collectionName)
    {
        // Same collection-name argument as logCounting, without the incomplete flag.
        if (log.shouldWrite(DONE_COUNTING)) {
            log.forceWrite(DONE_COUNTING, new Object[]
                           {
                               collectionName,
                           });
        }
    }

    public static final void logTurningOn(String facet,  String description, int referenceId)
    {
        LogWriter log = Execution.context().log();
        logTurningOn(log, facet, description, referenceId);
    }

    public static final void logTurningOn(LogWriter log, String facet,  String description, int referenceId)
    {
        // Values in order facet, description, reference id; for example logTurningOn(log,
        // "Region", "Europe", 42) writes {"Region", "Europe", Integer 42}.
        if (log.shouldWrite(TURNING_ON)) {
            log.forceWrite(TURNING_ON, new Object[]
                           {
                               facet,
                               description,
                               new Integer(referenceId),
                           });
        }
    }

    public static final void logTurningOff(String facet,  String description, int referenceId)
    {
        LogWriter log = Execution.context().log();
        logTurningOff(log, facet, description, referenceId);
    }

    public static final void logTurningOff(LogWriter log, String facet,  String description, int referenceId)
    {
        // Builds exactly the same array as logTurningOn; only TURNING_OFF in place of TURNING_ON
        // changes the output.
        if (log.shouldWrite(TURNING_OFF)) {
            log.forceWrite(TURNING_OFF, new Object[]
                           {
                               facet,
                               description,
                               new Integer(referenceId),
                           });
        }
    }

    public static final void logFacetSelected(String facet, String description)
    {
        LogWriter log = Execution.context().log();
        logFacetSelected(log, facet, description);
    }

    public static final void logFacetSelected(LogWriter log, String facet, String description)
    {
        // Two strings, facet then description, with no reference id as in the turning-on and
        // turning-off variants.
        if (log.shouldWrite(FACET_SELECTED)) {
            log.forceWrite(FACET_SELECTED, new Object[]
                           {
                               facet,
                               description,
                           });
        }
    }

    public static final void logGotFacetRestr(String facetRestriction)
    {
        LogWriter log = Execution.context().log();
        logGotFacetRestr(log, facetRestriction);
    }

    public static final void logGotFacetRestr(LogWriter log, String facetRestriction)
    {
        // Only one restriction string is passed; the expanded form goes through
        // logFacetRestrExpanded instead.
        if (log.shouldWrite(GOT_FACET_RESTR)) {
            log.forceWrite(GOT_FACET_RESTR, new Object[]
                           {
                               facetRestriction,
                           });
        }
    }

    public static final void logFacetRestrExpanded(String facetRestriction)
    {
        LogWriter log = Execution.context().log();
        logFacetRestrExpanded(log, facetRestriction);
    }

    public static final void logFacetRestrExpanded(LogWriter log, String facetRestriction)
    {
        // Same layout as GOT_FACET_RESTR, so the two lines can be compared side by side in the
        // log.
        if (log.shouldWrite(FACET_RESTR_EXPANDED)) {
            log.forceWrite(FACET_RESTR_EXPANDED, new Object[]
                           {
                               facetRestriction,
                           });
        }
    }

    public static final void logCandidateQuery(String candidateQuery,  int count)
    {
        LogWriter log = Execution.context().log();
        logCandidateQuery(log, candidateQuery, count);
    }

    public static final void logCandidateQuery(LogWriter log, String candidateQuery,  int count)
    {
        // For example logCandidateQuery(log, "q", 0) writes {"q", Integer 0}; a zero count is
        // written like any other.
        if (log.shouldWrite(CANDIDATE_QUERY)) {
            log.forceWrite(CANDIDATE_QUERY, new Object[]
                           {
                               candidateQuery,
                               new Integer(count),
                           });
        }
    }

    public static final void logNoCollection(String collectionName)
    {
        LogWriter log = Execution.context().log();
        logNoCollection(log, collectionName);
    }

    public static final void logNoCollection(LogWriter log, String collectionName)
    {
        // Collection name is written as given, including null.
        if (log.shouldWrite(NO_COLLECTION)) {
            log.forceWrite(NO_COLLECTION, new Object[]
                           {
                               collectionName,
                           });
        }
    }

    public static final void logSearchFacet(String searchFacet, String foundFacet)
    {
        LogWriter log = Execution.context().log();
        logSearchFacet(log, searchFacet, foundFacet);
    }

    public static final void logSearchFacet(LogWriter log, String searchFacet, String foundFacet)
    {
        // The searched facet goes first and the found facet second; both are Strings, so the
        // compiler cannot catch a swap.
        if (log.shouldWrite(SEARCH_FACET)) {
            log.forceWrite(SEARCH_FACET, new Object[]
                           {
                               searchFacet,
                               foundFacet,
                           });
        }
    }

    public static final void logReplaceUnknownFacet(String originalFacet, String replacementFacet,  String collectionName)
    {
        LogWriter log = Execution.context().log();
        logReplaceUnknownFacet(log, originalFacet, replacementFacet, collectionName);
    }

    public static final void logReplaceUnknownFacet(LogWriter log, String originalFacet, String replacementFacet,  String collectionName)
    {
        // Three strings in order original, replacement, collection name.
        if (log.shouldWrite(REPLACE_UNKNOWN_FACET)) {
            log.forceWrite(REPLACE_UNKNOWN_FACET, new Object[]
                           {
                               originalFacet,
                               replacementFacet,
                               collectionName,
                           });
        }
    }

    public static final void logReplaceNoDataFacet(String originalFacet, String replacementFacet,  String collectionName)
    {
        LogWriter log = Execution.context().log();
        logReplaceNoDataFacet(log, originalFacet, replacementFacet, collectionName);
    }

    public static final void logReplaceNoDataFacet(LogWriter log, String originalFacet, String replacementFacet,  String collectionName)
    {
        // Mirrors logReplaceUnknownFacet value for value; only the definition differs.
        if (log.shouldWrite(REPLACE_NO_DATA_FACET)) {
            log.forceWrite(REPLACE_NO_DATA_FACET, new Object[]
                           {
                               originalFacet,
                               replacementFacet,
                               collectionName,
                           });
        }
    }

    //
    // Event start, record and end methods
    //

    public static final EventInstance startClassifying(String collections, String taxonomyGroups)
    {
        // Each call fetches the manager from the current context, as the message helpers do with
        // the writer.
        EventManager eventManager = Execution.context().eventManager();
        return startClassifying(eventManager, collections, taxonomyGroups);
    }

    public static final EventInstance startClassifying(EventManager eventManager, String collections, String taxonomyGroups)
    {
        // start returns an EventInstance that the caller keeps and later hands to endEvent. Unlike
        // the record helpers, this event is not finished by this call.
        return eventManager.start(CLASSIFYING,
                                  new Object[] 
                                  {
                                      collections,
                                      taxonomyGroups,
                                  });
    }

    public static final EventInstance startClassifyingCollection(String collectionName, String taxonomyGroup)
    {
        // Convenience overload for code that has no EventManager at hand.
        EventManager eventManager = Execution.context().eventManager();
        return startClassifyingCollection(eventManager, collectionName, taxonomyGroup);
    }

    public static final EventInstance startClassifyingCollection(EventManager eventManager, String collectionName, String taxonomyGroup)
    {
        // Values follow the CollectionName, TaxonomyGroup order declared in the definition's names
        // array.
        return eventManager.start(CLASSIFYING_COLLECTION,
                                  new Object[] 
                                  {
                                      collectionName,
                                      taxonomyGroup,
                                  });
    }

    public static final EventInstance recordStoppedOntology(String concept)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordStoppedOntology(eventManager, concept);
    }

    public static final EventInstance recordStoppedOntology(EventManager eventManager, String concept)
    {
        // record is a single call, and no end call follows it in this class.
        return eventManager.record(STOPPED_ONTOLOGY,
                                   new Object[]
                                   {
                                       concept,
                                   });   
    }

    public static final EventInstance recordFailedToGetSessionFacets(Throwable cause)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordFailedToGetSessionFacets(eventManager, cause);
    }

    public static final EventInstance recordFailedToGetSessionFacets(EventManager eventManager, Throwable cause)
    {
        // The Throwable is placed in the array as is, so the event carries the exception object
        // rather than its text.
        return eventManager.record(FAILED_TO_GET_SESSION_FACETS,
                                   new Object[]
                                   {
                                       cause,
                                   });   
    }

    public static final EventInstance recordUnknownFacetRules(String facetName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordUnknownFacetRules(eventManager, facetName);
    }

    public static final EventInstance recordUnknownFacetRules(EventManager eventManager, String facetName)
    {
        // One-element array matching the single FacetName field.
        return eventManager.record(UNKNOWN_FACET_RULES,
                                   new Object[]
                                   {
                                       facetName,
                                   });   
    }

    public static final EventInstance recordUnknownFacetToggle(String facetName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordUnknownFacetToggle(eventManager, facetName);
    }

    public static final EventInstance recordUnknownFacetToggle(EventManager eventManager, String facetName)
    {
        // Same shape as recordUnknownFacetRules, only the definition differs.
        return eventManager.record(UNKNOWN_FACET_TOGGLE,
                                   new Object[]
                                   {
                                       facetName,
                                   });   
    }

    public static final EventInstance recordBogusSearchWithinNan()
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordBogusSearchWithinNan(eventManager);
    }

    public static final EventInstance recordBogusSearchWithinNan(EventManager eventManager)
    {
        // Empty array matching the empty names array of BOGUS_SEARCH_WITHIN_NAN.
        return eventManager.record(BOGUS_SEARCH_WITHIN_NAN,
                                   new Object[]
                                   {
                                   });   
    }

    public static final EventInstance recordBogusSearchWithin(int documentId)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordBogusSearchWithin(eventManager, documentId);
    }

    public static final EventInstance recordBogusSearchWithin(EventManager eventManager, int documentId)
    {
        // documentId is boxed with new Integer; any int, including negative values, is recorded
        // unchanged.
        return eventManager.record(BOGUS_SEARCH_WITHIN,
                                   new Object[]
                                   {
                                       new Integer(documentId),
                                   });   
    }

    public static final EventInstance recordSearchWithin(int documentId)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSearchWithin(eventManager, documentId);
    }

    public static final EventInstance recordSearchWithin(EventManager eventManager, int documentId)
    {
        // Same boxing and single field as recordBogusSearchWithin.
        return eventManager.record(SEARCH_WITHIN,
                                   new Object[]
                                   {
                                       new Integer(documentId),
                                   });   
    }

    public static final EventInstance recordSearchWithinReject(int documentId, String collectionName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSearchWithinReject(eventManager, documentId, collectionName);
    }

    public static final EventInstance recordSearchWithinReject(EventManager eventManager, int documentId, String collectionName)
    {
        // Boxed id first, then collection name, the same order as the DocumentId, CollectionName
        // names.
        return eventManager.record(SEARCH_WITHIN_REJECT,
                                   new Object[]
                                   {
                                       new Integer(documentId),
                                       collectionName,
                                   });   
    }

    public static final EventInstance recordFacetUnableToMergeSetting(String facet, String setting,  String settingType, String settingValue1, String settingValue2)
    {
        EventManager eventManager = Execution.context().eventManager();
        // Forwards all five strings in the same order to the overload that builds the array.
        return recordFacetUnableToMergeSetting(eventManager, facet, setting, settingType, settingValue1, settingValue2);
    }

    public static final EventInstance recordFacetUnableToMergeSetting(EventManager eventManager, String facet, String setting,  String settingType, String settingValue1, String settingValue2)
    {
        // Five strings placed by position to match Facet, Setting, SettingType, SettingValue1,
        // SettingValue2; values, null included, are not checked here.
        return eventManager.record(FACET_UNABLE_TO_MERGE_SETTING,
                                   new Object[]
                                   {
                                       facet,
                                       setting,
                                       settingType,
                                       settingValue1,
                                       settingValue2,
                                   });   
    }

    /**
     * Closes an instance returned by startClassifying or startClassifyingCollection, resolving the
     * manager from the current context just as those start helpers do.
     */
    public static void endEvent(EventInstance eventInstance)
    {
        EventManager eventManager = Execution.context().eventManager();
        endEvent(eventManager, eventInstance);
    }

    public static void endEvent(EventManager eventManager, EventInstance eventInstance)
    {
        // Hands the instance straight to the manager; whatever end does with a null or already
        // ended instance is decided there.
        eventManager.end(eventInstance);
    }
}
