/*
 * Bundles the settings for one scoring query: search components, term weights, language, result
 * limits, a candidate map, a facet restriction, scope weights, TF-IDF contributors, attributes, a
 * combiner flag and a purpose code. The shorter constructors fill in defaults and delegate down a
 * chain to the twelve-argument constructor, which is the one that assigns the fields. No
 * constructor sets maxResultsPerDoc, so it stays -1 until setMaxResultsPerDoc is called. Getters
 * and setters pass references straight through without copying, and clone is shallow, so lists and
 * maps are shared between copies.
 */
package com.renrevia.retrieve.index;

import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Input for query methods in IndexMananger. Extremely parameter-laden.
 */
public class ScoringInput implements Serializable, Cloneable
{
/**
 * An explicit value makes deserialization check this number instead of one computed from the class
 * shape.
 */
private static final long serialVersionUID = 8100L;

    // search components
    private List searchComponents;

    // these are the weights for the various types of terms (standard,stopword,metadata, etc), if
    // there's no override from the query portal
    private RelativeWeights weights;

    // the language of the query
    private Language language;

    // the maximum number of results to return
    private int maxResults;

    // the maximum number of matches to return per doc
    // -1 means defaults based on flag settings
    private int maxResultsPerDoc = -1;

    // the candidate map for search
    private Map candidates;

    // whether the client is interested in a correct navigation count
    private boolean navigationCountNotComplete;

    // Optional FacetRestriction
    private String facetRestriction;

    // scope weights to calculate the scope ids
    private ScopeWeights scopeWeights;

    // for tfidf components
    private WeightedTFIDFContributorSet tfidfContributors;

    // for search components
    private Collection attributes;

    // combiner flag
    private int combiner;

    // internal purpose
    private int purpose;


    /**
     * Leaves every field at its Java default except maxResultsPerDoc, so searchComponents is null
     * and purpose is 0 rather than the -1 that the argument constructors give.
     */
    public ScoringInput()
    {
    }

    /**
     * Defaults to 25 results and no facet restriction, then continues through the chain, which
     * gives null candidates and scope weights, combiner 0 and purpose -1.
     */
    public ScoringInput(Collection searchComponents,
            RelativeWeights weights, Language language,
            WeightedTFIDFContributorSet tfidfContributors) {
        this(searchComponents, weights, language, tfidfContributors, 25, null);
    }


    /**
     * Keeps attributes and the combiner flag, but passes null candidates, facet restriction and
     * scope weights, with navigationCountNotComplete true.
     */
    public ScoringInput(Collection searchComponents,
            RelativeWeights weights, Language language,
            WeightedTFIDFContributorSet tfidfContributors, int maxResults,
            Collection attributes, int combiner_flag)
    {
        this(searchComponents, weights, language, tfidfContributors,
                maxResults, null, true, null, null, attributes, combiner_flag);
    }

    /**
     * Passes null candidates, scope weights and attributes, navigationCountNotComplete true and
     * combiner 0.
     */
    public ScoringInput(Collection searchComponents,
        RelativeWeights weights, Language language,
        WeightedTFIDFContributorSet tfidfContributors, int maxResults,
        String facetRestriction)
    {
        this(searchComponents, weights, language, tfidfContributors,
                maxResults, null, true, facetRestriction, null, null, 0);
    }

    /**
     * Adds only purpose -1 before delegating.
     */
    public ScoringInput(Collection searchComponents,
            RelativeWeights weights, Language language,
            WeightedTFIDFContributorSet tfidfContributors, int maxResults,
            Map candidates, boolean navigationCountNotComplete,
            String facetRestriction, ScopeWeights scopeWeights,
            Collection attributes, int combiner_flag)
    {
        this(searchComponents, weights, language, tfidfContributors, maxResults, candidates, navigationCountNotComplete, facetRestriction, scopeWeights, attributes, combiner_flag, -1);
    }

    /**
     * A List argument is stored as is, so later changes the caller makes to it show up in this
     * input.
     */
    public ScoringInput(Collection searchComponents,
                        RelativeWeights weights, Language language,
                        WeightedTFIDFContributorSet tfidfContributors,
                        int maxResults, Map candidates,
                        boolean navigationCountNotComplete,
                        String facetRestriction, ScopeWeights scopeWeights,
                        Collection attributes, int combiner_flag, int purpose)
    {
        // this one really is a list
        if (searchComponents instanceof List)
            this.searchComponents = (List) searchComponents;
        else
        {
            // Any other collection is copied into a new list; a null argument throws
            // NullPointerException here, because instanceof is false for null.
            this.searchComponents = new ArrayList(searchComponents.size());
            this.searchComponents.addAll(searchComponents);
        }
        this.weights = weights;
        this.language = language;
        this.maxResults = maxResults;
        this.candidates = candidates;
        this.navigationCountNotComplete = navigationCountNotComplete;
        this.facetRestriction = facetRestriction;
        this.scopeWeights = scopeWeights;
        this.tfidfContributors = tfidfContributors;
        this.attributes = attributes;
        this.combiner = combiner_flag;
        this.purpose = purpose;
    }

    /**
     * Returns -1 unless the twelve-argument constructor received another value, since no setter
     * changes it.
     */
    public int getPurpose()
    {
        return purpose;
    }

    /**
     * Returns the stored list itself, which may be the caller's own list from the constructor.
     */
    public List getSearchComponents()
    {
        return searchComponents;
    }

    public void setSearchComponents(List searchComponents)
    {
        this.searchComponents = searchComponents;
    }

    public RelativeWeights getWeights()
    {
        return weights;
    }

    public void setWeights(RelativeWeights weights)
    {
        this.weights = weights;
    }

    public Language getLanguage()
    {
        return language;
    }

    public void setLanguage(Language language)
    {
        this.language = language;
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    public void setMaxResults(int maxResults)
    {
        this.maxResults = maxResults;
    }

    public int getMaxResultsPerDoc()
    {
        return maxResultsPerDoc;
    }

    /**
     * Stores the value without a range check.
     */
    public void setMaxResultsPerDoc(int maxResultsPerDoc)
    {
        this.maxResultsPerDoc = maxResultsPerDoc;
    }

    /**
     * May be null, because every constructor except the two longest passes null candidates.
     */
    public Map getCandidates()
    {
        return candidates;
    }

    public void setCandidates(Map candidates)
    {
        this.candidates = candidates;
    }

    public boolean isNavigationCountNotComplete()
    {
        return navigationCountNotComplete;
    }

    public void setNavigationCountNotComplete(boolean navigationCountNotComplete)
    {
        this.navigationCountNotComplete = navigationCountNotComplete;
    }

    public String getFacetRestriction()
    {
        return facetRestriction;
    }

    public void setFacetRestriction(String facetRestriction)
    {
        this.facetRestriction = facetRestriction;
    }

    public ScopeWeights getScopeWeights()
    {
        return scopeWeights;
    }

    public void setScopeWeights(ScopeWeights scopeWeights)
    {
        this.scopeWeights = scopeWeights;
    }

    public WeightedTFIDFContributorSet getTFIDFContributors()
    {
        return tfidfContributors;
    }

    public void setTFIDFContributors(WeightedTFIDFContributorSet tfidfContributors)
    {
        this.tfidfContributors = tfidfContributors;
    }

    public Collection getAttributes()
    {
        return attributes;
    }

    public int getCombiner() {
        return combiner;
    }

    public void setAttributes(Collection attrs)
    {
        attributes = attrs;
    }

    public void setCombiner(int flag) {
        combiner = flag;
    }
    /**
     * Returns a shallow copy.
     */
    public Object clone()
    {
        // Object.clone copies field values, so the copy shares searchComponents, candidates,
        // attributes and the weight objects with the original.
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // Not reached, because the class implements Cloneable and so Object.clone does not
            // throw this.
            return null;
        }
    }

    /**
     * Prints null for language, candidates or tfidfContributors if any was left null, as several
     * constructors do with candidates.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Language is null-checked because getName would otherwise throw; facetRestriction and
        // scopeWeights need no check, since string concatenation prints null.
        sb.append("Language : " + (language == null ? "null" : language.getName())).append(" ");
        sb.append("maxResults : " + maxResults).append(" ");
        sb.append("navigationCountNotComplete : " + navigationCountNotComplete).append(" ");
        sb.append("facetRestriction : " + facetRestriction).append(" ");
        sb.append("purpose : " + purpose).append(" ");
        sb.append("combiner : " + combiner).append(" ");
        // Only the size of the map is printed, not its contents.
        sb.append("For Facets (candidate size) : " + (candidates == null ? "null" : String.valueOf(candidates.size()))).append(" ");
        sb.append("tfidfContributors : " + (tfidfContributors == null ? "null" : tfidfContributors.dump(""))).append(" ");
        // No separator follows, so the RelativeWeights text runs straight on after the scope
        // weights text.
        sb.append("ScopeWeights : " + scopeWeights);
        sb.append("RelativeWeights : " + weights);
        return sb.toString();
    }
}
