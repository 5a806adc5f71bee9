/*
 * Carries RatingFeedback items, and getItems returns the ratingFeedbackList itself. Both that list
 * and the items property are Collections, so getFields leaves them out; the writer prints one line
 * per feedback instead.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.LoggableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments given with ratings.
 */
public class RatingFeedbackEvents extends AbstractEvent implements LoggableList {

	private static final long serialVersionUID = 8100L;

	private List<RatingFeedback> ratingFeedbackList = new ArrayList<RatingFeedback>();

	public List<RatingFeedback> getRatingFeedbackList() { return ratingFeedbackList; }
	public void setRatingFeedbackList(List<RatingFeedback> ratingFeedbackList) { this.ratingFeedbackList = ratingFeedbackList; }

	public List getItems() {
		return ratingFeedbackList;
	}
}
