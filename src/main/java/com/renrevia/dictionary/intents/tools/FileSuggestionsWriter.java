/*
 * Writes intent suggestions as separator-delimited text lines, either to standard output or to a
 * file. writeHeaders emits the seven column names, and write(IntentSuggestion) emits one row with
 * the columns in the same order. close flushes and closes the writer, and finalize calls close as
 * well.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.nlp.cluster.Cluster;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

public class FileSuggestionsWriter extends SuggestionsWriter {

	private static final String __ident = "$Revision: 1.2 $";
	
	PrintWriter _writer = null;
	
	String _separator = null;
	
	/**
	 * With no file given, output goes to standard output through a PrintWriter.
	 */
	public FileSuggestionsWriter(String separator) {
		_separator = separator;
		_writer =
			new PrintWriter(
				new OutputStreamWriter(System.out));
	}
	
	public FileSuggestionsWriter(String file, 
			String separator) 
			throws IntentException {
		try {
			_writer = new PrintWriter(new FileWriter(file));
			_separator = separator;
		} catch (IOException e) {
			throw new IntentException(e);
		}
	}
	
	public void write(String string) {
		_writer.println(string);
		_writer.println();
	}
	
	/**
	 * For example, with separator "," the line starts "Suggested Name,Score,Questions in
	 * Category".
	 */
	public void writeHeaders() {
		_writer.println("Suggested Name" + _separator + 
						"Score" + _separator + 
						"Questions in Category" + _separator +
						"Existing Intent Name" + _separator + 
						"New Intent Needed" + _separator + 
						"New Child Intent Needed" + _separator +
						"Value for Intent Parameter");						
	}
	
	public void write(IntentSuggestion suggestion) {
		Cluster c = suggestion.getCluster(); 			 
		Map parameters = suggestion.getParameters();
		
		// The parameter column stays empty when the parameters are null or empty, so every row
		// keeps seven columns.
		String paramStr = "";
		if (parameters!=null && parameters.size()!=0) {
			paramStr = parameters.toString();
		}

		// Fills the columns from the cluster's label, its score and the size of its ID collection,
		// followed by the suggestion's intent, its new-intent and sub-intent flags and the
		// parameters.
		_writer.println(
			c.getLabel() + _separator + 
			c.getScore() + _separator +
			c.getIDs().size() + _separator +
			suggestion.getIntent() + _separator + 
			suggestion.isNewIntent() + _separator +
			suggestion.isSubIntent() + _separator +
			paramStr);
	}
		
	public void close() {
		_writer.flush();
		_writer.close();
	}
	
	/**
	 * Closes the writer during finalization as well, then always runs the superclass finalizer.
	 */
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

}
