/*
 * An item of RatingFeedbackEvents. In the file its comments have tabs and line breaks turned into
 * spaces so the entry stays on one line, and its transactionId repeats the event's key.
 */
package com.renrevia.analytics.messages;

/**
 * The comments a user gave with a rating.
 */
public class RatingFeedback extends AbstractMessage {

	private static final long serialVersionUID = 8100L;

	private int transactionId = -1;
	private String comments;

	public int getTransactionId() { return transactionId; }
	public void setTransactionId(int transactionId) { this.transactionId = transactionId; }
	public String getComments() { return comments; }
	public void setComments(String comments) { this.comments = comments; }
}
