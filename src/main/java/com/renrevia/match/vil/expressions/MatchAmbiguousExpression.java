package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

///////////////////////////////////////////////////////////////////
/**
 *  A match expression for ambiguous terms.  Not implemented: construction
 *  and evaluation throw UnsupportedOperationException.
 *
 */
public class MatchAmbiguousExpression extends VILExpression {
	
	// name of this expression
	private static final String _DEFAULT_NAME = "matchambig";
	
	// valid and required keys
	private static final String[] _VALIDKEYS =
		null;
	private static final String[] _REQUIREDKEYS = 
		null;
	private static final String[][] _DEFAULTS = 
		(String[][])null;
	@Override
	protected String[] getValidKeys() {	return _VALIDKEYS; }
	@Override
	protected String[] getRequiredKeys() {	return _REQUIREDKEYS; }
	@Override
	protected String[][] getDefaultSettings() {	return _DEFAULTS; }

	
	/**
	 * creates an empty new expression
	 */
	public MatchAmbiguousExpression() {
		super(_DEFAULT_NAME);
		// Any attempt to build this expression fails, so evaluateSelf can never be reached through
		// a normal instance.
		throw new UnsupportedOperationException("MatchAmbiguousExpression not implemented because it can probably go away.");
	}
	
	@Override
	protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {

		throw new UnsupportedOperationException("MatchAmbiguousExpression not implemented because it can probably go away.");
	}
}
