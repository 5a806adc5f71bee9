/*
 * Carries Rating items. getItems returns the ratingList itself, so the writer prints one line per
 * rating, or just the event's line when the list holds no rating.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.LoggableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The ratings given to an answer list.
 */
public class RatingEvents extends AbstractEvent implements LoggableList {

	private static final long serialVersionUID = 8100L;

	private List<Rating> ratingList = new ArrayList<Rating>();

	public List<Rating> getRatingList() { return ratingList; }
	public void setRatingList(List<Rating> ratingList) { this.ratingList = ratingList; }

	public List getItems() {
		return ratingList;
	}
}
