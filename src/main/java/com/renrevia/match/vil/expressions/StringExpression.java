/*
 * Joins every string value in the data, across all positions, into one string and replaces the
 * data with that single value. Values can be deduplicated, lowercased and backslash-escaped, are
 * separated by sep, and get the begin and end affixes when the result is non-empty or alwaysaffix
 * is set. For example, values "x" and "y" with begin "[", sep "," and end "]" give "[x,y]".
 */
package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VIL Expression implementation
 */

public class StringExpression extends VILExpression {

	private static final String _DEFAULT_NAME = "string";

	private static final String _BEGIN = "begin";
	private static final String _END = "end";
	private static final String _SEP = "sep";
	private static final String _NODUPS = "nodups";
	private static final String _LOWERCASE = "lowercase";
	private static final String _ALWAYSAFFIX = "alwaysaffix";
	private static final String _ESCAPE = "escape";

	private static final String[] _VALIDKEYS = { _ESCAPE, _BEGIN, _END, _SEP,
			_NODUPS, _LOWERCASE, _ALWAYSAFFIX };

	private static final String[] _REQUIREDKEYS = null;

	private static final String[][] _DEFAULTS = { { _BEGIN, "" },
			{ _SEP, " " }, { _END, "" }, { _ESCAPE, "" },
			{ _NODUPS, Boolean.toString(false) },
			{ _LOWERCASE, Boolean.toString(false) },
			{ _ALWAYSAFFIX, Boolean.toString(false) } };

	protected String[] getValidKeys() {
		return _VALIDKEYS;
	}

	protected String[] getRequiredKeys() {
		return _REQUIREDKEYS;
	}

	protected String[][] getDefaultSettings() {
		return _DEFAULTS;
	}

	public StringExpression() {
		super(_DEFAULT_NAME);
	}

	protected void evaluateSelf(VILData data, boolean onlyAdditive)
			throws VILException {
		try {
			StringBuffer buf = new StringBuffer();
			String begining = getArgument(_BEGIN);
			String sep = getArgument(_SEP);
			String end = getArgument(_END);
			String escape = getArgument(_ESCAPE);
			boolean alwaysAffix = getBooleanArgument(_ALWAYSAFFIX);
			boolean nodupsFlag = getBooleanArgument(_NODUPS);
			boolean lowercaseFlag = getBooleanArgument(_LOWERCASE);

			Map seenMap = null;
			if (nodupsFlag) {
				seenMap = new HashMap();
			}

			int len = data.size();

			boolean needSeparator = false;
			for (int i = 0; i < len; i++) {
				List values = data.getValue(i);
				if (values != null) {
					for (int j = 0; j < values.size(); j++) {
						String value = (String) values.get(j);

						// Duplicates are judged on the value before lowercasing, so "A" and "a"
						// are both kept.
						if (nodupsFlag) {
							if (seenMap.get(value) != null) {
								continue;
							} else {
								seenMap.put(value, value);
							}
						}

						// needSeparator is set only after a value is appended, so sep appears
						// between values and never before the first.
						if (needSeparator && sep != null) {
							buf.append(sep);
						}

						if (lowercaseFlag && value != null) {
							value = value.toLowerCase();
						}

						value = escape(escape, value);

						buf.append(value);
						needSeparator = true;
					}
				}
			}

			// With no values and alwaysaffix false the result is the empty string, without begin
			// or end.
			if ((buf.length() > 0) || (alwaysAffix)) {
				if (begining != null) {
					buf.insert(0, begining);
				}

				if (end != null) {
					buf.append(end);
				}
			}

			data.removeAll();
			data.addValue(buf.toString(), -1);
		} catch (Exception e) {
			throw new VILException("ERROREVALUATINGEXPRESSION1", getName(), e);
		}
	}

	/**
	 * Puts a backslash before each character of value that appears in the escape set, so with
	 * escape set to a double quote the value a"b becomes a\"b; an empty escape set returns value
	 * unchanged.
	 */
	private String escape(String escape, String value) {
		if (escape.equals("")) {
			return value;
		}
		StringBuffer newStr = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (escape.indexOf(c) != -1) {
				newStr.append("\\");
			}
			newStr.append(c);
		}
		return newStr.toString();
	}
}
