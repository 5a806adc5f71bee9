/*
 * Holds a date operand in one of three forms: a Date parsed from yyyy-MM-dd, a Date marked dynamic
 * that is set again to the current moment, or a lowercase weekday name with its Calendar constant.
 * setValue(String) picks the form. ComparisonCondition calls resetDynamicValue on each typed
 * operand before evaluate, which compares two DateValues either by weekday or by day key.
 */
package com.renrevia.dictionary.rules.bizrules;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A date: a literal (date:2012-06-18), the current day (date:today) or a day of the week
 * (date:monday). Dates compare by day; a day of the week compares with the weekday of the other
 * operand.
 */
public class DateValue extends ComparableValue
{
    private static final long serialVersionUID = 8100L;

    /**
     * The operators line up by index with OPERATOR_TRANSLATIONS; validateOperator rejects any
     * other.
     */
    private static final String[] OPERATORS = {"<", "<=", "=", "!=", ">=", ">"};
    private static final String[] OPERATOR_TRANSLATIONS =
        {"before", "on or before", "on", "not on", "on or after", "after"};

    protected static final String TODAY = "today";
    private static final String[] WEEKDAYS =
        {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    /** Calendar.SUNDAY..SATURDAY for a weekday symbol, else -1. */
    private int _weekday = -1;

    /** True when the value is the moment of evaluation (today, now). */
    private boolean _dynamic;

    public DateValue() {
    }

    public DateValue(Date value) {
        _value = value;
    }

    public String getType() {
        return "DATE_VALUE";
    }

    /** The symbol naming the moment of evaluation for this type. */
    protected String getCurrentSymbol() {
        return TODAY;
    }

    /**
     * Both flags are cleared first so a reused instance does not keep its earlier form. The symbol
     * and weekday checks use the trimmed lowercase text: "Monday" becomes weekday 2
     * (Calendar.SUNDAY 1 plus index 1) with value "monday".
     */
    public void setValue(String value) throws BizRuleException {
        String v = value.trim().toLowerCase();
        _weekday = -1;
        _dynamic = false;
        if (v.equals(getCurrentSymbol())) {
            _dynamic = true;
            _value = new Date();
            return;
        }
        for (int i = 0; i < WEEKDAYS.length; i++) {
            if (WEEKDAYS[i].equals(v)) {
                _weekday = Calendar.SUNDAY + i;
                _value = v;
                return;
            }
        }
        SimpleDateFormat format = (SimpleDateFormat) getFormat();
        // Non-lenient parsing rejects text such as 2012-02-30 instead of rolling it into March.
        format.setLenient(false);
        try {
            _value = format.parse(value.trim());
        } catch (ParseException e) {
            throw new BizRuleException("Bad " + getPrefix() + " value: " + value, e);
        }
    }

    /**
     * ComparisonCondition.resolve uses this for preference values. Clearing both flags makes a
     * Date set here compare as a plain day. A String set here makes evaluate return false unless
     * the other side is a weekday.
     */
    public void setValue(Object value) {
        _weekday = -1;
        _dynamic = false;
        _value = value;
    }

    /**
     * Only values set from the current symbol are renewed, so date:today is read at each
     * evaluation, not when the condition was parsed.
     */
    public void resetDynamicValue() {
        if (_dynamic) _value = new Date();
    }

    public String[] getValidOperators() {
        return OPERATORS;
    }

    public String[] getValidOperatorTranslations() {
        return OPERATOR_TRANSLATIONS;
    }

    public Format getFormat() {
        // A new format per call, so setLenient in setValue changes no shared instance.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public String getPrefix() {
        return "date";
    }

    public Object getDefaultValue() {
        return new Date();
    }

    /** The part of a date this type compares: the day. */
    protected long key(Date d) {
        // Packs year, month and day into one number that sorts like the dates: 2012-06-18 gives
        // 20120618. The time of day is dropped.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private static int weekday(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public boolean evaluate(String operator, List values) throws BizRuleException {
        validateOperator(operator);
        if (values.size() != 2) throw new BizRuleException("Operator " + operator + " takes two operands");
        Object l = values.get(0);
        Object r = values.get(1);
        // A null operand (an unset preference) or a non-date operand makes the comparison false
        // for every operator rather than an error.
        if (!(l instanceof DateValue) || !(r instanceof DateValue)) return false;
        DateValue left = (DateValue) l;
        DateValue right = (DateValue) r;
        // If either side is a weekday, weekday numbers are compared. On a Monday, (= date:today
        // date:monday) gives 2 - 2 = 0, true. Sunday counts as the earliest day.
        if (left._weekday != -1 || right._weekday != -1) {
            int lw = left._weekday != -1 ? left._weekday
                : left.getValue() instanceof Date ? weekday((Date) left.getValue()) : -1;
            int rw = right._weekday != -1 ? right._weekday
                : right.getValue() instanceof Date ? weekday((Date) right.getValue()) : -1;
            if (lw == -1 || rw == -1) return false;
            return compare(operator, lw - rw);
        }
        if (!(left.getValue() instanceof Date) || !(right.getValue() instanceof Date)) return false;
        long lk = key((Date) left.getValue());
        long rk = key((Date) right.getValue());
        return compare(operator, lk < rk ? -1 : lk == rk ? 0 : 1);
    }

    public String toString() {
        // today and weekdays are written back as their symbol so the text parses to the same form
        // again.
        if (_weekday != -1 || _dynamic) return String.valueOf(_dynamic ? getCurrentSymbol() : _value);
        return super.toString();
    }
}
