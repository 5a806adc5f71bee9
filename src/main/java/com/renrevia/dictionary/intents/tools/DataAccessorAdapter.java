/*
 * Builds on getQuestions to provide the intent mapping: subclasses supply only the question
 * stream. getIntentQuestions reads that stream line by line and matches each line against the
 * intents of the current execution context. getNotes defaults to the empty string.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.infra.Execution;

import gnu.trove.TIntHashSet;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DataAccessorAdapter implements DataAccessor {

	private static final String __ident = "$Revision: 1.2.2.1 $";

	public Map getIntentQuestions() throws IntentException {
		// Any exception from reading or matching is wrapped in an IntentException.
		try {
			return _getIntentQuestions();
		} catch (Exception e) {
			throw new IntentException(e);
		}
	}
	
	public Map _getIntentQuestions() throws Exception {
		// Maps each matching intent's name to the set of zero-based line positions of the
		// questions it matched.
		Map matched = new HashMap();
		
		BufferedReader b = new BufferedReader(getQuestions());

		String question = null;
		int id = 0;
		
		while ((question = b.readLine()) != null) {
			           
            if (question.length() > 200) {
            	id++;
                continue;                
            }
            
        	List intents = 
        		Execution.context().intents().findMatchingIntents(question);    
        		
        	for (int i = 0; i<intents.size(); i++) {
        		Intent intent = (Intent)intents.get(i);
        		String name = intent.getName();
        		
        		// Creates the set the first time an intent name is seen; a question matched twice
        		// by the same intent is stored once.
        		TIntHashSet ids = (TIntHashSet)matched.get(name);
        		if (ids == null) {
        			ids = new TIntHashSet();
        			matched.put(name, ids);
        		}
        		
        		ids.add(id);
        	}
                    
            id++;
            
        }
        
        // The reader obtained from getQuestions is closed here once every line has been read.
        b.close();

		return matched;
	}

	
	public String getNotes() {
		return "";
	}

}
