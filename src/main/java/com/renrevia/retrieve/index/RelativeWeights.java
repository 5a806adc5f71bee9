package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;

import java.io.Serializable;

/**
 * Class RelativeWeights - the relative weights used in computing relevance rankings.
 */
public class RelativeWeights implements Serializable {
    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: RelativeWeights.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }


    /**
     * These are fallback values; the constructors overwrite most of them from the index
     * parameters, and they stay in force only for fields not reached when that lookup throws.
     */
    private double search = .70;
    private double recency = .10;
    private double relevance = .19;
    private double proximity = .01;
    private double senseRelevance = .20;
    private double stemRelevance = .30;
    private double tokenRelevance = .50;
    private double tfidf = .75;
    private double pageRank = .25;
    private double docFreqSum = .50;
    private double docFreqMax = .50;

    /**
     * Provide defaults for all ranking values
     */
    public RelativeWeights() {
    	// Any failure while reading index parameters is logged and swallowed; fields assigned
    	// before the failure keep their new values and the rest keep the defaults.
    	try {
    	    IndexParameters params = Execution.context().index().getParams();
    		this.search = params.getDefaultSearch();
    		this.relevance = params.getDefaultRelevance();
    		this.recency = params.getDefaultRecency();
    		this.proximity = params.getDefaultProximity();
    		this.tokenRelevance = params.getDefaultTokenRelevance();
    		this.stemRelevance = params.getDefaultStemRelevance();
    		this.senseRelevance = params.getDefaultSenseRelevance();
    		// This reads the page rank, TF/IDF and document frequency weights, which no
    		// constructor takes as arguments.
    		getRelevanceWeights();
    	} catch(Exception e) {
    	    Execution.context().log().event(0,  "INDEX_ERROR_GETTING_RELATIVE_WEIGHTS", e);
    	}
    }

     /**
      * Sets the relevance, search and recency weights; the proximity weight
      * is the remainder to 1.0.
      *
      * @param relevance The weight of the relevance score.
      * @param search The weight of the search score.
      * @param recency The weight of the recency score.
      */
    public RelativeWeights(double relevance, double search, double recency) {
        // The four-argument constructor runs first with proximity 0, and then proximity is set to
        // the remainder so that the four weights sum to 1.0. For example, 0.2, 0.7 and 0.05 leave
        // 0.05 for proximity. Inputs that sum to more than 1.0 give a negative proximity.
        this(relevance, search, recency, 0.0);
        this.proximity = 1.0 - (relevance + search + recency);
    }

     /**
      * Sets the relevance, search, recency and proximity weights; the token,
      * stem and sense weights come from the index defaults.
      *
      * @param relevance The weight of the relevance score.
      * @param search The weight of the search score.
      * @param recency The weight of the recency score.
      * @param proximity The weight of the proximity score.
      */
    public RelativeWeights(double relevance, double search, double recency, double proximity) {
    	try {
    	    IndexParameters params = Execution.context().index().getParams();
    		// The caller's weights are assigned only after the parameter lookup succeeds; if
    		// obtaining the parameters throws, these four fields keep their field defaults.
    		this.relevance = relevance;
    		this.recency = recency;
    		this.search = search;
    		this.proximity = proximity;
    		this.tokenRelevance = params.getDefaultTokenRelevance();
    		this.stemRelevance = params.getDefaultStemRelevance();
    		this.senseRelevance = params.getDefaultSenseRelevance();
    		getRelevanceWeights();
    	} catch(Exception e) {
    	    Execution.context().log().event(0,  "INDEX_ERROR_GETTING_RELATIVE_WEIGHTS", e);
    	}
    }

     /**
      * Sets the relevance, search, recency, token, stem and sense weights.
      *
      * @param relevance The weight of the relevance score.
      * @param search The weight of the search score.
      * @param recency The weight of the recency score.
      * @param tokenRelevance The weight of the token relevance score.
      * @param stemRelevance The weight of the stem relevance score.
      * @param senseRelevance The weight of the sense relevance score.
      */
    public RelativeWeights(double relevance, double search, double recency, double tokenRelevance, double stemRelevance, double senseRelevance) {
    	// The caller's weights are assigned before anything that can throw, so they always take
    	// effect. Proximity is not set here and keeps its field default of .01.
    	this.relevance = relevance;
    	this.recency = recency;
    	this.search = search;
    	this.tokenRelevance = tokenRelevance;
    	this.stemRelevance = stemRelevance;
    	this.senseRelevance = senseRelevance;
    	try {
    	    getRelevanceWeights();
    	} catch(Exception e) {
    	    Execution.context().log().event(0,  "INDEX_ERROR_GETTING_RELATIVE_WEIGHTS", e);
    	}
    }

    /**
     * The page rank, TF/IDF and document frequency weights are always taken from the index
     * parameters and have no setters, so they can be changed only through those parameters.
     */
    private void getRelevanceWeights() throws IndexException {
        IndexParameters params = Execution.context().index().getParams();
        this.pageRank = params.getPageRankWeight();
        this.tfidf =  params.getTFIDFWeight();
        this.docFreqMax =  params.getDocumentFrequencyMax();
        this.docFreqSum =  params.getDocumentFrequencySum();

    }
    /**
     * This method gets the search weight of the relevance factor.
     */
    public double getSearch() {
        return search;
    }

    /**
     * This method sets the search weight of the relevance factor.
     */
    public void setSearch(double d) {
        search = d;
    }

    /**
     * This method gets the proximity weight of the relevance factor.
     */
    public double getProximity() {
        return (proximity);
    }
    /**
     * This method sets the proximity weight of the relevance factor.
     */
    public void setProximity(double d) {
        proximity = d;
    }

    /**
     * This method gets the recency weight of the relevance factor.
     */
    public double getRecency() {
        return (recency);
    }

    /**
     * This method sets the recency weight of the relevance factor.
     */
    public void setRecency(double d) {
        recency = d;
    }

    /**
     * This method gets the relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getRelevance() {
        return (relevance);
    }

    /**
     * This method sets the relevance weight of the relevance factor.
     */
    public void setRelevance(double d) {
        relevance = d;
    }

    /**
     * This method gets the token relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getTokenRelevance() {
        return (tokenRelevance);
    }

    /**
     * This method sets the token relevance weight of the relevance factor.
     */
    public void setTokenRelevance(double d) {
        tokenRelevance = d;
    }

    /**
     * This method gets the stem relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getStemRelevance() {
        return (stemRelevance);
    }


    /**
     * This method sets the stem relevance weight of the relevance factor.
     */
    public void setStemRelevance(double d) {
        stemRelevance = d;
    }

    /**
     * This method gets the sense relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getSenseRelevance() {
        return (senseRelevance);
    }

    /**
     * This method sets the sense relevance weight of the relevance factor.
     */
    public void setSenseRelevance(double d) {
        senseRelevance = d;
    }

    /**
     * This method gets the TF/IDF relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getTFIDF() {
        return (tfidf);
    }

    /**
     * This method gets the PageRank relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getPageRank() {
        return (pageRank);
    }


    /**
     * This method gets the Frequency Max relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getDocFrequencyMaxWeight() {
        return (docFreqMax);
    }

    /**
     * This method gets the Frequency Sum relevance weight of the relevance factor.
     *
     * @return double weight
     */
    public double getDocFrequencySumWeight() {
        return (docFreqSum);
    }

    /**
     * This method returns this class's fields in string format.
     */
    public String toString() {
        // Proximity is not included in this string, although dump also leaves it out.
        StringBuffer buf = new StringBuffer();
        buf.append("relevance: ").append(relevance);
        buf.append(", recency: ").append(recency);
        buf.append(", search: ").append(search);
        buf.append(", Token/Stem/Sense: ");
        buf.append(tokenRelevance).append("/").append(stemRelevance).append("/").append(senseRelevance);
        buf.append(", PageRank/TFIDF: ").append(pageRank).append("/").append(tfidf);
        buf.append(", Doc Freq Max: ").append(docFreqMax).append(", Doc Freq Sum: ").append(docFreqSum);
        return buf.toString();
    }

    /**
     * The label Concept prints the sense relevance weight. Indentation shows nesting: PageRank and
     * TFIDF under Relevance, Token, Concept and Stem under TFIDF, and the DF weights below those.
     */
    public void dump(String prefix) {
        System.out.println(prefix + "Relative Weights");
        System.out.println(prefix + "----------------");
        System.out.println(prefix + "  Search:       " + search);
        System.out.println(prefix + "  Recency:      " + recency);
        System.out.println(prefix + "  Relevance:    " + relevance);
        System.out.println(prefix + "    PageRank:   " + pageRank);
        System.out.println(prefix + "    TFIDF:      " + tfidf);
        System.out.println(prefix + "      Token:    " + tokenRelevance);
        System.out.println(prefix + "      Concept:  " + senseRelevance);
        System.out.println(prefix + "      Stem:     " + stemRelevance);
        System.out.println(prefix + "        DF Max: " + docFreqMax);
        System.out.println(prefix + "        DF Sum: " + docFreqSum);
    }
}
