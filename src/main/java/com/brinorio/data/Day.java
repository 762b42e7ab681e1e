package com.brinorio.data;

import com.brinorio.TimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A calendar date without a time, held as midnight GMT of that date. startOfDay, endOfDay and
 * fromLocalDate bridge to the device's own time zone.
 */
public class Day implements Comparable<Day> {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private final Date date;

    /**
     * Today in the local calendar.
     */
    public Day() {
        // Today's local date, stored as midnight GMT of that date.
        this(TimeFormat.getGMTDay(Calendar.getInstance()));
    }

    /**
     * @param month zero-based, as in JavaScript's Date
     */
    public Day(int year, int month, int day) {
        // Month 0 is January.
        this(TimeFormat.getDate(year, month, day).getTime());
    }

    /**
     * @param iso yyyy-MM-dd
     */
    public Day(String iso) throws ParseException {
        this(isoFormat().parse(iso));
    }

    /**
     * The GMT day the instant falls on.
     */
    public Day(Date date) {
        Calendar calendar = TimeFormat.getDate(date);
        this.date = TimeFormat.getGMTDay(calendar);
    }

    /**
     * The day the instant falls on in the local calendar.
     */
    public static Day fromLocalDate(Date date) {
        return new Day(TimeFormat.getGMTDay(TimeFormat.getLocalCalendar(date)));
    }

    /**
     * Reads a day sent as a timestamp: midnight GMT, or a midnight in some other time zone, so
     * the instant is rounded to the nearest GMT midnight. Null gives null.
     */
    public static Day safeFromDate(Date date) {
        // Adding 12 hours lands inside the intended GMT day. A midnight at GMT+2 is 22:00 GMT the
        // day before, which becomes 10:00 GMT on the right day. A midnight at GMT-5 is 05:00 GMT,
        // which becomes 17:00 on the same day. This holds for offsets under 12 hours.
        return date == null ? null : new Day(new Date(date.getTime() + 12 * 3600 * 1000L));
    }

    private static SimpleDateFormat isoFormat() {
        // A new format on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(GMT);
        // Non-lenient, so a day like 02-30 is rejected instead of rolling into the next month.
        format.setLenient(false);
        return format;
    }

    public Date getDate() {
        // Date is mutable, so a copy keeps callers from changing this day.
        return new Date(date.getTime());
    }

    public Calendar getCalendar() {
        return TimeFormat.getDate(date);
    }

    private Calendar localCalendar() {
        Calendar gmt = getCalendar();
        Calendar local = Calendar.getInstance();
        // clear() drops the current time fields, so the result is local midnight.
        local.clear();
        local.set(gmt.get(Calendar.YEAR), gmt.get(Calendar.MONTH), gmt.get(Calendar.DAY_OF_MONTH));
        return local;
    }

    /**
     * Local midnight at the start of the day.
     */
    public Date startOfDay() {
        return localCalendar().getTime();
    }

    /**
     * The last local millisecond of the day.
     */
    public Date endOfDay() {
        Calendar calendar = localCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // The calendar adds a whole day, including days of 23 or 25 hours. One millisecond less
        // gives the last instant of the day.
        return new Date(calendar.getTimeInMillis() - 1);
    }

    public String toISOString() {
        return isoFormat().format(date);
    }

    public String toLocalString() {
        return TimeFormat.getFullDate(getCalendar());
    }

    @Override
    public int compareTo(Day other) {
        // Both sides are midnight GMT, so comparing the instants orders the days.
        return date.compareTo(other.date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Day && date.equals(((Day) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return toISOString();
    }
}
