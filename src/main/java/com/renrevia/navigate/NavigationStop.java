/*
 * Final navigation step of a request: renders the live facet container as a GIML node in the
 * request's language and sets it as the response. It then copies the container's navigation state,
 * the question, the original question and the followup sentence information into the current
 * NavigationHistory state, where NavigationStart reads them back as the last state on the next
 * request. It also puts the displayed facets into the search event info.
 */
package com.renrevia.navigate;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.navigate.impl.NavigationState;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.util.xml.Node;

import java.util.List;

public class NavigationStop implements NamedHandler {
	
	static {
		new String("$Id: NavigationStop.java 42649 2012-06-18 16:26:55Z author2@vendor.example $");
	}
	
    public static final String CLUSTER_ID = "__auto-result-clusters";

	public RequestContext handle(RequestContext rc) throws HandlerException {
		try {
            NavigationService service = Execution.context().navigation();
                
            // Convert facet container to GIML node.

			FacetContainer fc = service.getFacetContainer();
			Node n = fc.toGIMLNode(rc.getLanguage());
			rc.setResponseNode(n);

			NavigationState state = NavigationHistory.getCurrentState(rc);
			
			
			// The container's state is captured after rendering, so the stored snapshot matches
			// what the response showed.
			state.setFacetContainerData(fc.getNavigationState());
			logAnalyticsInfo(rc, fc);
						
			// Save question & sentences for use in session navigation processing
			
			state.setQuestion(rc.getQuestion());
			state.setOriginalQuestion(rc.getOriginalQuestion());
			state.setFollowupInfo(rc.getFollowupSentenceInformation());
			
			
			return rc;
		}
		catch (RenreviaException e) {
			// Any RenreviaException is rethrown as a HandlerException tagged NAVIGATION_HANDLER.
			throw new HandlerException("NAVIGATION_HANDLER", e);
		}		
	}

	private void logAnalyticsInfo(RequestContext rc, FacetContainer fc) {
		//presentation logging of the displayed facets
		List list = fc.getDisplayedFacets();		
		// The displayed facets go into the search event info under the key BROWSE_FACETS.
		rc.getSearchEventInfo().put("BROWSE_FACETS", list);
	}
	public String getHandlerName() {
		return "Navigation Finalizer";
	}
}
