package com.renrevia.navigate;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.Range;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.navigate.impl.NavigationState;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Request handler run before search: restores the previous navigation state, applies facet
 * selections from the request, then logs selected facets.
 */
public class NavigationStart implements NamedHandler {

	static {
		new String("$Id: NavigationStart.java 54936 2013-11-05 11:11:36Z author1@vendor.example $");
	}

	public RequestContext handle(RequestContext rc) throws HandlerException {
		
		try {
			NavigationService navigation = Execution.context().navigation();
			FacetContainer fc = navigation.getFacetContainer();
			
			NavigationState state = null;
			int referenceId; 
			// Without a previous state the reference id is -1, passed on to toggleFacet.
			if ((state = NavigationHistory.getLastState(rc)) != null) {
				referenceId = state.getReferenceId();

			}
			else {
				referenceId = -1;
			}
			
			//add any dynamic facets onto the facetcontainer.
			if(state != null && state.getDynamicTaxonomies() != null ){
				ArrayList dynamicTaxonomies = state.getDynamicTaxonomies();
				for(int i = 0; i < dynamicTaxonomies.size() ;i++){
					fc.addFacet((Facet) dynamicTaxonomies.get(i)); 	
				}
			}
			
            if(state != null){
                fc.setNavigationState(state.getFacetContainerData());
                
            }
			//if asked, reset all facets
			if(rc.getFacetReset()){
				fc.resetFacets();
			}
			
			boolean oldQuestion = false;

			// If there are faceting restrictions, figure out which facets
			// we're selecting.
			
			String selectedFacets = rc.getFacet();
			ArrayList<String> facetList = new ArrayList<String>();

			if (!StringUtils.isEmpty(selectedFacets)) {
				// Facets arrive as a comma list; blank entries such as "a,,b" or " , " are skipped
				// after stripping.
				String[] strTokens = selectedFacets.split(",");
				
				for (int i=0;i<strTokens.length;i++) {
					String facet = StringUtils.strip(strTokens[i]);
					
					if (facet != null && !facet.equals("") ) {
						//if this is the first facet being added and there is no
						//current question, restore the previous question.
							if(facetList.size() == 0){
								String question = rc.getQuestion();
								if (question == null || question.equals("") ) {
									if (state != null) {
										String q = state.getQuestion();
										rc.setOriginalQuestion(state.getOriginalQuestion(), rc.getFacetPriorTransactionId());
										rc.setQuestion(q);
									    // oldQuestion is set only when a non-empty question was
									    // restored; an empty one still switches to browse mode
									    // below.
									    if (q != null && !q.equals("")) oldQuestion = true; 
									}
								}
							}

						facetList.add(facet);

						if (rc.getFacetShowAll()) {
							// Show all values of the facet and put it in effect.

							fc.showAll(facet);
							fc.inEffect(facet,true);
						} else {
							// Toggle the facet in effect status.

							fc.toggleFacet(referenceId, facet);
						}
						
						// If the previous question was restored, rewrite it around
						// the facet or mark the facet as expanded.
						
						if (oldQuestion) {
							// Safe to dereference state here: oldQuestion is only true when state
							// was non-null.
							Sentence sentence = state.getFollowupInfo().getSentence();
							Range expandRange = fc.getExpandingRange(facet, sentence);
							if (expandRange != null) {
								setExpandingQuestion(facet, fc, rc, sentence, expandRange);
							} else {
								fc.addExpandedFacet(facet);
							}
						}
					}
				}
			} 
			
			//if there are no facets selected get the facets found in the previous request
			//and turn them off.  (This to account for dynamic taxonomies)
			if(facetList.size() == 0 && state != null && state.getDynamicTaxonomies() != null ){
				ArrayList dynamicTaxonomies = state.getDynamicTaxonomies();
				for(int i = 0; i < dynamicTaxonomies.size() ;i++){
					Facet dynamicFacet = (Facet) dynamicTaxonomies.get(i);
					fc.inEffect(dynamicFacet.getName(),false); 	
				}
			}

			// Clearing is partial when an old question was restored, keeping what the restore set
			// up.
			fc.clear(!oldQuestion);

			// If there is no question in effect, we are browsing categories,
			// so set mode to browse.
			
			String question = rc.getQuestion();
			if (question == null || question.equals("")) {
				fc.browseMode(true);
			}
			
	        // Event logging code.
	        // For each classification in effect, log an event until a
	        // selected facet is found and recorded.
	        
	        Collection currentFacets = fc.getInEffect();
	        if (currentFacets != null) {
	            for (Iterator i = currentFacets.iterator(); i.hasNext();) {
	                Facet f = (Facet) i.next();
	                NavigationLogEvents.logFacetSelected(f.getFullName(), f.getDescription());
	               
	                // Every in-effect facet is logged, but the loop stops at the first one that
	                // was named in this request; later ones are not logged.
	                if(facetList.size() > 0 && facetList.contains(f.getFullName())){
	                	rc.getSearchEventInfo().put("Facet", f);
	                	break;
	                }
	            }
	        }
	        
	        return rc;

		} catch (RenreviaException e) {
			throw new HandlerException("Problem accessing navigation system", e);
		}
	}

	/**
	 * Blanks the tokens covered by the range and puts the facet description at its start, then
	 * rebuilds the question with the original separators.
	 */
	private boolean setExpandingQuestion(String facetName, FacetContainer fc, RequestContext rc, Sentence sentence, Range r) throws RenreviaException {
		String tokens[] = sentence.tokens();
		
        if (r == null) return false;
        
    	// Range end is inclusive: start 2, end 4 blanks three tokens.
    	for (int j = r.start(); j <= r.end(); j++ ) {
    		tokens[j] = "";
    	}

    	// Replace the matched range with the description of the expanding facet.
    	
    	Facet facet = fc.getFacet(facetName);
    	// A top-level facet leaves the range empty instead of inserting a description.
    	if (facet.getParent() != null) {
    		tokens[r.start()] = facet.getDescription();
    	}

    	StringBuffer sb = new StringBuffer();

        for (int i = 0; i < tokens.length; i++) {
            sb.append(tokens[i]).append(sentence.separator(i)); 
        }

        rc.setQuestion(sb.toString()); 
        return true;      		
	}
	
	public String getHandlerName() {
		return "Navigation Setup";
	}
}
