/*
 * Rewrites each string value in the data in place, replacing the whole value with the replace
 * argument when it matches the find argument. A match is either exact equality or, when contains
 * is set, find occurring anywhere in the value, and either comparison can ignore case. Null
 * entries, and positions with no value list, are replaced only when find is null. Any failure
 * during evaluation is rethrown as a VILException carrying the expression name.
 */
package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

import java.util.List;

/**
* VIL Expression implementation
*/

public class ReplaceExpression extends VILExpression {

    private static final String _DEFAULT_NAME = "replace";

    private static final String _FIND            = "find";
    private static final String _REPLACE         = "replace";
    private static final String _CASESENSITIVE   = "casesensitive";
    private static final String _CONTAINS        = "contains";

    private static final String[] _VALIDKEYS = {
        _FIND, _REPLACE, _CASESENSITIVE, _CONTAINS
    };

    private static final String[] _REQUIREDKEYS = null;

    /**
     * Pairs each key with its default string; both flags default to "false", which means exact,
     * case-insensitive matching.
     */
    private static final String[][] _DEFAULTS = {
        { _FIND, null },
        { _REPLACE, null },
        { _CASESENSITIVE, Boolean.toString(false) },
        { _CONTAINS, Boolean.toString(false) }
    };

    protected String[] getValidKeys() { return _VALIDKEYS; }

    protected String[] getRequiredKeys() { return _REQUIREDKEYS; }

    protected String[][] getDefaultSettings() { return _DEFAULTS; }

    public ReplaceExpression() {
        super(_DEFAULT_NAME);
    }

    protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {
        try {
            String find = getArgument(_FIND);
            String replace = getArgument(_REPLACE);
            boolean caseSensitive = getBooleanArgument(_CASESENSITIVE);
            boolean contains = getBooleanArgument(_CONTAINS);

            int len = data.size();
            for (int i=0; i<len; i++) {
                List values = data.getValue(i);
                if (values == null) {
                    // A missing value list is treated like a null value, so with find null the
                    // position itself is set to the replace value.
                    if (find == null) {
                        data.setValue(i, replace);
                    }
                } else {
                    for (int j=0; j<values.size(); j++) {
                        String value = (String)values.get(j);
                        if (value == null) {
                            if (find == null) {
                                values.set(j,replace);
                            }
                        } else {
                            boolean found = false;
                            // The whole value is replaced, not only the matched part: with find
                            // "ab", value "xAby" and case-insensitive contains,
                            // "xaby".indexOf("ab") is 1, so all of "xAby" becomes the replace
                            // value.
                            if (contains) {
                                int index = -1;
                                if (caseSensitive) {
                                    index = value.indexOf(find);
                                } else {
                                    // Both sides are lowercased so indexOf ignores case;
                                    // equalsIgnoreCase below does the same for the exact-match
                                    // branch.
                                    String find_lower = find.toLowerCase();
                                    String value_lower = value.toLowerCase();
                                    index = value_lower.indexOf(find_lower);
                                }
                                if (index >= 0) {
                                    found = true;
                                }
                            } else {
                                if (caseSensitive) {
                                    if (value.equals(find)) {
                                        found = true;
                                    }
                                } else {
                                    if (value.equalsIgnoreCase(find)) {
                                        found = true;
                                    }
                                }
                            }

                            if (found) {
                                values.set(j, replace);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above, including a ClassCastException from a non-string
            // entry, is wrapped here with the expression name.
            throw new VILException("TRANSLATIONERROR", getName(), e);
        }
    }
}
