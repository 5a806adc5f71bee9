/*
 * Specializes the date value for times of day with its own type name, operator wording, HH:mm
 * format, "time" prefix and "now" symbol; the key method keeps only the hour and minute of a Date,
 * dropping the date and the seconds.
 */
package com.renrevia.dictionary.rules.bizrules;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A time of day: a literal (time:17:30) or the moment of evaluation (time:now). Times compare by
 * minute of the day.
 */
public class TimeValue extends DateValue
{
    private static final long serialVersionUID = 8100L;

    private static final String[] OPERATOR_TRANSLATIONS =
        {"before", "at or before", "at", "not at", "at or after", "after"};

    public TimeValue() {
    }

    public String getType() {
        return "TIME_VALUE";
    }

    protected String getCurrentSymbol() {
        return "now";
    }

    public String[] getValidOperatorTranslations() {
        return OPERATOR_TRANSLATIONS;
    }

    public Format getFormat() {
        return new SimpleDateFormat("HH:mm");
    }

    public String getPrefix() {
        return "time";
    }

    protected long key(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Minutes since midnight in the default time zone, e.g. 17:30 gives 17*60+30 = 1050.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
