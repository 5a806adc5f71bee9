/*
 * A facet click, logged as one line. Its answerEvents is an AbstractMessage, so getFields skips it
 * and those answers are not written with this event; they reach the file only when logged as an
 * event of their own.
 */
package com.renrevia.analytics.messages;

/**
 * A click on a facet to narrow the answers.
 */
public class FacetClickthruEvent extends AbstractEvent {

	private static final long serialVersionUID = 8100L;

	private String name;
	private String fullPath;
	private String type;
	private AnswerEvents answerEvents;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFullPath() { return fullPath; }
	public void setFullPath(String fullPath) { this.fullPath = fullPath; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public AnswerEvents getAnswerEvents() { return answerEvents; }
	public void setAnswerEvents(AnswerEvents answerEvents) { this.answerEvents = answerEvents; }
}
