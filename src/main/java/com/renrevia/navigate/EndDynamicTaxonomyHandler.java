package com.renrevia.navigate;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.ResultState;
import com.renrevia.retrieve.index.MatchLite;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Final dyanmic taxonomy handler: finalizes the result set to be only included docs in the sticky facets
 */
public class EndDynamicTaxonomyHandler implements NamedHandler {
	public RequestContext handle(RequestContext rc) throws HandlerException {
		try {
			NavigationService navigation = Execution.context().navigation();
			FacetContainer fc = navigation.getFacetContainer();
			// Counts are refreshed before the in-effect facets are read.
			fc.count();
	    ArrayList allMatches = new ArrayList();
	    boolean selectedStickyFacets = false;
	    for (Iterator i = fc.getInEffect().iterator(); i.hasNext(); ) {
	      Facet facet = (Facet)i.next();
	      // Only facets under a sticky top-level facet restrict the result.
	      if (facet.getTopLevel().isSticky()) {
	      	selectedStickyFacets = true;
	        Map map = facet.classify(true, null);
	        ArrayList facetMatches = new ArrayList();
	        for (Iterator j = map.keySet().iterator(); j.hasNext(); ) {
	        	String type = (String) j.next();
	          List matches = (List) map.get(type);
	          MatchLite match = MatchLite.union(matches);
	          facetMatches.add(match);
	        }
	        if (!facetMatches.isEmpty()) {
	          allMatches.add(MatchLite.union(facetMatches));
	        }
	      }
	    }
      
	    if (selectedStickyFacets) {
	    	// The filter keeps documents common to every sticky match, which is an intersection
	    	// across facets; each facet's collections are combined first. If no sticky facet produced matches, the filter is
	    	// empty and every result is removed.
	    	TIntHashSet filter = allMatches.size() > 0 ? MatchLite.overlap(allMatches).getDocumentSet() : new TIntHashSet();
	    	int priorTransactionId = rc.getPriorTransactionId();
	    	QuestionHistory qh = rc.getQuestionHistory();
	    	// The filter applies to the prior transaction's result state, not to the current
	    	// request.
	    	QuestionEntry qe = qh.getEntry(priorTransactionId);
	    	ResultState rs = qe.getResultState();
	    	rs.filter(filter);
	    }
	    
	    return rc;
    } catch (RenreviaException e) {
    	throw new HandlerException("NAVIGATION_HANDLER", e);
    }		
	}

	public String getHandlerName() {
		return "Dynamic Taxonomy Finalizer";
	}
}
