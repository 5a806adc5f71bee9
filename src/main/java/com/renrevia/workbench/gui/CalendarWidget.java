/*
 * Read-only date field with a Set button that opens a modal CalendarDialog just below the button.
 * The widget holds a Date or, after a weekday pick, a weekday name, and getDate and getDateString
 * return whichever is set. The dialog is created on the first press for the enclosing Dialog or
 * Frame, and setDate keeps the field text and any existing dialog in step.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 *
 * A CalendarWiget is a readonly TextField with a [Set] button.  When the set
 * button is pressed, a CalendarDialog is shown.  the CalenderDialog is hidden
 * when it is closed or a date is selected.
 * 
 */
public class CalendarWidget
    extends JPanel
{
    /**
     * Long US-style date format shared by every widget for the field text; getDateFormat returns
     * this same instance.
     */
    public static final DateFormat sFormat =
      DateFormat.getDateInstance( DateFormat.LONG, Locale.US );

    public static DateFormat getDateFormat()
    {
        return sFormat;
    }

    private JTextField  mTextField;
    private JButton     mSetButton;
    private CalendarDialog mCalendarDialog = null;
    private Date mDate = new Date();
    /**
     * Non-null only in weekday mode; it is then the shown value, and mDate is just the time
     * setDate ran.
     */
    private String mWeekDay = null;
    private boolean mWeekDayOption = false;

    public CalendarWidget()
    {
        this( false );
    }

    public CalendarWidget( boolean pWeekDayOption )
    {
        mWeekDayOption = pWeekDayOption;
        // create components
        mTextField = new JTextField( sFormat.format( mDate ), 12 );
        mTextField.setEditable( false );

        mSetButton = new JButton( Resources.get("CALENDAR_SET_BUTTON_LABEL") ){
          public boolean isFocusable() { return false; }
        };

        mSetButton.setMargin( new Insets( 0,0,0,0 ) );
        mSetButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent pEvent ) {
                // Created on the first press, once the parents lead to a window; if none is found
                // this stays null, the press does nothing, and the next press tries again.
                if(mCalendarDialog == null) {
                    mCalendarDialog = createCalendar();
                    // In weekday mode, the dialog's own init has already applied the weekday
                    // through getDate.
                    if(mCalendarDialog != null && mWeekDay == null) {
                      mCalendarDialog.setDate(mDate);
                    }
                }
                if(mCalendarDialog != null) {
                    // Puts the dialog's top-left corner at the button's bottom-left on screen;
                    // setVisible then blocks because the dialog is modal.
                    Point buttonLocation = mSetButton.getLocationOnScreen();
                    mCalendarDialog.setLocation( new Point(
                        (int)buttonLocation.getX(),
                        (int)buttonLocation.getY() + mSetButton.getHeight()));
                    mCalendarDialog.setVisible( true );
                }
            }
        });

        // layout components
        setBorder( BorderFactory.createEmptyBorder() );
        setLayout( new BorderLayout() );
        add( mTextField, BorderLayout.CENTER );
        add( mSetButton, BorderLayout.EAST );
   }

    /**
     * Hides the button instead of disabling it, so the dialog cannot be opened; the field's
     * editable and opaque flags follow pEnabled.
     */
    public void setEnabled( boolean pEnabled )
    {
        mSetButton.setVisible( pEnabled );
        mTextField.setEditable( pEnabled );
        mTextField.setOpaque( pEnabled );
    }

    public boolean hasWeekDayOption()
    {
        return mWeekDayOption;
    }

    public String getDateString()
    {
        return (mWeekDay != null ? mWeekDay : sFormat.format( mDate ));
    }

    public Object getDate()
    {
        if ( mWeekDay != null ) {
            return mWeekDay;
        }
        return mDate;
    }


    public void setDate( Object pNewDate )
    {
        // Any non-Date is cast to String and treated as a weekday name, so other types throw
        // ClassCastException.
        if ( pNewDate instanceof Date ) {
            mDate = (Date)pNewDate;
            mWeekDay= null;
            mTextField.setText( sFormat.format( mDate ) );
        } else {
            mDate = new Date();
            mWeekDay = (String)pNewDate;
            mTextField.setText( mWeekDay );
        }
        if ( mCalendarDialog != null ) {
            // Forwarding the original argument keeps the dialog in the same mode as the widget.
            mCalendarDialog.setDate( pNewDate );
        }
    }


    private CalendarDialog createCalendar()
    {
        CalendarDialog calendarDialog = null;
        Component child = this;
        Container parent = null;

        // Climbs getParent until reaching a Window or running out of parents.
        do {
            parent = child.getParent();
            child = parent;
        } while( parent != null && parent instanceof Window == false );

        // A Window that is neither a Dialog nor a Frame gets no dialog.
        if(parent != null) {
            if(parent instanceof Dialog) {
                calendarDialog = new CalendarDialog((Dialog)parent, this);
            } else if(parent instanceof Frame) {
                calendarDialog = new CalendarDialog((Frame)parent, this);
            }
        }

        return calendarDialog;
    }
    public String getSQLString() {
     	   // Formats mDate as a year-to-second timestamp; in weekday mode this is the moment
     	   // setDate ran.
     	   SimpleDateFormat df_sql =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     	   return df_sql.format(mDate);
        	
        }
}
