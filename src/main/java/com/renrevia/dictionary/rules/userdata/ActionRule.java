package com.renrevia.dictionary.rules.userdata;

import com.renrevia.dictionary.DictionaryDataObject;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.impl.ProcessWizardDictionaryAnswer;
import com.renrevia.dictionary.intents.impl.TemplateDictionaryAnswer;
import com.renrevia.dictionary.rules.bizrules.BizRuleException;
import com.renrevia.dictionary.rules.bizrules.Condition;
import com.renrevia.dictionary.rules.bizrules.Parser;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.MatcherConfig;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rules class.  Used to define a rule.
 */
public class ActionRule extends DictionaryDataObject implements Serializable {
    private static final long serialVersionUID = 8100L;

    /**
     * The log event key for an error parsing an IML element of a question.
     */
    protected static String PARSE_ERROR = "DICTIONARY_PARSE_IML_FAILED";
    
    /**
     * Constant representing the type of element for this class.
     */
    public static final String TYPE = "RULE";

    // attributes
    private static final String BIZ_CONDITION_STRING = "business_condition";
    private static final String BIZ_CONDITION_PARSED = "business_condition_parsed";
    private static final String SENTENCE_CONDITION_STRING = "sentence_condition";
    private static final String NUM_MATCH_RESULTS = "num_matched_results";
    private static final String INITIAL_DATE = "initial_date";
    private static final String EXPIRE_DATE = "expire_date";
    private static final String TOO_FEW_RESULTS_INT = "too_few_results_threshold";
    private static final String TOTAL_QUANTITY_INT = "total_quantity";
    private static final String ANSWER_BOOK_LIST = "answer_book";
    private static final String ANSWER_BOOK_TEXT = "action_text";    
    private static final String ANSWER_BOOK_PURPOSE = "purpose";    
    private static final String SEARCHCOMP_LIST = "search_component_list";
    private static final String SUPPRESSEDID_SET = "suppressed_ids";
    private static final String STOPHERE_BOOL = "stop_here";
    private static final String RECENCY_DOUBLE = "recency";
    private static final String RELEVANCY_DOUBLE = "relevance";
    private static final String PROXIMITY_DOUBLE = "proximity";
    private static final String SEARCH_DOUBLE = "search_components";
    private static final String DOCUMENT_DOUBLE = "document_weight";
    private static final String SECTION_DOUBLE = "section_weight";
    private static final String SENTENCE_DOUBLE = "sentence_weight";
    static private final String CONTENT_RESTRICTION = "content_restriction";
    static private final String FACET_RESTRICTION = "facet_restriction";
    static private final String FACET_REPLACE = "facet_replace";
    
    // answer actions
    /**
     * key for answer parts
     */
    public static final String ANSWER_ACTIONS = "ANSWERPARTS";
    /**
     * Action type for search components.
     */
    public static final String SEARCHCOMPONENTS = "SEARCHCOMPONENTS";
    /**
     * Action type for content restriction results.
     */
    public static final String RESTRICT_CONTENT = "CONTENT_RESTRICTION";
    /**
     * Answer Action Type "Restrict to Facet"
     */
    public static final String RESTRICT_FACETS = "FACET_RESTRICTION";
    /**
     * Answer Action Type "Boost Relative Rank"
     */
    public static final String RELATIVE_WEIGHTS = "RELATIVE_WEIGHTS";
    /**
     * Answer Action Type "Scope Weights"
     */
    public static final String SCOPE_WEIGHTS = "SCOPE_WEIGHTS";
    /**
     * Answer Action Type "Suppress Rules"
     */
    public static final String SUPPRESS_RULES = "SUPPRESS_RULES";
    public static final String BLANK = "BLANK_ACTION";
    /**
     * The full list of action type keys. The set built for ATTR_ACTIONS may also contain source
     * types and the FACET_RESTRICTION attribute key.
     */
    public static final String[] ACTION_TYPES = { ANSWER_ACTIONS,
                                                  RESTRICT_CONTENT, RESTRICT_FACETS, SEARCHCOMPONENTS,
                                                  RELATIVE_WEIGHTS, SCOPE_WEIGHTS, SUPPRESS_RULES, BLANK };


    private List _searchComponents = null;

    private List _answerBookEntries = null;

    private int _numMatchResults = -1;

    private Language _language = null;
    
    protected IMLExpression _parsedIML = null;

    /**
     * Basic constructor
     * @param type the type of rule this is
     */
    public ActionRule(String type) {
        // Name and the third base argument start as null. The type selects the element type, and
        // it is RULE by default.
        super(null, type, null);
    }
    
    // default constructor, creates a rule of type RULE
    public ActionRule() {
        this(TYPE);
    }
    
    /**
     * The copy is always a plain ActionRule, even when called on a subclass.
     */
    public UserDataObject copy() throws UserDataException {
        ActionRule rd = new ActionRule();
        copy(rd);
        return rd;
    }
    
    public void copy(ActionRule rd) {
        super.copy(rd);
        // This copy shares the field references, so both rules see the same search component and
        // answer part lists and the same parsed IML.
        rd._searchComponents = this._searchComponents;
        rd._answerBookEntries = this._answerBookEntries;
        rd._numMatchResults = this._numMatchResults;
        rd._parsedIML = this._parsedIML;
    }

    //
    // -- REFLECTION SUPPORT
    //

    public static final UserDataAttribute ATTR_BIZ_CONDITION =
            new UserDataAttribute(BIZ_CONDITION_STRING, "Business Condition", AttributeType.STRING);

    public static final UserDataAttribute ATTR_IML =
            new UserDataAttribute(SENTENCE_CONDITION_STRING, "Sentence Condition", AttributeType.STRING);

    public static final UserDataAttribute ATTR_START_DATE =
            new UserDataAttribute(INITIAL_DATE, "Start Date", AttributeType.DATE);

    public static final UserDataAttribute ATTR_END_DATE =
            new UserDataAttribute(EXPIRE_DATE, "End Date", AttributeType.DATE);

    public static final UserDataAttribute ATTR_SEARCH_COMPONENTS =
            new UserDataAttribute(SEARCHCOMP_LIST, "Search Components", AttributeType.STRING_COLLECTION);

    public static final UserDataAttribute ATTR_FACET_RESTRICTION =
            new UserDataAttribute(FACET_RESTRICTION, "Facet Restriction", AttributeType.STRING);

    public static final UserDataAttribute ATTR_ACTIONS =
            new UserDataAttribute(ANSWER_BOOK_LIST, "Answers", AttributeType.STRING_COLLECTION);

    public static final UserDataAttribute ATTR_ACTION_TEXT =
            new UserDataAttribute(ANSWER_BOOK_TEXT, "Answer Text", AttributeType.STRING_COLLECTION);

    public static final UserDataAttribute ATTR_ACTION_PURPOSE=
            new UserDataAttribute(ANSWER_BOOK_PURPOSE, "PURPOSE", AttributeType.INTEGER_COLLECTION);

    public static final UserDataAttribute ATTRIBUTES[] = {
            ATTR_BIZ_CONDITION,
            ATTR_IML,
            ATTR_START_DATE,
            ATTR_END_DATE,
            ATTR_SEARCH_COMPONENTS,
            ATTR_FACET_RESTRICTION,
            ATTR_ACTIONS,
            ATTR_ACTION_TEXT,
            ATTR_ACTION_PURPOSE
    };

    public Set getAvailableAttributes() {
        // Copies the base class set before adding, so the inherited set is not changed.
        Set attrs = new THashSet(super.getAvailableAttributes());
        for ( int i = 0; i < ATTRIBUTES.length; i++ )
            attrs.add( ATTRIBUTES[i] );
        return attrs;
    }

    private boolean hasSome(Collection c) {
        return c != null && c.size() > 0;
    }

    public Object getAttributeValue(UserDataAttribute attribute) throws UserDataException {
        if ( attribute == ATTR_BIZ_CONDITION )
            try {
                return getBusinessCondition();
            } catch( BizRuleException e ) {
                throw new UserDataException(e);
            }
        if ( attribute == ATTR_IML )
            return getSentenceCondition();
        if ( attribute == ATTR_START_DATE )
            return getInitDate();
        if ( attribute == ATTR_END_DATE )
            return getExpireDate();
        if ( attribute == ATTR_FACET_RESTRICTION ) {
            FacetRestriction facetRestriction = getFacetRestriction();
            return facetRestriction == null ? null : facetRestriction.getRestriction();
        }
        if ( attribute == ATTR_SEARCH_COMPONENTS ) {
        	List scs = getSearchComponents();
        	if ( scs == null )
        		return null;
        	
        	// Entries from all components go into one flat list, so duplicates are kept. The
        	// action-text branch puts them into a set instead.
        	List entries = new ArrayList();
        	for ( int i = 0; i < scs.size(); i++ )
        		entries.addAll( ( (SearchComponent)scs.get( i ) ).getEntries() );
        	return entries;
        }
        if ( attribute == ATTR_ACTIONS ) {
            Set types = new THashSet();
            if ( hasSome(getSearchComponents()) )
                types.add( SEARCHCOMPONENTS );
            // Adds the attribute key string FACET_RESTRICTION, "facet_restriction", and not the
            // action type RESTRICT_FACETS.
            if ( getFacetRestriction() != null )
                types.add( FACET_RESTRICTION );
            try {
                if ( hasSome(getSuppressedIDs()) )
                    types.add( SUPPRESS_RULES );
            } catch( DictionaryException e ) {
                throw new UserDataException(e);
            }
            // Double.MIN_VALUE is the getter's "unset" marker, so a weight explicitly set to that
            // value also counts as absent.
            if ( getRecencyWeight() != Double.MIN_VALUE || getRelevancyWeight() != Double.MIN_VALUE
                    || getProximityWeight() != Double.MIN_VALUE || getSearchCompWeight() != Double.MIN_VALUE )
                types.add( RELATIVE_WEIGHTS );
            if ( getScopeWeights() != null )
                types.add( SCOPE_WEIGHTS );
            // Answer parts with no source add no type, so the result can be an empty set.
            List entries = getSimpleAnswerBookEntries();
            if ( entries != null ) {
                for ( int i = 0; i < entries.size(); i++ ) {
                    AnswerSource source = ((AnswerPart)entries.get( i )).getSource();
                    if ( source != null )
                        types.add( source.getType() );
                }
            }
            return types;
        }
        if ( attribute == ATTR_ACTION_TEXT ) {
            Set text = new THashSet();
            
            List scs = getSearchComponents();
            if ( scs != null ) {
                int scCount = scs.size();
                for ( int i = 0; i < scCount; i++ ) {
                    SearchComponent sc = (SearchComponent)scs.get( i );
                    List entries = sc.getEntries();
                    if ( entries != null)
                        text.addAll( entries );
                }
            }
            
            List entries = getSimpleAnswerBookEntries();
            if ( entries != null ) {
                int entryCount = entries.size();
                for ( int i = 0; i < entryCount; i++ ) {
                    AnswerSource entry = ((AnswerPart)entries.get( i )).getSource();
                    if ( entry != null ) {
                        Set textStrings = entry.getTextStrings();
                        if ( textStrings != null )
                            text.addAll( textStrings );
                    }
                }
            }
            return text;
        }
        if ( attribute == ATTR_ACTION_PURPOSE ) {
            List entries = getSimpleAnswerBookEntries();
            // A fresh empty set is returned, not null, when there are no entries.
            if ( entries == null )
                return new THashSet( );
            Set purposes = new THashSet();
            for ( int i = 0; i < entries.size(); i++ )
                purposes.add( new Integer(((AnswerPart)entries.get( i )).getPurpose()) );
            return purposes;
        }
        
        return super.getAttributeValue( attribute );
    }
    
    //
    // -- END REFLECTION SUPPORT
    //
    
        /**
         * Set the language for this rule
         * @param language the language for this rule
         */
        public void setLanguage(Language language) {
            _language = language;
        }
        
        /**
         * @return the language for this rule
         */
        public Language getLanguage() {
            return _language;
        }
        
    /**
     * Set the scope weights for this rule.
     * @param weights the scope weights
     * @see com.renrevia.retrieve.index.ScopeWeights
     */
    public void setScopeWeights(ScopeWeights weights) {
        if (weights==null) {
            unsetValue(DOCUMENT_DOUBLE);
            unsetValue(SECTION_DOUBLE);
            unsetValue(SENTENCE_DOUBLE);
        } else {
            setDoubleValue(DOCUMENT_DOUBLE, weights.documentWeight);
            setDoubleValue(SECTION_DOUBLE, weights.sectionWeight);
            setDoubleValue(SENTENCE_DOUBLE, weights.sentenceWeight);
        }
    }
    
    /**
     * @return the ScopeWeights, if present, otherwise null.
     */
    public ScopeWeights getScopeWeights() {
        // Only the document weight is checked. If the other two keys are unset, their values come
        // back as the marker value cast to float.
        if (getDoubleValue(DOCUMENT_DOUBLE)==Double.MIN_VALUE) {
            return null;
        } else {
            // ScopeWeights takes its arguments in sentence, section, document order, the reverse
            // of the order setScopeWeights writes them.
            return new ScopeWeights(
                    (float) getDoubleValue(SENTENCE_DOUBLE),
                    (float) getDoubleValue(SECTION_DOUBLE),
                    (float) getDoubleValue(DOCUMENT_DOUBLE));
        }
    }

    /**
     * Set the sentence condition for the rules.
     * A Rule can have IML associated to it that is a vil Question.
     * An empty or null value removes the condition.
     * @param sentenceCondition A Question VIL Entry string.
     */
    public void setSentenceCondition(String sentenceCondition) {
        if (sentenceCondition!=null && sentenceCondition.length() > 0)
            setValue(SENTENCE_CONDITION_STRING, sentenceCondition);
        else
            unsetValue(SENTENCE_CONDITION_STRING);
        // Clears the cached parse so getParsedSentenceCondition parses the new text again.
        _parsedIML = null;
    }
    
    /**
     * Set the number of matched results
     * @param numMatchedResults number of matched results
     */
    public void setNumMatchedResults(int numMatchedResults) {
        // Clears the cached count so the next getNumMatchedResults reads the stored value again.
        // Zero is stored as "unset", and both read as the default.
        _numMatchResults = -1;
        if (numMatchedResults==0) {
            unsetValue(NUM_MATCH_RESULTS);
        } else {
            setIntValue(NUM_MATCH_RESULTS, numMatchedResults);
        }
    }
    
    /**
     * Set the business value condition for the property
     * @param businessCondition business value condition
     */
    public void setBusinessCondition(String businessCondition) {
        if (businessCondition!=null && businessCondition.length() > 0)
            setValue(BIZ_CONDITION_STRING, businessCondition);
        else
            unsetValue(BIZ_CONDITION_STRING);
        freeBusinessCondition();
    }
    
    /**
     * Set the initial date for the rule
     * @param date initial date
     */
    public void setInitDate(Date date) {
        setValue(INITIAL_DATE, date);
    }
    
    /**
     * Set the expire date for the rule
     * @param date expire date
     */
    public void setExpireDate(Date date) {
        setValue(EXPIRE_DATE, date);
    }
    
    /**
     * Set the total quantity for the rule
     * @param totalQuantity the total quantity of questions for the rule
     */
    public void setTotalQuantity(int totalQuantity) {
        setIntValue(TOTAL_QUANTITY_INT, totalQuantity);
    }
    
    /**
     * Set the too few results threshold for the rule
     * @param threshold the too few results threshold for the rule
     */
    public void setTooFewResultThreshold(int threshold) {
        setIntValue(TOO_FEW_RESULTS_INT, threshold);
    }
    
    /**
     * Set list of content restriction objects for the rule
     * @param contentRestriction List of content restriction objects
     */
    public void setContentRestriction(List contentRestriction) {
        // An empty list is stored as "unset", so getContentRestriction returns null and not an
        // empty list.
        if (contentRestriction!=null && contentRestriction.size() > 0)
            setValue(CONTENT_RESTRICTION, contentRestriction);
        else
            unsetValue(CONTENT_RESTRICTION);
    }
    
    /**
     * Set the facet restriction for the rule
     * @param restr facet restriction
     */
    public void setFacetRestriction(FacetRestriction restr) {
        if (restr!=null) {
            // The restriction string and the replace flag are stored under separate keys.
            // getFacetRestriction treats a missing replace flag as false.
            setValue(FACET_RESTRICTION, restr.getRestriction());
            setValue(FACET_REPLACE, restr.getReplace());
        } else {
            unsetValue(FACET_RESTRICTION);
            unsetValue(FACET_REPLACE);
        }
    }
    
    /**
     * Set the suppressed IDs of the rule
     * @param suppressedIDs suppressed IDs
     */
    public void setSuppressedIDs(Set suppressedIDs) {
        if (suppressedIDs!=null && suppressedIDs.size() > 0)
            setValue(SUPPRESSEDID_SET, suppressedIDs);
        else
            unsetValue(SUPPRESSEDID_SET);
    }
    
    /**
     * Set the stop here flag for the rule
     * @param stopHere stop here flag
     */
    public void setStopHere(boolean stopHere) {
        setBooleanValue(STOPHERE_BOOL, stopHere);
    }
    
    /**
     * Set the recency weight for the rule
     * @param weight recency weight
     */
    public void setRecencyWeight(double weight) {
        setDoubleValue(RECENCY_DOUBLE, weight);
    }
    
    /**
     * Set the relevancy weight for the rule
     * @param weight relevancy weight
     */
    public void setRelevancyWeight(double weight) {
        setDoubleValue(RELEVANCY_DOUBLE, weight);
    }
    
    /**
     * Set the proximity weight for the rule
     * @param weight proximity weight
     */
    public void setProximityWeight(double weight) {
        setDoubleValue(PROXIMITY_DOUBLE, weight);
    }

    /**
     * Set the search component weight for the rule
     * @param weight search component weight
     */
    public void setSearchCompWeight(double weight) {
        setDoubleValue(SEARCH_DOUBLE, weight);
    }
    
    /**
     * @return The Sentence Condition (IML question text) for this rule.
     */
    public String getSentenceCondition() {
        return getStringValue(SENTENCE_CONDITION_STRING);
    }
    
    /**
     * Get the proximity weight for the rule
     * @return the proximity weight for the rule
     */
    public double getProximityWeight() {
        return getDoubleValue(PROXIMITY_DOUBLE);
    }
            
    /**
     * @return the number of matched results from the action rule, or 0 if not set.
     */
    public int getNumMatchedResultsWithDefault() {
        int i = getIntValue(NUM_MATCH_RESULTS);
        
        //if not set, then set to 0
        if (i == Integer.MIN_VALUE ) {
            i = 0;
        }
        
        return i;
    }
    
    /**
     * @return the number of matched results returned by this rule.
     */
    public int getNumMatchedResults() {
        // -1 marks the cache as empty. A stored value of -1 is never cached, so it is read again
        // on every call.
        if (_numMatchResults==-1) {
            _numMatchResults = getIntValue(NUM_MATCH_RESULTS);
            // Unset (Integer.MIN_VALUE) and 0 both fall back to the matcher default. For example,
            // a stored 0 returns MatcherConfig.getDefaultNumberOfResults(), while
            // getNumMatchedResultsWithDefault returns 0.
            if (_numMatchResults == Integer.MIN_VALUE || _numMatchResults==0) {
                _numMatchResults = MatcherConfig.getDefaultNumberOfResults();
            }
        }
        return _numMatchResults;
    }
    
    /**
     * Return the business condition
     * @return the business condition
     */
    public String getBusinessCondition() throws BizRuleException{
        return getStringValue(BIZ_CONDITION_STRING);
    }
    
    /**
     * Get the start date for this rule.
     * @return the start date for this rule.
     */
    public Date getInitDate() {
        return (Date) getValue(INITIAL_DATE);
    }
    
    /**
     * Get the expiration date for this rule.
     * @return the expiration date for this rule.
     */
    public Date getExpireDate() {
        return (Date) getValue(EXPIRE_DATE);
    }
    
    /**
     * Get the total quantity for this rule
     * @return the total quantity for this rule
     */
    public int getTotalQuantity() {
        return getIntValue(TOTAL_QUANTITY_INT);
    }
    
    /**
     * Get the too few results threshold value for this rule
     * @return the too few results threshold value for this rule
     */
    public int getTooFewResultThreshold() {
        return getIntValue(TOO_FEW_RESULTS_INT);
    }   
    
    /**
     * Get the content restriction object for this rule
     * @return the content restriction object
     */
    public List getContentRestriction() {
        return (List) getValue(CONTENT_RESTRICTION);
    }
    
    /**
     * Get the facet restriction for this rule
     * @return the facet restriction for this rule
     */
    public FacetRestriction getFacetRestriction() {
        Boolean replace = (Boolean)getValue(FACET_REPLACE);
        String restriction = (String)getValue(FACET_RESTRICTION);
        // A replace flag without a restriction string still means there is no restriction.
        if (restriction==null)
            return null;
        return new FacetRestriction(restriction, replace==null ? false : replace.booleanValue());
    }
    
    /**
     * Get the content collection restriction object for this rule
     * @return the content restriction object
     */
    public Set getCollectionRestriction() {
        if(getContentRestriction() == null){
            return null;
        }
        // The content restriction list is read by position: collections at 0, attributes at 1, the
        // AND flag at 2. A list shorter than that throws IndexOutOfBoundsException.
        return (Set) getContentRestriction().get(0);
    }
    
    /**
     * Get the content attribute restriction for this rule
     * @return the content attribute restriction object
     */
    public Set getAttributeRestriction() {
        if(getContentRestriction() == null){
            return null;
        }        
        return (Set) getContentRestriction().get(1);
    }
    
    /**
     * Get the attribute relationship restriction for this rule (AND or OR)
     * @return the attribute relationship restriction for this rule (AND or OR)
     */
    public boolean getAttributeAndRelationship() {
        if(getContentRestriction() == null){
            return false;
        }                
        return ((Boolean) getContentRestriction().get(2)).booleanValue();
    }    
    
    /**
     * Get the set of IDs suppressed by this rule
     * @return the set of IDs suppressed by this rule
     */
    public Set getSuppressedIDs() throws DictionaryException {
        return (Set) getValue(SUPPRESSEDID_SET);
    }
    
    /**
     * Get the stop here flag for this rule
     * @return the stop here flag for this rule
     */
    public boolean getStopHere() {
        return getBooleanValue(STOPHERE_BOOL);
    }
    
    /**
     * Get the recency weight for this rule
     * @return the recency weight for this rule
     */
    public double getRecencyWeight() {
        return getDoubleValue(RECENCY_DOUBLE);
    }
    
    /**
     * Get the relevancy weight for this rule
     * @return the relevancy weight for this rule
     */
    public double getRelevancyWeight() {
        return getDoubleValue(RELEVANCY_DOUBLE);
    }
    
    /**
     * Get the search component weight for this rule
     * @return the search component weight for this rule
     */
    public double getSearchCompWeight() {
        return getDoubleValue(SEARCH_DOUBLE);
    }
    
    /**
     * Sets the list of <code>SearchComponent</code> objects
     * @param scs the list of <code>SearchComponent</code> objects
     * @see #getSearchComponents
     */
    public void setSearchComponents(List scs){
        _searchComponents = scs;
    }

    /**
     * @return the list of <code>SearchComponent</code> objects,
     *         stored in the <code>DictionaryDataObject</code>
     */
    public List getSearchComponents(){
        return _searchComponents;
    }
    
    
    /**
     * Sets the list of <code>AnswerPart</code> objects
     * @param answerBookEntries the list of <code>AnswerPart</code> objects
     * @see #getAnswerBookEntries
     */
    public void setAnswerBookEntries(List answerBookEntries) {
        _answerBookEntries = answerBookEntries;
        if ( answerBookEntries != null ) {
            try {
                // Each answer part gets a copy of this rule made at this moment, holding the lists
                // just assigned. Settings changed on this rule afterwards do not reach the copy
                // that the parts already hold.
                ActionRule ruleCopy = (ActionRule) copy();
                for ( int i = 0; i < answerBookEntries.size(); i++ ) {
                    AnswerPart answerPart = (AnswerPart)answerBookEntries.get( i );
                    answerPart.setRule( ruleCopy );
                }
            } catch ( UserDataException ex ) {}
        }
    }

    /**
     * @return the list of <code>AnswerPart</code> objects,
     *         stored in the <code>DictionaryDataObject</code>.
     */
    public List getSimpleAnswerBookEntries(){
        return getAnswerBookEntries();
    }
        
    /**
     * @return the list of <code>AnswerPart</code> objects,
     *         stored in the <code>DictionaryDataObject</code>
     */
    public List getAnswerBookEntries(){
        return _answerBookEntries;
    }
    
    /**
     * Add a new AnswerPart to the rule.
     * @param newpart the answer part to add
     */
    public void addAnswerBookEntry(AnswerPart newpart) {
        // When no entries were ever set, a new list is created here. Unlike setAnswerBookEntries,
        // the part is linked to this rule itself and not to a copy.
        if (_answerBookEntries == null)
            _answerBookEntries = new ArrayList();
        _answerBookEntries.add(newpart);
        newpart.setRule( this );
    }
    
    
    private void internalSetAnswerBookEntries(List answerBookEntries){
        if(answerBookEntries != null && answerBookEntries.size() > 0)
            setValue(ANSWER_BOOK_LIST, answerBookEntries);
        else
            unsetValue(ANSWER_BOOK_LIST);
    }
    
    private List internalGetAnswerBookEntries(){
        return (List) getValue(ANSWER_BOOK_LIST);
    }     
    
    private void internalSetSearchComponents(List scs){
        if (scs != null && scs.size() > 0)
            setValue(SEARCHCOMP_LIST, scs);
        else
            unsetValue(SEARCHCOMP_LIST);
    }
    
    private List internalGetSearchComponents(){
        return (List) getValue(SEARCHCOMP_LIST);
    }

    /** Return the parsed sentence condition for this rule.
     * May return null if no sentence condition
     * @return the parsed sentence condition
     * @see ActionRule#getSentenceCondition
     */
    public IMLExpression getParsedSentenceCondition( ) 
    {
    	// A null result is not cached, so an empty condition is checked again on each call. Once a
    	// parse fails, the "()" fallback is cached until the sentence condition is reset.
    	if (_parsedIML==null) {
	        String str = getSentenceCondition();
	        if(str == null || str.equals("")){
	        	return null;
	        }
	        
	        try {
                _parsedIML = IMLExpression.fromString(str, _language);
                // VIL references are expanded once here, so the cached expression is already
                // expanded.
                _parsedIML = _parsedIML.expandVIL();
            } catch (RenreviaException e) {
                // log that the stored query is bad and default to ()
                try {
					// A failure to parse "()" is swallowed, which leaves _parsedIML holding
					// whatever the first failed step assigned, or null.
					_parsedIML = IMLExpression.fromString("()");
				} catch (IMLParseException e1) {
				}
				Execution.context().log().event(0, PARSE_ERROR, getUuid(), e);
            }
    	}
    	return _parsedIML;
    }

    
    /**
     * Get the parsed business condition object for this rule
     * @return the parsed business conditon
     * @throws BizRuleException
     */
    public Condition getParsedBusinessCondition() throws BizRuleException{
    	// parsed lazily; cached unless the condition depends on the current time
    	Condition cond = (Condition) getValue(BIZ_CONDITION_PARSED);
    	// A parse that reads "time:now" is never cached, so every call parses it again and the
    	// result follows the current time. Other parses are cached in the values map until
    	// freeBusinessCondition removes them.
    	if (cond==null) {
	        String str = getBusinessCondition();
	        if (str==null || str.length()==0) {
				cond=null;
			} else {
				cond = Parser.parse(str);
				// This is a plain substring test, so "time:now" anywhere in the text turns off
				// caching, including inside a literal.
				if (!str.contains("time:now"))
					setValue(BIZ_CONDITION_PARSED, cond);
			}
    	}
    	return cond;
    }
    
    /**
     * Drops the cached parsed business condition
     */
    public void freeBusinessCondition() {
        unsetValue(BIZ_CONDITION_PARSED);
    }
    
    
    /**
     * Checks the validity of the rule.  
     * @return <ul><li><code> 1 </code> - past expire date.
     * <li><code> 0 </code> - is valid.
     * <li><code> -1 </code> - before initial date.
     * </ul>
     * 
     */
    public int getValidity() {
        // Both bounds are exclusive. A rule is valid at exactly its initial or expire instant, and
        // a missing date leaves that side open.
        Date currentDate = new Date();
        Date initDate = getInitDate();
        if(initDate != null){
            // If the currentDate is before the initDate then the rule is 
            // not valid
            if(currentDate.before(initDate)){
                return -1;
            }
        }
        Date expireDate = getExpireDate();
        if(expireDate != null){
            // If the currentDate is after the expireDate then the rule is 
            // not valid
            if(currentDate.after(expireDate)){
                return 1;
            }
        }
        return 0;
    }
    
    /* (non-Javadoc)
     * @see com.renrevia.dictionary.DictionaryDataObject#createLocalObjects(com.renrevia.userdata.UserDataStore)
     */
    protected void createLocalObjects(UserDataStore data) throws UserDataException {
		// The base class fills the values map first, and the builders below read it. Calling them
		// before super would rebuild from stale data.
		super.createLocalObjects(data);
		// at this point, we need to nullify the in memory objects.  Just in case
		// this object has already been retrieved, and copied into another object
		// without being modified
		_searchComponents = null;
		_answerBookEntries = null;
		_numMatchResults = -1;
		_parsedIML = null;

		// after super createLocalObjects has been called, translate the stored
		// lists in the values map to local objects.
		buildSearchComponentsFromValuesMap();
		// This calls setAnswerBookEntries, which copies this rule for each part, so the search
		// components must already be rebuilt for the copies to hold them.
		buildAnswerBookEntriesFromValuesMap();
	}

    /* (non-Javadoc)
     * @see com.renrevia.dictionary.DictionaryDataObject#saveLocalObjects(com.renrevia.userdata.UserDataStore)
     */
	protected void saveLocalObjects(UserDataStore data) {
		// move relevant local objects to the values map so they are stored
		super.saveLocalObjects(data);
		// An empty or null component list removes the stored key, so nothing stale from an earlier
		// save stays in the map.
		putSearchComponentsIntoValuesMap();
		// TemplateDictionaryAnswer and ProcessWizardDictionaryAnswer don't store the answer book entries here
		if(!(this instanceof TemplateDictionaryAnswer) && !(this instanceof ProcessWizardDictionaryAnswer)){
			putAnswerBookEntriesIntoValuesMap();
		}
		
	}

    /**
     * helper method, creates a List of <code>SearchComponent</code>
     * objects from the ValuesMap.
     *
     * takes the search component maps from the ValuesMap, creates
     * <code>SearchComponent</code> objects and puts them in the
     * <code>_searchComponents</code> List.
     */
    private void buildSearchComponentsFromValuesMap(){
        List scs = internalGetSearchComponents();
        if(scs != null && scs.size() > 0){
        	List scObjects = new ArrayList(scs.size());
            for(Iterator it = scs.iterator(); it.hasNext(); ){
            	Map scMap = (Map)it.next();
                SearchComponent scObj = SearchComponent.createSearchComponentFromMap(scMap);
                // Each rebuilt component records this rule's uuid.
                scObj.setRuleID(this.getUuid());
                scObjects.add(scObj);
            }
            this.setSearchComponents(scObjects);
        }
    }
    
    /**
     * helper method, creates a List of search component maps
     * from the _searchComponents List and stores it in the Values Map.
     */
    private void putSearchComponentsIntoValuesMap(){
        List scs = getSearchComponents();
        List scMaps = null;
        if(scs != null && scs.size() > 0){
            scMaps = new ArrayList(scs.size());
            for(Iterator it = scs.iterator(); it.hasNext(); ){
                SearchComponent sc = (SearchComponent)it.next();
                Map scMap = SearchComponent.createMapFromSearchComponent(sc);
                scMaps.add(scMap);
            }
        }
         // Passing null unsets the key, so a list that was cleared in memory is also cleared from
         // storage.
         internalSetSearchComponents(scMaps);
    }
    
    /**
     * helper method, creates a List of <code>AnswerPart</code>
     * objects from the ValuesMap.
     * 
     */
    private void buildAnswerBookEntriesFromValuesMap(){
        List abes = internalGetAnswerBookEntries();
        if(abes != null && abes.size() > 0){            
            List abeObjects = new ArrayList(abes.size());            
            for(Iterator it = abes.iterator(); it.hasNext(); ){
            	Map abeMap = (Map)it.next();
                AnswerPart abeObj = AnswerPart.createFromMap(abeMap);
                abeObjects.add(abeObj);
            }
            this.setAnswerBookEntries(abeObjects);
        }        
    }
    
    /**
     * helper method, puts a List of <code>AnswerPart</code> maps
     * from the _answerBookEntries List into the Values Map.
     */
    private void putAnswerBookEntriesIntoValuesMap(){
        List abes = getAnswerBookEntries();
        List abeMaps = null;
        if(abes != null && abes.size() > 0){
            abeMaps = new ArrayList(abes.size());
            for(Iterator it = abes.iterator(); it.hasNext(); ){
                AnswerPart abe = (AnswerPart)it.next();
                Map abeMap = AnswerPart.createMap(abe);
                abeMaps.add(abeMap);
            }
        }
        // Passing null unsets the key, so a list that was cleared in memory is also cleared from
        // storage.
        internalSetAnswerBookEntries(abeMaps);        
    }
	
	public String toString() {
		return getName();
	}
}
