/*
 * Schema type for Double values, rendered with a caller's format suffix or with six decimals minus
 * trailing zeros, and sent with the value in both the float decimal field and the double number
 * field.
 */
package com.brinorio.schema;

import com.brinorio.Message;

public class DecimalType extends Primitive<Double> {

    public DecimalType() {
        super(Double.class);
    }

    @Override
    public String toString() {
        return "Decimal";
    }

    @Override
    protected String valueToString(Double value, String format) {
        if (format != null) {
            // The format is placed after a percent sign, so ".2f" becomes "%.2f" and 3.14159
            // renders as "3.14".
            return String.format("%" + format, value);
        }
        String result = String.format("%.6f", value);
        return stripTrailingZeros(result);
    }

    private static String stripTrailingZeros(String result) {
        // Stops at ".0" or ",0" so one digit stays after either separator: "2.000000" becomes
        // "2.0" and "1.500000" becomes "1.5".
        while (result.endsWith("0") && !result.endsWith(".0") && !result.endsWith(",0")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Number number = (Number) value;
        Message.Value.Builder result = Message.Value.newBuilder();

        result.setType(Message.Value.Type.FLOAT);
        result.setDecimal(number.floatValue());
        result.setNumber(number.doubleValue());

        return result.build();
    }

    @Override
    protected Object fromPbImplementation(Message.Value pb) {
        // The double field wins when present, the float field is the fallback, and neither gives
        // null.
        return pb.hasNumber() ? Double.valueOf(pb.getNumber()) : (pb.hasDecimal() ? Double.valueOf(pb.getDecimal()) : null);
    }

}
