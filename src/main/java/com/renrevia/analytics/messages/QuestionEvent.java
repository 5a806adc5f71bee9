/*
 * The main event of a question. getFields keeps only its simple fields (text, normalizedText,
 * locale, type and the two dates) plus the common ones. The five nested events are AbstractMessage
 * subclasses and are skipped, so logging a QuestionEvent writes none of its concepts, intents,
 * facets, answers or segment. Each of those must be logged on its own to appear in the file.
 */
package com.renrevia.analytics.messages;

import java.util.Date;

/**
 * A question asked; carries the concepts, intents, facets, answers and user segment of its answer.
 */
public class QuestionEvent extends AbstractEvent {

	private static final long serialVersionUID = 8100L;

	private String text;
	private String normalizedText;
	private String locale;
	private String type;
	/**
	 * The dates go into the file through Date.toString, not TIMESTAMP_FORMAT, so they read
	 * differently from timestampStr in the same line.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * These may stay null, because getFields skips them by type before calling their getters.
	 */
	private ConceptEvents conceptEvents;
	private IntentEvents intentEvents;
	private FacetEvents facetEvents;
	private AnswerEvents answerEvents;
	private UserSegmentEvent userSegmentEvent;

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getNormalizedText() { return normalizedText; }
	public void setNormalizedText(String normalizedText) { this.normalizedText = normalizedText; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public Date getStartDate() { return startDate; }
	public void setStartDate(Date startDate) { this.startDate = startDate; }
	public Date getEndDate() { return endDate; }
	public void setEndDate(Date endDate) { this.endDate = endDate; }
	public ConceptEvents getConceptEvents() { return conceptEvents; }
	public void setConceptEvents(ConceptEvents conceptEvents) { this.conceptEvents = conceptEvents; }
	public IntentEvents getIntentEvents() { return intentEvents; }
	public void setIntentEvents(IntentEvents intentEvents) { this.intentEvents = intentEvents; }
	public FacetEvents getFacetEvents() { return facetEvents; }
	public void setFacetEvents(FacetEvents facetEvents) { this.facetEvents = facetEvents; }
	public AnswerEvents getAnswerEvents() { return answerEvents; }
	public void setAnswerEvents(AnswerEvents answerEvents) { this.answerEvents = answerEvents; }
	public UserSegmentEvent getUserSegmentEvent() { return userSegmentEvent; }
	public void setUserSegmentEvent(UserSegmentEvent userSegmentEvent) { this.userSegmentEvent = userSegmentEvent; }
}
