/*
 * A panel of three combo boxes (hours 12 and 1–11, minutes in quarter-hour steps, AM/PM) that
 * converts to and from milliseconds since midnight. setTime reads a millisecond value's hour and
 * minute in GMT and selects the matching entries. getTime rebuilds milliseconds from the current
 * selections, so the date and seconds are dropped.
 */
package com.obs.desktopclient.ui;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimeChooser extends JPanel {

    // ---------------------------------------------------------------
    // Member Variables
    // ---------------------------------------------------------------

    private long _time;

    /**
     * HOURS is static, so it is set before any instance exists, even though it is declared below
     * this initializer.
     */
    private JComboBox _hourChooser = new JComboBox(HOURS);
    private JComboBox _minuteChooser;
    private JComboBox _amPmChooser;

    private static final Object[] HOURS = { "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };
    private static final Object[] MINUTES = { "00", "15", "30", "45" };
    private static final Object[] AM_PM = { "AM", "PM" };

    // ---------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------

    public TimeChooser() {
        super(new FlowLayout(FlowLayout.CENTER, 1, 0));
        
        add(_hourChooser);
        add(new JLabel(":"));
        _minuteChooser = new JComboBox(MINUTES);
        add(_minuteChooser);
        add(new JLabel(" "));
        _amPmChooser = new JComboBox(AM_PM);
        add(_amPmChooser);
    }

    public TimeChooser(long time) {
        this();
        setTime(time);
    }

    // ---------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------

    public long getTime() {
        // Hour
        int hours = Integer.parseInt((String) _hourChooser.getSelectedItem());
        // "12" becomes 0 before PM adds 12, so 12 AM is hour 0 and 12 PM is hour 12; e.g. 3 PM
        // gives 15 hours, 54,000,000 ms.
        if (hours == 12) {
            hours = 0;
        }
        if ("PM".equalsIgnoreCase((String) _amPmChooser.getSelectedItem())) {
            hours += 12;
        }
        long milliseconds = hours * (60 * 60 * 1000);
        
        // Minute
        int minutes = Integer.parseInt((String) _minuteChooser.getSelectedItem());
        milliseconds += (minutes * 1000 * 60);
        
        return milliseconds;
    }
    
    public void setTime(long time) {
        // GMT keeps a time-of-day value zone-free, e.g. 34,200,000 ms reads as 9:30 whatever the
        // default zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(time);
        
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String amPm = null;
        if (hour >= 12) {
            amPm = "PM";
            hour -= 12;
        } else {
            amPm = "AM";
        }
        _amPmChooser.setSelectedItem(amPm);
        
        // Hour 0, either midnight or noon after the PM subtraction, shows as "12". A minute with
        // no entry, e.g. 10, is not in the list, so a non-editable box keeps its previous
        // selection.
        _hourChooser.setSelectedItem((hour > 0)? String.valueOf(hour) : "12");
        // Minute entries are two digits wide
        _minuteChooser.setSelectedItem(String.format("%02d", cal.get(Calendar.MINUTE)));
    }
}
