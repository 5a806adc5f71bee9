/*
 * Turns the sentence-level hits of an earlier request's ANSWER list into a one-level dynamic
 * taxonomy. getData finds the prior transaction in the question history. It feeds each sentence
 * hit (its sentence id, its neighbouring sentences in the section and its title ids) to a
 * clustering strategy taken from configuration. It then makes each cluster a child of the
 * configured root name and attaches the cluster's ids to it. init lazily reads the root name and
 * is called first by getRoots and getData, so the name is loaded before it is used, and
 * rootFacetHook gives the root a focus depth of 3.
 */
package com.renrevia.navigate.impl;

import com.renrevia.config.Config;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.DynamicTaxonomyHandler;
import com.renrevia.navigate.Facet;
import com.renrevia.nlp.cluster.Cluster;
import com.renrevia.nlp.cluster.ClusteringFactory;
import com.renrevia.nlp.cluster.ClusteringStrategy;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.ResultList;
import com.renrevia.response.ResultState;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a taxonomy from clusters of the sentence snippets returned in the ANSWER of a
 * prior search.
 */
public class ClusterTaxonomyBuilder extends DynamicTaxonomyHandler implements Serializable {

    private static final long serialVersionUID = 8100;
    
    /**
     * Suffixes passed with the service name to getServiceKey to form the configuration keys for
     * the root name and the clustering factory.
     */
    private static final String ROOT = ".clusteringRootName";
    private static final String FACTORY = ".clusteringFactory";
    
    /**
     * Stays null if configuration has no value for it, in which case every later init call reads
     * configuration again.
     */
    private String _rootName;
    
    public void init() throws RenreviaException {
        
        if (_rootName != null) {
            return;
        }
        ArchExecution context = ArchExecution.context();
        Config config = context.config();
        _rootName = (String)config.get(context.getServiceKey("navigationService", ROOT));
    }

    @Override
    public List getRoots() throws RenreviaException { 
        // The returned list always holds exactly one root, the configured name, which may be null.
        this.init();
        ArrayList list = new ArrayList();
        list.add(_rootName);
        return list;
    }
    
    @Override
    public void rootFacetHook(Facet root) { root.setSetting("FOCUS_DEPTH", new Integer(3)); }

    @Override
    public DynamicTaxonomyHandler.DynamicTaxonomyData getData(RequestContext rc) throws RenreviaException {
        this.init();
        
        // Clusters come from the result state of the prior transaction, not the current one; with
        // no history entry for it, an empty data object is returned.
        int priorTransactionId = rc.getPriorTransactionId();
        QuestionHistory qh = rc.getQuestionHistory();
        QuestionEntry qe = qh.getEntry(priorTransactionId);
        
        DynamicTaxonomyHandler.DynamicTaxonomyData data = new DynamicTaxonomyHandler.DynamicTaxonomyData();
        if (qe == null) {
            return data;
        }
        ResultState rs = qe.getResultState();
        
        ArchExecution eContext = ArchExecution.context();
        Config config = eContext.config();
        ClusteringFactory clusteringFactory = (ClusteringFactory)config.get(eContext.getServiceKey("navigationService", FACTORY));
        // A strategy is obtained on each call and given the current question before any snippet is
        // added to it.
        ClusteringStrategy clusteringStrategy = clusteringFactory.getStrategy();
        clusteringStrategy.setQuery(rc.getQuestion());
        
        UnstructuredDataService uds = eContext.getUDS();
        
        
        ResultList resultList = rs.getResultList("ANSWER");
        if (resultList != null && resultList.size() != 0) {
            int snippets = 0;
            
            for (int i=0; i < resultList.size(); i++) {
                Object o = resultList.getOriginalData(i);
                if (o instanceof ScoringResult) {
                    ScoringResult sr = (ScoringResult)o;
                    // Only sentence-scoped ScoringResults become snippets; any other result in the
                    // list is skipped.
                    if (sr.getScopeType().equals(ScopeType.SENTENCE)) {
                        TIntArrayList htypes = new TIntArrayList();
                        TIntArrayList hmatch = new TIntArrayList();
                        TIntArrayList hnear = new TIntArrayList();
                        
                        int docid = sr.getUniqueID();
                        
                        DocumentStructure ds = uds.getDocumentStructure(docid);
                        DocumentStructureFinder finder = ds.finder();
                        
                        // reset positions the finder at the hit's sentence, which the title lookup
                        // and the neighbour lookups below rely on, so it must come first.
                        finder.reset(sr.getScopeID());
                        finder.titleIds(htypes);
                        hmatch.add(sr.getScopeID());
                        // neighbouring sentences in the same section serve as context
                        int next = finder.nextSentenceWithinSection();
                        int previous = finder.priorSentenceWithinSection();
                        // -1 means there is no sentence on that side within the section, so for
                        // example a section's first sentence contributes only its next neighbour
                        // as context.
                        if (next != -1) {
                            hnear.add(next);
                        }
                        if (previous != -1) {
                            hnear.add(previous);
                        }
                        clusteringStrategy.addSnippet(docid, hmatch, hnear, htypes);
                        
                        snippets += 1;
                    }
                }
                
            }
            // Clustering runs only when at least one snippet was added, so a list holding no
            // sentence hits yields empty data.
            if (snippets > 0) {
                Cluster[] clusters = clusteringStrategy.cluster();
                getTaxonomy(_rootName, clusters, data);
            }
        }
        
        return data;
    }
    
    // this assumes one level of hierarchy
    private void getTaxonomy(String parent, Cluster[] clusters, DynamicTaxonomyHandler.DynamicTaxonomyData data) {
        // Each cluster label is linked as a direct child of the given parent, and the cluster's
        // ids are stored under that label.
        for (int i=0; i < clusters.length; i++) {
            Cluster cluster = clusters[i];
            
            String label = cluster.getLabel();
            data.addLink(parent, label);
            data.addData(label, cluster.getIDs());
        }
    }
}
