/*
 * Schema type for Integer values with optional inclusive bounds. get() hands out the shared
 * unbounded Primitive.INT, get(min, max) builds a bounded instance whose limits validate checks,
 * and values render optionally left-padded and travel in the NUMERIC field of Message.Value.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class IntegerType extends Primitive<Integer> {
    private Integer minValue;

    private Integer maxValue;

    protected IntegerType() {
        super(Integer.class);
    }

    protected IntegerType(Integer minValue, Integer maxValue) {
        this();
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public static IntegerType get() {
        return Primitive.INT;
    }

    public static IntegerType get(Integer minValue, Integer maxValue) {
        // Two null bounds return the shared INT rather than a new object; a single bound still
        // gets its own instance.
        return minValue == null && maxValue == null ? get() : new IntegerType(minValue, maxValue);
    }

    public Integer getMinValue() {
        return minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    @Override
    protected String valueToString(Integer value, String format) {
        if (format != null && format.length() > 0) {
            // The width comes from safeParseNumber with fallback 0, and a format starting with '0'
            // switches from space to zero padding.
            int padding = safeParseNumber(format, 0);
            char padChar = ' ';
            if (format.charAt(0) == '0') {
                padChar = '0';
            }
            return padLeft(value.toString(), padChar, padding);
        } else {
            return value.toString();
        }
    }

    /**
     * Prepends the pad character until the minimum length is reached, so padLeft("42", '0', 5)
     * gives "00042"; longer strings come back unchanged.
     */
    protected static String padLeft(String value, char padCharacter, int minimumLength) {
        while (value.length() < minimumLength) {
            value = padCharacter + value;
        }
        return value;
    }

    @Override
    public List<ValidationError> validate(Integer value) {
        List<ValidationError> result = new ArrayList<>(super.validate(value));

        Integer minValue = getMinValue();
        Integer maxValue = getMaxValue();

        // Unboxing here requires a non-null value.
        int number = value;

        if (minValue != null) {
            // Bounds are inclusive: with minValue 1 the value 1 passes, while 0 adds TOO_SMALL
            // carrying 1.
            if (number < minValue) {
                result.add(new ValidationError(ValidationError.ValidationType.TOO_SMALL, minValue));
            }
        }

        if (maxValue != null) {
            if (number > maxValue) {
                result.add(new ValidationError(ValidationError.ValidationType.TOO_LARGE, maxValue));
            }
        }

        return result;
    }

    @Override protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder builder = Message.Value.newBuilder();
        builder.setType(Message.Value.Type.NUMERIC);
        builder.setNumeric((Integer)value);
        return builder.build();
    }

    @Override protected Object fromPbImplementation(Message.Value pb) {
        // An absent numeric field reads back as null.
        return pb.hasNumeric() ? pb.getNumeric() : null;
    }

    @Override
    public String toString() {
        return "Integer";
    }

}
