/*
 * Schema type for Location values. Five DECIMAL variables let a location's latitude, longitude,
 * altitude and two accuracies be reached by attribute name, and toPbImplementation and
 * parseLocation convert to and from Message.Location, with NaN in the object standing for optional
 * fields the message leaves unset.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.Location;

public class LocationType extends Primitive<Location> {

    /**
     * These initializers read Primitive.DECIMAL, so they rely on DECIMAL being built before
     * LOCATION among Primitive's static fields.
     */
    private Variable latitude = new Variable("latitude", DECIMAL, false);
    private Variable longitude = new Variable("longitude", DECIMAL, false);
    private Variable altitude = new Variable("altitude", DECIMAL, false);
    private Variable horizontal_accuracy = new Variable("horizontal_accuracy", DECIMAL, false);
    private Variable vertical_accuracy = new Variable("vertical_accuracy", DECIMAL, false);

    protected LocationType() {
        super(Location.class);
    }

    @Override
    public String toString() {
        return "Location";
    }

    @Override
    public Variable getAttribute(String key) {
        // Any key other than the five names returns null.
        return key.equals("latitude") ? latitude : key.equals("longitude") ? longitude : key
                .equals("altitude") ? altitude : key.equals("horizontal_accuracy") ? horizontal_accuracy
                : key.equals("vertical_accuracy") ? vertical_accuracy : null;
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder builder = Message.Value.newBuilder();
        Location loc = (Location)value;

        builder.setType(Message.Value.Type.LOCATION);

        Message.Location.Builder message = Message.Location.newBuilder();
        message.setLatitude(loc.getLatitude());
        message.setLongitude(loc.getLongitude());
        // Milliseconds become whole seconds; parseLocation multiplies back, so 1500 ms returns as
        // 1000 ms.
        message.setTimestamp(loc.getTimestamp() / 1000);

        // NaN means unknown and leaves the field unset, which parseLocation turns back into NaN.
        if (!Float.isNaN(loc.getAltitude())) { message.setAltitude(loc.getAltitude()); }
        if (!Float.isNaN(loc.getHorizontalAccuracy())) {
            message.setHorizontalAccuracy(loc.getHorizontalAccuracy());
        }
        if (!Float.isNaN(loc.getVerticalAccuracy())) {
            message.setVerticalAccuracy(loc.getVerticalAccuracy());
        }

        builder.setLocation(message);

        return builder.build();
    }

    @Override
    protected Object fromPbImplementation(Message.Value pb) {
        return pb.hasLocation() ? parseLocation(pb.getLocation()) : null;
    }

    /**
     * Public and static, so it takes a bare Message.Location without a Value around it.
     */
    public static Location parseLocation(Message.Location p) {
        Location location = new Location(p.getLatitude(), p.getLongitude());
        location.setAltitude(p.hasAltitude() ? p.getAltitude() : Float.NaN);
        location.setHorizontalAccuracy(p.hasHorizontalAccuracy() ? p.getHorizontalAccuracy() : Float.NaN);
        location.setVerticalAccuracy(p.hasVerticalAccuracy() ? p.getVerticalAccuracy() : Float.NaN);
        // A missing timestamp becomes 0.
        location.setTimestamp(p.hasTimestamp() ? p.getTimestamp() * 1000 : 0);

        return location;
    }
}
