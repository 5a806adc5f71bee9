/*
 * Takes a substring of the string values in the data, using the startindex and endindex arguments
 * as String.substring bounds, and replaces the data with one resulting value. Bounds outside a
 * value make substring throw, which is rethrown as a VILException.
 */
package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

import java.util.List;

/**
 * VIL Expression implementation
 */

public class SubstringExpression extends VILExpression {

	private static final String _DEFAULT_NAME = "substring";

	private static final String _STARTINDEX = "startindex";
	private static final String _ENDINDEX = "endindex";

	private static final String[] _VALIDKEYS = { _DEFAULT_NAME, _STARTINDEX, _ENDINDEX};
	private static final String[] _REQUIREDKEYS = null;
	private static final String[][] _DEFAULTS = { { _DEFAULT_NAME, "" }, { _STARTINDEX, "0" }, { _ENDINDEX, "" }};

	protected String[] getValidKeys() {
		return _VALIDKEYS;
	}

	protected String[] getRequiredKeys() {
		return _REQUIREDKEYS;
	}

	protected String[][] getDefaultSettings() {
		return _DEFAULTS;
	}

	public SubstringExpression() {
		super(_DEFAULT_NAME);
	}

	protected void evaluateSelf(VILData data, boolean onlyAdditive)
			throws VILException {
		try {
			// startindex must parse as an int; a non-numeric value throws NumberFormatException,
			// which the catch below wraps.
			int startIndex = Integer.parseInt(getArgument(_STARTINDEX));
			// -1 marks an absent or empty endindex, meaning the substring runs to the end of the
			// value; for "abcdef", start 1 and end 3 give "bc", while start 1 alone gives "bcdef".
			int endIndex = -1;
			String endIndexStr = getArgument(_ENDINDEX);
			if(endIndexStr != null && endIndexStr.length() > 0){
				endIndex = Integer.parseInt(endIndexStr);
			}

			int len = data.size();
			String value = null;
			String newValue = null;

			for (int i = 0; i < len; i++) {
				List values = data.getValue(i);
				if (values != null) {
					for (int j = 0; j < values.size(); j++) {
						value = (String) values.get(j);
						if(value != null){
							if(endIndex == -1){
								newValue = value.substring(startIndex);
							} else {
								newValue = value.substring(startIndex, endIndex);
							}
						}
					}
				}
			}
			data.removeAll();
			data.addValue(newValue, -1);
		} catch (Exception e) {
			throw new VILException("ERROREVALUATINGEXPRESSION1", getName(), e);
		}
	}
}
