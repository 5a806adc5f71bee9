package com.renrevia.evaluator;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.match.Range;
import com.renrevia.match.SimpleRange;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.ScopeWeights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Base for actions that rank search results; it supplies weights and expands the request's search
 * components once per collection.
 */
public abstract class RankingAction extends Action implements ILogConstants
{
    
    private static final String DEFAULT_WEIGHT = "ACTION_EVALUATOR_DEFAULT_WEIGHT";
    private static final String SC_CONCEPT_SCORE = "ACTION_EVALUATOR_INFO_SC_CONCEPT_SCORE";
    private static final String DEBUG_ADD_SEARCHCOMP = "ACTION_EVALUATOR_DEBUG_ADD_SEARCHCOMP";

    public RankingAction(Condition condition)
    {
        super(condition);
    }

    /**
     * Returns the RelativeWeights that should be used for ranking search results. If there
     * are no weights defined in the request context, it causes a "default" RelativeWeights
     * object to be created and returned. This event is logged.
     * 
     * @param context   The current request context
     * 
     * @return  A set of relative weights to be used in ranking the results.
     */
    protected RelativeWeights getRelativeWeights(RequestContext context)
    {
        RelativeWeights weights = context.getRelativeWeights();
        // With no weights on the context, a default RelativeWeights is made and logged, but it is
        // not stored back, so every call without weights creates a fresh one and logs again.
        if (weights == null)
        {
            weights = new RelativeWeights();
            Execution.context()
                     .log()
                     .event(LOG_EVENT, DEFAULT_WEIGHT, new Object[]{
                                                      new Float(weights.getRecency()),
                                                      new Float(weights.getRelevance()),
                                                      new Float(weights.getSearch())
                                                 });
        }

        return weights;
    }

    /**
     * Returns the ScopeWeights (e.g., title/subject, producer, keywords, etc.) that should
     * be used for ranking search results, as defined within the context of the current request.
     *  
     * @param context   The RequestContext for the current request.
     * 
     * @return  The ScopeWeights for the current request context, possibly null
     */
    protected ScopeWeights getScopeWeights(RequestContext context)
    {
        // No default is put in place here; callers must handle a null result.
        ScopeWeights weights = context.getScopeWeights();

        return weights;
    }

    /**
     * Returns the request's Search Components (<code>SearchComponent</code>), cloned
     * once for every given collection.
     * 
     * @param collections       The collections to be matched against
     * @param sentence          The parsed question.
     * @param part              The answer part whose purpose the components must match.
     * 
     * @return  null if the sentence has no search components, otherwise the expanded search components.
     * 
     * @throws Exception
     */
    protected Collection getSearchComponents(Collection collections, Sentence sentence, AnswerPart part)
        throws Exception
    {
        int scID = sentence.type("SEARCHCOMPONENT");
        Collection scCollection = sentence.get(scID);
        // A sentence with no SEARCHCOMPONENT annotations gives null, not an empty list, and
        // callers treat that as "no ranking possible".
        if (scCollection == null)
        {
            return null;
        }
        
        Collection scSet;
        Iterator annotations;
        
        // First pull out search components marked for indexes corresponding to the specific purpose and add to set.
        scSet = new HashSet(scCollection.size());
        annotations = scCollection.iterator();
        while(annotations.hasNext())
        {
            Annotation annotation = (Annotation)annotations.next();
            SearchComponent sc = (SearchComponent)annotation.value;
            // Only INDEX components are kept; a purpose of -1 matches every answer part, and any
            // other purpose must equal the part's own.
            if(sc.getType() == SearchComponent.Type.INDEX && (sc.getPurpose() == -1 || sc.getPurpose() == part.getPurpose()))
            {
                scSet.add(sc);
            }
        }

        // Remove duplicates using subsumption.
        scSet = SearchComponent.computeSubsumption(scSet);
        
        // Clone each concept for all the applicable collections
        List scSetExpanded = new ArrayList();
        
        // The result holds one clone per component per collection; for example, 3 components and 2
        // collections give 6 entries, and an empty collections argument gives an empty list.
        Iterator scIterator = scSet.iterator();
        while(scIterator.hasNext())
        {
        	SearchComponent sc = (SearchComponent)scIterator.next();
	        // Add a cloned sc for every collection name to the final list
	        Iterator collectionIterator = collections.iterator();
	        while(collectionIterator.hasNext())
	        {
	        	String collectionName = (String)collectionIterator.next();
	        	// Each collection gets its own clone because setCollectionName would otherwise
	        	// overwrite the same object shared across collections.
	        	SearchComponent newSc = (SearchComponent)sc.clone();
	        	newSc.setCollectionName(collectionName);
	        	
	        	scSetExpanded.add(newSc);
	        }
        }
        
        // Logging runs on the subsumed set and on the expanded list, so both the concept scores
        // and the final per-collection entries are visible.
        logSC(sentence, scSet, scSetExpanded);
        return scSetExpanded;
    }
    
    private void logSC(Sentence sentence, Collection orig, Collection expanded)
    	throws Exception
    {
        Log log = Execution.context().log();
        int severity = log.severity();
        
        // Concept scores are logged only at severity 2 or higher; the expanded list needs 3 or
        // higher.
        if (severity >= 2)
        {
            int synId = sentence.type("SYNSET");
            Iterator origIterator = orig.iterator();
            while(origIterator.hasNext())
            {
                SearchComponent sc = (SearchComponent)origIterator.next();
                int start = sc.getStartPosition();
                int end   = sc.getEndPosition();

                Collection concepts = sentence.get(synId, start);
                if (concepts == null)
                {
                    continue;
                }

                Iterator conceptIterator = concepts.iterator();
                while(conceptIterator.hasNext())
                {
                    Annotation concept = (Annotation)conceptIterator.next();
                    // A synset concept is logged only when its first and last tokens match the
                    // component's span exactly; concepts that only start at the same position are
                    // skipped.
                    if (concept.tokens[0] != start || concept.tokens[concept.tokens.length - 1] != end)
                    {
                        continue;
                    }

                    Integer score = new Integer(sc.getImportance().topScore());
                    log.event(LOG_EVENT, SC_CONCEPT_SCORE, new Object[]{concept.value, score, "", new Integer(start), new Integer(end)});
                }
            }
        }

        if (severity >= 3)
        {
        	Iterator expandedIterator = expanded.iterator();
        	while(expandedIterator.hasNext())
        	{
	        	SearchComponent sc = (SearchComponent)expandedIterator.next();
	            Range r = new SimpleRange(sc.getStartPosition(), sc.getEndPosition());
	            log.event(4, DEBUG_ADD_SEARCHCOMP, new Object[]{sc, r});
        	}
        }
    }
}
