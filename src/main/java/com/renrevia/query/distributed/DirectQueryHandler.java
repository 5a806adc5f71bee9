/*
 * Serves one distributed direct IML query. It decodes the request into a DirectInput, a list of
 * facet names and a list of collection names. It then marks those facets in effect and evaluates
 * the IML against each collection through the index service. The non-null queries and the facet
 * container's counts are packed into a DistributedQueryWorkerDirectResult and set as the response
 * node. Timing and the query cache hit ratio are logged at the start and end, and any checked
 * failure is rethrown as a HandlerException with the "DISTRIBUTED_QUERY_ERROR" id.
 */
package com.renrevia.query.distributed;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.request.HandlerException;
import com.renrevia.request.ILogConstants;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.cache.QueryCache;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.NodeDecodingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The handler for servicing a distributed request for a direct IML query.
 */
public class DirectQueryHandler
  implements NamedHandler,
             ILogConstants
{

  static
  {
    new String( "$Id: DirectQueryHandler.java 42649 2012-06-18 16:26:55Z builder@build.example $" );
  }

  public RequestContext handle(
                                RequestContext request
                              )
      throws HandlerException
  {
    // This start time covers the whole request, from decoding to building the response.
    // evaluation_start later times only the collection loop.
    long process_start = System.currentTimeMillis();
    BinaryNode queryNode = request.getDistributedQueryInput();
    Object[] queryParts = null;
    try
    {
      // The raw value must be an Object array whose parts come in a fixed order. The casts on the
      // three parts below sit outside any try, so a mismatched part throws ClassCastException
      // instead of HandlerException.
      queryParts = (Object[])queryNode.getRaw();
    }
    catch ( NodeDecodingException ex )
    {
      throw new HandlerException( "DISTRIBUTED_QUERY_ERROR", ex );
    }
    DirectInput input = (DirectInput)queryParts[0]; // Query and its attributes from request;
    List navigationState = (List)queryParts[1]; // names of the facets in effect
    List collectionNames = (List)queryParts[2]; // the collections to query
    Execution context = Execution.context();
    Log log = context.log();
    try
    {
      FacetContainer fc = context.navigation().getFacetContainer();
      // Each named facet is switched on in the container that supplies the counts read after
      // evaluation.
      for ( int i = 0; i < navigationState.size(); i++ )
        fc.inEffect( (String)navigationState.get( i ), true );

    }
    catch ( NavigationException ex )
    {
      throw new HandlerException( "DISTRIBUTED_QUERY_ERROR", ex );
    }
    try
      {
        log.event( 3, "QUERY_WORKER_HANDLE_DIRECT_START", new Integer( request.getTransactionId() ) );
        String iml = input.getIML();
        Language language = input.getLanguage();
        Collection attrs = input.getAttributes();
        String facets = input.getFacetRestriction();
        int max = input.getMaxResults();
        int combiner = input.getCombiner();
        int maxResultsPerDoc = input.getMaxResultsPerDoc();
        int purpose = input.getPurpose();
        // Pickup the index service.
        IndexService index = context.index();
        // Cache counters are taken before the loop, so the hits and misses reported cover only
        // this evaluation.
        QueryCache queryCache = Execution.context().getUDS().getQueryCache();
        int beg_hit = queryCache.getCacheHits();
        int beg_miss = queryCache.getCacheMisses();

        // Iterate over collections.
        ArrayList queries = new ArrayList();
        long evaluation_start = System.currentTimeMillis();
        for ( int i = 0; i < collectionNames.size(); i++ )
          {
            String collectionName = (String)collectionNames.get( i );

            DirectQuery query = null;
            // If attributes are present, the attribute and combiner overload is used and the facet
            // restriction and purpose are ignored. Otherwise facets and purpose are passed.
            if ( attrs != null )
            {
              log.event( 4, "QUERY_WORKER_HANDLE_DIRECT_INFO_WITH_ATTRIBUTES",
                  new Object[]{ iml, collectionName, language.getName(), new Integer( max ), attrs, new Integer( combiner ) } );
              query = index.evaluate( iml, collectionName, language, max, maxResultsPerDoc, attrs, combiner );
            }
            else
            {
              log.event( 4, "QUERY_WORKER_HANDLE_DIRECT_INFO_WITH_FACETS",
                  new Object[]{ iml, collectionName, language.getName(), new Integer( max ), facets } );
              query = index.evaluate( iml, collectionName, language, max, maxResultsPerDoc, facets, purpose );
            }
            // A null query is logged and skipped, so the result can hold fewer queries than there
            // are collections.
            if ( query != null )
            {
              queries.add( query ); // collect queries for each collection
              log.event( 4, "QUERY_WORKER_HANDLE_DIRECT_RESULT_SIZE", collectionName, new Integer( query.getResultList().size() ) );
            } else
            {
              log.event( 1, "NO_DIRECT_QUERY", new Object[]{ iml, collectionName } );
            }
          }
        long evaluation_stop = System.currentTimeMillis();
        int end_hit = queryCache.getCacheHits();
        int end_miss = queryCache.getCacheMisses();
        int hits = end_hit - beg_hit;
        int misses = end_miss - beg_miss;
        // This forced miss keeps the ratio below from dividing zero by zero. With no cache
        // activity, the ratio becomes 0/(0+1) = 0.0 instead of NaN.
        if ( misses == 0 && hits == 0 )
          misses = 1;

        FacetContainer fc = context.navigation().getFacetContainer();
        // The counts are read after the loop, so they reflect the facets set at the start of the
        // request.
        Object[] counts = fc.getCounts();
        // The load level is never set here, so it stays at 0.
        DistributedQueryWorkerDirectResult result = new DistributedQueryWorkerDirectResult( queries, counts );
        // Put result into response node.
        BinaryNode bn = new BinaryNode( "distributedQueryOutput", result );
        request.setResponseNode( bn );

        long process_stop = System.currentTimeMillis();
        long process_time = process_stop - process_start;
        long evaluation_time = evaluation_stop - evaluation_start;
        // The last value is the hit ratio. For example, 3 hits and 1 miss give 3/(3+1) = 0.75.
        log.event( 3, "QUERY_WORKER_HANDLE_DIRECT_END", new Object[]{ new Integer( request.getTransactionId() ), new Long( process_time ),
                                                                            new Long( evaluation_time ),
                                                                            new Float( (float)hits / ( (float)hits + (float)misses ) ) } );

      }
      catch ( Exception ex )
      {
        throw new HandlerException( "DISTRIBUTED_QUERY_ERROR", ex );
      }
    return request;
  }

  public String getHandlerName()
  {
    return "Distributed Query";
  }

}
