/*
 * A single click, not a list, so the log file gets one line: these fields merged with the
 * AbstractEvent fields and sorted by name.
 */
package com.renrevia.analytics.messages;

/**
 * A click on an answer.
 */
public class ClickthruEvent extends AbstractEvent {

	private static final long serialVersionUID = 8100L;

	private int facetClickthruId = -1;
	private String locale;
	private int answerId = -1;
	/**
	 * The enum reaches the file line through toString as its constant name, for example
	 * type=SEARCH.
	 */
	private Actions.Products type;
	private String questionText;
	private String answerText;
	private String answerUrl;
	/**
	 * Starts at 0, unlike answerId and facetClickthruId, which start at -1, so an unset position
	 * cannot be told apart from position 0.
	 */
	private int clickthruPosition;

	public int getFacetClickthruId() { return facetClickthruId; }
	public void setFacetClickthruId(int facetClickthruId) { this.facetClickthruId = facetClickthruId; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public int getAnswerId() { return answerId; }
	public void setAnswerId(int answerId) { this.answerId = answerId; }
	public Actions.Products getType() { return type; }
	public void setType(Actions.Products type) { this.type = type; }
	public String getQuestionText() { return questionText; }
	public void setQuestionText(String questionText) { this.questionText = questionText; }
	public String getAnswerText() { return answerText; }
	public void setAnswerText(String answerText) { this.answerText = answerText; }
	public String getAnswerUrl() { return answerUrl; }
	public void setAnswerUrl(String answerUrl) { this.answerUrl = answerUrl; }
	public int getClickthruPosition() { return clickthruPosition; }
	public void setClickthruPosition(int clickthruPosition) { this.clickthruPosition = clickthruPosition; }
}
