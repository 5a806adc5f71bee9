package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.nlp.Sentence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

///////////////////////////////////////////////////////////////////
/**
 *  The date expression overwrites the input VILData with the current date, formatted
 *  using the given format.
 *
 */
public class DateExpression extends VILExpression {
	
	// name of this expression
	private static final String _DEFAULT_NAME = "date";
	
	// arguments
	private static final String _FORMAT = "format";

	// valid and required keys
	private static final String[] _VALIDKEYS = 
		new String[] { _FORMAT };
	private static final String[] _REQUIREDKEYS = 
		null;
	private static final String[][] _DEFAULTS = 
		new String[][] { { _FORMAT, "MMM d, yyyy" } };
	@Override
	protected String[] getValidKeys() {	return _VALIDKEYS; }
	@Override
	protected String[] getRequiredKeys() {	return _REQUIREDKEYS; }
	@Override
	protected String[][] getDefaultSettings() {	return _DEFAULTS; }

	
	/**
	 * creates an empty new expression
	 */
	public DateExpression() {
		super(_DEFAULT_NAME);
	}
	
	
	/*
	 * Replaces the data with the formatted current date.
	 */
	@Override
	protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {
		try {
			
			// get format
			String format = getArgument(_FORMAT);
			
			// complain if there is no sentence
			Sentence sent = data.getSentence();
			// No sentence is needed for formatting, but one is required here and its absence is an
			// error.
			if (sent == null) {
				throw new VILException("NOSENTENCEFOUND");
			}
			
			// get current date
			SimpleDateFormat formatter = new SimpleDateFormat(format,Locale.US);
			// Uses the time of evaluation in US locale, so month names are English whatever the
			// server locale.
			Date now = new Date();
			String date = formatter.format(now);
			// All input values are removed and replaced by one date value with no sentence ID
			// (-1).
			data.removeAll();
			data.addValue(date,-1);
			return;
		} catch (Exception e) {
			throw new VILException("ERROREVALUATINGEXPRESSION1",getName(),e);
		}
	}
	
}
