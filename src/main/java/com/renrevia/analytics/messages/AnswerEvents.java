/*
 * An event whose items are Answer beans. getItems hands the answerList itself to the writer, which
 * prints one line per answer; the list is a Collection, so getFields leaves it out.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.LoggableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers shown for a question.
 */
public class AnswerEvents extends AbstractEvent implements LoggableList {

	private static final long serialVersionUID = 8100L;

	private int facetClickthruId = -1;
	private List<Answer> answerList = new ArrayList<Answer>();

	public int getFacetClickthruId() { return facetClickthruId; }
	public void setFacetClickthruId(int facetClickthruId) { this.facetClickthruId = facetClickthruId; }
	public List<Answer> getAnswerList() { return answerList; }
	public void setAnswerList(List<Answer> answerList) { this.answerList = answerList; }

	public List getItems() {
		return answerList;
	}
}
