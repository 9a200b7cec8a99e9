/*
 * Checks, for monthly, weekly, daily and hourly units grouped by a count, three jobs of
 * TableRollingStrategy. These are how it names the table for a time, the first and last
 * millisecond a table name covers, and every name over a range. Expected times are built by time
 * in the default time zone. One test switches that zone for a block and then restores it.
 */
package com.solnetro.db.util;

import static com.solnetro.db.util.TableRollingStrategy.DAILY;
import static com.solnetro.db.util.TableRollingStrategy.HOURLY;
import static com.solnetro.db.util.TableRollingStrategy.MONTHLY;
import static com.solnetro.db.util.TableRollingStrategy.WEEKLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class TableRollingStrategyTest {

    /**
     * clear() zeroes every field first, so minutes, seconds and milliseconds are 0; month is
     * 1-based here and turned into Calendar's 0-based month.
     */
    private static long time(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * value is how many units one table holds, such as 3 for a quarter with MONTHLY.
     */
    private static TableRollingStrategy strategy(int unit, int value) {
        TableRollingStrategy strategy = new TableRollingStrategy();
        strategy.setUnit(unit);
        strategy.setValue(value);
        return strategy;
    }

    @Test
    public void tableExtensionOfATimeInEachUnit() {
        long time = time(2026, 8, 17, 14);
        assertEquals("2026_08", strategy(MONTHLY, 1).getTableExtension(time));
        // With groups of three months from January, August falls in July to September and May 31
        // falls in April to June.
        assertEquals("2026_07_to_2026_09", strategy(MONTHLY, 3).getTableExtension(time));
        assertEquals("2026_04_to_2026_06", strategy(MONTHLY, 3).getTableExtension(time(2026, 5, 31, 0)));
        assertEquals("2026_week_34", strategy(WEEKLY, 1).getTableExtension(time));
        assertEquals("2026_week_34_to_2026_week_36", strategy(WEEKLY, 2).getTableExtension(time));
        // 28 December 2026 lies in week 1 of 2027.
        assertEquals("2027_week_1", strategy(WEEKLY, 1).getTableExtension(time(2026, 12, 28, 0)));
        assertEquals("2026_08_17", strategy(DAILY, 1).getTableExtension(time));
        // In five-day groups, day 17 lies in 15 to 19, which is named with the exclusive end 20,
        // unlike the month names, whose end is inclusive.
        assertEquals("2026_08_15_to_2026_08_20", strategy(DAILY, 5).getTableExtension(time));
        assertEquals("2026_08_17_14", strategy(HOURLY, 1).getTableExtension(time));
        // In six-hour groups, hour 14 lies in hours 12 to 17, named 12_to_18.
        assertEquals("2026_08_17_12_to_18", strategy(HOURLY, 6).getTableExtension(time));
    }

    @Test
    public void minimumAndMaximumTimeOfATable() {
        TableRollingStrategy monthly = strategy(MONTHLY, 3);
        assertEquals(time(2026, 7, 1, 0), monthly.minimumTimeForTable("2026_07_to_2026_09"));
        // Each maximum is one millisecond before the start of the next table.
        assertEquals(time(2026, 10, 1, 0) - 1, monthly.maximumTimeForTable("2026_07_to_2026_09"));
        // Week 34 of 2026 runs from Sunday 16 August.
        TableRollingStrategy weekly = strategy(WEEKLY, 1);
        assertEquals(time(2026, 8, 16, 0), weekly.minimumTimeForTable("2026_week_34"));
        assertEquals(time(2026, 8, 23, 0) - 1, weekly.maximumTimeForTable("2026_week_34"));
        TableRollingStrategy daily = strategy(DAILY, 5);
        assertEquals(time(2026, 8, 15, 0), daily.minimumTimeForTable("2026_08_15_to_2026_08_20"));
        assertEquals(time(2026, 8, 20, 0) - 1, daily.maximumTimeForTable("2026_08_15_to_2026_08_20"));
        TableRollingStrategy hourly = strategy(HOURLY, 6);
        assertEquals(time(2026, 8, 17, 12), hourly.minimumTimeForTable("2026_08_17_12_to_18"));
        assertEquals(time(2026, 8, 17, 18) - 1, hourly.maximumTimeForTable("2026_08_17_12_to_18"));
    }

    @Test
    public void groupsAreCutAtTheEndOfTheYearMonthAndDay() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only for this block and restored in finally, so other tests
        // keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            TableRollingStrategy monthly = strategy(MONTHLY, 5);
            // Five-month groups from January run 1-5, 6-10 and 11 to the year's end, so December
            // falls in a two-month group.
            assertEquals("2026_11_to_2026_12", monthly.getTableExtension(time(2026, 12, 5, 0)));
            assertEquals(time(2027, 1, 1, 0) - 1, monthly.maximumTimeForTable("2026_11_to_2026_12"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Week 1 of 2027 ends at the end of Saturday 2 January.
        assertEquals(time(2027, 1, 3, 0) - 1, strategy(WEEKLY, 1).maximumTimeForTable("2027_week_1"));
        TableRollingStrategy daily = strategy(DAILY, 5);
        // Day 31 would fall in 30 to 34, which is cut at the end of August.
        assertEquals("2026_08_30_to_2026_08_31", daily.getTableExtension(time(2026, 8, 31, 0)));
        assertEquals(time(2026, 9, 1, 0) - 1, daily.maximumTimeForTable("2026_08_30_to_2026_08_31"));
        TableRollingStrategy hourly = strategy(HOURLY, 5);
        // Hour 22 falls in 20 to 24, which ends at midnight.
        assertEquals("2026_08_17_20_to_24", hourly.getTableExtension(time(2026, 8, 17, 22)));
        assertEquals(time(2026, 8, 18, 0) - 1, hourly.maximumTimeForTable("2026_08_17_20_to_24"));
    }

    @Test
    public void allExtensionsOfARange() {
        TableRollingStrategy daily = strategy(DAILY, 1);
        // Every day the range touches is named, including the end day even though the range stops
        // at 10:00.
        assertEquals(Arrays.asList("2026_08_17", "2026_08_18", "2026_08_19"),
                daily.getAllExtensions(time(2026, 8, 17, 14), time(2026, 8, 19, 10)));
        // The same range given as text, parsed with the pattern.
        assertEquals(Arrays.asList("2026_08_17", "2026_08_18", "2026_08_19"),
                daily.getAllExtension("yyyy-MM-dd HH:mm", "2026-08-17 14:30", "2026-08-19 10:00"));
        // Text that does not parse with the pattern fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> daily.getAllExtension("yyyy-MM-dd", "yesterday", "2026-08-19"));
        // Both times lie in week 34, so the range gives one name.
        assertEquals(Arrays.asList("2026_week_34"), strategy(WEEKLY, 1).getAllExtensions(time(2026, 8, 17, 14), time(2026, 8, 18, 0)));
        // The range crosses the year: week 52 of 2026, then weeks 1 and 2 of 2027.
        assertEquals(Arrays.asList("2026_week_52", "2027_week_1", "2027_week_2"),
                strategy(WEEKLY, 1).getAllExtensions(time(2026, 12, 21, 0), time(2027, 1, 5, 0)));
        // September has 30 days, so its last group holds day 30 alone and October's first follows.
        assertEquals(Arrays.asList("2026_09_25_to_2026_09_30", "2026_09_30_to_2026_09_30", "2026_10_01_to_2026_10_05"),
                strategy(DAILY, 5).getAllExtensions(time(2026, 9, 29, 0), time(2026, 10, 2, 0)));
    }
}
