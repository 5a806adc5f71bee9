/*
 * Carries Facet items. getItems returns the facetList itself, and the writer prints one line per
 * facet, or only the event's own line when the list is empty.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.LoggableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The facets browsed with a question.
 */
public class FacetEvents extends AbstractEvent implements LoggableList {

	private static final long serialVersionUID = 8100L;

	private List<Facet> facetList = new ArrayList<Facet>();

	public List<Facet> getFacetList() { return facetList; }
	public void setFacetList(List<Facet> facetList) { this.facetList = facetList; }

	public List getItems() {
		return facetList;
	}
}
