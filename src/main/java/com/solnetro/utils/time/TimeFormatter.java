package com.solnetro.utils.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormatter {

    /**
     * Returns the calendar's time written in a SimpleDateFormat pattern.
     */
    public String getFormattedTime(Calendar calendar, String format) {
        return new SimpleDateFormat(format).format(calendar.getTime());
    }
}
