package com.renrevia.analysis;

import com.renrevia.config.ConfigException;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.IntentService;
import com.renrevia.dictionary.intents.impl.IntentAnswerSource;
import com.renrevia.dictionary.intents.impl.ProcessWizardDictionaryAnswer;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.CustomTextAnswerSource;
import com.renrevia.dictionary.rules.userdata.DatabaseAnswerSource;
import com.renrevia.dictionary.rules.userdata.DocumentsAnswerSource;
import com.renrevia.dictionary.rules.userdata.FacetRestriction;
import com.renrevia.dictionary.rules.userdata.GlossaryAnswerSource;
import com.renrevia.dictionary.rules.userdata.PluginAnswerSource;
import com.renrevia.dictionary.rules.userdata.PreferenceAnswerSource;
import com.renrevia.dictionary.rules.userdata.UrlAnswerSource;
import com.renrevia.evaluator.Action;
import com.renrevia.evaluator.ActionException;
import com.renrevia.evaluator.ActionGenerator;
import com.renrevia.evaluator.AddManagedAnswerAction;
import com.renrevia.evaluator.Condition;
import com.renrevia.evaluator.ExactSearchAction;
import com.renrevia.evaluator.SetContentRestrictionAction;
import com.renrevia.evaluator.SetFacetRestrictionAction;
import com.renrevia.evaluator.SetPreferenceValueAction;
import com.renrevia.evaluator.SetRelativeWeightsAction;
import com.renrevia.evaluator.SetScopeWeightsAction;
import com.renrevia.evaluator.StructuredSearchAction;
import com.renrevia.evaluator.TemplateAction;
import com.renrevia.evaluator.TooFewResultsCondition;
import com.renrevia.evaluator.UnstructuredSearchAction;
import com.renrevia.imws.IMWSException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.match.MatchException;
import com.renrevia.match.Range;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.match.vil.VILParser;
import com.renrevia.navigate.impl.FacetContainerImpl;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.morph.Generator;
import com.renrevia.nlp.morph.GeneratorException;
import com.renrevia.nlp.util.Containers;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.retrieve.index.WeightedTFIDFContributorSet;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableHelper;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;
import gnu.trove.TIntHashSet;
import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectDoubleProcedure;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class to instantiate a set of actions given an ActionRule. This is a
 * factory class responsible for choosing the type of actions permitted for
 * consequents of rules in each of their {@link AnswerPart}s. A rule may have
 * more than one answer part, and each part may produce more than one
 * structured or unstructured action.  Furthermore, template actions may
 * be expanded into multiple instances if there are multiple variable
 * instantiations for the matched IML.
 * <p>
 * Optionally, a rule may specify a too-few-results threshold. When this is
 * the case, the generated actions are tagged with a condition testing the
 * number of results.
 *
 * @see     ActionRule
 * @see     TemplateAction
 */

public class ActionFactory implements IAnalysisConstants, ILogConstants {

    /**
     * Versioning
     */
    static {
	new String("$Id: ActionFactory.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
    }

    /**
     * The name of this component
     */
    public static final String NAME = "ActionFactory";
    
    private static final String EXPAND_IML="ExpandIML";
    private static final String TRUE_STR="true";

    private Sentence sentence;
    private RequestContext rc;
    private Collection searchableCollections;
    private boolean expandStems = false;

    /**
     * Create a new ActionFactory
     *
     * @param sentence       the sentence object to be used when expanding
     *                       VIL expressions and instantiating IML queries
     * @param rc             the request context can be used to carry state to
     *                       conditions on the produced actions
     * @see   #newActions
     * @see   RequestContext
     */

    public ActionFactory ( Sentence sentence, RequestContext rc )
		    throws ActionFactoryException {
	this.sentence = sentence;
	this.rc = rc;

        // Set up searchable collections list (intersection with filter list)
        searchableCollections
            = Execution.context().getUDS().getAllUnstructuredCollectionNames();
        List limited =
            Execution.context().getUDS().getUnstructuredCollectionNamesFilter();
        if (limited != null)
            searchableCollections.retainAll(limited);

        // Stems are expanded here when the index does not store them
        try {
            // Stems are expanded at query time only when the index for the sentence language does
            // not store them.
            expandStems = !Execution.context().languageanalysis().indexStems(sentence.language());
        } catch (SentenceConfigException sce) {
            // Unable to read from the sentential language config file!
            throw new ActionFactoryException("ANALYSIS_SENTENCE_CONFIG_ERROR", new Object[]{NAME}, sce);
        } catch (SentenceException se) {
            throw new ActionFactoryException("ANALYSIS_SENTENCE_CONFIG_ERROR", new Object[]{NAME}, se);
        }

    } // end constructor ()


    /**
     * Instantiate a list of actions corresponding to a rule
     * <p>
     * @param  a the ActionRule
     * @param  vi  a VariableInstantiation that was
     *             produced by the expression matching the consequence of the rule
     * @return a list of Actions
     * @exception ActionFactoryException rule is null
     * @see    SetPreferenceValueAction
     * @see    SetContentRestrictionAction
     */

    public List newActions ( ActionRule a, VariableInstantiation vi, List matchedRules, Language lang )
				     throws ActionFactoryException {
	if(a==null)
	    throw new ActionFactoryException("ANALYSIS_NULL_RULE");
	List actions = new ArrayList();
	addNewActions(a, vi, actions, matchedRules, lang);
	return actions;
    } // end ()


    /**
     * Append actions to a rule to a list of actions.
     * <p>
     * @param  a rule
     * @see #newActions
     */
    public void addNewActions(ActionRule a, VariableInstantiation vi, List actions,
                              List matchedRules, Language lang) throws ActionFactoryException {
	if(a==null)
	    throw new ActionFactoryException("ANALYSIS_NULL_RULE");
	Condition condition = getCondition(a);
	List abEntries = a.getAnswerBookEntries();
        // A rule with no answer parts contributes only restriction and weighting actions.
        if(abEntries==null) {
	    addContentRestrictionAction(a, actions, condition);
	    addFacetRestrictionAction(a, actions, condition, vi);
	    addRelativeWeightsAction(a, actions, condition);
	    addScopeWeightsAction(a, actions, condition);
	} // end if
	else {
	    Iterator it = abEntries.iterator();
	    while(it.hasNext()) {
		AnswerPart p = (AnswerPart) it.next();
		addAction(a, p, vi, actions, condition, matchedRules, lang);
		// Database, documents and exact-answer parts apply the facet restriction inside their own
		// actions; every other part gets a separate facet restriction action.
		String type = p.getSource().getType();
		// Answer-source types are compared by reference, so this test holds only while getType()
		// returns interned literal constants; an equal but separately built string would be
		// treated as a different type and get a facet restriction action.
		if(
			type!="DATABASE_ANSWERSOURCE" &&
			type!="DOCUMENTS_ANSWERSOURCE" &&
			type!="EXACT_ANSWER_ANSWERSOURCE"
		) {
		    addFacetRestrictionAction(a, actions, condition, vi);
		}
	    } // end while
	}
    } // end () 


    /**
     * Insert an action to set the relative recency, relevancy and search
     * component weights.
     *
     * @param a rule to generate the action
     * @param actions to insert the action into
     * @param condition the condition to insert into the action
     * @see SetRelativeWeightsAction
     */
    private void addRelativeWeightsAction ( ActionRule a, List actions,
					       Condition condition ) throws ActionFactoryException {
	SetRelativeWeightsAction action = getRelativeWeightsAction(a, condition);
	if(action==null)
	    return;
	Execution.context().log().event(4, "ACTION_FACTORY_DEBUG_REL_WEIGHT", a);
	actions.add(action);
    } // end ()

    /**
     * Insert an action to set scope weights
     *
     * @param a rule to generate the action
     * @param actions to insert the action into
     * @param condition the condition to insert into the action
     * @see ScopeWeights
     */
    private void addScopeWeightsAction ( ActionRule a, List actions,
					       Condition condition ) throws ActionFactoryException {
	SetScopeWeightsAction action = getScopeWeightsAction(a, condition);
	if(action==null)
	    return;
	Execution.context().log().event(4, "ACTION_FACTORY_DEBUG_SCOPE_WEIGHT", a);
	actions.add(action);
    } // end ()


    /**
     * Create an action to set the relative weights of a rule.
     * No action is created if any of the weights is unset.
     *
     * @param a rule defining the weights
     * @return the new action or null if no action was generated
     */
    private SetRelativeWeightsAction getRelativeWeightsAction ( ActionRule a,
					       Condition condition ) {

	double rec = a.getRecencyWeight();
	double rel = a.getRelevancyWeight();
	double sc = a.getSearchCompWeight();
        double unset = Double.MIN_VALUE;
	// Double.MIN_VALUE is the marker for an unset weight; if any one of the three weights carries
	// it, no relative-weights action is produced at all.
	if(rec==unset || rel==unset || sc==unset)
	    return null;
	else
	    return new SetRelativeWeightsAction(rec, rel, sc, condition);
    } // end ()


    /**
     * Create an action to set the scope weights of a rule.
     *
     * @param a rule defining the scope weights
     * @return the new action or null if no action was generated
     */
    private SetScopeWeightsAction getScopeWeightsAction ( ActionRule a,
					       Condition condition ) {
	ScopeWeights w = a.getScopeWeights();
	if(w==null)
	    return null;
	else
	    return new SetScopeWeightsAction(w, condition);
    } // end ()


    /**
     * Create an action to restrict the collections that appear in result sets.
     * Do not create actions that do not restrict anything.
     *
     * @param a rule defining the collectionrestriction
     * @see  ActionRule#getCollectionRestriction
     */
    private void addContentRestrictionAction ( ActionRule a, List actions,
					       Condition condition ) throws ActionFactoryException {
	SetContentRestrictionAction action = getContentRestrictionAction(a, condition);
	if(action==null)
	    return;
	Execution.context().log().event(4, "ACTION_FACTORY_DEBUG_CONTENT_RESTRICT", new Object[]{a, action});
	actions.add(action);
    } // end ()


    /**
     * Create an action to restrict the collections that appear in result sets.
     * Do not create actions that do not restrict anything.
     *
     * @param a rule defining the collectionrestriction
     * @return the new action or null if no action was generated
     * @see  ActionRule#getCollectionRestriction
     */
    private SetContentRestrictionAction getContentRestrictionAction ( ActionRule a,
					       Condition condition ) {
	Set collections = a.getCollectionRestriction();
	Set attributes = a.getAttributeRestriction();
	if(collections==null && attributes==null)
	    return null;
	else
	    return new SetContentRestrictionAction(collections, attributes, condition);
    } // end ()


    /**
     * Create an action to restrict the facet path that appear in result sets.
     * Do not create actions that do not restrict anything.
     *
     * @param a rule defining the facet restriction
     * @see  ActionRule#getFacetRestriction
     */
    private void addFacetRestrictionAction ( ActionRule a, List actions,
					       Condition condition, VariableInstantiation vi )
                        throws ActionFactoryException {
        FacetRestriction fr = a.getFacetRestriction();
        if(fr==null)
            return;
        final String restriction = fr.getRestriction();
        if(restriction==null)
            return;

        // A set is used so that identical expanded restrictions yield one action each.
        final HashSet restrs = new HashSet();

        // Ranges of expansion variables returned by the facet container are added to the sentence
        // as LABEL annotations under the variable name, so later stages can see them.
        int labelId = sentence.type("LABEL");

        if (vi == null) {
            actions.add(new SetFacetRestrictionAction(restriction, condition));
            return;
        }
        try { vi.forEach ( new VariableInstantiation.Procedure() {
                public void execute ( Map map ) throws MatchException {
                    try {
                        String restr =
                            VILParser.expand(restriction, sentence, map);
                        restrs.add(restr);
                        Map expansionVariables =
                Execution.context().navigation().getFacetContainer()
                                .getExpansionVariables(map, restr);
                        Iterator i = expansionVariables.keySet().iterator();
                        while (i.hasNext()) {
                String var = (String) i.next();
                Range r = (Range) expansionVariables.get(var);
                sentence.add(labelId, r, var);
                        }
                    } catch ( RenreviaException e ) { throw new MatchException ( e ); }
                }
            } );
            Iterator i = restrs.iterator();
            while(i.hasNext()) {
                String r = (String) i.next();
                actions.add(new SetFacetRestrictionAction(r, condition));
            }
        }
        catch ( RenreviaException e ) {
            Execution.context().log().event(0,
                "ACTION_FACTORY_PROBLEM_EXPANDING_VIL", restriction, e);
            actions.add(new SetFacetRestrictionAction(
                FacetContainerImpl.NO_RESULTS_IML_STR, condition));
        }
    } // end ()


    /**
     * Currently adds no actions.
     * <p>
     * @param a  rule defining the contexts
     * @param actions  list to append the actions to
     * @param condition  apply to all the actions
     */
    private void addPreferenceValueAction ( ActionRule a, List actions,
					       Condition condition ) {
    } // end ()


    /**
     * Create the actions for an answer part according to the type of its
     * answer source.
     *
     * @param a  rule defining the contexts
     * @param p  assign these actions to this part
     * @param vi  variable expansions of the rule
     * @param actions  a list to append actions to
     * @param condition  apply to all the actions
     */
    private void addAction ( ActionRule a, AnswerPart p,
                VariableInstantiation vi, List actions, Condition condition,
                List matchedRules, Language lang ) throws ActionFactoryException {
        String type = p.getSource().getType();
        // Dispatch compares type strings with ==, so each source's getType() must return the same
        // interned constant used here; any unmatched type, including a new one, ends in the
        // exception at the bottom.
        if(type=="DATABASE_ANSWERSOURCE")
            addStructuredAction(a, p, vi, actions, condition);
        else if(type=="EXACT_ANSWER_ANSWERSOURCE")
            addExactAnswerAction(a,  p,  vi, actions);
        else if(type=="DOCUMENTS_ANSWERSOURCE") {
            addUnstructuredAction(a, p, vi, actions, condition);
        }
        else if(type=="CUSTOM_TEXT_ANSWERSOURCE")
	    addManagedAction(p, vi, actions, condition);
        else if(type=="URL_ANSWERSOURCE")
	    addUrlAction(p, vi, actions, condition);
        else if(type=="GLOSSARY_ANSWERSOURCE")
	    addGlossaryAction(p, vi, actions, condition);
        else if(type=="PLUGIN_ANSWERSOURCE")
      addPluginAction(p, vi, actions, condition, matchedRules);
        else if(type=="PREFERENCE_ANSWERSOURCE")
	    addPreferenceAction(p, vi, actions, condition);
   	else if (type=="INTENT_ANSWER_SOURCE") {
   	    addIntentAction(p, vi, actions, condition, matchedRules, lang);
   	}
        else // actually new types should not be introduced
            throw new ActionFactoryException("ACTION_FACTORY_UNEXPECTED_ANSWER_SOURCE", new Object[]{p.getSource()});
    } // end ()

    private void addIntentAction(AnswerPart p,
        VariableInstantiation vi, List actions, Condition condition,
        List matchedRules, Language lang) throws ActionFactoryException {
      try {
         IntentAnswerSource source = ((IntentAnswerSource)p.getSource());
         List fields = source.getFields();
         Map elements = source.getContentElements(); // language name -> (field id -> ContentElement)
         List strElements = new ArrayList(fields.size());

         Language baseLang = null;
         Language l = lang;

         Log log = Execution.context().log();
         // Response content is looked up in this order: the request language, then its base
         // language, then the "other" entry, and last the execution language, used only if it
         // appears in the request's result languages. If none of these has content, no action is
         // added.
         Map langMap = (Map) elements.get(lang.getName());
         if (langMap == null) {
            if (!lang.isBaseLanguage()) {
               baseLang = Language.decode(lang.getBase());
               langMap = (Map) elements.get(baseLang.getName());
               if (log.severity() == 4 && langMap != null) {
                  log.event(4, "Intent Response not defined in: " + lang.getLabel());
                  log.event(4, "Default to Intent Response in base language: " + baseLang.getLabel());
               }
            }
            if (langMap == null) {
               langMap = (Map) elements.get("other");
               if (log.severity() == 4 && langMap != null) {
                  log.event(4, "Intent Response not defined in: " + lang.getLabel());
                  if (baseLang != null) {
                     log.event(4, "Default to Intent Response in base language: " + baseLang.getLabel());
                  }
                  log.event(4, "Default to Intent Response in Other: ");
               }
               if (langMap == null) {
                  l = Execution.context().language();
                  String resultLanguages = Execution.context().getRequestContext().getRequest().getResultLanguage();
                  // This is a substring test on the result-language string, so a language name
                  // contained inside another name also matches.
                  if (resultLanguages.indexOf(l.getName())>=0) {
                     langMap = (Map) elements.get(l.getName());
                  }
                  if (langMap == null) {
                     return;
                  }
               }
            }
         }

         for (int i = 0; i < fields.size(); i++) {
            Field field = (Field) fields.get(i);
            String value = "";
            if (langMap.containsKey(field.getID())) {
               ContentElement contentElement = (ContentElement) langMap.get(field.getID());
               try {
                  // Values are read in language l, which is changed from the request language only
                  // when the final execution-language fallback is reached; for the base-language
                  // and "other" maps, l stays the request language.
                  value = contentElement.getValue(l);
               } catch (RenreviaException ex) {
                  // A missing referenced document drops the whole intent answer. Other
                  // RenreviaExceptions leave the value empty, so the field default applies.
                  if (ex instanceof IMWSException) {
                     System.err.println("*** WARNING: Referenced IM document (" +
                        contentElement.getIMReference() + ") wasn't found for specified language (" + l +
                        ")!  Cause = " + ((IMWSException) ex).getErrorMessage());
                     return;
                  }
               }
            }

            if (value == null || value.equals("")) {
               value = field.getDefault();
            }

            // A required field that is empty even after its default is applied drops the intent
            // answer entirely.
            if (field.isRequired() && (value == null || value.equals(""))) {
               return;
            }

            strElements.add(value);
         }

         ActionProcedure proc = new ActionProcedure(strElements, this.sentence, p);
         List expanded = proc.expandVILList(vi);

         Set intents = source.getIntents();

         double score = 0.0;
         boolean found = false;
         // The score is the best score among the matched rules that are named intents of this
         // source. Only when none of them matched does it fall back to the scores of the intents
         // as registered in the service.
         for (int i = 0; i < matchedRules.size(); i++) {
            ActionRule rule = (ActionRule)matchedRules.get(i);
            if (rule instanceof Intent) {
               if (intents.contains(rule.getName())) {
                  score = Math.max(score, ((Intent)rule).getScore());
                  found = true;
               }
            }
         }

         if (!found) {
            IntentService is = Execution.context().intents();
            for (Iterator i=intents.iterator();i.hasNext();) {
               String intentName = (String)i.next();
               Intent intent = is.getIntentByName(intentName);
               if (intent != null) {
                  score = Math.max(score, intent.getScore());
               }
            }
         }
         // The boost is added after the maximum is taken, so it is applied once per answer part,
         // not once per intent.
         score = score +  source.getScoreBoost();

         for (int i = 0; i < expanded.size(); i++) {
            List elementList = (List)expanded.get(i);
            for (int j = 0; j < elementList.size(); j++) {
               String value = (String)elementList.get(j);
               if (((Field)fields.get(j)).isRequired() && value != null) {
                  if (value.equals("")) {
                  }
               }
            }
            actions.add(new TemplateAction(elementList, p, score));
         }
      } catch (MatchException e) {
         throw new ActionFactoryException("ANALYSIS_VI_EXPAND_ERROR", e);
      } catch (IntentException e2) {
         throw new ActionFactoryException("ANALYSIS_INTENT_SCORE_ERROR", e2);
      } catch (DictionaryException e3) {
         throw new ActionFactoryException("ANALYSIS_INTENT_SCORE_ERROR", e3);
      } catch (RenreviaException e4) {
         throw new ActionFactoryException("ANALYSIS_GET_RESPONSE_CONTENT_ERROR", e4);
      }
   }

    private void addManagedAction ( AnswerPart p, VariableInstantiation vi,
                    List actions, Condition condition )
                     throws ActionFactoryException {
        List imls = null;
        List urls = null;
        List titles = null;
        try {
            Log log = Execution.context().log();
            CustomTextAnswerSource s = (CustomTextAnswerSource) p.getSource();
            ActionRule rule = p.getRule();
            int purposeInt = p.getPurpose();
            String purposeName = AnswerPart.getPurposeTypeName( purposeInt );
            log.event( LOG_EVENT, "RULES_ENGINE_ACTION_PURPOSE", purposeName ); 
            log.event( LOG_EVENT, "RULES_ENGINE_RULE_NAME", rule.getName() );

            // Without variable bindings, the text, title and URL are used exactly as written, with
            // no VIL expansion.
            if ( vi == null ) {
                actions.add(
                    new AddManagedAnswerAction( p, s.getText(), condition,
                                        s.getTitle(), s.getURL() ) );
                return;
            }

            imls = new ActionProcedure( s.getText(), sentence, p ).expandVILString(vi);
            urls = new ActionProcedure( s.getURL(), sentence, p ).expandVILString(vi);
            titles = new ActionProcedure( s.getTitle(), sentence, p ).expandVILString(vi);
            if ( imls == null )
                return;


            Set alreadySeen = new THashSet();
            Iterator it = imls.iterator();
            Iterator urlIt = urls.iterator();
            Iterator titleIt = titles.iterator();
            while ( it.hasNext() ) {
                String iml = (String) it.next();
                String url = null;
                String title = null;
                if ( urlIt.hasNext() )
                    url = ( String ) urlIt.next();
                if ( titleIt.hasNext() )
                    title = ( String ) titleIt.next();
                // Managed answers are paired with URLs and titles by position. An IML whose URL or
                // title list has run out is skipped, and a repeated IML is added only once.
                if ( url != null && title != null && ! alreadySeen.contains(iml) ) {
                    Execution.context().log().event(
                        4, "ACTION_FACTORY_DEBUG_MANAGED_ANSWER",
                        new Object[]{iml, s} );
                    actions.add(
                        new AddManagedAnswerAction( p, iml, condition,
                                                    title, url ) );
                    alreadySeen.add(iml);
                }
            }
        } catch (MatchException me ) {
            throw new ActionFactoryException
                ( "ANALYSIS_VI_EXPAND_ERROR",
                  new Object[]{NAME, imls}, me );
        }
    } // end ()

    private void addUrlAction ( AnswerPart p, VariableInstantiation vi,
                    List actions, Condition condition )
                     throws ActionFactoryException {
        List urls = null;
        try {
            Log log = Execution.context().log();
            UrlAnswerSource s = (UrlAnswerSource) p.getSource();
            ActionRule rule = p.getRule();
            int purposeInt = p.getPurpose();
            String purposeName = AnswerPart.getPurposeTypeName( purposeInt );
            log.event( LOG_EVENT, "RULES_ENGINE_ACTION_PURPOSE", purposeName ); 
            log.event( LOG_EVENT, "RULES_ENGINE_RULE_NAME", rule.getName() );

            if ( vi == null ) {
                actions.add(
                    new AddManagedAnswerAction( p, "", condition,
                                        "", s.getURL() ) );
                return;
            }
            urls = new ActionProcedure( s.getURL(), sentence, p ).expandVILString(vi);


            if ( urls != null ) {
                Set alreadySeen = new THashSet();
                Iterator urlIt = urls.iterator();
                while ( urlIt.hasNext() ) {
                    String url = ( String ) urlIt.next();
                    // Repeated expanded URLs produce a single action.
                    if ( ! alreadySeen.contains(url) ) {
                        Execution.context().log().event(
                            4, "ACTION_FACTORY_DEBUG_MANAGED_ANSWER",
                            new Object[]{url, s} );
                        actions.add(
                            new AddManagedAnswerAction( p, "", condition,
                                                        "", url ) );
                        alreadySeen.add(url);
                    }
                }
            }
        } catch (MatchException me ) {
            throw new ActionFactoryException
                ( "ANALYSIS_VI_EXPAND_ERROR",
                  new Object[]{NAME, urls}, me );
        }
    } // end ()


    /**
     * Compute token, stem and concept weights for the tokens of the sentence,
     * skipping tokens labelled "skip".
     */
    public WeightedTFIDFContributorSet computeWeightedTFIDFContributorSet()
           throws SentenceException, SentenceConfigException, IndexException,
                  StringTableException, MatchException, OntologyException {

        BitSet toUse = new BitSet(sentence.size());
        toUse.set(0, sentence.size(), true);
        int labelType = sentence.type("LABEL");
        Collection labels = sentence.get(labelType);
        if(labels!=null) {
            Iterator i = labels.iterator();
            while(i.hasNext()) {
                Annotation a= (Annotation) i.next();
                // Tokens covered by a "skip" label, from the first through the last token of the
                // annotation, are left out of every weight.
                if(((String) a.value).equals("skip")) {
                    int start = a.tokens[0];
                    int end = a.tokens[a.tokens.length-1];
                    for(int c=start;c<=end;c++)
                        toUse.set(c, false);
                }
            }
        }
        int synsetType = sentence.type("SYNSET");
        TObjectIntHashMap conceptCounts = new TObjectIntHashMap();
        THashSet[] concepts = new THashSet[sentence.size()];
        for(int i=0;i<sentence.size();i++) {
            if(toUse.get(i)) {
                concepts[i] = new THashSet();
                Collection synsets = sentence.get(synsetType, i);
                if(synsets!=null) {
                    Iterator l = synsets.iterator();
                    while(l.hasNext()) {
                        Annotation a = (Annotation) l.next();
                        OntologyEntity entity= (OntologyEntity) a.value;
                        String entityName = entity.getName();
                        if(conceptCounts.containsKey(entityName)) {
                            // The number of occurrences of each concept across the used tokens is
                            // counted here; it sets how the concept weight is shared in the second
                            // pass.
                            conceptCounts.put(entityName, conceptCounts.get(entityName)+1);
                        }
                        else {
                            conceptCounts.put(entityName, 1);
                        }
                        concepts[i].add(entityName);
                    } // end while
                }
            }
        }
        final IndexParameters params = Execution.context().index().getParams();
        double tw = params.getDefaultTokenRelevance();
        double sw = params.getDefaultStemRelevance();
        double cw = params.getDefaultSenseRelevance();

        final WeightedTFIDFContributorSet tfidfSet = new WeightedTFIDFContributorSet();
        final TObjectDoubleHashMap conceptScores = new TObjectDoubleHashMap();

        final StringTableService table= ArchExecution.context().stringtable();

        StringTable.TableType tokenTType = StringTableHelper.type("TOKEN");
        StringTable.TableType stemTType = StringTableHelper.type("STEM");
        for(int i=0;i<sentence.size();i++) {
            if(!toUse.get(i))
                continue;
            String token= sentence.token(i).toLowerCase();
            double weight = tw;
            // A token with no concepts gets the concept share folded back into its token weight.
            // For example, with tw 0.3 and cw 0.25 the weight becomes 0.3 / 0.75 = 0.4. A cw of
            // 1.0 would divide by zero.
            if(concepts[i].size()==0)
                weight /= (1.0-cw);

            tfidfSet.addToken(table.put(token, tokenTType), weight);
            int stemType = sentence.type("STEM");
            List annotation = sentence.get(stemType, i);
            if(annotation!=null) {
                // Only the first stem annotation of a token is used.
                Annotation stemA = (Annotation) annotation.get(0);
                String stem = (String) (stemA.value);
                stem = stem.toLowerCase();
                weight = sw;
                if(concepts[i].size()==0)
                    weight /= (1.0-cw);
                TIntHashSet expandedStem = getExpandedStem(stem);
                tfidfSet.addStem(table.put(stem, stemTType), weight, expandedStem);
            }
            // The divisor sums 1/count over this token's concepts, so cw is shared among them in
            // inverse proportion to how often each concept occurs in the sentence. For example,
            // concepts with counts 1 and 3 give a divisor of 1.333, and weights of 0.75·cw and
            // 0.25·cw, which add back to cw.
            double divisor=0.0;
            Iterator c = concepts[i].iterator();
            while(c.hasNext()) {
                String concept = (String) c.next();
                divisor += (1.0/conceptCounts.get(concept));
            }
            Iterator conceptIt = concepts[i].iterator();
            while(conceptIt.hasNext()) {
                String concept = (String) conceptIt.next();
                int count = conceptCounts.get(concept);
                // The divisor is never zero here, because this loop only runs when the token has
                // at least one concept.
                weight = (cw)/(count*divisor);
                // Scores for the same concept found at several tokens are added together, not
                // replaced.
                if(!conceptScores.containsKey(concept))
                    conceptScores.put(concept, weight);
                else
                    conceptScores.put(concept, conceptScores.get(concept)+weight);
            }
        }

        StringTable.TableType conceptTType = StringTableHelper.type("CONCEPT");
        conceptScores.forEachEntry(
           new TObjectDoubleProcedure() {
            public boolean execute(Object o, double d) {
                try {
                    tfidfSet.addConcept(table.put((String)o,conceptTType),d);
                }
                catch(StringTableException ste) {
                    // A concept that cannot be put in the string table is left out, and the
                    // iteration continues.
                    ste.printStackTrace();
                }
                return true;
            }
            }
        );
        return tfidfSet;
    } // end ()

    private TIntHashSet getExpandedStem ( String stem )
           throws SentenceConfigException, SentenceException,
                                   StringTableException {
        StringTableService table= ArchExecution.context().stringtable();
        TIntHashSet tokens = new TIntHashSet();
        // The stem itself is always part of the set, and inflections are added as lowercase
        // tokens. Parts of speech the generator rejects are skipped.
        tokens.add(table.put(stem, StringTableHelper.type("STEM")));
        Language language = Execution.context().language();
        Generator generator =
            Execution.context().languageanalysis().getGenerator(language);
        HashSet set = new HashSet();
        if(generator!=null) {
            for(int i=0;i<Generator.VALID_POS.length;i++) {
                String[] infl = null;
                try { infl = generator.getInflections(stem, Generator.VALID_POS[i]); }
                catch(GeneratorException ex) { continue; }
                if(infl==null)
                    continue;
                for(int j=0;j<infl.length;j++) {
                    set.add(infl[j].toLowerCase());
                }
            }
        }
        StringTable.TableType tokenType = StringTableHelper.type("TOKEN");
        Iterator i = set.iterator();
        while(i.hasNext()) {
            String t= (String) i.next();
            tokens.add(table.put(t, tokenType));
        }
        return tokens;
    } // end ()

    private void addExactAnswerAction ( ActionRule a,  AnswerPart p,
                    VariableInstantiation vi, List actions )
                     throws ActionFactoryException {
        FacetRestriction rFacets = a.getFacetRestriction();
        try {
          if(rFacets!=null)
            rFacets = rFacets.expandVIL(vi, sentence);
        } catch ( RenreviaException e ) {
            throw new ActionFactoryException("ANALYSIS_VI_EXPAND_ERROR",
                    new Object[]{NAME, rFacets.getRestriction()}, e);
        }
        // The exact-search action carries no too-few-results condition.
        actions.add(new ExactSearchAction(p, rFacets));
    }

    private void addUnstructuredAction ( ActionRule a, AnswerPart p,
                    VariableInstantiation vi, List actions, Condition condition )
                     throws ActionFactoryException {
        DocumentsAnswerSource s = (DocumentsAnswerSource) p.getSource();
        List imls = null;

        try {
            FacetRestriction rFacets = a.getFacetRestriction();
            try {
              if(rFacets!=null)
                rFacets = rFacets.expandVIL(vi, sentence);
            } catch ( RenreviaException e ) {
                throw new ActionFactoryException("ANALYSIS_VI_EXPAND_ERROR",
                        new Object[]{NAME, rFacets.getRestriction()}, e);
            }

            // First, instantiate weights etc.
            SetContentRestrictionAction contentRestrict =
                getContentRestrictionAction(a, null);
            SetRelativeWeightsAction relWeight = getRelativeWeightsAction( a, null );
            SetScopeWeightsAction scopeWeight = getScopeWeightsAction( a, null );


            Log log = Execution.context().log();

            WeightedTFIDFContributorSet tfidfSet = null;
            // A failure to compute the weights is logged and the search
            // goes on without them
            try { 
                // When the index stores stems, an empty contributor set is used instead of
                // computing weights.
                if ( expandStems ) {
                    tfidfSet = computeWeightedTFIDFContributorSet();
                } else {
                    tfidfSet = new WeightedTFIDFContributorSet();
                }
            }
            catch ( RenreviaException e ) {
                log.event(0, "ANALYSIS_TFIDF_ERROR", e);
            }

            // A ranked source builds one search action without IML, and needs no variable
            // bindings.
            if(s.getUseRanking()) {
                log.event(4, "ACTION_FACTORY_DEBUG_DYNAMIC_RANK_ANSWER", s);
                actions.add(new UnstructuredSearchAction(p, searchableCollections,
                    contentRestrict, relWeight, scopeWeight, condition, tfidfSet,
                    rFacets));
                    return;
            }
            else {
                // Unranked document answers need bound IML; without bindings no action is added.
                if ( vi == null ) {
                    log.event( 0, "ANALYSIS_ACTION_CONSEQUENCE_MISSING_VI",
                       new Object[]{NAME, s} );
                    return;
                }

                log.event( 4,"ACTION_FACTORY_DEBUG_UNSTRUCT_IML", s.getIML() );
                imls = new ActionProcedure( s.getIML(), sentence, p ).expandVILString( vi );
                if ( imls == null ) {
                    return;
                }
                Iterator it = imls.iterator();
                while ( it.hasNext() ) {
                    String iml = (String) it.next();
                    // When the request context flag ExpandIML is "true", each IML is parsed and
                    // its variables and concepts are expanded. If it fails to parse, the IML is
                    // used unchanged.
                    String expand = (String) rc.get(EXPAND_IML);
                    try {
                        if(expand!=null && expand.equals(TRUE_STR)) {
                            IMLExpression expr = IMLExpression.fromString(
                                iml, sentence.language() );
                            if(expr==null) {
                                log.event(1,
                        "ACTION_FACTORY_CONCEPT_TO_IML_ERROR", iml);
                            }
                            else {
                                expr = expr.expandVIL();
                                iml = expr.expandConceptsToIML().toString();
                            }
                        }
                    }
                    catch(IMLParseException E) {}
                    log.event( 4, "ACTION_FACTORY_DEBUG_UNSTRUCT_QUERY_ANSWER",
                                       new Object[]{iml, s});
                    actions.add(
                        new UnstructuredSearchAction( p,  iml,
                            searchableCollections, contentRestrict,
                            relWeight, scopeWeight, condition, 
                            tfidfSet, rFacets ) );
                }
            }
        } catch (ActionException ae1 ) {
            Execution.context().log().event(0, "UNSTRUCT_ACTION_ERROR",
                ae1);
            throw new ActionFactoryException
                ( "ACTION_FACTORY_UNSTRUCT_ACTION_ERROR", new Object[]{s} );
        } catch (MatchException me ) {
            throw new ActionFactoryException
                ( "ANALYSIS_VI_EXPAND_ERROR",
                  new Object[]{NAME, imls}, me );
        }
    } // end ()


    /**
     * Create structured search actions from the SQL and IML queries
     * supplied in the DatabaseAnswerSource object, expanded with the
     * variable instantiations.
     *
     * @param p  the action part with this action
     * @param vi  variable values matching the left hand side of the rule
     * @param actions  a list to insert the action into
     * @param condition  attach to the action
     */
    private void addStructuredAction ( ActionRule a, AnswerPart p,
                VariableInstantiation vi, List actions, Condition condition )
                     throws ActionFactoryException {
        List imls = null;
        List sqls = null;
        try {
            FacetRestriction rFacets = a.getFacetRestriction();
            try {
              if(rFacets!=null)
                rFacets = rFacets.expandVIL(vi, sentence);
            } catch ( RenreviaException e ) {
                throw new ActionFactoryException("ANALYSIS_VI_EXPAND_ERROR",
                        new Object[]{NAME, rFacets.getRestriction()}, e);
            }
            Log log = Execution.context().log();
            DatabaseAnswerSource s = (DatabaseAnswerSource) p.getSource();
            WeightedTFIDFContributorSet tfidfSet = null;
            // Weights are computed only for ranked sources; if computing them fails, the search
            // goes on with a null set.
            if ( s.getUseRanking() )
                try {
                    tfidfSet = computeWeightedTFIDFContributorSet();
                }
                catch ( RenreviaException e ) {
                    log.event(0, "ANALYSIS_TFIDF_ERROR", e);
                }
            if ( vi == null ) {
                actions.add( new StructuredSearchAction
                                 ( p, s.getSQL(), s.getIML(),
                                   condition, tfidfSet, rFacets ) );
                return;
            }
            String imlStr = s.getIML();
            String sqlStr = s.getSQL();
            // Without SQL there is nothing to instantiate per binding, so a single action is built
            // from the unexpanded IML.
            if ( sqlStr == null ) {
                actions.add( new StructuredSearchAction
                                 ( p, null, imlStr, condition, tfidfSet, rFacets ) );
                return;
            }
            if ( imlStr != null )
                imls = new ActionProcedure( imlStr, sentence, p ).expandVILString( vi );
            sqls = new ActionProcedure( sqlStr, sentence, p ).expandVILString( vi );

            if ( sqls == null )
                return;
            // If IML was given but expands to nothing, no structured action is produced, even when
            // SQL instances exist.
            if ( imlStr != null && Containers.empty(imls) )
                return;
            if ( imlStr != null && (! Containers.empty(imls) )
                         && imls.size() != sqls.size() )
                log.event
                    ( 1, "ACTION_FACTORY_SQL_IML_INST_DIFFERS",
                      new Object[]{sqlStr, imlStr} );
            // SQL instances drive the loop. When the IML list is shorter, the remaining actions
            // get a null IML; a size mismatch is only logged.
            for ( int i = 0; i < sqls.size(); i++ ) {
                String sql = (String)sqls.get( i );
                String iml = null;
                if ( imls != null && i < imls.size() )
                    iml = (String)imls.get( i );
                log.event( 4, "ACTION_FACTORY_DEBUG_STRUCT_ANSWER",
                               new Object[]{iml, sql, s} );
                actions.add( new StructuredSearchAction
                                 ( p, sql, iml, condition, tfidfSet, rFacets ) );
            }
        } catch (MatchException me ) {
            throw new ActionFactoryException
                ( "ANALYSIS_VI_EXPAND_ERROR",
                  new Object[]{NAME, imls}, me );
        } // end try
    } // end ()


    /**
     * Create a managed answer action for each sentence range bound to the
     * glossary variable.
     *
     * @param p  the action part with this action
     * @param vi  variable values matching the left hand side of the rule
     * @param actions  a list to insert the action into
     * @param condition  attach to the action
     */
    private void addGlossaryAction ( AnswerPart p, VariableInstantiation vi,
                                     List actions, Condition condition )
                     throws ActionFactoryException {
        final GlossaryAnswerSource s = (GlossaryAnswerSource) p.getSource();
        Log log = Execution.context().log();
        // Glossary answers need bound ranges, so without variable bindings the case is only
        // logged.
        if ( vi == null ) {
            log.event( 0, "ANALYSIS_ACTION_CONSEQUENCE_MISSING_VI",
                   new Object[]{NAME, s} );
            return;
        }
        final String var = s.getVariable();
        final Sentence sent = sentence;
        try {
            vi.forEach ( new VariableInstantiation.Procedure() {
                public void execute ( Map map ) throws MatchException {
                    // Instantiations that do not bind the glossary variable produce no action.
                    Range r = (Range) map.get( var );
                    if ( r == null )
                        return;
                    log.event( 4, "ACTION_FACTORY_DEBUG_GLOSSARY_ANSWER",
                                        new Object[]{r, s} );
                    actions.add(
                        new AddManagedAnswerAction
                            ( p, sent, r.start(), r.end(), condition ) );
                }
            } );
        } catch ( MatchException me ) {
            throw new ActionFactoryException( "ANALYSIS_MATCH_ERROR", new Object[]{NAME}, me );
        }
    } // end ()


    /**
     * Expand the parameters of the plugin with variable instantiations stored
     * in the state and construct a list of actions for the plugin context.
     *
     * @param p  the action part with this action
     * @param vi  variable values matching the left hand side of the rule
     * @param actions  a list to insert the action into
     * @param condition  attach to the action
     * @see PluginAnswerSource
     * @see ActionGenerator#generate
     */
    private void addPluginAction ( AnswerPart p, VariableInstantiation vi,
                                   List actions, Condition condition, List matchedRules )
                     throws ActionFactoryException {
        PluginAnswerSource s = (PluginAnswerSource) p.getSource();
        try {
            Map parameters = s.getParameters();
            ArrayList vis = new ArrayList();
            if (vi != null) vi.forEach(new VariableInstantiation.Procedure() {
                public void execute(Map m) {
           HashMap map = new HashMap();
           map.putAll(m);
                    vis.add(map);
                }
            });
            // With no instantiations, one empty map is used so the plugin still runs once with its
            // parameters expanded against no variables.
            if(vis.size()==0)
                vis.add(new HashMap(0));

            double score = 0;
            Set intents = new TreeSet();
            ActionRule rule = p.getRule();
            if ( rule instanceof ProcessWizardDictionaryAnswer ) {
                intents = ( (ProcessWizardDictionaryAnswer)rule).getIntents();
        for (int i = 0; i < matchedRules.size(); i++) {
       rule = (ActionRule)matchedRules.get(i);
       if (rule instanceof Intent) {
          if (intents.contains(rule.getName())) {
                          score = Math.max(score, ((Intent)rule).getScore());
          }
       }
        }
            }
      // When the rule is not a wizard answer, or none of its intents matched, the score defaults
      // to 1.0 rather than 0.
      if (score==0) {
        score = 1.0;
      }

        for(int viCount=0;viCount<vis.size();viCount++) {


          Map newParameters = new HashMap();
            Map instantiation = (Map)vis.get(viCount);
            Iterator i = parameters.keySet().iterator();
            while(i.hasNext()) {
                String key = (String) i.next();
                String value = (String) parameters.get(key);
                // Blank or null parameter values are copied through without expansion.
                if (value!=null && !value.trim().equals("")) {
                   String expand = VILParser.expand((String) parameters.get(key),
                       sentence, instantiation, p);
                   // A parameter that fails to expand ends the whole method, so no actions are
                   // added for this or any later instantiation; actions from earlier
                   // instantiations are kept.
                   if (expand==null) {
                      return;
                   }
                   newParameters.put(key, expand);
                }
                else {
                   newParameters.put(key, value);
                }
            }


          ActionGenerator gen = s.getGenerator();
            if ( gen == null ) {
                Execution.context().log().event(0, "UNKNOWN_PLUGIN", s.getName());
            } else {
                // The full vi is passed to the generator, not the single instantiation the
                // parameters were expanded against.
                Action[] acts = gen.generate(rc, p, sentence, vi, newParameters, score);
                for (int k=0; k<acts.length; k++) {
                    acts[k].setCondition(condition);
                    actions.add(acts[k]);
                }
            }
        }
        } catch(ConfigException ce) {
            throw new ActionFactoryException
                ( "ANALYSIS_CONFIG_SERVICE_ERROR", new Object[]{NAME}, ce );
        }
        catch (RenreviaException ie) {
            throw new ActionFactoryException
                ( "ACTION_FACTORY_ACTION_GENERATOR_ERROR", new Object[]{s}, ie );
        }
    } // end ()


    /**
     * Create an action to set a state preference.
     *
     * @param p  the action part with this action
     * @param vi  variable values matching the left hand side of the rule
     * @param actions  a list to insert the action into
     * @param condition  attach to the action
     */
    private void addPreferenceAction ( AnswerPart p, VariableInstantiation vi,
                                       List actions, Condition condition )
                     throws ActionFactoryException {
        PreferenceAnswerSource s = (PreferenceAnswerSource)p.getSource();
        String key = s.getPreferenceName();
        String val = s.getPreferenceValue();
    List expanded = null;
        try {
        if (vi != null) expanded = new ActionProcedure(val, sentence, p).expandVILString( vi );
        // Only the first expansion of the preference value is used; if there is none, the raw
        // value is kept.
        if (expanded != null && !expanded.isEmpty()) val = (String)expanded.get(0);
    } catch ( MatchException me ) {
            throw new ActionFactoryException("ANALYSIS_VI_EXPAND_ERROR",
                    new Object[]{NAME, expanded}, me);
        }

        SetPreferenceValueAction a =
            new SetPreferenceValueAction( p, key, val, condition );
        actions.add( a );
    } // end ()


    /**
     * Create a too-few-results condition for a rule action
     * <p>
     * @param a  rule to base the condition on
     * @return a condition or null if the action should be unconditional
     */
    private Condition getCondition ( ActionRule a ) {
        int t = a.getTooFewResultThreshold();
        // Integer.MIN_VALUE and 0 both mean there is no threshold, so the actions produced for
        // this rule carry no condition.
        if ( t == Integer.MIN_VALUE )
            return null;
        // A zero threshold is also treated as unconditional and produces no
        // TooFewResultsCondition.
        if ( t == 0 )
            return null;
        return new TooFewResultsCondition( rc, t );
    } // end ()


} // ! ActionFactory
