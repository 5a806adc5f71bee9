/*
 * Builds scoring queries for the index. A search-component query is created from the scoring input
 * and evaluated at once. The two direct forms return a DirectIMLQuery or a NoOpQuery without
 * evaluating them. Each registered debug listener is handed to every incremental query before it
 * evaluates.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.ScoringEvaluator;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.SearchComponentQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Scoring evaluator that creates incremental scoring queries and passes its debug listeners on to them.
 */
public class IncrementalScoringEvaluator implements ScoringEvaluator {


    private List debugListeners = new ArrayList();
    /**
     * Only stored here and reported by isDebug; no query this class creates receives it.
     */
    private boolean debug = false;

    public void setDebug(boolean value) {
        debug = value;
    }

    public boolean isDebug() {
        return debug;
    }

    public SearchComponentQuery createQuery(ScoringInput input) throws IndexException {
        IncrementalScoringQuery query = new IncrementalScoringQuery(input);
        // Listeners are attached before evaluate so that they see the evaluation; a listener
        // registered later does not reach queries already created.
        addListeners(query);
        query.evaluate();

        return query;
    }

    public DirectQuery createQuery(IndexQueryResult indexResults, Index index, int maxResults, int maxResultsPerDoc) throws IndexException {
        return new DirectIMLQuery(indexResults, index, maxResultsPerDoc);
    }

    public DirectQuery createQuery(MatchLite candidates,int maxResults, int maxResultsPerDoc) throws IndexException {
    	return new NoOpQuery(candidates,maxResults);
    }

    public void addScoringListener(ScoringDebugListener listener) {
        debugListeners.add(listener);
    }

    public void removeScoringListener(ScoringDebugListener listener) {
        debugListeners.remove(listener);
    }

    public void clearScoringListeners() {
        debugListeners.clear();
    }

    public ScoringDebugListener[] getScoringListeners() {
        // Returns a new array on each call, so changing the array does not change the registered
        // list.
        return (ScoringDebugListener[]) debugListeners.toArray(new ScoringDebugListener[0]);
    }

    private void addListeners(IncrementalScoringQuery query) {
        if (debugListeners.size() > 0) {
            for (int i = 0; i < debugListeners.size(); i++) {
                query.addScoringListener((ScoringDebugListener)debugListeners.get(i));
            }
        }
    }
}
