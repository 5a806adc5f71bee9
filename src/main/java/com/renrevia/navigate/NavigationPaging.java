package com.renrevia.navigate;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.navigate.impl.NavigationState;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.util.xml.Node;

import java.util.ArrayList;

/**
 * Request handler named "Paging". It rebuilds the facet navigation state saved in the last history
 * entry and returns it as the response node.
 */
public class NavigationPaging implements NamedHandler
{
    static
    {
        new String("$" + "Id: NavigationPaging.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    /**
     * Handle the operation
     * @param rc : request context
     * @return the request context along with the appropriate output nodes filled up
     */
    @Override
    public RequestContext handle(RequestContext rc ) throws HandlerException
    {
        
        try
        {
            // With no facet container, the request context is returned unchanged and no response
            // node is set.
            FacetContainer fc = Execution.context().navigation().getFacetContainer();
            if( fc != null ) {
                
                // A null last state means there is no history yet, so nothing is restored or
                // reset.
                NavigationState oldState = NavigationHistory.getLastState(rc);
                if( oldState != null && oldState.getDynamicTaxonomies() != null ) {
                    ArrayList dynamicTaxonomies = oldState.getDynamicTaxonomies();
                    for( int i = 0; i < dynamicTaxonomies.size(); i++ ) {
                        // Dynamic taxonomies are re-added before the saved state is applied, so
                        // state referring to those facets finds them in the container.
                        fc.addFacet((Facet) (dynamicTaxonomies.get(i)));
                    }
                }
                
                
                //restore the navigational state from the last history state
                if( oldState != null ) {
                    // The saved facet data, including counts, replaces the container's current
                    // navigation state.
                    fc.setNavigationStateWithCounts( oldState.getFacetContainerData() );
                    //  Reset all facets if requested
                    if(rc.getFacetReset()) {
                        // The reset runs after the restore, so a reset request clears the state
                        // that was just restored.
                        fc.resetFacets();
                    }
                    
                    Node facets = fc.toGIMLNode(rc.getLanguage());
                    rc.setResponseNode(facets);
                }
            }
            return rc;
        }
        catch ( RenreviaException ie )
        {
            // Wraps any RenreviaException in a HandlerException tagged "NAVIGATION_HANDLER" so
            // callers only deal with the handler exception type.
            throw new HandlerException("NAVIGATION_HANDLER", ie);
        }
    }

    /**
     * Get the handler name.
     */
    @Override
    public String getHandlerName()
    {   
        // This name is the value the handler is registered and looked up under.
        return "Paging";
    }

}
