/*
 * Adapts the Lingo clustering context to the module's generic clustering strategy. Callers add
 * snippets either as text or as scope lists, may set a query, and then ask for final or candidate
 * clusters, which come back wrapped as LingoCluster objects. Text snippets are identified by their
 * index as a string, which LingoCluster.getIDs parses back to an int.
 */
package com.renrevia.nlp.cluster.lingo;

import com.renrevia.nlp.cluster.ClusteringFactory;
import com.stachoodev.carrot.filter.lingo.common.Snippet;

import gnu.trove.TIntArrayList;

import java.util.List;
import java.util.Map;

public class ClusteringStrategy extends com.renrevia.nlp.cluster.ClusteringStrategy {
    static {
    final String CVS_DATA = "$Id: ClusteringStrategy.java 42649 2012-06-18 16:26:55Z dev.two@corp.example $";}
    
    private ClusteringContext _clusteringContext;
	
	public ClusteringStrategy (ClusteringFactory clusteringFactory, Map params) {
		_clusteringContext = new ClusteringContext();
		// Parameters and the factory's stop words are applied before any snippet can be added.
		_clusteringContext.setParameters(clusteringFactory, params);
	}

	public ClusteringStrategy () {
		_clusteringContext = new ClusteringContext();
	}
	
	public List[] addSnippet (int index, String body, String title) {
		// Body and title are normalized at once; the returned pair holds the original and
		// normalized tokens, or null if normalization failed.
		return _clusteringContext.addSnippetAndGetPrep(new Snippet((index+""), title, body));
	}
	
	public void addSnippet (int id, TIntArrayList answerScopes, TIntArrayList contextScopes, TIntArrayList titleScopes) {
		_clusteringContext.addSnippet(new ScopeSnippet(id, answerScopes, contextScopes, titleScopes));
	}
	
	public com.renrevia.nlp.cluster.Cluster[] cluster() {
    	// Library clusters are wrapped one to one, in the same order.
    	com.stachoodev.carrot.filter.lingo.common.Cluster[] clusters = _clusteringContext.cluster();
    	LingoCluster[] newClusters = new LingoCluster[clusters.length];
    	
    	for (int i = 0; i < clusters.length; i++)
    		newClusters[i] = new LingoCluster(clusters[i]);
    	
    	return newClusters;
    }
	
	public com.renrevia.nlp.cluster.Cluster[] getCandidateClusters() {
    	com.stachoodev.carrot.filter.lingo.common.Cluster[] clusters = _clusteringContext.getCandidateClusters();
    	LingoCluster[] newClusters = new LingoCluster[clusters.length];
    	
    	for (int i = 0; i < clusters.length; i++)
    		newClusters[i] = new LingoCluster(clusters[i]);
    	
    	return newClusters;
	}

	
	/**
	 * QUERY features are recorded while snippets are normalized, so only snippets added after this
	 * call get them.
	 */
	public void setQuery(String query) {
		_clusteringContext.setQuery(query);
	}
	
	public ClusteringContext getClusteringContext() {
		return _clusteringContext;
	}
}
