/*
 * Holds the state of one clustering run: the snippets added, their integer-coded form, the word
 * codes for each feature, the stop words and the query words. Each added snippet is normalized by
 * the current normalizer, which writes features back into this context. The result is appended to
 * the Snippets wrapper. cluster or getCandidateClusters then freeze the wrapper into arrays, run
 * feature extraction and call the clustering strategy, so all snippets must be added before either
 * is called.
 */
package com.renrevia.nlp.cluster.lingo;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.cluster.ClusterException;
import com.renrevia.nlp.cluster.ClusteringFactory;
import com.renrevia.nlp.cluster.StopWords;
import com.stachoodev.carrot.filter.lingo.common.AbstractClusteringContext;
import com.stachoodev.carrot.filter.lingo.common.Cluster;
import com.stachoodev.carrot.filter.lingo.common.Snippet;

import gnu.trove.THashSet;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClusteringContext extends AbstractClusteringContext {
	static {
	final String CVS_DATA = "$Id: ClusteringContext.java 42649 2012-06-18 16:26:55Z dev.two@corp.example $";}

	private static final String CLUSTER_ERROR = "CLUSTER_ERROR";
	
    /**
     * Feature kinds used as keys of _features; each kind maps to the set of word codes that have
     * that feature.
     */
    public static final int ANSWER = 0;
    public static final int TITLE = 1;
    public static final int CUSTOMER = 2;
    public static final int INDUSTRY = 3;
    public static final int BASE = 4;
    public static final int STOP = 5;
    public static final int QUERY = 6;
    
    /**
     * Normalized forms of the query words; this stays null until setQuery runs.
     */
    THashSet _queryWords = null;
    Snippets _snippets;
    TIntObjectHashMap _features;
    StopWords _stopWords;
    Normalizer _normalizer;
    
    public ClusteringContext() {
    	super();
    	_snippets = new Snippets();
    	_features = new TIntObjectHashMap();
    	_stopWords = StopWords.getStopWords();
		// snippets, featureExtractionStrategy and clusteringStrategy are inherited fields; the
		// strategy must be the LSI one, because getCandidateClusters casts to it.
		snippets = new ArrayList<Snippet>();
		_normalizer = new AutoNormalizer();
	    featureExtractionStrategy = new FeatureExtractionStrategy();
	    clusteringStrategy = new LsiClusteringStrategy();
    }
    
    public void setNormalizer(Normalizer normalizer) {
    	_normalizer = normalizer;
    }
    
    public void setParameters(ClusteringFactory factory, Map params) {
    	super.setParameters(params);
    	// Stop words from the factory replace the default list loaded in the constructor.
    	_stopWords = factory.getStopWords();
    }
    
    public StopWords getStopWords() {
    	return _stopWords;
    }
    
    public void addFeature(int feature, String normForm) {
    	// The form is mapped to a word code first, so a form seen only here still takes up a code.
    	addFeature(feature, _snippets.getId(normForm));
    }
    
    public void addFeature(int feature, int id) {
    	// The set for a feature is created on first use; adding the same code twice has no effect.
    	TIntHashSet fInts = (TIntHashSet) _features.get(feature);
    	if (fInts == null) {
    		fInts = new TIntHashSet();
    		_features.put(feature, fInts);
    	}
    	fInts.add(id);
    }
    public boolean hasFeature(int feature, int id) {
    	TIntHashSet fInts = (TIntHashSet) _features.get(feature);
    	if (fInts == null)
    		return false;
    	return fInts.contains(id);
    }
    
	public void setQuery(String query) {
		super.setQuery(query);
		// The query is normalized through this context, so its words also pick up features such as
		// STOP; on failure the error is logged and the query word set stays empty.
		_queryWords = new THashSet();
		try {
			List normalized = _normalizer.normalize(query, this)[Normalizer.NORMALIZED];
	   		for (int i = 0; i < normalized.size(); i++) {
	   			_queryWords.add((String) normalized.get(i));
	   		}
		} catch (ClusterException e) {
			Execution.context().log().event(0, CLUSTER_ERROR, e);
		}
	}
    
    public void computeFeatureData() {
		// The wrapper must be frozen before feature extraction, which reads its integer arrays.
		_snippets.createIntData();
		
        features = featureExtractionStrategy.extractFeatures (this);
    }
    public Cluster[] getCandidateClusters() {
    	computeFeatureData();
		return ((LsiClusteringStrategy) clusteringStrategy).getCandidateClusters(this);
	}
  
	public void addSnippet(Snippet snippet) {
		super.addSnippet(snippet);
		try {
			// On failure the error is logged; the snippet stays in the inherited list but adds
			// nothing to _snippets.
			List[] prep = _normalizer.normalize(snippet, this);
			_snippets.addSnippet(prep[Normalizer.ORIGINAL], prep[Normalizer.NORMALIZED]);
		} catch (ClusterException e) {
			Execution.context().log().event(0, CLUSTER_ERROR, e);
		}
	}
	public List[] addSnippetAndGetPrep(Snippet snippet) {
		super.addSnippet(snippet);
		try {
			List[] prep = _normalizer.normalize(snippet, this);
			_snippets.addSnippet(prep[Normalizer.ORIGINAL], prep[Normalizer.NORMALIZED]);
			return prep;
		} catch (ClusterException e) {
			Execution.context().log().event(0, CLUSTER_ERROR, e);
		}
		// null means the snippet could not be normalized.
		return null;
	}	
	public Cluster[] cluster() {
		_snippets.createIntData();
		
        features = featureExtractionStrategy.extractFeatures (this);

        return clusteringStrategy.cluster(this);	
    }
}
