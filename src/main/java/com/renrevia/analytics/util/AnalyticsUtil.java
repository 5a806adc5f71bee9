package com.renrevia.analytics.util;

import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * This is a utility class to map between questions for the analytics integration
 * 
 */
public class AnalyticsUtil {

/**
 * Returns the first child's original question id when it is positive, else -1; a null or empty
 * child list also gives -1, and later children are never consulted.
 */
public static int findLatestOriginalQuestionId(QuestionHistory qh) {
					
		   int currentQuestionId = -1;
	
		   List children = qh.getChildren();
	
		   if(children!=null) {
		      // only the first child entry is examined
		      for(Iterator iter = children.iterator(); iter.hasNext();) {
		  	    QuestionEntry qe = (QuestionEntry)iter.next();
			    int qId = qe.getOriginalQuestionId();
			    if(qId>0) {
			       currentQuestionId = qId;
			    }
				break;
		      }
		   }
	
		return currentQuestionId;
	}

}
