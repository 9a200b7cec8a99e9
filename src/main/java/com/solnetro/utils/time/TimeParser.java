package com.solnetro.utils.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeParser {

    /**
     * Returns the time in milliseconds of the leading part of the text that the SimpleDateFormat
     * pattern reads; the rest of the text is ignored.
     *
     * @throws IllegalArgumentException if the text does not start with a time in that pattern
     */
    public long getLongTime(String time, String format) {
        return parse(time, format).getTime();
    }

    /**
     * Sets the calendar to the leading time of the text, read as in getLongTime.
     */
    public void setTimeInCalendar(Calendar calendar, String time, String format) {
        calendar.setTime(parse(time, format));
    }

    private Date parse(String time, String format) {
        try {
            return new SimpleDateFormat(format).parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot parse '" + time + "' as " + format, e);
        }
    }
}
