/*
 * Carries Concept items. getItems returns the conceptList object itself, so whatever that list
 * holds when the event is written is what the writer prints, one line per concept.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.LoggableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The concepts a question matched.
 */
public class ConceptEvents extends AbstractEvent implements LoggableList {

	private static final long serialVersionUID = 8100L;

	private List<Concept> conceptList = new ArrayList<Concept>();

	public List<Concept> getConceptList() { return conceptList; }
	public void setConceptList(List<Concept> conceptList) { this.conceptList = conceptList; }

	public List getItems() {
		return conceptList;
	}
}
