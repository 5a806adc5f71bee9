package com.renrevia.evaluator;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.DocumentsAnswerSource;
import com.renrevia.dictionary.rules.userdata.FacetRestriction;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.nlp.Sentence;
import com.renrevia.query.QueryService;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.ResultState;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.retrieve.index.WeightedTFIDFContributorSet;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

@SuppressWarnings("unchecked")
public class UnstructuredSearchAction extends RankingAction
        implements ILogConstants, AffectsResultsHandler {
    /**
     * Log Event IDs
     **/
    public static final String MSGID_EVALUATOR_UNSTRUCTURED            = "EVALUATOR_UNSTRUCTURED";

    
    private static final String NO_DEFAULT_MAX_ERROR = "ACTION_EVALUATOR_NO_DEFAULT_MAX_RESULTS";
    
    /**
     * If max results is not set for the IML or ranking data rule. It is looked up
     * from the IndexMetaParams. If that's not set, then use the constant.  This should
     * generate an error logging the same as making no settings at all.
     */
    private static final int _DEFAULT_MAX_RESULTS = 25;

    // answer part for this action
    private AnswerPart _part = null;

    // iml
    private String _iml = null;

    // index service
    private IndexService idx_svc = null;

    // query service
    private QueryService qry_svc = null;

    // restricted collections
    private Collection _restrictedCollections = null;

    // restricted attributes
    private Collection _restrictedAttributes = null;

    // searchable collections
    private Collection _searchableCollections = null;

    private FacetRestriction _restrictedFacets = null;

    // relative weights
    private RelativeWeights _weights = null;

    // scope weights
    private ScopeWeights _scopeWeights = null;

    // purpose associated with this action
    private String _purpose = null;

    // tf-idf contributor set associated
    private WeightedTFIDFContributorSet _tfidfSet = null;

    // combination operator
    private int _combiner = -1;

    /**
     * UnstructuredSearchAction
     * 
     * @param part AnswerPart
     * @param iml String
     * @param searchableCollections Collection
     * @param content SetContentRestrictionAction
     * @param weights SetRelativeWeightsAction
     * @param scopeWeights SetScopeWeightsAction
     * @param condition Condition
     * @throws ActionException
     */
    public UnstructuredSearchAction (AnswerPart part, String iml,
                                     Collection searchableCollections,
                                     SetContentRestrictionAction content,
                                     SetRelativeWeightsAction weights,
                                     SetScopeWeightsAction scopeWeights,
                                     Condition condition,
                                     WeightedTFIDFContributorSet tfidfSet,
                                     FacetRestriction facets,
                                     int combiner) throws ActionException {
        super(condition);
        _part = part;
        _iml = iml;
        _searchableCollections = searchableCollections;
        _restrictedFacets = facets;

        if (content != null) {
            _restrictedCollections = content._collections;
            _restrictedAttributes = content._attributes;
        }
        if (weights != null) {
            _weights = weights._weights;
        }
        if (scopeWeights != null) {
            _scopeWeights = scopeWeights._weights;
        }
        Exception failure = null;
        try { // get services...
            // Each lookup has its own try, so a failure in the first does not skip the second and
            // the constructor can report either.
            idx_svc = Execution.context().index();
        } catch (Exception ex) {
            failure = ex;}
        try {
            qry_svc = ArchExecution.context().queryService();
        } catch (Exception ex) {
            failure = ex;
        }

        // Both services must be present. The exception kept is the last one caught, so when both
        // lookups fail the query service failure is the cause reported.
        if ( qry_svc != null && idx_svc != null) {
            // Purpose, tf-idf set and combiner are assigned only after both services are known,
            // because the branch without them throws.
            _purpose = AnswerPart.getPurposeTypeName(_part.getPurpose());
            _tfidfSet = tfidfSet;
            _combiner = combiner;
        } else {
            throw new ActionException("UNABLE TO GET INDEX!", null, failure);
        }

    }

    /**
     * UnstructuredSearchAction
     * 
     * @param part AnswerPart
     * @param iml String
     * @param searchableCollections Collection
     * @param content SetContentRestrictionAction
     * @param weights SetRelativeWeightsAction
     * @param scopeWeights SetScopeWeightsAction
     * @param condition Condition
     * @throws ActionException
     */
    public UnstructuredSearchAction(AnswerPart part, String iml,
                                    Collection searchableCollections,
                                    SetContentRestrictionAction content,
                                    SetRelativeWeightsAction weights,
                                    SetScopeWeightsAction scopeWeights,
                                    Condition condition,
                                    WeightedTFIDFContributorSet tfidfSet,
                                    FacetRestriction facets) throws ActionException {
       // Without an explicit combiner, 1 is used.
       this(part, iml, searchableCollections, content, weights, scopeWeights,
             condition, tfidfSet, facets, 1);
    }

    /**
     * UnstructuredSearchAction
     * 
     * @param part AnswerPart
     * @param searchableCollections Collection
     * @param content SetContentRestrictionAction
     * @param weights SetRelativeWeightsAction
     * @param scopeWeights SetScopeWeightsAction
     * @param condition Condition
     * @throws ActionException
     */
    public UnstructuredSearchAction(AnswerPart part,
                                    Collection searchableCollections,
                                    SetContentRestrictionAction content,
                                    SetRelativeWeightsAction weights,
                                    SetScopeWeightsAction scopeWeights,
                                    Condition condition,
                                    WeightedTFIDFContributorSet tfidfSet,
                                    FacetRestriction facets) throws ActionException {
        // A null iml makes the action use ranking with no fixed query, which toString reports as
        // "Dynamic Ranking".
        this(part, null, searchableCollections, content, weights, scopeWeights, condition, tfidfSet, facets, 1);
    }

    /**
     * UnstructuredSearchAction
     * 
     * @param part AnswerPart
     * @param searchableCollections Collection
     * @param content SetContentRestrictionAction
     * @param weights SetRelativeWeightsAction
     * @param scopeWeights SetScopeWeightsAction
     * @param condition Condition
     * @throws ActionException
     */
    public UnstructuredSearchAction(AnswerPart part,
                                    Collection searchableCollections,
                                    SetContentRestrictionAction content,
                                    SetRelativeWeightsAction weights,
                                    SetScopeWeightsAction scopeWeights,
                                    Condition condition,
                                    WeightedTFIDFContributorSet tfidfSet,
                                    FacetRestriction facets,
                                    int combiner) throws ActionException {
          this(part, null, searchableCollections, content, weights, scopeWeights, condition, tfidfSet, facets, combiner);
      }
      
    /**
     * setIML
     * 
     * @param iml String
     */
    public void setIML(String iml) {
        _iml = iml;
    }

    /**
     * getIML
     * 
     * @return String
     */
    public String getIML() {
        return (_iml);
    }

    /**
     * getPurpose
     * 
     * @return String
     */
    public String getPurpose() {
        return _purpose;
    }

    /**
     * performOperation
     * 
     * @param results List
     * @param context RequestContext
     * @param sentence Sentence
     * @return boolean
     */
    public boolean performOperation(List results, RequestContext context,
                                    Sentence sentence) {
        try {
            DocumentsAnswerSource src = (DocumentsAnswerSource)_part.getSource();
            final int maxResults = getMaxResults(src);    
            // When ranking is on, search components are scored. When it is off, the fixed iml
            // query is run through the query service.
            final boolean useSearchComponents = (src.getUseRanking());
            
            // get the language
            Language language = context.getLanguage();
            // The request language comes first, and the execution context language is used only
            // when the request has none.
            if (language == null) {
                language = (Execution.context()).language();
            }

            // decide on ranking or non-ranking-based search...
            if (useSearchComponents) {
                performSearchComponents(results, context, sentence, maxResults, language);
            } else {
                performQuery(results, context, maxResults, language);
            }

        } catch (Exception e) {
            (Execution.context()).log().event(0, MSGID_EVALUATOR_UNSTRUCTURED, e);
            return false;
        }
        return true;
    }
    
    /**
     * Wrapper used to encapsulate the getting of default max results.
     * 
     * @param src not null.
     * 
     * @return not negative if settings are not found.
     */
    private int getMaxResults(final DocumentsAnswerSource src) {
        int maxResults = src.getMaxResults();
        // Default to get the max results from the system 
        if (maxResults == Integer.MIN_VALUE) {
            try {
                maxResults = (Execution.context()).index().getParams().getMaxResults();
            } catch (Exception ex) {
                // If, for whatever reason, we cannot get the index params, we'll continue on with
                // a default constant value for max results, and record an exception.
                Execution.context().log().event(0, NO_DEFAULT_MAX_ERROR, ex);
                // Reached only when the index params cannot be read. The event is logged and the
                // action goes on with 25 results rather than failing.
                maxResults = _DEFAULT_MAX_RESULTS;
            }
        }
        return maxResults;
    }
    
    /**
     * performQuery
     *
     * @param results List
     * @param context RequestContext
     * @param maxResults int
     * @param language Language
     * @throws Exception
     */
    private void performQuery(List results, RequestContext context,
                              int maxResults, Language language) throws Exception {

        // perform an index query...
        Collection collections = getCollections(context);
        // A null collection list ends the query with no results saved.
        if (collections == null) return;
        Collection attributes = getAttributes(context);
        QuestionHistory qh = context.getQuestionHistory();
        QuestionEntry qe = qh.getEntry(context.getTransactionId());
        ResultState rs = qe.getResultState();
        int maxResultsPerDoc = (Execution.context()).index().getParams().getMaxResultsPerDoc();
        DirectInput input = new DirectInput ( _iml, language,
                getFacets(context), attributes,
                maxResults, _combiner, _part.getPurpose(),
                maxResultsPerDoc );
        int searchWithinDoc = context.getSearchWithinDocument();
        // When searching within a document, the per-document cap is raised to the overall maximum,
        // so one document may supply all results.
        if (searchWithinDoc > 0) {
           input.setMaxResultsPerDoc(maxResults);
        }
        ArrayList queries = qry_svc.performQuery(input, collections);

        for (int i = 0; i < queries.size(); i++) {
            DirectQuery query = (DirectQuery) queries.get(i);
            // Null entries in the query list are skipped. Each remaining query gets the part's
            // score and rule ID before being saved.
            if (query != null) {
                query.setScore(_part.getScore());
                query.setRuleID(_part.getRule().getUuid());
                saveResults(context, query);
            }
        }
    }

    /**
     * performSearchComponents
     *
     * @param results List
     * @param context RequestContext
     * @param sentence Sentence
     * @param maxResults int
     * @param language Language
     * @throws Exception
     */
    protected void performSearchComponents (List results,
            RequestContext context,
            Sentence sentence, int maxResults,
            Language language) throws Exception {

        // get collections
        LinkedList collections = new LinkedList( getCollections(context) );
        Collection attributes = getAttributes(context);
        String facets = getFacets(context);
        RelativeWeights weights =
            (_weights == null ? getRelativeWeights(context) : _weights);
        ScopeWeights scopeWeights =
            (_scopeWeights == null ? getScopeWeights(context) : _scopeWeights);

        // get fc, and from that, facet candidates...
        FacetContainer fc = (Execution.context()).navigation().getFacetContainer();
        Map candidates = new THashMap();
        ListIterator i = collections.listIterator();
        while (i.hasNext()) {
            String collection = (String) i.next();
            MatchLite collectionCandidates =
                fc.getCandidates(collection, facets, _part.getPurpose());
            // A collection with a candidate set but no documents is dropped from the search. One
            // with no candidate set at all is kept but gets no prefilter entry.
            if (collectionCandidates != null) {
              if (collectionCandidates.getDocumentCount() > 0) {
                candidates.put(collection, collectionCandidates);
              } else i.remove();
            }
        }

        // get components...
        Collection scSet = getSearchComponents(collections, sentence, _part);
        // No search components means nothing is saved for this part.
        if (scSet == null) return;

        // get input set and query
        ScoringQuery query = null;
        ScoringInput input = null;
        
        // With attribute restrictions the facet candidates are not passed in for pre-filtering
        if ((attributes != null) && (attributes.size() != 0)) {
            input = new ScoringInput(scSet, weights, language, _tfidfSet,
                    maxResults, attributes, _combiner);
            input.setScopeWeights(scopeWeights);
        } else {
            input = new ScoringInput(scSet, weights, language, _tfidfSet,
                    maxResults, candidates, false, facets, scopeWeights, null,
                    _combiner, _part.getPurpose());
        }

        int searchWithinDoc = context.getSearchWithinDocument();
        if (searchWithinDoc > 0) {
           input.setMaxResultsPerDoc(maxResults);
        }
        query = qry_svc.performSearchComponents(input);
        // A null query leaves the result state untouched.
        if (query == null) return;

        query.setRuleID(_part.getRule().getUuid());
        saveResults(context, query);
    }

    /**
     * saveResults
     * 
     * @param context RequestContext
     * @param query ScoringQuery
     * @throws IndexException
     */
    private void saveResults(RequestContext context, ScoringQuery query)
            throws IndexException {
        QuestionHistory qh = context.getQuestionHistory();
        QuestionEntry qe = qh.getEntry(context.getTransactionId());
        ResultState rs = qe.getResultState();
        // Results are stored under this action's purpose name. The result state decides what
        // happens when a purpose already holds a list.
        UnstructuredResultList resultList = query.getResultList();
        resultList.setPurpose(getPurpose());
        resultList.setRule(_part.getRule().getUuid());
        rs.addResultList(getPurpose(), resultList);
    }

    /**
     * getCollections
     * 
     * @param context RequestContext
     * @return Collection
     *     a collection of String collection names
     */
    private Collection getCollections(RequestContext context) {
        // Precedence is: restrictions on the rule, then restrictions on the request, then all
        // searchable collections.
        Collection collections = _restrictedCollections;
        if (collections == null) {
            collections = context.getRestrictedCollections();
            if (collections == null) {
                collections = _searchableCollections;
            }
        }

        // appropriate searchable collections
        // Only retain collection values that are both restricted, and searchable.
        // NOTE : if there are no collections listed on the rule,
        // search all searchable collections!!!
        if (_searchableCollections != null && _searchableCollections.size() > 0) {
            // Narrow a copy, so the rule's own restriction list and the list returned by the
            // context stay whole.
            collections = new ArrayList(collections);
            collections.retainAll(_searchableCollections);
        }

        return (collections);
    }

    /**
     * getAttributes
     * 
     * @param context RequestContext
     * @return Collection
     */
    public Collection getAttributes(RequestContext context) {
        Collection attributes = _restrictedAttributes;
        if (attributes == null) {
            attributes = context.getRestrictedAttributes();
        }
        return (attributes);
    }
    
    /**
     * getFacets
     * Returns the facets attribute restrictions that should be subject to the query.
     * The following logic is used to access the facets:
     * The FacetRestriction Destination defines either a string, an empty string, or null.
     * If null, facets are 'blocked', and restrictions from the conversation are returned.
     * If not null, there are two possible situations.  Assume context.getFacets() is the
     * returned string in this method
     *      1. Replace is set to true : the string directly returned from the destination in the
     *         action.  Ignoring anything coming from the conversation.
     *      2. Replace is set to false : The string from the destination is integrated with the
     *         facets.
     * 
     * @param context RequestContext
     * @return String
     */
    private String getFacets(RequestContext context) throws NavigationException {
        String facets;
        if ((_restrictedFacets != null) &&
            (_restrictedFacets.getRestriction() != null)) {
                         
            // if the newly set facets is an empty string
            if (_restrictedFacets.getRestriction().equals("")) {                
                // when the user wants to replace the facets, but give an empty string, no restrictions
                if (_restrictedFacets.getReplace()) {
                    facets = null;
                } else {
                    // when the user does not want replace facets with an empty string
                    facets = context.getRestrictedFacets();
                }
            } else {
                // Merging happens only when replace is off and the context already has
                // restrictions. Otherwise the rule's string stands alone.
                if (_restrictedFacets.getReplace() == false && 
                    context.getRestrictedFacets() != null ) {
                    // integrate the new facet restrictions with those already in context.
                    facets = NavigationUtil.integrateRestrictions(_restrictedFacets.getRestriction(), context.getRestrictedFacets() );
                } else {
                    // new facet restrictions replace old facet restrictions
                   facets = _restrictedFacets.getRestriction();
                }
            }
        } else {
            // get the restrictions from already applied facets
            facets = context.getRestrictedFacets();
        }
        return facets;
    }
    
    
    /**
     * setAttributes
     * 
     * @param attributes Collection
     */
    public void setAttributes(Collection attributes) {
        _restrictedAttributes = attributes;
    }

    /**
     * logAnalyticsInfo
     */
    public void logAnalyticsInfo() {
        (Execution.context()).log().event(
            2, "EVALUATOR_PURPOSE", getPurpose());
    }

    /**
     * toString
     * 
     * @return String
     */
    public String toString() {
        String str = "UnstructuredSearchAction{";

        // With no iml, the action ranks dynamically from search components.
        str += (_iml != null ? " iml = " + _iml : "Dynamic Ranking");
        str += (_condition != null ? " condition = " + _condition: "");
        str += (_searchableCollections != null ?
                " All Searchable Collections = " + _searchableCollections : "");
        str += (_restrictedCollections != null ?
                " Restricted Collections = " + _restrictedCollections : "");
        str += (_restrictedAttributes != null ?
                " Restricted Attributes = " + _restrictedAttributes: "");
        str += (_weights != null ?
                " Relative Weights = " + _weights: "");
        return str;
    }

}
