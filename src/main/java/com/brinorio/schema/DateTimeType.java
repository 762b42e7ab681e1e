/*
 * Schema type for full date-time values held as java.util.Date, stored in protobuf as a TIMESTAMP
 * counted in whole seconds.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TimeFormat;

import java.util.Date;

public class DateTimeType extends Primitive<Date> {

    protected DateTimeType() {
        super(Date.class);
    }

    @Override
    public String toString() {
        return "DateTime";
    }

    @Override
    protected String valueToString(Date value, String format) {
        // With %G, the milliseconds between the value and now go to TimeFormat.getElapsedTime
        // instead of printing the date.
        if ("%G".equals(format)) {
            return TimeFormat.getElapsedTime(System.currentTimeMillis() - value.getTime(),
                    false, true, false);
        }
        return TimeFormat.getFullDateTime(TimeFormat.getLocalCalendar(value));
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder result = Message.Value.newBuilder();

        result.setType(Message.Value.Type.TIMESTAMP);
        // Integer division drops the sub-second part, so 2500 ms is sent as 2 and reads back as
        // 2000 ms.
        result.setTimestamp(((Date) value).getTime() / 1000);

        return result.build();
    }

    @Override
    protected Object fromPbImplementation(Message.Value pb) {
        // A zero or absent timestamp reads back as null, so the epoch instant itself does not
        // survive a round trip.
        return (pb.getTimestamp() != 0 && pb.hasTimestamp()) ? new Date(pb.getTimestamp() * 1000)
                : null;
    }

}
