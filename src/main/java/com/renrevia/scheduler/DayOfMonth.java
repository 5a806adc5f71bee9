package com.renrevia.scheduler;

import com.renrevia.log.ILogConstants;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Schedule rule that fires on the 1st, the 15th and/or the last day of each month.
 */
public class DayOfMonth implements Serializable, ILogConstants {

    static {
        new String("$Id: DayOfMonth.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;
    private static final int FIRST = 1;
    private static final int FIFTEENTH = 15;
    /**
     * 32 is no real day, so it never matches a calendar day in getDays; the real last day is
     * appended separately.
     */
    private static final int LAST = 32;
    protected boolean first = false;
    protected boolean fifteenth = false;
    protected boolean last = false;

    public boolean getFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean getFifteenth() {
        return fifteenth;
    }

    public void setFifteenth(boolean fifteenth) {
        this.fifteenth = fifteenth;
    }

    public boolean getLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    /**
     * Order is always first, fifteenth, last, so callers can take the earliest entry as index 0.
     */
    public TIntArrayList getActiveDays() {
        TIntArrayList days = new TIntArrayList();


        //Add first day of the month representation
        if (first) {
            days.add(FIRST);
        }

        //Add 15th day of the month representation
        if (fifteenth) {
            days.add(FIFTEENTH);
        }

        //Add last day of the month representation
        if (last) {
            days.add(LAST);
        }

        return days;
    }

    /**
     * Walks from start to the end of its month and collects active days later than now, in
     * ascending order.
     */
    private TIntArrayList getDays(Calendar start, Date now) {
        Calendar cal_ = new GregorianCalendar();
        TIntArrayList occs = getActiveDays();
        TIntHashSet activeDays = new TIntHashSet();
        TIntArrayList rtn = new TIntArrayList();
        activeDays.addAll(occs.toNativeArray());
        cal_.setTime(start.getTime());


        int curMonth = cal_.get(Calendar.MONTH);
        int month = curMonth;
        boolean hasLastDayOfMonth = getLast();
        int lastDay = 0;
        long lastDayTime = 0;
        // Stops once adding a day rolls into the next month, so only days of start's month are
        // checked.
        while (curMonth == month) {
            final int dayOfMonth = cal_.get(Calendar.DAY_OF_MONTH);
            lastDay = dayOfMonth;
            lastDayTime = cal_.getTime().getTime();
            if (activeDays.contains(dayOfMonth)) {
                //only days in the future
                if (cal_.getTime().getTime() > now.getTime()) {
                    rtn.add(dayOfMonth);
                }
            }
            cal_.add(Calendar.DAY_OF_MONTH, 1);
            month = cal_.get(Calendar.MONTH);
        }

        // The last day is added only if it is after now, like the other days.
        if (hasLastDayOfMonth && lastDayTime > now.getTime()) {
            rtn.add(lastDay);
        }

        return rtn;
    }

    /**
     * Mutates actualRecurStart to the chosen date; returns null only when no later day can be
     * found.
     */
    public Date calculateNextRecurrence(Date now, Calendar actualRecurStart) {
        Date nextDate = null;
        boolean bumpedAMonth = false;
        TIntArrayList days = getDays(actualRecurStart, now);

        // Loops month by month until a month yields a day; with no active day it stops at once.
        while (days.size() == 0 && getActiveDays().size() > 0) {
            bumpedAMonth = true;

            //no days for this month, go to the first of next month
            //go to the next month, then +1 until first of the day
            actualRecurStart.add(Calendar.MONTH, 1);

            //go to the first of the month
            int dayOfMonth = actualRecurStart.get(Calendar.DAY_OF_MONTH);
            // Moves to day 1, e.g. day 17 becomes 17 - 17 + 1 = 1.
            actualRecurStart.add(Calendar.DAY_OF_MONTH, -dayOfMonth + 1);
            days = getDays(actualRecurStart, now);
        }

        if (days.size() > 0) {
            actualRecurStart.set(Calendar.DAY_OF_MONTH, days.get(0));
            nextDate = actualRecurStart.getTime();

            //make sure the day is in the future
            if (nextDate.getTime() < now.getTime()) {
                //if there is a second day grab that
                if (days.size() > 1) {
                    actualRecurStart.set(Calendar.DAY_OF_MONTH, days.get(1));
                    nextDate = actualRecurStart.getTime();
                } else if (!bumpedAMonth) {
                    //there was no more days available. This is generally because the next
                    //recurrence is a couple of days. Ex now is 30th. but the days get
                    //set to the first. go to next month and get the days for that.
                    actualRecurStart.add(Calendar.MONTH, 1);
                    int dayOfMonth = actualRecurStart.get(Calendar.DAY_OF_MONTH);
                    actualRecurStart.add(Calendar.DAY_OF_MONTH, -dayOfMonth + 1);
                    days = getDays(actualRecurStart, now);

                    if (days.size() > 0) {
                        actualRecurStart.set(Calendar.DAY_OF_MONTH, days.get(0));
                        nextDate = actualRecurStart.getTime();
                    }
                }
            }
        }
        return nextDate;
    }
}
