/*
 * Holds one flag per weekday and turns them into the next run date of a weekly schedule.
 * getActiveDaysOfWeek maps the set flags to Calendar weekday constants. getDays walks one month
 * from a start calendar and collects the day-of-month numbers whose weekday is active and whose
 * instant lies after now. calculateNextRecurrence scans the start's month and, when needed, the
 * next month, then writes the chosen day into the caller's Calendar, which it changes in place; it
 * yields null when no day is found.
 */
package com.renrevia.scheduler;

import com.renrevia.log.ILogConstants;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DayOfWeek implements Serializable, ILogConstants {

    static {
        new String("$Id: DayOfWeek.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;
    /**
     * All flags start false; with none set, getActiveDaysOfWeek is empty and getActiveDayOfWeek
     * throws.
     */
    protected boolean monday = false;
    protected boolean tuesday = false;
    protected boolean wednesday = false;
    protected boolean thursday = false;
    protected boolean friday = false;
    protected boolean saturday = false;
    protected boolean sunday = false;

    public boolean getMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public boolean getTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean getWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean getThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean getFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean getSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public boolean getSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    /**
     * Takes the first entry of getActiveDaysOfWeek, so with wednesday and sunday both set the
     * result is Calendar.WEDNESDAY, although Calendar numbers SUNDAY lower; with no flag set it
     * throws SchedulerRuntimeException.
     */
    public int getActiveDayOfWeek() {
        final TIntArrayList days = getActiveDaysOfWeek();
        if (days.size() > 0) {
            return days.get(0);
        } else {
            throw new SchedulerRuntimeException("SCHEDULER_INVALID_NUMBER_OF_ACTIVE_DAYS");
        }
    }

    /**
     * Builds the list in Monday-to-Sunday order, with each weekday at most once, which is the
     * order getActiveDayOfWeek relies on.
     */
    public TIntArrayList getActiveDaysOfWeek() {
        final TIntArrayList rtn = new TIntArrayList();

        if (monday) {
            rtn.add(Calendar.MONDAY);
        }

        if (tuesday) {
            rtn.add(Calendar.TUESDAY);
        }

        if (wednesday) {
            rtn.add(Calendar.WEDNESDAY);
        }

        if (thursday) {
            rtn.add(Calendar.THURSDAY);
        }

        if (friday) {
            rtn.add(Calendar.FRIDAY);
        }

        if (saturday) {
            rtn.add(Calendar.SATURDAY);
        }

        if (sunday) {
            rtn.add(Calendar.SUNDAY);
        }

        return rtn;
    }

    private TIntArrayList getDays(Calendar start, Date now) {
        final TIntArrayList final_ = new TIntArrayList();
        final TIntArrayList occs = getActiveDaysOfWeek();
        final TIntHashSet activeDays = new TIntHashSet();
        final Calendar cal_ = new GregorianCalendar();
        // Works on a copy of the start instant so stepping day by day leaves the caller's calendar
        // alone; every candidate keeps the start's time of day, and that instant is what gets
        // compared with now.
        cal_.setTime(start.getTime());
        final int dayOfMonth1 = cal_.get(Calendar.DAY_OF_MONTH);
        int curMonth = cal_.get(Calendar.MONTH);
        activeDays.addAll(occs.toNativeArray());

        int month = curMonth;
        // Stops as soon as adding a day changes the month: starting on the 28th of a 30-day month
        // checks the 28th, 29th and 30th.
        while (curMonth == month) {
            final int dayOfWeek = cal_.get(Calendar.DAY_OF_WEEK);
            final int dayOfMonth = cal_.get(Calendar.DAY_OF_MONTH);
            if (activeDays.contains(dayOfWeek)) {
                if (dayOfMonth >= dayOfMonth1) {
                    //only days in the future
                    if (cal_.getTime().getTime() > now.getTime()) {
                        final_.add(dayOfMonth);
                    }
                }
            }
            cal_.add(Calendar.DAY_OF_MONTH, 1);
            month = cal_.get(Calendar.MONTH);
        }

        return final_;
    }

    public Date calculateNextRecurrence(Date now, Calendar actualRecurStart) {
        Date nextDate = null;
        boolean bumpedAMonth = false;
        TIntArrayList days = getDays(actualRecurStart, now);

        // Only one retry: the start moves to the first of the next month and is scanned again, and
        // if that also yields nothing nextDate stays null.
        if (days.size() == 0) {
            bumpedAMonth = true;

            //no days for this month, go to the first of next month
            //go to the next month, then +1 until first of the day
            actualRecurStart.add(Calendar.MONTH, 1);

            //go to the first of the month
            int dayOfMonth = actualRecurStart.get(Calendar.DAY_OF_MONTH);
            // Adding -(dayOfMonth - 1) lands on the 1st; from the 17th it adds -16 days.
            actualRecurStart.add(Calendar.DAY_OF_MONTH, -dayOfMonth + 1);
            days = getDays(actualRecurStart, now);
        }

        if (days.size() > 0) {
            // Setting only DAY_OF_MONTH keeps the month and time of day that getDays scanned, so
            // the result is the instant it tested.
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
                    // This rescan still uses the original now, so only days of the next month
                    // after now come back.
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
