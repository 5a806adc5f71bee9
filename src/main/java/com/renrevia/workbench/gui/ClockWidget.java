/*
 * Read-only time-of-day field with a Set button that opens a modal ClockDialog just below the
 * button. The widget stores a Date and shows it as hour, minutes and AM/PM. The inner dialog edits
 * the hour and minute in formatted text fields plus an AM/PM combo box. OK rebuilds a Date on a
 * cleared calendar and hands it to the widget's setDate, which updates the text and pushes the
 * value back into the dialog before the dialog hides. The dialog is created on the first press for
 * the enclosing Dialog or Frame.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.util.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 *
 * A ClockWiget is a readonly TextField with a [Set] button.  When the set
 * button is pressed, a ClockDialog is shown.  the ClockDialog is hidden
 * when it is closed or a time is selected.
 * 
 */
public class ClockWidget
    extends JPanel
{
    /**
     * Static and shared by every widget; the pattern shows times like 3:05 PM, with no leading
     * zero on the hour.
     */
    static SimpleDateFormat sFormat =
      new SimpleDateFormat("h:mm a", Locale.US );

    public static DateFormat getDateFormat()
    {
        return sFormat;
    }

    private JTextField  mTextField;
    private JButton     mSetButton;
    private ClockDialog mClockDialog;
    private Date        mDate;

    public ClockWidget()
    {
        // A cleared calendar has every time field at zero, so a new widget shows 12:00 AM.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        mDate = calendar.getTime();

        // create components
        mTextField = new JTextField( getDateString(), 12 );
        mTextField.setEditable( false );

        mSetButton = new JButton( Resources.get("CLOCK_SET_BUTTON_LABEL") ){
          public boolean isFocusable() { return false; }
        };

        mSetButton.setMargin( new Insets( 0,0,0,0 ) );
        mSetButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // Created on the first press, once the parents reach a window; it stays null and
                // the press does nothing when none is found.
                if(mClockDialog == null) {
                    mClockDialog = createClock();
                    if(mClockDialog != null) {
                        mClockDialog.setDate( mDate );
                    }
                }
                if(mClockDialog != null) {
                    // Puts the dialog's top-left corner at the button's bottom-left on screen;
                    // setVisible blocks because the dialog is modal.
                    mClockDialog.setLocation( new Point(
                      (int)mSetButton.getLocationOnScreen().getX(),
                      (int)mSetButton.getLocationOnScreen().getY()
                        + mSetButton.getHeight()) );
                    mClockDialog.setVisible( true );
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
     * Hides the button rather than disabling it, so the dialog cannot be opened; the field's
     * editable and opaque flags follow pEnabled.
     */
    public void setEnabled( boolean pEnabled )
    {
        mSetButton.setVisible( pEnabled );
        mTextField.setEditable( pEnabled );
        mTextField.setOpaque( pEnabled );
    }

    public String getDateString()
    {
        return sFormat.format( mDate );
    }

    public Date getDate()
    {
        return mDate;
    }

    /**
     * Also re-seeds any existing dialog, so it opens on the stored time.
     */
    public void setDate( Date new_date )
    {
        mDate = new_date;
        mTextField.setText( sFormat.format( mDate ) );
        if ( mClockDialog != null ) {
            mClockDialog.setDate( mDate );
        }
    }

    private ClockDialog createClock()
    {
        ClockDialog clockDialog = null;
        Component child = this;
        Container parent = null;

        do {
            // Walks getParent up to the first Window; a Window that is neither a Dialog nor a
            // Frame yields no dialog.
            parent = child.getParent();
            child = parent;
        } while( parent != null && parent instanceof Window == false );

        if(parent != null) {
            if(parent instanceof Dialog) {
                clockDialog = new ClockDialog((Dialog)parent, this);
            } else if(parent instanceof Frame) {
                clockDialog = new ClockDialog((Frame)parent, this);
            }
        }

        return clockDialog;
    }

    /**
     * Non-static inner class; it reaches the owning widget through mParentWidget.
     */
    class ClockDialog
        extends JDialog
    {
        ClockWidget            mParentWidget;
        JFormattedTextField    mHourField;
        JFormattedTextField    mMinuteField;
        JComboBox              mAmPmComboBox;
        JButton                mOkButton;

        public ClockDialog( Dialog pOwner, ClockWidget pParentWidget )
        {
            super( pOwner );
            // Each field holds a whole Date but formats and parses only its own part: hh gives a
            // two-digit 01 to 12 hour, and mm gives the minutes.
            mHourField = new JFormattedTextField( new SimpleDateFormat("hh") );
            mMinuteField = new JFormattedTextField( new SimpleDateFormat("mm") );
            mAmPmComboBox = new JComboBox( new String[] {"AM", "PM"} );
            mOkButton = new JButton( Resources.get("BUTTON_OK") );
            init( pParentWidget );
        }

        public ClockDialog( Frame pOwner, ClockWidget pParentWidget )
        {
            super( pOwner );
            mHourField = new JFormattedTextField( new SimpleDateFormat("hh") );
            mMinuteField = new JFormattedTextField( new SimpleDateFormat("mm") );
            mAmPmComboBox = new JComboBox( new String[] {"AM", "PM"} );
            mOkButton = new JButton( Resources.get("BUTTON_OK") );
            init( pParentWidget );
        }

        private void init( ClockWidget pParentWidget )
        {
            mParentWidget = pParentWidget;
            setModal( true );
            setVisible( false );
            setResizable( false );

            JLabel colon = new JLabel( ":" ) {
              public boolean isFocusable() { return false; }
            };

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            java.util.Date clear_date = calendar.getTime();

            // Both fields start from a cleared calendar, that is 12:00 AM, until setDate gives
            // them the widget's value.
            mHourField.setValue( clear_date );
            mMinuteField.setValue( clear_date );

            java.awt.Font timeFont = new java.awt.Font("Arial", java.awt.Font.BOLD, 14);

            mHourField.setFont( timeFont );
            mMinuteField.setFont( timeFont );

            mOkButton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    // getDate commits the typed text first; the widget's setDate then calls this
                    // dialog's setDate with the same value.
                    mParentWidget.setDate( getDate() );
                    setVisible( false );
                 }
            });
            mOkButton.setMargin( new Insets(0,0,0,0) );

            //
            // layout
            //
            GridBagConstraints constraints = new GridBagConstraints();
            GridBagLayout gridbag = new GridBagLayout();
            getContentPane().setLayout( gridbag );

            // Hour, colon and minute share the extra width and 3 pixels of internal padding; the
            // combo box and the OK button keep their preferred size.
            constraints.ipadx = 3;
            constraints.fill = GridBagConstraints.HORIZONTAL;

            constraints.gridx = 0;
            constraints.weightx = 1.0;
            constraints.weighty = 0.0;
            gridbag.setConstraints( mHourField, constraints );
            getContentPane().add( mHourField );

            constraints.gridx ++;
            gridbag.setConstraints( colon, constraints );
            getContentPane().add( colon );

            constraints.gridx ++;
            gridbag.setConstraints( mMinuteField, constraints );
            getContentPane().add( mMinuteField );

            constraints.ipadx = 0;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.gridx ++;
            gridbag.setConstraints( mAmPmComboBox, constraints );
            getContentPane().add( mAmPmComboBox );

            constraints.gridx ++;
            gridbag.setConstraints( mOkButton, constraints );
            getContentPane().add( mOkButton );

            pack();
        }

        public java.util.Date getDate()
        {
            try {
                // commitEdit throws ParseException for text that does not parse; the error is
                // ignored and the last valid value is used, and if the hour fails, the minute
                // field is not committed either.
                mHourField.commitEdit();
                mMinuteField.commitEdit();
            } catch ( Exception ex ) {
                // ignore
            }

            java.util.Date hour_date = (java.util.Date)mHourField.getValue();
            Calendar hour_calendar = Calendar.getInstance();
            hour_calendar.setTime( hour_date );
            // HOUR is the 12-hour field, 0 to 11; the hour field's own AM/PM is dropped in favour
            // of the combo box.
            int hour_int = hour_calendar.get( Calendar.HOUR );

            java.util.Date minute_date = (java.util.Date)mMinuteField.getValue();
            Calendar minute_calendar = Calendar.getInstance();
            minute_calendar.setTime( minute_date );
            int minute_int = minute_calendar.get( Calendar.MINUTE );

            String am_pm_string = (String)mAmPmComboBox.getSelectedItem();

            // The result falls on the cleared calendar day with seconds at zero; for example, hour
            // 03, minute 45 and PM give 3:45 PM.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set( Calendar.HOUR, hour_int );
            calendar.set( Calendar.MINUTE, minute_int );
            if ( am_pm_string.equals("PM") ) {
                calendar.set( Calendar.AM_PM, Calendar.PM );
            } else {
                calendar.set( Calendar.AM_PM, Calendar.AM );
            }
            java.util.Date set_date = calendar.getTime();
            Debug.pl("set date: "+set_date);
            return set_date;
        }

        /**
         * Both fields get the same Date and each shows only its own part; the combo box follows
         * the Date's AM_PM value, so 15:20 shows 03, 20 and PM.
         */
        public void setDate( java.util.Date new_date )
        {
            Debug.pl("set date: "+new_date);
            mHourField.setValue( new_date );
            mMinuteField.setValue( new_date );

            Calendar calendar = Calendar.getInstance();
            calendar.setTime( new_date );
            int am_pm_value = calendar.get( Calendar.AM_PM );
            if ( am_pm_value == Calendar.AM ) {
                mAmPmComboBox.setSelectedItem( "AM" );
            } else {
                mAmPmComboBox.setSelectedItem( "PM" );
            }
        }
    }
}
