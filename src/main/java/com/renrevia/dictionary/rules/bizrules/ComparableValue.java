package com.renrevia.dictionary.rules.bizrules;

import java.io.Serializable;
import java.text.Format;
import java.util.List;

/**
 * A typed operand of a business condition: a literal ("abc", 12, date:2012-06-18), a symbolic
 * value resolved when the condition is evaluated (date:today, time:now, facet:selected), or the
 * value of a preference converted to the type of the literal it is compared with.
 * <p>
 * Subclasses need a public no-argument constructor: the factory and the business-condition
 * editor create them by reflection.
 */
public abstract class ComparableValue implements Serializable
{
    private static final long serialVersionUID = 8100L;

    /**
     * Subclasses parse literal text into this field; setValue(Object) stores its argument without
     * parsing.
     */
    protected Object _value;

    private String _symbolicValue;

    /** The type name shown by the editors. */
    public abstract String getType();

    public abstract String[] getValidOperators();

    public abstract String[] getValidOperatorTranslations();

    /** The format of literal values, or null if values are not formatted. */
    public abstract Format getFormat();

    /** The prefix that marks literals of this type in a condition ("date" in date:today). */
    public abstract String getPrefix();

    public abstract Object getDefaultValue();

    /** Sets the value from the text of a literal (without its prefix). */
    public abstract void setValue(String value) throws BizRuleException;

    /**
     * Applies the operator to the operands, which are of this type once resolved; a null operand
     * means an unset preference.
     */
    public abstract boolean evaluate(String operator, List values) throws BizRuleException;

    /**
     * Stores the object as is, with no parsing or type check; ComparisonCondition uses this for
     * Date and Number preference values.
     */
    public void setValue(Object value) {
        _value = value;
    }

    public Object getValue() {
        return _value;
    }

    /** The text of the operand as written in the condition, e.g. "date:today". */
    public String getSymbolicValue() {
        return _symbolicValue;
    }

    public void setSymbolicValue(String symbolicValue) {
        _symbolicValue = symbolicValue;
    }

    /** Re-reads values that depend on the moment of evaluation; literals keep their value. */
    public void resetDynamicValue() throws BizRuleException {
    }

    protected void validateOperator(String operator) throws BizRuleException {
        if (indexOfOperator(operator) == -1)
            throw new BizRuleException("Unknown Business Rule Operator: " + operator);
    }

    protected int indexOfOperator(String operator) {
        String[] ops = getValidOperators();
        for (int i = 0; i < ops.length; i++) {
            // An exact, case-sensitive match against the operators of this type.
            if (ops[i].equals(operator)) return i;
        }
        return -1;
    }

    /**
     * Applies a relational operator to the result of a compareTo between the two operands.
     */
    protected static boolean compare(String operator, int cmp) throws BizRuleException {
        // Only the sign of cmp is read, so any compareTo result works: cmp -5 with "<=" gives
        // true.
        if (operator.equals("<")) return cmp < 0;
        if (operator.equals("<=")) return cmp <= 0;
        if (operator.equals("=")) return cmp == 0;
        if (operator.equals("!=")) return cmp != 0;
        if (operator.equals(">=")) return cmp >= 0;
        if (operator.equals(">")) return cmp > 0;
        // Any operator besides these six has to be handled by the subclass before calling compare.
        throw new BizRuleException("Unknown Business Rule Operator: " + operator);
    }

    /**
     * The literal as it is written back into a condition after its prefix.
     */
    public String toString() {
        Format format = getFormat();
        // Unset values, and types without a format, give String.valueOf, which is "null" for no
        // value.
        if (_value != null && format != null) return format.format(_value);
        return String.valueOf(_value);
    }
}
