/*
 * Accepts a result list as soon as any one result scores at or above a configured threshold; an
 * empty list is never good enough.
 */
package com.renrevia.response;

import java.util.List;
import java.util.Map;

public class MaxValueResultsQualityJudger implements ResultsQualityJudger {
	
	public static final String THRESHOLD = "threshold"; 

	public static final String PARAMETER = "parameter"; 
	
	double _threshold;
	
	public MaxValueResultsQualityJudger(Map config) {
		
		Map params = (Map)config.get(PARAMETER);
		// The nested "parameter" map must hold "threshold" as a numeric string such as "0.75",
		// which is parsed once here.
		String threshold = (String)params.get(THRESHOLD);
		_threshold = Double.parseDouble (threshold);
		
	}

	@Override
	public boolean goodEnough(List results) {
		for (int i =0;i<results.size();i++) {
			Result r = (Result)results.get(i);
			double score = r.getScore();
			if (score>=_threshold)
				return true;
		}
		return false;
	}
}
