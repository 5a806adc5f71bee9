package com.renrevia.query;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.index.impl.scoring.DirectIMLQuery;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A simple implementation of QueryService which functions by evaluating
 * IML directly on the index service.
 *
 */
public class SimpleQueryServiceImpl implements QueryService,
                                               ServiceLifecycle,
                                               QueryServiceConstants,
                                               QueryServiceLogConstants {

    /** The local execution context. */
    protected Execution exec_ctx = null;

    /** The IQ log object for this service. */
    protected Log iq_log = null;

    /** The index service which living behind the implementation. */
    protected IndexService idx_svc = null;

    /** The default language of IQ supported system. */
    protected Language default_language = null;

    /**
     * Any failure during init, including a missing context, becomes a ConfigControllerException.
     */
    public SimpleQueryServiceImpl( Map svc_config ) throws ConfigException
    {
        try {
            init( svc_config );
        } catch ( Exception e ) {
            // Wrapped so callers see a config failure rather than the raw cause.
            throw new ConfigControllerException( e );
        }
    }

    /**
     * The config map is ignored; everything comes from the current execution context, so this must
     * run on a thread where one is set.
     */
    private void init( Map svc_conf ) throws Exception
    {
        exec_ctx = Execution.context();
        default_language = exec_ctx.language();
        iq_log = exec_ctx.log();
        // The context is fetched again here; the index service is the one all queries in this
        // class run against.
        idx_svc = Execution.context().index();
        iq_log.event( 2, QRY_SVC_INFO, "Successfully initiated QueryService using SimpleQueryServiceImpl" );
    }
    
    /**
     * Returns the ScoringQuery object which can be used to retrieve
     * scored references up to the requested threshold.
     *
     * @param in the scoring query input
     * @return the scoring query to be evaluated
     */
    public ScoringQuery performSearchComponents( ScoringInput in ) throws Exception
    {
        // Evaluation is delegated straight to the index; no workers or distribution are involved.
        return idx_svc.evaluate( in );
    }

    /**
     * Performs a direct IML query against each of the given collections
     * and aggregates the results, up to the maximum, into a single query.
     * @param di the direct query input
     * @param colls a list of collection names
     */
    public ArrayList performQuery( DirectInput di, Collection colls ) throws Exception
    {
        /** Input values. */
        String iml = di.getIML();
        Language lang = di.getLanguage();
        Collection attrs = di.getAttributes();
        String facets = di.getFacetRestriction();
        // Caps the merged total over all collections, not each collection.
        int max = di.getMaxResults();
        int maxResultsPerDoc = di.getMaxResultsPerDoc();
        int combiner = di.getCombiner();
        int purpose = di.getPurpose();
        /** Temporary working container to keep Query objects for output. */
        ArrayList queries = new ArrayList(1);
        /** Container for the final query result. */
        ArrayList results = new ArrayList();
        
        /** Evaluate the query against each collection. */
        for( Iterator i=colls.iterator(); i.hasNext(); ){
            String coll = (String) i.next();
            DirectQuery query;
            // Attributes take precedence; facets and purpose are used only when no attributes are
            // given.
            if( attrs != null )
                query = idx_svc.evaluate( iml, coll, lang, max, maxResultsPerDoc, attrs, combiner );
            else
                query = idx_svc.evaluate( iml, coll, lang, max, maxResultsPerDoc, facets, purpose );
            // Now aggregate to the single list.
            if( query != null ) {
                List r = query.getResults();
                // Results are appended in collection order, so earlier collections fill the cap
                // first. With max 10 and collections returning 6 and 8, all 6 of the first and 4
                // of the second are kept.
                for( int k=0; k<r.size(); k++  ) {
                    results.add( r.get(k) );
                    // Checks equality after each add, so a max of zero or less never matches and
                    // no cap applies.
                    if( results.size() == max )
                        break;
                }
                // Leaves the outer loop too once the cap is hit, skipping remaining collections.
                if( results.size() == max )
                    break;
            }
        }
        // Create the wrapper query and add to output list.
        queries.add( new DirectIMLQuery(results,max,maxResultsPerDoc));
        // Always one wrapper query, even with no collections or no results.
        return queries;
    }

    /**
     * Shutdown; no-op implementation.
     */
    public void shutdown( Context context ) throws TransportException {
    }

    /**
     * Returns whether this ServiceLifecycle instance is shutdown.
     */
    public boolean isShutdown() {
        // Shutdown is a no-op, so the service never reports being shut down.
        return ( false );
    }

    /**
     * Adds a QueryWorker; no-op implementation.
     */
    public void addQueryWorker(String id, String group, QueryWorker qw, int threads) throws Exception {}

    /**
     * Removes a local QueryWorker; no-op implementation
     */
    public void removeQueryWorker(String uuid) throws Exception {}

}
