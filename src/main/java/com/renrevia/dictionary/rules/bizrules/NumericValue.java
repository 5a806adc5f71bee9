/*
 * Holds a number operand as a Double. The parser creates one for atoms that start like a number,
 * and ComparisonCondition creates one for a preference compared with a number. The empty prefix
 * makes Condition.toString write the number bare.
 */
package com.renrevia.dictionary.rules.bizrules;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

/**
 * A number literal, or a preference compared with one.
 */
public class NumericValue extends ComparableValue
{
    private static final long serialVersionUID = 8100L;

    private static final String[] OPERATORS = {"<", "<=", "=", "!=", ">=", ">"};
    private static final String[] OPERATOR_TRANSLATIONS =
        {"less than", "at most", "equal to", "not equal to", "at least", "greater than"};

    public NumericValue() {
    }

    public NumericValue(double value) {
        _value = Double.valueOf(value);
    }

    public String getType() {
        return "NUMERIC_VALUE";
    }

    public void setValue(String value) throws BizRuleException {
        try {
            // Double.valueOf also accepts forms such as "1e3" and "-.5". Other text throws
            // BizRuleException wrapping the NumberFormatException.
            _value = Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new BizRuleException("Not a number: " + value, e);
        }
    }

    public void setValue(Object value) {
        // Number preference codes are widened to Double, so an Integer 10 equals 10.0. Other
        // objects, such as preference strings, are kept and make evaluate return false.
        _value = value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : value;
    }

    public String[] getValidOperators() {
        return OPERATORS;
    }

    public String[] getValidOperatorTranslations() {
        return OPERATOR_TRANSLATIONS;
    }

    public Format getFormat() {
        return new DecimalFormat("#,##0.########");
    }

    public String getPrefix() {
        return "";
    }

    public Object getDefaultValue() {
        return Double.valueOf(0);
    }

    public boolean evaluate(String operator, List values) throws BizRuleException {
        validateOperator(operator);
        if (values.size() != 2) throw new BizRuleException("Operator " + operator + " takes two operands");
        ComparableValue left = (ComparableValue) values.get(0);
        ComparableValue right = (ComparableValue) values.get(1);
        // A null operand means an unset preference. Comparing with it is false for every operator,
        // including "!=".
        if (left == null || right == null || !(left.getValue() instanceof Number)
            || !(right.getValue() instanceof Number))
            return false;
        double l = ((Number) left.getValue()).doubleValue();
        double r = ((Number) right.getValue()).doubleValue();
        return compare(operator, Double.compare(l, r));
    }

    public String toString() {
        // The grouping separators are removed so the text parses again: 12345.5 formats as
        // "12,345.5", then becomes "12345.5". At most eight decimal digits are kept.
        return _value == null ? "null" : getFormat().format(_value).replace(",", "");
    }
}
