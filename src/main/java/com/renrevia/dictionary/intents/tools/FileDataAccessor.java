/*
 * Reads the questions from the file at the given path, one per line, and wraps any failure to open
 * it in an IntentException.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.dictionary.intents.IntentException;

import java.io.FileReader;
import java.io.Reader;

public class FileDataAccessor extends DataAccessorAdapter {

	private static final String __ident = "$Revision: 1.2 $";
	
	private String _file;
	
	public FileDataAccessor(String file) {
		_file = file;
	}
	
	public Reader getQuestions() throws IntentException {
		try {
			return new FileReader(_file);
		} catch (Exception e) {
			throw new IntentException(e);
		}
	}

}
