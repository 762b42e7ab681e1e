package com.brinorio;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Locale-aware date and time text, through a Formatter the platform plugs in. Calendar days
 * follow the same convention as data.Day: a date is midnight GMT of that day.
 */
public class TimeFormat {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    public interface Formatter {
        /**
         * The medium date format of the device.
         */
        DateFormat getDateFormat();

        /**
         * The time format of the device (12 or 24 hour).
         */
        DateFormat getTimeFormat();
    }

    /**
     * Used until the platform calls setFormatter; it follows the default locale.
     */
    private static Formatter formatter = new Formatter() {
        public DateFormat getDateFormat() {
            return DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        public DateFormat getTimeFormat() {
            return DateFormat.getTimeInstance(DateFormat.SHORT);
        }
    };

    public static void setFormatter(Formatter newFormatter) {
        formatter = newFormatter;
    }

    private static String format(DateFormat format, Calendar calendar) {
        // Cloned so setting the zone does not alter the instance the Formatter returned, which may
        // be shared.
        format = (DateFormat) format.clone();
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static String getFullDate(Calendar calendar) {
        return format(formatter.getDateFormat(), calendar);
    }

    public static String getTime(Calendar calendar) {
        return format(formatter.getTimeFormat(), calendar);
    }

    public static String getFullDateTime(Calendar calendar) {
        return getFullDate(calendar) + " " + getTime(calendar);
    }

    /**
     * Text such as "5 minutes ago". With days, the time of day is ignored: "today", "yesterday",
     * "3 days ago".
     *
     * @param elapsedMillis time since the moment, negative for the future
     * @param abbreviate    "min" instead of "minutes"
     * @param suffix        adds "ago" or "from now"
     * @param days          whole days only
     */
    public static String getElapsedTime(long elapsedMillis, boolean abbreviate, boolean suffix, boolean days) {
        boolean future = elapsedMillis < 0;
        // A negative value gives the same text with "from now": -90000 ms is "1 minute from now".
        long seconds = Math.abs(elapsedMillis) / 1000;
        long count;
        String unit;
        if (days) {
            // Truncates: 47 hours gives 1, so "yesterday" with a suffix and "1 day" without.
            count = seconds / 86400;
            if (count == 0) {
                return "today";
            } else if (count == 1 && suffix) {
                return future ? "tomorrow" : "yesterday";
            }
            unit = "day";
        } else if (seconds < 60) {
            count = seconds;
            unit = abbreviate ? "sec" : "second";
        } else if (seconds < 3600) {
            count = seconds / 60;
            unit = abbreviate ? "min" : "minute";
        } else if (seconds < 86400) {
            count = seconds / 3600;
            unit = abbreviate ? "hr" : "hour";
        } else {
            count = seconds / 86400;
            unit = "day";
        }
        // Abbreviated units take no plural "s" except days: 5 minutes gives "5 min", 5 days gives
        // "5 days".
        String text = count + " " + unit + (count == 1 || abbreviate && !unit.equals("day") ? "" : "s");
        return suffix ? text + (future ? " from now" : " ago") : text;
    }

    public static Calendar now() {
        return Calendar.getInstance();
    }

    public static Calendar getLocalCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The day as midnight GMT, with a zero-based month.
     */
    public static Calendar getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(GMT);
        // Clears the time fields and milliseconds, which would otherwise keep the current time of
        // day.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * A GMT calendar of a date held as midnight GMT.
     */
    public static Calendar getDate(Date date) {
        Calendar calendar = Calendar.getInstance(GMT);
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Midnight GMT of the calendar's own year, month and day.
     */
    public static Date getGMTDay(Calendar calendar) {
        // Fields are read in the calendar's own zone, so a late-evening local time stays on its
        // local day rather than rolling to the next GMT day.
        return getDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).getTime();
    }
}
