/*
 * Computes the next run date of a monthly schedule such as the second and last occurrence of a
 * weekday: occurrence flags pick which occurrences count, and the embedded DayOfWeek supplies the
 * weekday. calculateNextRecurrence pins the caller's calendar to now's year and month, asks
 * getDays for matching day-of-month numbers, and on an empty result retries once in the following
 * month with a shifted copy of now. getDays skips dates before now's date and tests each weekday
 * hit against DAY_OF_WEEK_IN_MONTH.
 */
package com.renrevia.scheduler;

import com.renrevia.log.ILogConstants;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Month implements Serializable, ILogConstants {

    static {
        new String("$Id: Month.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;
    protected boolean first = false;
    protected boolean second = false;
    protected boolean third = false;
    protected boolean fourth = false;
    protected boolean last = false;
    /**
     * When null, getActiveDayOfWeek returns -1, which never equals a Calendar weekday (1 to 7), so
     * getDays finds nothing.
     */
    protected DayOfWeek dayOfWeek = null;

    public boolean isFirstOccurrence() {
        return first;
    }

    public void setFirstOccurrence(boolean flag) {
        this.first = flag;
    }

    public boolean isSecondOccurrence() {
        return second;
    }

    public void setSecondOccurrence(boolean flag) {
        this.second = flag;
    }

    public boolean isThirdOccurrence() {
        return third;
    }

    public void setThirdOccurrence(boolean flag) {
        this.third = flag;
    }

    public boolean isFourthOccurrence() {
        return fourth;
    }

    public void setFourthOccurrence(boolean flag) {
        this.fourth = flag;
    }

    public boolean isLastOccurrence() {
        return last;
    }

    public void setLastOccurrence(boolean flag) {
        this.last = flag;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(DayOfWeek dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Only the first active weekday in Monday-to-Sunday order is used; a DayOfWeek with no flag
     * set makes this throw SchedulerRuntimeException.
     */
    public int getActiveDayOfWeek() {
        if (dayOfWeek == null) {
            return -1;
        }
        return dayOfWeek.getActiveDayOfWeek();
    }

    private TIntArrayList getDays(Calendar start, Date now, int activeDayOfWeek) {
        final Calendar cal_ = new GregorianCalendar();
        final Calendar currentTime = new GregorianCalendar();
        currentTime.setTime(now);
        final TIntArrayList final_ = new TIntArrayList();
        // The scan starts at the start instant, but the month window and the past-date check both
        // follow now, held in currentTime.
        cal_.setTime(start.getTime());
        final int month1 = currentTime.get(Calendar.MONTH);
        int month = month1;

        // factor is 1 until the first match and 7 afterwards, since later hits of the same weekday
        // are exactly a week apart.
        int factor = 1;
        int occurrence = 0;
        int lastDay = 0;

        while (month1 == month || month1 - 1 == month) {
            boolean matched = false;
            final int dayOfWeek = cal_.get(Calendar.DAY_OF_WEEK);
            final int dayOfMonth = cal_.get(Calendar.DAY_OF_MONTH);
            if (dayOfWeek == activeDayOfWeek) {
                // Counts this weekday within the month: when the 1st falls on it, the 15th is
                // occurrence 3 (1st, 8th, 15th).
                occurrence = cal_.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                // Recorded before the past-date check, so lastDay tracks the latest weekday hit
                // seen, past or not.
                lastDay = dayOfMonth;

                // Hits dated before now's date are skipped by one factor step; a hit on now's date
                // is still tested whatever its time.
                if (CampareDateWithoutTime(cal_, currentTime) < 0) {
                    cal_.add(Calendar.DAY_OF_MONTH, factor);
                    continue;
                }

                if (occurrence == 1 && isFirstOccurrence()) {
                    matched = true;
                } else if (occurrence == 2 && isSecondOccurrence()) {
                    matched = true;
                } else if (occurrence == 3 && isThirdOccurrence()) {
                    matched = true;
                } else if (occurrence == 4 && isFourthOccurrence()) {
                    matched = true;
                } else if (occurrence == 5 && isLastOccurrence()) {
                    matched = true;
                }
            }

            if (matched) {
                final_.add(lastDay);
                //once the weekday is found, step a week at a time
                factor = 7;
            }
            cal_.add(Calendar.DAY_OF_MONTH, factor);
            month = cal_.get(Calendar.MONTH);
        }

        // With last set, the final seen occurrence (often the 4th) is used if not already added.
        if (lastDay > 0 && isLastOccurrence() && !final_.contains(lastDay)) {
            final_.add(lastDay);
        }
        return final_;
    }
    /*
     * compare date of the month without time. 
     */

    public int CampareDateWithoutTime(Calendar cal_, Calendar currentTime) {
        int isbiger = 0;
        if (cal_.get(Calendar.YEAR) != currentTime.get(Calendar.YEAR)) {
            isbiger = cal_.get(Calendar.YEAR) - currentTime.get(Calendar.YEAR);
        } else if (cal_.get(Calendar.MONTH) != currentTime.get(Calendar.MONTH)) {
            isbiger = cal_.get(Calendar.MONTH) - currentTime.get(Calendar.MONTH);
        } else if (cal_.get(Calendar.DAY_OF_MONTH) != currentTime.get(Calendar.DAY_OF_MONTH)) {
            isbiger = cal_.get(Calendar.DAY_OF_MONTH) - currentTime.get(Calendar.DAY_OF_MONTH);
        }

        return isbiger;
    }

    public Date calculateNextRecurrence(Date now, Calendar actualRecurStart) {
        Calendar currentTime = new GregorianCalendar();
        currentTime.setTime(now);
        int activeDayOfWeek = getActiveDayOfWeek();
        Date nextDate = null;
        boolean bumpedAMonth = false;

        // If the start's day of month is not after now's, the start moves into now's month,
        // otherwise into the month before; a start on the 20th with now on the 5th goes to the
        // previous month.
        if (actualRecurStart.get(Calendar.DAY_OF_MONTH) <= currentTime.get(Calendar.DAY_OF_MONTH)) {
            actualRecurStart.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
        } else {
            actualRecurStart.set(Calendar.MONTH, currentTime.get(Calendar.MONTH) - 1);
        }

        actualRecurStart.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));

        // A start on now's date whose time has already passed moves to the next day.
        if (actualRecurStart.get(Calendar.DAY_OF_MONTH) == currentTime.get(Calendar.DAY_OF_MONTH)) {
            if (actualRecurStart.before(currentTime)) {
                actualRecurStart.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        TIntArrayList days = getDays(actualRecurStart, now, activeDayOfWeek);

        // Both the start and a copy of now move to the 1st of next month, and that copy replaces
        // now, so getDays windows and skips by the new month.
        if (days.size() == 0) {
            bumpedAMonth = true;

            //no days for this month, go to the first of next month
            //go to the next month, then +1 until first of the day
            actualRecurStart.add(Calendar.MONTH, 1);

            //go to the first of the month
            int dayOfMonth = actualRecurStart.get(Calendar.DAY_OF_MONTH);
            actualRecurStart.add(Calendar.DAY_OF_MONTH, -dayOfMonth + 1);

            currentTime.add(Calendar.MONTH, 1);
            dayOfMonth = currentTime.get(Calendar.DAY_OF_MONTH);
            currentTime.add(Calendar.DAY_OF_MONTH, -dayOfMonth + 1);

            days = getDays(actualRecurStart, currentTime.getTime(), activeDayOfWeek);
        }

        if (days.size() > 0) {
            // Year and month come from currentTime, now's month or the next one after a bump, so
            // the chosen day lands there.
            actualRecurStart.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            actualRecurStart.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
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
                    // This rescan passes the original now, so its month window is still now's
                    // month and the month before.
                    days = getDays(actualRecurStart, now, activeDayOfWeek);

                    if (days.size() > 0) {
                        actualRecurStart.set(Calendar.DAY_OF_MONTH, days.get(0));
                        nextDate = actualRecurStart.getTime();
                    }
                }
            }
        }

        // Null when no day matched, including when no DayOfWeek is set.
        return nextDate;
    }
}
