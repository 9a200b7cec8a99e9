package com.solnetro.db.util;

import com.solnetro.utils.string.StringUtil;
import com.solnetro.utils.time.TimeFormatter;
import com.solnetro.utils.time.TimeParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class is used when data is stored into tables in daily, weekly, monthly
 * basis. We often need to select data from a range of date. This class provide
 * methods to handle such table rolling strategy
 *
 */
public class TableRollingStrategy {

    private static final String DATE_FORMAT = "yyyy_MM_dd";
    private static final String MONTH_FORMAT = "yyyy_MM";
    private static final String YEAR_FORMAT = "yyyy";
    public static final int MONTHLY = 0;
    public static final int WEEKLY = 1;
    public static final int DAILY = 2;
    public static final int HOURLY = 3;
    /**
     * Number of units per table. The default of 1 with DAILY gives one table per day.
     */
    private int value = 1;
    private int unit = DAILY;
    private final TimeFormatter formatter = new TimeFormatter();
    /**
     * Shared by getTableExtension(long), getAllExtensions and the minimum and maximum methods,
     * which all overwrite it. Calls from several threads at once would overwrite each other's
     * time.
     */
    private final Calendar calendar = Calendar.getInstance();
    private TimeParser timeParser = null;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * Returns the table extension for a calendar
     */
    public String getTableExtension(Calendar calendar) {
        switch (getUnit()) {
            case MONTHLY:
                return getMonthlyExtension(calendar);
            case WEEKLY:
                return getWeeklyExtension(calendar);
            case DAILY:
                return getDailyExtension(calendar);
            case HOURLY:
                return getHourlyExtension(calendar);
            default:
                // An unknown unit yields an empty extension.
                return "";
        }
    }

    /**
     * Returns the table extension for a time
     */
    public String getTableExtension(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        return getTableExtension(calendar);
    }

    /**
     * Returns all extensions between two time
     */
    public List<String> getAllExtensions(long startTimestamp, long endTimestamp) {
        List<String> extensionList = new ArrayList<>();
        this.calendar.setTimeInMillis(startTimestamp);
        String firstExtension = getTableExtension(calendar);
        // Stepping starts at the first table's own start, not at startTimestamp, so each step
        // lands on a table start. endTimestamp is inclusive, and an end before that start gives an
        // empty list. Monthly, daily and hourly groups are cut at the end of the year, month and
        // day, so those steps go on from the table's last time rather than by value units, which
        // would pass over a cut group or the next period's first one.
        this.calendar.setTimeInMillis(minimumTimeForTable(firstExtension));
        while (this.calendar.getTimeInMillis() <= endTimestamp) {
            String extension = getTableExtension(calendar);
            extensionList.add(extension);
            switch (getUnit()) {
                case WEEKLY:
                    this.calendar.add(Calendar.WEEK_OF_YEAR, getValue());
                    break;
                case MONTHLY:
                case DAILY:
                case HOURLY:
                    this.calendar.setTimeInMillis(maximumTimeForTable(extension) + 1);
                    break;
            }
        }
        return extensionList;
    }

    /**
     * Return all extensions related to the search starting time and
     * ending time.
     */
    public List<String> getAllExtension(String dateFormat, String startTime, String endTime) {
        if (timeParser == null) {
            timeParser = new TimeParser();
        }
        return getAllExtensions(timeParser.getLongTime(startTime, dateFormat), timeParser.getLongTime(endTime, dateFormat));
    }

    private String getMonthlyExtension(Calendar calendar) {
        String extension;
        if (getValue() > 1) {
            int monthOfYear = calendar.get(Calendar.MONTH);
            // Months are 0-based. With value 3, month index 7 gives startMonth 6 and endMonth 9,
            // i.e. yyyy_07_to_yyyy_09. With value 5, month index 11 gives 10 to 15, cut to 12, so
            // yyyy_11_to_yyyy_12.
            int startMonth = (monthOfYear / getValue()) * getValue();
            int maxMonth = Calendar.DECEMBER;
            int endMonth = startMonth + getValue();
            if (endMonth > maxMonth) {
                endMonth = (maxMonth + 1);
            }
            // Day 1, so that a day such as the 31st does not roll a shorter month into the next.
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, startMonth);
            extension = formatter.getFormattedTime(calendar, MONTH_FORMAT);
            calendar.set(Calendar.MONTH, endMonth - 1);
            extension += "_to_" + formatter.getFormattedTime(calendar, MONTH_FORMAT);
            // Restores the caller's month and day, since the calendar passed in was changed above.
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        } else {
            extension = formatter.getFormattedTime(calendar, MONTH_FORMAT);
        }
        return extension;
    }

    private String getWeeklyExtension(Calendar calendar) {
        String extension;
        if (getValue() > 1) {
            int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
            // With value 2, week 7 gives start week 6. The '_to_' part names the week value weeks
            // later, week 8. The year written is the week's own year, so 28 December 2026, in
            // week 1 of 2027, is named 2027_week_1.
            int startWeek = (weekOfYear / getValue()) * getValue();
            calendar.set(Calendar.WEEK_OF_YEAR, startWeek);
            extension = calendar.getWeekYear() + "_week_" + calendar.get(Calendar.WEEK_OF_YEAR);
            calendar.add(Calendar.WEEK_OF_YEAR, getValue());
            extension += "_to_" + calendar.getWeekYear() + "_week_" + calendar.get(Calendar.WEEK_OF_YEAR);
            calendar.add(Calendar.WEEK_OF_YEAR, getValue() * -1);
            calendar.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        } else {
            extension = calendar.getWeekYear() + "_week_" + calendar.get(Calendar.WEEK_OF_YEAR);
        }
        return extension;
    }

    private String getDailyExtension(Calendar calendar) {
        String extension;
        if (getValue() > 1) {
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // Days are 1-based. With value 5, day 17 gives yyyy_MM_15_to_yyyy_MM_20. Day 3 gives
            // start 0, written as day 1, so yyyy_MM_01_to_yyyy_MM_05. The end is cut to the
            // month's last day.
            int startDay = (dayOfMonth / getValue()) * getValue();
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int endDay = startDay + getValue();
            if (endDay > maxDay) {
                endDay = maxDay;
            }
            // Day 0 would roll back into the previous month.
            calendar.set(Calendar.DAY_OF_MONTH, startDay == 0 ? 1 : startDay);
            extension = formatter.getFormattedTime(calendar, DATE_FORMAT);
            calendar.set(Calendar.DAY_OF_MONTH, endDay);
            extension += "_to_" + formatter.getFormattedTime(calendar, DATE_FORMAT);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        } else {
            extension = formatter.getFormattedTime(calendar, DATE_FORMAT);
        }
        return extension;
    }

    private String getHourlyExtension(Calendar calendar) {
        String extension;
        if (getValue() > 1) {
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            // With value 6, hour 14 gives yyyy_MM_dd_12_to_18. Unlike the other units, the
            // calendar is not changed here.
            int startHour = (hourOfDay / getValue()) * getValue();
            int endHour = startHour + getValue();
            if (endHour > 24) {
                endHour = 24;
            }
            extension = formatter.getFormattedTime(calendar, DATE_FORMAT) + "_" + startHour + "_to_" + endHour;
        } else {
            extension = formatter.getFormattedTime(calendar, DATE_FORMAT) + "_" + calendar.get(Calendar.HOUR_OF_DAY);
        }
        return extension;
    }

    /**
     * Return the mimimum time for a valid table which has different extensions
     * imposed by the rolling strategy. 
     */
    public long minimumTimeForTable(String tableExtension) {
        // The result is also left in the shared calendar, and maximumTimeForTable reads it from
        // there.
        if (timeParser == null) {
            timeParser = new TimeParser();
        }
        switch (getUnit()) {
            case MONTHLY:
                timeParser.setTimeInCalendar(this.calendar, tableExtension, MONTH_FORMAT);
                break;
            case WEEKLY:
                timeParser.setTimeInCalendar(this.calendar, tableExtension, YEAR_FORMAT);
                // 4 + 6 = 10, the length of "yyyy_week_", after which the start week number
                // begins.
                int startWeek = StringUtil.parseInteger(tableExtension, (YEAR_FORMAT.length() + 6));
                calendar.set(Calendar.WEEK_OF_YEAR, startWeek);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                break;
            case DAILY:
                timeParser.setTimeInCalendar(this.calendar, tableExtension, DATE_FORMAT);
                break;
            case HOURLY:
                timeParser.setTimeInCalendar(this.calendar, tableExtension, DATE_FORMAT);
                // 10 + 1 = 11, the length of "yyyy_MM_dd_", after which the start hour begins.
                int startHour = StringUtil.parseInteger(tableExtension, DATE_FORMAT.length() + 1);
                this.calendar.set(Calendar.HOUR_OF_DAY, startHour);
                break;
        }
        return this.calendar.getTimeInMillis();
    }

    /**
     * Returns the table's last millisecond: its start plus value units, minus 1, so the range is
     * inclusive.
     */
    public long maximumTimeForTable(String tableExtension) {
        minimumTimeForTable(tableExtension);
        switch (getUnit()) {
            case MONTHLY:
                int oldValue = this.calendar.get(Calendar.YEAR);
                this.calendar.add(Calendar.MONTH, getValue());
                int newValue = this.calendar.get(Calendar.YEAR);
                // When the step crosses into another year, the calendar is cleared and set to the
                // start of that year, local time, instead of keeping the stepped month.
                if (oldValue != newValue) {
                    this.calendar.clear();
                    this.calendar.set(Calendar.YEAR, newValue);
                }
                break;
            case WEEKLY:
                // Weeks are counted in their own year, as the extension names them, and a step
                // into the next one stops at the start of its week 1.
                oldValue = this.calendar.getWeekYear();
                this.calendar.add(Calendar.WEEK_OF_YEAR, getValue());
                newValue = this.calendar.getWeekYear();
                if (oldValue != newValue) {
                    this.calendar.setWeekDate(newValue, 1, this.calendar.getFirstDayOfWeek());
                }
                break;
            case DAILY:
                oldValue = this.calendar.get(Calendar.MONTH);
                // The first group of a month starts at day 0, written as day 1, so with value 5
                // it holds days 1 to 4 and day 5 starts the next one.
                this.calendar.add(Calendar.DAY_OF_MONTH, this.calendar.get(Calendar.DAY_OF_MONTH) == 1 && getValue() > 1 ? getValue() - 1 : getValue());
                newValue = this.calendar.get(Calendar.MONTH);
                // A group cut at the month's end stops at day 1 of the next month. With value 5
                // and start day 30 of a 31-day month, adding 5 lands on day 4, which is reset to
                // day 1, so the maximum is the last millisecond of day 31.
                if (oldValue != newValue) {
                    this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case HOURLY:
                oldValue = this.calendar.get(Calendar.DAY_OF_MONTH);
                this.calendar.add(Calendar.HOUR_OF_DAY, getValue());
                newValue = this.calendar.get(Calendar.DAY_OF_MONTH);
                // Hours work the same way. Value 6 from hour 20 lands on 02 the next day, which is
                // reset to 00, giving 23:59:59.999.
                if (oldValue != newValue) {
                    this.calendar.set(Calendar.HOUR_OF_DAY, 0);
                }
                break;
        }
        return (this.calendar.getTimeInMillis() - 1);
    }
}
