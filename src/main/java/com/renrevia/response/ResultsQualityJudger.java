package com.renrevia.response;

import java.util.List;

/**
 * Decides whether search results are good enough to return or should be escalated to a person.
 */
public interface ResultsQualityJudger {
	/**
	 * @return Whether, based on the passed results, the search result passed to us is good enough
	 * for us to return to the user, or whether we should instead escalate the question to a human
	 */
	public boolean goodEnough( List results );
}
