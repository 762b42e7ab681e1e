/*
 * Schema type for calendar days held as Day objects, sent as a TIMESTAMP in seconds taken from the
 * day's Date and rebuilt through Day.safeFromDate.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TimeFormat;
import com.brinorio.data.Day;

import java.util.Date;

public class DateType extends Primitive<Day> {

    /**
     * Fixed at construction; Primitive builds DATE with false and DATE_DAY with true.
     */
    private final boolean day; // Underlying type is day

    protected DateType(boolean day) {
        super(Day.class);
        this.day = day;
    }

    @Override
    public String toString() {
        return "Date";
    }

    @Override
    protected String valueToString(Day value, String format) {
        // %G gives elapsed time since the day's Date; any other format, null included, gives the
        // day's local string.
        if ("%G".equals(format)) {
            return TimeFormat.getElapsedTime(System.currentTimeMillis() - value.getDate().getTime(),
                    false, true, true);
        }
        return value.toLocalString();
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder result = Message.Value.newBuilder();

        result.setType(Message.Value.Type.TIMESTAMP);
        result.setTimestamp(((Day) value).getDate().getTime() / 1000);

        return result.build();
    }

    @Override
    protected Object fromPbImplementation(Message.Value pb) {
        // A zero or absent timestamp reads back as null.
        return (pb.getTimestamp() != 0 && pb.hasTimestamp()) ? Day.safeFromDate(new Date(pb.getTimestamp() * 1000))
                : null;
    }

    public boolean isDay() {
        return day;
    }

}
