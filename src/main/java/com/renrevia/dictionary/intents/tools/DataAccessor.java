/*
 * Supplies questions as a text stream, a mapping of intents to matched questions, and notes.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.dictionary.intents.IntentException;

import java.io.Reader;
import java.util.Map;

public interface DataAccessor {
	
	public Reader getQuestions() throws IntentException;

	public Map getIntentQuestions() throws IntentException;
	  
	public String getNotes();

}
