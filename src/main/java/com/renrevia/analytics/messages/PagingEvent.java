/*
 * A page change, written as one line with pageNo and questionText. answerEvents is an
 * AbstractMessage, so getFields skips it and the answers of the new page are not in that line.
 */
package com.renrevia.analytics.messages;

/**
 * A move to another page of answers.
 */
public class PagingEvent extends AbstractEvent {

	private static final long serialVersionUID = 8100L;

	private int pageNo;
	private String questionText;
	private AnswerEvents answerEvents;

	public int getPageNo() { return pageNo; }
	public void setPageNo(int pageNo) { this.pageNo = pageNo; }
	public String getQuestionText() { return questionText; }
	public void setQuestionText(String questionText) { this.questionText = questionText; }
	public AnswerEvents getAnswerEvents() { return answerEvents; }
	public void setAnswerEvents(AnswerEvents answerEvents) { this.answerEvents = answerEvents; }
}
