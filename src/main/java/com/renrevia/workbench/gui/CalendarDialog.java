/*
 * Modal month-grid date picker owned by a CalendarWidget. init builds a month Choice and a year
 * field on top and a seven-column day grid below, seeds them with today, then applies the widget's
 * current value. arrangeDays rebuilds the grid whenever the month or year changes. The state is
 * either a day of month (mCurrentDay, with mCurrentWeekDay at -1) or a weekday (mCurrentWeekDay,
 * with mCurrentDay at -1), and getDate reads whichever is set. setDateAndExit and setDayAndExit
 * hand a pick to the widget's setDate, which calls this dialog's setDate back, and then hide the
 * dialog.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
class CalendarDialog
    extends JDialog
    implements Serializable, ActionListener, ItemListener
{
        static final Font sFont = Kit.PLAIN_FONT_12;

        //
        // static members
        //

        static final int[] sMonthLength =
            {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        static final int sCellPad = 3;

        /**
         * Month names in Calendar.MONTH order, so the Choice's selected index can be passed
         * straight to Calendar as the month.
         */
        static final String[] sMonths = new String[] {
            Resources.get("CALENDAR_JANUARY"),
            Resources.get("CALENDAR_FEBRUARY"),
            Resources.get("CALENDAR_MARCH"),
            Resources.get("CALENDAR_April"),
            Resources.get("CALENDAR_MAY"),
            Resources.get("CALENDAR_JUNE"),
            Resources.get("CALENDAR_JULY"),
            Resources.get("CALENDAR_AUGUST"),
            Resources.get("CALENDAR_SEPTEMBER"),
            Resources.get("CALENDAR_OCTOBER"),
            Resources.get("CALENDAR_NOVEMBER"),
            Resources.get("CALENDAR_DECEMBER")};

        /**
         * Weekday names starting with Sunday; arrangeDays puts them in the first grid row and pads
         * from Sunday, matching Calendar.DAY_OF_WEEK, where Sunday is 1.
         */
        static final String[] sWeekDays = new String[] {
            Resources.get("CALENDAR_SUNDAY"),
            Resources.get("CALENDAR_MONDAY"),
            Resources.get("CALENDAR_TUESDAY"),
            Resources.get("CALENDAR_WEDNESDAY"),
            Resources.get("CALENDAR_THURSDAY"),
            Resources.get("CALENDAR_FRIDAY"),
            Resources.get("CALENDAR_SATURDAY")};

        //
        // instance members
        //

        private CalendarWidget mParentWidget;
        private Choice mMonthChoice;
        private JTextField mYearField;
        private JPanel mDaysPanel;
        /**
         * Index into mWeekDayCells of the chosen weekday, or -1 when a day of month is chosen; as
         * an int field it starts at 0.
         */
        private int mCurrentWeekDay;
        /**
         * Chosen day of month, 1-based; -1 means a weekday is chosen instead. setDay reads the old
         * value to find the cell to deactivate.
         */
        private int mCurrentDay;
        private WeekDayCell[] mWeekDayCells;
        private DayCell[] mCells;
        /**
         * Size shared by every cell, computed once in init from the font.
         */
        private Dimension mCellSize;

        //
        // public Contructor
        //

        public CalendarDialog( Dialog pOwner, CalendarWidget pParentWidget )
        {
            super( pOwner );
            init( pParentWidget );
        }

        public CalendarDialog( Frame pOwner, CalendarWidget pParentWidget )
        {
            super( pOwner );
            init( pParentWidget );
        }

        private void init( CalendarWidget pParentWidget )
        {
            mParentWidget = pParentWidget;
            // Modal, so setVisible(true) from the widget blocks until a pick or a close hides the
            // dialog again.
            setModal( true );
            setVisible( false );
            setResizable( false );

            mMonthChoice = new Choice();
            for ( int i = 0; i < 12; i++ ) {
                mMonthChoice.addItem( sMonths[i] );
            }
            mMonthChoice.addItemListener( this );
            // Pressing Enter in the year field fires actionPerformed, which redraws the grid for
            // the typed year.
            mYearField = new JTextField( 4 );
            mYearField.addActionListener( this );
            JPanel monthNyear = new JPanel();
            monthNyear.add( mMonthChoice );
            monthNyear.add( mYearField );
            getContentPane().add( monthNyear, BorderLayout.NORTH );

            //
            //  day layout
            //

            // set calendar to now

            Calendar calendar = Calendar.getInstance();
            calendar.setTime( new Date() );
            // Month and year are set before the day panel exists; the isVisible check in
            // itemStateChanged keeps an item event from calling arrangeDays this early.
            setMonth( calendar.get( Calendar.MONTH ) ); 
            setYear( calendar.get( Calendar.YEAR ) );
            // Today's day is kept so that the first arrangeDays highlights it before setDate
            // applies the widget's value.
            mCurrentDay = calendar.get( Calendar.DATE );

            // create day panel
            mDaysPanel = new JPanel();
            // Zero rows with seven columns lets the grid grow to as many rows as the header, the
            // padding and the days need.
            mDaysPanel.setLayout( new GridLayout( 0,7 ) );
            setFont( sFont );
            FontMetrics fm = getFontMetrics( sFont );

            // calculate cell size
            mCellSize =
                new Dimension(
                    fm.charWidth( '0' ) * 2 + sCellPad * 3,
                    fm.getHeight() + sCellPad * 2 );

            // draw all days
            arrangeDays();
            getContentPane().add( mDaysPanel, BorderLayout.SOUTH );

            // set initial date
            setDate(mParentWidget.getDate());
            // Packing after setDate sizes the dialog to the grid arranged for the widget's value.
            pack();
        }

        /**
         * Returns the weekday name String when a weekday is chosen, otherwise a Date at midnight
         * of the shown year, month and day; callers must check the type.
         */
        public Object getDate()
        {
            Object date = null;
            if ( mCurrentWeekDay >= 0 ) {
                date = mWeekDayCells[mCurrentWeekDay].getWeekDay();
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set( getYear(), getMonth(), getDay() );
                date = calendar.getTime();
            }
            return date;
        }

        /**
         * Takes a Date or a weekday name String; any other non-null type fails the String cast. A
         * name is matched case-insensitively against the header cells; a match selects that
         * weekday and clears the day, and no match changes nothing. A Date selects its year, month
         * and day and clears the weekday.
         */
        public void setDate( Object pNewDate )
        {
            Calendar calendar = Calendar.getInstance();

            if ( (pNewDate instanceof java.util.Date) == false ) {
                // In weekday mode this calendar holds now, so the trailing setYear and setMonth
                // reset the grid to the current month.
                calendar.setTime(new java.util.Date());
                String dayOfWeek = (String)pNewDate;
                for ( int i = 0; i<7; i++ ) {
                    if ( mWeekDayCells[i].getWeekDay().equalsIgnoreCase(dayOfWeek) ) {
                        setWeekDay(i);
                        setDay(-1);
                        break;
                    }
                }
            } else {
                calendar.setTime( (java.util.Date)pNewDate);
                setYear(calendar.get(Calendar.YEAR));
                setMonth(calendar.get(Calendar.MONTH));
                // arrangeDays clamps the old mCurrentDay to the new month's length, so the index
                // that setDay deactivates stays inside the fresh mCells.
                arrangeDays();
                setDay(calendar.get(Calendar.DATE));
                setWeekDay(-1);
            }

            // Runs for both branches: for a Date it repeats the same year and month, and for a
            // weekday name it shows the current month; arrangeDays then redraws with the chosen
            // day or weekday highlighted.
            setYear(calendar.get(Calendar.YEAR));
            setMonth(calendar.get(Calendar.MONTH));
            arrangeDays();
        }

        public int getYear()
        {
            // Integer.parseInt throws NumberFormatException when the year field holds anything but
            // an integer, and that propagates out of arrangeDays and getDate.
            return Integer.parseInt( mYearField.getText() );
        }

        public void setYear( int pNewYear )
        {
            mYearField.setText( "" + pNewYear );
        }

        public int getMonth()
        {
            return mMonthChoice.getSelectedIndex();
        }

        public void setMonth( int pNewMonth )
        {
            // Choice.select throws IllegalArgumentException for an index outside 0 to 11.
            mMonthChoice.select( pNewMonth );
        }

        public int getDay()
        {
            return mCurrentDay;
        }

        /**
         * Moves the highlight from the previous day cell to the new one; -1 or 0 highlights
         * nothing. Before the first arrangeDays, mCells is null and only the field changes. For
         * example, setDay(12) after day 5 deactivates mCells[4] and activates mCells[11].
         */
        public void setDay( int pNewDay )
        {
            if ( mCells != null ) {
                int oldDay = mCurrentDay - 1;
                if ( oldDay >= 0 ) {
                    mCells[oldDay].deactivate();
                }
                int newDay = pNewDay - 1;
                if ( newDay >= 0 ) {
                    mCells[newDay].activate();
                }
            }
            mCurrentDay = pNewDay;
        }

        public int getWeekDay()
        {
            return mCurrentWeekDay;
        }

        /**
         * The same highlight swap for the header cells, indexed 0 for Sunday through 6; -1 clears
         * it.
         */
        public void setWeekDay( int pNewWeekDay )
        {
            if ( mWeekDayCells != null ) {
                if ( mCurrentWeekDay >= 0 ) {
                    mWeekDayCells[mCurrentWeekDay].deactivate();
                }
                if ( pNewWeekDay >= 0 ) {
                    mWeekDayCells[pNewWeekDay].activate();
                }
            }
            mCurrentWeekDay = pNewWeekDay;
        }

        // ---------------------------------------------------------------------
        // ActionListener interface methods
        // ---------------------------------------------------------------------

        public void actionPerformed( ActionEvent pEvent )
        {
            // Only the year field registers this listener, so an action here means the year may
            // have changed.
            arrangeDays();
        }

        // ---------------------------------------------------------------------
        // ItemListener interface methods
        // ---------------------------------------------------------------------

        public void itemStateChanged( ItemEvent pEvent )
        {
            // Reacts only to the newly selected month and only while the dialog is showing;
            // changes made while hidden are laid out by the next setDate.
            if ( (pEvent.getStateChange() == ItemEvent.SELECTED) && isVisible() ) {
                arrangeDays();
            }
        }

        // -------------------------------------------------------------------
        // internal methods
        // -------------------------------------------------------------------

        public void setDateAndExit( int pNewDay )
        {
            // Clearing the weekday puts the dialog in day mode, so getDate and the widget both see
            // a Date.
            setDay( pNewDay );
            setWeekDay( -1 );
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // clear() zeroes the time fields, so the widget gets midnight of the picked day; the
            // widget's setDate then calls this dialog's setDate.
            calendar.set( getYear(), getMonth(), getDay() );
            mParentWidget.setDate( calendar.getTime() );
            setVisible( false );
        }

        public void setDayAndExit( int pDayNumber )
        {
            // Without the weekday option, a header click is ignored and the dialog stays open.
            if ( mParentWidget.hasWeekDayOption() ) {
                setDay( -1 );
                setWeekDay( pDayNumber );
                // The widget receives the header's name String, which switches it to weekday mode.
                mParentWidget.setDate( mWeekDayCells[pDayNumber].getWeekDay() );
                setVisible( false );
            }
        }

        private void arrangeDays()
        {
            mDaysPanel.removeAll();

            int max;
            int cMonth = getMonth();
            int cYear = getYear();
            Calendar timeKeeper = Calendar.getInstance();
            timeKeeper.set( cYear, cMonth, 1 );
            // set keeps the current time of day and changes only the date fields; the
            // getTime/setTime round trip recomputes the fields before DAY_OF_WEEK is read.
            timeKeeper.setTime( timeKeeper.getTime() );
            // Sunday is 1, so a month starting on a Wednesday (4) needs three blank cells.
            int weekDay = timeKeeper.get( GregorianCalendar.DAY_OF_WEEK );

            // Month index 1 is February; the leap-year test comes from GregorianCalendar.
            if ( cMonth == 1 && timeKeeper instanceof GregorianCalendar &&
                 ((GregorianCalendar)timeKeeper).isLeapYear( cYear) ) {
                max = 29;
            } else {
                max = sMonthLength[cMonth];
            }
            // Keeps the day valid across month changes; for example, day 31 becomes 30 in a 30-day
            // month, and -1 stays -1.
            if ( mCurrentDay > max ) {
                mCurrentDay = max;
            }

            // draw weekdays area
            mWeekDayCells = new WeekDayCell[max];
            // The header array is sized to max, at least 28, but only its first seven slots are
            // filled, one per weekday.
            for ( int i = 0; i < 7; i++ ) {
                mDaysPanel.add(
                    mWeekDayCells[i] =
                        new WeekDayCell(i, sWeekDays[i], mCellSize, this) );
            }
            // pad cell up to initial day of the month
            for ( int i = 1; i < weekDay; i++ ) {
                // Blank cells get index -1 and an empty label, so the first day lands in its
                // weekday column.
                mDaysPanel.add( new WeekDayCell(-1, "" , mCellSize, this) );
            }
            // draw day cells
            mCells = new DayCell[max];
            for ( int i = 0; i < max; i++ ) {
                mDaysPanel.add( mCells[i] =
                    new DayCell( i + 1, mCellSize, this) );
            }
            // activate the current day or weekday
            if ( (mCurrentDay - 1) >= 0 ) {
                // A chosen day takes precedence; the weekday highlight is restored only when no
                // day is chosen.
                mCells[mCurrentDay - 1].activate();
            } else {
                if ( mCurrentWeekDay >= 0 ) {
                    mWeekDayCells[mCurrentWeekDay].activate();
                }
            }

            // Repacks because the row count depends on the month's length and its starting
            // weekday.
            pack();
       }
}
