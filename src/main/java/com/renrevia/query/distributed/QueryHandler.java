package com.renrevia.query.distributed;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.query.QueryWorkerResult;
import com.renrevia.request.HandlerException;
import com.renrevia.request.ILogConstants;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.index.cache.QueryCache;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.NodeDecodingException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles requests from providers to evaluate a query and return a result set.
 */
public class QueryHandler
    implements NamedHandler, ILogConstants
{

    static
    {
        String revisionstr = "$Id: QueryHandler.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
    }

    /**
     * Handles requests from providers to evaluate a query and return a result set.
     * 
     * @param request assumed not to be null
     * @return always the same instance as the request passed in
     * @exception HandlerException if there is a problem processing the request.
     */
    @Override
    public RequestContext handle(RequestContext request)
        throws HandlerException
    {
        long process_start = System.currentTimeMillis();

        // Unpickle the incoming scoring query
        BinaryNode queryNode = request.getDistributedQueryInput();
        Object[] tmp = null;
        try
        {
            // The decoded payload must be an Object[] of at least three slots: scoring input,
            // navigation state, collection names; any other shape fails with a ClassCastException
            // or index error outside this catch.
            tmp = (Object[]) queryNode.getRaw();
        }
        catch (NodeDecodingException ex)
        {
            throw new HandlerException("DISTRIBUTED_QUERY_ERROR", ex);
        }
        ScoringInput query = (ScoringInput)tmp[0];
        List scs = query.getSearchComponents();
        // Each search component recomputes its hash after unpickling, so lookups keyed on it agree
        // with this process rather than the sender.
        Iterator it = scs.iterator();
        while( it.hasNext() )
        {
            SearchComponent sc = (SearchComponent) it.next();
            sc.redoHash();
        }
        List navigationState = (List)tmp[1];
        List collectionNames = (List)tmp[2];

        Execution context = Execution.context();
        Log log = context.log();

        // Simulate the navigation state of the QueryProcessor
        try
        {
            // Facets named in the sender's navigation state are switched on before candidates are
            // computed, so the restriction matches what the caller saw.
            FacetContainer fc = context.navigation().getFacetContainer();
            for(int i=0; i<navigationState.size(); i++)
                fc.inEffect((String) navigationState.get(i), true);
        }
        catch (NavigationException ex)
        {
            throw new HandlerException("DISTRIBUTED_QUERY_ERROR", ex);
        }
        
        // Evaluate a query
        try
        {
            log.event(3, "QUERY_WORKER_HANDLE_START",
                new Integer(request.getTransactionId()));

            Map candidates = new HashMap();
            FacetContainer fc = context.navigation().getFacetContainer();
            
            // Compute the candidates
            for(int i=0; i<collectionNames.size(); i++)
            {
                String collection = (String) collectionNames.get(i);
                candidates.put(collection, fc.getCandidates(collection, query.getFacetRestriction(), query.getPurpose()));
            }
            query.setCandidates(candidates);
            
            IndexService index = context.index();
            QueryCache queryCache =
                                  Execution.context().getUDS().getQueryCache();
            
            // Really, we should track each "cache" both at a query level and a record level,
            //    but we do it once for both cases.
            int beg_hit  = queryCache.getCacheHits();
            int beg_miss = queryCache.getCacheMisses();
             
            long evaluation_start = System.currentTimeMillis();
            log.event(4, "QUERY_WORKER_HANDLE_INFO", query);
            ScoringQuery scoringQuery = index.evaluate(query);
            long evaluation_stop = System.currentTimeMillis();
            
            int end_hit  = queryCache.getCacheHits();
            int end_miss = queryCache.getCacheMisses();
            
            int hits   = end_hit - beg_hit;
            int misses = end_miss - beg_miss;
            
            // Avoid dividing by zero when the cache was not used
            if( misses == 0 && hits == 0 )
                misses = 1;

            Object[] counts = null;
            QueryWorkerResult result = null;
            // A null scoring query is turned into a HandlerException here, and the outer catch
            // then wraps it again as DISTRIBUTED_QUERY_ERROR.
            if (scoringQuery == null)
                throw new HandlerException("NO_SCORING_QUERY");
            else
            {
                // result is a result set with all the contents of ResultList in a pickled format.
                counts = fc.getCounts();
                result = new DistributedQueryWorkerResult(
                    scoringQuery.getResultList(), counts);
                BinaryNode bn = new BinaryNode(
                        "distributedQueryOutput", result);
                request.setResponseNode(bn);
            }

            // Process time runs from the start of unpickling; evaluation time covers only the
            // index call.
            long process_stop = System.currentTimeMillis();
            
            long process_time = process_stop - process_start;
            long evaluation_time = evaluation_stop - evaluation_start;
            
            log.event(3, "QUERY_WORKER_HANDLE_END",
                    new Object[] {
                        new Integer(request.getTransactionId()),
                        new Long(process_time),
                        new Long(evaluation_time),
                        new Float( (float) hits / (hits + misses) )
                    });
            
            return request;
        }
        catch (Exception ex)
        {
            throw new HandlerException("DISTRIBUTED_QUERY_ERROR", ex);
        }
    }

    /**
     * The name under which this handler is registered to receive requests.
     */
    @Override
    public String getHandlerName()
    {
        return "Query";
    }
}
