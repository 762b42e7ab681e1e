/*
 * Holds a geographic fix with latitude, longitude, a capture time in epoch milliseconds, and
 * optional altitude and accuracies where NaN means not measured. Fixes are compared by horizontal
 * accuracy that worsens with age. To the expression layer it is a read-only value whose get
 * returns numeric fields by key.
 */
package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.Type;

import java.util.Arrays;

public class Location implements Evaluable {
    private double latitude;
    private double longitude;
    private float altitude;
    private float horizontalAccuracy;
    private float verticalAccuracy;
    private long timestamp;

    public Location(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy) {
        // Stamps the fix with the current time.
        this(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, System.currentTimeMillis());
    }

    public Location(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        // Timestamps in the future are clamped to now, so age arithmetic starts from a time that
        // is not in the future; setTimestamp stores its value unchanged.
        this.timestamp = Math.min(timestamp, System.currentTimeMillis());
    }

    public Location(double latitude, double longitude, float horizontalAccuracy) {
        // Altitude and vertical accuracy default to NaN, meaning absent.
        this(latitude, longitude, Float.NaN, horizontalAccuracy, Float.NaN);
    }

    public Location(double latitude, double longitude) {
        // Horizontal accuracy also defaults to NaN, so this fix loses every isBetterThan
        // comparison against one that has accuracy.
        this(latitude, longitude, Float.NaN);
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public boolean hasAltitude() {
        return !Float.isNaN(altitude);
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public boolean hasHorizontalAccuracy() {
        return !Float.isNaN(horizontalAccuracy);
    }

    public void setHorizontalAccuracy(float horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }


    /**
     * Our over-simplified "filter" degrades the accuracy by one unit for every
     * second elapsed since the timestamp.
     */
    public float getAdjustedAccuracy() {
        float accuracy = getHorizontalAccuracy();
        if (!Float.isNaN(accuracy)) {
            // Adds elapsed seconds as a fraction: accuracy 10 with a timestamp 5 s old gives 15.
            // NaN stays NaN because there is nothing to degrade.
            accuracy += (System.currentTimeMillis() - getTimestamp()) / 1000f;
        }
        return accuracy;
    }


    /**
     * Returns true when other is null or has no accuracy, and false when only this fix lacks
     * accuracy. Otherwise it is true only for a strictly smaller adjusted accuracy, so a tie such
     * as 12 against 12 is not better.
     */
    public boolean isBetterThan(Location other) {
        boolean result = true;
        if(other != null) {
            float ourAccuracy = getAdjustedAccuracy();
            float otherAccuracy = other.getAdjustedAccuracy();
            if(!Float.isNaN(otherAccuracy)) {
                if(Float.isNaN(ourAccuracy)) {
                    result = false;
                } else if(!(ourAccuracy < otherAccuracy)) {
                    result = false;
                }
            }
        }
        return result;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public boolean hasVerticalAccuracy() {
        return !Float.isNaN(verticalAccuracy);
    }

    public void setVerticalAccuracy(float verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String toString() {
        return "(" + latitude + "," + longitude + " ~" + horizontalAccuracy + ")";
    }

    public Object evaluate(String expression) {
        // Expressions resolve only the keys get recognises; any other key yields null.
        return get(expression);
    }

    public Type getType() {
        return Primitive.LOCATION;
    }

    @Override
    public void evaluate(String expression, Object value) throws ScriptError {
        throw new ScriptError("Locations attributes read-only");
    }

    @Override
    public Object get(String key) {
        // Every numeric field is boxed as Double, with the float fields widened, and the timestamp
        // is not exposed. An unknown key returns null, and a null key throws NullPointerException.
        return key.equals("latitude") ? Double.valueOf(latitude)
                : key.equals("longitude") ? Double.valueOf(longitude)
                : key.equals("altitude") ? Double.valueOf(altitude)
                : key.equals("horizontal_accuracy") ? Double.valueOf(horizontalAccuracy)
                : key.equals("vertical_accuracy") ? Double.valueOf(verticalAccuracy) : null;
    }

    @Override
    public void set(String key, Object value) throws ScriptError {
        throw new ScriptError("Locations attributes read-only");
    }

    @Override
    public boolean isWritable(String key) {
        // Delegates to the LOCATION primitive type's rule for the key.
        return getType().isWritable(key);
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field, using Float.compare and Double.compare so NaN equals NaN and 0.0
        // differs from -0.0, in step with hashCode.
        boolean result = true;
        if (this == o) result = true;
        else if (o == null || getClass() != o.getClass()) result = false;
        else {
            Location location = (Location) o;

            if (Float.compare(location.altitude, altitude) != 0) result = false;
            else if (Float.compare(location.horizontalAccuracy, horizontalAccuracy) != 0)
                result = false;
            else if (Double.compare(location.latitude, latitude) != 0) result = false;
            else if (Double.compare(location.longitude, longitude) != 0) result = false;
            else if (timestamp != location.timestamp) result = false;
            else if (Float.compare(location.verticalAccuracy, verticalAccuracy) != 0)
                result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The boxed Double and Float hash by their bits, which agrees with Float.compare and
        // Double.compare in equals.
        return Arrays.hashCode(new Object[] {latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy,
                timestamp});
    }
}
