/*
 * An item of RatingEvents, printed after the event's fields as locale, ratingName, ratingNo and
 * transactionId. ratingNo starts at 0 and transactionId at -1, and transactionId repeats the
 * event's key of the same name.
 */
package com.renrevia.analytics.messages;

/**
 * A rating a user gave an answer list.
 */
public class Rating extends AbstractMessage {

	private static final long serialVersionUID = 8100L;

	private int transactionId = -1;
	private String locale;
	private String ratingName;
	private int ratingNo;

	public int getTransactionId() { return transactionId; }
	public void setTransactionId(int transactionId) { this.transactionId = transactionId; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getRatingName() { return ratingName; }
	public void setRatingName(String ratingName) { this.ratingName = ratingName; }
	public int getRatingNo() { return ratingNo; }
	public void setRatingNo(int ratingNo) { this.ratingNo = ratingNo; }
}
