/*
 * Holds a text value for business-rule evaluation and offers three operators: equality and
 * inequality ignoring case, and a case-insensitive substring test. evaluate takes both operands
 * from a two-element list and reads each one's getValue() as a string.
 */
package com.renrevia.dictionary.rules.bizrules;

import java.text.Format;
import java.util.List;

/**
 * A quoted text literal, or a preference compared with one. Comparison ignores case.
 */
public class StringValue extends ComparableValue
{
    private static final long serialVersionUID = 8100L;

    /**
     * Operators and their wording are paired by position, so "=" reads "is" and "!=" reads "is
     * not"; keep both arrays in the same order.
     */
    private static final String[] OPERATORS = {"=", "!=", "contains"};
    private static final String[] OPERATOR_TRANSLATIONS = {"is", "is not", "contains"};

    public StringValue() {
    }

    public StringValue(String value) {
        _value = value;
    }

    public String getType() {
        return "STRING_VALUE";
    }

    public void setValue(String value) {
        _value = value;
    }

    public String[] getValidOperators() {
        return OPERATORS;
    }

    public String[] getValidOperatorTranslations() {
        return OPERATOR_TRANSLATIONS;
    }

    public Format getFormat() {
        return null;
    }

    public String getPrefix() {
        return "";
    }

    public Object getDefaultValue() {
        return "";
    }

    public boolean evaluate(String operator, List values) throws BizRuleException {
        validateOperator(operator);
        if (values.size() != 2) throw new BizRuleException("Operator " + operator + " takes two operands");
        ComparableValue left = (ComparableValue) values.get(0);
        ComparableValue right = (ComparableValue) values.get(1);
        // A missing operand or operand value makes every operator false, "!=" included.
        if (left == null || right == null || left.getValue() == null || right.getValue() == null)
            return false;
        String l = left.getValue().toString();
        String r = right.getValue().toString();
        if (operator.equals("contains"))
            return l.toLowerCase().indexOf(r.toLowerCase()) != -1;
        // The comparison result is cut to 0 when equal ignoring case and 1 otherwise, so "ABC"
        // against "abc" passes 0 and "a" against "b" passes 1 rather than a negative number.
        return compare(operator, l.compareToIgnoreCase(r) == 0 ? 0 : 1);
    }

    public String toString() {
        return "\"" + _value + "\"";
    }
}
