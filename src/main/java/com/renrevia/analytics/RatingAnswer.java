package com.renrevia.analytics;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.InfraLogEvents;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class iterates over the rating answers defined in the "analytics.rating" configuration.
 */
public class RatingAnswer {
	
	/**
	 * This function fetches the map of rating answers from the configuration and logs each
	 * rating answer name and number.
	 */
	public static void logRatingAnswerInfo() {
		Map ratings=null;

		try {
			ratings = (Map) Execution.context().config().get(new Key("analytics.rating"));
			if (ratings!=null && ratings.size()>0) {
				Set ratingsSet = ratings.entrySet();
				
				Iterator it = ratingsSet.iterator();
				while(it.hasNext()){
					Map.Entry entry = (Map.Entry)it.next();
					String ratingAnsName = (String)entry.getKey();
					// A non-Integer value throws ClassCastException, and a null value throws
					// NullPointerException on unboxing. Either lands in the catch, which stops
					// logging the remaining entries.
					int ratingAnsNumber = (Integer)entry.getValue();
					InfraLogEvents.logRatingAnswer(ratingAnsName,ratingAnsNumber);
				}
			}		
		} catch (Exception e) {
			Execution.context().log().event(0, "There was a problem logging the analytics rating.");
		}
	}
	
	/**
	 * This function fetches the name of the rating answer corresponding to the given rating answer number from the configuration.
	 * @param ratingAnsNumber - rating answer number for which name is to be fetched
	 * @return the rating answer name, or null if none matches
	 */
	public static String fetchRatingAnwerName(int ratingAnsNumber){
		String ratingAnswerName = null;
		Map ratings = null;
		Map.Entry entry;
		int ratingAnsNoValue;
		
		try {
			// The configuration is read again on every call.
			ratings = (Map)Execution.context().config().get(new Key("analytics.rating"));
			if (ratings != null && ratings.size() > 0){
				Set ratingsSet = ratings.entrySet();
				Iterator it = ratingsSet.iterator();
				while(it.hasNext()){
					entry = (Map.Entry)it.next();
					ratingAnsNoValue = (Integer)entry.getValue();
					// Returns the key of the first matching entry in map iteration order; if
					// several names share a number, which one wins depends on the map.
					if (ratingAnsNoValue == ratingAnsNumber){
						ratingAnswerName = (String)entry.getKey();
						break;
					}				
				}
			}
		}catch (Exception e) {
			// On any failure the result stays null, or keeps whatever name was already found.
			Execution.context().log().event(0, "There was a problem logging the analytics rating.");
		}
		return ratingAnswerName;
	}
}
