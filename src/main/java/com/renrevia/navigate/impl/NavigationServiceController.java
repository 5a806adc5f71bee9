/*
 * Builds a NavigationServiceImpl from a configuration map. Integer settings fall back to static
 * defaults (focus depth 2, 50 children, history 15) when their key is absent. Boolean flags
 * default to false, except forceLoadRef, which defaults to true. The taxonomy searcher map and the
 * flags for zero-count restrictions and labels are bundled into NavigationParameters. The maximum
 * results per document comes from the index parameters, not from the map.
 */
package com.renrevia.navigate.impl;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.NavigationParameters;
import com.renrevia.retrieve.index.IndexException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller for the NavigationServiceImpl.
 */
public class NavigationServiceController implements Controller {
    private static final String id = "$Id: NavigationServiceController.java 61317 2014-05-29 10:52:23Z dev.two@vendor.example $";
    
    private static final String COLLECTION_KEY = "collection";
    private static final String DIRECTORY_KEY  = "directory";
    private static final String FOCUS_DEPTH_KEY = "focusDepth";
    private static final String MAX_CHILDREN_KEY = "maxChildren";
    private static final String CLASSIFY_RESULTS_KEY = "classifyResults";
    private static final String FACETS_ID_KEY   = "defaultFacetCollectionId";
    private static final String NO_COUNT_KEY    = "noCount";
    private static final String MAX_HISTORY_KEY = "maxHistory";
    private static final String TAX_SEARCH_KEY  = "taxonomySearcher";
    private static final String CLASSIFIER_KEY  = "classifier";
    private static final String SHOW_ZERO_COUNT_FACET_RESTRICTIONS  = "showZeroCountFacetRestrictions";
    private static final String FORCE_LOAD_REF  = "forceLoadRef";
    private static final String FACET_LABEL_KEY  = "FacetLabelUseDefaultLocalLabelNotRefKey";
    private static final String FACET_PATH_KEY  = "FacetPathUseLabelNotRefKey";
    private static final String FACET_ENSURE_BACKWARD_COMPATABILITY_KEY = "FacetDotCompatibleWith812";
    private static final String FACET_SORT_CATEGORY_BY_LANG_LABEL_KEY = "sortCategoryFacetsByLanguageLabel";
    /** Default depth to expand the Facets taxonomy */
    private static int DEFAULT_FOCUS_DEPTH = 2;
    
    /** Default number of categories in any level of the taxonomy */
    private static int DEFAULT_MAX_CHILDREN = 50;
    /** Default history size. */
    private static int DEFAULT_MAX_HISTORY = 15;
    
    public NavigationServiceController() {}

    @Override
    public Object get(Object object) throws ConfigControllerException {
        // The argument must be a Map; each cast below throws ClassCastException if its value has
        // another type.
        Map all = (Map)object;
        
        // A key that is present with a null value is not treated as absent by getInteger and fails
        // when unboxed.
        int focusDepth = this.getInteger(all, FOCUS_DEPTH_KEY, DEFAULT_FOCUS_DEPTH);
        int maxChildren = this.getInteger(all, MAX_CHILDREN_KEY, DEFAULT_MAX_CHILDREN);
        int maxHistory = this.getInteger(all, MAX_HISTORY_KEY, DEFAULT_MAX_HISTORY);
        // A missing or null classifyResults value means false.
        boolean classifyResults = this.getBoolean(all, CLASSIFY_RESULTS_KEY);
        int maxResultsDocument = this.getMaxResultsPerDocument();
        // The noCount list becomes a set, so duplicate entries collapse; an absent key gives an
        // empty set.
        Set noCount = this.getSet(all, NO_COUNT_KEY);
        
        Boolean forcedLoadRef = (Boolean)all.get(FORCE_LOAD_REF);
        // Unlike the other flags, a missing or null forceLoadRef means true.
        boolean forceLoadRef = forcedLoadRef == null ? true : forcedLoadRef.booleanValue();

        /*
         * display FacetLabelUseDefaultLocalLabelNotRefKey in case facet's use localized label, rather than the ref_key
         */
        Boolean label = (Boolean)all.get(FACET_LABEL_KEY);
        // This flag and the next three follow the same rule: a missing or null value means false.
        boolean facetLabelUseDefaultLocalLabelNotRefKey = ((label == null) ? false : label.booleanValue());
        
        /*
         * display FacetPathUseLabelNotRefKey in case facet's use localized label, rather than the ref_key
         */
        Boolean path = (Boolean)all.get(FACET_PATH_KEY);
        boolean facetPathUseLabelNotRefKey = ((path == null) ? false : path.booleanValue());
        
        /*
         * Ensure facet label value compatibility with 8.1.2.
         */
        Boolean facetBackwardCompatible = (Boolean)all.get(FACET_ENSURE_BACKWARD_COMPATABILITY_KEY);
        boolean ensureFacetLabelBackwardCompatability = ((facetBackwardCompatible == null) ? false : facetBackwardCompatible.booleanValue());

        
      
        /*
         * Sort category facets based on language labels.
         */
        Boolean categoryFacetsByLanguageLabel = (Boolean)all.get(FACET_SORT_CATEGORY_BY_LANG_LABEL_KEY);
        boolean sortCategoryFacetsByLanguageLabel = ((categoryFacetsByLanguageLabel == null) ? false : categoryFacetsByLanguageLabel.booleanValue());

        
        // The arguments must follow the NavigationParameters constructor order; the taxonomy
        // searcher entry is passed as a Map and is null when absent.
        NavigationParameters parameters = new NavigationParameters((Map)all.get(TAX_SEARCH_KEY),
                                                                     this.getBoolean(all, SHOW_ZERO_COUNT_FACET_RESTRICTIONS),
                                                                     forceLoadRef,
                                                                     facetLabelUseDefaultLocalLabelNotRefKey,
                                                                     facetPathUseLabelNotRefKey,
                                                                     ensureFacetLabelBackwardCompatability,
                                                                     sortCategoryFacetsByLanguageLabel
                                                                     );
        
        // The collection, default facet collection id and classifier list are passed exactly as
        // read and are null when their keys are absent.
        return new NavigationServiceImpl((String)all.get(COLLECTION_KEY),
                                         focusDepth,
                                         maxChildren,
                                         classifyResults,
                                         (String)all.get(FACETS_ID_KEY),
                                         noCount,
                                         (List)all.get(CLASSIFIER_KEY),
                                         maxHistory,
                                         maxResultsDocument,
                                         parameters);
                                         
    }
    
    /**
     * Requires an execution context with an index; its IndexException is wrapped so that
     * configuration loading reports it as a controller error.
     */
    private int getMaxResultsPerDocument() throws ConfigControllerException {
        // The initial 1 is never returned, because the call below either assigns the index value
        // or throws.
        int answer = 1;
        
        try {
            answer = Execution.context().index().getParams().getMaxResultsPerDoc();
        } catch (IndexException e) {
            throw new ConfigControllerException(e);
        }
        
        return answer;
    }
    
    
    /**
     * Adds every element of the list under the key; a present key whose value is not a List fails
     * the cast.
     */
    private Set getSet(Map all, String key) {
        Set answer = new HashSet();
        if (all.containsKey(key)) {
            answer.addAll((List)all.get(key));
        }
        
        return answer;
    }
   
    /**
     * For example, {maxChildren=20} gives 20 for maxChildren and the supplied default for any key
     * that is absent.
     */
    private int getInteger(Map all, String key, int defaultValue) {
        return all.containsKey(key) ? ((Integer)all.get(key)).intValue() : defaultValue;
    }
    
    /**
     * A missing key and a null value are treated alike, both as false.
     */
    private boolean getBoolean(Map all, String key) {
        Boolean object = (Boolean)all.get(key);
        return object == null ? false : object.booleanValue();
    }
}
